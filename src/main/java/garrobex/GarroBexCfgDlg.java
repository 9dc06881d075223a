/*
 * Modal dialog that edits a GarroBexEngineCfg and saves it. edit copies the config into the text
 * fields, then blocks in setVisible until the dialog is disposed. Uložiť runs saveAndDispose,
 * which validates every field in a fixed order, writes the trimmed texts back into the same config
 * object and calls its save(). The dialog closes only when that chain succeeds. Zrušiť and Esc
 * dispose it without touching the config, and edit then returns the saved flag to its caller.
 */
package garrobex;

import java.awt.Component;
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
 * Dialóg pre editáciu nastavení.
 */
public class GarroBexCfgDlg extends JDialog
{
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private JPanel jPanelBase = new JPanel();
	private JPanel jPanelBottom = new JPanel();
	private JTextField jGatePort = new JTextField();
	private JLabel jLabel4 = new JLabel();
	private JTextField jDbsSchema = new JTextField();
	private JLabel jLabel3 = new JLabel();
	private JTextField jDbsService = new JTextField();
	private JLabel jLabel5 = new JLabel();
	private JTextField jDbsHost = new JTextField();
	private JLabel jLabel2 = new JLabel();
	private JLabel jLabel6 = new JLabel();
	private JLabel jLabel7 = new JLabel();
	private JTextField jDbsPort = new JTextField();
	private JTextField jDbsServer = new JTextField();
	private JLabel jLabelDbsPortDefault = new JLabel();
	private JLabel jLabelGatePortDefault = new JLabel();
	private JButton jCancel = new JButton();
	private JButton jOk = new JButton();
	private JLabel jLabel10 = new JLabel();
	private JTextField jRefresh = new JTextField();
	private JLabel jLabelRefreshDefault = new JLabel();
	
	/**
	 * Same object the caller passed to edit; doSave writes into it directly, so the caller sees
	 * the new values without any copy step.
	 */
	private GarroBexEngineCfg cfg;
	/**
	 * Cleared at the start of edit and set only in saveAndDispose; edit reads it after the modal
	 * setVisible returns.
	 */
	private boolean saved;

	/**
	 * Konštruktor dialógu.
	 */
	public GarroBexCfgDlg(Frame parent)
	{
		// Modal = true is what makes setVisible in edit block until dispose, so edit can return
		// the saved result afterwards.
		super(parent, "Konfigurácia", true);
		try
		{
			// If building the components throws, the error is shown and the dialog object still
			// exists, possibly half built.
			jbInit();
		}
		catch(Exception e)
		{
			TngSwing.exceptionShow(e);
		}
	}
	
