/*
 * Evaluates XPath expressions on DOM nodes with one XPath object per helper; the methods are
 * synchronized because an XPath object may not be used by two threads at once.
 */
package nl.quarara.esp.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathHelper
{
	private XPath xpath = XPathFactory.newInstance().newXPath();

	public synchronized NodeList getNodeList(Node node, String expression) throws XPathExpressionException
	{
		return (NodeList) xpath.evaluate(expression, node, XPathConstants.NODESET);
	}

	// the text of the first node found, null when none is found
	public synchronized String getString(Node node, String expression) throws XPathExpressionException
	{
		// With NODE, the first match in document order is returned.
		Node found = (Node) xpath.evaluate(expression, node, XPathConstants.NODE);
		return found == null ? null : found.getTextContent();
	}
}
