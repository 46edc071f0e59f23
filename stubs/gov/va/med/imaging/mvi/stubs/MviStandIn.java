/*
 * Stand-in for the MVI identity service, which can't be had here: a SOAP service on loopback that
 * answers each PRPA_IN201309UV02 from a patients data file. It is not part of the library.
 */
package gov.va.med.imaging.mvi.stubs;

import gov.va.oit.oed.vaww.VAIdM;
import gov.va.oit.oed.vaww.VAIdMPort;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;

import org.hl7.v3.CS;
import org.hl7.v3.II;
import org.hl7.v3.MCCIMT000300UV01Acknowledgement;
import org.hl7.v3.MCCIMT000300UV01AcknowledgementDetail;
import org.hl7.v3.MCCIMT000300UV01TargetMessage;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01ControlActProcess;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01Subject1;
import org.hl7.v3.PRPAIN201310UV02MFMIMT700711UV01Subject2;
import org.hl7.v3.PRPAMT201304UV02Patient;

@WebService(endpointInterface = "gov.va.oit.oed.vaww.VAIdMPort", serviceName = "VAIdM", portName = "VAIdMPort", targetNamespace = "http://vaww.oed.oit.va.gov")
public class MviStandIn implements VAIdMPort
{
	private final Map<String, List<II>> patients = new HashMap<String, List<II>>();

	/**
	 * Each line of the file is "<icn> <root> <extension>": one identifier of that patient.
	 */
	public MviStandIn(Path patientsFile) throws IOException
	{
		for (String line : Files.readAllLines(patientsFile))
		{
			String fields[] = line.trim().split("\\s+");
			if (fields.length == 3)
			{
				II id = new II();
				id.setRoot(fields[1]);
				id.setExtension(fields[2]);
				patients.computeIfAbsent(fields[0], icn -> new ArrayList<II>()).add(id);
			}
		}
	}

	/**
	 * Answers "AA" with the patient's identifiers when the request's first patient identifier
	 * ("<icn>^NI^200M^USVHA") names a patient in the file, and "AE" with "MVI[S]:INVALID REQUEST"
	 * otherwise.
	 */
	@Override
	public PRPAIN201310UV02 prpaIN201309UV02(PRPAIN201309UV02 request)
	{
		String extension = request.getControlActProcess().getQueryByParameter().getValue().getParameterList().getPatientIdentifier().get(0).getValue().get(0).getExtension();
		List<II> ids = patients.get(extension.split("\\^")[0]);

		MCCIMT000300UV01Acknowledgement acknowledgement = new MCCIMT000300UV01Acknowledgement();
		acknowledgement.setTypeCode(new CS());
		acknowledgement.setTargetMessage(new MCCIMT000300UV01TargetMessage());
		acknowledgement.getTargetMessage().setId(request.getId());
		PRPAIN201310UV02 response = new PRPAIN201310UV02();
		response.getAcknowledgement().add(acknowledgement);
		response.setControlActProcess(new PRPAIN201310UV02MFMIMT700711UV01ControlActProcess());
		response.getControlActProcess().setQueryByParameter(request.getControlActProcess().getQueryByParameter());
		if (ids == null)
		{
			acknowledgement.getTypeCode().setCode("AE");
			MCCIMT000300UV01AcknowledgementDetail detail = new MCCIMT000300UV01AcknowledgementDetail();
			detail.setText("MVI[S]:INVALID REQUEST");
			acknowledgement.getAcknowledgementDetail().add(detail);
			return response;
		}
		acknowledgement.getTypeCode().setCode("AA");
		PRPAMT201304UV02Patient patient = new PRPAMT201304UV02Patient();
		patient.getId().addAll(ids);
		PRPAIN201310UV02MFMIMT700711UV01Subject2 subject1 = new PRPAIN201310UV02MFMIMT700711UV01Subject2();
		subject1.setPatient(patient);
		PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent registrationEvent = new PRPAIN201310UV02MFMIMT700711UV01RegistrationEvent();
		registrationEvent.setSubject1(subject1);
		PRPAIN201310UV02MFMIMT700711UV01Subject1 subject = new PRPAIN201310UV02MFMIMT700711UV01Subject1();
		subject.setRegistrationEvent(registrationEvent);
		response.getControlActProcess().getSubject().add(subject);
		return response;
	}

	/**
	 * Publishes a stand-in for patientsFile at the soap:address of idmHl7v3.wsdl in the "vixconfig"
	 * folder.
	 */
	public static Endpoint start(Path patientsFile) throws IOException
	{
		URL wsdl = new File(System.getenv("vixconfig"), "idmHl7v3.wsdl").toURI().toURL();
		VAIdMPort port = new VAIdM(wsdl, new QName("http://vaww.oed.oit.va.gov", "VAIdM")).getVAIdMPort();
		String address = (String)((BindingProvider)port).getRequestContext().get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
		Endpoint endpoint = Endpoint.publish(address, new MviStandIn(patientsFile));
		System.out.println("MVI stand-in listening at " + address);
		return endpoint;
	}

	public static void main(String[] args) throws IOException
	{
		start(Paths.get(args.length > 0 ? args[0] : "stubs/patients.txt"));
	}
}
