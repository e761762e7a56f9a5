package com.ellavel.gen.sec.dao.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a new connection on each call, with the driver, URL, user and password read from
 * db.properties on the class path. The caller closes it.
 */
public class DBConnection {

	private static final String CONFIG_FILE = "/db.properties";

	public static Connection getConnection() throws SQLException {
		final Properties config = new Properties();
		try (InputStream in = DBConnection.class.getResourceAsStream(CONFIG_FILE)) {
			if (in == null) {
				throw new SQLException(CONFIG_FILE + " is not on the class path");
			}
			config.load(in);
			Class.forName(config.getProperty("db.driver"));
		} catch (IOException | ClassNotFoundException e) {
			throw new SQLException("Cannot load the database settings", e);
		}
		return DriverManager.getConnection(config.getProperty("db.url"), config.getProperty("db.user"),
				config.getProperty("db.password"));
	}
}
