/*
 * Replaces every occurrence of one text by another; null text gives null.
 */
package nl.quarara.esp.util;

public class StringManipulations
{
	public static String replace(String text, String from, String to)
	{
		return text == null ? null : text.replace(from, to);
	}
}
