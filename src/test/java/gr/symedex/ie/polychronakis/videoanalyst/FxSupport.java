/*
 * Test support: one JavaFX toolkit for all tests, a fresh database, a generated video and the GTK
 * file chooser answered as a user would, by typing the path (xdotool).
 */
package gr.symedex.ie.polychronakis.videoanalyst;

import gr.symedex.ie.polychronakis.videoanalyst.actions.PlayerFrameController;
import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.videoio.VideoWriter;

public final class FxSupport {
	public static final String PHOTO = FxSupport.class.getResource("/face.jpg").getPath();
	private static boolean started;

	public record MainWindow(Stage stage, PlayerFrameController controller) {
	}

	/**
	 * Starts the toolkit once and gives a new database with its tables.
	 */
	public static synchronized void setUp() throws Exception {
		if (!started) {
			started = true;
			nu.pattern.OpenCV.loadLocally();
			Platform.startup(() -> {
			});
			Platform.setImplicitExit(false);
		}
		Files.deleteIfExists(Path.of(ConnectionDBSQLite.DATABASE_FILE));
		new ConnectionDBSQLite().closeConnection();
	}

	public static <T> T onFx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(60, TimeUnit.SECONDS);
	}

	/**
	 * The main window as EntryPoint starts it.
	 */
	public static MainWindow startMainWindow() throws Exception {
		return onFx(() -> {
			EntryPoint app = new EntryPoint();
			Stage stage = new Stage();
			app.start(stage);
			return new MainWindow(stage, app.controller);
		});
	}

	/**
	 * Answers the next file chooser whose title matches: types the path, or cancels when it is null.
	 */
	public static void answerChooser(String title, String path) {
		String answer = path == null ? "xdotool key Escape"
				: "xdotool key ctrl+l; sleep 0.5; xdotool type --delay 20 \"$1\"; sleep 1; xdotool key Return; sleep 1;"
						+ " xdotool search --onlyvisible --name \"$0\" >/dev/null && xdotool key Return";
		new Thread(() -> {
			try {
				new ProcessBuilder("bash", "-c", "W=$(xdotool search --sync --onlyvisible --name \"$0\" | head -1); sleep 1;"
						+ " xdotool windowfocus $W; sleep 0.5; " + answer, title, String.valueOf(path)).inheritIO().start()
						.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	/**
	 * Writes an MJPG video of the photo, one frame after another.
	 */
	public static File makeVideo(String name, int frames, int fps) {
		Mat photo = Imgcodecs.imread(PHOTO);
		File video = new File(name).getAbsoluteFile();
		VideoWriter writer = new VideoWriter(video.getPath(), VideoWriter.fourcc('M', 'J', 'P', 'G'), fps, photo.size(), true);
		for (int i = 0; i < frames; i++) {
			writer.write(photo);
		}
		writer.release();
		return video;
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Stage stage, String id) {
		return (T) stage.getScene().lookup(id);
	}

	public static Connection database() throws Exception {
		return DriverManager.getConnection("jdbc:sqlite:" + ConnectionDBSQLite.DATABASE_FILE);
	}

	public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}
}
