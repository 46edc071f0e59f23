/*
 * Creates one JAXBContext for the 1309 request and 1310 response types on first use and shares it;
 * each conversion takes a fresh Marshaller, since a JAXBContext may be shared between threads but
 * a Marshaller may not.
 */
package gov.va.med.imaging.mvi.proxy;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;

/**
 * One shared JAXB context for the MVI messages, which turns them into XML text.
 */
public class MVIjaxbContext 
{
	private static MVIjaxbContext handle = null;
	private final JAXBContext context;

	private MVIjaxbContext() throws JAXBException
	{
		context = JAXBContext.newInstance(PRPAIN201309UV02.class, PRPAIN201310UV02.class);
	}

	public static synchronized MVIjaxbContext getHandle() throws JAXBException
	{
		// If the constructor throws, handle stays null and the next call tries again.
		if (handle == null)
		{
			handle = new MVIjaxbContext();
		}
		return handle;
	}

	public String to1309XmlString(PRPAIN201309UV02 doc) throws JAXBException
	{
		return toXmlString(doc);
	}

	public String to1310XmlString(PRPAIN201310UV02 doc) throws JAXBException
	{
		return toXmlString(doc);
	}

	private String toXmlString(Object doc) throws JAXBException
	{
		StringWriter writer = new StringWriter();
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(doc, writer);
		return writer.toString();
	}
}
