/*
 * Collects the direct child elements of a parent that have the given node name, in document order;
 * descendants further down are not searched.
 */
package nl.quarara.esp.xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLHelper
{
	public static Element[] getNamedChildElements(Element parent, String name)
	{
		ArrayList elements = new ArrayList();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				elements.add(child);
		}
		return (Element[]) elements.toArray(new Element[elements.size()]);
	}
}
