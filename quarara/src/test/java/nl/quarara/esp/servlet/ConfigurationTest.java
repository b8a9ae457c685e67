/*
 * Tests Configuration by writing a Configuration.xml into a JUnit temporary folder and building a
 * Configuration over a MockServletContext rooted at that folder. setUp builds one shared
 * configuration that is used by most tests. It covers the website pages, filters and inserts, the
 * locale mappings, the skins, the proxy and the listener factory. Other tests build small
 * configurations through read, which overwrites the same file each time. A loopback HttpServer
 * echoes each request's URI and Proxy-Authorization header into its reply, so the proxy settings
 * can be checked in the page built from it. The folder, the proxy and the shared configuration are
 * static and live for the whole class.
 */
package nl.quarara.esp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import nl.quarara.esp.renderer.AjaxRenderer;
import nl.quarara.esp.renderer.Renderer;
import nl.quarara.esp.uiobjects.Header;
import nl.quarara.esp.uiobjects.Screen;
import nl.quarara.vegas.SettingsStore;
import nl.quarara.vegas.input.Validator;

class ConfigurationTest {

  /**
   * Static, so one folder serves the whole class and home.html stays available to every test.
   */
  @TempDir
  static Path dir;

  /**
   * Bound to port 0 so the system picks a free port; setUp writes that port into the proxy element
   * of the XML.
   */
  static HttpServer proxy;
  static Configuration configuration;

  @BeforeAll
  static void setUp() throws Exception {
    // a proxy on loopback that answers with what it was asked and the credentials it got
    proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path is answered the same way, so any page fetched through the proxy shows the URI it
    // asked for and the credentials it sent.
    proxy.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        // The trailing BODY marker gives the remote page an insert point, which buildPage must
        // strip when no body is given.
        byte[] body = ("<p>" + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Proxy-Authorization")
            + "</p><!--BODY-->").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    proxy.start();
    // The page has a root-relative img path for the first filter, one plain script for the second
    // filter to remove, one script kept by its exclude text, and NAV and BODY markers in the
    // opposite order to the inserts declared for it.
    Files.write(dir.resolve("home.html"), ("<html><img src=\"/img/a.gif\"><script>x()</script><script>keep()</script>"
        + "<!--NAV--><!--BODY--></html>").getBytes("UTF-8"));
    // maxUploadSize "1.5 MB" is read as 1.5 × 1024 × 1024 = 1572864 bytes. The second filter
    // selects from each "<script" up to "</script>" and replaces it with nothing unless the
    // selection contains "keep". The remote page goes through the loopback proxy with user and
    // password set.
    configuration = read("<main applicationName=\"Facturen\" website=\"site\" maxUploadSize=\"1.5 MB\">"
        + "<textCodes path=\"texts\"/><login adapter=\"Login\" method=\"show\" allowSavePassword=\"false\"/>"
        + "<development print_html=\"true\"/><jquery animations=\"fast\"/>"
        + "<language default=\"en\"><mapping from=\"nl\" to=\"nl_NL\"/><mapping from=\"nl_BE\" to=\"fr_BE\"/></language>"
        + "<eventlistenerfactory classname=\"" + Factory.class.getName() + "\"/>"
        + "<lookAndFeel helpSetUrl=\"%WEBAPPURL%/help/esp.hs\" helpType=\"javahelp\"><xslfile path=\"ui/esp.xsl\"/>"
        + "<cssfile path=\"ui/esp.css\"/><jsfile path=\"ui/esp.js\"/><skins><skin name=\"xp\" csspath=\"skins/xp.css\"/>"
        + "<skin name=\"vista\" csspath=\"skins/vista.css\"/></skins></lookAndFeel>"
        + "<externalAccessibleMethod adapter=\"Start\" method=\"open\"/>"
        + "<proxy host=\"127.0.0.1\" port=\"" + proxy.getAddress().getPort() + "\" autorization=\"true\" user=\"joe\" password=\"pw\"/>"
        + "<website name=\"site\" mainpage=\"home\" cssfile=\"site.css\">"
        + "<page name=\"home\" url=\"%WEBAPPURL%/home.html\">"
        + "<filter oldvalue=\"src=&quot;/img\" newvalue=\"src=&quot;%WEBAPPURL%/img\"/>"
        + "<filter oldvalue=\"&lt;script\" selectuntil=\"&lt;/script&gt;\" newvalue=\"\"><exclude>keep</exclude></filter>"
        + "<insert name=\"BODY\"/><insert name=\"NAV\"/></page>"
        + "<page name=\"remote\" url=\"http://www.example.com/remote.html\" useproxy=\"true\"><insert name=\"BODY\"/></page>"
        + "</website></main>");
  }

