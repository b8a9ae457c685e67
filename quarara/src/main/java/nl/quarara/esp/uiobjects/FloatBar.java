/*
 * A bar of buttons kept in two lists, written with the normal ones first and the last ones after,
 * each in the order added.
 */
package nl.quarara.esp.uiobjects;

import java.util.ArrayList;

import nl.quarara.esp.language.TranslationHelper;

public class FloatBar extends UIObject
{
	private ArrayList actions = new ArrayList();
	private ArrayList lastActions = new ArrayList();

	public void addAction(Action action)
	{
		actions.add(action);
	}

	// stays behind the actions added with addAction, also those added later
	public void addActionAsLast(Action action)
	{
		lastActions.add(action);
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		html.append("<div class=\"floatbar\">");
		for (int i = 0; i < actions.size(); i++)
			((Action) actions.get(i)).writeHTML(html, texts);
		// So addActionAsLast(close) followed by addAction(save) still writes save before close.
		for (int i = 0; i < lastActions.size(); i++)
			((Action) lastActions.get(i)).writeHTML(html, texts);
		html.append("</div>");
	}
}
