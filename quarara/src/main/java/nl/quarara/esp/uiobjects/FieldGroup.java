/*
 * Renders a fieldset with the translated label as legend and one table row per added OutputField,
 * in the order added; a label without a translation shows with only its first letter raised.
 */
package nl.quarara.esp.uiobjects;

import java.util.ArrayList;

import nl.quarara.esp.language.TranslationHelper;

public class FieldGroup extends UIObject
{
	private String label;
	private ArrayList fields = new ArrayList();

	public FieldGroup(String label)
	{
		this.label = label;
	}

	public void add(OutputField field)
	{
		fields.add(field);
	}

	public void writeHTML(StringBuffer html, TranslationHelper texts)
	{
		html.append("<fieldset><legend>").append(escape(texts.translateFirstToUpper(label))).append("</legend><table>");
		for (int i = 0; i < fields.size(); i++)
			((OutputField) fields.get(i)).writeHTML(html, texts);
		html.append("</table></fieldset>");
	}
}