  @AfterAll
  static void tearDown() {
    proxy.stop(0);
  }

  /**
   * Each call replaces the file and prepends the XML declaration and a DOCTYPE naming
   * configuration.dtd, so callers pass only the main element.
   */
  static Configuration read(String xml) throws Exception {
    Files.write(dir.resolve("Configuration.xml"), ("<?xml version=\"1.0\"?>\n<!DOCTYPE main SYSTEM \"configuration.dtd\">\n"
        + xml).getBytes("UTF-8"));
    return new Configuration(new MockServletContext("file:" + dir), webAppURL(), "Configuration");
  }

  /**
   * This is the same base handed to the MockServletContext, so %WEBAPPURL% in page, filter and
   * help URLs is expected to expand to it.
   */
  static String webAppURL() {
    return "file:" + dir;
  }

  @Test
  void readsTheConfiguration() throws Exception {
    assertEquals("Facturen", configuration.getApplicationName());
    assertEquals("texts", configuration.getTextCodesPath());
    assertEquals("Login", configuration.getLoginPage());
    assertFalse(configuration.allowSavePassword());
    assertTrue(configuration.printHTML());
    assertEquals("fast", configuration.getAnimations());
    assertEquals(1572864, configuration.getMaxUploadSize());
    // getURL resolves names against the context folder and gives null for a missing file;
    // configuration.dtd is still found although the test never writes it into dir.
    assertEquals(dir.resolve("home.html").toUri().toURL(), configuration.getURL("home.html"));
    assertTrue(configuration.getURL("configuration.dtd").toString().endsWith("/configuration.dtd"));
    assertNull(configuration.getURL("missing.xml"));
  }

  @Test
  void maxUploadSizeUnits() throws Exception {
    // Pairs of input and expected bytes: KB and Kilo multiply by 1024, Mega and M by 1048576, and
    // bytes and Byte by 1. For example, "3 Kilo" gives 3 × 1024 = 3072, while unreadable or empty
    // text gives -1.
    String[][] sizes = {{"100 KB", "102400"}, {"2 Mega", "2097152"}, {"3 Kilo", "3072"}, {"512 bytes", "512"},
        {"1 Byte", "1"}, {"2 M", "2097152"}, {"lots", "-1"}, {"", "-1"}};
    for (int i = 0; i < sizes.length; i++) {
      // The input text is passed as the assertion message, so a failure names the size that broke.
      assertEquals(Integer.parseInt(sizes[i][1]), read("<main maxUploadSize=\"" + sizes[i][0] + "\"/>").getMaxUploadSize(), sizes[i][0]);
    }
  }

  @Test
  void mapsLocalesThroughTheLongestMatchingMapping() throws Exception {
    // nl_NL only matches the "nl" mapping and becomes nl_NL. nl_BE matches both "nl" and "nl_BE",
    // and the longer one wins, giving fr_BE.
    assertEquals(new Locale("nl", "NL"), configuration.getMappedLocale(new Locale("nl", "NL")));
    assertEquals(new Locale("fr", "BE"), configuration.getMappedLocale(new Locale("nl", "BE")));
    // Germany matches no mapping and null has nothing to match, so both get the default en.
    // Without a language element the locale comes back unchanged.
    assertEquals(new Locale("en"), configuration.getMappedLocale(Locale.GERMANY));
    assertEquals(new Locale("en"), configuration.getMappedLocale(null));
    assertEquals(Locale.GERMANY, read("<main/>").getMappedLocale(Locale.GERMANY));
  }

