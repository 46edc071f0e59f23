/*
 * Implements IMviGetCorrespondingIDServiceStub with no network call. getCorrespondingIDs first
 * rewrites the first patient identifier of the incoming PRPAIN201309UV02 request to the given root
 * and patientIcn. It then builds a PRPAIN201310UV02 response entirely from literal values and
 * returns it. The response nests a header, a receiver, a sender, an acknowledgement and a control
 * act process; that process holds one subject (registration event, patient, custodian, prior
 * registration) plus a query ack and an echoed query. Any exception in either phase is printed,
 * and the method then returns null. debug writes messages to standard output.
 */
package gov.va.med.imaging.mvi.proxy;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.httpclient.protocol.Protocol;
import org.hl7.v3.ActClassControlAct;
import org.hl7.v3.COCTMT090003UV01AssignedEntity;
import org.hl7.v3.CS;
import org.hl7.v3.CommunicationFunctionType;
import org.hl7.v3.EntityClassDevice;
import org.hl7.v3.II;
import org.hl7.v3.MCCIMT000300UV01Acknowledgement;
import org.hl7.v3.MCCIMT000300UV01Device;
import org.hl7.v3.MCCIMT000300UV01Receiver;
import org.hl7.v3.MCCIMT000300UV01Sender;
import org.hl7.v3.MCCIMT000300UV01TargetMessage;
import org.hl7.v3.MFMIMT700711UV01Custodian;
import org.hl7.v3.MFMIMT700711UV01PriorRegistration;
import org.hl7.v3.MFMIMT700711UV01QueryAck;
import org.hl7.v3.MFMIMT700711UV01ReplacementOf;
import org.hl7.v3.ObjectFactory;
import org.hl7.v3.PN;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01ControlActProcess;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01Subject1;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01Subject2;
import org.hl7.v3.PRPAMT201304UV02Patient;
import org.hl7.v3.PRPAMT201304UV02Person;
import org.hl7.v3.PRPAMT201307UV02ParameterList;
import org.hl7.v3.PRPAMT201307UV02PatientIdentifier;
import org.hl7.v3.PRPAMT201307UV02QueryByParameter;
import org.hl7.v3.ParticipationTargetSubject;
import org.hl7.v3.TS;
import org.hl7.v3.XActMoodIntentEvent;

/* 
 *   Mock implementation of the MviGetCorrespondingIDService WebService
 *   
 */

