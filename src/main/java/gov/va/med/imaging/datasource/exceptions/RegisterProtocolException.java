/*
 * A checked exception always built with both a message and its cause, so the failing step stays in
 * the chain.
 */
package gov.va.med.imaging.datasource.exceptions;

/**
 * Raised when a virtual protocol handler cannot be registered.
 */
public class RegisterProtocolException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public RegisterProtocolException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