  @Test
  void websitePages() throws Exception {
    // The website attribute on main is what makes the configuration not stand-alone.
    assertFalse(configuration.standAlone());
    assertEquals("home", configuration.getMainPage());
    assertEquals(webAppURL() + "/home.html", configuration.getPageURL("home"));
    // Inserts keep their declared order (BODY, then NAV), and each name becomes an HTML comment
    // marker.
    assertEquals("<!--NAV-->", configuration.getInserts("home")[1][1]);
    assertEquals(2, configuration.getFilters("home").length);
    assertTrue(configuration.isSinglePage());
    assertEquals("home", configuration.getInsertPage());
    // Trace: "/img" is rewritten to the web app URL, the x() script is removed, the keep() script
    // is kept by its exclude, and both markers vanish because no content is given.
    assertEquals("<html><img src=\"" + webAppURL() + "/img/a.gif\"><script>keep()</script></html>",
        configuration.buildPage("home", null));
    // The page helper puts the menu text at the NAV marker and the content at the BODY marker, so
    // "menu" appears before the content as the markers do in home.html.
    assertEquals("<html><img src=\"" + webAppURL() + "/img/a.gif\"><script>keep()</script>menu<b>content</b></html>",
        configuration.getPageHelper().buildPage("home", "<b>content</b>", null, "menu", null));
  }

  /**
   * Two threads look up different pages at the same time; every lookup of "home" must return the
   * home element, never the remote one asked for by the other thread.
   */
  @Test
  void concurrentRequestsEachGetTheirOwnPage() throws Exception {
    Thread other = new Thread() {
      public void run() {
        for (int i = 0; i < 20000; i++) {
          configuration.getPageElement("remote");
        }
      }
    };
    other.start();
    for (int i = 0; i < 20000; i++) {
      assertEquals("home", configuration.getPageElement("home").getAttribute("name"));
    }
    // Waiting here keeps the other thread from still running when later tests start.
    other.join();
  }

  @Test
  void readsAPageThroughTheProxyWithItsCredentials() {
    // The page is marked useproxy, so it is fetched through the loopback proxy; the echoed
    // absolute URI and Basic header show the proxy host, port and credentials were used, and the
    // BODY marker is stripped.
    assertEquals("<p>http://www.example.com/remote.html Basic am9lOnB3</p>", configuration.buildPage("remote", null));
  }

  @Test
  void standAloneIsASinglePage() throws Exception {
    // Without a website element the configuration is stand-alone, counts as a single page and has
    // an empty main page name.
    Configuration standAlone = read("<main/>");
    assertTrue(standAlone.standAlone());
    assertTrue(standAlone.isSinglePage());
    assertEquals("", standAlone.getMainPage());
  }

  @Test
  void cssPathComesFromSessionSkinThenSettingsStoreThenWebsiteThenMainCssFile() throws Exception {
    MockHttpSession session = new MockHttpSession();
    // getCssPath reads the skin from the session held by ESPSessionContext; the finally block
    // clears it so no other test sees this session.
    ESPSessionContext.setSession(session);
    try {
      session.setAttribute(ESP.SKIN, "xp");
      assertEquals("skins/xp.css", configuration.getCssPath());
      // A skin name not listed under skins is passed over in favour of the website's cssfile, not
      // the main one.
      session.setAttribute(ESP.SKIN, "unknown");
      assertEquals("site.css", configuration.getCssPath());
      session.removeAttribute(ESP.SKIN);
      // With no skin attribute, the settings store is asked for group LookAndFeel and key SK;
      // every other group or key gives null here.
      session.setAttribute(ESP.SETTINGS_STORE, new SettingsStore() {
        public String getValue(String group, String key, boolean useDefault) {
          return group.equals("LookAndFeel") && key.equals("SK") ? "vista" : null;
        }
      });
      assertEquals("skins/vista.css", configuration.getCssPath());
      session.removeAttribute(ESP.SETTINGS_STORE);
      assertEquals("site.css", configuration.getCssPath());
      // With no website, the cssfile element directly under main is the last fallback.
      assertEquals("ui/esp.css", read("<main><cssfile path=\"ui/esp.css\"/></main>").getCssPath());
    } finally {
      ESPSessionContext.setSession(null);
    }
  }

