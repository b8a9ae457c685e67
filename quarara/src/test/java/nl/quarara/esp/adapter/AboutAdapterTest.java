/*
 * Renders AboutAdapter's About screen with Spring's servlet mocks and checks the HTML that the
 * configuration's renderer returns. It builds a web root in a temporary folder holding a manifest
 * and Configuration.xml, and binds a session with user agent, skin and locale nl to the thread. It
 * also installs one Application, sets a heap-size system property and fills an HttpDataObject
 * through an anonymous adapter. The assertions look for the header, the vendor image and link, the
 * application, system and per-application fieldsets, and the form target. They also check that
 * null-valued rows and the task bar are left out.
 */
package nl.quarara.esp.adapter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import nl.quarara.esp.dataobject.HttpDataObject;
import nl.quarara.esp.servlet.Configuration;
import nl.quarara.esp.servlet.ESP;
import nl.quarara.esp.servlet.ESPSessionContext;
import nl.quarara.vegas.suite.Application;
import nl.quarara.vegas.suite.Suite;

class AboutAdapterTest {

  @TempDir
  Path dir;

  @Test
  void aboutScreenShowsTheInformationWithTheTaskBarHidden() throws Exception {
    Files.createDirectories(dir.resolve("META-INF"));
    // Its two custom attributes are expected combined on the page as the version followed by the
    // build date in parentheses.
    Files.write(dir.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nJDA_Version: 1.086\nBuilt-On: 2026-12-01\n\n".getBytes("UTF-8"));
    Files.write(dir.resolve("Configuration.xml"), "<main applicationName=\"Facturen\"><textCodes path=\"texts\"/></main>".getBytes("UTF-8"));
    MockServletContext context = new MockServletContext("file:" + dir);
    MockHttpSession session = new MockHttpSession(context);
    session.setAttribute(ESP.USER_AGENT, "TestBrowser/1.0");
    session.setAttribute(ESP.SKIN, "xp");
    session.setAttribute(ESP.USER_LOCALE, new Locale("nl"));
    MockHttpServletRequest request = new MockHttpServletRequest(context);
    request.setSession(session);
    // Bound before the adapter runs and cleared right after rendering, since the thread-local
    // binding would otherwise outlive the test.
    ESPSessionContext.setSession(session);
    // Suite is static, so this application stays installed for the rest of the JVM.
    Suite.install(new Application() {
      public String[][] getApplicationInfo() {
        return new String[][]{{"Ledger", "Version", "4.2"}, {"Ledger", "Users", null}, {"Stock", "Items", "17"}};
      }
    });
    System.setProperty("os400.gc.heap.size.init", "64M");
    HttpDataObject dataObject = new HttpDataObject(request, context);

    new AboutAdapter(dataObject) {
      protected String getUserDescription() {
        return "Jan Jansen";
      }

      protected String getUserId() {
        return "jan";
      }

      protected String getApplicationVersion() {
        return "2.0";
      }

      protected String getApplicationName() {
        return "Facturen";
      }
    }.about(dataObject);
    // The context path /fac yields the form action /fac/controller checked below.
    String html = new Configuration(context, "/fac", "Configuration").getHTMLRenderer(dataObject.getScreen()).getHTML();
    ESPSessionContext.setSession(null);

    // Skin "xp" is expected as "Xp", with the first letter raised like a translated code.
    String[] shown = {"<h1 class=\"screen_name\">Info</h1>", "<img src=\"pantheon_logo_169x64.jpg\" alt=\"Vendor\">",
        "<a href=\"https://www.vendor-support.example/contact/support/\">Vendor</a>", "<legend>Application</legend>",
        "value=\"Facturen\"", "value=\"2.0\"", "value=\"1.086 (2026-12-01)\"", "<legend>Esp-label-system</legend>",
        "value=\"64M\"", "value=\"TestBrowser/1.0\"", "value=\"" + dir.toFile().getCanonicalPath(), "value=\"jan (Jan Jansen)\"",
        "value=\"nl\"", "value=\"Xp\"", "<legend>Ledger</legend>", "value=\"4.2\"", "<legend>Stock</legend>", "value=\"17\"",
        "<form method=\"post\" action=\"/fac/controller\">",
        "<div class=\"floatbar\"><button type=\"submit\" name=\"esp_action\" value=\"esp-action-close\" autofocus>"};
    for (int i = 0; i < shown.length; i++) {
      assertTrue(html.contains(shown[i]), shown[i] + " in " + html);
    }
    // The Users row, whose value is null, must not appear.
    assertFalse(html.contains("Users"));
    assertFalse(html.contains("taskbar"));
  }
}
