/*
 * Builds a page from a website page fetched by URL. readPage downloads the configured page URL and
 * decodes it as UTF-8, going through an HTTP proxy with Basic proxy credentials when so
 * configured. buildPage then applies the page's filters in order, each to the previous output, and
 * replaces the insert markers with the given body, head or nav.
 */
package nl.quarara.esp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import nl.quarara.esp.filter.Filter;
import nl.quarara.esp.servlet.Configuration;
import nl.quarara.jeelog.Log;

public class PageHelper
{
	private Configuration configuration;

	public PageHelper(Configuration configuration)
	{
		this.configuration = configuration;
	}

	// the website page, its filters applied and the given content put at its BODY, HEAD and NAV inserts
	public String buildPage(String page, String body, String head, String nav, HttpServletRequest request)
	{
		String html = readPage(page);
		Filter[] filters = configuration.getFilters(page);
		for (int i = 0; i < filters.length; i++)
			html = filters[i].apply(html);

		String[][] inserts = configuration.getInserts(page);
		for (int i = 0; i < inserts.length; i++)
		{
			// Each insert is a kind and a marker; an unknown kind or null content leaves the
			// marker in the page.
			String content = inserts[i][0].equals("BODY") ? body : inserts[i][0].equals("HEAD") ? head : inserts[i][0].equals("NAV") ? nav : null;
			if (content != null)
				html = StringManipulations.replace(html, inserts[i][1], content);
		}
		return html;
	}

	private String readPage(String page)
	{
		try
		{
			URL url = new URL(configuration.getPageURL(page));
			URLConnection connection;
			// Only the exact text "true" turns the proxy on; null or "TRUE" do not.
			if ("true".equals(configuration.getUseProxy(page)))
			{
				connection = url.openConnection(new Proxy(Proxy.Type.HTTP,
					new InetSocketAddress(configuration.getProxyHost(), Integer.parseInt(configuration.getProxyPort()))));
				if ("true".equals(configuration.getUseProxyAutorisation()))
				{
					String credentials = configuration.getProxyUser() + ":" + configuration.getProxyPassword();
					// For user u and password p the header is "Basic dTpw".
					connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
				}
			}
			else
			{
				connection = url.openConnection();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > -1; n = in.read(buffer))
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		}
		catch (IOException e)
		{
			Log.error("Reading page " + page + " failed: " + e);
			// The failure is logged, then rethrown unchecked, so buildPage's callers get a
			// RuntimeException.
			throw new RuntimeException("Could not read page " + page + ": " + e.getMessage());
		}
	}
}
