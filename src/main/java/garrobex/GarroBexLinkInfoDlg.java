/*
 * Shows the state of one gate link as a modal dialog of read-only label and value rows. The
 * constructor builds one text field per entry of labels. showInfo then fills the fields in the
 * same order from a GarroBexEngineSessionStatus, centres the dialog and blocks until Close or Esc
 * disposes it. Counters appear with the time of their last event, and the numeric session state is
 * turned into text.
 */
package garrobex;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import tangram.library.TngUtilities;
import tangram.swing.Icons;
import tangram.swing.TngSwing;

/**
 * Dialóg s podrobnosťami pripojenia.
 */
public class GarroBexLinkInfoDlg extends JDialog
{
	/** Popisy riadkov v poradí, v akom ich plní showInfo. */
	private static final String[] labels = { "IP adresa", "Beží", "Stav", "Meno", "Session", "SQL handly", "Pripojenia", "Odpojenia",
		"Príkazy", "Pády", "Chyby", "Posledná chyba", "Chybný príkaz" };

	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private JPanel jPanelBase = new JPanel();
	private JPanel jPanelBottom = new JPanel();
	/**
	 * Sized from labels, so field i sits beside label i; showInfo relies on this and must keep its
	 * values array the same length and order.
	 */
	private JTextField[] jValues = new JTextField[labels.length];
	private JButton jClose = new JButton();

	/**
	 * Konštruktor dialógu.
	 */
	public GarroBexLinkInfoDlg(Frame parent)
	{
		// Modal, so setVisible in showInfo does not return until the dialog is disposed.
		super(parent, "Podrobnosti pripojenia", true);
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			// A failure while building is shown to the user rather than thrown, so the dialog may
			// still open partly built.
			TngSwing.exceptionShow(e);
		}
	}

	/**
	 * Komponenty dialógu.
	 */
	private void jbInit() throws Exception
	{
		this.setSize(new Dimension(420, 420));
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.getContentPane().setLayout(gridBagLayout1);
		jPanelBase.setLayout(gridBagLayout2);
		jPanelBottom.setLayout(gridBagLayout3);
		for (int i = 0; i < labels.length; i++)
		{
			jValues[i] = new JTextField();
			jValues[i].setEditable(false);
			// Row i puts the label right-aligned in column 0 with a 6 px gap, and the field in
			// column 1, which takes all extra width through weightx 1.0.
			jPanelBase.add(new JLabel(labels[i]), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 2, 6), 0, 0));
			jPanelBase.add(jValues[i], new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
		}
		// The base panel takes all spare space but is anchored north, so the rows stay at the top
		// when the dialog is taller than they need.
		this.getContentPane().add(jPanelBase, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 6, 0, 6), 0, 0));
		jPanelBottom.add(jClose, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.getContentPane().add(jPanelBottom, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 6, 0), 0, 0));

		jClose.setText("Zavrieť");
		jClose.setIcon(Icons.getIcon("cancel.png"));
		jClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		// Esc enabled
		jClose.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Esc is routed through the Close button while the dialog has focus, so it
				// disposes the dialog by the same listener.
				jClose.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Zobrazí podrobnosti pripojenia, heslo nie.
	 */
	public void showInfo(GarroBexEngineSessionStatus info)
	{
		// Entry order matches labels one for one, for example index 4 "Session" gets info.session
		// and index 12 "Chybný príkaz" gets info.errorCmd; no password field of info is read.
		String[] values = {
			info.ip,
			info.running ? "áno" : "nie",
			statusText(info.status),
			info.user,
			info.session,
			Integer.toString(info.handleCount),
			countAndTime(info.startCount, info.startTime),
			countAndTime(info.closeCount, info.closeTime),
			countAndTime(info.cmdCount, info.cmdTime),
			countAndTime(info.fallCount, info.fallTime),
			countAndTime(info.errorCount, info.errorTime),
			info.errorText,
			info.errorCmd };
		for (int i = 0; i < values.length; i++)
			jValues[i].setText(values[i]);

		TngSwing.windowCenter(this);
		setVisible(true);
	}

	/**
	 * Popis stavu session.
	 */
	private static String statusText(int status)
	{
		// Every status other than CONNECTED or FALLEN, CLOSED included, reads as "odpojené".
		if (status == GarroBexEngineSession.CONNECTED) return "pripojené";
		if (status == GarroBexEngineSession.FALLEN) return "spadnuté";
		return "odpojené";
	}

	/**
	 * Počet a čas poslednej udalosti, bez udalosti len počet.
	 */
	private static String countAndTime(int count, long time)
	{
		// A zero count shows just "0", so no time is formatted for an event that never happened; a
		// count of 3 gives "3 / " followed by the formatted time of the last event.
		if (count == 0) return "0";
		return count + " / " + TngUtilities.dateTimeToStr(time);
	}
}
