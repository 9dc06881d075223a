package garrobex;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import tangram.swing.TngSwing;

/**
 * Engine a hlavná logika
 */
public final class GarroBexEngine implements Runnable
{
	/** Konfigurácia enginu. */
	private GarroBexEngineCfg cfg;
	
	/** Server socket, vytvorený v start(). */
	private ServerSocket server;

	/** Vytvorené vo start(). */
	private Thread thread;
	
	/** Signál pre vykonávajúce alebo ukončujúce sa vlákno enginu. */
	private boolean running;
	
	/** Zoznam obstarávaných spojení. */
	// prístup v SYNC-u s GUI vláknom a volajúcimi klientskymi vláknami
	private ArrayList<GarroBexEngineSocket> links = new ArrayList<GarroBexEngineSocket>();

	
	/**
	 * Konštruktor enginu.
	 */
	public GarroBexEngine()
	{
	}
	
	/**
	 * Vráti konfiguráciu enginu.
	 */
	public synchronized GarroBexEngineCfg getCfg()
	{
		return cfg;
	}
	
	/**
	 * Spustí vlákno.
	 */
	public synchronized void start(GarroBexEngineCfg cfgStart)
	{
		// A second start while the thread runs is ignored, and the earlier configuration is kept.
		if (running) return;
		logInfo("Spustenie služby");

		cfg = cfgStart;

		int port;
		try
		{
			// Integer.decode also accepts hex and octal forms. For example, "0x960" gives port
			// 2400.
			port = Integer.decode(cfg.gatePort);
		}
		catch (NumberFormatException e)
		{
			TngSwing.msgError("Číslo portu " + cfg.gatePort + " je chybné.");
			return;
		}
		
		try
		{
			// If the port is taken or cannot be bound, no thread starts and running stays false.
			server = new ServerSocket(port);
		}
		catch (Exception e)
		{
			TngSwing.exceptionShow(e);
			server = null;
			return;
		}
		
		startThread();
	}
	
	/**
	 * Zavrie všetky spojenia a ukončí vlákno. 
	 */
	public synchronized void close()
	{
		logInfo("Ukončenie služby");
		closeLinkAll();
		stopThread();
	}
	
	/**
	 * Metóda pri stlačení STOP. Ak niektoré spojenia stále bežia, pýta sa na ich odpojenie.
	 */
	public synchronized void stopManual()
	{
		// Confirmation comes first. If the user declines, the service keeps running.
		if (!running) return;
		if (!TngSwing.msgAsk("Naozaj si želáte pozastaviť službu?")) return;
		
		closeLinkAllManual();
		
		// nie sú odpojené ak stále run
		if (hasActiveLink()) return;		
		
		logInfo("Pozastavenie služby");
		
		closeLinkAll();
		stopThread();
	}

	/**
	 * Odpojí všetky spojenia. 
	 */
	public synchronized void closeLinkAll()
	{
		// Links are closed but stay in the list. Their entries remain at their index.
		for (int index = links.size()-1; index >= 0; index--)
			closeLink(index);
	}

	/**
	 * Po potvrdení používateľom odpojí všetky spojenia.  
	 */
	public synchronized void closeLinkAllManual()
	{
		if (!hasActiveLink()) return;
		if (!TngSwing.msgAsk("Naozaj si želáte odpojiť aktuálne pripojenia?")) return;
		
		closeLinkAll();
	}
	
	/**
	 * Zavrie spojenie bez potvrdenia. 
	 */
	public synchronized void closeLink(int index)
	{
		final GarroBexEngineSocket link = links.get(index);
		link.close();
	}

	/**
	 * Po potvrdení používateľom zavrie aktívne spojenie. 
	 */
	public synchronized void closeLinkManual(int index)
	{
		// Out-of-range indexes are ignored without error. The list may have changed since the GUI
		// read it.
		if (index < 0 || index >= links.size())	return;
		
		final GarroBexEngineSocket link = links.get(index);
		
		// link nie je aktívny
		if (!link.isRunning()) return;
		
		if (!TngSwing.msgAsk("Naozaj si želáte odpojiť " + link.toString() + "?")) return;
		
		closeLink(index);
	}
		
	/**
	 * Vytvorí nové linkové spojenie.
	 */
	private synchronized void createLink(Socket socket)
	{
		GarroBexEngineSocket link = null;

		// IP klienta
		String ip = socket.getInetAddress().getHostAddress();  
		
		// A client is identified only by its IP address. A second connection from the same IP
		// replaces the older link at the same index, so indexes stay stable for the GUI.
		int index = findLink(ip);
		if (index >= 0)
		{
			// vytvorenie nového linkového spojenia je reconnect
			GarroBexEngineSocket linkOld = links.get(index);
			// The old link is stopped before the new one takes its slot. Its state is then handed
			// to the new link's constructor.
			linkOld.stop(); // zastaví staré spojenie pred jeho nahradením
			link = new GarroBexEngineSocket(this, index, socket, linkOld);
			links.set(index, link);
			linkOld.close();
			link.start();
		}
		else
		{
			index = links.size();
			link = new GarroBexEngineSocket(this, index, socket);
			links.add(link);
			link.start();
		}
	}
	
