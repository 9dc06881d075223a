package tangram.swing;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Stand-in for TngSwing of the maker's helper library tangram, which no registry serves: only the
 * members that SQL Gate calls, the message boxes through JOptionPane.
 */
public final class TngSwing
{
	/** Hlavné okno, rodič hlásení. */
	public static JFrame mainWindow;

	/** Titulok hlásení. */
	private static String title;

	/**
	 * Zapamätá si titulok aplikácie.
	 */
	public static void initialize(String aTitle, String[] args)
	{
		title = aTitle;
	}

	/**
	 * Vycentruje okno nad jeho vlastníkom, bez vlastníka na obrazovke.
	 */
	public static void windowCenter(Window window)
	{
		window.setLocationRelativeTo(window.getOwner());
	}

	/**
	 * Zobrazí výnimku.
	 */
	public static void exceptionShow(Throwable e)
	{
		e.printStackTrace();
		msgError(e.toString());
	}

	/**
	 * Zobrazí chybové hlásenie.
	 */
	public static void msgError(String text)
	{
		JOptionPane.showMessageDialog(mainWindow, text, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Zobrazí varovanie.
	 */
	public static void msgWarning(String text)
	{
		JOptionPane.showMessageDialog(mainWindow, text, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Položí otázku Áno/Nie a vráti true pri Áno.
	 */
	public static boolean msgAsk(String text)
	{
		return JOptionPane.showConfirmDialog(mainWindow, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Zobrazí varovanie pre chybne vyplnený komponent, presunie naň focus a vráti false.
	 */
	public static boolean msgNovalid(String text, Component component)
	{
		msgWarning(text);
		component.requestFocus();
		return false;
	}
}
