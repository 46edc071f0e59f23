/*
 * Contract for sending a prepared HL7 v3 1309 query to an endpoint over a given SSL protocol and
 * getting back the 1310 response, plus a sink for debug text.
 */
package gov.va.med.imaging.mvi.proxy;

import gov.va.med.imaging.mvi.exception.MVIConnectionException;

import org.apache.commons.httpclient.protocol.Protocol;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;

public interface IMviGetCorrespondingIDServiceStub {
		
	public PRPAIN201310UV02 getCorrespondingIDs(Protocol sslProtocol, PRPAIN201309UV02 doc, String endPoint, String root, String patientIcn) throws MVIConnectionException;
	
	public void debug(String msg); 
}