	/**
	 * Komponenty dialógu.
	 */
	private void jbInit() throws Exception
	{
		this.setSize(new Dimension(284, 317));
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.getContentPane().setLayout(gridBagLayout1);
		jPanelBase.setLayout(gridBagLayout2);
		jPanelBottom.setLayout(gridBagLayout3);
		jLabel4.setText("Gate port");
		jLabel3.setText("Schéma");
		jLabel5.setText("Service");
		jLabel2.setText("Host");
		jLabel6.setText("Port");
		jLabel7.setText("Server");
		jLabelDbsPortDefault.setText("default");
		jLabelGatePortDefault.setText("default");
		jLabel10.setText("Refreš");
		jLabelRefreshDefault.setText("default");
		// Grid of jPanelBase: column 0 holds right-aligned labels, column 1 the fields, column 2
		// the default hints. Rows 0 to 6 are host, port, server, service, schema, gate port and
		// refresh. Rows 2 and 5 get a 12 px top inset to split the groups. Host, server, service
		// and schema span two columns because they have no hint.
		jPanelBase.add(jLabelRefreshDefault, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		jPanelBase.add(jRefresh, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 40, 1));
		jPanelBase.add(jLabel10, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBase.add(jLabelGatePortDefault, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 6, 0, 0), 0, 0));
		jPanelBase.add(jLabelDbsPortDefault, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
		jPanelBase.add(jDbsServer, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 152, 1));
		jPanelBase.add(jDbsPort, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelBase.add(jLabel7, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
		jPanelBase.add(jLabel6, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBase.add(jLabel2, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBase.add(jDbsHost, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelBase.add(jLabel5, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBase.add(jDbsService, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 152, 1));
		jPanelBase.add(jLabel3, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBase.add(jDbsSchema, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 152, 1));
		jPanelBase.add(jLabel4, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(12, 0, 0, 6), 0, 0));
		jPanelBase.add(jGatePort, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 60, 1));
		// Weights of 1.0 give the base panel all spare space, while the button row below keeps its
		// preferred size.
		this.add(jPanelBase, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 0, 6), 0, 0));
		jPanelBottom.add(jOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBottom.add(jCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.getContentPane().add(jPanelBottom, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 6, 0), 0, 0));
		
		jOk.setText("Uložiť");
		jOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveAndDispose();
			}
		});

		jCancel.setText("Zrušiť");
		jCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		
		// Icons are looked up by file name through the shared Icons helper.
		jOk.setIcon(Icons.getIcon("ok.png"));
		jCancel.setIcon(Icons.getIcon("cancel.png"));
		
		// Esc enabled
		jCancel.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// doClick routes Esc through the same listener as a real click on Zrušiť, so both
				// paths only dispose.
				jCancel.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}
	
	
	/**
	 * Uloží a zavrie dialóg.
	 */
	private void saveAndDispose()
	{
		try
		{
			// Any exception from validation or saving is shown and the dialog stays open, with
			// saved keeping its last assigned value.
			saved = doSave();
			if (saved) dispose();
		}
		catch (Throwable e)
		{
			TngSwing.exceptionShow(e);
		}
	}
	
	/**
	 * Volaním metódy otvorí dialóg a vráti true ak prebehlo uloženie. 
	 */
	public boolean edit(GarroBexEngineCfg aCfg)
	{
		// Reset so that a save from an earlier edit call on this instance cannot make this call
		// report true.
		saved = false;
		setConfig(aCfg);
		TngSwing.windowCenter(this);
		// Blocks here, because the dialog is modal, until Uložiť succeeds or the user cancels.
		setVisible(true);
		return saved;
	}
	
	/**
	 * Nastaví konfiguráciu do komponentov.
	 */
	private void setConfig(GarroBexEngineCfg aCfg)
	{
		cfg = aCfg;
		jDbsHost.setText(cfg.dbsHost);
		jDbsPort.setText(cfg.dbsPort);
		jDbsServer.setText(cfg.dbsServer);
		jDbsService.setText(cfg.dbsService);
		jDbsSchema.setText(cfg.dbsSchema);
		jGatePort.setText(cfg.gatePort);
		jRefresh.setText(cfg.refresh);
		// Hints are rebuilt from the constants on each edit, for example "(default 1521)",
		// "(default 2400)" and "(default 5 sekúnd)".
		jLabelDbsPortDefault.setText("(default " + GarroBexEngineCfg.DBS_PORT_DEFAULT + ")");
		jLabelGatePortDefault.setText("(default " + GarroBexEngineCfg.GATE_PORT_DEFAULT + ")");
		jLabelRefreshDefault.setText("(default " + GarroBexEngineCfg.REFRESH_DEFAULT + " sekúnd)");
	}
	
	
	/**
	 * Validuje a Uloží konfiguráciu. Vráti true ak prebehlo uloženie.
	 */
	private boolean doSave()
	{
		// Checks run in form order and stop at the first one that returns false, so the user sees
		// one message at a time, tied to the offending field.
		if (!validateEmpty(jDbsHost.getText(), "Host musí byť zadaný.", jDbsHost)) return false;
		if (!validateIntPositive(jDbsPort.getText(), "Port musí byť kladné číslo.", jDbsPort)) return false;
		if (!validateEmpty(jDbsServer.getText(), "Server musí byť zadaný.", jDbsServer)) return false;
		if (!validateEmpty(jDbsService.getText(), "Service musí byť zadaný.", jDbsService)) return false;
		if (!validateEmpty(jDbsSchema.getText(), "Schema musí byť zadaný.", jDbsSchema)) return false;
		if (!validateIntPositive(jGatePort.getText(), "Gate Port musí byť kladné číslo.", jGatePort)) return false;
		if (!validateIntPositive(jRefresh.getText(), "Refreš musí byť kladné číslo.", jRefresh)) return false;

		// Values are written only after every check has passed, so a rejected form leaves cfg
		// untouched.
		cfg.dbsHost = jDbsHost.getText().trim();
		cfg.dbsPort = jDbsPort.getText().trim();
		cfg.dbsServer = jDbsServer.getText().trim();
		cfg.dbsService = jDbsService.getText().trim();
		cfg.dbsSchema = jDbsSchema.getText().trim();
		cfg.gatePort = jGatePort.getText().trim();
		cfg.refresh = jRefresh.getText().trim();
		// If saving fails, cfg already holds the new values but the dialog stays open for another
		// attempt.
		if (!cfg.save()) return false;

		return true;
	}
	
	/**
	 * Validuje prázdny text a zobrazí chybové hlásenie.
	 */
	public static boolean validateEmpty(String value, String text, Component focus)
	{
		// Whitespace-only text counts as empty; otherwise the result of msgNovalid, with the field
		// passed as focus, becomes the return value.
		if (value.trim().length() != 0) return true;
		return TngSwing.msgNovalid(text, focus);
	}

	/**
	 * Validuje či je value kladné číslo.
	 */
	public static boolean validateIntPositive(String value, String text, Component focus)
	{
		// Fallback -1 is not positive, so text that yields it is rejected, just as "0" or "-3"
		// are; "2400" gives 2400 and passes.
		final int x = TngUtilities.strToInt(value, -1);
		if (x > 0) return true;
		return TngSwing.msgNovalid(text, focus);
	}
}
