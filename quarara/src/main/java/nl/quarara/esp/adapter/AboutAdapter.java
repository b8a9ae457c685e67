/*
 * Builds an "about" screen that lists application, system and user details as labelled read-only
 * fields. The constructor gathers label/value pairs into three lists, and subclasses can extend
 * two of them through addApplicationInfo and addSystemInfo. about() then turns each list into a
 * field group, appends rows from getExtraInfo and from each installed suite application, and ends
 * with a float bar holding any added actions plus a default close action. Subclasses supply the
 * user and application identity through the abstract getters, and the task bar stays visible only
 * when the manifest's builder is listed in ESP.owner.
 */
package nl.quarara.esp.adapter;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import nl.quarara.esp.dataobject.DataObject;
import nl.quarara.esp.dataobject.HttpDataObject;
import nl.quarara.esp.servlet.ESP;
import nl.quarara.esp.servlet.ESPSessionContext;
import nl.quarara.esp.servlet.ESPTranslationContext;
import nl.quarara.esp.uiobjects.Action;
import nl.quarara.esp.uiobjects.FieldGroup;
import nl.quarara.esp.uiobjects.FloatBar;
import nl.quarara.esp.uiobjects.Header;
import nl.quarara.esp.uiobjects.Image;
import nl.quarara.esp.uiobjects.LinkAction;
import nl.quarara.esp.uiobjects.OutputField;
import nl.quarara.esp.uiobjects.TaskBar;
import nl.quarara.vegas.suite.Application;
import nl.quarara.vegas.suite.Suite;

public abstract class AboutAdapter extends Adapter
{
	/**
	 * Name returned by getDefaultAction, matching the about method below.
	 */
	public static final String MAIN = "about";
	
	public static final String PAGE = AboutAdapter.class.getName();

	public static final String DESCRIPTION = "esp-process-about";
	public static final String DESCRIPTION_SHORT = "esp-process-about-short";

	//constants
	private static final BigDecimal MB = new BigDecimal(1024*1024);

	/**
	 * Each list holds String[2] entries of field label key and value, which addInfoGroup renders
	 * in insertion order.
	 */
	private ArrayList applicationInfo;
	private ArrayList systemInfo;
	private ArrayList userInfo;
	
	/**
	 * Shared by addAction and about(), so actions added before about() runs appear ahead of the
	 * close action.
	 */
	private FloatBar floatBar = new FloatBar();

	public AboutAdapter(DataObject _dataObject) throws Exception
	{
		super(_dataObject);
		
		validateESPVersion(_dataObject);
		
		// Application Information
		applicationInfo = new ArrayList();
		applicationInfo.add(new String[]{"esp-label-application", getApplicationName()});
		applicationInfo.add(new String[]{"esp-label-version", getApplicationVersion()});
		applicationInfo.add(new String[]{"esp-label-jda-version", getJDAVersion()});
		
		// System Information
		systemInfo = new ArrayList();
		// Memory figures are read here at construction, before the System.gc() request that
		// about() makes; about() only renders the stored strings.
		systemInfo.add(new String[]{"esp-label-application-server", getApplicationServer()});
		systemInfo.add(new String[]{"esp-label-java-version", getJavaVersion()});
		systemInfo.add(new String[]{"esp-label-java-vendor", getJavaVendor()});
		systemInfo.add(new String[]{"esp-label-os-name", getOSName()});
		systemInfo.add(new String[]{"esp-label-os-version", getOSVersion()});
		systemInfo.add(new String[]{"esp-label-browser-version", getBrowserVersion()});
		systemInfo.add(new String[]{"esp-label-heap-init", getHeapInit()});
		systemInfo.add(new String[]{"esp-label-heap-max", getHeapMax()});
		systemInfo.add(new String[]{"esp-label-free-memory", getFreeMemory()});
		systemInfo.add(new String[]{"esp-label-path-to-web-app", getPathToWebApp()});

		// User Information
		userInfo = new ArrayList();
		String user = getUserId();
		// The user row is added only for a non-blank id and is shown as "id (description)", for
		// example "u1 (Clerk)"; locale and skin rows are always added.
		if (user != null && user.trim().length() > 0)
		{
			user += " (" + getUserDescription() + ")";
			userInfo.add(new String[]{"esp-label-user", user});
		}
		userInfo.add(new String[]{"esp-label-locale", getLocaleAsString()});
		userInfo.add(new String[]{"esp-label-skin", getSkin()});		
	}
	
