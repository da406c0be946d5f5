/*
 * Wraps a "TLS" SSLContext so that every socket it creates has all supported non-SSL protocol
 * versions enabled. Each createSocket overload delegates to the context's own factory, and the new
 * socket then passes through enableAllProtocols. The context is built once in the constructor and
 * reused for every socket. The cipher suites offered are the context defaults.
 */
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

	private SSLContext sslContext;

	/**
	 * With null key managers, trust managers and random source, SSLContext.init uses the
	 * provider's defaults, which include the platform trust store.
	 */
	public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		this.initContext(null, null, null);
	}

	public TlsSocketFactory(final KeyManager[] keyManagers,
			final TrustManager[] trustManagers, final SecureRandom secureRandom) throws NoSuchAlgorithmException, KeyManagementException {
		this.initContext(keyManagers, trustManagers, secureRandom);
	}

	private Socket enableAllProtocols(final Socket socket) {
		if (socket instanceof SSLSocket) {
			final SSLSocket sslSocket = (SSLSocket) socket;

			/* enable all supported TLS protocols */
			final String[] supportedProtocols = sslSocket.getSupportedProtocols();
			final List<String> tlsProtocols = new ArrayList<>(supportedProtocols.length);
			for (final String protocol : supportedProtocols) {
				// Any protocol whose name starts with "SSL" is dropped. For example, supported
				// [SSLv3, TLSv1, TLSv1.2] becomes enabled [TLSv1, TLSv1.2].
				if (!protocol.startsWith("SSL")) {
					tlsProtocols.add(protocol);
				}
			}
			// When no TLS protocol is left, the socket keeps its default enabled protocols instead
			// of being given an empty list. A socket that is not an SSLSocket is returned
			// unchanged.
			if (!tlsProtocols.isEmpty()) {
				sslSocket.setEnabledProtocols(tlsProtocols.toArray(new String[0]));
			}

			/* cipher suites stay at the platform defaults */
		}

		return socket;
	}

	/**
	 * The context must be initialised before any createSocket or cipher-suite call, because every
	 * one of them reads sslContext.
	 */
	private void initContext(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom) throws NoSuchAlgorithmException, KeyManagementException {
		this.sslContext = SSLContext.getInstance("TLS");
		this.sslContext.init(keyManagers, trustManagers, secureRandom);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException {
		return this.enableAllProtocols(this.sslContext.getSocketFactory().createSocket(host, port));
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
		return this.enableAllProtocols(this.sslContext.getSocketFactory().createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		return this.enableAllProtocols(this.sslContext.getSocketFactory().createSocket(host, port));
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
		return this.enableAllProtocols(this.sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket(final Socket socket, final String host, final int port, boolean autoClose) throws IOException {
		return this.enableAllProtocols(this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return this.sslContext.getSocketFactory().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.sslContext.getSocketFactory().getSupportedCipherSuites();
	}

}
