/*
 * Tells the vlcj direct player what pixel buffer to render video frames into, always as 32-bit
 * RV32 frames. With the source-size switch off, the buffer matches the canvas's current size. With
 * it on, the canvas and stage would be resized to the video on the JavaFX thread and the buffer
 * would take the source size.
 */
package gr.symedex.ie.polychronakis.videoanalyst.rendering;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.stage.Stage;
import uk.co.caprica.vlcj.player.direct.BufferFormat;
import uk.co.caprica.vlcj.player.direct.BufferFormatCallback;
import uk.co.caprica.vlcj.player.direct.format.RV32BufferFormat;

public class MyBufferFormatCallback implements BufferFormatCallback {
	/**
	 * Constant false, so the else branch always runs and video frames are scaled to the canvas
	 * size.
	 */
	private static final boolean useSourceSize = false;
	private static final int WIDTH = 720;
	private static final int HEIGHT = 576;
	private Canvas canvas;
	private Stage stage;

	public MyBufferFormatCallback(Canvas canvas, Stage stage) {
		this.canvas = canvas;
		this.stage = stage;
	}

	@Override
	public BufferFormat getBufferFormat(int sourceWidth, int sourceHeight) {
		if (useSourceSize) {
			// resize the canvas to the video's own size on the FX thread
			Platform.runLater(new Runnable() {
				public void run() {
					canvas.setWidth(sourceWidth);
					canvas.setHeight(sourceHeight);
					stage.sizeToScene();
				}
			});
			return new RV32BufferFormat(sourceWidth, sourceHeight);
		} else {
			// Canvas sizes are doubles and the casts truncate them, so a canvas 720.6 wide gives a
			// buffer 720 pixels wide.
			return new RV32BufferFormat((int) canvas.getWidth(), (int) canvas.getHeight());
		}
	}
}
