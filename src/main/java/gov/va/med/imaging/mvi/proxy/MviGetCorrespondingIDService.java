/*
 * Looks up a patient's corresponding identifiers by ICN and reduces the answer either to the
 * comma-joined values of identifiers tagged ^NI^200DOD^USDOD or to a list of facility^type
 * treating-site strings. Both public lookups call getCorrespondingIds, which stamps the configured
 * 1309 request with a fresh id, sender and time and hands it to the stub with the endpoint and the
 * https handler registered at construction. The configuration is held in a static field shared by
 * all instances and rewritten by every constructor. Failures in the two lookups surface as
 * MVIConnectionException with a code^text message built by getUnderstandableError.
 */
package gov.va.med.imaging.mvi.proxy;

import gov.va.med.imaging.cm.configuration.MVIConfiguration;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.datasource.ProviderConfiguration;
import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;
import gov.va.med.imaging.mvi.exception.MVIConnectionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.hl7.v3.II;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;
import org.hl7.v3.PRPAMT201304UV02Patient;
import org.hl7.v3.TS;

public class MviGetCorrespondingIDService 
{
	private static final String MVIPROTOCOL = "mvis";
	private static final String INTERNAL_ERROR_CODE = "500";
	private static final String BAD_REQUEST_CODE = "400";
	private static final String SERVICE_UNAVAILABLE_CODE = "503";
	/**
	 * Shared by every instance: set lazily by getConfiguration and overwritten by each
	 * constructor, so getCorrespondingIds in every instance uses the configuration of the most
	 * recently built one.
	 */
	private static MVIConfiguration mviStaticConfig = null;
	/**
	 * Maps an upper-cased acknowledgement text to a ready code^message string; the code inside the
	 * value wins over the default code passed to getUnderstandableError.
	 */
	private HashMap<String,String> mviErrors;
	private IMviGetCorrespondingIDServiceStub stub;
	private ProtocolRegistration protocolReg; 
	
	public MviGetCorrespondingIDService() throws RegisterProtocolException 
	{
		// getConfiguration runs twice here; the second call returns the configuration cached by
		// the first.
		this(new MviGetCorrespondingIDServiceStub(getConfiguration()), getConfiguration());
	}
	
	public MviGetCorrespondingIDService(MVIConfiguration mviConfig) throws RegisterProtocolException 
	{
		this(new MviGetCorrespondingIDServiceStub(mviConfig), mviConfig);
	}
	
	public MviGetCorrespondingIDService(IMviGetCorrespondingIDServiceStub stub) throws RegisterProtocolException 
	{
		this(stub, getConfiguration());
	}
	
	public MviGetCorrespondingIDService(IMviGetCorrespondingIDServiceStub stub, MVIConfiguration mviConfig) throws RegisterProtocolException 
	{
		mviStaticConfig = mviConfig;
		this.stub = stub;
		this.mviErrors = new HashMap<String, String>();
		this.mviErrors.put("MVI[S]:INVALID REQUEST", "400^Invalid Request or Invalid Patient Identifier");
		this.mviErrors.put("INVALID VPID CHECKDIGIT", "400^Invalid Patient Identifier");
		this.mviErrors.put("CANNOT OPEN CONNECTION", "500^Cannot open connection - MVI Database unavailable/down");
		this.mviErrors.put("INTERNAL ERROR", "503^Internal Error - MVI Service unavailable/down");
		this.protocolReg = new ProtocolRegistration(MVIPROTOCOL); 
		// Registration happens during construction, so a non-numeric port fails here rather than
		// on the first lookup.
		validateProtocolRegistration(MVIPROTOCOL, mviStaticConfig);
	}
	
	/**
	 * Registers the secure virtual protocol with the configured host, port and key and trust
	 * stores only when no handler is registered yet; the class-level lock keeps two instances
	 * built at the same time from both registering. parseInt throws NumberFormatException for a
	 * non-numeric port before any registration.
	 */
	public void validateProtocolRegistration(String virtualProtocol, MVIConfiguration config) throws RegisterProtocolException 
	{
		synchronized(ProtocolRegistration.class)
		{
			String targetEndpointPort = config.getTargetEndPointPort();
			int port = Integer.parseInt(targetEndpointPort);
			if (!this.protocolReg.isProtocolHandlerRegistered())
			{			
					this.protocolReg.registerSecureVirtualProtocol(config.getTargetEndPointHost(), port, config.getKeystoreUrl(), config.getKeystorePwd().getValue(), config.getTruststoreUrl(), config.getTruststorePwd().getValue());
			}
		}
	}
	
