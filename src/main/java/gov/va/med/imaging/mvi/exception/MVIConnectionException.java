/*
 * Exception raised by the corresponding-ID lookup for SOAP, URL and response errors; each
 * constructor just passes its message and cause up to ConnectionException.
 */
package gov.va.med.imaging.mvi.exception;

import gov.va.med.imaging.core.interfaces.exceptions.ConnectionException;

public class MVIConnectionException extends ConnectionException 
{
	
	private static final long serialVersionUID = 1L;
	
	public MVIConnectionException() 
    {
       super();
    }
	
	public MVIConnectionException(String message) 
    {
        super(message);
    }

    public MVIConnectionException(Throwable cause) 
    {
       super(cause);
    }

    public MVIConnectionException(String message, Throwable cause) 
    {
       super(message, cause);
    }
}
