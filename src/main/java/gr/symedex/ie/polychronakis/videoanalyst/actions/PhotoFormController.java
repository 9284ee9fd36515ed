package gr.symedex.ie.polychronakis.videoanalyst.actions;

import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;
import gr.symedex.ie.polychronakis.videoanalyst.ui.ImageGallery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Handles the form be fulfilled for store person
 * with which the video has to be analyzed
 */
public class PhotoFormController
{
	
	// Fields for FXML
	
	@FXML
	private Button okBtn;
	@FXML
	private Button cancelBtn;
	@FXML
	private ImageView photoView;
	@FXML
	private TilePane images;
	@FXML
	private TextField nameTxt;
	@FXML
	private TextField lastNameTxt;
	@FXML
	private DatePicker datePick;
	@FXML
	private TextArea detailsArea;
	//param for dir
	private DateFormat dateFormat;
	private Date date;
	private File theDir;
	//choose dir
	private FileChooser photoChooser = new FileChooser();
	//list for selected raw images
	private List<File> myRawFiles;
	private File myProFiles;
	//list of file to choose after popup
	private List<File> choosedFiles;
	
	private Stage popUpStage;
	
	public PhotoFormController() {
		 
	}

	/***
	 * When the button to open the dialog chooser is pressed :
	 * the chosen photos are kept and shown in the tile pane
	 * 
	 * @throws FileNotFoundException
	 */
	@FXML
	public void onClickOpenChooser() throws FileNotFoundException{
		
		//set title
		photoChooser.setTitle("select photos");
		//configure file chooser
		configureFileChooserPhoto(photoChooser);
		 //imported files as arguments
		this.choosedFiles = photoChooser.showOpenMultipleDialog(popUpStage);
		
		//show the chosen photos, the faces outlined
		if (choosedFiles != null) {
			new ImageGallery(choosedFiles, popUpStage, images);
		}
	}
	
	/**
	 * handles how the user acts to cancel
	 * 
	 */
	public void onClickDiscard(){
		
		popUpStage.close();
	}
	
	/***
	 * Triggered when the user wants to confirm the storing of the raw photos and his
	 * progress for the storing of the person with which the video has to be analyzed
	 * (SQLite DB)
	 * 
	 * Stores all the details to the DB
	 * 
	 * @throws IOException // in order to store the photos
	 * @throws SQLException 
	 */
	public void onClickConfirm() throws IOException, SQLException{
		
		//store only when the required fields are filled in
		if (datePick.getValue() != null && !nameTxt.getText().isEmpty() && !lastNameTxt.getText().isEmpty()) {
			//start the storing		
			ConnectionDBSQLite connectionDB = new ConnectionDBSQLite();
			
			try {
				//store in DB
				storeDataDB(connectionDB);
				rawImagesDB(connectionDB, connectionDB.getCodePerson());
			} finally {
				connectionDB.closeStatementConnection();
			}
			
			//copy files from user dir into new dir
			copyFiles();
			
			popUpStage.close();
		}
		
	}

	/**
	 * initialize the photo form
	 * @param stage
	 */
	public void init(Stage stage, Date date, DateFormat dateFormat, File theDir){
		this.date = date;
		this.dateFormat = dateFormat;
		this.theDir = theDir;
		this.popUpStage = stage;
	}
	
	/**
	 * Stores data sheet to the DB of a specified person
	 * @throws SQLException 
	 */
	private void storeDataDB(ConnectionDBSQLite connection) throws SQLException{

		// double quotes inside values are doubled to keep them inside the SQL literals
		connection.sendStatement("INSERT INTO persons(first_name, last_name, date_birth, description, entry_date) VALUES "
								+ "(" + "\"" + nameTxt.getText().replace("\"", "\"\"") + "\"" +
								"," + "\"" + lastNameTxt.getText().replace("\"", "\"\"") + "\"" +
								"," + "\"" + datePick.getValue() +"\""+
								"," + "\"" + String.valueOf(detailsArea.getText()).replace("\"", "\"\"") +"\"" +
								"," + "\"" + dateFormat.format(date) +"\"" + ");");
		
	}
	
