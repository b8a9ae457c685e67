/*
 * Owns one Screen; addUIObject adds to it and ignores null.
 */
package nl.quarara.esp.dataobject;

import nl.quarara.esp.uiobjects.Screen;
import nl.quarara.esp.uiobjects.UIObject;

public class DataObject
{
	private Screen screen = new Screen();

	public Screen getScreen()
	{
		return screen;
	}

	public void addUIObject(UIObject uiObject)
	{
		if (uiObject != null)
			screen.add(uiObject);
	}
}
