/*
 * Runs one database session for a packet-based command protocol. execute dispatches on the
 * incoming packet's head to connect, reconnect, disconnect, exec, query-open, fetch or close, and
 * fills the outgoing packet with an OK or ROW head and data that is hex-encoded or
 * bullet-separated. Setup opens an Oracle thin JDBC connection from the engine configuration,
 * insists on READ COMMITTED and sets session NLS values through a dedicated exec statement. Query
 * statements sit in a slot list whose indexes act as two-hex-digit handles. Commands mutate
 * statusActual, and updateStatus publishes a copy to statusSync for getLinkInfo.
 */
package garrobex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import tangram.library.TngUtilities;

public final class GarroBexEngineSession {
	public static final int CLOSED = 0;
	public static final int CONNECTED = 1;
	/**
	 * Status codes computed by updateStatus: CLOSED without a connection, FALLEN while setFall's
	 * mark is still set, CONNECTED otherwise.
	 */
	public static final int FALLEN = 2;

	private final GarroBexEngine engine;
	private Connection connection;
	private Statement handleExec;
	/**
	 * Slot list for query statements; a slot index is the handle given to the client, closed slots
	 * hold null and are reused, so indexes of other open handles never shift.
	 */
	private ArrayList<Statement> handles;
	/**
	 * Count of non-null slots in handles, kept in step by handleConnect and handleClose;
	 * handleExec is not included.
	 */
	private int handlesActive;
    /**
     * Set by setFall and cleared at the start of every execute call, so FALLEN is reported only
     * until the next command.
     */
    public boolean fallen;
	/**
	 * Reset by execute before each command; any setError during that command makes execute return
	 * the error text.
	 */
	private boolean errorFlag;
	/**
	 * statusSync is the published snapshot read by getLinkInfo under its own lock; statusActual is
	 * the working copy changed inside the synchronized command methods.
	 */
	private GarroBexEngineSessionStatus statusSync;
	private GarroBexEngineSessionStatus statusActual;

	public static final String ERROR = "ERROR";
	public static final String OK = "OK";
	public static final String ROW = "ROW";

	public static final String EXEC = "EXEC";
	public static final String FETCH = "FETCH";
	public static final String QUERYX = "QUERYX";
	public static final String QUERYN = "QUERYN";
	public static final String CLOSE = "CLOSE";
	public static final String CONNECT = "CONNECT";
	public static final String RECONNECT = "RECONNECT";
	public static final String DISCONNECT = "DISCONNECT";

	public GarroBexEngineSession(GarroBexEngine aEngine) {
		handles = new ArrayList<Statement>();
		statusSync = new GarroBexEngineSessionStatus();
		statusActual = new GarroBexEngineSessionStatus();
		engine = aEngine;
	}

	private void connect(String user, String password) {
		statusActual.user = user;
		statusActual.password = password;
		engine.logInfo("Prip\u00e1janie na datab\u00e1zu: " + user);
		// Timestamps come from cmdTime, which the synchronized callers set before dispatch.
		statusActual.startTime = statusActual.cmdTime;
		statusActual.cmdCount = 0;
		statusActual.errorCount = 0;
		statusActual.errorText = null;
		statusActual.errorCmd = null;
		statusActual.errorTime = 0;
		sessionConnect();
		// On a failed login session stays null and startCount is unchanged, so later commands fail
		// checkSession.
		if(connection == null) return;
		// This six-character token is what RECONNECT and DISCONNECT must quote back.
		statusActual.session = TngUtilities.randomString(6);
		statusActual.startCount++;
	}

	private void close() {
		if(connection == null) return;
		engine.logInfo("Odp\u00e1janie od datab\u00e1zy: " + statusActual.user);
		// Statements are closed before the connection that owns them; credentials are cleared only
		// after the disconnect.
		handleCloseAll();
		handleExecClose();
		sessionDisconnect();
		statusActual.closeTime = statusActual.cmdTime;
		statusActual.session = null;
		statusActual.closeCount++;
		statusActual.user = null;
		statusActual.password = null;
	}

