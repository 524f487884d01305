/*
 * Starts an embedded Jetty server that answers every path with UpnpHostServlet, after seeding the
 * Robolectric application from JVM properties. The playerName property goes into shared
 * preferences, and ro.adapi.* properties become Android system properties. The serve test blocks
 * on join until the server stops. UpnpHostServletTest calls start with port 0 so that Jetty binds
 * a free port.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for the console's httpd, which hosts UpnpHostServlet on the device; Robolectric stands
 * in for the device. Start: mvn -q test -Dtest=UpnpHostServer -Dport=8080 [-DplayerName=...]
 * [-Dro.adapi.modelName=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpHostServer {

	public static Server start(int port) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String playerName = System.getProperty("playerName");
		if (playerName != null) {
			// commit writes synchronously, so the name is stored before the first request can read
			// it.
			context.getSharedPreferences("adapi_app_settings_key_public", Context.MODE_PRIVATE)
				.edit().putString("info.playerName", playerName).commit();
		}
		// a device's build sets the ro.adapi.* system properties
		for (String key : System.getProperties().stringPropertyNames()) {
			// Only this prefix is copied, so unrelated JVM properties never reach the emulated
			// system properties.
			if (key.startsWith("ro.adapi.")) {
				ShadowSystemProperties.override(key, System.getProperty(key));
			}
		}
		ServletContextHandler handler = new ServletContextHandler();
		// Puts the Robolectric Context on the handler under this attribute name.
		handler.setAttribute("com.norrelio.console.httpd.context", context);
		handler.addServlet(UpnpHostServlet.class, "/");
		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		return server;
	}

	@Test
	public void serve() throws Exception {
		start(Integer.getInteger("port", 8080)).join();
	}
}
