/*
 * Builds a tiled gallery of photo thumbnails with the detected faces outlined. The constructor
 * loads a Haar face cascade, keeps the file list and the caller's pane, then calls setImages. For
 * each file, setImages reads it with OpenCV, has detectAndDisplay draw boxes onto the pixel
 * matrix, encodes the result to PNG through mat2Image and wraps it in an ImageView. Right-clicking
 * a thumbnail opens its marked image in a separate window. All detection runs on the calling
 * thread, one file after another.
 */
package gr.symedex.ie.polychronakis.videoanalyst.ui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Shows a gallery of image thumbnails with the detected faces marked. <br>
 */
public class ImageGallery {
	private Stage photoFrameStage;
	private TilePane ig;
	private List<File> rawFiles;
	// face cascade classifier
	private CascadeClassifier faceCascade;
	// minimum size of bounding rectangle
	private int absoluteFaceSize;

	/**
	 * Loads the face classifier and fills the given pane with a thumbnail for
	 * each file.
	 * 
	 * @param capturedPhoto
	 *            The files of the photos to be displayed
	 * @param photoFrameStage
	 *            The stage the gallery belongs to
	 * @param tile
	 *            The main panel where the photos' thumbnails should be
	 */
	public ImageGallery(List<File> capturedPhoto, Stage photoFrameStage, TilePane tile) {
		// Zero is passed as the minimum face size, so detection puts no lower bound on face size.
		this.absoluteFaceSize = 0;
		// initialize the cascade classifiers
		this.faceCascade = new CascadeClassifier();
		this.faceCascade.load(this.getClass().getResource("/classifiers/haarcascade_frontalface_alt.xml").getPath());

		// keep the list of selected files
		rawFiles = capturedPhoto;

		// set those thumbnails
		this.photoFrameStage = photoFrameStage;
		this.ig = tile;

		try {
			// The classifier and file list must be set before this call, since setImages reads
			// both; a FileNotFoundException is only printed, so the constructor still returns with
			// whatever thumbnails were added.
			setImages();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out the pane and adds a thumbnail for every file.
	 */
	public void setImages() throws FileNotFoundException {
		// set the properties of the group
		ig.setPrefColumns(3);
		ig.setHgap(4);
		ig.setVgap(4);
		ig.setPadding(new Insets(0, 0, 0, 0));

		if (!rawFiles.isEmpty()) {

			// add an image for each file
			for (File file : rawFiles) {
				// Each file is decoded and run through face detection before the next one starts,
				// so a long list delays the constructor.
				ImageView imageview = this.createImageView(file);

				// add thumbnail to collage
				ig.getChildren().add(imageview);
				imageview.setStyle("-fx-background-color: blue;");
			}
		}
	}

	/**
	 * Creates a thumbnail of the given image with the detected faces marked. A
	 * right click opens the image in its own window.
	 *
	 * @param imageFile
	 *            The image to show
	 * @throws FileNotFoundException
	 */
	private ImageView createImageView(final File imageFile) throws FileNotFoundException {
		// CLICK LISTENER TO VIEW THUMBNAIL
		EventHandler<MouseEvent> clickListener = new EventHandler<MouseEvent>() {
			public void handle(MouseEvent event) {
				// Only the right button opens the viewer; other clicks pass through unconsumed.
				if (event.getButton() == MouseButton.SECONDARY) {
					Image imgSource = ((ImageView) event.getSource()).getImage();
					BorderPane root = new BorderPane();
					Scene scene = new Scene(root);
					ImageView imageView = new ImageView();

					imageView.setPreserveRatio(true);
					Stage viewStage = new Stage();
					imageView.setImage(imgSource);
					// The window is made 10 pixels larger than the image in each direction, so a
					// 640 by 480 image gives a 650 by 490 window.
					viewStage.setWidth(imgSource.getWidth() + 10);
					viewStage.setHeight(imgSource.getHeight() + 10);
					root.setCenter(imageView);
					scene.setFill(Color.BLACK);
					viewStage.setScene(scene);
					viewStage.show();

					// Sets the window's x so its right edge sits at the gallery stage's right edge:
					// with a gallery at x 100, 1000 wide, and a viewer 650 wide, it lands at x 450,
					// and never left of the screen.
					viewStage.setX(Math.max(0, photoFrameStage.getX() + photoFrameStage.getWidth() - viewStage.getWidth()));

					event.consume();
				}
			}
		};
		// Load and detect each frame's image.
		Mat rawImage = Imgcodecs.imread(imageFile.getAbsolutePath());
		// detectAndDisplay draws on rawImage itself and returns that same matrix, so frame and
		// rawImage are one image.
		Mat frame = detectAndDisplay(rawImage);

		// Create ImageView object for the frame capturing ImageView container
		Image tempFrame = this.mat2Image(frame, "png");
		ImageView frameView = new ImageView();
		frameView.setImage(tempFrame);
		frameView.setPreserveRatio(true);
		frameView.setFitWidth(100);
		frameView.setOnMouseClicked(clickListener);
		return frameView;
	}

	/*
	 * Detects the faces in the given frame and draws an enlarged rectangle
	 * around each of them.
	 * 
	 * @return the {@link Mat} to show
	 */
	private Mat detectAndDisplay(Mat frame) {
		// init
		MatOfRect faces = new MatOfRect();
		Mat grayFrame = new Mat();

		// convert the frame in gray scale
		Imgproc.cvtColor(frame, grayFrame, Imgproc.COLOR_BGR2GRAY);

		// detect faces
		Imgproc.equalizeHist(grayFrame, grayFrame);

		int HAAR_OPTIONS = Objdetect.CASCADE_SCALE_IMAGE;

		// Uses a scale step of 1.1 and needs at least 2 overlapping hits per face; the 100 by 100
		// maximum means larger faces are not reported.
		this.faceCascade.detectMultiScale(grayFrame, faces, 1.1, 2, HAAR_OPTIONS,
				new Size(this.absoluteFaceSize, this.absoluteFaceSize), new Size(100, 100));

		/*
		 * detectMultiScale() parameters: image Matrix of the type
		 * CV_8U containing an image where objects are detected. objects Vector of
		 * rectangles where each rectangle contains the detected object, the rectangles
		 * may be partially outside the original image. scaleFactor Parameter
		 * specifying how much the image size is reduced at each image scale.
		 * minNeighbors Parameter specifying how many neighbors each candidate rectangle
		 * should have to retain it. flags Parameter with the same meaning for an
		 * old cascade as in the function cvHaarDetectObjects. It is not used for a new
		 * cascade. minSize/maxSize Minimum and maximum possible object size.
		 */

		// each rectangle in faces is a face: draw them!
		Rect[] facesArray = faces.toArray();
		// Each face box is grown by 40 pixels on every side, so a face at (50,60)-(130,140)
		// becomes (10,20)-(170,180) before drawing; a face at x 20 gets a left edge of 0, as the
		// box is kept inside the image.
		for (int i = 0; i < facesArray.length; i++) {
			// Enlarge the detected region by 40 px on each side to include the
			// full face.
			Rect faceRectLarger = new Rect(new Point(Math.max(facesArray[i].tl().x - 40, 0), Math.max(facesArray[i].tl().y - 40, 0)),
					new Point(Math.min(facesArray[i].br().x + 40, frame.cols()), Math.min(facesArray[i].br().y + 40, frame.rows())));
			try {
				Mat faceRegion = frame.submat(faceRectLarger);

				// Colours are in OpenCV's BGR order, so (0,255,0) draws green, with a 3 pixel
				// line.
				Imgproc.rectangle(frame, faceRectLarger.tl(), faceRectLarger.br(), new Scalar(0, 255, 0, 255), 3);
			} catch (org.opencv.core.CvException ex) {
				System.err.println("CvException occurred storing faces in imageView: " + ex.getMessage());
			}
		}

		return frame;
	}

	/**
	 * Converts a Mat into a JavaFX Image.
	 * @param matrix       Mat of type CV_8UC3 or CV_8UC1
	 * @param extension
	 *            a string containing the file extension
	 * @return {@link Image}
	 */
	private Image mat2Image(Mat matrix, String extension) {
		// create a temporary buffer
		MatOfByte buffer = new MatOfByte();
		// encode the frame in the buffer
		Imgcodecs.imencode("." + extension, matrix, buffer);
		// build and return an Image created from the image encoded in the
		// buffer
		return new Image(new ByteArrayInputStream(buffer.toArray()));
	}

	/**
	 * Saves the given image at the given path.
	 * @param uncroppedFile The image to save
	 * @param path          The destination file
	 */
	public void storeImage(Mat uncroppedFile, File path) {
		// imwrite chooses the output format from the path's extension.
		Imgcodecs.imwrite(path.getAbsolutePath(), uncroppedFile);
	}

	/**
	 * Generates a name from the given file that does not yet exist, appending
	 * "_X" where X is the next integer if needed.
	 * @param file     The file used to create the name
	 * @param numbered
	 *            currently unused
	 * @return {@link String}
	 */
	private String createName(File file, boolean numbered) {

		// get the extension
		String extension = "." + getExtension(file);

		// The name already includes any extension, so for photo.png the candidates are
		// photo.png.png, then photo.png_1.png, photo.png_2.png and so on.
		String name = file.getName();

		// loop until a valid name is found
		int index = 0;
		// The candidates are relative paths, so existence is checked in the working directory, not
		// in the source file's folder, and only the name is returned.
		File nFile = new File(name + extension);
		while (nFile.exists()) {
			index++;
			nFile = new File(name + "_" + index + extension);
		}

		return nFile.getName();
	}

	/**
	 * Gets the extension from a file.
	 *
	 * @param file
	 *            The given file
	 * @return {@link String}
	 */
	private String getExtension(File file) {

		// lastIndexOf finds the last dot, so archive.tar.gz gives gz, and a name without a dot
		// gives an empty string.
		int offset = file.getName().lastIndexOf('.');
		if (offset == -1)
			return "";
		else
			return file.getName().substring(offset + 1);
	}
}
