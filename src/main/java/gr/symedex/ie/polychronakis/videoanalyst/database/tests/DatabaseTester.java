/*
 * Runs a manual check against the SQLite connection wrapper. It opens a connection, selects the
 * person rows with one fixed entry date and prints each row tab-separated, then closes the result
 * set, the statement and the connection. Afterwards it prints the wrapper's flag several times
 * around further close and open calls, so the output shows how the flag follows those calls.
 */
package gr.symedex.ie.polychronakis.videoanalyst.database.tests;

import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseTester {

	public static void main(String[] args) {
		Connection c = null;
		ConnectionDBSQLite sDB = new ConnectionDBSQLite(c);
		sDB.openConnection();
		// Selects every column because the loop reads seven named columns; the entry date is
		// matched as a fourteen-digit text value.
		String selectSQL = "SELECT * FROM 'va-persons'WHERE "
				+ "dateOfEntry='20161227082012'";
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		try {
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				int code = rs.getInt("code");
				String name = rs.getString("firstname");
				String lastname = rs.getString("lastname");
				String birth = rs.getString("dateOfBirth");
				String entry = rs.getString("dateOfEntry");
				String modified = rs.getString("dateModified");
				String des = rs.getString("description");
				System.out.println(code + "\t" + name + "\t" + lastname + "\t"
						+ birth + "\t" + entry + "\t" + modified + "\t" + des);
			}

		} catch (SQLException e) {
			System.out.println(e.getMessage());
		} finally {
			try {
				// Closed in reverse order of creation, result set first, with null checks because
				// an SQLException from prepareStatement or executeQuery leaves the later variables
				// unassigned.
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if(sDB != null) {
					sDB.closeConnection();
				}
			} catch (SQLException e) {
				System.out.println(e.getMessage());
			}
		}

		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		
		sDB.closeConnection();
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		
		sDB.openConnection();
		
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		System.out.println(sDB.getFlag());
		
		sDB.closeConnection();
		
	}
}
