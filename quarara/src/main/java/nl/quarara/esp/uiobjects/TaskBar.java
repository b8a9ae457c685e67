/*
 * Writes a taskbar div with the translated text code esp-label-taskbar, or nothing at all once
 * hidden.
 */
package nl.quarara.esp.uiobjects;

import nl.quarara.esp.language.TranslationHelper;

public class TaskBar extends UIObject
{
	private boolean hidden;

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		if (!hidden)
			html.append("<div class=\"taskbar\">").append(escape(texts.translateFirstToUpper("esp-label-taskbar"))).append("</div>");
	}
}
