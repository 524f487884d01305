/*
 * Runs UpnpHostServlet over real HTTP through UpnpHostServer and checks the device description and
 * the CORS behaviour. Each test starts a fresh server on a free port and stops it afterwards.
 * Requests go through java.net.http with no redirect or retry handling. So status, headers and
 * body are exactly what the servlet wrote.
 */
package com.norrelio.adapi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpnpHostServletTest {

	Server server;
	String base;

	@Before
	public void setUp() throws Exception {
		// These must be set before start, because start reads them only once. They are JVM-wide,
		// so they stay set after the test ends.
		System.setProperty("playerName", "Den");
		System.setProperty("ro.adapi.modelName", "OSMP-1");
		System.setProperty("ro.adapi.serialNumber", "SN42");
		System.setProperty("ro.adapi.playerId", "p-7");
		// Port 0 lets Jetty choose any free port. Assertions take the real host and port from
		// server.getURI().
		server = UpnpHostServer.start(0);
		base = server.getURI().toString();
	}

	@After
	public void tearDown() throws Exception {
		// Stopping the server frees the port and the threads before the next test starts a new
		// server.
		server.stop();
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void getServesDeviceDescription() throws Exception {
		// A German default locale checks that the Date header still uses English day and month
		// names.
		Locale.setDefault(Locale.GERMANY);
		HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(base + "description.xml"))
			.header("Origin", "http://client"));
		assertEquals(200, resp.statusCode());
		assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("application/xml"));
		// parse throws if the header is not RFC 1123, which fails the test without an explicit
		// assert.
		DateTimeFormatter.RFC_1123_DATE_TIME.parse(resp.headers().firstValue("Date").get());
		assertEquals("*", resp.headers().firstValue("Access-Control-Allow-Origin").get());
		String body = resp.body();
		URI uri = server.getURI();
		assertTrue(body, body.contains("<URLBase>http://" + uri.getHost() + ":" + uri.getPort() + "</URLBase>"));
		assertTrue(body, body.contains("<friendlyName>Open Standard Media Player (Den)</friendlyName>"));
		assertTrue(body, body.contains("<modelName>OSMP-1</modelName>"));
		// No manufacturer property is set, so the element is expected empty.
		assertTrue(body, body.contains("<manufacturer/>"));
		// The model number comes from Build.DISPLAY as Robolectric provides it, not from an
		// ro.adapi property.
		assertTrue(body, body.contains("<modelNumber>" + Build.DISPLAY + "</modelNumber>"));
		assertTrue(body, body.contains("<serialNumber>SN42</serialNumber>"));
		assertTrue(body, body.contains("<UDN>uuid:p-7</UDN>"));
	}

	@Test
	public void postIsForbidden() throws Exception {
		HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(base))
			.POST(HttpRequest.BodyPublishers.ofString("x")));
		assertEquals(403, resp.statusCode());
		assertEquals("Post access forbidden.", resp.body());
		// The 403 response carries no Access-Control-Allow-Origin header.
		assertFalse(resp.headers().firstValue("Access-Control-Allow-Origin").isPresent());
	}

	@Test
	public void optionsAnswersPreflightOnlyWithOrigin() throws Exception {
		HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(base))
			.method("OPTIONS", HttpRequest.BodyPublishers.noBody())
			.header("Origin", "http://client")
			.header("Access-Control-Request-Headers", "X-Custom"));
		assertEquals("*", resp.headers().firstValue("Access-Control-Allow-Origin").get());
		assertEquals("POST, GET, OPTIONS", resp.headers().firstValue("Access-Control-Allow-Methods").get());
		assertEquals("86400", resp.headers().firstValue("Access-Control-Max-Age").get());
		// The requested header names are echoed back unchanged.
		assertEquals("X-Custom", resp.headers().firstValue("Access-Control-Allow-Headers").get());

		// The same OPTIONS request without an Origin header must get no CORS headers at all.
		resp = send(HttpRequest.newBuilder(URI.create(base))
			.method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
		assertFalse(resp.headers().firstValue("Access-Control-Allow-Origin").isPresent());
		assertFalse(resp.headers().firstValue("Access-Control-Allow-Methods").isPresent());
	}
}
