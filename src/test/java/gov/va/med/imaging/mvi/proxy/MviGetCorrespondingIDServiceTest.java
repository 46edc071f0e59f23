/*
 * Checks the service with MviGetCorrespondingIDServiceStubTest in place of the network and the
 * saved MVIConfiguration-1.0.config: how EDIPIs and sites come out, that each lookup personalises
 * its own copy of the configured request, that two threads keep their own patients, and how the
 * constructor registers "mvis" or fails. Tests that change the configuration or protocol table put
 * the good ones back.
 */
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.protocol.Protocol;
import org.hl7.v3.PRPAIN201309UV02;
import org.hl7.v3.PRPAIN201310UV02;
import org.hl7.v3.PRPAMT201307UV02QueryByParameter;
import org.junit.jupiter.api.Test;

class MviGetCorrespondingIDServiceTest
{
	/**
	 * Also used by the SOAP test; the cast throws ClassCastException if the file holds some other
	 * type.
	 */
	static MVIConfiguration loadConfiguration() throws Exception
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
		List<PRPAIN201309UV02> sent = new ArrayList<PRPAIN201309UV02>();
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService(new MviGetCorrespondingIDServiceStubTest()
		{
			@Override
			public PRPAIN201310UV02 getCorrespondingIDs(Protocol sslProtocol, PRPAIN201309UV02 doc, String endPoint, String root, String patientIcn)
			{
				sent.add(doc);
				return super.getCorrespondingIDs(sslProtocol, doc, endPoint, root, patientIcn);
			}
		}, loadConfiguration());
		// Two lookups for the same ICN, so the ids of two separately built requests can be
		// compared.
		service.getCorrespondingIds("1001179876V510099");
		service.getCorrespondingIds("1001179876V510099");
		PRPAIN201309UV02 request = sent.get(0);
		assertNotNull(request.getId().getExtension());
		assertEquals("200VIX", request.getSender().getDevice().getId().get(0).getExtension());
		assertTrue(request.getCreationTime().getValue().matches("\\d{14}"));
		// The ICN goes into the first patient identifier with the suffix ^NI^200M^USVHA.
		assertEquals("1001179876V510099^NI^200M^USVHA", patientIdentifier(request));
		// A new id per request, even for the same patient.
		assertNotEquals(request.getId().getExtension(), sent.get(1).getId().getExtension());
	}

	@Test
	void concurrentLookupsEachSendTheirOwnPatient() throws Exception
	{
		// Two parties: each thread waits inside the send until the other has personalised and sent
		// its request too.
		Phaser bothPersonalised = new Phaser(2);
		Map<String, String> sent = new ConcurrentHashMap<String, String>();
		MviGetCorrespondingIDService service = new MviGetCorrespondingIDService(new MviGetCorrespondingIDServiceStubTest()
		{
			@Override
			public PRPAIN201310UV02 getCorrespondingIDs(Protocol sslProtocol, PRPAIN201309UV02 doc, String endPoint, String root, String patientIcn)
			{
				PRPAIN201310UV02 response = super.getCorrespondingIDs(sslProtocol, doc, endPoint, root, patientIcn);
				bothPersonalised.arriveAndAwaitAdvance();
				// Read after the barrier, so if both lookups shared one request object, the later
				// write would show in both entries and the map check would fail.
				sent.put(patientIcn, patientIdentifier(doc));
				return response;
			}
		}, loadConfiguration());
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Future<PRPAIN201310UV02> first = pool.submit(() -> service.getCorrespondingIds("1001179876V510099"));
		Future<PRPAIN201310UV02> second = pool.submit(() -> service.getCorrespondingIds("1012345678V123456"));
		// The timeout turns a lookup stuck at the barrier into a TimeoutException rather than a
		// hung test.
		first.get(10, TimeUnit.SECONDS);
		second.get(10, TimeUnit.SECONDS);
		pool.shutdown();
		assertEquals(Map.of("1001179876V510099", "1001179876V510099^NI^200M^USVHA", "1012345678V123456", "1012345678V123456^NI^200M^USVHA"), sent);
	}

	private static String patientIdentifier(PRPAIN201309UV02 request)
	{
		PRPAMT201307UV02QueryByParameter query = request.getControlActProcess().getQueryByParameter().getValue();
		return query.getParameterList().getPatientIdentifier().get(0).getValue().get(0).getExtension();
	}

	@Test
	void defaultConstructorRegistersTheProtocolFromConfig() throws Exception
	{
		// Removed first so the check can't pass on a registration left by another test.
		Protocol.unregisterProtocol("mvis");
		new MviGetCorrespondingIDService();
		Protocol mvis = Protocol.getProtocol("mvis");
		// Expects the port from the saved configuration as the protocol's default port.
		assertEquals(18090, mvis.getDefaultPort());
		assertTrue(mvis.isSecure());
	}

	@Test
	void badSettingsFailInTheConstructor() throws Exception
	{
		MviGetCorrespondingIDServiceStubTest mock = new MviGetCorrespondingIDServiceStubTest();
		MVIConfiguration badPort = loadConfiguration();
		badPort.setTargetEndPointPort("port");
		// The port is parsed in the constructor and its NumberFormatException is not wrapped.
		assertThrows(NumberFormatException.class, () -> new MviGetCorrespondingIDService(mock, badPort));

		// Cleared so the check below shows that a failed registration leaves no "mvis" entry
		// behind.
		Protocol.unregisterProtocol("mvis");
		MVIConfiguration badStore = loadConfiguration();
		// No file at this URL, so opening the store fails and the constructor reports it as
		// RegisterProtocolException.
		badStore.setTruststoreUrl("file:config/missing.p12");
		assertThrows(RegisterProtocolException.class, () -> new MviGetCorrespondingIDService(mock, badStore));
		assertFalse(new ProtocolRegistration("mvis").isProtocolHandlerRegistered());

		// The last configuration given is shared by every instance, so hand the good one back.
		new MviGetCorrespondingIDService(mock, loadConfiguration());
	}
}
