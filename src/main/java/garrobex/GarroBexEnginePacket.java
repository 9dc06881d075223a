package garrobex;

/**
 * Zložka packetu prikazu.
 */
public final class GarroBexEnginePacket
{
	public String head;
	public String data;
	
	/**
	 * Vráti true ak sa hlavička rovná aHead.
	 */
	public boolean isHead(String aHead)
	{
		// A packet with no head never matches, even when aHead is null.
		if (head == null) return false;
		return head.equals(aHead);
	}
	
	/**
	 * Vráti popis packetu v textovej podobe.
	 */
	public String toString()
	{
		return head + " " + data;
	}
}
