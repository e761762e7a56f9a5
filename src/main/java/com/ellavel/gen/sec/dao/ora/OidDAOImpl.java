/*
 * Loads the configuration rows whose names contain "Oid" from GEN_CFG_PARAMS into a name-to-value
 * map, over one JDBC connection that the finally block closes whether the query succeeds or
 * throws. If no row matches, an empty map is returned.
 */
package com.ellavel.gen.sec.dao.ora;

import com.ellavel.gen.sec.dao.OidDAO;
import com.ellavel.gen.sec.dao.db.DBConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class OidDAOImpl implements OidDAO {
	
	private static final String GLOBAL_SCOPE_PRE = "glb:";

	/**
	 * Reads the OID parameters, with the global scope prefix stripped from their names.
	 */
	@Override
	public HashMap getOidConfigParams() throws SQLException {
		final Connection connection = DBConnection.getConnection();
		
		Statement stm = null;
		ResultSet rst = null;
		
		final HashMap<String, String> params = new HashMap<String, String>();
		
		try {
			stm = connection.createStatement();
			
			// Rows with a null PRM_NAME never satisfy LIKE, so paramPath below is never null.
			String sql = "SELECT PRM_NAME, PRM_VALUE FROM GEN_CFG_PARAMS WHERE PRM_NAME LIKE '%Oid%'";
			rst = stm.executeQuery(sql);
			while (rst.next()) {
				String paramPath = rst.getString(1);
				// replaceAll removes every occurrence, not only a leading one; "glb:OidHost"
				// becomes "OidHost".
				paramPath = paramPath.replaceAll(GLOBAL_SCOPE_PRE, "");
				
				final String paramValue = rst.getString(2);
				// If "glb:OidHost" and "OidHost" both exist they map to the same key and the later
				// row wins; with no ORDER BY the row order is up to the database.
				params.put(paramPath, paramValue);
			}
			
			return params;
			
		} catch (SQLException e) {
			throw e;
		} finally {
			if (!connection.isClosed()) {
				connection.close();
			}
		}
	}

}
