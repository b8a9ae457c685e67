package nl.quarara.vegas;

// the user's stored settings; the application hands it in as session attribute ESP.SETTINGS_STORE
public interface SettingsStore {

  /**
   * null stands for no stored value; the skin lookup then falls back further.
   */
  String getValue(String group, String key, boolean useDefault) throws Exception;
}
