/*
 * Starts an embedded Jetty server with a session-enabled context, static files from /web on the
 * class path, and ControllerServlet mapped at ESP.CONTROLLER. The servlet's init reads the
 * configuration and installs ExampleApplication in Suite. Each request stores the user agent, the
 * first skin and the mapped locale in the session, and binds the session to the thread. It then
 * lets About fill a fresh HttpDataObject's screen and writes the page the configuration's renderer
 * makes of it. The binding is cleared in finally so a pooled thread does not carry it into the
 * next request.
 */
package nl.quarara.example;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.quarara.esp.adapter.AboutAdapter;
import nl.quarara.esp.dataobject.DataObject;
import nl.quarara.esp.dataobject.HttpDataObject;
import nl.quarara.esp.servlet.Configuration;
import nl.quarara.esp.servlet.ESP;
import nl.quarara.esp.servlet.ESPSessionContext;
import nl.quarara.vegas.suite.Application;
import nl.quarara.vegas.suite.Suite;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;

// The shortest web application on the ESP library: its About screen at http://localhost:<port>/controller
public class AboutExample
{
	public static void main(String[] args) throws Exception
	{
		// The port comes from the first argument, or is 8080 without one; a non-numeric argument
		// ends main with a NumberFormatException.
		Server server = new Server(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
		// SESSIONS is needed because service calls getSession(true).
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setBaseResource(Resource.newClassPathResource("/web"));
		context.addServlet(ControllerServlet.class, ESP.CONTROLLER);
		server.setHandler(context);
		server.start();
		server.join();
	}

	public static class ControllerServlet extends HttpServlet
	{
		private Configuration configuration;

		public void init()
		{
			configuration = new Configuration(getServletContext(), getServletContext().getContextPath(), ESP.DEFAULT_CONFIG_FILE);
			Suite.install(new ExampleApplication());
		}

		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
		{
			HttpSession session = request.getSession(true);
			session.setAttribute(ESP.USER_AGENT, request.getHeader(ESP.USER_AGENT));
			session.setAttribute(ESP.SKIN, configuration.getSkins()[0]);
			session.setAttribute(ESP.USER_LOCALE, configuration.getMappedLocale(request.getLocale()));
			// Must come before About runs and the page renders, since ESPTranslationContext reads
			// the user locale through this binding.
			ESPSessionContext.setSession(session);
			try
			{
				HttpDataObject dataObject = new HttpDataObject(request, getServletContext());
				new About(dataObject).about(dataObject);
				response.setContentType("text/html; charset=UTF-8");
				response.getWriter().write(configuration.getHTMLRenderer(dataObject.getScreen()).getHTML());
			}
			catch (Exception e)
			{
				// Any failure is rethrown as IOException, which service is allowed to throw.
				throw new IOException(e);
			}
			finally
			{
				ESPSessionContext.setSession(null);
			}
		}

		// an inner class: AboutAdapter's constructor already asks for the name and user
		class About extends AboutAdapter
		{
			About(DataObject dataObject) throws Exception
			{
				super(dataObject);
			}

			protected String getUserDescription()
			{
				return "signed on";
			}

			protected String getUserId()
			{
				// Null when the request carries no authenticated user.
				return ((HttpDataObject) dataObject).getRequest().getRemoteUser();
			}

			protected String getApplicationVersion()
			{
				return "1.0";
			}

			protected String getApplicationName()
			{
				return configuration.getApplicationName();
			}
		}
	}

	static class ExampleApplication implements Application
	{
		public String[][] getApplicationInfo()
		{
			return new String[][] {{"Example ledger", "Version", "1.0"}, {"Example ledger", "Books", "3"}};
		}
	}
}
