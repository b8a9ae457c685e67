/*
 * Translates a text code through the bundles for its locale and raises the first letter of the
 * result.
 */
package nl.quarara.esp.language;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TranslationHelper
{
	private Locale locale;

	public TranslationHelper(Locale locale)
	{
		this.locale = locale;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String translateFirstToUpper(String code)
	{
		if (code == null || code.length() == 0)
			return code;
		String text = code;
		// Paths are tried in the order added; the first bundle with the key wins, and a missing
		// bundle is skipped.
		Object[] paths = LanguageHelper.basePaths.toArray();
		for (int i = 0; i < paths.length; i++)
		{
			try
			{
				ResourceBundle bundle = ResourceBundle.getBundle((String) paths[i], locale);
				if (bundle.containsKey(code))
				{
					text = bundle.getString(code);
					break;
				}
			}
			catch (MissingResourceException e)
			{
				// no bundle at this path
			}
		}
		// A code that is not found comes back as itself, so "esp-label-system" shows as
		// "Esp-label-system".
		return text.length() == 0 ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
