/*
 * Holds one page's task bar and UI objects, and writes the task bar first, then each object in the
 * order added.
 */
package nl.quarara.esp.uiobjects;

import java.util.ArrayList;

import nl.quarara.esp.language.TranslationHelper;

public class Screen
{
	private TaskBar taskBar = new TaskBar();
	private ArrayList uiObjects = new ArrayList();

	public TaskBar getTaskBar()
	{
		return taskBar;
	}

	public void add(UIObject uiObject)
	{
		uiObjects.add(uiObject);
	}

	public void clear()
	{
		// Keeps the task bar and its hidden state.
		uiObjects.clear();
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		taskBar.writeHTML(html, texts);
		for (int i = 0; i < uiObjects.size(); i++)
			((UIObject) uiObjects.get(i)).writeHTML(html, texts);
	}
}
