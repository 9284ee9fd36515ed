/*
 * Plays a video through the base timer while marking detected faces and recording the analysis in
 * SQLite. Each grabFrame reads one frame, draws Haar-cascade face rectangles, reloads fps and
 * totalFrames from the va-videos row whose dateModified equals the formatted date, and advances
 * the progress bar. Once the frame count reaches totalFrames, or the video gives no more frames,
 * the writer is released and the va-videos row is inserted or updated with newVideoPath, which
 * setVideoWriter sets; then the capture is released, the button
 * is disabled and the bar hidden. Face counts are written to va-frames for only one frame. Each shown
 * frame, with its face rectangles, goes to the writer.
 */
package gr.symedex.ie.polychronakis.videoanalyst.analysis;

import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.Objdetect;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.VideoWriter;
import org.opencv.videoio.Videoio;

public class VideoAnalysisFace extends VideoAnalysis{
	private ProgressBar pb;
	private Button btn;
	private CascadeClassifier faceCascade;
	/**
	 * Minimum face side in pixels passed to detectMultiScale; a value of 0 makes detectAndDisplay
	 * derive it from the frame height.
	 */
	private int absoluteFaceSize;
	private VideoWriter writer;
	//count frames
	private int count;
	private PersonRecognizer pr;
	private String newVideoPath;
	private DateFormat dateFormat;
	private Date date;
	/**
	 * Loaded by queryVideo when the writer is set and on every frame.
	 */
	private int fps;
	private int totalFrames;
	private double duration;
	private double progress;
	private String dbFirstName; 
	private String dbLastName;
	private int dbCodePerson;
	private String dbDateOfBirth;
	private int dbIDVideo;
	
	public VideoAnalysisFace(File videoFile, DateFormat dateFormat, 
			Date date, ImageView videoViewer,
			ProgressBar pb, Button btn) {
		super(videoFile, videoViewer);
		this.pb = pb;
		this.btn = btn;
		this.count = 0; //count frames
		this.dateFormat = dateFormat;
		this.date = date;
		this.dbCodePerson = 0;
		super.video = new VideoCapture(videoFile.getAbsolutePath());
		absoluteFaceSize = 20;
		// Runs before any frame, so progress is still 0; if the file could not be opened, this
		// call already disables the button and hides the bar.
		progressChange();
		faceCascade = new CascadeClassifier(this.getClass().getResource("/classifiers/haarcascade_frontalface_alt.xml").getPath());
	}

	@Override
	public Image grabFrame() {
		// This local shadows the field; the base timer stores the returned value there.
		Image imageToShow = null;
		Mat frame = new Mat();
		if (this.video.isOpened()) {
			try {
				this.video.read(frame);
				if (!frame.empty()) {
					detectAndDisplay(frame);
					//Check if last frame reached
					int lastFrame = queryVideo();
					// With totalFrames 250, frames are shown while count goes from 1 to 250, the
					// last showing progress 250/250. If queryVideo returns 0, no frame is shown.
					if(this.count < lastFrame){
						this.count++;
						this.progress = ((double) this.count/lastFrame);
						// the bar and button are changed on the JavaFX thread
						Platform.runLater(this::progressChange);
						this.writer.write(frame);
						imageToShow = mat2Image(frame);
					}
				}
				// The end runs once, after the last frame or at the first empty one.
				if (frame.empty() || this.count >= this.totalFrames) {
					System.out.println("Close video ends");
					// The entry is stored while the capture is open, as it reads the frame count,
					// size and codec from it. Releasing before progressChange lets it see a closed
					// capture and hide the bar.
					this.writer.release();
					queryVideoExists(this.newVideoPath);
					this.video.release();
					Platform.runLater(this::progressChange);
				}

			} catch (Exception e) {
				// log the (full) error
				System.err.print("Exception during the image elaboration...");
				e.printStackTrace();
			}
		}

		return imageToShow;

	}

