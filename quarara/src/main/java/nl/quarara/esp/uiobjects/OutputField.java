/*
 * Writes a read-only table row: a label with the translated id, then an input with that id, type,
 * size and value.
 */
package nl.quarara.esp.uiobjects;

import nl.quarara.esp.language.TranslationHelper;

public class OutputField extends UIObject
{
	private String id;
	private String type;
	private String value;
	private String size;

	public OutputField(String id, String type, String value, String size)
	{
		this.id = id;
		this.type = type;
		this.value = value;
		this.size = size;
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		// The id serves both as the text code for the label and as the element id that the label's
		// for attribute points to.
		html.append("<tr><td><label for=\"").append(escape(id)).append("\">").append(escape(texts.translateFirstToUpper(id)))
			.append("</label></td><td><input id=\"").append(escape(id)).append("\" type=\"").append(escape(type))
			.append("\" size=\"").append(escape(size)).append("\" value=\"").append(escape(value)).append("\" readonly></td></tr>");
	}
}
