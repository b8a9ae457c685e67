/*
 * Writes an image in a div aligned by text-align, with the untranslated name as alt text and its
 * actions as buttons below a line break.
 */
package nl.quarara.esp.uiobjects;

import java.util.ArrayList;

import nl.quarara.esp.language.TranslationHelper;

public class Image extends UIObject
{
	private String name;
	private String source;
	private String alignment;
	private ArrayList actions = new ArrayList();

	public Image(String name)
	{
		this.name = name;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public void setAlignment(String alignment)
	{
		this.alignment = alignment;
	}

	public void addAction(Action action)
	{
		actions.add(action);
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		// A source or alignment that was never set is written as an empty attribute, since escape
		// turns null into empty text.
		html.append("<div style=\"text-align:").append(escape(alignment)).append("\"><img src=\"").append(escape(source))
			.append("\" alt=\"").append(escape(name)).append("\"><br>");
		for (int i = 0; i < actions.size(); i++)
			((Action) actions.get(i)).writeHTML(html, texts);
		html.append("</div>");
	}
}