	/**
	 * Stores raw images to the DB for specific person's code and psychology values
	 * 
	 * @param connectionDB 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private void rawImagesDB(ConnectionDBSQLite connectionDB, int personCode) throws SQLException, IOException {

		//raw photos input by user
		int row = choosedFiles == null ? 0 : choosedFiles.size();
		
		//store to the db file locations
		for(int i = 0; i < row; i++){
			storeImageDB(connectionDB, this.choosedFiles.get(i), personCode, "raw");
		}
		
	}
	
	/**
	 * Stores Processed Images to the DB for the specific person's code and the psychology values
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private void proImagesDB(ConnectionDBSQLite connectionDB, int photoCode) throws SQLException, IOException{
		
	}
	
	/**
	 * Stores an Image to the DB to the Specified Table
	 * 
	 * @param connectionDB 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private void storeImageDB(ConnectionDBSQLite connectionDB, File myFile, int photoCode, String type) throws SQLException, IOException{
		
		//tells which is raw or processed
		if(type == "raw"){
			int association1 = connectionDB.update("SELECT ordinal FROM face_analysis WHERE meaning = 'amazed'");
			int association2 = connectionDB.update("SELECT ordinal FROM face_analysis WHERE meaning = 'aware'");
			
			connectionDB.sendStatement("INSERT INTO images(person_code, association1, association2, association1_type, association2_type, image_url) "
					+ "VALUES " +
					"(" + photoCode + "," +  association1 + "," + association2 + "," + "\"" + "ingredient" + "\"," + "\"" + "ingredient" + "\","
					+ "\"" + myFile.toString().replace("\"", "\"\"") + "\"" + ");");
		}
		else{
			
		}
		
	}
	
	  /**
     * Sets the extension filters
     *
     * @param fileChooser file chooser
     */
    static void configureFileChooserPhoto(FileChooser fileChooser) {
        fileChooser.setTitle("Choose Some Photos for your person!");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Images", "*.jpg", "*.png"));
    }
    
    /**
     * copy files from user's dir into the directories we made to put the photos
     */
    private void copyFiles(){
    	
    	System.out.println(theDir);
    	
    	if (choosedFiles == null) {
    		return;
    	}
		
		for(File file :choosedFiles){
			//get the new location of copy as : name + extension
			File newFile = new File(theDir, createName(file));
		
			try{
				Files.copy(file.toPath(), newFile.toPath());
			}catch(Exception e){
				exceptionsMsg(e);
			}
			
		}	
    	
    }
    
    /**
     * Pop Up message for exception
     * @param e
     */
    private void exceptionsMsg(Exception e) {		
		// alert dialog for error
		Alert alert = new Alert(AlertType.ERROR);
        alert.setHeaderText("File Error");
        alert.setContentText("Something went wrong\n"+ e.getMessage());
        
        // stack trace of the exception as text
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        
        Label label = new Label("Details:");
        TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        
        // expandable part of the dialog
        GridPane content = new GridPane();
        content.setMaxWidth(Double.MAX_VALUE);
        content.add(label, 0, 0);
        content.add(textArea, 0, 1);
        
        alert.getDialogPane().setExpandableContent(content);
        alert.show();
	}
    
    /**
     * Gets the last part of a path
     * 
     * @param myFile file
     * @return name of the file with its extension
     */
    private String createName(File myFile){
    	
    	String[] splitted = myFile.getName().split("\\\\");
    	return splitted[splitted.length-1];
    }
	
	/**
     * Convert a {@link Mat} type (OpenCV) into {@link Image} type (JavaFX)
     *
     * @param frame
     *            the {@link Mat} representing the current frame
     * @return the {@link Image} to show
     */
    private Image mat2Image(Mat frame)
    {
        // create a temporary buffer
        MatOfByte buffer = new MatOfByte();
        // encode the frame in the buffer, according to the PNG format
        Imgcodecs.imencode(".png", frame, buffer);
        // build and return an Image created from the image encoded in the
        // buffer
        return new Image(new ByteArrayInputStream(buffer.toArray()));
    }
    
}
