/*
 * Loads the application's XML configuration file and makes its settings available to the servlet
 * layer. The constructor finds the file relative to the servlet context and derives contextPath.
 * It then reads the main, login, log, text code, language, event factory, development and several
 * layout elements into fields, logging what it finds. Other settings are evaluated on demand with
 * XPath against a DOM document that is parsed on the first query, and most results are memoised in
 * maps keyed by expression or page name, mostly behind synchronized methods. It also resolves
 * paths to URLs, maps request locales to configured ones, and builds renderers, event listeners
 * and the encoding validator from configured class names and values.
 */
package nl.quarara.esp.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import nl.quarara.esp.filter.Filter;
import nl.quarara.esp.language.LanguageHelper;
import nl.quarara.esp.renderer.AjaxRenderer;
import nl.quarara.esp.renderer.Renderer;
import nl.quarara.esp.uiobjects.Screen;
import nl.quarara.esp.util.PageHelper;
import nl.quarara.esp.util.StringManipulations;
import nl.quarara.esp.validators.impl.CharacterEncodingValidator;
import nl.quarara.esp.xml.XMLFactory;
import nl.quarara.esp.xml.XMLHelper;
import nl.quarara.esp.xml.XPathHelper;
import nl.quarara.jeelog.Log;
import nl.quarara.vegas.SettingsStore;
import nl.quarara.vegas.input.Validator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serializable, but the parsed document, the XPath and page helpers, the encoding validator and
 * the renderer constructor are transient. Each getter rebuilds its object on first use after
 * deserialization, and the document is parsed again from the stored config URL.
 */
public class Configuration implements Serializable
{
  private static final long serialVersionUID = 8668377349148953200L;

  /**
   * Constructor with parameters (Configuration, Screen) used to create renderers; it is set by
   * setHTMLRenderer or resolved on the first getHTMLRenderer call and then reused for every later
   * renderer.
   */
  transient Constructor htmlRenderClassConstructor;

  /**
   * Directory that holds the configuration file, written with forward slashes. getURL resolves
   * relative paths against it, so it must be set before the first getURL call.
   */
  private String contextPath = null;
  private String webAppURL;

  private String id;

  private boolean cacheTransformers;
  private boolean standAlone;
  private boolean printHTML;
  private boolean printXML;
  private boolean printResponseTime;
  private boolean forceSerialisation;
  private boolean setLogThreadLocal;
  private boolean forceBorderSearchPanel = true;
  private boolean positionSearchPanelButtonBarHorizontalAfterSearch;
  private boolean displaySearchPanelBarIcons;
  private boolean displaySearchPanelBarTexts = true;
  private boolean displayDefaultButtonBarIcons;
  private boolean hideStatusBarWhenLessThenOnePage;

  private String animations;
  private String autocomplete;

  private String logThreadLocalSessionAttribute;

  private boolean helpEnabled = true;
  private boolean mobileEnabled = false;
  private String helpPrefix = "";
  private String printHelpId = "";

  private String sharedMainBarClassName = "";
  private String sharedMenuBarClassName = "";

  private String imageBase = "";

  private String validateInputAgainstEncoding = "";
  private boolean applyEncodingValidation;

  private String applicationName = "";

  private String loginPage;
  private String loginAction;
  private boolean allowSavePassword = true;

  private String defaultPage;
  private String defaultAction;
  private String serviceInvocationHandler;

  protected boolean invalidateSessionOnUnload = true;

  private String eventFactoryClassName;

  private URL config;

  /**
   * -1 means no size was configured or the configured text could not be parsed.
   */
  private int maxUploadSize = -1;

  /**
   * Set only when a language element exists; while it is false, getMappedLocale returns its
   * argument unchanged.
   */
  protected boolean languagesConfigured;
  protected String textCodesPath;
  protected Locale defaultLanguage;
  protected Element[] languageMappingElements;
  /**
   * Cache from requested Locale to mapped Locale, filled by getMappedLocale.
   */
  protected HashMap languageMappings;

  /**
   * Memo shared by several lookups: keys are either XPath expressions stored by getAttribute or
   * fixed names such as websiteElement, cssPath and singlePage, which do not start with a slash
   * and so cannot clash with the expressions.
   */
  protected HashMap attributeCache = new HashMap();

  protected transient CharacterEncodingValidator characterEncodingValidator;

  private boolean secureConnections = false;

  /**
   * Transient helpers and document, created lazily by their getters and therefore null again after
   * deserialization.
   */
  private transient XPathHelper xpathHelper = null;
  private transient PageHelper pageHelper = null;
  private transient Document configurationXML;
  /**
   * Last element returned by getPageElement; a call for the same page name reuses it instead of
   * running the XPath query again.
   */
  Element pageElement;

