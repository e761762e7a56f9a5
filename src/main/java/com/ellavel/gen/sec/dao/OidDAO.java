/*
 * Contract for reading OID configuration parameters as a raw map.
 */
package com.ellavel.gen.sec.dao;

import java.sql.SQLException;
import java.util.HashMap;

public interface OidDAO {

	HashMap getOidConfigParams() throws SQLException;
	
}
