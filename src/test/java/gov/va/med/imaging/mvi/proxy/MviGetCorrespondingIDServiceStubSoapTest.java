/*
 * Runs the service against MviStandIn answering real SOAP calls: first at the WSDL's address
 * through the default constructor, then over HTTPS on loopback with a server built from the
 * configured key store. Expected values come from stubs/patients.txt, and the error messages show
 * how a refused patient and a closed endpoint surface as MVIConnectionException.
 */
package gov.va.med.imaging.mvi.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.va.med.imaging.cm.configuration.MVIConfiguration;
import gov.va.med.imaging.mvi.exception.MVIConnectionException;
import gov.va.med.imaging.mvi.stubs.MviStandIn;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.ws.Endpoint;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
			// An ICN absent from the patients file gets an AE answer, which the service reports
			// with this message.
			MVIConnectionException unknown = assertThrows(MVIConnectionException.class, () -> service.getEdipi("1000000000V000000"));
			assertEquals("400^Invalid Request or Invalid Patient Identifier", unknown.getMessage());
		}
		finally
		{
			standIn.stop();
		}
		// The same service after the endpoint stops: a failed connection gives a different message
		// from a refused patient.
		MVIConnectionException down = assertThrows(MVIConnectionException.class, () -> service.getTreatingSites("1008523099V750650"));
		assertEquals("500^Unable to get Corresponding IDs", down.getMessage());
	}

	@Test
	void looksUpPatientsAtTheConfiguredHttpsEndpoint() throws Exception
	{
		MVIConfiguration config = MviGetCorrespondingIDServiceTest.loadConfiguration();
		config.setTargetEndPointHttpProtocol("https");
		config.setTargetEndPointPort("18091");
		KeyStore serverKey = KeyStore.getInstance("PKCS12");
		try (InputStream in = new URL(config.getKeystoreUrl()).openStream())
		{
			serverKey.load(in, config.getKeystorePwd().getValue().toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(serverKey, config.getKeystorePwd().getValue().toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Only a key manager: the server presents the keystore's certificate and asks for none
		// from the client, so the lookup succeeds only if the configured trust store accepts that
		// certificate.
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18091), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		Endpoint.create(new MviStandIn(Paths.get("stubs/patients.txt"))).publish(server.createContext("/psim_webservice/IdMWebService"));
		server.start();
		try
		{
			// Two identifiers for this ICN come back in one string, joined with a comma.
			assertEquals("2223334445,2223334446", new MviGetCorrespondingIDService(config).getEdipi("1012345678V123456"));
		}
		finally
		{
			server.stop(0);
			// The last configuration given is shared by every instance, so hand the saved one back.
			new MviGetCorrespondingIDService(MviGetCorrespondingIDServiceTest.loadConfiguration());
		}
	}
}
