package garrobex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Spojenie s jedným klientom a jeho databázové session.
 */
public final class GarroBexEngineSocket implements Runnable
{
	/** Kódovanie packetov. */
	private static final String CHARSET = "UTF-8";

	/** Socket klienta. */
	private Socket socket;

	/** IP klienta. */
	private String ip;

	/** Databázové session, pri reconnecte odovzdané novému spojeniu. */
	private GarroBexEngineSession session;

	/** Vlákno čítajúce packety. */
	private Thread thread;

	/** Signál pre vykonávajúce vlákno spojenia. */
	private volatile boolean running;

	/**
	 * Konštruktor nového spojenia s novým session.
	 */
	public GarroBexEngineSocket(GarroBexEngine engine, int index, Socket aSocket)
	{
		this(index, aSocket, new GarroBexEngineSession(engine));
	}

	/**
	 * Konštruktor pre reconnect: prevezme session starého spojenia.
	 */
	public GarroBexEngineSocket(GarroBexEngine engine, int index, Socket aSocket, GarroBexEngineSocket linkOld)
	{
		// The delegated constructor reads linkOld.session before the next line clears it. After
		// that, only the new link owns the session, and close() on the old link skips closeSync.
		this(index, aSocket, linkOld.session);
		// staré spojenie už session nezavrie
		linkOld.session = null;
	}

	private GarroBexEngineSocket(int index, Socket aSocket, GarroBexEngineSession aSession)
	{
		socket = aSocket;
		// Read once here, so equalsIp and toString keep working after the socket closes.
		ip = socket.getInetAddress().getHostAddress();
		session = aSession;
		thread = new Thread(this, "Vlákno spojenia " + index);
	}

	/**
	 * Spustí vlákno spojenia.
	 */
	public void start()
	{
		// nezabrzdi vypnutie aplikácie
		thread.setDaemon(true);
		// Set before thread.start(), so the thread's own final "running = false" can never be
		// overwritten by this line.
		running = true;
		thread.start();
	}

	/**
	 * Ukončí vlákno a zavrie socket, session ostáva otvorené.
	 */
	public void stop()
	{
		// Cleared before the socket closes, so the IOException that the blocked readLine then
		// throws in run() is not registered as an error and the session is not marked fallen.
		running = false;
		try
		{
			socket.close();
		}
		catch (Exception e) {}
	}

	/**
	 * Ukončí vlákno a zavrie aj databázové session.
	 */
	public void close()
	{
		stop();
		// The session is null on an old link whose session was handed over on reconnect.
		if (session != null) session.closeSync();
	}

	/**
	 * Vráti true ak vlákno beží.
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Vráti true ak spojenie patrí klientovi s IP.
	 */
	public boolean equalsIp(String aIp)
	{
		return ip.equals(aIp);
	}

	/**
	 * IP klienta.
	 */
	public String toString()
	{
		return ip;
	}

	/**
	 * Vráti info o spojení.
	 */
	public void getLinkInfo(GarroBexEngineSessionStatus info)
	{
		info.ip = ip;
		info.running = running;
		session.getLinkInfo(info);
	}

	/**
	 * Vlákno čítajúce packety a posielajúce odpovede.
	 */
	public void run()
	{
		try
		{
			BufferedReader in = packetReader(socket);
			OutputStream out = socket.getOutputStream();
			GarroBexEnginePacket packetIn;
			while ((packetIn = readPacket(in)) != null)
			{
				GarroBexEnginePacket packetOut = new GarroBexEnginePacket();
				String error = session.execute(packetIn, packetOut);
				// An error replaces whatever execute put in packetOut, so each request line gets
				// exactly one reply line.
				if (error != null)
				{
					packetOut.head = GarroBexEngineSession.ERROR;
					packetOut.data = error;
				}
				writePacket(out, packetOut);
			}
		}
		catch (IOException e)
		{
			// po stop() je chyba socketu očakávaná
			if (running) session.registerError("Komunikácia s " + ip, e.toString());
		}

		// klient spojenie ukončil, session ostáva pre reconnect
		if (running) session.setFall();
		// Cleared on every end of the thread, whether the client left or stop() closed the socket.
		running = false;
	}

	/**
	 * Čítač packetov zo socketu.
	 */
	public static BufferedReader packetReader(Socket socket) throws IOException
	{
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
	}

	/**
	 * Prečíta jeden packet, na konci spojenia vráti null.
	 */
	public static GarroBexEnginePacket readPacket(BufferedReader in) throws IOException
	{
		String line = in.readLine();
		if (line == null) return null;

		GarroBexEnginePacket packet = new GarroBexEnginePacket();
		// Splits at the first space only: "EXEC select 1" gives head "EXEC" and data "select 1",
		// while "HELLO" gives head "HELLO" and data "".
		int f = line.indexOf(' ');
		if (f < 0)
		{
			packet.head = line;
			packet.data = "";
		}
		else
		{
			packet.head = line.substring(0, f);
			packet.data = line.substring(f + 1);
		}
		return packet;
	}

	/**
	 * Zapíše jeden packet ako jeden riadok, zalomenia v texte nahradí medzerou.
	 */
	public static void writePacket(OutputStream out, GarroBexEnginePacket packet) throws IOException
	{
		// A line break would split one reply into two lines, and every later request would read
		// the previous reply. An SQL error text with a newline is one such case.
		String line = packet.toString().replace('\r', ' ').replace('\n', ' ');
		out.write((line + "\n").getBytes(CHARSET));
		out.flush();
	}
}
