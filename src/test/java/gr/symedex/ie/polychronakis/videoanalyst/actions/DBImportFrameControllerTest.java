/*
 * Opens the database import window on a fresh database and checks its table of persons and its
 * confirm and cancel actions. Confirming with a person selected overwrites that person's newest
 * versions row with the session date and closes the window. With nothing selected, confirming
 * leaves the window open, and cancelling closes it.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;
import gr.symedex.ie.polychronakis.videoanalyst.data.Person;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBImportFrameControllerTest {
	/**
	 * init receives the session date and format, and the stamped entry_date is expected as
	 * dateFormat.format(date).
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
	private final Date date = new Date();
	private Stage stage;

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
	}

	/**
	 * Loads the FXML on the FX thread and keeps the stage so the tests can look up its nodes.
	 */
	private DBImportFrameController open() throws Exception {
		return onFx(() -> {
			stage = new Stage();
			DBImportFrameController controller = PlayerFrameController.openStage("/fxml/DBImportFrame.fxml", stage);
			controller.init(date, dateFormat, stage, new File("photos"));
			return controller;
		});
	}

	@Test
	void listsEveryPersonAndStampsTheNewestVersionOfTheChosenOne() throws Exception {
		// The persons get ordinals 1 and 2 in insert order. Person 2 owns the versions dated
		// '2020' and '2021', and person 1 owns '2019'.
		try (Connection c = FxSupport.database()) {
			c.createStatement().executeUpdate("INSERT INTO persons(first_name, last_name, date_birth, description, entry_date,"
					+ " last_modified) VALUES ('Ada','Lovelace','1815','analyst','e1','m1'), ('Alan','Turing','1912','','e2','m2');"
					+ " INSERT INTO versions(person_code, entry_date) VALUES (2,'2020'), (2,'2021'), (1,'2019')");
		}
		DBImportFrameController window = open();
		TableView<Person> table = FxSupport.find(stage, "#databaseTable");
		assertEquals(2, table.getItems().size());
		// Row 0's cells in column order: ordinal, first and last name, birth, description, then
		// last_modified before entry_date.
		assertEquals("1 Ada Lovelace 1815 analyst m1 e1",
				table.getColumns().stream().map(column -> String.valueOf(column.getCellData(0))).collect(Collectors.joining(" ")));
		onFx(() -> {
			// Row 1 is the second person, ordinal 2, so only its newer version '2021' is replaced.
			// In row order, group_concat then reads '2020', the session date and '2019'.
			table.getSelectionModel().select(1);
			window.confirmation();
			return null;
		});
		assertFalse(stage.isShowing());
		try (Connection c = FxSupport.database()) {
			ResultSet versions = c.createStatement().executeQuery("SELECT group_concat(entry_date) FROM versions");
			assertEquals("2020," + dateFormat.format(date) + ",2019", versions.getString(1));
		}
	}

	@Test
	void withoutPersonsTheTableIsEmptyConfirmWaitsAndCancelClosesIt() throws Exception {
		// No persons are inserted here, so the table stays empty and confirmation has no row to
		// act on.
		DBImportFrameController window = open();
		assertTrue(FxSupport.<TableView<Person>> find(stage, "#databaseTable").getItems().isEmpty());
		onFx(() -> {
			window.confirmation();
			return null;
		});
		assertTrue(stage.isShowing());
		onFx(() -> {
			window.cancellation();
			return null;
		});
		assertFalse(stage.isShowing());
	}
}
