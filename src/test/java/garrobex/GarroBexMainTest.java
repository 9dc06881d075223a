/*
 * Runs the whole program through GarroBex.main, writing GarroBex.ini into the working folder first
 * or deleting it, and then operates the main window and its dialogs from the test thread.
 * TestSupport clicks buttons on the event thread, answers message boxes and reads private fields
 * by reflection, so every check polls with waitFor instead of expecting an immediate result.
 * tearDown closes the gate of each main window and disposes every window, so the next test starts
 * with none.
 */
package garrobex;

import static garrobex.TestSupport.answer;
import static garrobex.TestSupport.click;
import static garrobex.TestSupport.dialog;
import static garrobex.TestSupport.field;
import static garrobex.TestSupport.text;
import static garrobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import garrobex.TestSupport.Client;
import tangram.swing.TngSwing;

/**
 * The program started by GarroBex.main in a folder with GarroBex.ini, used through its window.
 */
public class GarroBexMainTest
{
	private GarroBexEngineCfg cfg;
	private int port;
	private GarroBexMain frame;

	@Before
	public void setUp() throws Exception
	{
		cfg = TestSupport.cfg();
		port = Integer.parseInt(cfg.gatePort);
	}

	@After
	public void tearDown() throws Exception
	{
		for (Window w : Window.getWindows())
		{
			// The gate is closed before its window is disposed, so its links and port do not
			// outlive the test.
			if (w instanceof GarroBexMain) ((GarroBexEngine) field(w, "gate")).close();
			// Disposing on the event thread and waiting for it makes the windows disappear before
			// the next test begins.
			SwingUtilities.invokeAndWait(w::dispose);
		}
	}

	/** Starts the program with the configuration in GarroBex.ini, or with none. */
	private GarroBexEngine start(boolean withIni) throws Exception
	{
		// main reads GarroBex.ini from the working folder, so it is saved first; without it the
		// file is removed so that main finds none.
		if (withIni) assertTrue(cfg.save());
		else Files.deleteIfExists(Paths.get("GarroBex.ini"));
		GarroBex.main(new String[0]);
		// The frame created by main is reached through TngSwing.mainWindow.
		frame = (GarroBexMain) TngSwing.mainWindow;
		GarroBexEngine gate = (GarroBexEngine) field(frame, "gate");
		// The gate starts only when a configuration was found, and it starts asynchronously, so it
		// is waited for.
		if (withIni) waitFor(gate::isRunning);
		return gate;
	}

	@Test
	public void startShowsTheConfigurationAndServesOnTheGatePort() throws Exception
	{
		start(true);
		assertEquals("SQL Gate 1.8", frame.getTitle());
		assertNotNull(frame.getIconImage());
		assertEquals("localhost/" + cfg.dbsPort, text(frame, "jServer"));
		assertEquals("DEDICATED.gate", text(frame, "jDatabase"));
		assertEquals("PUBLIC", text(frame, "jSchema"));
		assertEquals(cfg.gatePort, text(frame, "jPort"));
		// After one client has connected, the timer label must change, with the refresh of 1
		// second from the config.
		new Client(port).close();
		String time = text(frame, "jTimer");
		waitFor(() -> !time.equals(text(frame, "jTimer")));
	}

	@Test
	public void startWithoutIniShowsAnErrorAndLeavesTheGateStopped() throws Exception
	{
		GarroBexEngine gate = start(false);
		assertEquals("INI súbor GarroBex.ini neexistuje.", answer(JOptionPane.OK_OPTION));
		// Runs an empty task on the event thread and waits for it, so events queued behind the
		// error box are handled before the gate is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(gate.isRunning());
	}

	@Test
	public void configurationDialogSavesTheIniAndTheWindowShowsIt() throws Exception
	{
		start(true);
		click(frame, "Nastaviť konfiguráciu");
		JDialog dlg = dialog("Konfigurácia");
		((JTextField) field(dlg, "jDbsHost")).setText("dbhost");
		((JTextField) field(dlg, "jRefresh")).setText("7");
		click(dlg, "Uložiť");
		// The dialog closes on save; the ini is then loaded again to check what was written.
		waitFor(() -> !dlg.isShowing());
		GarroBexEngineCfg saved = new GarroBexEngineCfg();
		assertTrue(saved.load());
		assertEquals("dbhost", saved.dbsHost);
		assertEquals("7", saved.refresh);
		// The window shows the server as host/port, so a new host appears here at once.
		assertEquals("dbhost/" + cfg.dbsPort, text(frame, "jServer"));
	}

	@Test
	public void configurationIsRefusedWhileALinkIsActiveAndWantsAHost() throws Exception
	{
		GarroBexEngine gate = start(true);
		try (Client client = new Client(port))
		{
			// While any link is active, the configuration dialog is refused with a message box.
			waitFor(gate::hasActiveLink);
			click(frame, "Nastaviť konfiguráciu");
			assertEquals("Najprv je potrebné odpojiť aktuálne pripojenia.", answer(JOptionPane.OK_OPTION));
		}
		waitFor(() -> !gate.hasActiveLink());
		click(frame, "Nastaviť konfiguráciu");
		JDialog dlg = dialog("Konfigurácia");
		JTextField host = (JTextField) field(dlg, "jDbsHost");
		// A blank host counts as empty; the dialog stays open and gives focus back to the host
		// field.
		host.setText(" ");
		click(dlg, "Uložiť");
		assertEquals("Host musí byť zadaný.", answer(JOptionPane.OK_OPTION));
		waitFor(host::isFocusOwner);
		assertTrue(dlg.isShowing());
	}