	public void getLinkInfo(GarroBexEngineSessionStatus info) {
		synchronized(statusSync) {
			statusSync.copyTo(info);
		}
	}

	private void updateStatus() {
		synchronized(statusSync) {
			if(connection == null) statusActual.status = CLOSED;
			else statusActual.status = fallen ? FALLEN : CONNECTED;
			// The exec statement counts as one handle, e.g. three open query slots plus handleExec
			// give 4.
			statusActual.handleCount = handlesActive + (handleExec == null ? 0 : 1);
			statusActual.copyTo(statusSync);
		}
	}

	private void sessionDisconnect() {
		if(connection == null) return;
		try {connection.close();}
		catch(Exception e) {setError("Chyba pri odp\u00e1jan\u00ed datab\u00e1zy",e);}
		connection = null;
	}

	private void sessionConnect() {
		// Every step returns right after setError; the finally block then closes whatever was
		// already opened, so afterwards the connection is either fully configured or null together
		// with handleExec.
		boolean ok = false;
		try {
			GarroBexEngineCfg cfg = engine.getCfg();
			StringBuilder url = new StringBuilder(128);
			url.append("jdbc:oracle:thin:@(DESCRIPTION =\n");
			url.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(cfg.dbsHost).append(")(PORT=").append(cfg.dbsPort).append("))\n");
			url.append("(CONNECT_DATA=(SERVER=").append(cfg.dbsServer).append(")(SERVICE_NAME=").append(cfg.dbsService).append(")))");
			//driver load
			try {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			}
			catch(Exception e) {
				setError("Chyba pri nahr\u00e1van\u00ed JDBC drivera",e);
				return;
			}
			//connection acquire
			try {
				connection = DriverManager.getConnection(url.toString(),statusActual.user,statusActual.password);
			} catch(Exception e) {
				setError("Chyba pri prip\u00e1jen\u00ed datab\u00e1zy",e);
				return;
			}
			//isolation level check
			int isolation;
			try {
				isolation = connection.getTransactionIsolation();
			} catch(Exception e) {
				setError("Chyba pri zis\u0165ovan\u00ed izola\u010dnej \u00farovne prepojenia",e);
				return;
			}
			// Any other isolation level is rejected, and the finally block drops the connection.
			if(isolation != Connection.TRANSACTION_READ_COMMITTED) {
				setError("Overenie izola\u010dnej \u00farovne","Izola\u010dn\u00e1 \u00farovne\u0148 prepojenia nie je READ COMMITED [2] ale ["+isolation+"]");
				return;
			}
			//exec handle acquire
			try {
				handleExec = connection.createStatement();
			} catch(Exception e) {
				setError("Chyba pripojenia exeku\u010dn\u00e9ho SQL handlu",e);
				return;
			}
			//exec handle config
			try {
				// The exec statement fetches one row per round trip; tryExec only ever reads the
				// first row of a query.
				handleExec.setFetchSize(1);
			} catch(Exception e) {
				setError("Chyba nastavenia parametrov exeku\u010dn\u00e9ho SQL handlu",e);
				return;
			}
			//common database session parameters
			if(!handleExecute(handleExec,"alter session set NLS_DATE_FORMAT='DD.MM.YYYY HH24:MI:SS'"))
				return;
			// Together with the date format set just before, these fix the text form of values:
			// dates as DD.MM.YYYY HH24:MI:SS, the same layout dateToString gives TIMESTAMP
			// columns, and a period as decimal separator.
			if(!handleExecute(handleExec,"alter session set NLS_SORT='XCZECH'"))
				return;
			if(!handleExecute(handleExec,"alter session set NLS_NUMERIC_CHARACTERS='.,'"))
				return;
			// The schema name from the configuration is appended unquoted.
			if(!handleExecute(handleExec,"alter session set CURRENT_SCHEMA="+cfg.dbsSchema))
				return;
			//here we go :-)
			ok = true;
		} finally {
			if(!ok) {
				if(connection != null) {
					try {connection.close();} catch(Exception e) {}
					connection = null;
				}
				if(handleExec != null) {
					try {handleExec.close();} catch(Exception e) {}
					handleExec = null;
				}
			}
		}
	}

