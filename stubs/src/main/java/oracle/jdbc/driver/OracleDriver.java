package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle thin JDBC driver and the Oracle server, which cannot be had here: it hands
 * each connection to an H2 TCP server in Oracle mode, jdbc:h2:tcp://HOST:PORT/./SERVICE_NAME (in the
 * server's -baseDir), read from the jdbc:oracle:thin: description URL. H2 knows no "alter session
 * set": CURRENT_SCHEMA becomes SET SCHEMA, any other setting an H2 session variable without effect.
 */
public class OracleDriver implements Driver
{
	private static final String PREFIX = "jdbc:oracle:thin:";

	private static final Pattern ALTER_SESSION = Pattern.compile("\\s*alter\\s+session\\s+set\\s+(\\w+)\\s*=\\s*(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		// The Oracle driver also accepts jdbc:oracle:oci: and jdbc:oracle:kprb: URLs, but this
		// stub takes only thin ones.
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url)) return null;
		// Only the description form is read. The thin form host:port:sid, which Oracle accepts,
		// has no HOST part and fails here.
		String h2 = "jdbc:h2:tcp://" + part(url, "HOST") + ":" + part(url, "PORT") + "/./" + part(url, "SERVICE_NAME") + ";MODE=Oracle";
		try
		{
			return (Connection) wrap(Connection.class, DriverManager.getConnection(h2, info));
		}
		catch (SQLException e)
		{
			throw plain(e);
		}
	}

	/**
	 * H2 over TCP puts the server's stack trace into toString(): the error keeps the message alone.
	 */
	private static SQLException plain(SQLException e)
	{
		return new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode());
	}

	/**
	 * Value of (NAME=value) in the description URL.
	 */
	private static String part(String url, String name) throws SQLException
	{
		Matcher m = Pattern.compile("\\(" + name + "\\s*=\\s*([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(url);
		if (!m.find()) throw new SQLException("URL has no " + name + ": " + url);
		return m.group(1).trim();
	}

	/**
	 * Statements made by the connection pass their SQL through translate.
	 */
	private static Object wrap(final Class<?> type, final Object target)
	{
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if (type == Statement.class && method.getName().equals("execute") && args.length == 1)
					args[0] = translate((String) args[0]);
				try
				{
					Object result = method.invoke(target, args);
					return method.getName().equals("createStatement") ? wrap(Statement.class, result) : result;
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof SQLException ? plain((SQLException) e.getCause()) : e.getCause();
				}
			}
		});
	}

	private static String translate(String sql)
	{
		Matcher m = ALTER_SESSION.matcher(sql);
		if (!m.matches()) return sql;
		if (m.group(1).equalsIgnoreCase("CURRENT_SCHEMA")) return "SET SCHEMA " + m.group(2);
		return "SET @" + m.group(1) + " = " + m.group(2);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
