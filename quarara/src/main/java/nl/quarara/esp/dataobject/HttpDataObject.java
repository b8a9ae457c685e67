/*
 * A DataObject that also carries the HTTP request and servlet context it was made with, so
 * adapters can read the remote user or context resources.
 */
package nl.quarara.esp.dataobject;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class HttpDataObject extends DataObject
{
	private HttpServletRequest request;
	private ServletContext context;

	public HttpDataObject(HttpServletRequest request, ServletContext context)
	{
		this.request = request;
		this.context = context;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public ServletContext getContext()
	{
		return context;
	}
}
