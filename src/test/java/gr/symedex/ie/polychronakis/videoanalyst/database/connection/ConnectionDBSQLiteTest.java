/*
 * Exercises ConnectionDBSQLite on a fresh database: inserts and lookups in the order the photo
 * form uses them, a zero result from an empty query, iteration over the kept result set, and the
 * flag across open and close, with the schema applied only once.
 */
package gr.symedex.ie.polychronakis.videoanalyst.database.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.symedex.ie.polychronakis.videoanalyst.FxSupport;

import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionDBSQLiteTest {

	@BeforeEach
	void setUp() throws Exception {
		FxSupport.setUp();
	}

	@Test
	void storesAPersonAndItsImagesAsThePhotoFormDoes() throws Exception {
		ConnectionDBSQLite connection = new ConnectionDBSQLite();
		assertTrue(connection.getFlag());
		// After two inserts, last_insert_rowid on the same connection gives 2.
		connection.sendStatement("INSERT INTO persons(first_name, last_name) VALUES (\"Ada\",\"Lovelace\");");
		connection.sendStatement("INSERT INTO persons(first_name, last_name) VALUES (\"Alan\",\"Turing\");");
		int code = connection.getCodePerson();
		assertEquals(2, code);
		// update returns the first column of the first row. The two meanings must map to distinct,
		// positive ordinals.
		int amazed = connection.update("SELECT ordinal FROM face_analysis WHERE meaning = 'amazed'");
		int aware = connection.update("SELECT ordinal FROM face_analysis WHERE meaning = 'aware'");
		assertTrue(amazed > 0 && aware > 0 && amazed != aware);
		connection.sendStatement("INSERT INTO images(person_code, association1, association2, image_url) VALUES (" + code
				+ "," + amazed + "," + aware + ",\"a.jpg\");");
		// Reads back person_code through the kept result set, matching on the first association.
		assertEquals(code, connection.update("SELECT person_code FROM images WHERE association1 = " + amazed));
		connection.closeStatementConnection();
		assertFalse(connection.getFlag());
	}

	@Test
	void anEmptyQueryGivesZeroAndTheResultSetListsEveryRow() throws Exception {
		ConnectionDBSQLite connection = new ConnectionDBSQLite();
		assertEquals(0, connection.update("SELECT ordinal FROM persons"));
		connection.sendStatement("INSERT INTO persons(first_name) VALUES ('a'), ('b'), ('c')");
		// update has already read column 1 of row 'a', yet the first next() still lands on 'a', so
		// the loop collects all three names.
		connection.update("SELECT first_name FROM persons");
		ResultSet rows = connection.getResultSet();
		StringBuilder names = new StringBuilder();
		while (rows.next()) {
			names.append(rows.getString(1));
		}
		assertEquals("abc", names.toString());
		connection.closeStatementConnection();
	}

	@Test
	void theFlagFollowsOpenAndCloseAndTheSchemaIsAppliedOnce() throws Exception {
		// A null connection starts with the flag false. Reopening after close uses the existing
		// file, where persons already exists, so the schema does not run again and face_analysis
		// still holds its 2 rows.
		ConnectionDBSQLite wrapper = new ConnectionDBSQLite(null);
		assertFalse(wrapper.getFlag());
		wrapper.openConnection();
		assertTrue(wrapper.getFlag());
		wrapper.closeConnection();
		assertFalse(wrapper.getFlag());
		wrapper.openConnection();
		assertEquals(2, wrapper.update("SELECT count(*) FROM face_analysis"));
		wrapper.closeStatementConnection();
		assertFalse(wrapper.getFlag());
	}
}