	//connect database sql hande to a server handle
	private int handleConnect(boolean scrollable) {
		Statement stmt = null;
		try {
			// Scrollable results are needed by handleResult's last() and by absolute-row fetches;
			// QUERYX uses forward-only.
			int scroll = (scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY);
			stmt = connection.createStatement(scroll,ResultSet.CONCUR_READ_ONLY);
		} catch(Exception e) {
			setError("Chyba prip\u00e1jania SQL handlu",e);
			return -1;
		}
		// On failure above, -1 is returned before the slot list is touched; otherwise the highest
		// free slot is reused or a new one appended.
		int index = findFreeHandleIndex();
		if(index >= 0) handles.set(index, stmt);
		else {
			index = handles.size();
			handles.add(stmt);
		}
		handlesActive++;
		return index;
	}
	//execute sql command by a sql handle
	private boolean handleExecute(Statement stmt, String sql) {
		if(sql == null || sql.length() == 0) {
			setError("Vykonanie SQL pr\u00edkazu","Pr\u00e1zdny SQL pr\u00edkaz");
			return false;
		}
		if(stmt == null) {
			setError(sql,"Nepripojen\u00fd SQL handle");
			return false;
		}
		try {
			stmt.execute(sql);
			return true;
		} catch(Exception e) {
			setError(sql,e);
			return false;
		}
	}
	//get number of rows returned/updated by sql handle as a result
	private int handleResult(Statement stmt, String info) {
		// A result set is counted by moving to its last row and taking that row number, e.g. 42
		// rows give 42 and an empty set gives 0; the cursor stays on the last row, so a following
		// row-0 fetch reports EOF while absolute fetches still work.
		try {
			ResultSet res = stmt.getResultSet();
			if(res == null) return stmt.getUpdateCount();
			else {
				if(!res.last()) return 0;
				return res.getRow();
			}
		} catch(Exception e) {
			setError(info,e);
			return -1;
		}
	}
	//close all sql handles
	private void handleCloseAll() {
		// Runs from the highest index down; clear then drops the empty slots, so handles start
		// again from 0 in the next session.
		for(int index=handles.size()-1; index>=0; index--) {
			handleClose(index);
		}
		handles.clear();
	}
	//close sql handle
	private void handleClose(int index) {
		try {
			Statement handle = handles.get(index);
			if(handle == null) return;
			handle.close();
		}
		catch(Exception e) {setError("Chyba pri odp\u00e1jan\u00ed SQL handlu "+index,e);}
		// The slot is freed and the count lowered even when close threw.
		handles.set(index, null);
		handlesActive--;
	}
	//close execution sql handle
	private void handleExecClose() {
		if(handleExec == null) return;
		try {handleExec.close();}
		catch(Exception e) {setError("Chyba pri odp\u00e1jan\u00ed exeku\u010dn\u00e9ho SQL handlu",e);}
		handleExec = null;
	}
	//find free sql handle to use for a query execution
	private int findFreeHandleIndex() {
		// Scanning from the end reuses the highest free index first.
		for(int i=handles.size()-1; i>=0; i--) {
			if(handles.get(i) == null) return i;
		}
		return -1;
	}

	//error handlers
	private void setError(String command, String error) {
		// Only the latest error is kept in statusActual; errorCount still counts every one.
		errorFlag = true;
		statusActual.errorTime = System.currentTimeMillis();
		statusActual.errorText = error;
		statusActual.errorCmd = command;
		statusActual.errorCount++;
		engine.logInfo(command);
		engine.logError(error);
	}
	private void setError(String command, Throwable e) {
		setError(command, e.toString());
	}
	/**
	 * Lets other code record an error under the same lock as the command methods.
	 */
	public synchronized void registerError(String command, String error) {
		setError(command, error);
	}

