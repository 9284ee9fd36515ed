/*
 * Imports a generated video through the main window and checks what the analysis stores: the
 * session's 'va-videos' row, the analysed video file, in which every frame holds a cyan box, and
 * one 'va-frames' row. The chooser answer is started before onClickIP because its script waits,
 * with xdotool search --sync, for the chooser window to appear. Listeners record which thread sets
 * the image and the progress bar. Counts of threads named "pool-", taken before and after the
 * import, show that the players' threads have ended.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.onFx;
import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;
import gr.symedex.ie.polychronakis.videoanalyst.FxSupport.MainWindow;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.videoio.VideoCapture;

class AnalysisFrameControllerTest {

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
	}

	@Test
	void importsTheChosenVideoAndStoresItsAnalysis() throws Exception {
		File video = FxSupport.makeVideo("import.avi", 12, 10);
		try (Connection c = FxSupport.database()) {
			// This row takes id 1, so the session's row is expected at id 2, and the first row
			// must keep its path.
			c.createStatement().executeUpdate("INSERT INTO 'va-videos'(path, dateModified) VALUES ('other.avi', 'other')");
		}
		MainWindow main = FxSupport.startMainWindow();
		// Counted after the main window has started, so the later comparison covers only threads
		// that the import creates.
		long timers = timerThreads();
		FxSupport.answerChooser("Import audio files", video.getPath());
		onFx(() -> {
			main.controller().onClickIP(null);
			return null;
		});
		Set<Boolean> onFxThread = new CopyOnWriteArraySet<>();
		// Picks the last open window whose scene has #proVideo. The listeners add true or false
		// for each change, and the test later expects the set to hold only true.
		Stage analysis = onFx(() -> {
			Stage stage = (Stage) Window.getWindows().stream()
					.filter(window -> window.getScene().lookup("#proVideo") != null).reduce((first, last) -> last).get();
			FxSupport.<ImageView> find(stage, "#proVideo").imageProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));
			FxSupport.<ProgressBar> find(stage, "#progress").progressProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));
			return stage;
		});
		ProgressBar progress = FxSupport.find(analysis, "#progress");
		// Polls for up to 60 seconds. Any exception, such as there being no row 2 yet, counts as
		// not done. waitFor returns even on timeout, so the assertions below report the failure.
		waitFor(() -> {
			try (Connection c = FxSupport.database()) {
				return c.createStatement().executeQuery("SELECT path FROM 'va-videos' WHERE id = 2").getString(1).contains("import_");
			} catch (Exception e) {
				return false;
			}
		}, 60);
		// both players' threads end with their videos
		waitFor(() -> timerThreads() == timers, 10);
		assertEquals(timers, timerThreads());
		assertEquals(Set.of(true), onFxThread);
		assertFalse(onFx(progress::isVisible));
		assertEquals(1.0, progress.getProgress());
		assertTrue(FxSupport.<Button> find(analysis, "#close").isDisable());
		try (Connection c = FxSupport.database()) {
			// only the row of this session gets the new path
			assertEquals("other.avi", c.createStatement().executeQuery("SELECT path FROM 'va-videos' WHERE id = 1").getString(1));
			// count(*) alongside * gives the one matching row's columns plus the count. "1 10 12"
			// means one row, at the 10 fps and 12 frames that makeVideo was given.
			ResultSet videos = c.createStatement().executeQuery("SELECT *, count(*) FROM 'va-videos' WHERE id > 1");
			assertEquals("1 10 12", videos.getInt("count(*)") + " " + videos.getInt("fps") + " " + videos.getInt("totalFrames"));
			assertTrue(videos.getString("path").endsWith("import_" + videos.getString("dateModified") + ".avi"));
			VideoCapture analysed = new VideoCapture(videos.getString("path"));
			Mat frame = new Mat();
			int written = 0;
			while (analysed.read(frame)) {
				// the face box is drawn in cyan
				Core.inRange(frame, new Scalar(200, 200, 0), new Scalar(255, 255, 80), frame);
				assertTrue(Core.countNonZero(frame) > 0);
				written++;
			}
			assertEquals(videos.getInt("totalFrames"), written);
			// With 10 fps, the first frame's time is 1000 / 10 = 100 ms, hence the expected
			// numberInVideo 1 and timeinms 100.
			ResultSet frames = c.createStatement().executeQuery("SELECT *, count(*) FROM 'va-frames'");
			// one row for the frame, whatever the number of faces in it
			assertEquals(videos.getInt("id") + " 1 1 100", frames.getInt("video_id") + " " + frames.getInt("count(*)") + " "
					+ frames.getInt("numberInVideo") + " " + frames.getInt("timeinms"));
			assertTrue(frames.getInt("totalFaces") > 0);
		}
	}

	/**
	 * "pool-" is the name prefix given by the default thread factory of
	 * java.util.concurrent.Executors.
	 */
	private static long timerThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-")).count();
	}

	/**
	 * Escape closes the chooser, so no analysis window opens and no video row is written.
	 */
	@Test
	void cancellingTheImportOpensNothing() throws Exception {
		MainWindow main = FxSupport.startMainWindow();
		int windows = onFx(() -> Window.getWindows().size());
		FxSupport.answerChooser("Import audio files", null);
		onFx(() -> {
			main.controller().onClickIP(null);
			return null;
		});
		assertEquals(windows, (int) onFx(() -> Window.getWindows().size()));
		try (Connection c = FxSupport.database()) {
			// Passes when the table is absent as well as when it has no rows.
			assertFalse(c.getMetaData().getTables(null, null, "va-videos", null).next()
					&& c.createStatement().executeQuery("SELECT * FROM 'va-videos'").next());
		}
	}
}
