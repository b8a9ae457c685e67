package nl.quarara.esp.uiobjects;

import nl.quarara.esp.language.TranslationHelper;

// what a screen holds: each object writes its own HTML
public abstract class UIObject
{
	public abstract void writeHTML(StringBuffer html, TranslationHelper texts);

	/**
	 * Null becomes "". The ampersand is replaced first, so the entities added after it are not
	 * escaped a second time.
	 */
	protected static String escape(String text)
	{
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
