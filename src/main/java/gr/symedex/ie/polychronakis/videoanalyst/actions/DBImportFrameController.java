package gr.symedex.ie.polychronakis.videoanalyst.actions;

import gr.symedex.ie.polychronakis.videoanalyst.data.Person;
import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

/**
 * This class stands for the select DB window of importing analyzed
 * videos
 */

public class DBImportFrameController
{
	
	
	/**
	 * Table properties
	 */
	@FXML
	private TableView<Person> databaseTable; //table view
	@FXML
	private TableColumn codeCol;             //persons code
	@FXML
	private TableColumn firstNameCol;        //first name
	@FXML
	private TableColumn lastNameCol;         //last name
	@FXML
	private TableColumn dateBirthCol;        //date of birth
	@FXML
	private TableColumn descriptionCol;      //some description
	@FXML
	private TableColumn modifiedDateCol;     //last modification
	@FXML
	private TableColumn createdDateCol;      //created date
	@FXML
	private Button cancel;
	@FXML
	private Button confirm;

	
	
	//other members
	private Stage myStage;
	/**
	 * private members provide information from the DB as strings 
	 * to be used in this table
	 */ 
	private int codeDB;
	private String nameDB;
	private String lastnameDB;
	private String birthDB;
	private String entryDB;
	private String modifiedDB;
	private String desDB;
	//container of data
	private ObservableList<Person> data;
	private Date date;
	private DateFormat dateFormat;
	private File theDir;
	
	
	// constructor
	public DBImportFrameController() {
		
	}
	
	/**
	 * Initializes the window and fills the table with the persons of the DB
	 * 
	 * @throws SQLException
	 */
	public void init(Date date, DateFormat dateFormat, Stage myStage, File theDir) throws SQLException {
		this.date = date; //date for storing
		this.dateFormat = dateFormat;
		this.myStage = myStage;
		this.theDir = theDir;
		
		data = FXCollections.observableArrayList();
		sqlQuery();
		setColumns();
		
		//set items to be displayed in table
		databaseTable.setItems(data);
	}
	
	/**
	 * run an sql query
	 */
	private void sqlQuery() throws SQLException{
		
		ConnectionDBSQLite connect = new ConnectionDBSQLite();  //create a DB connection
		connect.update("SELECT * FROM persons;"); //run the query
		
        //get the set
		ResultSet rs = connect.getResultSet();
		
		//one row for each person
		while (rs.next()) {
			//Get the information data
			//Person code
			codeDB = rs.getInt("ordinal");
			//First Name
			nameDB = rs.getString("first_name");
			//Last Name
			lastnameDB = rs.getString("last_name");
			//Date Birth
			birthDB = rs.getString("date_birth");
			//Description
			desDB = rs.getString("description");
			//Creation Date
			entryDB = rs.getString("entry_date");
			//Last Modified
			modifiedDB = rs.getString("last_modified");
		
			// Stores the values for the table
			data.add(new Person(String.valueOf(codeDB), nameDB, lastnameDB, birthDB, entryDB, modifiedDB, desDB));	
		}
		
		//Close connection DB
		rs.close();
		connect.closeStatementConnection();
		
	}
	
	/**
	 * set up descriptively the columns of the table
	 */
	private void setColumns(){
		codeCol.setMinWidth(100);
		codeCol.setCellValueFactory(new PropertyValueFactory("code"));		
		
		firstNameCol.setMinWidth(100);
		firstNameCol.setCellValueFactory(new PropertyValueFactory("name"));		
		
		lastNameCol.setMinWidth(100);
		lastNameCol.setCellValueFactory(new PropertyValueFactory("lastname"));		
		
		dateBirthCol.setMinWidth(100);
		dateBirthCol.setCellValueFactory(new PropertyValueFactory("birth"));		
		
		descriptionCol.setMinWidth(200);
		descriptionCol.setCellValueFactory(new PropertyValueFactory("des"));		
		
		modifiedDateCol.setMinWidth(100);
		modifiedDateCol.setCellValueFactory(new PropertyValueFactory("modified"));		
		
		createdDateCol.setMinWidth(100);
		createdDateCol.setCellValueFactory(new PropertyValueFactory("entry"));		
	}
	
	/**
	 * update the entry date of the row selected by the given query
	 * @param sql : the sql query to run
	 * @throws SQLException 
	 */
	public void updateQuery(String sql) throws SQLException{
		//connection to database
		ConnectionDBSQLite connect = new ConnectionDBSQLite(); 
		connect.update(sql);
		
		//data in ResultSet
		ResultSet data = connect.getResultSet();
		//a person with no versions row has none to update
		if (data.next()) {
			//update row by its key, as the driver cannot update a result set
			PreparedStatement update = connect.getC().prepareStatement("UPDATE versions SET entry_date = ? WHERE ordinal = ?");
			update.setString(1, dateFormat.format(date));
			update.setInt(2, data.getInt("ordinal"));
			update.executeUpdate();
			update.close();
		}
		
		//close connection
		data.close();
		connect.closeStatementConnection();
		
		
	}
	
	/**
	 * When the button confirm is hit, this handles what to be done for confirming the selected person
	 */
	@FXML
	public void confirmation() throws SQLException{//what is going to be selected in your table
		Person person = databaseTable.getSelectionModel().getSelectedItem();
		//nothing to confirm until a person is chosen
		if (person == null) {
			return;
		}
		//update the database   
		String sql = "SELECT * FROM versions WHERE person_code IS '"+ person.getCode() + "' ORDER BY entry_date DESC LIMIT 1";

		//Update the table
		updateQuery(sql);
		
		myStage.close();
	}

	/**
	 * When the cancel button is hit, the window is closed
	 */
	
	@FXML
	public void cancellation(){
		myStage.close();
	}
	
}
