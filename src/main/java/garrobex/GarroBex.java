package garrobex;

import tangram.swing.TngSwing;

/**
 * Hlavný objekt programu.
 */
public class GarroBex
{
	/** Názov aplikácie. */
	public static final String APPLICATION_TITLE = "SQL Gate";

	/** Verzia programu. */
	public static final String VERSION = "1.8";
	
	/** Názov aplikácie s verziou. */
	public static final String APPLICATION_FULL = APPLICATION_TITLE + " " + VERSION;
	
	/** True = globálne zapnuté logovanie. */
	public static final boolean LOGGING = false;

	/**
	 * Hlavná metóda.
	 */
	public static void main(String[] args)
	{
		// Any failure while building or showing the main window is reported to the user and ends
		// the process with exit code 1.
		try
		{
			TngSwing.initialize(GarroBex.APPLICATION_TITLE, args);

			GarroBexMain frame = new GarroBexMain();
			// The window is registered as the main window before it is centred and shown.
			TngSwing.mainWindow = frame;
			TngSwing.windowCenter(frame);
			frame.setVisible(true);
		}
		catch (Throwable e)
		{
			TngSwing.exceptionShow(e);
			System.exit(1);
		}
	}
}
