/*
 * Shows a results table in the window that the player's analyse action opens, and fills the detail
 * labels for the row that is picked. init must run right after the FXML is loaded: it binds the
 * columns to DataResults properties, fills and attaches the list, and selects the first row, and
 * only then stores the date, format and player it was given. Clicking a row calls fillPersonData
 * only when a row is actually selected.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import gr.symedex.ie.polychronakis.videoanalyst.data.DataResults;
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
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import uk.co.caprica.vlcj.component.DirectMediaPlayerComponent;

public class ResultFrameController {

	@FXML
	private TableView<DataResults> databaseTable;
	@FXML
	private TableColumn videoIDCol;
	@FXML
	private TableColumn nameVideoCol;
	@FXML
	private TableColumn numFrameCol;
	@FXML
	private TableColumn timeMomentCol;
	@FXML
	private Label name;
	@FXML
	private Label birth;
	@FXML
	private Label description;
	@FXML
	private ImageView photo;

	private Date date;
	private DateFormat dateFormat;
	/**
	 * Backing list for databaseTable; fillTable adds rows to it before it is attached.
	 */
	private ObservableList<DataResults> data;
	private DirectMediaPlayerComponent mediaPlayerComponent;

	/**
	 * Sets up and fills the results table. Called by the player frame after
	 * the fxml file has been loaded.
	 */

	public void init(Date date, DateFormat dateFormat,
			DirectMediaPlayerComponent mediaPlayerComponent) throws SQLException {
		data = FXCollections.observableArrayList();
		setColumns();
		fillTable();
		databaseTable.setItems(data);
		// When the list is empty there is nothing to select, so handleSelect's null check keeps
		// fillPersonData from running.
		databaseTable.getSelectionModel().selectFirst();

		this.date = date;
		this.dateFormat = dateFormat;
		this.mediaPlayerComponent = mediaPlayerComponent;

	}

	@FXML
	public void handleSelect(MouseEvent e) {
		// A click on an empty area leaves no selected item, and that case is ignored.
		if (databaseTable.getSelectionModel().getSelectedItem() != null) {
			try {
				fillPersonData();
			} catch (SQLException exception) {
				exception.printStackTrace();
			}
		}
	}

	public void fillPersonData() throws SQLException {
		ConnectionDBSQLite connection = new ConnectionDBSQLite();
		// the person stored by the photo form in this session, or chosen from the database in it
		PreparedStatement pstmt = connection.getC().prepareStatement(
				"SELECT first_name, last_name, date_birth, description, (SELECT image_url FROM images"
						+ " WHERE person_code = persons.ordinal LIMIT 1) FROM persons WHERE entry_date = ?"
						+ " OR EXISTS (SELECT * FROM versions WHERE person_code = persons.ordinal AND entry_date = ?)");
		pstmt.setString(1, dateFormat.format(date));
		pstmt.setString(2, dateFormat.format(date));
		ResultSet rs = pstmt.executeQuery();
		if (rs.next()) {
			name.setText(rs.getString(1) + " " + rs.getString(2));
			birth.setText(rs.getString(3));
			description.setText(rs.getString(4));
			if (rs.getString(5) != null) {
				photo.setImage(new Image(new File(rs.getString(5)).toURI().toString()));
			}
		}
		connection.closeStatementConnection();
	}

	private void fillTable() throws SQLException {
		ConnectionDBSQLite connection = new ConnectionDBSQLite();
		ResultSet rs = connection.getC().createStatement().executeQuery(
				"SELECT video_id, path, numberInVideo, timeinms FROM 'va-frames' LEFT JOIN 'va-videos' ON id = video_id");
		while (rs.next()) {
			data.add(new DataResults(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
		}
		connection.closeStatementConnection();
	}

	/**
	 * PropertyValueFactory looks up each named property on DataResults by reflection, so these
	 * strings must match its property or getter names exactly, or the cells stay empty.
	 */
	private void setColumns() {
		videoIDCol.setCellValueFactory(new PropertyValueFactory<DataResults, String>(
				"videoID"));
		nameVideoCol.setCellValueFactory(new PropertyValueFactory<DataResults, String>(
				"nameVideo"));
		numFrameCol.setCellValueFactory(new PropertyValueFactory<DataResults, String>(
				"numFrame"));
		timeMomentCol.setCellValueFactory(new PropertyValueFactory<DataResults, String>(
				"time"));
	}

}