	/**
	 * Hides the screen's task bar when the manifest's Built-By value is not one of the names in
	 * ESP.owner; a missing value gives null, which that list does not contain, so the bar is
	 * hidden then too.
	 */
	private void validateESPVersion(DataObject object) throws Exception {
		TaskBar taskbar = object.getScreen().getTaskBar();
		String author = ESPSessionContext.getManifestProperty("Built-By");
		if (!ESP.owner.contains(author)) {
			taskbar.setHidden(true);
		}
	}
	
	/**
	 * Appends a row after the constructor's defaults; only rows added before about() runs are
	 * shown.
	 */
	public void addApplicationInfo(String label, String value)
	{
		applicationInfo.add(new String[]{label, value});
	}
	
	public void addSystemInfo(String label, String value)
	{
		systemInfo.add(new String[]{label, value});
	}
	
	public DataObject about(DataObject object) throws Exception
	{
		// Only a request to the JVM to collect garbage before the screen is built.
		System.gc();
		
		clearScreen(true, false);
		
		object.addUIObject(new Header("esp-header-info", "screen_name", null));
		
		Image image = getLogo();
		object.addUIObject(image);
		
		FieldGroup fieldGroup = new FieldGroup("esp-label-application");
		addInfoGroup(object, fieldGroup, applicationInfo);
		
		fieldGroup = new FieldGroup("esp-label-system");
		addInfoGroup(object, fieldGroup, systemInfo);
			
		fieldGroup = new FieldGroup("esp-label-user");
		addInfoGroup(object, fieldGroup, userInfo);
		
		String[][] extrainfo = getExtraInfo();
		addInfo(object, extrainfo);
		
		// Each installed application contributes rows in the addInfo format, and addInfo skips a
		// null result.
		Application[] apps = Suite.getInstalledApplications();
		for(int i=0; i<apps.length; i++)
		{
			String[][] info = apps[i].getApplicationInfo();
			addInfo(object, info);
		}
		
		// The close action is added last and marked as the default, so it follows any actions
		// added through addAction.
		floatBar.addActionAsLast(getCloseAction().setDefault(true));
		object.addUIObject(floatBar);
		
		return object;
	}

	private String getJDAVersion() throws Exception
	{
		// Combines two manifest entries as "<JDA_Version> (<Built-On>)".
		return ESPSessionContext.getManifestProperty("JDA_Version") + " (" + ESPSessionContext.getManifestProperty("Built-On") + ")";
	}

	private String getPathToWebApp() throws Exception
	{
		// Returns the file-system path of the web application root; the cast requires dataObject
		// to be an HttpDataObject, unlike getApplicationServer, which falls back to "".
		return ((HttpDataObject)dataObject).getRequest().getSession().getServletContext().getRealPath("/");
	}
	
	private String getFreeMemory()
	{
		// Division keeps the dividend's scale of 0 and rounds up, giving whole megabytes:
		// 10,485,761 bytes / 1,048,576 gives "11 MB".
		BigDecimal freeMemory = new BigDecimal(Runtime.getRuntime().freeMemory());
		freeMemory = freeMemory.divide(MB, BigDecimal.ROUND_UP);
		return freeMemory.toString() + " MB";
	}

	private String getHeapInit()
	{
		// Raw property value, or null when the property is not set.
		return System.getProperty("os400.gc.heap.size.init");
	}

	private String getHeapMax()
	{
		// The property only decides whether a value is shown; the figure itself is
		// Runtime.maxMemory() in megabytes rounded up, and null is returned when the property is
		// absent.
		String heapMax = System.getProperty("os400.gc.heap.size.max");
		if (heapMax != null)
		{
			BigDecimal maxMemory = new BigDecimal(Runtime.getRuntime().maxMemory());
			maxMemory = maxMemory.divide(MB, BigDecimal.ROUND_UP);
			return maxMemory.toString() + " MB";
		}
		return null;
	}

	public void addAction(Action action)
	{
		floatBar.addAction(action);
	}
	
	/**
	 * Adds one text OutputField per [label, value] pair, then adds the group to the screen, even
	 * when the list is empty.
	 */
	public void addInfoGroup(DataObject object, FieldGroup fieldGroup, ArrayList infoList)
	{
		Iterator iterator = infoList.iterator();
		while (iterator.hasNext()) 
		{
			String[] fields = (String[])iterator.next();
			
			String fid = fields[0];
			String value = fields[1];
			
			OutputField field = new OutputField(fid, "text", value, "50");
			fieldGroup.add(field);
		}

		object.addUIObject(fieldGroup);
	}
	
