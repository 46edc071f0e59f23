/*
 * Reads the first object of one java.beans XML file; callers cast it to the type they saved.
 */
package gov.va.med.imaging.datasource;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The saved configuration of a provider: java.beans XML in "<name>-<version>.config" in the
 * folder that the "vixconfig" environment variable names.
 */
public class ProviderConfiguration 
{
	private final String name;
	private final double version;

	public ProviderConfiguration(String name, double version)
	{
		this.name = name;
		this.version = version;
	}

	public Object loadConfiguration() throws IOException
	{
		// A version of 1.0 prints as "1.0", so MVIConfiguration becomes
		// MVIConfiguration-1.0.config; a missing file gives FileNotFoundException.
		File file = new File(System.getenv("vixconfig"), name + "-" + version + ".config");
		try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file)))
		{
			return decoder.readObject();
		}
	}
}
