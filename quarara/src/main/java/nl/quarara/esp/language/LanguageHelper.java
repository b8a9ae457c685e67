/*
 * Keeps the ordered list of bundle base names; addBasePaths splits at commas and semicolons,
 * trims, and skips duplicates, so "a, b;a" adds a and b.
 */
package nl.quarara.esp.language;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class LanguageHelper
{
	// base names of the text-code bundles, read by TranslationHelper
	static ArrayList basePaths = new ArrayList();

	public static synchronized void addBasePaths(String paths)
	{
		StringTokenizer tokenizer = new StringTokenizer(paths, ",;");
		while (tokenizer.hasMoreTokens())
		{
			String path = tokenizer.nextToken().trim();
			if (!basePaths.contains(path))
				basePaths.add(path);
		}
	}
}
