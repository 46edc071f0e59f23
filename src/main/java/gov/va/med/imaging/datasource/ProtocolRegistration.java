/*
 * Builds a TLS socket factory from a key store and a trust store, both read from URLs, and
 * registers it in commons-httpclient's process-wide Protocol table under virtualProtocol, so any
 * request using that scheme name gets these sockets. Registration is the last step, so a failure
 * leaves the table as it was, and registering the same name again replaces the earlier entry.
 */
package gov.va.med.imaging.datasource;

import gov.va.med.imaging.datasource.exceptions.RegisterProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A secure protocol registered with commons-httpclient under a name of its own, whose sockets
 * present a configured key store and trust a configured trust store.
 */
public class ProtocolRegistration 
{
	private final String virtualProtocol;

	public ProtocolRegistration(String virtualProtocol)
	{
		this.virtualProtocol = virtualProtocol;
	}

	/**
	 * Protocol.getProtocol throws IllegalStateException for a name it doesn't know, so the catch
	 * is the "absent" answer; http and https are registered lazily by getProtocol with their
	 * defaults, so those names always report true.
	 */
	public boolean isProtocolHandlerRegistered()
	{
		try
		{
			Protocol.getProtocol(virtualProtocol);
			return true;
		}
		catch (IllegalStateException e)
		{
			return false;
		}
	}

	/**
	 * host and port only label the error message, and port also becomes the protocol's default
	 * port; sockets go to whatever host a request names.
	 */
	public void registerSecureVirtualProtocol(String host, int port, String keystoreUrl, String keystorePwd, String truststoreUrl, String truststorePwd) throws RegisterProtocolException
	{
		try
		{
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The key store password also unlocks its private keys, so every key entry must share
			// it.
			keyManagers.init(loadStore(keystoreUrl, keystorePwd), keystorePwd.toCharArray());
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(loadStore(truststoreUrl, truststorePwd));
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			ProtocolSocketFactory socketFactory = new SecureSocketFactory(sslContext.getSocketFactory());
			// The factory implements SecureProtocolSocketFactory, so the Protocol counts as
			// secure, which defaultConstructorRegistersTheProtocolFromConfig checks.
			Protocol.registerProtocol(virtualProtocol, new Protocol(virtualProtocol, socketFactory, port));
		}
		catch (GeneralSecurityException | IOException e)
		{
			// A null password throws NullPointerException from toCharArray, which this catch does
			// not wrap.
			throw new RegisterProtocolException("Unable to register protocol " + virtualProtocol + " for " + host + ":" + port, e);
		}
	}

	public Protocol getHttpsProtocolHandler()
	{
		// Throws IllegalStateException when the name was never registered, except for http and
		// https.
		return Protocol.getProtocol(virtualProtocol);
	}

	private static KeyStore loadStore(String storeUrl, String storePwd) throws GeneralSecurityException, IOException
	{
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new URL(storeUrl).openStream())
		{
			// A wrong password makes load throw IOException; the try-with-resources closes the
			// stream either way.
			store.load(in, storePwd.toCharArray());
		}
		return store;
	}

	public static class SecureSocketFactory implements SecureProtocolSocketFactory
	{
		private final SSLSocketFactory factory;

		SecureSocketFactory(SSLSocketFactory factory)
		{
			this.factory = factory;
		}

		public SSLSocketFactory getSslSocketFactory()
		{
			return factory;
		}

		public Socket createSocket(String host, int port) throws IOException
		{
			return factory.createSocket(host, port);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
		{
			return factory.createSocket(host, port, localAddress, localPort);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException
		{
			Socket socket = factory.createSocket();
			socket.bind(new InetSocketAddress(localAddress, localPort));
			// A timeout of 0 waits without limit; the TLS handshake runs at the first read or
			// write, not here.
			socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
			return socket;
		}

		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
		{
			return factory.createSocket(socket, host, port, autoClose);
		}
	}
}
