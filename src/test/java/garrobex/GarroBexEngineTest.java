/*
 * Drives the gate end to end over real loopback sockets against the H2 server from TestSupport.
 * setUp starts a fresh GarroBexEngine on a free port and tearDown closes it. Each test then speaks
 * the line protocol through TestSupport.Client and reads link state back with getLinkInfo by row
 * index. Replies start with OK, ROW with columns joined by •, or ERROR. waitFor is used wherever
 * the state changes on a link thread after a reply or a closed socket.
 */
package garrobex;

import static garrobex.TestSupport.answer;
import static garrobex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import garrobex.TestSupport.Client;

/**
 * The gate and its links through real sockets, on the H2 server behind the Oracle stand-in.
 */
public class GarroBexEngineTest
{
	/**
	 * JUnit builds a new instance per test method, so each test gets its own engine.
	 */
	private GarroBexEngine gate = new GarroBexEngine();
	private int port;

	@Before
	public void setUp() throws Exception
	{
		GarroBexEngineCfg cfg = TestSupport.cfg();
		// The config holds the gate port as text; it is parsed once here for the clients.
		port = Integer.parseInt(cfg.gatePort);
		gate.start(cfg);
	}

	@After
	public void tearDown()
	{
		gate.close();
	}

	private GarroBexEngineSessionStatus info(int index)
	{
		// A fresh status object per read, so no field from an earlier read is left in it.
		GarroBexEngineSessionStatus info = new GarroBexEngineSessionStatus();
		gate.getLinkInfo(index, info);
		return info;
	}

