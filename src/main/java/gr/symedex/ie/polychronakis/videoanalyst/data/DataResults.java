/*
 * Holds one result row as four strings: a video ID, the video's name, a frame number and a time.
 * The constructor sets all four at once, and each can be replaced later through its setter.
 * Nothing is parsed or checked, so the frame number and time stay as the text given.
 */
package gr.symedex.ie.polychronakis.videoanalyst.data;

public class DataResults {
	private String videoID, nameVideo, numFrame, time;

	public DataResults(String newVideoID, String newNameVideo, String newNumFrame, String newTime) {
		this.videoID = newVideoID;
		this.nameVideo = newNameVideo;
		this.numFrame = newNumFrame;
		this.time = newTime;
	}

	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}

	public String getVideoID() {
		return videoID;
	}

	public void setNumFrame(String numFrame) {
		this.numFrame = numFrame;
	}

	public String getTime() {
		return time;
	}

	public void setNameVideo(String name) {
		this.nameVideo = name;
	}

	public String getNumFrame() {
		return numFrame;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNameVideo() {
		return nameVideo;
	}
}