	private void detectAndDisplay(Mat frame) {
		MatOfRect faces = new MatOfRect();
		Mat grayFrame = new Mat();

		// convert the frame in gray scale
		Imgproc.cvtColor(frame, grayFrame, Imgproc.COLOR_BGR2GRAY);
		// equalize the frame histogram to improve the result
		Imgproc.equalizeHist(grayFrame, grayFrame);

		// compute minimum face size (20% of the frame height, in our case)
		if (this.absoluteFaceSize == 0) {
			// Runs only when absoluteFaceSize is 0, which the constructor's value of 20 rules out;
			// a 480-row frame would give 96.
			int height = grayFrame.rows();
			if (Math.round(height * 0.2f) > 0) {
				this.absoluteFaceSize = Math.round(height * 0.2f);
			}
		}

		// detect faces
		this.faceCascade.detectMultiScale(grayFrame, faces, 1.1, 2, 0 | Objdetect.CASCADE_SCALE_IMAGE,
				new Size(this.absoluteFaceSize, this.absoluteFaceSize), new Size());
		//count faces
		int numFaces = faces.rows();
		// each rectangle in faces is a face: draw them!
		Rect[] facesArray = faces.toArray();
		for (int i = 0; i < facesArray.length; i++) {
			Imgproc.rectangle(frame, facesArray[i].tl(), facesArray[i].br(), new Scalar(255, 255, 0), 3);
			// grabFrame increments count after this method returns, so count 1 means the second
			// frame read. The frame's face count is stored once, with its first face.
			if(this.count == 1 && i == 0){
				System.out.println("Storing frame:" + this.fps);
				storeFrame(numFaces, i, this.count, this.fps);
			}
		}
	}
	
	/**
	 * Takes the frame size from the open capture and fps from the va-videos row that the import
	 * stored. It also sets newVideoPath, which the end of playback passes to queryVideoExists.
	 */
	public void setVideoWriter(String videoPath){
		queryVideo();
		Size frameSize = new Size((int) super.video.get(Videoio.CAP_PROP_FRAME_WIDTH),(int) super.video.get(Videoio.CAP_PROP_FRAME_HEIGHT));
		this.newVideoPath = newName4Video(videoPath, this.dateFormat, this.date);
		this.writer = new VideoWriter(this.newVideoPath, VideoWriter.fourcc('M','J','P','G'), this.fps, frameSize, true);
	}
	
	public String getNewVideoPath(){
		return this.newVideoPath;
	}
	
	/**
	 * Returns totalFrames from the first row matching the formatted date and also stores that
	 * row's fps. It returns 0 when no row matches, or after an SQLException shown in a dialog.
	 * Columns are parsed from strings, so a non-integer value throws NumberFormatException up to
	 * grabFrame's catch.
	 */
	private int queryVideo(){
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		String selectSQL = "SELECT duration,fps,totalFrames FROM 'va-videos' "
				+ "WHERE dateModified='" + dateFormat.format(this.date) +"'";
		ResultSet rs = null;
		PreparedStatement pstmt = null;		
		try{
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();			
			while (rs.next()) {
				this.fps = Integer.parseInt(rs.getString("fps"));
				this.totalFrames = Integer.parseInt(rs.getString("totalFrames"));
				return this.totalFrames;
			}
		} catch (SQLException e) {
			exceptionsMsg(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (sDB != null) {
					sDB.closeConnection();
				}
			} catch (SQLException e) {
				exceptionsMsg(e);
			}
		}
		return 0;
		
	}

	private void storeFrame(int numFaces, int faceIndex, int frameNumber, int fps){
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();		
		String selectSQL = "SELECT id FROM 'va-videos' "
				+ "WHERE dateModified='" + dateFormat.format(this.date) +"'";
		String sql;
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		// Integer arithmetic: frame 1 at 25 fps gives 1000*1/25 = 40 ms, and fps 0 would throw
		// ArithmeticException.
		int frameTime = 1000*frameNumber/fps;
		int videoID = 0;
		try{
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();			
			// Keeps the id of the last matching row; videoID stays 0 when no row matches.
			while (rs.next()) {
				videoID = Integer.parseInt(rs.getString("id"));
			}
			pstmt.close();
			sql = "INSERT INTO 'va-frames'(video_id, timeinms,numberInVideo,totalFaces)"
					+ " VALUES(?,?,?,?)";
			pstmt = sDB.getC().prepareStatement(sql);
			pstmt.setInt(1, videoID);
			pstmt.setInt(2, frameTime);
			pstmt.setInt(3, frameNumber);
			pstmt.setInt(4, numFaces);
			pstmt.executeUpdate();
			
		} catch (SQLException e) {
			exceptionsMsg(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (sDB != null) {
					sDB.closeConnection();
				}
			} catch (SQLException e) {
				exceptionsMsg(e);
			}
		}
	}
	
