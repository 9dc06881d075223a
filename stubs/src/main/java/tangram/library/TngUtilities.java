package tangram.library;

import java.io.Closeable;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for TngUtilities of the maker's helper library tangram, which no registry serves: only
 * the members that SQL Gate calls.
 */
public final class TngUtilities
{
	/** Znaky pre randomString. */
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Zavrie stream, null aj chyby ignoruje.
	 */
	public static void streamCloseSafe(Closeable stream)
	{
		try
		{
			if (stream != null) stream.close();
		}
		catch (Exception e) {}
	}

	/**
	 * Vráti true pre null alebo prázdny text.
	 */
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Spojí dve časti oddeľovačom, prázdnu časť vynechá aj s oddeľovačom.
	 */
	public static String strExt(String a, String separator, String b)
	{
		if (isEmpty(a)) return isEmpty(b) ? "" : b;
		if (isEmpty(b)) return a;
		return a + separator + b;
	}

	/**
	 * Prevedie text na číslo, pri null alebo chybnom čísle vráti def.
	 */
	public static int strToInt(String s, int def)
	{
		if (s == null) return def;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * Dátum a čas v tvare dd.MM.yyyy HH:mm:ss.
	 */
	public static String dateTimeToStr(long millis)
	{
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(millis));
	}

	/**
	 * Náhodný text z písmen a číslic dĺžky length.
	 */
	public static String randomString(int length)
	{
		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			s.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return s.toString();
	}

	/**
	 * Prečíta 8 hexa číslic od pozície offset.
	 */
	public static int hexStringToDword(String s, int offset)
	{
		return hexToInt(s, offset, 8);
	}

	/**
	 * Prečíta prvé 2 hexa číslice.
	 */
	public static int hexStringToByte(String s)
	{
		return hexToInt(s, 0, 2);
	}

	/**
	 * Zapíše value ako 8 hexa číslic na pozíciu offset.
	 */
	public static void hexCharsFromDword(int value, char[] chars, int offset)
	{
		hexChars(value, chars, offset, 8);
	}

	/**
	 * Zapíše value ako 2 hexa číslice na začiatok.
	 */
	public static void hexCharsFromByte(int value, char[] chars)
	{
		hexChars(value, chars, 0, 2);
	}

	private static int hexToInt(String s, int offset, int digits)
	{
		if (s.length() < offset + digits) throw new NumberFormatException(s);
		int value = 0;
		for (int i = offset; i < offset + digits; i++)
		{
			int digit = Character.digit(s.charAt(i), 16);
			if (digit < 0) throw new NumberFormatException(s);
			value = (value << 4) | digit;
		}
		return value;
	}

	private static void hexChars(int value, char[] chars, int offset, int digits)
	{
		for (int i = offset + digits - 1; i >= offset; i--)
		{
			chars[i] = Character.toUpperCase(Character.forDigit(value & 0xF, 16));
			value >>>= 4;
		}
	}
}
