/*
 * Replaces pieces of text that start with the old value and, when a select-until text is set, run
 * through its next occurrence; pieces containing any exclude text stay as they are. For example,
 * old "<a", until ">" and new "" turn "x<a href=1>y" into "xy".
 */
package nl.quarara.esp.filter;

public class Filter
{
	private String oldValue;
	private String selectUntil;
	private String newValue;
	private String[] excludes;

	public void setOldValue(String oldValue)
	{
		this.oldValue = oldValue;
	}

	public void setSelectUntil(String selectUntil)
	{
		this.selectUntil = selectUntil;
	}

	public void setNewValue(String newValue)
	{
		this.newValue = newValue;
	}

	public void setExcludes(String[] excludes)
	{
		this.excludes = excludes;
	}

	// each piece starting with the old value (up to and including the select-until text) becomes the new value
	public String apply(String text)
	{
		StringBuffer result = new StringBuffer(text.length());
		int from = 0;
		// An empty old value matches nowhere, which also keeps the loop from finding the same
		// empty match forever.
		int start = oldValue.length() == 0 ? -1 : text.indexOf(oldValue);
		while (start > -1)
		{
			int end = start + oldValue.length();
			if (selectUntil.length() > 0)
			{
				end = text.indexOf(selectUntil, end);
				if (end < 0)
					break;
				end += selectUntil.length();
			}
			String piece = text.substring(start, end);
			result.append(text.substring(from, start)).append(isExcluded(piece) ? piece : newValue);
			from = end;
			start = text.indexOf(oldValue, from);
		}
		return result.append(text.substring(from)).toString();
	}

	private boolean isExcluded(String piece)
	{
		for (int i = 0; i < excludes.length; i++)
		{
			if (piece.indexOf(excludes[i]) > -1)
				return true;
		}
		return false;
	}
}
