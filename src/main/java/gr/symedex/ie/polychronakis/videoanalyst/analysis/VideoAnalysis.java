/*
 * Base for video players that show processed frames in a JavaFX ImageView. A subclass supplies
 * grabFrame, and setVideo calls it repeatedly on a single scheduled thread, putting each returned
 * image into the viewer on the JavaFX thread, until grabFrame gives nothing from a closed video.
 * mat2Image converts an OpenCV frame into such an image, and exceptionsMsg reports errors in a
 * dialog.
 */
package gr.symedex.ie.polychronakis.videoanalyst.analysis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.videoio.VideoCapture;

public abstract class VideoAnalysis {
	protected VideoCapture video;
	protected File videoFile;
	protected int count;
	protected Image imageToShow;
	protected ImageView videoViewer;
	private ScheduledExecutorService timer;
	
	public abstract Image grabFrame();
	
	public VideoAnalysis (File file, ImageView view){
		this.videoFile = file;
		this.videoViewer = view;
	}
	
	/**
	 * The period 1000/32 is integer division, giving 31 ms or about 32 frames a second. The first
	 * call runs at once, and a null from grabFrame clears the viewer; once the video is closed as
	 * well, the thread ends.
	 */
	public void setVideo(){
		Runnable frameFactory = new Runnable() {
			
			@Override
			public void run() {
				imageToShow = grabFrame();
				Image image = imageToShow;
				Platform.runLater(() -> videoViewer.setImage(image));
				if (image == null && !video.isOpened()) {
					timer.shutdown();
				}
			}
		};
	    
	    this.timer = Executors.newSingleThreadScheduledExecutor();
        this.timer.scheduleAtFixedRate(frameFactory, 0, 1000/32, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Encodes the frame as PNG in memory and decodes those bytes with JavaFX, so no file is
	 * written.
	 */
	protected Image mat2Image(Mat frame) {
		MatOfByte buffer = new MatOfByte();
		Imgcodecs.imencode(".png", frame, buffer);
		return new Image(new ByteArrayInputStream(buffer.toArray()));
	}
	
	/**
	 * Puts the full stack trace in an expandable, read-only text area and blocks the caller until
	 * the dialog is closed; from another thread, the dialog is posted to the JavaFX thread.
	 */
	protected void exceptionsMsg(Exception e) {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> exceptionsMsg(e));
			return;
		}
		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Exception Dialog");
		alert.setHeaderText("Look, an Exception has occured");
		alert.setContentText("Exception: " + e.getMessage());

		// Create expandable Exception.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String exceptionText = sw.toString();

		Label label = new Label("The exception stacktrace was:");

		TextArea textArea = new TextArea(exceptionText);
		textArea.setEditable(false);
		textArea.setWrapText(true);

		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);

		GridPane expContent = new GridPane();
		expContent.setMaxWidth(Double.MAX_VALUE);
		expContent.add(label, 0, 0);
		expContent.add(textArea, 0, 1);

		// Set expandable Exception into the dialog pane.
		alert.getDialogPane().setExpandableContent(expContent);

		alert.showAndWait();
	}
	
	public Image getImageToShow(){
		return imageToShow;
	}
}
