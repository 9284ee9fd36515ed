/*
 * Wraps the connection to the one SQLite database file of the program, in the working directory.
 * Opening it applies the schema resource when the database does not hold its tables yet. update
 * keeps the result set of a query, whose first row the driver reads before any next call, and
 * sendStatement runs an INSERT or UPDATE on the same connection.
 */
package gr.symedex.ie.polychronakis.videoanalyst.database.connection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionDBSQLite {
	public static final String DATABASE_FILE = "videoanalyst.db";
	private Connection c;
	private Statement statement;
	private ResultSet resultSet;
	/**
	 * True while the connection is open.
	 */
	private boolean flag;

	/**
	 * Opens the connection at once, ready to use.
	 */
	public ConnectionDBSQLite() {
		openConnection();
	}

	/**
	 * Wraps the given connection, which may be null until openConnection is called.
	 */
	public ConnectionDBSQLite(Connection c) {
		this.c = c;
		this.flag = c != null;
	}

	public void openConnection() {
		if (flag) {
			return;
		}
		try {
			c = DriverManager.getConnection("jdbc:sqlite:" + DATABASE_FILE);
			flag = true;
			// the tables are created once, with the rows that the photo form looks up
			try (ResultSet tables = c.getMetaData().getTables(null, null, "persons", null)) {
				if (!tables.next()) {
					try (InputStream schema = getClass().getResourceAsStream("/database/schema.sql");
							Statement create = c.createStatement()) {
						create.executeUpdate(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
		} catch (SQLException | IOException e) {
			e.printStackTrace();
		}
	}

	public void closeConnection() {
		try {
			if (c != null) {
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		flag = false;
	}

	/**
	 * Runs a query and keeps its result set.
	 *
	 * @return the first column of the first row, 0 when there is no row
	 */
	public int update(String query) throws SQLException {
		closeStatement();
		statement = c.createStatement();
		resultSet = statement.executeQuery(query);
		return resultSet.getInt(1);
	}

	/**
	 * Runs an INSERT or UPDATE.
	 */
	public void sendStatement(String sql) throws SQLException {
		closeStatement();
		statement = c.createStatement();
		statement.executeUpdate(sql);
	}

	/**
	 * @return the ordinal of the persons row inserted last on this connection
	 */
	public int getCodePerson() throws SQLException {
		try (Statement select = c.createStatement();
				ResultSet rs = select.executeQuery("SELECT last_insert_rowid()")) {
			return rs.getInt(1);
		}
	}

	public void closeStatementConnection() throws SQLException {
		closeStatement();
		closeConnection();
	}

	private void closeStatement() throws SQLException {
		if (statement != null) {
			statement.close();
		}
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	public Connection getC() {
		return c;
	}

	public boolean getFlag() {
		return flag;
	}
}