  @Test
  void lookAndFeel() {
    // Skins come back in the order they are declared.
    assertEquals("xp,vista", String.join(",", configuration.getSkins()));
    assertEquals("ui/esp.xsl", configuration.getPathMainXSLFile());
    assertEquals("ui/esp.js", configuration.getJavaScriptFilePath());
    assertEquals(webAppURL() + "/help/esp.hs", configuration.getHelpSetUrl());
    assertEquals("javahelp", configuration.getHelpType());
  }

  @Test
  void rendererIsTheConfiguredClassElseAjaxRenderer() throws Exception {
    Screen screen = new Screen();
    // The header's text code is expected to come out as the h1 text "Info", with its style name as
    // the class.
    screen.add(new Header("esp-header-info", "screen_name", null));
    Renderer renderer = configuration.getHTMLRenderer(screen);
    assertEquals(AjaxRenderer.class, renderer.getClass());
    assertTrue(renderer.getHTML().contains("<title>Facturen</title>"));
    assertTrue(renderer.getHTML().contains("<h1 class=\"screen_name\">Info</h1>"));

    // A configured renderer class is built by name; FixedRenderer offers the (Configuration,
    // Screen) constructor used for this.
    Configuration configured = read("<main><htmlrenderer class=\"" + FixedRenderer.class.getName() + "\"/></main>");
    assertEquals(FixedRenderer.class, configured.getHTMLRenderer(screen).getClass());
    // An unknown class name falls back to AjaxRenderer, and setHTMLRenderer then replaces that
    // choice.
    configured = read("<main><htmlrenderer class=\"no.such.Renderer\"/></main>");
    assertEquals(AjaxRenderer.class, configured.getHTMLRenderer(screen).getClass());
    configured.setHTMLRenderer(FixedRenderer.class);
    assertEquals(FixedRenderer.class, configured.getHTMLRenderer(screen).getClass());
  }

  @Test
  void externalAccessOnlyForConfiguredMethodsAndNeverWithAQuote() {
    assertTrue(configuration.isExternalAccessible("Start", "open"));
    assertFalse(configuration.isExternalAccessible("Start", "close"));
    // The adapter name starts with the configured "Start" but carries quotes, and must still be
    // refused.
    assertFalse(configuration.isExternalAccessible("Start\" or \"1\"=\"1", "open"));
  }

  @Test
  void encodingValidator() throws Exception {
    // Without a validateInputAgainstEncoding attribute the validator takes é but not €, as
    // ISO-8859-1 can hold the first and not the second. "no" turns validation off, giving null.
    Validator latin1 = configuration.getCharacterEncodingValidator();
    assertTrue(latin1.isValid("café"));
    assertFalse(latin1.isValid("20 €"));
    assertFalse(read("<main validateInputAgainstEncoding=\"US-ASCII\"/>").getCharacterEncodingValidator().isValid("café"));
    assertNull(read("<main validateInputAgainstEncoding=\"no\"/>").getCharacterEncodingValidator());
  }

  @Test
  void eventListenerComesFromTheConfiguredFactory() throws Exception {
    // The classname attribute in setUp names Factory, whose listener comes back here; with no
    // factory element the listener is null.
    assertTrue(configuration.getESPEventListener() instanceof Listener);
    assertNull(read("<main/>").getESPEventListener());
  }

  public static class Factory implements ESPEventListenerFactory {
    public ESPEventListener createESPEventListener() {
      return new Listener();
    }
  }

  static class Listener implements ESPEventListener {
  }

  /**
   * Only the class of this renderer is checked, so it needs no real HTML.
   */
  public static class FixedRenderer implements Renderer {
    public FixedRenderer(Configuration configuration, Screen screen) {
    }

    public String getHTML() {
      return "";
    }
  }
}