  public Configuration(ServletContext context, String webAppURL, String configurationFile)
  {
    this.webAppURL = webAppURL;
    // A missing or blank name falls back to ESP.DEFAULT_CONFIG_FILE; a name without .xml gets the
    // extension appended, so 'esp' becomes 'esp.xml'.
    if (configurationFile == null || configurationFile.trim().equals(""))
    {
      configurationFile = ESP.DEFAULT_CONFIG_FILE;
    }
    String path = configurationFile + (configurationFile.endsWith(".xml") ? "" : ".xml");
    String fullPath = normalizePath(context.getRealPath(path));
    // contextPath is the real path cut off where the relative path begins, e.g. path
    // 'conf/esp.xml' with real path '/srv/app/conf/esp.xml' gives '/srv/app/'. Backslashes are
    // turned into slashes on both sides first so that Windows paths match as well.
    this.contextPath = fullPath.replace('\\', '/').substring(0, fullPath.replace('\\', '/').indexOf(path.replace('\\', '/')));
    // Must come after the contextPath assignment because the relative-path branch of getURL reads
    // contextPath.
    config = getURL(path);

    if (config != null)
    {
      Log.info("Found configuration file: " + config.getPath());
    }

    // ********************** MAIN ELEMENT **********************
    Element main = (Element) getNode("//main");

    // The first getNode call parses the document through getConfigurationXML; if config is null or
    // parsing fails, its RuntimeException ends the constructor. DOM getAttribute returns an empty
    // string for an absent attribute, so help and session invalidation stay on unless set to
    // 'false', while mobile use turns on only for 'true'.
    if (main != null)
    {
      serviceInvocationHandler = main.getAttribute("serviceInvocationHandler");
      defaultAction = main.getAttribute("method");
      defaultPage = main.getAttribute("adapter");
      applicationName = main.getAttribute("applicationName");
      imageBase = main.getAttribute("imageBase");
      sharedMainBarClassName = main.getAttribute("sharedMainBarClassName");
      sharedMenuBarClassName = main.getAttribute("sharedMenuBarClassName");
      helpEnabled = !main.getAttribute("enableHelp").equals("false");
      invalidateSessionOnUnload = !main.getAttribute("invalidateSessionOnUnload").equals("false");
      validateInputAgainstEncoding = main.getAttribute("validateInputAgainstEncoding");
      // Encoding validation stays on unless the attribute is 'no validation', 'false' or 'no'; an
      // absent attribute counts as on, and getCharacterEncodingValidator then falls back to
      // ISO-8859-1.
      applyEncodingValidation = !"no validation".equals(validateInputAgainstEncoding) &&
        !"false".equals(validateInputAgainstEncoding) && !"no".equals(validateInputAgainstEncoding);

      mobileEnabled = main.getAttribute("enableMobile").equals("true");
      // The text is trimmed before parsing; see getMaxUpLoadSize for the accepted unit suffixes.
      maxUploadSize = getMaxUpLoadSize(main.getAttribute("maxUploadSize").trim());
      if (main.getAttribute("secureConnections") != null)
      {
        // An absent attribute reads as an empty string, which parseBoolean turns into false.
        secureConnections = Boolean.parseBoolean(main.getAttribute("secureConnections"));
      }

      Log.info("SecureConnections: " + secureConnections);
      Log.info("Application name: " + applicationName);
      Log.info("Main method invocation: " + defaultPage + "." + defaultAction + "()");
      Log.info("Shared main bar: " + sharedMainBarClassName);
      Log.info("Shared menu bar: " + sharedMenuBarClassName);
      Log.info("Image base: " + imageBase);
      Log.info("Help is " + (helpEnabled ? "enabled" : "disabled"));
      Log.info("Maximum upload size: " + maxUploadSize + " bytes ");
      Log.info("Use of Mobile is " + (mobileEnabled ? "enabled" : "disabled"));
    }

    // ********************** LOGIN **********************
    Element login = (Element) getNode("//login");

    if (login != null)
    {
      loginAction = login.getAttribute("method");
      loginPage = login.getAttribute("adapter");
      // Saving the password stays allowed unless the attribute is exactly 'false'.
      allowSavePassword = !"false".equals(login.getAttribute("allowSavePassword"));

      Log.info("Logon method invocation: " + loginPage + "." + loginAction + "()");
      Log.info("Allow save password: " + allowSavePassword);
    }

    // ********************** LOG **********************
    Element log = (Element) getNode("//log");

    if (log != null)
    {
      logThreadLocalSessionAttribute = log.getAttribute("sessionAttribute");
      // Thread-local logging is switched on only when the session attribute name is not blank.
      setLogThreadLocal = !logThreadLocalSessionAttribute.trim().equals("");
      if (setLogThreadLocal)
      {
        Log.info("Loging takes account of session attribute: " + logThreadLocalSessionAttribute);
      }
    }

    // ********************** TEXTCODES **********************
    Element textCodes = (Element) getNode("//textCodes");

    if (textCodes != null)
    {
      textCodesPath = textCodes.getAttribute("path");
      // The path is also handed to LanguageHelper.addBasePaths, besides being kept for
      // getTextCodesPath.
      LanguageHelper.addBasePaths(textCodesPath);
      Log.info("Textcodes (base)path: " + textCodesPath);
    }

    // ********************** LANGUAGE **********************
    Element language = (Element) getNode("//language");

    if (language != null)
    {
      // Only the mapping elements are stored here; their from/to pairs are evaluated lazily in
      // getMappedLocale and the results cached in languageMappings.
      languagesConfigured = true;
      languageMappings = new HashMap();
      // getLocale splits the default on underscores; an absent default attribute gives an empty
      // key.
      defaultLanguage = getLocale(language.getAttribute("default"));
      languageMappingElements = XMLHelper.getNamedChildElements(language, "mapping");

      Log.info("Default language: " + defaultLanguage);
      Log.info("Language mappings suplied: " + languageMappingElements.length);
    }

    // ********************** EVENTFACTORY **********************
    Element eventlistenerfactory = (Element) getNode("//eventlistenerfactory");

    if (eventlistenerfactory != null)
    {
      eventFactoryClassName = eventlistenerfactory.getAttribute("classname");
      Log.info("Event factory: " + eventFactoryClassName);
    }

    // standAlone is true when main names no website or no website element matches that name;
    // getWebsiteElement also caches this answer, including null, in attributeCache.
    this.standAlone = getWebsiteElement() == null;
    Log.info("Stand alone: " + standAlone);

    // ********************** DEVELOPMENT **********************
    Element development = (Element) getNode("//development");

    // Without a development element every flag here keeps its field default, so XSL transformer
    // caching is off; with one, caching is on unless cache_xsl is 'false', and the print and
    // serialization flags need 'true'.
    if (development != null)
    {
      this.cacheTransformers = !development.getAttribute("cache_xsl").equals("false");
      this.printHTML = development.getAttribute("print_html").equals("true");
      this.printXML = development.getAttribute("print_xml").equals("true");
      this.printResponseTime = development.getAttribute("print_responseTime").equals("true");
      this.forceSerialisation = development.getAttribute("forceSerialization").equals("true");
      this.helpPrefix = development.getAttribute("helpPrefix");
      this.printHelpId = development.getAttribute("print_helpId");

      Log.info("Runing in Development mode");
      Log.info("Development mode -> Print response time: " + printResponseTime);
      Log.info("Development mode -> Help prefix: " + helpPrefix);
      Log.info("Development mode -> Print help id: " + printHelpId);
    }

    // ********************** SEARCHPANEL **********************
    Element searchPanel = (Element) getNode("//searchpanel");

    // Border and bar texts default to on and are only turned off by 'false'; the horizontal
    // position and the icons need 'true'.
    if (searchPanel != null)
    {
      this.forceBorderSearchPanel = !searchPanel.getAttribute("forceBorderSearchPanel").equals("false"); 
      this.positionSearchPanelButtonBarHorizontalAfterSearch = searchPanel.getAttribute("positionSearchPanelButtonBarHorizontalAfterSearch").equals("true");
      this.displaySearchPanelBarIcons = searchPanel.getAttribute("displaySearchPanelBarIcons").equals("true");
      this.displaySearchPanelBarTexts = !searchPanel.getAttribute("displaySearchPanelBarTexts").equals("false");
    }

    // ********************** MAINTENANCEPANEL **********************
    Element maintenancePanel = (Element) getNode("//maintenancepanel");

    if (maintenancePanel != null)
    {
      this.displayDefaultButtonBarIcons = maintenancePanel.getAttribute("displayDefaultButtonBarIcons").equals("true");
    }

    // ********************** TABLE **********************
    Element table = (Element) getNode("//table");

    if (table != null)
    {
      this.hideStatusBarWhenLessThenOnePage = table.getAttribute("hideStatusBarWhenLessThenOnePage").equals("true");
    }

    // ********************** JQUERY **********************
    Element jquery = (Element) getNode("//jquery");

    if (jquery != null)
    {
      // Kept as raw strings: an element without the attribute gives an empty string, and no jquery
      // element at all leaves null.
      this.animations = jquery.getAttribute("animations");
      this.autocomplete = jquery.getAttribute("autocomplete");
    }
  }

