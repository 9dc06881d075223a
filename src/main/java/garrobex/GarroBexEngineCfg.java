package garrobex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import tangram.library.TngUtilities;
import tangram.swing.TngSwing;

/**
 * Konfigurácia enginu.
 */
public class GarroBexEngineCfg
{
	/** Default port Oracle DB. */
	public static final int DBS_PORT_DEFAULT = 1521; 

	/** Predvolený port Gate. */
	public static final int GATE_PORT_DEFAULT = 2400;

	/** Prednastavený Refreš. */
	public static final int REFRESH_DEFAULT = 5;

	/** Host Oracle DB. */
	public String dbsHost; 
	
	/** Port Oracle Service. */
	public String dbsPort; 
	
	/** Server Oracle DB. */
	public String dbsServer; 
	
	/** Meno Oracle Service. */
	public String dbsService;

	/** Schéma Oracla. */
	public String dbsSchema;
	
	/** Port Gate na ktorom žije. */
	public String gatePort;
	
	/** Refreš v sekundách. */
	public String refresh;

	
	/** Názov INI súboru. */
	private static final String filename = "GarroBex.ini";
	
	/**
	 * Načíta konfiguráciu.
	 */
	public boolean load()
	{
		boolean ok = false;
		
		dbsHost = null;
		dbsPort = null;
		dbsServer = null;
		dbsService = null;
		dbsSchema = null;
		gatePort = null;
		refresh = null;
		
		Properties prop = new Properties();
		FileInputStream file = null;
		try
		{
			file = new FileInputStream(filename);
			prop.load(file);
			ok = true;
		}
		catch (FileNotFoundException e)
		{
			TngSwing.msgError("INI súbor " + filename + " neexistuje.");
		}
		catch (IOException e)
		{
			TngSwing.exceptionShow(e);
		}
		finally
		{
			TngUtilities.streamCloseSafe(file);
		}
		
		dbsHost = prop.getProperty("host");
		dbsPort = prop.getProperty("port");
		dbsServer = prop.getProperty("server");
		dbsService = prop.getProperty("service");
		dbsSchema = prop.getProperty("schema");
		gatePort = prop.getProperty("gate_port");
		refresh = prop.getProperty("refresh");
		
		// doplní defaulty pre neuvedené číselné položky
		defaults();
		
		// Fields are read and defaults applied even when the file is missing. Only the return
		// value reports the failure.
		return ok;
	}

	/**
	 * Uloží konfiguráciu.
	 */
	public boolean save()
	{
		boolean ok = false;
		
		// doplní defaulty pre neuvedené číselné položky
		defaults();

		Properties prop = new Properties();
		FileOutputStream file = null;

		// Properties.setProperty rejects null. So the host, server, service and schema fields must
		// be set before saving.
		prop.setProperty("host", dbsHost);
		prop.setProperty("port", dbsPort);
		prop.setProperty("server", dbsServer);
		prop.setProperty("service", dbsService);
		prop.setProperty("schema", dbsSchema);
		prop.setProperty("gate_port", gatePort);
		prop.setProperty("refresh", refresh);
		
		try
		{
			file = new FileOutputStream(filename);
			prop.store(file, "Sql Gate Engine Config");
			ok = true;
		}
		catch (FileNotFoundException e)
		{
			TngSwing.msgError("INI súbor " + filename + " neexistuje.");
		}
		catch (IOException e)
		{
			TngSwing.exceptionShow(e);
		}
		finally
		{
			TngUtilities.streamCloseSafe(file);
		}

		return ok;
	}
	
	/**
	 * Doplní predvolené hodnoty pre prázdne číselné položky.
	 */
	private void defaults()
	{
		// Only the port and refresh fields get defaults. The text fields are left as they are.
		if (TngUtilities.isEmpty(dbsPort)) 		dbsPort = Integer.toString(DBS_PORT_DEFAULT);
		if (TngUtilities.isEmpty(gatePort)) 	gatePort = Integer.toString(GATE_PORT_DEFAULT);
		if (TngUtilities.isEmpty(refresh)) 		refresh = Integer.toString(REFRESH_DEFAULT);
	}
	
}
