/*
 * Fills the photo form for a new person and checks what confirming stores. A photo chosen through
 * the file chooser appears as a thumbnail with its face outlined in green. Confirming copies the
 * photo into theDir and writes one persons row and one images row, which points to that person and
 * holds two association ordinals. With an empty first name, confirming stores nothing and the form
 * stays open.
 */
package gr.symedex.ie.polychronakis.videoanalyst.actions;

import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.find;
import static gr.symedex.ie.polychronakis.videoanalyst.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.stream.IntStream;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhotoFormControllerTest {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
	private final Date date = new Date();
	/**
	 * nanoTime gives each test instance its own folder, so the copy check cannot find a file left
	 * by another run.
	 */
	private final File theDir = new File("photos/form." + System.nanoTime());
	private Stage stage;
	private PhotoFormController form;

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
		theDir.mkdirs();
		form = onFx(() -> {
			stage = new Stage();
			PhotoFormController controller = PlayerFrameController.openStage("/fxml/PhotoForm.fxml", stage);
			controller.init(stage, date, dateFormat, theDir);
			return controller;
		});
	}

	/**
	 * Sets both names and a birth date on the FX thread. An empty name triggers the refusal case.
	 */
	private void fill(String name) throws Exception {
		onFx(() -> {
			FxSupport.<TextField> find(stage, "#nameTxt").setText(name);
			FxSupport.<TextField> find(stage, "#lastNameTxt").setText("Messi");
			FxSupport.<DatePicker> find(stage, "#datePick").setValue(LocalDate.of(1987, 6, 24));
			return null;
		});
	}

	@Test
	void storesThePersonAndCopiesItsPhoto() throws Exception {
		// The chooser is given the absolute path of this working-directory copy, and image_url is
		// later expected to equal that path.
		Path photo = Files.copy(Path.of(FxSupport.PHOTO), Path.of("face.jpg"), StandardCopyOption.REPLACE_EXISTING);
		fill("Lionel");
		// Started before onClickOpenChooser, because the answering script waits for the chooser
		// window to appear.
		FxSupport.answerChooser("Choose Some Photos", photo.toAbsolutePath().toString());
		onFx(() -> {
			form.onClickOpenChooser();
			return null;
		});
		assertEquals(1, FxSupport.<TilePane> find(stage, "#images").getChildren().size());
		// the face lies near the photo's border, and is outlined all the same
		Image thumbnail = ((ImageView) FxSupport.<TilePane> find(stage, "#images").getChildren().get(0)).getImage();
		int width = (int) thumbnail.getWidth();
		// Walks the pixels row by row (x = i % width, y = i / width) and counts those that are
		// exactly opaque pure green, 0xff00ff00. More than 100 such pixels are required.
		assertTrue(IntStream.range(0, width * (int) thumbnail.getHeight())
				.filter(i -> thumbnail.getPixelReader().getArgb(i % width, i / width) == 0xff00ff00).count() > 100);
		onFx(() -> {
			form.onClickConfirm();
			return null;
		});
		assertFalse(stage.isShowing());
		assertTrue(new File(theDir, "face.jpg").isFile());
		try (Connection c = FxSupport.database()) {
			ResultSet person = c.createStatement().executeQuery("SELECT * FROM persons");
			// The LocalDate is stored in ISO form, 1987-06-24, and entry_date is the session date
			// formatted with dateFormat.
			assertEquals("Lionel Messi 1987-06-24 " + dateFormat.format(date), person.getString("first_name") + " "
					+ person.getString("last_name") + " " + person.getString("date_birth") + " " + person.getString("entry_date"));
			ResultSet image = c.createStatement().executeQuery("SELECT *, count(*) FROM images");
			assertEquals(person.getInt("ordinal"), image.getInt("person_code"));
			// Expects association ordinals 1 and 2, followed by the absolute path of the chosen
			// copy.
			assertEquals("1 2 " + photo.toAbsolutePath(), image.getInt("association1") + " " + image.getInt("association2")
					+ " " + image.getString("image_url"));
			assertEquals(1, image.getInt("count(*)"));
		}
	}

	@Test
	void withoutANameNothingIsStoredAndTheFormStays() throws Exception {
		fill("");
		onFx(() -> {
			form.onClickConfirm();
			return null;
		});
		assertTrue(stage.isShowing());
		try (Connection c = FxSupport.database()) {
			// Passes whether the persons table is absent or empty.
			assertFalse(c.getMetaData().getTables(null, null, "persons", null).next()
					&& c.createStatement().executeQuery("SELECT * FROM persons").next());
		}
	}
}
