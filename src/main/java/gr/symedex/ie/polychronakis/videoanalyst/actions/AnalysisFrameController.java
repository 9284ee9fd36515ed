package gr.symedex.ie.polychronakis.videoanalyst.actions;

import gr.symedex.ie.polychronakis.videoanalyst.analysis.VideoAnalysisFace;
import gr.symedex.ie.polychronakis.videoanalyst.analysis.VideoOriginal;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;

/**
 * Defines what will happen in a selected element in the list of 
 * descriptions of videos
 */
public class AnalysisFrameController
{

	// members of this
	private File videoFile;
	private Stage analysisStage;
	private Stage newResultStage;

	private VideoOriginal vo;
	private VideoAnalysisFace vaf;
	@FXML
	private ProgressBar progress; 
	@FXML
	private Button close;
	@FXML                                                           
	private ImageView oriVideo;
	@FXML
	private ImageView proVideo;
	private DirectMediaPlayerComponent previousMediaPlayer;
	
	private DateFormat df;
	
	private Date d;
	
	// constructor
	public AnalysisFrameController() {
		
	}
	
	/***
	 * @param analysisStage stage of the analysis window
	 * @param newResultStage stage of the result window
	 * @param videoFile File of video
	 * @param df date format
	 * @param d date
	 * @param previousMediaPlayer media player of the previous window
	 */
	protected void init(Stage analysisStage, Stage newResultStage, File videoFile, DateFormat df, Date d, DirectMediaPlayerComponent previousMediaPlayer) {
		this.analysisStage = analysisStage;
		this.newResultStage = newResultStage;
		this.videoFile = videoFile;
		this.df = df;
		this.d = d;
		this.previousMediaPlayer = previousMediaPlayer;
		
		progress.getStyleClass().add("progressStylish"); //change default color
		// for analysis
		vaf = new VideoAnalysisFace(videoFile, df, d, proVideo, progress, close);
		vaf.setVideoWriter(videoFile.getAbsolutePath());
		vaf.setVideo();
		// the original beside it
		vo = new VideoOriginal(videoFile, oriVideo);
		vo.setVideo();
	}
	
	
	/**
	 * Closes the analysis window
	 */
	public void onClickReturn() {
		analysisStage.close();
	}
	
	/**
	 * Initialize the stage of the Result Window
	 * and create the popup window
	 */
	private void initResultWindow(){		
		
	}

}
