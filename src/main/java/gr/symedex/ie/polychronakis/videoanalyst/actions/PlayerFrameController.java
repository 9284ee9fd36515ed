/*
 * Plays a video through a vlcj direct media player and draws each decoded frame onto a JavaFX
 * canvas, while an animation timer keeps the position slider, volume slider and time label in step
 * with the player. init must be called once with the main stage before any handler runs, because
 * it builds the pixel writer, the timer and the player component that every other method uses.
 * Player events arrive off the JavaFX thread and update the status label and play button. The
 * shared dbOrImport flag decides whether the end-of-media event resets the interface. The analyse
 * action opens a second stage that hands the same player to ResultFrameController.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import com.sun.jna.Memory;

import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

import uk.co.caprica.vlcj.binding.internal.libvlc_media_t;
import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;
import uk.co.caprica.vlcj.player.MediaPlayer;
import uk.co.caprica.vlcj.player.MediaPlayerEventAdapter;
import uk.co.caprica.vlcj.player.direct.BufferFormat;
import uk.co.caprica.vlcj.player.direct.BufferFormatCallback;
import uk.co.caprica.vlcj.player.direct.DirectMediaPlayer;
import uk.co.caprica.vlcj.player.direct.RenderCallback;
import uk.co.caprica.vlcj.player.direct.format.RV32BufferFormat;

public class PlayerFrameController {

	@FXML
	private MenuItem open, quit, importPBTN, importDB,
			importVBTN, analyseBTN, aboutBTN, versionBTN, contactBTN,
			shortcutsBTN, resWin;
	@FXML
	private Label status;
	@FXML
	private BorderPane myBorder;
	@FXML
	private Button playPause, previousChapterBtn, nextChapterBtn;
	@FXML
	private Label durationLabel;
	@FXML
	private Slider durationSlider, volumeSlider;
	@FXML
	private Canvas canvas;

	// -------------------------------------------
	private PixelWriter pixelWriter;
	/**
	 * Byte BGRA layout with 4 bytes per pixel; it must agree with the RV32 buffer that the render
	 * callback copies from.
	 */
	private WritablePixelFormat<ByteBuffer> pixelFormat;
	/**
	 * Created by settingUPPlayerComponent during init; the slider listeners and all playback
	 * buttons reach the player through it.
	 */
	public DirectMediaPlayerComponent mediaPlayerComponent;
	/**
	 * Runs on every JavaFX pulse after start, calling renderFrame then updateValues; it is stopped
	 * when playback finishes.
	 */
	private AnimationTimer timer;
	/**
	 * Built once in init and passed unchanged, along with date, to the result window.
	 */
	private DateFormat dateFormat;
	private Date date;
	private Stage mainStage;
	private Stage resultStage;
	private FileChooser videoChooser;
	private File videoInput;
	/**
	 * The session folder photos/temp.<formatted date>, made by init.
	 */
	private File theDir;
	/**
	 * Set to ZERO in init; updateValues, formatTime and analyzeMethod all treat a non-positive
	 * value as an unknown length.
	 */
	private Duration duration;
	private boolean flag;
	/**
	 * While true, the finished event resets the status and button and stops the timer;
	 * analyzeMethod clears it so the stop it issues does not trigger that reset.
	 */
	private boolean dbOrImport;

	// --------------------------------------------------------

	public void init(Stage mainStage) {
		// The order matters: settingUPJavaFXRendering must run before the player component exists,
		// because the render callback writes through pixelWriter and pixelFormat.
		this.mainStage = mainStage;
		dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		date = new Date();
		theDir = new File("photos/temp." + dateFormat.format(date));
		createDir(theDir.getParentFile());
		createDir(theDir);
		for (String folder : new String[] { "pro-img-db", "raw-img-db", "temp" }) {
			createDir(new File(theDir, folder));
		}
		resultStage = new Stage();
		videoChooser = new FileChooser();
		resultStage.setResizable(false);
		settingUPJavaFXRendering();
		mediaPlayerComponent = settingUPPlayerComponent();
		configureFileChooserVideo(videoChooser);
		dbOrImport = true;

		duration = Duration.ZERO;
		resWin.setDisable(true);
	}

	public void settingUPJavaFXRendering() {
		pixelWriter = canvas.getGraphicsContext2D().getPixelWriter();
		pixelFormat = PixelFormat.getByteBgraInstance();
		// Subclassed inline so each frame pulse also refreshes the controls shown to the user.
		timer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				renderFrame();
				updateValues();
			}
		};

		durationSlider.valueProperty().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable ov) {
				// Only user drags are applied, so updateValues setting the value each frame does
				// not seek the player back on itself.
				if (durationSlider.isValueChanging()) {
					// when user click on a slider position
					mediaPlayerComponent.getMediaPlayer().setPosition(
							(float) durationSlider.getValue() / 100);
				}
			}
		});
		volumeSlider.valueProperty().addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable ov) {
				if (volumeSlider.isValueChanging()) {
					// when user click on a slider position
					mediaPlayerComponent.getMediaPlayer().setVolume(
							(int) volumeSlider.getValue());
				}
			}
		});
	}

	protected DirectMediaPlayerComponent settingUPPlayerComponent() {

		// The format callback asks for RV32, four bytes per pixel at the source size, so a 640x360
		// source gives one buffer of 230400 ints.
		DirectMediaPlayerComponent component = new DirectMediaPlayerComponent(
				new BufferFormatCallback() {
					@Override
					public BufferFormat getBufferFormat(int sourceWidth,
							int sourceHeight) {
						return new RV32BufferFormat(sourceWidth, sourceHeight);
					}
				}) {
			@Override
			protected RenderCallback onGetRenderCallback() {
				return new RenderCallback() {

					@Override
					public void display(DirectMediaPlayer dmp, Memory[] ms,
							BufferFormat bufferFormat) {
						// Reads exactly width*height ints from the first plane, one int per pixel, at
						// the buffer's size, which the decoder may pad beyond the video's own.
						int[] rgb = ms[0].getIntArray(0,
								bufferFormat.getWidth()
										* bufferFormat.getHeight());
						ByteBuffer buffer = ByteBuffer.allocateDirect(rgb.length * 4);
						// The native order puts each int's bytes back as VLC wrote them, in the
						// byte order that the BGRA pixel format reads.
						buffer.order(ByteOrder.nativeOrder());
						for (int rgbvalue : rgb) {
							buffer.putInt(rgbvalue);
						}
						
						// Resets the position to 0 and the limit to the bytes written; without it
						// setPixels would start reading at the end of the buffer.
						buffer.flip();
						// The scanline stride is width*4 bytes, for example 2560 for a
						// 640-pixel-wide frame.
						pixelWriter.setPixels(0, 0, bufferFormat.getWidth(),
								bufferFormat.getHeight(), pixelFormat, buffer,
								bufferFormat.getWidth() * 4);
					}
				};
			}
		};

		// Set up listeners for various kinds of media player events
		component.getMediaPlayer().addMediaPlayerEventListener(
				new MediaPlayerEventAdapter() {

					public void mediaChanged(MediaPlayer mediaPlayer,
							libvlc_media_t media, String mrl) {
						Platform.runLater(() -> status.setText("mediaChanged"));
					}

					public void opening(MediaPlayer mediaPlayer) {
						Platform.runLater(() -> status.setText("Opening. Please wait.."));
					}

					public void playing(MediaPlayer mediaPlayer) {
						// Label and button changes are posted with runLater so they run on the
						// JavaFX application thread.
						Platform.runLater(new Runnable() {
							public void run() {
								duration = Duration.millis(mediaPlayer.getLength());
								status.setText("Playing");
								playPause.setText("Pause");
							}
						});
					}

					public void forward(MediaPlayer mediaPlayer) {
						Platform.runLater(() -> status.setText("forward"));
					}

					public void backward(MediaPlayer mediaPlayer) {
						Platform.runLater(() -> status.setText("backward"));
					}

					public void finished(MediaPlayer mediaPlayer) {
						if (dbOrImport) { // db has running
							Platform.runLater(new Runnable() {
								public void run() {
									status.setText("Complete");
									playPause.setText("Play");
								}
							});
							dbOrImport = true;
							stopTimer();
						}
					}

					public void error(MediaPlayer mediaPlayer) {
						Platform.runLater(() -> status.setText("error"));
					}

					public void buffering(MediaPlayer mediaPlayer, float newCache) {
						Platform.runLater(() -> status.setText("buffering " + newCache + "%"));
					}
				});
		return component;
	}

	@FXML
	public void onClickOpenVideo(ActionEvent event) {
		// The chosen file is kept in videoInput, and analyzeMethod refuses to run while it is
		// null.
		videoInput = videoChooser.showOpenDialog(mainStage);
		if (videoInput != null) {
			try {
				setUPInterface();
				mediaPlayerComponent.getMediaPlayer().prepareMedia(videoInput.getAbsolutePath());
				startTimer();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			status.setText("Digest ...");
		}
	}

	public void setUPInterface() throws InterruptedException {
		playPause.setVisible(true);
		previousChapterBtn.setVisible(true);
		nextChapterBtn.setVisible(true);
		durationLabel.setVisible(true);
		durationSlider.setVisible(true);
		volumeSlider.setVisible(true);
		nextChapterBtn.setVisible(true);
		previousChapterBtn.setVisible(true);
		// Sets the starting volume to 30, which updateValues then copies into the volume slider.
		mediaPlayerComponent.getMediaPlayer().setVolume(30);

	}

	@FXML
	protected void playOrPause() {

		// Toggles on the player's current state, so one button serves both play and pause; the
		// playing event changes its text to Pause.
		if (mediaPlayerComponent.getMediaPlayer().isPlaying()) {
			mediaPlayerComponent.getMediaPlayer().pause();
		} else {
			mediaPlayerComponent.getMediaPlayer().play();
		}

	}

	@FXML
	protected void nextChapter() {
		mediaPlayerComponent.getMediaPlayer().nextChapter();
	}

	@FXML
	protected void previousChapter() {
		mediaPlayerComponent.getMediaPlayer().previousChapter();

	}

	@FXML
	protected void raiseOrLower() {
		// Only leaves full screen; when the stage is windowed nothing happens.
		if (mainStage.isFullScreen()) {
			mainStage.setFullScreen(false);
		}
	}

	@FXML
	protected void onClickClose() throws Exception {
		// Platform.exit ends the JavaFX runtime, and the result stage is closed as well.
		Platform.exit();

		resultStage.close();
	}

	@FXML
	protected void onClickIP(ActionEvent event) {
		videoChooser.setTitle("Import audio files");
		// Clearing the filters lets any file type be picked.
		videoChooser.getExtensionFilters().clear();
		File videoSource = videoChooser.showOpenDialog(mainStage);
		if (videoSource == null) {
			return;
		}
		status.setText("Import ins database in background.");
		dbOrImport = true;
		try {
			importVideo(videoSource);
			Stage analysisStage = new Stage();
			PlayerFrameController.<AnalysisFrameController> openStage("/fxml/AnalysisFrame.fxml", analysisStage)
					.init(analysisStage, resultStage, videoSource, dateFormat, date, mediaPlayerComponent);
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the video's path, fps, frame count and duration in seconds in the va-videos row of
	 * this session's date, which VideoAnalysisFace reads.
	 */
	private void importVideo(File videoSource) throws SQLException {
		VideoCapture capture = new VideoCapture(videoSource.getAbsolutePath());
		double fps = capture.get(Videoio.CAP_PROP_FPS);
		int totalFrames = (int) capture.get(Videoio.CAP_PROP_FRAME_COUNT);
		capture.release();
		ConnectionDBSQLite connection = new ConnectionDBSQLite();
		PreparedStatement pstmt = connection.getC().prepareStatement(
				"INSERT INTO 'va-videos'(path, fps, totalFrames, duration, dateModified) VALUES(?,?,?,?,?)");
		pstmt.setString(1, videoSource.getAbsolutePath());
		pstmt.setInt(2, (int) Math.round(fps));
		pstmt.setInt(3, totalFrames);
		pstmt.setDouble(4, totalFrames / fps);
		pstmt.setString(5, dateFormat.format(date));
		pstmt.executeUpdate();
		connection.closeStatementConnection();
	}

	@FXML
	protected void onClickDB(ActionEvent event) {
		dbOrImport = true;
		try {
			Stage dbStage = new Stage();
			PlayerFrameController.<DBImportFrameController> openStage("/fxml/DBImportFrame.fxml", dbStage)
					.init(date, dateFormat, dbStage, theDir);
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}

	@FXML
	protected void onClickImportPhotos(ActionEvent event) throws IOException {
		Stage photoStage = new Stage();
		PlayerFrameController.<PhotoFormController> openStage("/fxml/PhotoForm.fxml", photoStage)
				.init(photoStage, date, dateFormat, theDir);
	}

	/**
	 * Shows the layout in the stage and returns its controller.
	 */
	static <T> T openStage(String layout, Stage stage) throws IOException {
		FXMLLoader loader = new FXMLLoader(PlayerFrameController.class.getResource(layout));
		stage.setScene(new Scene(loader.load()));
		stage.show();
		return loader.getController();
	}

	@FXML
	protected void analyzeMethod(ActionEvent event) {
		// Opens the result window only once a video has been chosen, the window is not already
		// showing and a positive duration is known.
		if (videoInput != null) {
			if (resultStage.isShowing()) {
				return;
			}
			if (duration.lessThanOrEqualTo(Duration.ZERO)) {
				return;
			}

			resultStage.setTitle("Status of Analyze video:");
			resultStage.setResizable(false);
			// Loads the result layout from the classpath, then fetches its controller from the
			// same loader so it can be initialised with the shared date, format and player.
			FXMLLoader loader = new FXMLLoader(
					PlayerFrameController.class
							.getResource("/gr/symedex/ie/polychronakis/videoanalyst/fxml/ResultFrame.fxml"));
			Scene scene = null;
			try {
				scene = new Scene(loader.load());
			} catch (IOException e) {

				e.printStackTrace();
			}
			resultStage.setScene(scene);
			resultStage.show();
			ResultFrameController controller = loader
					.<ResultFrameController> getController();
			try {
				controller.init(date, dateFormat, mediaPlayerComponent);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			status.setText("Analyze Video");
			// Playback stops once the window opens; dbOrImport is set to false afterwards so the
			// finished handler leaves the status as it is.
			mediaPlayerComponent.getMediaPlayer().stop();
			dbOrImport = false;
			flag = false;
		} else {
			return;
		}

	}

	@FXML
	protected void onClickVersion(ActionEvent event) {
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.setTitle("Information Dialog");
		alert.setHeaderText("Look, an Information Dialog");
		alert.setContentText("I have a great message for you!");

		alert.showAndWait();
	}

	@FXML
	protected void onClickContact(ActionEvent event) {
	}

	@FXML
	protected void enableDisable() {

	}

	protected final void renderFrame() {
	}

	protected void updateValues() {
		// Skips the update until all three FXML controls have been injected.
		if (playPause != null && durationSlider != null && durationLabel != null) {
			Platform.runLater(new Runnable() {
				public void run() {
					Duration currentTime = Duration
							.millis(mediaPlayerComponent.getMediaPlayer()
									.getTime());
					// With an unknown duration the slider is disabled, which also stops the
					// position update below.
					durationSlider.setDisable(duration.isUnknown());
					if (!durationSlider.isDisabled()
							&& duration.greaterThan(Duration.ZERO)
							&& !durationSlider.isValueChanging()) {
						// Converts the time to a percentage, e.g. 30000 ms of a 120000 ms duration
						// gives 25.0.
						durationSlider.setValue(currentTime.divide(
								duration.toMillis()).toMillis() * 100.0);
					}
					// A drag in progress is left alone so the user's choice is not overwritten
					// before the listener applies it.
					if (!volumeSlider.isValueChanging()) {
						volumeSlider.setValue(Math
								.round(mediaPlayerComponent.getMediaPlayer()
										.getVolume()));
					}
					durationLabel.setText(formatTime(currentTime, duration));
				}
			});
		}
	}

	protected static String formatTime(Duration elapsed, Duration duration) {
		// Whole seconds are split into hours, minutes and seconds, e.g. 3725.6 s becomes 1, 2 and
		// 5.
		int intElapsed = (int) Math.floor(elapsed.toSeconds());
		int elapsedHours = intElapsed / (60 * 60);
		if (elapsedHours > 0) {
			intElapsed -= elapsedHours * 60 * 60;
		}
		int elapsedMinutes = intElapsed / 60;
		int elapsedSeconds = intElapsed - elapsedMinutes * 60;

		// The output format is chosen by the duration's hours, not the elapsed hours: 3725 s of
		// 5400 s gives "1:02:05/1:30:00", and 65 s of 200 s gives "01:05/03:20".
		if (duration.greaterThan(Duration.ZERO)) {
			int intDuration = (int) Math.floor(duration.toSeconds());
			int durationHours = intDuration / (60 * 60);
			if (durationHours > 0) {
				intDuration -= durationHours * 60 * 60;
			}
			int durationMinutes = intDuration / 60;
			int durationSeconds = intDuration - durationMinutes * 60;
			if (durationHours > 0) {
				return String.format("%d:%02d:%02d/%d:%02d:%02d", elapsedHours,
						elapsedMinutes, elapsedSeconds, durationHours,
						durationMinutes, durationSeconds);
			} else {
				return String.format("%02d:%02d/%02d:%02d", elapsedMinutes,
						elapsedSeconds, durationMinutes, durationSeconds);
			}
		} else {
			// With no positive duration only the elapsed time is shown, e.g. 65 s gives "01:05".
			if (elapsedHours > 0) {
				return String.format("%d:%02d:%02d", elapsedHours,
						elapsedMinutes, elapsedSeconds);
			} else {
				return String.format("%02d:%02d", elapsedMinutes,
						elapsedSeconds);
			}
		}
	}

	private void createDir(File dir_name) {
		if (!dir_name.exists()) {
			dir_name.mkdir();
		}
	}

	protected void startTimer() {

		timer.start();
	}

	public void stopTimer() {

		timer.stop();
	}

	/**
	 * Sets only the dialog title; no extension filters are added.
	 */
	static void configureFileChooserVideo(final FileChooser fileChooser) {
		fileChooser.setTitle("Import audio files");
	}
}