	/**
	 * Returns the first ^-field of every identifier not marked "H" that contains ^NI^200DOD^USDOD,
	 * joined by commas in response order, or "" when none match. Example: ids
	 * "111^NI^200DOD^USDOD^A" and "222^NI^200DOD^USDOD" give "111,222".
	 */
	public String getEdipi(String patientIcn) throws MVIConnectionException
	{
		String edipi = "";
		try
		{
			PRPAIN201310UV02 responseDoc = getCorrespondingIds(patientIcn); 
			String errMsg = getAcknowledgmentError(responseDoc);
			if (errMsg != null)
			{
				edipi = null;
				errMsg = getUnderstandableError(BAD_REQUEST_CODE, errMsg);
				stub.debug(errMsg);
				// The catch below catches this too, but its code^text message passes
				// getUnderstandableError unchanged, so callers still see code 400.
				throw new MVIConnectionException(errMsg);
			}

			// Only the first subject of the control act is read; a missing element throws and is
			// reported under code 500.
			PRPAMT201304UV02Patient patient = 
					responseDoc.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();

			for (int i = 0; i < patient.getId().size(); i++)
			{
				II patientId = patient.getId().get(i);
				stub.debug("patientId extension: "+patientId.getExtension());
				String extensionParse[] = patientId.getExtension().split("\\^");
				// identifiers with status "H" in the fifth field are skipped
				if ((extensionParse.length > 4) && (extensionParse[4].equals("H"))) 
				{
					continue;
				}
				if (patientId.getExtension().contains("^NI^200DOD^USDOD"))
				{
					String edipiParse[] = patientId.getExtension().split("\\^");
					edipi = edipi.isEmpty() ? edipiParse[0] : edipi +","+edipiParse[0];
				}
			}
			return edipi;
		} catch (Exception ex) 
		{
			edipi = null;
			// Example: a failed getCorrespondingIds arrives as "Unable to get Corresponding IDs"
			// and becomes "500^Unable to get Corresponding IDs"; an exception with no message
			// becomes "500^Unknown error".
			String errMsg = getUnderstandableError(INTERNAL_ERROR_CODE, ex.getMessage());
			stub.debug(errMsg);
			throw new MVIConnectionException(errMsg);
		} 
	}
	
	/**
	 * Collects the third and fourth ^-fields of each identifier not marked "H" as distinct
	 * "facility^type" strings in first-seen order; identifiers with fewer than three fields are
	 * ignored, so an empty list means none qualified. Example: "1008^PI^500^USVHA^A" yields
	 * "500^USVHA", and "1008^PI^500" yields "500^".
	 */
	public List<String>  getTreatingSites(String patientIcn) throws MVIConnectionException
	{
		List<String> sites = new ArrayList<String>();
		try 
		{
			PRPAIN201310UV02 responseDoc = getCorrespondingIds(patientIcn);
			String errMsg = getAcknowledgmentError(responseDoc);
			if (errMsg != null)
			{
				errMsg = getUnderstandableError(BAD_REQUEST_CODE, errMsg);
				stub.debug(errMsg);
				throw new MVIConnectionException(errMsg);
			}
			PRPAMT201304UV02Patient patient = 
					responseDoc.getControlActProcess().getSubject().get(0).getRegistrationEvent().getSubject1().getPatient();

			for (int i = 0; i < patient.getId().size(); i++)
			{
				II patientId = patient.getId().get(i);
				String extension = patientId.getExtension();
				stub.debug("patientId extension: "+extension);
				String extensionParse[] = extension.split("\\^");
				// identifiers with status "H" in the fifth field are skipped
				if ((extensionParse.length > 4) && (extensionParse[4].equals("H"))) 
				{
					continue;
				}
				if (extensionParse.length > 2)
				{
					String facility = extensionParse[2];
					String facilityType = "";
					if (extensionParse.length > 3)
					{
						facilityType = extensionParse[3];
					}
					// Repeats are dropped by a linear contains check, which keeps first-seen
					// order.
					if (!sites.contains(facility+"^"+facilityType))
					{
						sites.add(facility+"^"+facilityType);
					}
				}
			}
			return sites;
		} catch (Exception ex) 
		{
			// Same code^text mapping as in getEdipi.
			String errMsg = getUnderstandableError(INTERNAL_ERROR_CODE, ex.getMessage());
			stub.debug(errMsg);
			throw new MVIConnectionException(errMsg);
		} 
	}
	
