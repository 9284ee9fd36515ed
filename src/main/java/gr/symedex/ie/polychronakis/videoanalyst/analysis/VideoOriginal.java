/*
 * Plays a video as it is, beside the analysed one: each grabFrame reads the next frame and returns
 * it unchanged, and null once the video has ended.
 */
package gr.symedex.ie.polychronakis.videoanalyst.analysis;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;

public class VideoOriginal extends VideoAnalysis {

	public VideoOriginal(File videoFile, ImageView videoViewer) {
		super(videoFile, videoViewer);
		super.video = new VideoCapture(videoFile.getAbsolutePath());
	}

	@Override
	public Image grabFrame() {
		Mat frame = new Mat();
		if (this.video.isOpened() && this.video.read(frame)) {
			return mat2Image(frame);
		}
		this.video.release();
		return null;
	}
}
