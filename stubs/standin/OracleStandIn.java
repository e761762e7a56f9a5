/*
 * Stand-in for the Oracle database server, for the tests and the example only: a JDBC driver for
 * jdbc:standin:<H2 URL> that opens an H2 database (run it in MODE=Oracle) and hands every call on
 * unchanged, but for prepareCall of an anonymous block "BEGIN s1; s2; ... END;", which H2 lacks:
 * that statement runs s1, s2, ... in order on the same connection, each with the bound parameters
 * that fall in it. It splits on every ';' and counts every '?', so neither may stand in a literal.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ellavel.gen.sec.dao.db.DBConnection;

public class OracleStandIn implements Driver {

	private static final String PREFIX = "jdbc:standin:";
	private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s(.*)end;\\s*");

	static {
		try {
			DriverManager.registerDriver(new OracleStandIn());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Empties the database that db.properties names, then loads the schema and the test data.
	 */
	public static void reset() throws SQLException {
		try (Connection connection = DBConnection.getConnection()) {
			connection.createStatement().execute("DROP ALL OBJECTS");
			connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
			connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/test-data.sql'");
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		final Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("prepareCall") && args.length == 1) {
						final Matcher block = BLOCK.matcher((String) args[0]);
						if (block.matches()) {
							return block(h2, block.group(1));
						}
					}
					return forward(h2, method, args);
				});
	}

	/**
	 * A callable statement that keeps its parameters and runs the block's statements when executed.
	 */
	private static CallableStatement block(Connection h2, String body) {
		final Map<Integer, Object> params = new HashMap<Integer, Object>();
		return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(),
				new Class<?>[] { CallableStatement.class }, (proxy, method, args) -> {
					final String name = method.getName();
					if (name.startsWith("set") && args.length == 2 && args[0] instanceof Integer) {
						params.put((Integer) args[0], args[1]);
						return null;
					}
					if (name.equals("close")) {
						return null;
					}
					if (!name.equals("execute") && !name.equals("executeUpdate")) {
						throw new SQLException(name + " is not supported on an anonymous block");
					}
					int index = 1;
					int updated = 0;
					for (String sql : body.split(";")) {
						if (sql.trim().isEmpty()) {
							continue;
						}
						try (PreparedStatement ps = h2.prepareStatement(sql)) {
							for (int i = 1; i <= sql.length() - sql.replace("?", "").length(); i++) {
								ps.setObject(i, params.get(index++));
							}
							updated += ps.executeUpdate();
						}
					}
					return name.equals("execute") ? Boolean.FALSE : (Object) updated;
				});
	}

	private static Object forward(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() {
		return Logger.getLogger(PREFIX);
	}
}
