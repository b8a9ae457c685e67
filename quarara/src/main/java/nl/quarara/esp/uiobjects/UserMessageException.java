/*
 * Carries the text code it was made with as its message.
 */
package nl.quarara.esp.uiobjects;

public class UserMessageException extends Exception
{
	public UserMessageException(String textCode)
	{
		super(textCode);
	}
}
