/*
 * Stores three face photos under two person codes, dated with the session, and checks that
 * PersonRecognizer predicts those codes and writes each photo into the session's pro-img-db
 * folder. A blurred copy of one photo is still matched at first, but is refused once the threshold
 * is set to 0.5.
 */
package gr.symedex.ie.polychronakis.videoanalyst.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

class PersonRecognizerTest {
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
	private final Date date = new Date();

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
		// The recognizer writes into these session folders, so they must exist before it is built.
		for (String folder : new String[] { "pro-img-db", "raw-img-db", "temp" }) {
			new File("photos/temp." + dateFormat.format(date), folder).mkdirs();
		}
	}

	@Test
	void recognisesEachStoredPhotoAndRefusesAStrangerPastTheThreshold() throws Exception {
		Mat photo = Imgcodecs.imread(FxSupport.PHOTO);
		// face and crowd are two 100×100 crops of the same photo, both stored under code 4. checks
		// is white with black stripes 10 px wide every 20 px, stored under code 9.
		Mat face = photo.submat(new Rect(0, 0, 100, 100));
		Mat crowd = photo.submat(new Rect(60, 100, 100, 100));
		Mat checks = new Mat(100, 100, photo.type(), new Scalar(255, 255, 255));
		for (int i = 0; i < 100; i += 20) {
			Imgproc.rectangle(checks, new Point(i, 0), new Point(i + 9, 99), new Scalar(0, 0, 0), -1);
		}
		try (Connection c = FxSupport.database()) {
			// Both persons carry the session date in dateModified.
			c.createStatement().executeUpdate("INSERT INTO 'va-persons'(code, dateModified) VALUES (4, '" + dateFormat.format(date)
					+ "'), (9, '" + dateFormat.format(date) + "')");
			PreparedStatement insert = c.prepareStatement("INSERT INTO 'va-photos-pro'(person_code, photo) VALUES (?, ?)");
			for (Mat image : new Mat[] { face, crowd, checks }) {
				MatOfByte jpeg = new MatOfByte();
				Imgcodecs.imencode(".jpg", image, jpeg);
				// checks goes under code 9, and the two crops under code 4.
				insert.setInt(1, image == checks ? 9 : 4);
				insert.setBytes(2, jpeg.toArray());
				insert.executeUpdate();
			}
		}
		PersonRecognizer recognizer = new PersonRecognizer(dateFormat, date);
		// the labels are the persons' codes
		assertEquals(4, recognizer.makePrediction(crowd));
		assertEquals(9, recognizer.makePrediction(checks));
		// Files are named code.n.db.date.jpg, where n counts the photos 1 to 3 in insert order
		// across both persons.
		for (String name : new String[] { "4.1", "4.2", "9.3" }) {
			assertTrue(new File("photos/temp." + dateFormat.format(date) + "/pro-img-db/" + name + ".db." + dateFormat.format(date) + ".jpg").isFile());
		}
		Mat stranger = new Mat();
		// With no threshold set, the blurred crop is still closest to code 4.
		Imgproc.GaussianBlur(face, stranger, new Size(5, 5), 0);
		assertEquals(4, recognizer.makePrediction(stranger));
		recognizer.setThreshold(0.5);
		// no photo is that close: OpenCV 3.1's LBPH answers label 0 then (later versions -1)
		assertEquals(0, recognizer.makePrediction(stranger));
	}
}