	//external commands
	public synchronized void closeSync() {
		statusActual.cmdTime = System.currentTimeMillis();
		close();
		updateStatus();
	}
	public synchronized void setFall() {
		// Ignored without a connection, so a closed session is never marked FALLEN.
		if(connection == null) return;
		statusActual.cmdTime = System.currentTimeMillis();
		statusActual.fallTime = statusActual.cmdTime;
		statusActual.fallCount++;
		fallen = true;
		updateStatus();
	}

	/**
	 * Reused buffers: fetchBuff builds ROW data, outBuff holds hex replies of at most 11 chars (2
	 * handle digits, a space, 8 count digits).
	 */
	private StringBuilder fetchBuff = new StringBuilder(1024);
	private char[] outBuff = new char[32];
	/**
	 * Separates column values in ROW data; a value containing it is rejected rather than escaped.
	 */
	private static final char divField = '\u2022';
	/**
	 * Written by checkHandle as a side effect and read by tryQueryClose right after it.
	 */
	private int handleIndex;

	public synchronized String execute(GarroBexEnginePacket packetIn, GarroBexEnginePacket packetOut) {
		fallen = false;
		errorFlag = false;
		// FETCH and unexpected exceptions skip updateStatus, so statusSync keeps the previous
		// snapshot in those cases.
		boolean updateStatus = true;
		try {
			statusActual.cmdTime = System.currentTimeMillis();
			if(packetIn.isHead(EXEC)) tryExec(packetOut, packetIn.data);
			else if(packetIn.isHead(FETCH)) {tryQueryFetch(packetOut, packetIn.data);updateStatus=false;}
			else if(packetIn.isHead(QUERYX)) tryQueryXOpen(packetOut, packetIn.data);
			else if(packetIn.isHead(QUERYN)) tryQueryNOpen(packetOut, packetIn.data);
			else if(packetIn.isHead(CLOSE)) tryQueryClose(packetOut, packetIn.data);
			else if(packetIn.isHead(CONNECT)) tryConnect(packetOut, packetIn.data);
			else if(packetIn.isHead(RECONNECT)) tryReconnect(packetOut, packetIn.data);
			else if(packetIn.isHead(DISCONNECT)) tryDisconnect(packetOut, packetIn.data);
			else setError("Nezn\u00e1my pr\u00edkaz "+packetIn.head,packetIn.toString());
		} catch(Exception e) {
			setError(packetIn.head, e);
			updateStatus = false;
		}
		if(updateStatus) updateStatus();
		// Returns null on success and the latest error text otherwise; the reply packet may
		// already hold OK data set before the error.
		if(errorFlag) return statusActual.errorText;
		return null;
	}

	private void tryQueryFetch(GarroBexEnginePacket packetOut, String handleAndRow) {
		if(!checkSession(FETCH)) return;
		// Parameter layout mirrors the QUERYN reply: two handle digits, a separator, eight row
		// digits read from position 3; row 0 means the next row, any other value an absolute row,
		// which needs a scrollable QUERYN handle.
		if(handleAndRow.length() != 11) {
			setError(FETCH,"Parametre pr\u00edkazu "+handleAndRow+" s\u00fa chybn\u00e9");
			return;
		}
		Statement stmt = checkHandle(FETCH,handleAndRow);
		if(stmt == null) return;
		int row = 0;
		try {row = TngUtilities.hexStringToDword(handleAndRow,3);}
		catch(NumberFormatException e) {
			setError(FETCH,"\u010c\u00edslo z\u00e1znamu "+handleAndRow+" nie je hexa \u010d\u00edslo");
			return;
		}
		handleFetch(stmt,row,packetOut);
	}

	private void tryExec(GarroBexEnginePacket packetOut, String sql) {
		// Counted before the session check, so rejected attempts are counted too.
		statusActual.cmdCount++;
		if(! checkSession(EXEC)) return;
		if(!handleExecute(handleExec,sql)) return;
		try {
			ResultSet res = handleExec.getResultSet();
			if(res == null) {
				int updates = handleExec.getUpdateCount();
				// A non-query reply is the update count as eight hex digits, e.g. 5 updated rows
				// give "00000005"; a query replies with its first row only, or OK EOF.
				TngUtilities.hexCharsFromDword(updates,outBuff,0);
				packetOut.head = OK;
				packetOut.data = new String(outBuff,0,8);
			}
			else handleFetch(handleExec,0,packetOut);
		} catch(Exception e) {
			setError(sql,e);
		}
	}

