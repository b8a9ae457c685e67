/*
 * The one place that makes DOM builder factories, using the platform default.
 */
package nl.quarara.esp.xml;

import javax.xml.parsers.DocumentBuilderFactory;

public class XMLFactory
{
	public static DocumentBuilderFactory newDocumentBuilderFactory()
	{
		return DocumentBuilderFactory.newInstance();
	}
}