	/**
	 * Builds and sends one request. Any failure, including the stub's own MVIConnectionException,
	 * is replaced by a fixed message, and the original text goes only to debug.
	 */
	public PRPAIN201310UV02 getCorrespondingIds(String patientIcn) throws MVIConnectionException 
	{		
		PRPAIN201310UV02 responseDoc = null;
		try
		{
			stub.debug("Get 1309 request from config");
			PRPAIN201309UV02 doc = mviStaticConfig.get1309Request();

			stub.debug("Personlize therequest");
			// Changes this lookup's own copy of the configured request.
			personalizeRequest(doc,mviStaticConfig.getSenderId());

			MVIjaxbContext context = MVIjaxbContext.getHandle();
			String xmlString = context.to1309XmlString(doc);
			stub.debug(xmlString);

			String endPoint = mviStaticConfig.getTargetEndPointHttpProtocol()+"://"+mviStaticConfig.getTargetEndPointHost()+":"+mviStaticConfig.getTargetEndPointPort()+"/"+mviStaticConfig.getTargetEndPointPath();
			stub.debug("Send Soap Endpoint: "+endPoint);
			// The https handler comes from the registration done at construction; the stub takes
			// its TLS socket factory from it.
			responseDoc = stub.getCorrespondingIDs(protocolReg.getHttpsProtocolHandler(), doc, endPoint, mviStaticConfig.getRoot(), patientIcn);

			xmlString = context.to1310XmlString(responseDoc);
			stub.debug(xmlString);
			return responseDoc;
		}
		catch (Exception ex)
		{
			stub.debug(ex.getMessage());
			throw new MVIConnectionException("Unable to get Corresponding IDs");
		}
	}
	
	/**
	 * Stamps the request with a random UUID id, puts the configured sender id on the first sender
	 * device id, and sets the creation time to the current local time as a fourteen-digit
	 * yyyyMMddHHmmss value. A new SimpleDateFormat per call avoids sharing that non-thread-safe
	 * class.
	 */
	private void personalizeRequest(PRPAIN201309UV02 doc, String senderId)
	{
		II requestIdInstance = doc.getId();
		requestIdInstance.setExtension(UUID.randomUUID().toString());
				
		II senderIdInstance = doc.getSender().getDevice().getId().get(0);
		senderIdInstance.setExtension(senderId);
		
		TS creationTimeInstance = doc.getCreationTime();
		Date date= Calendar.getInstance().getTime();
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = dateFormat.format(date);
		creationTimeInstance.setValue(strDate);
	}
	
	/**
	 * Returns null only when the first acknowledgement's type code is "AA"; otherwise returns the
	 * text of its first detail. Missing parts become fixed messages instead of exceptions: a null
	 * link gives "Invalid Acknowledgement response", and an empty list's IndexOutOfBoundsException
	 * falls to the last catch, giving "Unexpected Acknowledgement response".
	 */
	private String getAcknowledgmentError(PRPAIN201310UV02 responseDoc)
	{
		try
		{
			if (responseDoc.getAcknowledgement().get(0).getTypeCode().getCode().equals("AA"))
			{
				return null;
			}
			
			return responseDoc.getAcknowledgement().get(0).getAcknowledgementDetail().get(0).getText();
		}
		catch (NullPointerException npe)
		{
			stub.debug(npe.getMessage());
			return "Invalid Acknowledgement response";
		}
		catch (IllegalArgumentException iarg)
		{
			stub.debug(iarg.getMessage());
			return "Invalid Acknowledgement argument";
		}
		catch (Exception ex)
		{
			stub.debug(ex.getMessage());
			return "Unexpected Acknowledgement response";
		}
	}
	
	/**
	 * Example: ("400", "invalid vpid checkdigit") is matched in upper case and gives "400^Invalid
	 * Patient Identifier"; ("400", "Internal Error") gives the stored "503^..." string; ("400",
	 * "Timeout") gives "400^Timeout".
	 */
	private String getUnderstandableError(String defaultErorCode, String ackError)
	{
		if (ackError == null) // an exception or acknowledgement detail without a message
		{
			return defaultErorCode+"^Unknown error";
		}
		String errParse[] = ackError.split("\\^");
		if (errParse.length > 1) // already in understandable format (errCode^errMessage)
		{
			return ackError;
		}
		if (this.mviErrors.get(ackError.toUpperCase()) != null)
		{
			return mviErrors.get(ackError.toUpperCase());
		}
		return defaultErorCode+"^"+ackError;
	}

    /**
     * Attempt to retrieve the static configuration for the MVIService
     * If the configuration cannot be retrieved an UncheckedIOException is thrown
     */
    private static synchronized MVIConfiguration getConfiguration()
    {
        // Loaded once and then cached; the method-level lock makes concurrent first calls load
        // only once.
        if(mviStaticConfig == null)
        {
            ProviderConfiguration providerConfiguration = new ProviderConfiguration("MVIConfiguration", 1.0);
            try
            {
                mviStaticConfig = (MVIConfiguration) providerConfiguration.loadConfiguration();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Unable to load the MVI configuration", e);
            }
        }
        return mviStaticConfig;
    }

}
