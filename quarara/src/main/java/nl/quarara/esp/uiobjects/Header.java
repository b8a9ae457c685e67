/*
 * Writes the translated title as an h1 carrying the style class, and an h2 for the translated
 * subtitle.
 */
package nl.quarara.esp.uiobjects;

import nl.quarara.esp.language.TranslationHelper;

public class Header extends UIObject
{
	private String title;
	private String styleClass;
	private String subTitle;

	public Header(String title, String styleClass, String subTitle)
	{
		this.title = title;
		this.styleClass = styleClass;
		this.subTitle = subTitle;
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		html.append("<h1 class=\"").append(escape(styleClass)).append("\">").append(escape(texts.translateFirstToUpper(title))).append("</h1>");
		// Only null skips the h2; an empty subtitle still writes an empty h2.
		if (subTitle != null)
			html.append("<h2>").append(escape(texts.translateFirstToUpper(subTitle))).append("</h2>");
	}
}
