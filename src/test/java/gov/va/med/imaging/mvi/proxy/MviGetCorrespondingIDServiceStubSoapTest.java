package gov.va.med.imaging.mvi.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.va.med.imaging.mvi.exception.MVIConnectionException;
import gov.va.med.imaging.mvi.stubs.MviStandIn;

import java.nio.file.Paths;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.Test;

class MviGetCorrespondingIDServiceStubSoapTest
{
	@Test
	void looksUpPatientsAtTheStandInService() throws Exception
	{
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService();
		Endpoint standIn = MviStandIn.start(Paths.get("stubs/patients.txt"));
		try
		{
			assertEquals("1234567890", service.getEdipi("1008523099V750650"));
			assertEquals(List.of("200M^USVHA", "200DOD^USDOD", "500^USVHA"), service.getTreatingSites("1008523099V750650"));
			MVIConnectionException unknown = assertThrows(MVIConnectionException.class, () -> service.getEdipi("1000000000V000000"));
			assertEquals("400^Invalid Request or Invalid Patient Identifier", unknown.getMessage());
		}
		finally
		{
			standIn.stop();
		}
		MVIConnectionException down = assertThrows(MVIConnectionException.class, () -> service.getTreatingSites("1008523099V750650"));
		assertEquals("500^Unable to get Corresponding IDs", down.getMessage());
	}
}