	/**
	 * The dateModified of the last row with the formatted date decides the action: none found
	 * means a new entry is inserted, otherwise the path is updated. Either helper opens its own
	 * connection while this one is still open.
	 */
	public void queryVideoExists(String pathVideo) {
		String selectSQL = "SELECT dateModified FROM 'va-videos'"
				+ " WHERE dateModified='" + dateFormat.format(this.date) + "'";
		ResultSet rs = null;
		String modified = null;
		PreparedStatement pstmt = null;
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		try {
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				modified = rs.getString("dateModified");
			}
			if ((modified == null)) {
				// INSERT
				storeNewEntryVideos(pathVideo);
			} else {
				updateEntryVideo(pathVideo);
			}
		} catch (SQLException e) {
			exceptionsMsg(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (sDB != null) {
					sDB.closeConnection();
				}
			} catch (SQLException e) {
				exceptionsMsg(e);
			}
		}
	}
	
	private void updateEntryVideo(String path){
		PreparedStatement pstmt = null;
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		// Only the row of this session's date gets the path.
		String selectSQL = "UPDATE 'va-videos' SET 'path'= ? WHERE dateModified = ?";
		try {
			pstmt = sDB.getC().prepareStatement(selectSQL);
			pstmt.setString(1, path);
			pstmt.setString(2, dateFormat.format(this.date));
		} catch (SQLException e) {
			exceptionsMsg(e);
		} finally {
			try {
				if (pstmt != null) {
					// Execution happens here, after the parameter is bound; if prepareStatement
					// failed, pstmt is null and nothing runs.
					pstmt.executeUpdate();
					pstmt.close();					
				}
				if (sDB != null) {
					sDB.closeConnection();
				}

			} catch (SQLException e) {
				exceptionsMsg(e);
			}
		}
	}
	
	private void storeNewEntryVideos(String path) {
		ResultSet rs = null;
		String sql = "INSERT INTO 'va-videos'(frames, path, width, height, fps, codec, dateProcessing, dateModified, detailsPhotos)"
				+ " VALUES(?,?,?,?,?,?,?,?,?)";
		String selectSQL = "SELECT id FROM 'va-videos'";
		
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		try {
			PreparedStatement pstmtI = sDB.getC().prepareStatement(sql);
			PreparedStatement pstmt = sDB.getC().prepareStatement(selectSQL);
			
			pstmtI.setInt(1, (int) this.video.get(Videoio.CAP_PROP_FRAME_COUNT));
			pstmtI.setString(2, path);
			pstmtI.setInt(3, (int) this.video.get(Videoio.CAP_PROP_FRAME_WIDTH));
			pstmtI.setInt(4, (int) this.video.get(Videoio.CAP_PROP_FRAME_HEIGHT));
			pstmtI.setInt(5, this.fps);
			// decode the four characters of the FOURCC codec code
			int fourcc = (int)this.video.get(Videoio.CAP_PROP_FOURCC);
            // The low byte is the first character, so a code built from 'M','J','P','G' reads back
            // as MJPG.
            String codec = ""+ (char)(fourcc & 0XFF) + (char)((fourcc & 0XFF00) >> 8) + (char)((fourcc & 0XFF0000) >> 16) + (char)((fourcc & 0XFF000000) >> 24);
			pstmtI.setString(6, codec);
			
			pstmtI.setString(7, dateFormat.format(this.date));
			// the formatted date, which the later lookups of this session's row match
			pstmtI.setString(8, dateFormat.format(this.date));
			pstmtI.setInt(9, 0);
			pstmtI.executeUpdate();
			pstmtI.close();
			rs = pstmt.executeQuery();
			rs.close();
			pstmt.close();
		} catch (SQLException e) {
			exceptionsMsg(e);
		} finally {
			try {
				if (sDB != null) {
					sDB.closeConnection();
				}
			} catch (Exception e2) {
				exceptionsMsg(e2);
			}
		}
	}
	
	private void queryPerson() {
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		String selectSQL = "SELECT * FROM ";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				this.dbIDVideo = rs.getInt("id");
				System.out.println("Last ID:" + this.dbIDVideo);
			}
		} catch (SQLException e) {
			exceptionsMsg(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (sDB != null) {
					sDB.closeConnection();
				}
			} catch (SQLException e) {
				exceptionsMsg(e);
			}
		}
	}
	
	/**
	 * Inserts an underscore and the formatted date before the last extension, so videos/a.avi
	 * becomes videos/a_D.avi. A path with no dot makes lastIndexOf return -1, and substring then
	 * throws StringIndexOutOfBoundsException.
	 */
	private String newName4Video(String videoPath, DateFormat dateFormat, Date date) {
		
		String toRight = videoPath.substring(videoPath.lastIndexOf("."),videoPath.length());
		String toLeft = videoPath.substring(0,videoPath.lastIndexOf("."));
		String newName = toLeft + "_" + dateFormat.format(this.date) + toRight;
		return newName;
	}
	
	/**
	 * Pushes the current progress to the bar. Once the capture is closed, it also disables the
	 * button and hides the bar, which marks the end of playback.
	 */
	public void progressChange() {
		try {
			this.pb.setProgress(this.progress);
			if (!this.video.isOpened()) {
				this.btn.setDisable(true);
				this.pb.setVisible(false);
			}
			if (this.btn.isDisable()) {
				
			}
		} catch (Exception e) {
			exceptionsMsg(e);
		}

	}
	
}
