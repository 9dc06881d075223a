/*
 * Checks a login against the gate running on this machine. verify stores the port and shows the
 * modal dialog. The OK button runs doVerify, which requires both fields, opens a socket to
 * localhost, sends CONNECT with user and password and, only if the reply head is OK, sends
 * DISCONNECT with the token from that reply. Each reply, or the text of an IO failure, is appended
 * to the result area. Packets are written and read with the server's own static helpers, so both
 * ends use one UTF-8 line per packet.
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
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import tangram.library.TngUtilities;
import tangram.swing.Icons;
import tangram.swing.TngSwing;

/**
 * Dialóg pre overenie prihlásenia cez bežiacu službu.
 */
public class GarroBexVerifyDlg extends JDialog
{
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private JPanel jPanelBase = new JPanel();
	private JPanel jPanelBottom = new JPanel();
	private JLabel jLabel1 = new JLabel();
	private JTextField jUser = new JTextField();
	private JLabel jLabel2 = new JLabel();
	private JPasswordField jPassword = new JPasswordField();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JTextArea jResult = new JTextArea();
	private JButton jOk = new JButton();
	private JButton jCancel = new JButton();

	/** Port služby. */
	private int port;

	/**
	 * Konštruktor dialógu.
	 */
	public GarroBexVerifyDlg(Frame parent)
	{
		// Modal: verify blocks in setVisible until the user closes the dialog, and doVerify runs
		// from the button while it is open.
		super(parent, "Verifikácia pripojenia", true);
		try
		{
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
		this.setSize(new Dimension(400, 300));
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.getContentPane().setLayout(gridBagLayout1);
		jPanelBase.setLayout(gridBagLayout2);
		jPanelBottom.setLayout(gridBagLayout3);
		jLabel1.setText("Meno");
		jLabel2.setText("Heslo");
		jResult.setEditable(false);
		// Wrapping keeps long error replies, such as SQL exception texts, readable without
		// horizontal scrolling.
		jResult.setLineWrap(true);
		jScrollPane1.getViewport().add(jResult, null);
		jPanelBase.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBase.add(jUser, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jPanelBase.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 0, 0, 6), 0, 0));
		jPanelBase.add(jPassword, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
		// The result area spans both columns of row 2 and takes all remaining height.
		jPanelBase.add(jScrollPane1, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(12, 0, 0, 0), 0, 0));
		this.getContentPane().add(jPanelBase, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 0, 6), 0, 0));
		jPanelBottom.add(jOk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 6), 0, 0));
		jPanelBottom.add(jCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.getContentPane().add(jPanelBottom, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 6, 0), 0, 0));

		jOk.setText("Verifikovať");
		jOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The exchange runs on the event thread, so the dialog does not repaint until the
				// replies arrive or the socket fails.
				doVerify();
			}
		});

		jCancel.setText("Zavrieť");
		jCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		jOk.setIcon(Icons.getIcon("ok.png"));
		jCancel.setIcon(Icons.getIcon("cancel.png"));

		// Esc enabled
		jCancel.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Esc is routed through the Close button while the dialog has focus, so it
				// disposes the dialog.
				jCancel.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Otvorí dialóg pre službu na porte aPort.
	 */
	public void verify(int aPort)
	{
		// The port has to be set before setVisible, because the modal call blocks and doVerify
		// reads the field only later.
		port = aPort;
		TngSwing.windowCenter(this);
		setVisible(true);
	}

	/**
	 * Prihlási sa cez službu, odhlási sa a zobrazí odpovede.
	 */
	private void doVerify()
	{
		String user = jUser.getText();
		String password = new String(jPassword.getPassword());
		// Each check shows its message and stops at the first empty field; nothing is sent unless
		// both user and password are filled in.
		if (!GarroBexCfgDlg.validateEmpty(user, "Meno musí byť zadané.", jUser)) return;
		if (!GarroBexCfgDlg.validateEmpty(password, "Heslo musí byť zadané.", jPassword)) return;

		// Cleared first, so the area holds only the replies of this attempt.
		jResult.setText("");
		Socket socket = null;
		try
		{
			// Always connects to localhost, so only a gate on this machine can be verified.
			socket = new Socket("localhost", port);
			BufferedReader in = GarroBexEngineSocket.packetReader(socket);
			OutputStream out = socket.getOutputStream();
			// The data is user and password separated by one space, for example "sa secret"; the
			// head is split off at the first space on the other end.
			GarroBexEnginePacket reply = request(in, out, GarroBexEngineSession.CONNECT, user + " " + password);
			// A failed login gets no DISCONNECT and shows its single ERROR reply. After "OK" with
			// a token of six characters, the same token is sent back to close the session just
			// opened.
			if (reply.isHead(GarroBexEngineSession.OK))
				request(in, out, GarroBexEngineSession.DISCONNECT, reply.data);
		}
		catch (IOException e)
		{
			// Covers a refused connection when the gate is stopped, and the EOFException from
			// request when the service drops the link.
			jResult.append(e.toString() + "\n");
		}
		finally
		{
			// Closes the socket on every path, including after an exception.
			TngUtilities.streamCloseSafe(socket);
		}
	}

	/**
	 * Pošle packet, prečíta a zobrazí odpoveď.
	 */
	private GarroBexEnginePacket request(BufferedReader in, OutputStream out, String head, String data) throws IOException
	{
		GarroBexEnginePacket packet = new GarroBexEnginePacket();
		packet.head = head;
		packet.data = data;
		// writePacket turns line breaks into spaces, so even odd data stays one packet line.
		GarroBexEngineSocket.writePacket(out, packet);

		GarroBexEnginePacket reply = GarroBexEngineSocket.readPacket(in);
		// readPacket gives null at end of stream; turning it into an exception sends it to
		// doVerify's catch, which shows it.
		if (reply == null) throw new EOFException("Služba ukončila spojenie");
		// Shows the whole packet text, for example "OK" followed by the token, which is the form
		// the verify tests match.
		jResult.append(reply + "\n");
		return reply;
	}
}
