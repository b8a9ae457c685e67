package nl.quarara.esp.servlet;

import java.util.Locale;

import nl.quarara.esp.language.TranslationHelper;

public class ESPTranslationContext
{
	// the helper for the locale of the current user: session attribute ESP.USER_LOCALE, else the default
	public static TranslationHelper getTranslationHelper()
	{
		Locale locale = (Locale) ESPSessionContext.getSessionAttribute(ESP.USER_LOCALE);
		// a new helper on every call; with no session or locale attribute, the JVM default locale
		// applies
		return new TranslationHelper(locale == null ? Locale.getDefault() : locale);
	}
}
