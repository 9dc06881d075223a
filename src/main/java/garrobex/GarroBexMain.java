/*
 * Shows a window that displays a GarroBexEngineCfg, starts and stops a GarroBexEngine with it, and
 * lists the engine's links in a table. The constructor builds the layout and wires every listener
 * in jbInit. When the window is first shown, it loads the configuration, displays it, starts a
 * one-second Swing timer and starts the engine if loading succeeded. Each timer tick updates the
 * clock label and the start/pause button, and redraws the links table once msRefreshDelay has
 * passed. The table model keeps no rows of its own and asks the engine for each cell. Closing the
 * window closes the engine and ends the process.
 */
package garrobex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import tangram.library.TngUtilities;
import tangram.swing.Icons;
import tangram.swing.TngSwing;

/**
The application window.
*/
public final class GarroBexMain extends JFrame
{
	/**
	 * Shared by showCfg, the configuration dialog, the start button and the verification dialog,
	 * so an edit made in the dialog is what the next gate.start receives.
	 */
	private GarroBexEngineCfg cfg = new GarroBexEngineCfg();
	private GarroBexEngine gate = new GarroBexEngine();
	/**
	 * Created with no listener; jbInit attaches timerTick, and the timer first runs once
	 * this_componentShown starts it.
	 */
	private Timer timer = new Timer(1000, null);

