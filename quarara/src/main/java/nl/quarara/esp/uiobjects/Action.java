/*
 * The button's value is the raw name while its label is the translated name, so the controller
 * gets the code, not the text; setDefault returns this for chaining.
 */
package nl.quarara.esp.uiobjects;

import nl.quarara.esp.language.TranslationHelper;
import nl.quarara.esp.servlet.ESP;

// a button that posts its name to the controller as ESP.TARGET_ACTION
public class Action extends UIObject
{
	/**
	 * Protected so LinkAction can render it.
	 */
	protected String name;
	private boolean isDefault;

	public Action(String name)
	{
		this.name = name;
	}

	public Action setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
		return this;
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		html.append("<button type=\"submit\" name=\"").append(ESP.TARGET_ACTION).append("\" value=\"").append(escape(name)).append("\"")
			.append(isDefault ? " autofocus" : "").append(">").append(escape(texts.translateFirstToUpper(name))).append("</button>");
	}
}