	@Test
	public void pauseAsksFirstAndStartServesAgain() throws Exception
	{
		GarroBexEngine gate = start(true);
		// The same button switches between pause and start, so its text tells the gate state.
		waitFor(() -> text(frame, "jRestart").equals("Pozastaviť službu"));
		click(frame, "Pozastaviť službu");
		assertEquals("Naozaj si želáte pozastaviť službu?", answer(JOptionPane.NO_OPTION));
		// Flushes the event queue, so the NO answer has been handled before the gate is checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(gate.isRunning());
		click(frame, "Pozastaviť službu");
		answer(JOptionPane.YES_OPTION);
		waitFor(() -> text(frame, "jRestart").equals("Spustiť službu"));
		try
		{
			// A paused gate listens on no port, so connecting fails with ConnectException.
			new Client(port);
			fail("a paused gate accepts no client");
		}
		catch (ConnectException expected)
		{
		}
		click(frame, "Spustiť službu");
		waitFor(() -> text(frame, "jRestart").equals("Pozastaviť službu"));
		new Client(port).close();
	}

	@Test
	public void detailsShowTheSelectedLink() throws Exception
	{
		start(true);
		try (Client client = new Client(port))
		{
			client.login();
			client.send("EXEC select * from nothing_t");
			JTable links = (JTable) field(frame, "jLinks");
			// Details become usable only once the link row exists and is selected.
			waitFor(() -> ((JButton) field(frame, "jLinkInfo")).isEnabled() && links.getSelectedRow() == 0);
			click(frame, "Podrobnosti");
			JDialog dlg = dialog("Podrobnosti pripojenia");
			JTextField[] values = (JTextField[]) field(dlg, "jValues");
			assertEquals("127.0.0.1", values[0].getText());
			assertEquals("pripojené", values[2].getText());
			assertEquals("sa", values[3].getText());
			assertEquals(client.token, values[4].getText());
			// Field 12 holds the last failing command, here the select on the missing table.
			assertEquals("select * from nothing_t", values[12].getText());
			click(dlg, "Zavrieť");
			waitFor(() -> !dlg.isShowing());
			Rectangle cell = links.getCellRect(0, 1, true);
			// A double click (click count 2) on the link row opens the same details dialog.
			SwingUtilities.invokeLater(() -> links.dispatchEvent(new MouseEvent(links, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false)));
			dialog("Podrobnosti pripojenia");
		}
	}

	/** Types the user and password into the verify dialog and verifies. */
	private JTextArea verify(JDialog dlg, String user, String password) throws Exception
	{
		((JTextField) field(dlg, "jUser")).setText(user);
		((JTextField) field(dlg, "jPassword")).setText(password);
		// Returns the result area; replies arrive later, so callers poll its text.
		click(dlg, "Verifikovať");
		return (JTextArea) field(dlg, "jResult");
	}

	@Test
	public void verifyLogsInAndOutThroughTheGate() throws Exception
	{
		start(true);
		click(frame, "Verifikácia pripojenia");
		JTextArea result = verify(dialog("Verifikácia pripojenia"), "sa", "secret");
		// Two lines, OK with a six-character token and then OK with the same token through the
		// backreference \1.
		waitFor(() -> result.getText().matches("OK (\\w{6})\nOK \\1\n"));
	}

	@Test
	public void verifyShowsWarningsAndErrors() throws Exception
	{
		GarroBexEngine gate = start(true);
		click(frame, "Verifikácia pripojenia");
		JDialog dlg = dialog("Verifikácia pripojenia");
		JTextArea result = verify(dlg, "", "secret");
		assertEquals("Meno musí byť zadané.", answer(JOptionPane.OK_OPTION));
		verify(dlg, "sa", "wrong");
		waitFor(() -> result.getText().startsWith("ERROR java.sql.SQLException: Wrong user name or password"));
		// With the gate closed behind the open dialog, the next attempt fails to connect and shows
		// the exception text.
		gate.close();
		verify(dlg, "sa", "secret");
		waitFor(() -> result.getText().startsWith("java.net.ConnectException"));
	}

	@Test
	public void closingTheWindowClosesTheLinksAndExits() throws Exception
	{
		GarroBexEngine gate = start(true);
		try (Client client = new Client(port))
		{
			client.login();
			int[] exit = { -1 };
			// Allows every permission but turns System.exit into a recorded status and an
			// exception, so the close handler cannot end the JVM; the exception comes back as
			// InvocationTargetException from invokeAndWait.
			System.setSecurityManager(new SecurityManager()
			{
				public void checkPermission(Permission permission)
				{
				}

				public void checkExit(int status)
				{
					exit[0] = status;
					throw new SecurityException("exit");
				}
			});
			try
			{
				SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			}
			catch (InvocationTargetException refusedExit)
			{
			}
			finally
			{
				// Removed in finally, so later tests run without it.
				System.setSecurityManager(null);
			}
			// Closing the window exits with status 0 after closing the client's socket, stopping
			// the gate and closing the session.
			assertEquals(0, exit[0]);
			assertNull(client.in.readLine());
			assertFalse(gate.isRunning());
			GarroBexEngineSessionStatus info = new GarroBexEngineSessionStatus();
			gate.getLinkInfo(0, info);
			assertEquals(GarroBexEngineSession.CLOSED, info.status);
		}
	}
}
