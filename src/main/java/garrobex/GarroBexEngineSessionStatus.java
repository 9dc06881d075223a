/*
 * Plain holder for a session's state, counters and last error; copyTo transfers every field except
 * ip and running, which keep their value in the destination.
 */
package garrobex;

public final class GarroBexEngineSessionStatus {
	public String ip;
	public boolean running;
	public int status;
	public int handleCount;
	public String user;
	public String password;
	public String session;
	public int startCount;
	public int closeCount;
	public int cmdCount;
	public int fallCount;
	public int errorCount;
	public long startTime;
	public long closeTime;
	public long cmdTime;
	public long fallTime;
	public long errorTime;
	public String errorText;
	public String errorCmd;

	/**
	 * Copies references for strings, so both objects share the same text values.
	 */
	public void copyTo(GarroBexEngineSessionStatus dest) {
		dest.status = status;
		dest.handleCount = handleCount;
		dest.user = user;
		dest.password = password;
		dest.session = session;
		dest.startCount = startCount;
		dest.closeCount = closeCount;
		dest.cmdCount = cmdCount;
		dest.fallCount = fallCount;
		dest.errorCount = errorCount;
		dest.startTime = startTime;
		dest.closeTime = closeTime;
		dest.cmdTime = cmdTime;
		dest.fallTime = fallTime;
		dest.errorTime = errorTime;
		dest.errorText = errorText;
		dest.errorCmd = errorCmd;
	}
}
