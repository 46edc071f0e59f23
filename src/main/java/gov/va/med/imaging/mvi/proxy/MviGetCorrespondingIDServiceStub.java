/*
 * Performs the SOAP call. It writes the ICN into the request's first patient identifier as
 * ICN^NI^200M^USVHA under the given root, builds a JAX-WS client from a WSDL file in the folder
 * named by the vixconfig environment variable, points it at the given endpoint and TLS socket
 * factory, and returns the 1310 response. The request document is changed in place before sending.
 * Only MalformedURLException and SOAPFaultException become MVIConnectionException; other runtime
 * errors propagate unchanged.
 */
package gov.va.med.imaging.mvi.proxy;

import gov.va.med.imaging.cm.configuration.MVIConfiguration;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.mvi.exception.MVIConnectionException;
import gov.va.oit.oed.vaww.VAIdM;
import gov.va.oit.oed.vaww.VAIdMPort;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.SOAPFaultException;

import com.sun.xml.ws.developer.JAXWSProperties;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hl7.v3.II;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;
import org.hl7.v3.PRPAMT201307UV02PatientIdentifier;

public class MviGetCorrespondingIDServiceStub implements IMviGetCorrespondingIDServiceStub 
{
	private static final Logger logger = LogManager.getLogger(MviGetCorrespondingIDServiceStub.class);
	private static final QName SERVICE_NAME = new QName("http://vaww.oed.oit.va.gov", "VAIdM");

	public MviGetCorrespondingIDServiceStub(MVIConfiguration config)
	{
		
	}
	
	@Override
	public PRPAIN201310UV02 getCorrespondingIDs(Protocol sslProtocol, PRPAIN201309UV02 doc, String endPoint, String root, String patientIcn) throws MVIConnectionException
	{
		logger.debug("Getting patientIdentifier object in the request...");
		PRPAMT201307UV02PatientIdentifier patientIdentifier = 
				doc.getControlActProcess().getQueryByParameter().getValue().getParameterList().getPatientIdentifier().get(0);

		logger.debug("setting patientIdentifier value = "+patientIcn+"^NI^200M^USVHA in the request...");
		II id = patientIdentifier.getValue().get(0);
		id.setRoot(root);
		id.setExtension(patientIcn+"^NI^200M^USVHA");
		try 
		{
			String vixConfigFolder = System.getenv("vixconfig");
			String wsdlLocation = "file:///" + vixConfigFolder + "/idmHl7v3.wsdl"; 
			logger.debug("creating VAIdM service for " + endPoint);
			VAIdM stub = new VAIdM(new URL(wsdlLocation), SERVICE_NAME);		
			logger.debug("creating VAIdMPort");
			// The endpoint address and socket factory go into the port's request context before
			// the call. The cast requires the protocol's socket factory to be a
			// ProtocolRegistration.SecureSocketFactory, and a ClassCastException is not caught
			// here.
			VAIdMPort port = stub.getVAIdMPort();
			((BindingProvider)port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endPoint);
			((BindingProvider)port).getRequestContext().put(JAXWSProperties.SSL_SOCKET_FACTORY, ((ProtocolRegistration.SecureSocketFactory)sslProtocol.getSocketFactory()).getSslSocketFactory());
			logger.debug("Invoking prpaIN201309UV02...");
			PRPAIN201310UV02 responseDoc = port.prpaIN201309UV02(doc);
			logger.debug("prpaIN201309UV02.result="+responseDoc);
			
			return responseDoc; 
		}
		catch (MalformedURLException e) 
		{
			logger.error(e.getMessage()); 
			throw new MVIConnectionException(e.getMessage());
		} 
		catch (SOAPFaultException e) 
		{
			logger.error(e.getMessage());
			throw new MVIConnectionException(e.getMessage());
		}
	}
	
	@Override
	public void debug(String msg)
	{
		logger.debug(msg);
	}
}