	private void tryQueryXOpen(GarroBexEnginePacket packetOut, String sql) {
		statusActual.cmdCount++;
		if(!checkSession(QUERYX)) return;
		if(!checkHandles(QUERYX)) return;
		// Forward-only statement; on a failed SQL the slot is freed again, and the reply is the
		// two-digit handle, e.g. slot 3 gives "03".
		int h = handleConnect(false);
		if(h < 0) return;
		Statement stmt = handles.get(h);
		if(!handleExecute(stmt,sql)) {handleClose(h);return;}
		TngUtilities.hexCharsFromByte(h,outBuff);
		packetOut.head = OK;
		packetOut.data = new String(outBuff,0,2);
	}

	private void tryQueryNOpen(GarroBexEnginePacket packetOut, String sql) {
		statusActual.cmdCount++;
		if(!checkSession(QUERYN)) return;
		if(!checkHandles(QUERYX)) return;
		// Scrollable so the row count can be taken; e.g. slot 3 with 16 rows replies "03
		// 00000010".
		int h = handleConnect(true);
		if(h < 0) return;
		Statement stmt = handles.get(h);
		if(!handleExecute(stmt,sql)) {handleClose(h);return;}
		int r = handleResult(stmt,sql);
		if(r < 0) {handleClose(h);return;}
		TngUtilities.hexCharsFromByte(h,outBuff);
		outBuff[2] = ' ';
		TngUtilities.hexCharsFromDword(r,outBuff,3);
		packetOut.head = OK;
		packetOut.data = new String(outBuff,0,11);
	}

	private void tryQueryClose(GarroBexEnginePacket packetOut, String handle) {
		if(!checkSession(CLOSE)) return;
		if(handle.length() != 2) {
			setError(CLOSE,"Parameter pr\u00edkazu "+handle+" je chybn\u00fd");
			return;
		}
		Statement stmt = checkHandle(CLOSE,handle);
		if(stmt == null) return;
		// Closes the slot parsed by checkHandle and echoes the client's handle string.
		handleClose(handleIndex);
		packetOut.head = OK;
		packetOut.data = handle;
	}

	private void tryConnect(GarroBexEnginePacket packetOut, String userAndPswd) {
		// Any open session is closed first, even if the new login then fails.
		if(statusActual.session != null) close();
		// Split at the first space only, so the password may contain spaces, e.g. "u1 p w" gives
		// user "u1" and password "p w".
		int f = userAndPswd.indexOf(' ');
		if(f == 0) {
			setError(CONNECT,"Nezadan\u00e9 prihlasovacie meno");
			return;
		}
		if(f < 0 || f+1 == userAndPswd.length()) {
			setError(CONNECT,"Nezadan\u00e9 prihlasovacie heslo");
			return;
		}
		String user = userAndPswd.substring(0,f);
		String pswd = userAndPswd.substring(f+1);
		connect(user,pswd);
		// Set even after a failed connect; the reply then carries null data and execute returns
		// the error text.
		packetOut.head = OK;
		packetOut.data = statusActual.session;
	}

	/**
	 * Does no database work: it only confirms the token matches the current session, which stays
	 * open.
	 */
	private void tryReconnect(GarroBexEnginePacket packetOut, String sessionOld) {
		if(statusActual.session == null) {
			setError(RECONNECT,"Reconnect session nie je mo\u017En\u00e9 lebo e\u0161te nebolo \u017eiadne session vytvoren\u00e9");
			return;
		}
		if(!statusActual.session.equals(sessionOld)) {
			setError(RECONNECT,"Reconnect session "+sessionOld+" nie je mo\u017En\u00e9 pre session "+statusActual.session);
			return;
		}
		packetOut.head = OK;
		packetOut.data = statusActual.session;
	}