  public String getTextCodesPath()
  {
    return textCodesPath;
  }

  /**
   * Maps a requested locale to a configured one using the longest 'from' prefix of its string
   * form. Example: with mappings nl->nl_NL and nl_BE->fr_BE and locale nl_BE, 'nl' matches first
   * (length 2 > 0), then 'nl_BE' matches (5 > 2), so fr_BE wins. With no match the default
   * language is used. Synchronized because every answer is stored in the shared languageMappings
   * map.
   */
  public synchronized Locale getMappedLocale(Locale locale)
  {
    if (!languagesConfigured)
    {
      return locale;
    }
    // A null locale or an empty mapping list returns the default directly, without touching the
    // cache.
    if (locale == null || languageMappingElements.length == 0)
    {
      return defaultLanguage;
    }
    Locale mappedLocale = (Locale) languageMappings.get(locale);

    if (mappedLocale == null)
    {
      String lastFrom = "";
      Locale candidateLocale = defaultLanguage;
      String ls = locale.toString();

      for (int i = 0; i < languageMappingElements.length; i++)
      {
        String from = languageMappingElements[i].getAttribute("from");
        String to = languageMappingElements[i].getAttribute("to");

        // A later 'from' replaces the candidate only when it is longer than the previous match, so
        // between prefixes of equal length the first one in the file wins.
        if (ls.startsWith(from) && (lastFrom.length() < from.length() || candidateLocale == null))
        {
          candidateLocale = getLocale(to);
          lastFrom = from;
        }
      }

      mappedLocale = candidateLocale == null ? locale : candidateLocale;
      languageMappings.put(locale, mappedLocale);
    }

    return mappedLocale;
  }

  /**
   * Builds a Locale from up to three underscore-separated parts: 'en' gives language en, 'en_US'
   * adds country US, and a third part becomes the variant; parts after the third are ignored. A
   * key with no parts reaches the last branch, where nextToken throws NoSuchElementException.
   */
  protected Locale getLocale(String key)
  {
    StringTokenizer tokenizer = new StringTokenizer(key, "_");

    if (tokenizer.countTokens() == 1)
    {
      return new Locale(tokenizer.nextToken(), "");
    }
    else if (tokenizer.countTokens() == 2)
    {
      return new Locale(tokenizer.nextToken(), tokenizer.nextToken());
    }
    else
    {
      return new Locale(tokenizer.nextToken(), tokenizer.nextToken(), tokenizer.nextToken());
    }
  }

