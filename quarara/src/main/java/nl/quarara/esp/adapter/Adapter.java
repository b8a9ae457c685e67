/*
 * Base for screen adapters: keeps the DataObject whose screen they fill and offers helpers to
 * empty that screen, hide its task bar, make a close action and read the user's locale.
 */
package nl.quarara.esp.adapter;

import java.util.Locale;

import nl.quarara.esp.dataobject.DataObject;
import nl.quarara.esp.servlet.ESPTranslationContext;
import nl.quarara.esp.uiobjects.Action;

public abstract class Adapter
{
	protected DataObject dataObject;

	public Adapter(DataObject dataObject)
	{
		this.dataObject = dataObject;
	}

	protected void clearScreen(boolean clearUIObjects, boolean hideTaskBar)
	{
		if (clearUIObjects)
			dataObject.getScreen().clear();
		if (hideTaskBar)
			dataObject.getScreen().getTaskBar().setHidden(true);
	}

	protected Action getCloseAction()
	{
		return new Action("esp-action-close");
	}

	protected Locale getLocale()
	{
		// Builds a new helper on each call, so the locale follows the session bound to the current
		// thread.
		return ESPTranslationContext.getTranslationHelper().getLocale();
	}
}