	/**
	 * Rows are [group label, field label, value], and rows shorter than 3 or with a null value are
	 * skipped. A new group starts whenever the group label differs from the previous kept row's,
	 * so (A,x,1),(A,y,2),(B,z,3) give group A with two fields and group B with one; a label that
	 * recurs after another opens a second group.
	 */
	private void addInfo(DataObject object, String[][] info)
	{
		if (info == null)
			return;

		String currentFieldGroupLabel = null;
		FieldGroup fieldGroup = null;

		for (int i=0; i<info.length; i++)
		{
			if ( info[i].length >= 3 && info[i][2] != null)
			{
				String fieldGroupLabel = info[i][0];
				String fieldLabel = info[i][1];
				String value = info[i][2];

				if (!equal(fieldGroupLabel, currentFieldGroupLabel))
				{
					// Hands the group in progress to the screen before opening the next one.
					object.addUIObject(fieldGroup);
					
					fieldGroup = new FieldGroup(fieldGroupLabel);
					currentFieldGroupLabel = fieldGroupLabel;
				}

				OutputField field = new OutputField(fieldLabel, "text", value, "50");
				fieldGroup.add(field);
			}
		}
		// The last group is added here, because the loop adds a group only when the next one
		// starts.
		if (fieldGroup != null)
			object.addUIObject(fieldGroup);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string.
	 */
	private static boolean equal(String s1, String s2)
	{
		if (s1 == null)
			return (s2 == null);
		return s1.equals(s2);
	}
	
	/**
	 * By default contributes no rows; subclasses override this to return rows in the addInfo
	 * format.
	 */
	protected String[][] getExtraInfo()
	{
		return new String[0][3];
	}
	
	/**
	 * Builds the centred logo image and attaches a link action to a support page.
	 */
	private Image getLogo()
	{
		Image logo = new Image("Vendor");
		logo.setSource("pantheon_logo_169x64.jpg");
		logo.setAlignment("center");
		LinkAction link = new LinkAction("Vendor","https://www.vendor-support.example/contact/support/");
		logo.addAction(link);
		return logo;
	}

	protected abstract String getUserDescription();
	
	protected abstract String getUserId();

	protected abstract String getApplicationVersion();

	protected abstract String getApplicationName();

	protected String getApplicationServer()
	{
		// Reports the servlet container's server info for HTTP data objects and "" for any other
		// kind.
		if (dataObject instanceof HttpDataObject)
			return ((HttpDataObject)dataObject).getContext().getServerInfo();
		
		return "";
	}
	
	/**
	 * Finds the ESP class file through its class resource, decodes the URL path as UTF-8 so
	 * escapes such as %20 resolve, and formats the file's last-modified time as "yyyy-mm-dd
	 * hh:mm:ss" using java.sql.Date and Time.
	 */
	protected String getApplicationVersionDate() throws Exception
	{
		String className = ESP.class.getName();
		
		if (className.lastIndexOf(".") >= 0)
			className = className.substring(className.lastIndexOf(".") +1);

		URL url = ESP.class.getResource(className + ".class");
		File file = new File(URLDecoder.decode(url.getFile(), "UTF-8"));

		java.sql.Date date = new java.sql.Date(file.lastModified());
		java.sql.Time time = new java.sql.Time(file.lastModified());
		
		return date.toString() + " " + time.toString();
	}

	protected String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	protected String getJavaVendor()
	{
		return System.getProperty("java.vendor");
	}

	protected String getOSName()
	{
		return System.getProperty("os.name");
	}

	protected String getOSVersion()
	{
		return System.getProperty("os.version");
	}

	protected String getBrowserVersion() throws Exception
	{
		// Reads the session attribute stored under the User-Agent key.
		return (String)ESPSessionContext.getSessionAttribute(ESP.USER_AGENT);
	}
	
	protected String getLocaleAsString()
	{
		return getLocale().toString();
	}

	private String getSkin()
	{
		// Translates the session's skin name with its first letter upper-cased.
		return ESPTranslationContext.getTranslationHelper().translateFirstToUpper((String)ESPSessionContext.getSessionAttribute(ESP.SKIN));
	}
	
	public String getDescription()
	{
		return DESCRIPTION;
	}

	public String getShortDescription()
	{
		return DESCRIPTION_SHORT;
	}

	public String getDefaultAction()
	{
		return MAIN;
	}
}
