/*
 * A bean of MVI settings that java.beans XML decoding fills through its setters; nothing here
 * checks a value, so a bad one fails only where it is used. The endpoint is kept as four strings
 * (protocol, host, port, path), and the key and trust stores as URLs with ConfigurationPassword
 * beans for their passwords.
 */
package gov.va.med.imaging.cm.configuration;

import java.io.File;

import javax.xml.bind.JAXB;

import org.hl7.v3.PRPAIN201309UV02;

/**
 * The MVI service settings, saved as java.beans XML (see ProviderConfiguration). The 1309 request
 * is read from PRPA_IN201309UV02.xml in the "vixconfig" folder.
 */
public class MVIConfiguration 
{
	private String targetEndPointHttpProtocol;
	private String targetEndPointHost;
	/**
	 * Text, not a number: in badSettingsFailInTheConstructor a value of "port" makes the service
	 * constructor throw NumberFormatException.
	 */
	private String targetEndPointPort;
	private String targetEndPointPath;
	private String root;
	private String senderId;
	/**
	 * Opened with new URL(...) in the HTTPS test, so it needs a scheme such as file:.
	 */
	private String keystoreUrl;
	private ConfigurationPassword keystorePwd;
	private String truststoreUrl;
	private ConfigurationPassword truststorePwd;

	public String getTargetEndPointHttpProtocol()
	{
		return targetEndPointHttpProtocol;
	}

	public void setTargetEndPointHttpProtocol(String targetEndPointHttpProtocol)
	{
		this.targetEndPointHttpProtocol = targetEndPointHttpProtocol;
	}

	public String getTargetEndPointHost()
	{
		return targetEndPointHost;
	}

	public void setTargetEndPointHost(String targetEndPointHost)
	{
		this.targetEndPointHost = targetEndPointHost;
	}

	public String getTargetEndPointPort()
	{
		return targetEndPointPort;
	}

	public void setTargetEndPointPort(String targetEndPointPort)
	{
		this.targetEndPointPort = targetEndPointPort;
	}

	public String getTargetEndPointPath()
	{
		return targetEndPointPath;
	}

	public void setTargetEndPointPath(String targetEndPointPath)
	{
		this.targetEndPointPath = targetEndPointPath;
	}

	public String getRoot()
	{
		return root;
	}

	public void setRoot(String root)
	{
		this.root = root;
	}

	public String getSenderId()
	{
		return senderId;
	}

	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}

	public String getKeystoreUrl()
	{
		return keystoreUrl;
	}

	public void setKeystoreUrl(String keystoreUrl)
	{
		this.keystoreUrl = keystoreUrl;
	}

	public ConfigurationPassword getKeystorePwd()
	{
		return keystorePwd;
	}

	public void setKeystorePwd(ConfigurationPassword keystorePwd)
	{
		this.keystorePwd = keystorePwd;
	}

	public String getTruststoreUrl()
	{
		return truststoreUrl;
	}

	public void setTruststoreUrl(String truststoreUrl)
	{
		this.truststoreUrl = truststoreUrl;
	}

	public ConfigurationPassword getTruststorePwd()
	{
		return truststorePwd;
	}

	public void setTruststorePwd(ConfigurationPassword truststorePwd)
	{
		this.truststorePwd = truststorePwd;
	}

	/**
	 * Returns a new request object on every call, so that each lookup personalises its own.
	 */
	public PRPAIN201309UV02 get1309Request()
	{
		// The file is parsed again on every call, so edits take effect at the next lookup; if
		// vixconfig is unset, getenv gives null and File resolves the name against the working
		// directory, and a missing or unreadable file makes JAXB.unmarshal throw
		// DataBindingException.
		return JAXB.unmarshal(new File(System.getenv("vixconfig"), "PRPA_IN201309UV02.xml"), PRPAIN201309UV02.class);
	}
}
