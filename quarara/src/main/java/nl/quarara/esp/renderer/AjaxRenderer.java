/*
 * Renders a Screen as a complete HTML page: the application name as title, and the screen's HTML
 * inside a POST form whose action is the web app URL followed by ESP.CONTROLLER.
 */
package nl.quarara.esp.renderer;

import nl.quarara.esp.servlet.Configuration;
import nl.quarara.esp.servlet.ESP;
import nl.quarara.esp.servlet.ESPTranslationContext;
import nl.quarara.esp.uiobjects.Screen;

public class AjaxRenderer implements Renderer
{
	private Configuration configuration;
	private Screen screen;

	public AjaxRenderer(Configuration configuration, Screen screen)
	{
		this.configuration = configuration;
		this.screen = screen;
	}

	public String getHTML()
	{
		StringBuffer html = new StringBuffer("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>");
		html.append(configuration.getApplicationName()).append("</title></head><body><form method=\"post\" action=\"");
		html.append(configuration.getWebAppURL()).append(ESP.CONTROLLER).append("\">");
		// The helper is fetched on each render, so the text follows the locale of the session
		// bound to this thread.
		screen.writeHTML(html, ESPTranslationContext.getTranslationHelper());
		return html.append("</form></body></html>").toString();
	}
}
