/*
 * A plain bean, so java.beans XML decoding can create and fill it; the value is an ordinary
 * String.
 */
package gov.va.med.imaging.cm.configuration;

/**
 * A password held in the configuration; getValue() gives it as plain text.
 */
public class ConfigurationPassword 
{
	private String value;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
