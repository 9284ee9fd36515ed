/*
 * Opens the results window over one analysed video and frame, then checks which person the labels
 * show after the first row is picked. A person belongs to the session either through entry_date
 * equal to the session date or through a versions row with that date. Otherwise the labels stay
 * empty.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;
import gr.symedex.ie.polychronakis.videoanalyst.data.DataResults;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ResultFrameControllerTest {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
	private final Date date = new Date();
	private Stage stage;

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
		try (Connection c = FxSupport.database()) {
			// Sets up video 7 with one frame row (7, 100, 1, 2), persons with ordinals 1 and 2,
			// and an image only for person 2, which is the test photo.
			c.createStatement().executeUpdate("INSERT INTO 'va-videos'(id, path) VALUES (7, '/videos/a.avi');"
					+ " INSERT INTO 'va-frames' VALUES (7, 100, 1, 2);"
					+ " INSERT INTO persons(first_name, last_name, date_birth, description, entry_date) VALUES"
					+ " ('Alan','Turing','1912','other','e'), ('Ada','Lovelace','1815','analyst','e');"
					+ " INSERT INTO images(person_code, image_url) VALUES (2, '" + FxSupport.PHOTO + "')");
		}
	}

	/**
	 * Opens the window after the given SQL, picks its first row and gives the labels.
	 */
	private String pickFirstRow(String sql) throws Exception {
		try (Connection c = FxSupport.database()) {
			// {date} is replaced by the formatted session date before the SQL runs.
			c.createStatement().executeUpdate(sql.replace("{date}", dateFormat.format(date)));
		}
		onFx(() -> {
			stage = new Stage();
			ResultFrameController controller = PlayerFrameController.openStage("/gr/symedex/ie/polychronakis/videoanalyst/fxml/ResultFrame.fxml",
					stage);
			controller.init(date, dateFormat, null);
			controller.handleSelect(null);
			return null;
		});
		TableView<DataResults> table = FxSupport.find(stage, "#databaseTable");
		// Row 0 shows the video id and path followed by 1 and 100.
		assertEquals("7 /videos/a.avi 1 100",
				table.getColumns().stream().map(column -> String.valueOf(column.getCellData(0))).collect(Collectors.joining(" ")));
		return onFx(() -> FxSupport.<Label> find(stage, "#name").getText() + " " + FxSupport.<Label> find(stage, "#birth")
				.getText() + " " + FxSupport.<Label> find(stage, "#description").getText());
	}

	@Test
	void showsThePersonStoredInThisSession() throws Exception {
		// Person 2's entry_date equals the session date, so its labels and its photo appear.
		assertEquals("Ada Lovelace 1815 analyst", pickFirstRow("UPDATE persons SET entry_date = '{date}' WHERE ordinal = 2"));
		assertNotNull(FxSupport.<ImageView> find(stage, "#photo").getImage());
	}

	@Test
	void showsThePersonChosenFromTheDatabaseInThisSession() throws Exception {
		// The versions row dated this session links person 1.
		assertEquals("Alan Turing 1912 other", pickFirstRow("INSERT INTO versions(person_code, entry_date) VALUES (1, '{date}')"));
	}

	@Test
	void withoutAPersonOfThisSessionTheLabelsStay() throws Exception {
		// The version's date is not the session date, so three empty labels joined by two spaces
		// give "  ".
		assertEquals("  ", pickFirstRow("INSERT INTO versions(person_code, entry_date) VALUES (1, 'other')"));
	}
}
