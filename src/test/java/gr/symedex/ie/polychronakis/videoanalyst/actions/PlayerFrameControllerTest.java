/*
 * Checks the main window: the session folders it creates at start, formatTime's output, playing a
 * chosen video, and cancelling the chooser. During playback, every status text is recorded
 * together with whether it was set on the FX thread. The test then checks the time label, one
 * canvas pixel's colour, the final Complete status and the button text.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.answerChooser;
import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.find;
import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.onFx;
import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.startMainWindow;
import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;
import gr.symedex.ie.polychronakis.videoanalyst.FxSupport.MainWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlayerFrameControllerTest {

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
	}

	@Test
	void theMainWindowStartsWithItsSessionFolder() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		// The folder name comes from the clock. The time is read before startup, and if the second
		// has changed by the time the window is up, the name made afterwards is tried instead.
		String before = format.format(new Date());
		MainWindow main = startMainWindow();
		File session = new File("photos/temp." + before);
		if (!session.exists()) {
			session = new File("photos/temp." + format.format(new Date()));
		}
		for (String folder : List.of("pro-img-db", "raw-img-db", "temp")) {
			assertTrue(new File(session, folder).isDirectory(), folder);
		}
		assertTrue(main.stage().isShowing());
		assertFalse(FxSupport.<Button> find(main.stage(), "#playPause").isVisible());
	}

	@Test
	void formatTimeTakesItsFormFromTheDuration() {
		// 3725.6 s gives 1:02:05 (3600 + 120 + 5, with the fraction dropped). Under an hour, the
		// minutes take two digits, as in 01:05. A ZERO or UNKNOWN total leaves only the elapsed
		// part.
		assertEquals("1:02:05/1:30:00", PlayerFrameController.formatTime(Duration.seconds(3725.6), Duration.seconds(5400)));
		assertEquals("01:05/03:20", PlayerFrameController.formatTime(Duration.seconds(65), Duration.seconds(200)));
		assertEquals("01:05", PlayerFrameController.formatTime(Duration.seconds(65), Duration.ZERO));
		assertEquals("1:02:05", PlayerFrameController.formatTime(Duration.seconds(3725), Duration.UNKNOWN));
	}

	@Test
	void playsTheChosenVideoInItsColours() throws Exception {
		// 40 frames at 10 fps last 4 seconds, which is why the time label must end in "/00:04".
		File video = FxSupport.makeVideo("play.avi", 40, 10);
		MainWindow main = startMainWindow();
		Label status = find(main.stage(), "#status");
		List<String> statuses = new CopyOnWriteArrayList<>();
		onFx(() -> {
			// Any text set off the FX thread is recorded as "off FX", so the final assertion
			// catches it.
			status.textProperty().addListener((property, old, text) -> statuses.add(Platform.isFxApplicationThread() ? text : "off FX"));
			return null;
		});
		answerChooser("Import audio files", video.getPath());
		onFx(() -> {
			main.controller().onClickOpenVideo(null);
			main.controller().playOrPause();
			return null;
		});
		waitFor(() -> statuses.contains("Playing"), 30);
		// Gives playback time to draw frames before the label and the canvas are read.
		Thread.sleep(1500);
		Label time = find(main.stage(), "#durationLabel");
		assertTrue(onFx(time::getText).endsWith("/00:04"), time.getText());
		Canvas canvas = find(main.stage(), "#canvas");
		// The pixel at (60, 150) must be clearly red: its red value more than twice its green and
		// more than twice its blue.
		Color shirt = onFx(() -> canvas.snapshot(null, null).getPixelReader().getColor(60, 150));
		assertTrue(shirt.getRed() > 2 * shirt.getGreen() && shirt.getRed() > 2 * shirt.getBlue(), shirt.toString());
		// After the video ends, the status must have reached Complete with no update made off the
		// FX thread, and the button must read Play again.
		waitFor(() -> statuses.contains("Complete"), 30);
		assertTrue(statuses.contains("Complete") && !statuses.contains("off FX"), statuses.toString());
		assertEquals("Play", onFx(() -> FxSupport.<Button> find(main.stage(), "#playPause").getText()));
	}

	@Test
	void cancellingTheChooserChangesNothing() throws Exception {
		// Cancelling leaves the play button hidden and the status label empty.
		MainWindow main = startMainWindow();
		answerChooser("Import audio files", null);
		onFx(() -> {
			main.controller().onClickOpenVideo(null);
			return null;
		});
		assertFalse(FxSupport.<Button> find(main.stage(), "#playPause").isVisible());
		assertEquals("", FxSupport.<Label> find(main.stage(), "#status").getText());
	}
}