  /**
   * Parses sizes such as '2048', '512 k' or '2.5 MB' into bytes. A trailing Bytes, Byte or B word
   * is stripped first, then an M/Mega or K/Kilo suffix picks the multiplier. Example: '2.5 MB'
   * loses 'B', leaving '2.5 M', and 2.5 * 1024 * 1024 gives 2621440. Empty input or any parse
   * error leaves -1, and fractions of a byte are dropped by the int cast.
   */
  private int getMaxUpLoadSize(String mus)
  {
    int size = -1;
    if (!mus.equals(""))
    {
      try
      {
        // trim end
        if (mus.endsWith("Bytes") || mus.endsWith("bytes") || mus.endsWith("BYTES"))
        {
          mus = mus.substring(0, mus.length() - 5).trim();
        }
        if (mus.endsWith("Byte") || mus.endsWith("byte") || mus.endsWith("BYTE"))
        {
          mus = mus.substring(0, mus.length() - 4).trim();
        }
        else if (mus.endsWith("B") || mus.endsWith("b"))
        {
          mus = mus.substring(0, mus.length() - 1).trim();
        }
        // calculate
        if (mus.endsWith("M") || mus.endsWith("m"))
        {
          // The single-letter M is tested before the Mega words; 'Mega' ends in 'a', so it never
          // matches here, and '10 MEGABYTES', already cut to '10 MEGA', reaches the MEGA branch
          // and gives 10485760.
          size = (int) (Double.parseDouble(mus.substring(0, mus.length() - 1).trim()) * 1024 * 1024);
        }
        else if (mus.endsWith("Mega") || mus.endsWith("MEGA"))
        {
          size = (int) (Double.parseDouble(mus.substring(0, mus.length() - 4).trim()) * 1024 * 1024);
        }
        else if (mus.endsWith("K") || mus.endsWith("k"))
        {
          size = (int) (Double.parseDouble(mus.substring(0, mus.length() - 1).trim()) * 1024);
        }
        else if (mus.endsWith("Kilo") || mus.endsWith("KILO"))
        {
          size = (int) (Double.parseDouble(mus.substring(0, mus.length() - 4).trim()) * 1024);
        }
        else
        {
          // Without a recognised unit the number is taken as bytes, e.g. '1e6' gives 1000000.
          size = (int) Double.parseDouble(mus);
        }
      }
      catch (Exception e)
      {
        Log.error("Error converting maxUploadSize: '" + mus + "'! Will use default value -1!");
      }
    }
    return size;
  }

  /**
   * Decodes URL escapes only when the path contains % or + and does not exist as given, so a real
   * file name containing those characters is left alone. Example: '/srv/my%20app/esp.xml' becomes
   * '/srv/my app/esp.xml'; decoding also turns '+' into a space. If decoding throws, the original
   * path is kept.
   */
  private String normalizePath(String path)
  {
    if ((path.indexOf("%") > -1 || path.indexOf("+") > -1) && !new File(path).exists())
    {
      String normalizedPath = null;
      try
      {
        normalizedPath = URLDecoder.decode(path);
      }
      catch (Exception e)
      {
        Log.error(e);
      }
      if (normalizedPath != null)
      {
        path = normalizedPath;
      }
    }
    return path;
  }

  public String getPrintHelpId()
  {
    return printHelpId;
  }

  public String getDefaultAction()
  {
    return defaultAction;
  }

  public String getApplicationName()
  {
    return applicationName;
  }

  public void setApplicationName(String applicationName)
  {
    this.applicationName = applicationName;
  }

  public boolean helpEnabled()
  {
    return helpEnabled;
  }

  public boolean mobileEnabled()
  {
    return mobileEnabled;
  }

  public String getHelpPrefix()
  {
    return helpPrefix;
  }

  public boolean isForceSerialization()
  {
    return forceSerialisation;
  }

  public String getServiceInvocationHandler()
  {
    return serviceInvocationHandler;
  }

  public String getDefaultPage()
  {
    return defaultPage;
  }

  public String getLoginAction()
  {
    return loginAction;
  }

  public String getLoginPage()
  {
    return loginPage;
  }

  /**
   * %WEBAPPURL% in the configured URL is replaced with the web application URL given to the
   * constructor.
   */
  public String getHelpSetUrl()
  {
    String url = getAttribute("//lookAndFeel/@helpSetUrl");

    return StringManipulations.replace(url, "%WEBAPPURL%", webAppURL);
  }

  public String getHelpType()
  {
    return getAttribute("//lookAndFeel/@helpType");
  }

  public String getImageBase()
  {
    return imageBase;
  }

  public String getSharedMainBarClassName()
  {
    return sharedMainBarClassName;
  }

