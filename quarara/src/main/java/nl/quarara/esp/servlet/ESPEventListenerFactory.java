package nl.quarara.esp.servlet;

// the application names its factory in the configuration: <eventlistenerfactory classname="..."/>
public interface ESPEventListenerFactory
{
	/**
	 * the only method a factory named in the configuration must provide
	 */
	ESPEventListener createESPEventListener();
}
