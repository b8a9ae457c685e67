/*
 * An Action written as a plain link to its URL, so nothing is posted and the default flag has no
 * effect.
 */
package nl.quarara.esp.uiobjects;

import nl.quarara.esp.language.TranslationHelper;

public class LinkAction extends Action
{
	private String url;

	public LinkAction(String name, String url)
	{
		super(name);
		this.url = url;
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		html.append("<a href=\"").append(escape(url)).append("\">").append(escape(texts.translateFirstToUpper(name))).append("</a>");
	}
}