	private void tryDisconnect(GarroBexEnginePacket packetOut, String sessionOld) {
		if(!checkSession(DISCONNECT)) return;
		// checkSession above guarantees session is non-null here.
		if(!statusActual.session.equals(sessionOld)) {
			setError(DISCONNECT,"Disconnect session "+sessionOld+" nie je mo\u017En\u00e9 pre session "+statusActual.session);
			return;
		}
		close();
		packetOut.head = OK;
		packetOut.data = sessionOld;
	}

	private boolean checkSession(String head) {
		if(statusActual.session == null) {
			setError(head,"Session e\u0161te nebolo vytvoren\u00e9");
			return false;
		} else return true;
	}

	private boolean checkHandles(String head) {
		// Caps active query handles at 256, the count that two hex digits (00 to FF) can address.
		if(handlesActive > 255) {
			setError(head,"Po\u010det SQL handlov dosiahol maximum 256");
			return false;
		} else return true;
	}

	private Statement checkHandle(String head, String handle) {
		// Parsing writes handleIndex, which later commands in the same call rely on.
		try {handleIndex = TngUtilities.hexStringToByte(handle);}
		catch(NumberFormatException e) {
			setError(head,"SQL Handle "+handle+" nie je hexa \u010d\u00edslo");
			return null;
		}
		if(handleIndex < 0 || handleIndex >= handles.size() || handles.get(handleIndex) == null) {
			setError(head,"SQL Handle "+handle+" e\u0161te nebol pripojen\u00fd");
			return null;
		}
		return handles.get(handleIndex);
	}

	//fetch the next row (row 0) or the given absolute row from the specified handle
	private boolean handleFetch(Statement stmt, int row, GarroBexEnginePacket packetOut) {
		// A null column adds nothing between separators, e.g. values A, null, C become "A••C";
		// TIMESTAMP columns go through dateToString.
		try {
			fetchBuff.setLength(0);
			ResultSet res = stmt.getResultSet();
			if(res == null) {
				setError("Fetch "+row+". z\u00e1znamu","SQL Handle nem\u00e1 resultset");
				return false;
			}
			boolean fetched;
			if(row == 0) fetched = res.next();
			else fetched = res.absolute(row);
			// Running out of rows is not an error: the reply is OK with data EOF.
			if(!fetched) {
				packetOut.head = OK;
				packetOut.data = "EOF";
				return true;
			}
			ResultSetMetaData rmd = res.getMetaData();
			int fields = rmd.getColumnCount();
			if(fields < 1) {
				setError("Fetch "+row+". z\u00e1znamu","SQL Resultset neobsahuje \u017eiaden st\u013apec");
				return false;
			}
			for(int i=1; i<=fields; i++) {
				String value;
				if(rmd.getColumnType(i) == java.sql.Types.TIMESTAMP) value = dateToString(res.getTimestamp(i));
				else value = res.getString(i);
				if(value != null && value.indexOf(divField) >= 0) {
					setError("Fetch "+row+". z\u00e1znamu","Hodnota pre "+i+". pole obsahuje oddelovac\u00ed znak "+divField);
					return false;
				}
				if(i != 1) fetchBuff.append(divField);
				if(value != null) fetchBuff.append(value);
			}
			packetOut.head = ROW;
			packetOut.data = fetchBuff.toString();
			return true;
		} catch(Exception e) {
			setError("Fetch "+row+". z\u00e1znamu",e);
			return false;
		}
	}

	/**
	 * Each session has its own formatters, used only inside its synchronized execute path.
	 */
	private SimpleDateFormat fmtDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private SimpleDateFormat fmtDateOnly = new SimpleDateFormat("dd.MM.yyyy");

	private String dateToString(Date date) {
		if(date == null) return null;
		// Uses the full formatter's calendar, so the midnight test runs in that formatter's time
		// zone; a time of exactly 00:00:00 prints the date part only, any other time the full
		// pattern.
		Calendar c = fmtDateTime.getCalendar();
		c.setTime(date);
		if(c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) return fmtDateOnly.format(date);
		else return fmtDateTime.format(date);
	}
}