	private Client secondClient() throws Exception
	{
		return new Client(new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), 0));
	}

	/** Logs in and creates the table with two rows. */
	private Client loggedInWithTable(String table) throws Exception
	{
		Client client = new Client(port);
		client.login();
		// Counts in OK replies are eight hex digits: 00000000 for the DDL and 00000002 for two
		// inserted rows.
		assertEquals("OK 00000000", client.send("EXEC create table " + table + " (id number, meno varchar2(20), den date)"));
		// One date without time and one with time, so the date format can be checked for both
		// cases.
		assertEquals("OK 00000002", client.send("EXEC insert into " + table + " values (1, 'Jano', to_date('01.02.2020', 'DD.MM.YYYY')),"
			+ " (2, 'Fero', to_date('01.02.2020 13:45:10', 'DD.MM.YYYY HH24:MI:SS'))"));
		return client;
	}

	@Test
	public void eachClientIpIsOneLinkRow() throws Exception
	{
		try (Client one = new Client(port); Client two = secondClient())
		{
			one.login();
			// Links are added by the gate's own threads, so the count is polled until both clients
			// are seen.
			waitFor(() -> gate.activeCount() == 2);
			assertEquals("127.0.0.1", info(0).ip);
			assertEquals("sa", info(0).user);
			assertEquals(GarroBexEngineSession.CONNECTED, info(0).status);
			assertEquals("127.0.0.2", info(1).ip);
			assertTrue(info(1).running);
			one.close();
			// When the client drops, the link thread marks the session FALLEN and stops running,
			// while the row stays in place.
			waitFor(() -> info(0).status == GarroBexEngineSession.FALLEN);
			assertFalse(info(0).running);
			assertEquals(1, gate.activeCount());
		}
	}

	@Test
	public void connectOpensAndDisconnectClosesTheSession() throws Exception
	{
		try (Client client = new Client(port))
		{
			String token = client.login();
			assertEquals(6, token.length());
			assertEquals(GarroBexEngineSession.CONNECTED, info(0).status);
			// DISCONNECT answers with the same token and leaves the session CLOSED, counted once.
			assertEquals("OK " + token, client.send("DISCONNECT " + token));
			assertEquals(GarroBexEngineSession.CLOSED, info(0).status);
			assertEquals(1, info(0).closeCount);
		}
	}

	@Test
	public void execAnswersChangedRowsOrTheFirstRow() throws Exception
	{
		try (Client client = loggedInWithTable("exec_t"))
		{
			assertEquals("OK 00000002", client.send("EXEC update exec_t set meno = meno"));
			// EXEC on a select replies with the first row only; a date at midnight shows as the
			// day alone.
			assertEquals("ROW 1•Jano•01.02.2020", client.send("EXEC select * from exec_t order by id"));
		}
	}

	@Test
	public void queryxFetchesRowsUntilEof() throws Exception
	{
		try (Client client = loggedInWithTable("queryx_t"))
		{
			// a query that fails leaves no handle behind
			assertTrue(client.send("QUERYX select * from missing_t").startsWith("ERROR "));
			// The failed QUERYX took no handle, so the first handle is still 00.
			assertEquals("OK 00", client.send("QUERYX select id, null, meno from queryx_t order by id"));
			// A null column comes out empty between two separators. With QUERYX, each FETCH gives
			// the next row whatever number is sent.
			assertEquals("ROW 1••Jano", client.send("FETCH 00 00000000"));
			assertEquals("ROW 2••Fero", client.send("FETCH 00 00000000"));
			assertEquals("OK EOF", client.send("FETCH 00 00000000"));
		}
	}

	@Test
	public void querynCountsRowsAndFetchesByNumber() throws Exception
	{
		try (Client client = loggedInWithTable("queryn_t"))
		{
			assertTrue(client.send("QUERYN select * from missing_t").startsWith("ERROR "));
			// QUERYN replies with the handle and the row count, then FETCH reads rows by 1-based
			// number in any order; a number past the count gives OK EOF.
			assertEquals("OK 00 00000002", client.send("QUERYN select * from queryn_t order by id"));
			assertEquals("ROW 2•Fero•01.02.2020 13:45:10", client.send("FETCH 00 00000002"));
			assertEquals("ROW 1•Jano•01.02.2020", client.send("FETCH 00 00000001"));
			assertEquals("OK EOF", client.send("FETCH 00 00000003"));
		}
	}

	/** Sends the query again and again; true when every reply is the row of that date in each column. */
	private static boolean alwaysTheDate(Client client, String sql, String date) throws Exception
	{
		// The expected reply is 100 copies of the date joined by •, and the query is repeated 300
		// times.
		String row = "ROW " + String.join("•", Collections.nCopies(100, date));
		for (int i = 0; i < 300; i++)
			if (!row.equals(client.send("EXEC " + sql))) return false;
		return true;
	}

	@Test
	public void twoSessionsFetchTheirDatesAtOnce() throws Exception
	{
		try (Client one = loggedInWithTable("dates_t"); Client two = secondClient())
		{
			two.login();
			String columns = String.join(", ", Collections.nCopies(100, "den"));
			// The second session queries on its own thread while the first runs on the test
			// thread, so two link threads format dates at the same time; a date from one row
			// showing up in the other reply fails the run.
			FutureTask<Boolean> other = new FutureTask<>(() -> alwaysTheDate(two, "select " + columns + " from dates_t where id = 2", "01.02.2020 13:45:10"));
			new Thread(other).start();
			assertTrue(alwaysTheDate(one, "select " + columns + " from dates_t where id = 1", "01.02.2020"));
			// get waits for the other thread and rethrows its failure.
			assertTrue(other.get());
		}
	}

	@Test
	public void closeFreesTheHandleNumber() throws Exception
	{
		try (Client client = loggedInWithTable("close_t"))
		{
			assertEquals("OK 00", client.send("QUERYX select id from close_t"));
			assertEquals("OK 01", client.send("QUERYX select meno from close_t"));
			// CLOSE frees 00 for the next QUERYX while 01 stays open. handleCount ends at 3, the
			// handles opened, not the 2 still open.
			assertEquals("OK 00", client.send("CLOSE 00"));
			assertEquals("ERROR SQL Handle 00 00000000 ešte nebol pripojený", client.send("FETCH 00 00000000"));
			assertEquals("OK 00", client.send("QUERYX select den from close_t"));
			assertEquals(3, info(0).handleCount);
		}
	}

	@Test
	public void reconnectResumesTheSessionOfADroppedLink() throws Exception
	{
		// Not in try-with-resources, because it is closed halfway to make the link fall.
		Client client = loggedInWithTable("reconnect_t");
		assertEquals("OK 00", client.send("QUERYX select meno from reconnect_t order by id"));
		assertEquals("ROW Jano", client.send("FETCH 00 00000000"));
		client.close();
		waitFor(() -> info(0).status == GarroBexEngineSession.FALLEN);
		try (Client again = new Client(port))
		{
			// A wrong token is refused, and the error names the session's real token.
			assertEquals("ERROR Reconnect session wrong1 nie je možné pre session " + client.token, again.send("RECONNECT wrong1"));
			assertEquals("OK " + client.token, again.send("RECONNECT " + client.token));
			assertEquals(GarroBexEngineSession.CONNECTED, info(0).status);
			assertEquals(1, info(0).fallCount);
			// The handle opened before the drop goes on to its second row, so the session has
			// moved to the new link, which stays the only link row.
			assertEquals("ROW Fero", again.send("FETCH 00 00000000"));
			assertEquals(1, gate.linkCount());
		}
	}

	@Test
	public void aPacketWithoutSessionIsAnErrorAndCounted() throws Exception
	{
		try (Client client = new Client(port))
		{
			// Before CONNECT every packet is answered with an error and counted.
			assertEquals("ERROR Session ešte nebolo vytvorené", client.send("EXEC select 1 from dual"));
			assertEquals(1, info(0).errorCount);
			assertEquals("Session ešte nebolo vytvorené", info(0).errorText);
		}
	}

	@Test
	public void badPacketsAnswerOneErrorLineAndKeepTheLastError() throws Exception
	{
		try (Client client = new Client(port))
		{
			// CONNECT with a user but no password is refused before any database call.
			assertEquals("ERROR Nezadané prihlasovacie heslo", client.send("CONNECT sa"));
			assertTrue(client.send("CONNECT sa wrong").startsWith("ERROR java.sql.SQLException: Wrong user name or password"));
			// A failed login leaves no session token behind.
			assertNull(info(0).session);
			client.login();
			// H2's message holds a line break: the reply stays one line, the next reply its own
			String reply = client.send("EXEC select * from missing_t");
			assertTrue(reply, reply.startsWith("ERROR ") && reply.contains("MISSING_T"));
			assertEquals("select * from missing_t", info(0).errorCmd);
			assertEquals("ERROR SQL Handle 07 ešte nebol pripojený", client.send("CLOSE 07"));
			assertEquals("OK 00", client.send("QUERYX select 1 from dual"));
			assertEquals("ERROR Číslo záznamu 00 0000000G nie je hexa číslo", client.send("FETCH 00 0000000G"));
			assertEquals("ERROR Disconnect session wrong1 nie je možné pre session " + client.token, client.send("DISCONNECT wrong1"));
			assertTrue(client.send("HELLO").startsWith("ERROR "));
			assertEquals(5, info(0).errorCount);
		}
	}

	@Test
	public void disconnectAsksThenClosesSocketAndSession() throws Exception
	{
		try (Client one = new Client(port); Client two = secondClient())
		{
			one.login();
			two.login();
			// closeLinkManual blocks on a confirmation box, so it runs on its own thread while
			// answer replies from the test thread. NO leaves the link alone; YES closes the
			// client's socket, which then reads null, and the session, while the other link stays
			// connected.
			new Thread(() -> gate.closeLinkManual(0)).start();
			assertEquals("Naozaj si želáte odpojiť 127.0.0.1?", answer(JOptionPane.NO_OPTION));
			new Thread(() -> gate.closeLinkManual(0)).start();
			answer(JOptionPane.YES_OPTION);
			assertNull(one.in.readLine());
			waitFor(() -> info(0).status == GarroBexEngineSession.CLOSED);
			assertEquals(GarroBexEngineSession.CONNECTED, info(1).status);
			// closeLinkAllManual asks once and then closes every remaining link.
			new Thread(gate::closeLinkAllManual).start();
			assertEquals("Naozaj si želáte odpojiť aktuálne pripojenia?", answer(JOptionPane.YES_OPTION));
			assertNull(two.in.readLine());
			waitFor(() -> info(1).status == GarroBexEngineSession.CLOSED);
		}
	}
}