public class MviGetCorrespondingIDServiceStubTest implements IMviGetCorrespondingIDServiceStub
{
	/**
	 * Works in two phases: it mutates the caller's request, then assembles the response. No
	 * argument value flows into the returned object, so the same response comes back for any
	 * patientIcn or root.
	 */
	@Override
	public PRPAIN201310UV02 getCorrespondingIDs(Protocol sslProtocol, PRPAIN201309UV02 doc, String endPoint, String root, String patientIcn)
	{
		// Used only to wrap the person and the query in JAXBElement instances, because their
		// setters take wrapped elements rather than plain objects.
		ObjectFactory objFactory =
			new ObjectFactory();		
		
		try{
		
	        // Every step in this chain must be non-null. Otherwise the exception is caught below
	        // and the caller gets null.
	        List<PRPAMT201307UV02PatientIdentifier> patientIdentifiers = 
	        doc.getControlActProcess().getQueryByParameter().getValue().getParameterList().getPatientIdentifier();
    	
    	    // Only the first identifier and its first II are edited; any later entries stay as
    	    // they were. An empty list throws IndexOutOfBoundsException here, which the catch
    	    // turns into a null result.
    	    PRPAMT201307UV02PatientIdentifier reqpatientIdentifier = patientIdentifiers.get(0);
    	    II pid = reqpatientIdentifier.getValue().get(0);
    	    // This changes the caller's own request object, so the caller sees the new root and
    	    // extension after the call returns.
    	    pid.setRoot(root);
    	    // Java string concatenation appends the suffix. For example, patientIcn "123V456"
    	    // becomes "123V456^NI^200M^USVHA", and a null patientIcn becomes "null^NI^200M^USVHA".
    	    pid.setExtension(patientIcn +"^NI^200M^USVHA");
    	
			// Message header fields come next: id, creation time, interaction id, processing codes
			// and accept-ack code, all fixed literals.
			PRPAIN201310UV02 outboundXML = new PRPAIN201310UV02();
			II id = new II();
			id.setRoot("2.16.840.1.113883.4.349");
			id.setExtension("WS0123456789");
			outboundXML.setId(id);
			
			TS creationTime = new TS();
			creationTime.setValue("20070810140900");
			outboundXML.setCreationTime(creationTime);
			
			II interactionId = new II();
			interactionId.setRoot("2.16.840.1.113883.1.6");
			outboundXML.setInteractionId(interactionId);
			
			CS processingCode = new CS();
			processingCode.setCode("T");
			outboundXML.setProcessingCode(processingCode);
			
			CS processingModeCode = new CS();
			processingModeCode.setCode("T");
			outboundXML.setProcessingModeCode(processingModeCode);
			
			CS acceptAckCode = new CS();
			acceptAckCode.setCode("NE");
			outboundXML.setAcceptAckCode(acceptAckCode);
			
			// Receivers go into a list (getReceiver().add), while the sender at setSender is a
			// single value. Both devices use the DEV class code and the INSTANCE determiner.
			MCCIMT000300UV01Receiver rcv = new MCCIMT000300UV01Receiver();
			MCCIMT000300UV01Device rcvDevice = new MCCIMT000300UV01Device();
			II rcvDevId = new II();
			rcvDevId.setRoot("PSIM_TOOLS");
			rcvDevId.setExtension("200ESR");
			rcvDevice.setClassCode(EntityClassDevice.DEV);
			rcvDevice.setDeterminerCode("INSTANCE");
			rcvDevice.getId().add(rcvDevId);
			rcv.setTypeCode(CommunicationFunctionType.RCV);
			rcv.setDevice(rcvDevice);
			outboundXML.getReceiver().add(rcv);
			
			MCCIMT000300UV01Sender snd = new MCCIMT000300UV01Sender();
			MCCIMT000300UV01Device sndDevice = new MCCIMT000300UV01Device();
			II sndDevId = new II();
			sndDevId.setRoot("2.16.840.1.114350.4.349");
			sndDevId.setExtension("200M");
			sndDevice.setClassCode(EntityClassDevice.DEV);
			sndDevice.setDeterminerCode("INSTANCE");
			sndDevice.getId().add(sndDevId);
			snd.setDevice(sndDevice);
			snd.setTypeCode(CommunicationFunctionType.SND);
			outboundXML.setSender(snd);
			
			// One acknowledgement with type code AA is added, pointing at a target message by root
			// and extension.
			MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
			MCCIMT000300UV01TargetMessage targetMessage = new MCCIMT000300UV01TargetMessage();
			CS typeCode = new CS();
			II targetMessageId = new II();
			targetMessageId.setRoot("2.16.840.1.113883.4.349");
			targetMessageId.setExtension("MCID-12345");
			targetMessage.setId(targetMessageId);
			typeCode.setCode("AA");
			acknowledgement.setTypeCode(typeCode);
			acknowledgement.setTargetMessage(targetMessage);
			outboundXML.getAcknowledgement().add(acknowledgement);
			
			// The control act process is filled piecewise. The code built just below is attached
			// near the end with setCode, and queryByParameter is wrapped and set only after the
			// subject and query ack.
			PRPAIN201310UV02MFMIMT700711UV01ControlActProcess controlActProcess =
					new PRPAIN201310UV02MFMIMT700711UV01ControlActProcess();
			CS code = new CS();
		    PRPAMT201307UV02QueryByParameter queryByParameter = new PRPAMT201307UV02QueryByParameter();
			II queryId = new II();
			CS queryByParamStatusCode = new CS();
			CS queryByParamResponsePriorityCode = new CS();
			PRPAMT201307UV02ParameterList parameterList = new PRPAMT201307UV02ParameterList();
			PRPAMT201307UV02PatientIdentifier patientIdentifier = new PRPAMT201307UV02PatientIdentifier();
			II patientIdValue = new II();
			code.setCode("PRPA_TE201310UV02");
			queryId.setRoot("1.2.840.114350.1.13.99999.4567.34");
			queryId.setExtension("33452");
			queryByParamStatusCode.setCode("new");
			queryByParamResponsePriorityCode.setCode("1");
			patientIdValue.setRoot("2.16.840.1.113883.4.349");
			// The echoed query carries this fixed extension. It does not use patientIcn or the pid
			// that was edited above.
			patientIdValue.setExtension("1001179876V510099^NI^200M^USVHA");
			patientIdentifier.getValue().add(patientIdValue);
			patientIdentifier.setSemanticsText("Patient.Id");
			parameterList.getPatientIdentifier().add(patientIdentifier);
			queryByParameter.setStatusCode(queryByParamStatusCode);
			queryByParameter.setQueryId(queryId);
			queryByParameter.setResponsePriorityCode(queryByParamResponsePriorityCode);
			queryByParameter.setParameterList(parameterList);
			
			// The subject nesting runs subject, then registrationEvent, then subject1, then
			// patient. registrationEvent is attached to subject only after its custodian and
			// replacementOf are set.
			PRPAIN201310UV02MFMIMT700711UV01Subject1 subject = new PRPAIN201310UV02MFMIMT700711UV01Subject1();
			PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent registrationEvent = new PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent();
			II subjectId = new II();
			subjectId.getNullFlavor().add("NA");
			registrationEvent.getId().add(subjectId);
			CS statusCode = new CS();
			statusCode.setCode("active");
			registrationEvent.setStatusCode(statusCode);
			registrationEvent.getMoodCode().add("EVN");
			registrationEvent.getClassCode().add("REG"); 
			
			PRPAIN201310UV02MFMIMT700711UV01Subject2 subject1 =
				new PRPAIN201310UV02MFMIMT700711UV01Subject2();			
			PRPAMT201304UV02Patient patient = new PRPAMT201304UV02Patient();
			patient.getClassCode().add("PAT");
			
			// Five ids are added in this order. patientId1 and patientId5 share a root but differ
			// in extension, so a reader of the list must not treat the root alone as unique.
			II patientId1 = new II();
			patientId1.setRoot("2.16.840.1.113883.3.364");
			patientId1.setExtension("987654222-002^NI^200DOD^USDOD^A");
			II patientId2 = new II();
			patientId2.setRoot("2.16.840.1.113883.3.349");
			patientId2.setExtension("10121^NI^200M^USVHA^A");
			II patientId3 = new II();
			patientId3.setRoot("2.16.840.1.113883.3.333");
			patientId3.setExtension("987654222-002^PI^200CORP^USVBA^A");
			II patientId4 = new II();
			patientId4.setRoot("2.16.840.1.113883.3.365");
			patientId4.setExtension("987654222-002^NI^200BOSS^USNCA^A"); 
			II patientId5 = new II();
			patientId5.setRoot("2.16.840.1.113883.3.364");
			patientId5.setExtension("987654222-001^NI^200DOD^USDOD^A");
			patient.getId().add(patientId1);
			patient.getId().add(patientId2);
			patient.getId().add(patientId3);
			patient.getId().add(patientId4);
			patient.getId().add(patientId5);

			// This status code is attached to the patient only after the person element has been
			// set.
			CS patientstatusCode = new CS();
			patientstatusCode.setCode("active");
			
			PRPAMT201304UV02Person patientPerson = new PRPAMT201304UV02Person();
			patientPerson.getClassCode().add("PSN");
			patientPerson.setDeterminerCode("INSTANCE");
			// The person carries both a null flavor of NA and an empty PN name; nothing fills the
			// name parts.
			patientPerson.getNullFlavor().add("NA");
			PN patientName = new PN();
			patientPerson.getName().add(patientName);
			
			// setPatientPerson takes a JAXBElement, so the person goes through the ObjectFactory
			// method for the patient's patientPerson element.
			JAXBElement<PRPAMT201304UV02Person> patientPersonElement =
				objFactory.createPRPAMT201304UV02PatientPatientPerson(patientPerson);
			patient.setPatientPerson(patientPersonElement);
			patient.setStatusCode(patientstatusCode);
			
			subject1.setPatient(patient);
			subject1.setTypeCode(ParticipationTargetSubject.SBJ);
			registrationEvent.setSubject1(subject1);
		 
			// The custodian holds one assigned entity with class code ASSIGNED and a single id
			// that has a root but no extension.
			MFMIMT700711UV01Custodian custodian = new MFMIMT700711UV01Custodian();
			custodian.getTypeCode().add("CST");
			COCTMT090003UV01AssignedEntity assignedEntity = new COCTMT090003UV01AssignedEntity();
			assignedEntity.setClassCode("ASSIGNED");
			II assignedId = new II();
			assignedId.setRoot("2.16.840.1.1138883.4.349");
			assignedEntity.getId().add(assignedId);
			custodian.setAssignedEntity(assignedEntity);
			registrationEvent.setCustodian(custodian);
	
	        
			// The prior registration lists two ids. priorRegId2 has the same root and extension as
			// patientId3 above.
			MFMIMT700711UV01ReplacementOf replacementOf = new MFMIMT700711UV01ReplacementOf();
			MFMIMT700711UV01PriorRegistration priorRegistration = new MFMIMT700711UV01PriorRegistration();
			priorRegistration.getClassCode().add("REG");
			priorRegistration.getMoodCode().add("EVN");
			II priorRegId1 = new II();
			priorRegId1.setRoot("2.16.840.1.113883.3.349");
			priorRegId1.setExtension("5184^PI^200BRLS^USVHA^A");
			II priorRegId2 = new II();
			priorRegId2.setRoot("2.16.840.1.113883.3.333");
			priorRegId2.setExtension("987654222-002^PI^200CORP^USVBA^A");
			priorRegistration.getId().add(priorRegId1);
			priorRegistration.getId().add(priorRegId2);
			replacementOf.setPriorRegistration(priorRegistration);
			replacementOf.getTypeCode().add("RPLC");
			registrationEvent.getReplacementOf().add(replacementOf);
			subject.setRegistrationEvent(registrationEvent);
			subject.getTypeCode().add("SUBJ");
			controlActProcess.getSubject().add(subject);
	
			// The query ack id repeats the queryId root and extension set on queryByParameter, and
			// its response code is OK.
			MFMIMT700711UV01QueryAck queryAck = new MFMIMT700711UV01QueryAck();
			II queryAckId = new II();
			queryAckId.setRoot("1.2.840.114350.1.13.99999.4567.34");
			queryAckId.setExtension("33452");
			queryAck.setQueryId(queryAckId);
			CS queryResponseCode = new CS();
			queryResponseCode.setCode("OK");
			queryAck.setQueryResponseCode(queryResponseCode);
			controlActProcess.setQueryAck(queryAck);
			controlActProcess.setClassCode(ActClassControlAct.CACT);
			controlActProcess.setMoodCode(XActMoodIntentEvent.EVN);
			controlActProcess.setCode(code);
			
			// The query is wrapped with the factory method named for the request message's control
			// act, so the element's name is whatever that factory method assigns.
			JAXBElement<PRPAMT201307UV02QueryByParameter> queryByParameterElement = objFactory.createPRPAIN201309UV02QUQIMT021001UV01ControlActProcessQueryByParameter(queryByParameter);
			controlActProcess.setQueryByParameter(queryByParameterElement);
			
			outboundXML.setControlActProcess(controlActProcess);
			return outboundXML;
		}catch(Exception ex)
		{
			// Prints the trace to standard error and falls through to the null return; no
			// exception reaches the caller.
			ex.printStackTrace();
		}
		
		return null;
	}

	@Override
	public void debug(String msg) {
		// Messages go straight to standard output with no level or filtering.
		System.out.println(msg);
		
	}
	
}