  public String getSharedMenuBarClassname()
  {
    return sharedMenuBarClassName;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public boolean standAlone()
  {
    return standAlone;
  }

  /**
   * Returns an empty string when no website element is configured, which is the stand-alone case.
   */
  public String getMainPage()
  {
    Element website = getWebsiteElement();

    if (website == null)
    {
      return "";
    }

    return website.getAttribute("mainpage");
  }

  /**
   * Only one element is remembered, so alternating between two page names runs the query each
   * time. The name is placed inside double quotes in the XPath expression, and null results when
   * no page matches.
   */
  public synchronized Element getPageElement(String page)
  {
    if (pageElement == null || !pageElement.getAttribute("name").equals(page))
    {
      pageElement = (Element) getNode("//website/page[@name=\"" + page + "\"]");
    }

    return pageElement;
  }

  public synchronized Element getWebsiteElement()
  {
    if (!attributeCache.containsKey("websiteElement"))
    {
      String website = getAttribute("//main/@website");
      Node websiteNode = null;

      if (website == null || website.equals(""))
      {
        Log.warn("No website specified!");
      }
      else
      {
        websiteNode = getNode("//website[@name=\"" + website + "\"]");
        if ( websiteNode == null )
        {
          Log.error("Could not find website with name " + website );
        }
      }
      attributeCache.put("websiteElement", websiteNode);
    }
    return (Element) attributeCache.get("websiteElement");
  }

  public String getPathMainXSLFile()
  {
    return getAttribute("//xslfile/@path");
  }

  public String getPathMainCSSFile()
  {
    return getAttribute("//cssfile/@path");
  }

  /**
   * Looks up the csspath of the named skin; through getAttribute each skin's expression is
   * evaluated once and then cached.
   */
  public String getPathMainCSSFile(String skin)
  {
    return getAttribute("//skins/skin[@name=\"" + skin + "\"]/@csspath");
  }

  /**
   * Cache for getSkins, null until the first call.
   */
  private String[] skinNames;

  /**
   * Computed once; every later caller gets the same array instance, so changing its entries
   * changes what all callers see.
   */
  public synchronized String[] getSkins()
  {
    if (skinNames == null)
    {
      NodeList skinList = getNodeList("//skins/skin");

      skinNames = new String[skinList.getLength()];
      for (int i = 0; i < skinList.getLength(); i++)
        skinNames[i] = ((Element) skinList.item(i)).getAttribute("name");
    }
    return skinNames;
  }

  public String getJavaScriptFilePath()
  {
    return getAttribute("//jsfile/@path");
  }

  /**
   * Reads the page's url attribute and substitutes %WEBAPPURL% the same way as getHelpSetUrl.
   */
  public String getPageURL(String page)
  {
    Log.debug(page);
    String url = getPageElement(page).getAttribute("url");
    return StringManipulations.replace(url, "%WEBAPPURL%", webAppURL);
  }

  /**
   * Delegates to the lazily created PageHelper with empty extra arguments; calls are serialized on
   * this configuration object.
   */
  public synchronized String buildPage(String pageName, HttpServletRequest request)
  {
    return getPageHelper().buildPage(pageName, "", null, "", request);
  }

  /**
   * Cache of useproxy values by page name.
   */
  HashMap useProxy = new HashMap();

  /**
   * The useproxy value is cached per page name, empty when the attribute is absent, and logged
   * only on the first lookup.
   */
  public synchronized String getUseProxy(String page)
  {
    if (!useProxy.containsKey(page))
    {
      Element pageElement = getPageElement(page);
      String use = pageElement.getAttribute("useproxy");
      useProxy.put(page, use);
      Log.info(page + " - useproxy=" + use);
    }
    return (String) useProxy.get(page);
  }

  /**
   * Proxy settings go through the caching getAttribute, so each expression is evaluated only once.
   */
  public String getProxyHost()
  {
    return getAttribute("//proxy/@host", "");
  }

  public String getProxyPort()
  {
    return getAttribute("//proxy/@port", "");
  }

  public String getUseProxyAutorisation()
  {
    return getAttribute("//proxy/@autorization", "");
  }

  public String getProxyUser()
  {
    return getAttribute("//proxy/@user", "");
  }

  public String getProxyPassword()
  {
    return getAttribute("//proxy/@password", "");
  }

  /**
   * Cache of built Filter arrays by page name.
   */
  HashMap filterArrays = new HashMap();

  /**
   * Builds the Filter objects for a page once and caches the array by page name. Filter elements
   * are found at any depth below the page element, and each newvalue gets %WEBAPPURL% replaced. If
   * building fails nothing is cached, null is returned, and the next call tries again.
   */
  public synchronized Filter[] getFilters(String page)
  {
    if (!filterArrays.containsKey(page))
    {
      try
      {
        Element node = getPageElement(page);
        NodeList filterNodes = node.getElementsByTagName("filter");
        Filter[] filters = new Filter[filterNodes.getLength()];
        for (int x = 0; x < filterNodes.getLength(); x++)
        {
          Element filter = (Element) filterNodes.item(x);
          filters[x] = new Filter();
          filters[x].setOldValue(filter.getAttribute("oldvalue"));
          filters[x].setSelectUntil(filter.getAttribute("selectuntil"));
          filters[x].setNewValue(StringManipulations.replace(filter.getAttribute("newvalue"), "%WEBAPPURL%", webAppURL));
          NodeList excludes = filter.getElementsByTagName("exclude");
          String[] ex = new String[excludes.getLength()];
          for (int y = 0; y < excludes.getLength(); y++)
          {
            // getText takes the text of the exclude element's first child, or an empty string if
            // that child is not a text node.
            ex[y] = getText(excludes.item(y));
          }
          filters[x].setExcludes(ex);
        }
        filterArrays.put(page, filters);
      }
      catch (Exception e)
      {
        Log.error("Error while trying to load filters page " + page + ": " + e.getMessage());
      }
    }
    return (Filter[]) filterArrays.get(page);
  }

  /**
   * insertArrays caches getInserts results by page name; insertPage holds the name found by
   * getInsertPage.
   */
  HashMap insertArrays = new HashMap();
  String insertPage;

  /**
   * Returns one {name, tag} pair per insert element under the page, cached by page name. A missing
   * tag defaults to an HTML comment of the name, so name BODY gives '<!--BODY-->'. On failure
   * nothing is cached and null is returned.
   */
  public synchronized String[][] getInserts(String page)
  {
    if (!insertArrays.containsKey(page))
    {
      try
      {
        Element node = getPageElement(page);
        NodeList insertNodes = node.getElementsByTagName("insert");
        String[][] inserts = new String[insertNodes.getLength()][2];
        for (int x = 0; x < insertNodes.getLength(); x++)
        {
          // getNamedItem returns null for an absent attribute, and getText turns null into an
          // empty string.
          inserts[x][0] = getText(insertNodes.item(x).getAttributes().getNamedItem("name"));
          inserts[x][1] = getText(insertNodes.item(x).getAttributes().getNamedItem("tag"));
          if (inserts[x][1] == null || inserts[x][1].equals(""))
          {
            inserts[x][1] = "<!--" + inserts[x][0] + "-->";
          }
        }
        insertArrays.put(page, inserts);
      }
      catch (Exception e)
      {
        Log.error("Error while trying to load inserts page " + page + ": " + e.getMessage());
      }
    }
    return (String[][]) insertArrays.get(page);
  }

  public Element getMainElement()
  {
    // Unlike the constructor's //main, this path matches only a main element that is the document
    // root.
    Element element = (Element) getNode("/main");
    if (element == null)
    {
      Log.error("Tag \"main\" missing in configuration file!");
    }
    return element;
  }

  /**
   * Overrides the configured renderer class. The class must have a public (Configuration, Screen)
   * constructor; otherwise NoSuchMethodException is thrown and the previous constructor stays in
   * place.
   */
  public void setHTMLRenderer(Class rendererClass) throws NoSuchMethodException, SecurityException
  {
    htmlRenderClassConstructor = rendererClass.getConstructor(new Class[] { Configuration.class, Screen.class });
  }

  public Renderer getHTMLRenderer(Screen screen)
  {
    String className = getRendererClassName();
    if (htmlRenderClassConstructor == null)
    {
      Class rendererClass = null;
      if (className != null && className.trim().length() > 0)
      {
        try
        {
          rendererClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
          Log.warn("Could not find renderer: " + className + "! Will use nl.quarara.esp.render.AjaxRenderer");
        }
      }
      if (rendererClass == null)
      {
        rendererClass = AjaxRenderer.class;
      }
      try
      {
        htmlRenderClassConstructor = rendererClass.getConstructor(new Class[] { Configuration.class, Screen.class });
      }
      catch (SecurityException e)
      {
        Log.error(e);
      }
      catch (NoSuchMethodException e)
      {
        Log.error("Could not find constructor " + rendererClass.getName() + "(Configuration config, Screen screen)! Will use nl.quarara.esp.render.HTMLRenderer");
      }
    }
    try
    {
      return (Renderer) htmlRenderClassConstructor.newInstance(new Object[] { this, screen });
    }
    catch (Exception e)
    {
      Log.error(e);
      return new AjaxRenderer(this, screen);
    }
  }

  /**
   * Caches the class name under its XPath key; a null result is stored as null, so it looks absent
   * and is evaluated again on the next call.
   */
  protected synchronized String getRendererClassName()
  {
    String className = (String) attributeCache.get("//htmlrenderer/@class");

    if (className == null)
    {
      className = getAttribute("//htmlrenderer/@class");
      attributeCache.put("//htmlrenderer/@class", className);
    }
    return className;
  }

  /**
   * Chooses the stylesheet in this order: a skin set in the session, else the SK value from the
   * LookAndFeel settings store, mapped to that skin's csspath; then the website's cssfile
   * attribute; then the main cssfile path. Only the last two are cached, under 'cssPath', because
   * the skin can differ per session.
   */
  public synchronized String getCssPath()
  {
    // check for alternative skin
    String skin = (String) ESPSessionContext.getSessionAttribute(ESP.SKIN);

    // if no alternative skin is set use the skin in the settings store
    if (skin == null || skin.trim().length() == 0)
    {
      SettingsStore settingsStore = ESPSessionContext.getSettingsStore();
      if (settingsStore != null)
      {
        try
        {
          skin = settingsStore.getValue("LookAndFeel", "SK", true);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // get css path
    if (skin != null && skin.trim().length() > 0)
    {
      String path = getPathMainCSSFile(skin);
      if (path != null)
      {
        return path;
      }
    }

    String cssPath = (String) attributeCache.get("cssPath");

    if (cssPath == null)
    {
      Element website = getWebsiteElement();

      if (website != null)
      {
        cssPath = website.getAttribute("cssfile");
      }
      // fall back to the main css file path
      if (cssPath == null || cssPath.trim().equals(""))
      {
        cssPath = getPathMainCSSFile();
      }
      attributeCache.put("cssPath", cssPath);
    }
    return cssPath;
  }

  /**
   * The configuration counts as single-page when it is stand-alone or when the main page has an
   * insert named BODY or NAV. The answer is computed once and kept under 'singlePage'.
   */
  public synchronized boolean isSinglePage()
  {
    Boolean singlePage = (Boolean) attributeCache.get("singlePage");

    if (singlePage == null)
    {
      if (standAlone())
      {
        singlePage = new Boolean(true);
      }
      else
      {
        singlePage = new Boolean(false);
        String[][] inserts = getInserts(getMainPage());

        for (int x = 0; x < inserts.length; x++)
        {
          if (inserts[x][0].equals("BODY") || inserts[x][0].equals("NAV"))
          {
            singlePage = new Boolean(true);
          }
        }
      }
      attributeCache.put("singlePage", singlePage);
    }
    return singlePage;
  }

  /**
   * Resolves a path to a URL, trying the file system, the context path and the class loaders.
   *
   * @param path
   * @return the URL, or null if nothing was found
   */
  public URL getURL(String path)
  {
    // Blank input is rejected before any lookup.
    if (path == null || path.trim().length() == 0)
    {
      Log.error("No file path specified!");
      return null;
    }

    // Lookups below run in order and the first hit wins; exceptions in any step are ignored so the
    // next source is still tried, and an error is logged only when all four miss.
    path = normalizePath(path);

    // may be a file path
    try
    {
      File file = new File(path);
      if (file.exists())
      {
        return file.toURL();
      }
    }
    catch (Exception e)
    {
      // Don't complaint just go on
    }

    // may be a relative path
    try
    {
      // A slash is inserted only when neither side supplies a separator: contextPath '/srv/app'
      // with path 'conf/esp.xml' gives '/srv/app/conf/esp.xml'.
      String slash = ((!contextPath.endsWith("/") && !path.trim().startsWith("/")) && !path.trim().startsWith("\\")) ? "/" : "";
      File file = new File(normalizePath(contextPath) + slash + path.trim());
      if (file.exists())
      {
        return file.toURL();
      }
    }
    catch (Exception e)
    {
      // Don't complaint just go on
    }

    // may be a classloader resource
    try
    {
      URL url = Configuration.class.getClassLoader().getResource(normalizePath(path));
      if (url != null)
      {
        return url;
      }
    }
    catch (Exception e)
    {
      // Don't complaint just go on
    }

    // may be a system resource
    try
    {
      URL url = ClassLoader.getSystemResource(path);
      if (url != null)
      {
        return url;
      }
    }
    catch (Exception e)
    {
      // Don't complaint just go on
    }
    Log.error("File not found! path = " + path);
    return null;
  }

  /**
   * Finds the first page element, in document order among the main page's siblings, that holds an
   * insert named BODY. The name is cached in insertPage; when no page qualifies an error is logged
   * and the scan repeats on the next call. Unlike the other caches this method is not
   * synchronized.
   */
  public String getInsertPage()
  {
    if (insertPage == null)
    {
      NodeList siblings = getPageElement(getMainPage()).getParentNode().getChildNodes();

      for (int x = 0; x < siblings.getLength(); x++)
      {
        if (siblings.item(x).getNodeType() == Node.ELEMENT_NODE && siblings.item(x).getNodeName().equals("page"))
        {
          String name = ((Element) siblings.item(x)).getAttribute("name");
          String[][] inserts = getInserts(name);

          for (int y = 0; y < inserts.length; y++)
          {
            if (inserts[y][0].equals("BODY"))
            {
              insertPage = name;
              break;
            }
          }
        }
        // The inner break leaves only the insert loop; this check stops the page loop as well.
        if (insertPage != null)
        {
          break;
        }
      }
      if (insertPage == null)
      {
        Log.error("Could not find '<insert name=\"BODY\"/>' check your esp configuration xml");
      }
    }

    return insertPage;
  }

  /**
   * True only when an externalAccessibleMethod element matches both adapter and method exactly,
   * e.g. page 'Orders' with action 'list' needs adapter="Orders" and method="list". A null
   * argument is joined into the expression as the text 'null'.
   */
  public boolean isExternalAccessible(String page, String action)
  {
    // quotes would allow altering the xpath expression
    if ((page != null && page.indexOf('"') > -1) || (action != null && action.indexOf('"') > -1))
    {
      return false;
    }
    Node ea = getNode("//externalAccessibleMethod[@adapter =\"" + page + "\" and @method = \"" + action + "\"]");
    return ea != null;
  }

  public String getWebAppURL()
  {
    return webAppURL;
  }

  /**
   * Creates a new factory and listener on every call, using the factory class's no-argument
   * constructor; returns null when no factory class is configured or any step of loading or
   * creating fails.
   */
  public ESPEventListener getESPEventListener()
  {
    ESPEventListener result = null;

    if (eventFactoryClassName != null)
    {
      try
      {
        Class factoryClass = Class.forName(eventFactoryClassName);
        ESPEventListenerFactory factory = (ESPEventListenerFactory) factoryClass.newInstance();
        result = factory.createESPEventListener();
      }
      catch (Exception e)
      {
        Log.error(e);
      }
    }
    return result;
  }

  /**
   * Reads text from an element (its first child, only if that child is a text node), an attribute
   * (its value) or a text node; null and other node types give an empty string.
   */
  private static String getText(Node node)
  {
    String txt = "";

    if (node != null)
    {
      short nodeType = node.getNodeType();
      if (nodeType == Node.ELEMENT_NODE)
      {
        Node child = node.getFirstChild();

        if (child.getNodeType() == Node.TEXT_NODE)
        {
          txt = ((Text) child).getData();
        }
      }
      else if (nodeType == Node.ATTRIBUTE_NODE)
      {
        txt = ((Attr) node).getValue();
      }
      else if (nodeType == Node.TEXT_NODE)
      {
        txt = ((Text) node).getData();
      }
    }
    return txt;
  }

  /**
   * Queries are evaluated from the document root element, which forces the document to be parsed
   * on first use.
   */
  private NodeList getNodeList(String xpath)
  {
    return getNodeList(getConfigurationXML().getDocumentElement(), xpath);
  }

  /**
   * Returns null after logging any evaluation error; getNode turns that into a null node.
   */
  private NodeList getNodeList(Node node, String xpath)
  {
    try
    {
      return getXPathHelper().getNodeList(node, xpath);
    }
    catch (Exception e)
    {
      Log.error("error while processing xpath " + xpath + ": " + e.getMessage());
      return null;
    }
  }

  protected final Node getNode(String xpath)
  {
    NodeList nodes = getNodeList(xpath);
    Node node = null;

    if (nodes != null && nodes.getLength() > 0)
    {
      node = nodes.item(0);
    }
    return node;
  }

  /**
   * Evaluates each XPath string once and caches the result in attributeCache. Failed evaluations
   * are logged and not cached, so they run again next time. Synchronized because attributeCache is
   * a plain HashMap shared with the other memoised lookups.
   */
  protected final synchronized String getAttribute(String xpath)
  {
    String attribute = (String) attributeCache.get(xpath);

    if (attribute == null)
    {
      try
      {

        attribute = getXPathHelper().getString(getConfigurationXML().getDocumentElement(), xpath);
        attributeCache.put(xpath, attribute);
      }
      catch (Exception e)
      {
        Log.error("error while processing xpath " + xpath + ": " + e.getMessage());
      }
    }
    return attribute;
  }

  /**
   * The default is used only when getAttribute yields null; an empty string result is returned as
   * it is.
   */
  protected final String getAttribute(String xpath, String defaultValue)
  {
    String attribute = getAttribute(xpath);
    if (attribute == null)
      return defaultValue;
    return attribute;
  }

  /**
   * Only the exact value 'true' turns rewrapping on.
   */
  public boolean rewrapExceptions()
  {
    String rewrap = getAttribute("//main/@rewrapExceptions");
    return rewrap.equals("true");
  }

  /**
   * Created lazily because the field is transient and is null again after deserialization.
   */
  public XPathHelper getXPathHelper()
  {
    if (xpathHelper == null)
      xpathHelper = new XPathHelper();
    return xpathHelper;
  }

  public PageHelper getPageHelper()
  {
    if (pageHelper == null)
    {
      pageHelper = new PageHelper(this);
    }
    return pageHelper;
  }

  /**
   * Parses the configuration file on first use and keeps the document. A DTD whose system id ends
   * in configuration.dtd is read from the class path; other entities get null, which leaves them
   * to the parser's default resolution. Any failure is logged and rethrown as RuntimeException,
   * and since the field stays null the next call tries again.
   */
  private Document getConfigurationXML()
  {
    if (configurationXML == null)
    {
      try
      {
        DocumentBuilder documentbuilder = XMLFactory.newDocumentBuilderFactory().newDocumentBuilder();

        // resolve the configuration DTD from the class path
        documentbuilder.setEntityResolver(
          new EntityResolver()
          {
            public InputSource resolveEntity(String publicId, String systemId)
              throws SAXException, IOException
            {
              if (systemId != null && systemId.endsWith("configuration.dtd"))
              {
                InputStream stream = getClass().getClassLoader().getResourceAsStream("configuration.dtd");
                if (stream != null)
                  return new InputSource(stream);
              }
              return null;
            }
          }
        );
        configurationXML = documentbuilder.parse(config.toString());
      }
      catch (Exception e)
      {
        Log.error("Loading configuration file " + (config == null ? null : config.getPath()) + " failed! Reason: " + e.getMessage());
        e.printStackTrace();
        throw new RuntimeException("Could not load configuration file " + (config == null ? null : config.getPath()) + ". Reason: " + e.getMessage());
      }
    }
    return configurationXML;
  }

  public boolean isPrintXML()
  {
    return printXML;
  }

  public boolean isPrintResponceTime()
  {
    return printResponseTime;
  }

  public String getLogThreadLocalSessionAttribute()
  {
    return logThreadLocalSessionAttribute;
  }

  public boolean setLogThreadLocal()
  {
    return setLogThreadLocal;
  }

  public int getMaxUploadSize()
  {
    return maxUploadSize;
  }

  public boolean cacheTransformers()
  {
    return cacheTransformers;
  }

  public boolean printHTML()
  {
    return printHTML;
  }

  public boolean printXML()
  {
    return printXML;
  }

  public boolean invalidateSessionOnUnload()
  {
    return invalidateSessionOnUnload;
  }

  public boolean displaySearchPanelBarTexts()
  {
    return displaySearchPanelBarTexts;
  }

  public boolean forceBorderSearchPanel()
  {
    return forceBorderSearchPanel;
  }

  public boolean positionSearchPanelButtonBarHorizontalAfterSearch()
  {
    return positionSearchPanelButtonBarHorizontalAfterSearch;
  }

  public boolean displaySearchPanelBarIcons()
  {
    return displaySearchPanelBarIcons;
  }

  public boolean displayDefaultButtonBarIcons()
  {
    return displayDefaultButtonBarIcons;
  }

  public String getAnimations()
  {
    return animations;
  }

  /**
   * Built once and reused; the encoding name is the raw attribute value, so 'UTF-8' yields a UTF-8
   * validator, while a blank value takes the fallback.
   */
  public Validator getCharacterEncodingValidator()
  {
    if (!applyEncodingValidation)  // validation switched off
    {
      return null;
    }
    if (characterEncodingValidator == null)
    {
      if (validateInputAgainstEncoding == null || validateInputAgainstEncoding.trim().length() == 0)
      {
        characterEncodingValidator = new CharacterEncodingValidator("ISO-8859-1");  // default encoding
      }
      else
      {
        characterEncodingValidator = new CharacterEncodingValidator(validateInputAgainstEncoding);
      }
    }
    return characterEncodingValidator;
  }

  public boolean allowSavePassword()
  {
    return allowSavePassword;
  }

  public String getAutoComplete()
  {
    return autocomplete;
  }

  public boolean getHideStatusBarWhenLessThenOnePage()
  {
    return hideStatusBarWhenLessThenOnePage;
  }

  public boolean isSecureConnections()
  {
    return this.secureConnections;
  }

  public void setSecureConnections(boolean secureConnections)
  {
    this.secureConnections = secureConnections;
  }

}
