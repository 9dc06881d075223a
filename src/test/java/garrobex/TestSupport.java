package garrobex;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.h2.tools.Server;

/**
 * Helpers of the tests: the H2 server behind the Oracle stand-in, a line client of the gate, and
 * the Swing windows answered as a user would.
 */
final class TestSupport
{
	private static int dbsPort;

	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** A configuration for the shared H2 server, started on first use, and a free gate port. */
	static GarroBexEngineCfg cfg() throws Exception
	{
		// One H2 server per JVM, started on the first call and shared by all tests. The lock makes
		// concurrent first calls start only one. "-ifNotExists" lets the database be created on
		// first connect in a new temporary directory.
		synchronized (TestSupport.class)
		{
			if (dbsPort == 0)
			{
				dbsPort = freePort();
				String dir = Files.createTempDirectory("h2").toString();
				Server.createTcpServer("-tcpPort", "" + dbsPort, "-ifNotExists", "-baseDir", dir).start();
			}
		}
		GarroBexEngineCfg cfg = new GarroBexEngineCfg();
		cfg.dbsHost = "localhost";
		cfg.dbsPort = "" + dbsPort;
		cfg.dbsServer = "DEDICATED";
		cfg.dbsService = "gate";
		cfg.dbsSchema = "PUBLIC";
		// Every configuration gets its own gate port, so a test never meets the port of an earlier
		// one.
		cfg.gatePort = "" + freePort();
		cfg.refresh = "1";
		return cfg;
	}

	/** Polls the probe until it gives a value other than null or false. */
	static <T> T waitFor(Callable<T> probe) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			T value = probe.call();
			// Any value other than null or Boolean.FALSE ends the wait. 200 tries of 50 ms give up
			// after about 10 seconds.
			if (value != null && !Boolean.FALSE.equals(value)) return value;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Text of a label, field or button held in a private field. */
	static String text(Object o, String name) throws Exception
	{
		Object component = field(o, name);
		return (String) component.getClass().getMethod("getText").invoke(component);
	}

	static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		for (Component c : root.getComponents())
		{
			// The cast to AbstractButton happens only when text is given, so a text may be passed
			// only for button types.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks the button on the event thread, as a user does. */
	static void click(Container root, String text)
	{
		// When no button matches, find returns null and the method reference throws at once in the
		// test thread rather than later on the event thread.
		SwingUtilities.invokeLater(find(root, AbstractButton.class, text)::doClick);
	}

	/** The showing dialog with the title. */
	static JDialog dialog(String title) throws Exception
	{
		return waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
			return null;
		});
	}

	/** Answers the message box that shows up with the option; returns its message. */
	static String answer(int option) throws Exception
	{
		JOptionPane pane = waitFor(() ->
		{
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JOptionPane.class, null) != null) return find(w, JOptionPane.class, null);
			return null;
		});
		// Setting the value on the event thread closes the message box. The code that opened it
		// receives this option as the answer.
		SwingUtilities.invokeAndWait(() -> pane.setValue(option));
		return String.valueOf(pane.getMessage());
	}

	/** A line client of the gate. */
	static final class Client implements Closeable
	{
		final Socket socket;
		final BufferedReader in;
		String token;

		Client(int port) throws IOException
		{
			this(new Socket(InetAddress.getLoopbackAddress(), port));
		}

		Client(Socket aSocket) throws IOException
		{
			socket = aSocket;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		}

		String send(String line) throws IOException
		{
			socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
			// Each line sent gets exactly one reply line from the gate.
			return in.readLine();
		}

		String login() throws IOException
		{
			String reply = send("CONNECT sa secret");
			assertTrue(reply, reply.startsWith("OK "));
			// The token is what follows "OK " and is kept for later DISCONNECT or RECONNECT
			// checks.
			return token = reply.substring(3);
		}

		public void close() throws IOException
		{
			socket.close();
		}
	}
}