	/**
	 * Vráti počet aj neaktívnych spojení.
	 */
	public int linkCount()
	{
		// Reads the list without the lock and includes inactive links.
		return links.size();
	}
	
	/**
	 * Vráti true ak vlákno je spustené.
	 */
	public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Vráti true ak aspoň jedno spojenie existuje.
	 */
	public boolean hasAnyLink()
	{
		return links.size() > 0;
	}

	/**
	 * Vráti true ak niektoré spojenie je aktívne.
	 */
	public synchronized boolean hasActiveLink()
	{
		for (int index = links.size()-1; index >= 0; index--)
		{
			GarroBexEngineSocket link = links.get(index);
			if (link.isRunning()) return true;
		}
		return false;
	}

	/**
	 * Vráti počet aktívnych spojení.
	 */
	public synchronized int activeCount()
	{
		int count = 0;
		for (int index = links.size()-1; index >= 0; index--)
		{
			GarroBexEngineSocket link = links.get(index);
			if (link.isRunning()) ++count;
		}
		return count;
	}

	/**
	 * Vráti info o spojení.
	 */
	public synchronized boolean getLinkInfo(int index, GarroBexEngineSessionStatus info)
	{
		if (index >= 0 && index < links.size())
		{
			GarroBexEngineSocket link = links.get(index);
			link.getLinkInfo(info);
			return true;
		}
		// A null ip tells the caller that no link exists at this index.
		info.ip = null;
		return false;
	}
	
	/** Zámok pre logged. */
	private Object loggedSync = new Object();
	
	/** Detailné logovanie. */
	private boolean logged = false;

	/**
	 * Zapne alebo vypne logovanie ladiacich informácií.
	 */
	public void setLog(boolean on)
	{
		synchronized (loggedSync)
		{
			if (logged == on) return;
		
			// When turning logging off, the message is written while it is still on. When turning
			// it on, the flag is set first. Both switch messages reach the log this way.
			if (!on)
			{
				logInfo("Vypnuté logovanie");
				logged = false;
			}
			else
			{
				logged = true; 
				logInfo("Zapnuté logovanie");
			}
		}
	}
	
	/**
	 * Vráti true ak je logovanie zapnuté.
	 */
	public boolean isLog()
	{
		return logged;
	}
	
	/**
	 * Zapíše záznam do logu.
	 */
	public void logInfo(String text)
	{
		synchronized (loggedSync)
		{
			if (logged) System.out.println(text);
		}
	}

	/**
	 * Zapíše chybu do logu.
	 */
	public void logError(String text)
	{
		synchronized (loggedSync)
		{
			if (logged) System.out.println(text);
		}
	}
	
	/**
	 * Vyhľadá spojenie v zozname podľa IP.
	 */
	private int findLink(String ip)
	{
		for (int index = links.size()-1; index >= 0; index--)
		{
			GarroBexEngineSocket link = links.get(index);
			if (link.equalsIp(ip)) return index;
		}
		return -1;
	}
	
	/**
	 * Interné spustenie vlákna.
	 */
	private void startThread()
	{
		// Only one accept thread at a time. A thread that has not yet exited blocks a restart.
		if (thread != null)
		{
			TngSwing.msgError("Predchádzajúce vlákno enginu ešte nebolo ukončené.");
			socketCloseSafe();
			return;
		}
		
		// nezabrzdi vypnutie aplikácie
		thread = new Thread(this, "Vlákno enginu");
		thread.setDaemon(true);
		running = true;
		
		thread.start();
	}
	
	/**
	 * Signalizuje vláknu koniec.
	 */
	private void stopThread()
	{
		running = false;
		Thread t = thread;
		if (t != null) t.interrupt();
		
		// zatvorenie socketu ukončí vlákno
		socketCloseSafe();
	}
	
	/**
	 * Vlákno s accept() čakajúce na nové pripojenia. 
	 */
	public void run()
	{
		String reason;

		try
		{
			logInfo("Štart vlákna enginu");
			
			while (true)
			{
				if (!running)
				{
					reason = "Príznak running";
					break;
				}
				
				Socket client = null;
				try
				{
					client = server.accept();
				}
				catch (Exception e)
				{
					reason = e.toString();
					break;
				}
				
				// Runs on the engine thread and takes the engine lock. A long GUI call holding the
				// lock delays accepting new clients.
				createLink(client);
			}
		}
		catch (Exception e)
		{
			reason = "Výnimka " + e.toString();
		}
		
		// If running is still true, the loop ended on its own, for example through an accept
		// error. The socket is then closed here. After a stop, stopThread has already closed it.
		synchronized (this)
		{
			if (running) socketCloseSafe();
			
			running = false;
			// Clearing thread allows startThread to run again.
			thread = null;
		}
		logInfo("Koniec vlákna enginu, dôvod: " + reason);
	}
	
	/**
	 * Bezpečné zatvorenie server socketu.
	 */
	private void socketCloseSafe()
	{
		try
		{
			if (server != null) server.close();
			server = null;
		}
		catch (Exception e) {}
	}
}
