package nl.quarara.esp.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Manifest;

import javax.servlet.http.HttpSession;

import nl.quarara.vegas.SettingsStore;

public class ESPSessionContext
{
	/**
	 * holds one HttpSession per thread; it stays until setSession is called again on that thread
	 */
	private static ThreadLocal session = new ThreadLocal();

	// the caller hands in the session of the request the current thread serves
	public static void setSession(HttpSession httpSession)
	{
		session.set(httpSession);
	}

	public static Object getSessionAttribute(String name)
	{
		HttpSession httpSession = (HttpSession) session.get();
		// null when no session was set on this thread
		return httpSession == null ? null : httpSession.getAttribute(name);
	}

	public static SettingsStore getSettingsStore()
	{
		return (SettingsStore) getSessionAttribute(ESP.SETTINGS_STORE);
	}

	// a main attribute of the web application's META-INF/MANIFEST.MF, null when absent
	public static String getManifestProperty(String name) throws IOException
	{
		// unlike getSessionAttribute, this requires setSession to have been called on this thread
		InputStream stream = ((HttpSession) session.get()).getServletContext().getResourceAsStream("/META-INF/MANIFEST.MF");
		if (stream == null)
			return null;
		try
		{
			return new Manifest(stream).getMainAttributes().getValue(name);
		}
		finally
		{
			// closed even when the manifest cannot be read
			stream.close();
		}
	}
}