	public GarroBexMain()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			TngSwing.exceptionShow(e);
		}
	}

	private void jbInit() throws Exception
	{
		this.setSize(new Dimension(540, 440));
		this.setTitle(GarroBex.APPLICATION_FULL);
		this.setIconImage(Icons.getIcon("tangram.png").getImage());
		// Closing is routed through this_windowClosing, which closes the engine before exiting,
		// instead of letting Swing dispose the frame on its own.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.getContentPane().setLayout(gridBagLayout1);
		panelBase.setLayout(gridBagLayout2);
		jPanelCfg.setLayout(gridBagLayout3);
		jPanelActions.setLayout(gridBagLayout4);
		jPanelBottom.setLayout(gridBagLayout5);
		addComponentListener(
			new ComponentAdapter()
			{
				public void componentShown(ComponentEvent e)
				{
					this_componentShown(e);
				}
			});
		addWindowListener(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					this_windowClosing(e);
				}
			});
		jLinkCount.setText("Pripojenia");
		jLinkClose.setText("Odpojiť");
		jLinkClose.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jLinkClose_actionPerformed(e);
				}
			});
		jLinkCloseAll.setText("Odpojiť všetky");
		jLinkCloseAll.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jLinkCloseAll_actionPerformed(e);
				}
			});
		jLinkInfo.setText("Podrobnosti");
		jLinkInfo.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jLinkInfo_actionPerformed(e);
				}
			});
		jCfg.setText("Nastaviť konfiguráciu");
		jCfg.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jCfg_actionPerformed(e);
				}
			});
		jRestart.setText("Spustiť službu");
		jRestart.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jRestart_actionPerformed(e);
				}
			});
		jLinks.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					jLinks_mouseClicked(e);
				}
			});
		jVerify.setText("Verifikácia pripojenia");
		jVerify.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					jVerify_actionPerformed(e);
				}
			});
		jTimer.setText("timer");
		// The configuration fields are read-only views; values change only through GarroBexCfgDlg
		// and are redisplayed by showCfg.
		jPort.setEnabled(false);
		jLabel4.setText("Gate port");
		jSchema.setEnabled(false);
		jLabel3.setText("Schéma");
		jDatabase.setEnabled(false);
		jLabel5.setText("Databáza");
		jServer.setEnabled(false);
		jLabel2.setText("Server");
		jScrollPane1.getViewport().add(jLinks, null);
		jPanelCfg.add(
			jLabel4,
			new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 6), 0, 0));
		jPanelCfg.add(
			jPort,
			new GridBagConstraints(3, 1, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCfg.add(
			jLabel3,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 6), 0, 0));
		jPanelCfg.add(
			jSchema,
			new GridBagConstraints(3, 0, 1, 1, 0.3, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCfg.add(
			jLabel5,
			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelCfg.add(
			jDatabase,
			new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelCfg.add(
			jLabel2,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelCfg.add(
			jServer,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelActions.add(
			jCfg,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelActions.add(
			jVerify,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelBottom.add(
			jLinkInfo,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBottom.add(
			jLinkClose,
			new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBottom.add(
			jLinkCloseAll,
			new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
		jPanelBottom.add(
			jRestart,
			new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panelBase.add(
			jPanelCfg,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panelBase.add(
			jPanelActions,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		panelBase.add(
			jTimer,
			new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
		// The links table spans both grid columns and has weight 1.0 in both directions, so it
		// absorbs all extra space when the window is resized.
		panelBase.add(
			jScrollPane1,
			new GridBagConstraints(
				0,
				3,
				2,
				1,
				1.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		panelBase.add(
			jLinkCount,
			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
		panelBase.add(
			jPanelBottom,
			new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
		this.getContentPane().add(
			panelBase,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 6, 6), 0, 0));

		timer.addActionListener(
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					timerTick();
				}
			});
		// The model must be installed before the first tick, because refreshLinks casts
		// jLinks.getModel() to LinksTableModel.
		initializeLinks();
		// At this point msRefreshDelay and msRefreshLast are both still 0, so 'now - 0 >= 0' holds
		// and this first tick fills the table at once.
		timerTick();
	} // jbInit()

	private void initializeLinks()
	{
		LinksTableModel tm = new LinksTableModel();

		jLinks.setModel(tm);
		jLinks.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// getColumnClass returns GarroBexTableCellRendererData for every column, so this renderer
		// draws every cell; passing null turns off the alternating odd-row shading.
		jLinks.setDefaultRenderer(GarroBexTableCellRendererData.class, new GarroBexTableCellRenderer(null));
		// The column indexes used here must match positions in the cols array.
		jLinks.getColumnModel().getColumn(COL_RUNNING).setPreferredWidth(20);
		jLinks.getColumnModel().getColumn(COL_IP).setPreferredWidth(160);
		jLinks.getColumnModel().getColumn(COL_USER).setPreferredWidth(110);
		jLinks.getColumnModel().getColumn(COL_TIME).setPreferredWidth(210);

	} // initializeLinks()

	/** Load the configuration and start the service when the window is shown. */
	private void this_componentShown(ComponentEvent e)
	{
		// The load result only decides whether the engine starts; the configuration is displayed
		// and the timer runs even when loading fails.
		boolean ok = cfg.load();
		showCfg();
		timer.start();

		// Logging is set before start so that it also applies to the startup itself.
		gate.setLog(GarroBex.LOGGING);
		if (ok)
			gate.start(cfg);

	} // this_componentShown()

	/** Present the local configuration for the user. */
	private void showCfg()
	{
		jServer.setText(TngUtilities.strExt(cfg.dbsHost, "/", cfg.dbsPort));
		jDatabase.setText(TngUtilities.strExt(cfg.dbsServer, ".", cfg.dbsService));
		jSchema.setText(cfg.dbsSchema);
		jPort.setText(cfg.gatePort);

		// The refresh setting is in seconds and falls back to REFRESH_DEFAULT when it cannot be
		// parsed.
		int refresh = TngUtilities.strToInt(cfg.refresh, GarroBexEngineCfg.REFRESH_DEFAULT);
		// For example, a refresh of "5" gives 5000 ms. Resetting msRefreshLast to 0 makes the next
		// tick refresh at once, because now minus 0 exceeds any such delay.
		msRefreshDelay = refresh * 1000;
		msRefreshLast = 0;

	} // showCfg()

	/** Periodical work. */
	private void timerTick()
	{
		long now = System.currentTimeMillis();
		jTimer.setText(TngUtilities.dateTimeToStr(now));

		String oldText = jRestart.getText();
		// The button reads as pause while the engine runs and as start otherwise, matching the
		// toggle in jRestart_actionPerformed.
		String newText = gate.isRunning() ? "Pozastaviť službu" : "Spustiť službu";
		if (oldText != newText)
			jRestart.setText(newText);

		// The timer fires every 1000 ms, so a refresh falls on the first tick at or after the
		// delay. With a 5000 ms delay and the last refresh at 10000, ticks at 11000 through 14000
		// skip, and 15000 refreshes.
		if (now - msRefreshLast >= msRefreshDelay)
		{
			msRefreshLast = now;
			refreshLinks();
		}
	} // timerTick()

	/** Update the Links table. */
	private void refreshLinks()
	{
		// Shows active links over all links, for example "Pripojenia 2/5".
		jLinkCount.setText("Pripojenia " + gate.activeCount() + "/" + gate.linkCount());

		// The detail and disconnect buttons are enabled only while the engine reports at least one
		// link.
		boolean enabled = gate.hasAnyLink();
		jLinkInfo.setEnabled(enabled);
		jLinkClose.setEnabled(enabled);
		jLinkCloseAll.setEnabled(enabled);

		// The selection is saved first because fireTableDataChanged clears it. It is restored
		// afterwards so the user's row stays selected across refreshes, and row 0 is chosen when
		// nothing was selected.
		int row = jLinks.getSelectedRow();
		int col = jLinks.getSelectedColumn();

		((LinksTableModel) jLinks.getModel()).fireTableDataChanged();

		if (row < 0)
			row = 0;
		jLinks.changeSelection(row, col, false, false);

	} // refreshLinks()

	// ---------------------------------------------------- user events ---

	private long msRefreshLast;
	/**
	 * Both are in milliseconds: msRefreshDelay is set by showCfg from the refresh setting, and
	 * msRefreshLast holds the time of the last table refresh.
	 */
	private long msRefreshDelay;

	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private GridBagLayout gridBagLayout4 = new GridBagLayout();
	private GridBagLayout gridBagLayout5 = new GridBagLayout();
	private JPanel panelBase = new JPanel();
	private JPanel jPanelActions = new JPanel();
	private JPanel jPanelCfg = new JPanel();
	private JPanel jPanelBottom = new JPanel();
	private JLabel jLinkCount = new JLabel();
	private JButton jLinkClose = new JButton();
	private JButton jLinkCloseAll = new JButton();
	private JButton jLinkInfo = new JButton();
	private JButton jCfg = new JButton();
	private JButton jRestart = new JButton();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JTable jLinks = new JTable();
	private JButton jVerify = new JButton();
	private JLabel jTimer = new JLabel();
	private JTextField jPort = new JTextField();
	private JLabel jLabel4 = new JLabel();
	private JTextField jSchema = new JTextField();
	private JLabel jLabel3 = new JLabel();
	private JTextField jDatabase = new JTextField();
	private JLabel jLabel5 = new JLabel();
	private JTextField jServer = new JTextField();
	private JLabel jLabel2 = new JLabel();

	private void jCfg_actionPerformed(ActionEvent e)
	{
		// The configuration cannot be edited while any link is active; the user gets a warning and
		// nothing else happens.
		if (gate.hasActiveLink())
		{
			TngSwing.msgWarning("Najprv je potrebné odpojiť aktuálne pripojenia.");
			return;
		}

		// Show the dialog for user to edit the configuration.

		GarroBexCfgDlg dlg = new GarroBexCfgDlg(this);
		// The display is redrawn, and refresh timing reset, only when the dialog reports that the
		// configuration was changed.
		if (dlg.edit(cfg))
			showCfg();

	} // jCfg_actionPerformed()

	private void jRestart_actionPerformed(ActionEvent e)
	{
		// A single button toggles the engine, and timerTick keeps its label in step with
		// isRunning.
		if (gate.isRunning())
			gate.stopManual();
		else
			gate.start(cfg);

	} // jRestart_actionPerformed()

	private void jLinkClose_actionPerformed(ActionEvent e)
	{
		jLinks.requestFocus();
		// A table row index is passed straight to the engine, which works because LinksTableModel
		// maps row n to gate.getLinkInfo(n).
		gate.closeLinkManual(jLinks.getSelectedRow());

	} // jLinkClose_actionPerformed()

	private void jLinkCloseAll_actionPerformed(ActionEvent e)
	{
		gate.closeLinkAllManual();

	} // jLinkCloseAll_actionPerformed()

	private void this_windowClosing(WindowEvent e)
	{
		// The engine is closed before System.exit, since exit ends the process without further
		// window handling.
		gate.close();
		System.exit(0);

	} // this_windowClosing()

	private void jLinkInfo_actionPerformed(ActionEvent e)
	{
		jLinks.requestFocus();
		showLinkInfo();

	} // jLinkInfo_actionPerformed()

	private void jLinks_mouseClicked(MouseEvent e)
	{
		// A double-click opens the same detail dialog as the details button.
		if (e.getClickCount() > 1)
			showLinkInfo();
	}

	private void jVerify_actionPerformed(ActionEvent e)
	{
		GarroBexVerifyDlg dlg = new GarroBexVerifyDlg(this);
		// Falls back to GATE_PORT_DEFAULT when the configured gate port is not a number.
		int port = TngUtilities.strToInt(cfg.gatePort, GarroBexEngineCfg.GATE_PORT_DEFAULT);
		dlg.verify(port);

	} // jVerify_actionPerformed()

	/** Show information about the selected link. */
	private void showLinkInfo()
	{
		GarroBexEngineSessionStatus info = new GarroBexEngineSessionStatus();
		// The engine fills info for the selected row; when it returns false, no dialog is opened.
		if (!gate.getLinkInfo(jLinks.getSelectedRow(), info))
			return;

		GarroBexLinkInfoDlg dlg = new GarroBexLinkInfoDlg(this);
		dlg.showInfo(info);

	} // showLinkInfo()

	// ----------------------------------------------- links table ---

	private static String[] cols = { "#", "IP adresa", "Meno", "Komunikácia", "Prikazy", "Chyby", };
	/**
	 * Each index must equal the position of its header in cols, because getValueAt picks the cell
	 * content by these numbers.
	 */
	private static int COL_RUNNING = 0;
	private static int COL_IP = 1;
	private static int COL_USER = 2;
	private static int COL_TIME = 3;
	private static int COL_COMMANDS = 4;
	private static int COL_ERRORS = 5;

	/**
	 * Rows come live from the engine, so each fireTableDataChanged in refreshLinks makes the table
	 * re-read every row and cell.
	 */
	class LinksTableModel extends AbstractTableModel
	{
		@Override
		public int getColumnCount()
		{
			return cols.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return cols[column];
		}

		@Override
		public int getRowCount()
		{
			// The row count follows the engine's link count and changes as links open and close.
			return gate.linkCount();
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			return GarroBexTableCellRendererData.class;
		}

		/**
		 * One status object and one renderer-data object are reused for every cell. Each
		 * getValueAt call overwrites them, and the renderer reads the value right away before the
		 * next call.
		 */
		private GarroBexEngineSessionStatus info = new GarroBexEngineSessionStatus();
		private GarroBexTableCellRendererData rendererData = new GarroBexTableCellRendererData();

		@Override
		public Object getValueAt(int row, int column)
		{
			gate.getLinkInfo(row, info);
			// Clears what the previous cell left behind, such as RIGHT alignment from the commands
			// column, so each cell starts from the defaults.
			rendererData.reset();

			// This test stands apart from the else-if chain below, which matches none of its
			// branches for this column. A running link shows "+", and any other link shows an
			// empty, centered cell.
			if (column == COL_RUNNING)
			{
				rendererData.value = info.running ? "+" : null;
				rendererData.horizontalAlignment = SwingConstants.CENTER;
			}
			if (column == COL_IP)
				rendererData.value = info.ip;
			else if (column == COL_USER)
				rendererData.value = info.user;
			else if (column == COL_TIME)
				rendererData.value = TngUtilities.dateTimeToStr(info.cmdTime);
			else if (column == COL_COMMANDS)
			{
				// The counters are right-aligned so that numbers line up in the column.
				rendererData.value = info.cmdCount;
				rendererData.horizontalAlignment = SwingConstants.RIGHT;
			}
			else if (column == COL_ERRORS)
			{
				rendererData.value = info.errorCount;
				rendererData.horizontalAlignment = SwingConstants.RIGHT;
			}

			// A connected session is shown in black, a closed one in blue, and any other status in
			// red, for every column of the row.
			if (info.status == GarroBexEngineSession.CONNECTED)
				rendererData.foregroundColor = Color.BLACK;
			else if (info.status == GarroBexEngineSession.CLOSED)
				rendererData.foregroundColor = Color.BLUE;
			else
				rendererData.foregroundColor = Color.RED;

			// The same object is returned for every cell; its contents describe only the cell just
			// requested.
			return rendererData;

		} // getValueAt()

	} // LinksTableModel

} // GarroBexMain
