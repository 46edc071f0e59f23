package gov.va.med.imaging.mvi.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.va.med.imaging.cm.configuration.MVIConfiguration;
import gov.va.med.imaging.datasource.ProtocolRegistration;
import gov.va.med.imaging.datasource.ProviderConfiguration;
import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;

import java.util.List;

import org.apache.commons.httpclient.protocol.Protocol;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAMT201307UV02QueryByParameter;
import org.junit.jupiter.api.Test;

class MviGetCorrespondingIDServiceTest
{
	private static MVIConfiguration loadConfiguration() throws Exception
	{
		return (MVIConfiguration) new ProviderConfiguration("MVIConfiguration", 1.0).loadConfiguration();
	}

	@Test
	void getEdipiJoinsTheDodIdentifiersOfTheMock() throws Exception
	{
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService(new MviGetCorrespondingIDServiceStubTest());
		assertEquals("987654222-002,987654222-001", service.getEdipi("1001179876V510099"));
	}

	@Test
	void getTreatingSitesListsEachSiteOfTheMockOnce() throws Exception
	{
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService(new MviGetCorrespondingIDServiceStubTest());
		assertEquals(List.of("200DOD^USDOD", "200M^USVHA", "200CORP^USVBA", "200BOSS^USNCA"), service.getTreatingSites("1001179876V510099"));
	}

	@Test
	void getCorrespondingIdsPersonalisesTheConfiguredRequest() throws Exception
	{
		MVIConfiguration config = loadConfiguration();
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService(new MviGetCorrespondingIDServiceStubTest(), config);
		service.getCorrespondingIds("1001179876V510099");
		PRPAIN201309UV02 request = config.get1309Request();
		String firstId = request.getId().getExtension();
		assertNotNull(firstId);
		assertEquals("200VIX", request.getSender().getDevice().getId().get(0).getExtension());
		assertTrue(request.getCreationTime().getValue().matches("\\d{14}"));
		PRPAMT201307UV02QueryByParameter query = (PRPAMT201307UV02QueryByParameter) request.getControlActProcess().getQueryByParameter().getValue();
		assertEquals("1001179876V510099^NI^200M^USVHA", query.getParameterList().getPatientIdentifier().get(0).getValue().get(0).getExtension());
		service.getCorrespondingIds("1001179876V510099");
		assertNotEquals(firstId, request.getId().getExtension());
	}

	@Test
	void defaultConstructorRegistersTheProtocolFromConfig() throws Exception
	{
		Protocol.unregisterProtocol("mvis");
		new MviGetCorrespondingIDService();
		Protocol mvis = Protocol.getProtocol("mvis");
		assertEquals(18090, mvis.getDefaultPort());
		assertTrue(mvis.isSecure());
	}

	@Test
	void badSettingsFailInTheConstructor() throws Exception
	{
		MviGetCorrespondingIDServiceStubTest mock = new MviGetCorrespondingIDServiceStubTest();
		MVIConfiguration badPort = loadConfiguration();
		badPort.setTargetEndPointPort("port");
		assertThrows(NumberFormatException.class, () -> new MviGetCorrespondingIDService(mock, badPort));

		Protocol.unregisterProtocol("mvis");
		MVIConfiguration badStore = loadConfiguration();
		badStore.setTruststoreUrl("file:config/missing.p12");
		assertThrows(RegisterProtocolException.class, () -> new MviGetCorrespondingIDService(mock, badStore));
		assertFalse(new ProtocolRegistration("mvis").isProtocolHandlerRegistered());

		// The last configuration given is shared by every instance, so hand the good one back.
		new MviGetCorrespondingIDService(mock, loadConfiguration());
	}
}
