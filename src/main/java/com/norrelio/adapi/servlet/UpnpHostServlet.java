/*
 * Serves a UPnP device description as XML on GET, built from app preferences, system properties
 * and the address the request arrived on. doGet passes the local address and port to getDescXml,
 * serializes the DOM with xml2Bytes and writes the bytes as the body. getDescXml reads preferences
 * through serverContext, so init must have stored that context before any GET. OPTIONS answers
 * cross-origin preflights, and POST is always refused with 403.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.norrelio.android.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpnpHostServlet extends HttpServlet {

	/**
	 * Set only in init from a servlet-context attribute, and null if that attribute is absent.
	 */
	Context serverContext = null;

	/**
	 * The element is returned detached; the caller must append it.
	 */
	private static Element createElement(Document doc, String elem, String content) {
		Element node = doc.createElement(elem);
		node.setTextContent(content);
		return node;
	}

	private Document getDescXml(String host, int port) {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			Document document = builder.newDocument();

			// Only the root is namespaced; every child below is created without a namespace.
			Element root = document.createElementNS("urn:schemas-upnp-org:device-1-0", "root");
			document.appendChild(root);
			Element specVersion = document.createElement("specVersion");
			root.appendChild(specVersion);
			specVersion.appendChild(createElement(document, "major", "1"));
			specVersion.appendChild(createElement(document, "minor", "0"));

			URL urlBase = new URL("http", host, port, "");
			root.appendChild(createElement(document, "URLBase", urlBase.toString()));

			Element device = document.createElement("device");
			root.appendChild(device);
			device.appendChild(createElement(document, "deviceType", "urn:schemas-upnp-org:device:basic:1"));

			SharedPreferences public_settings = serverContext.getSharedPreferences(
					"adapi_app_settings_key_public", Context.MODE_PRIVATE);
			// With no stored name the friendly name ends in "()".
			String playername = public_settings.getString("info.playerName", "");
			device.appendChild(createElement(document, "friendlyName",
				"Open Standard Media Player ("+ playername + ")"));

			// Each key becomes both the element name and the suffix of its property, e.g.
			// "modelName" reads "ro.adapi.modelName".
			for (String key : new String[] {
				"manufacturer",
				"manufacturerURL",
				"modelDescription",
				"modelName",
				"modelURL",
			}) {
				device.appendChild(createElement(document, key,
					ReflectionUtil.getSystemProperty("ro.adapi." + key)));
			}
			device.appendChild(createElement(document, "modelNumber", Build.DISPLAY));

			String playerId = ReflectionUtil.getSystemProperty("ro.adapi.playerId");
			device.appendChild(createElement(document, "serialNumber",
				ReflectionUtil.getSystemProperty("ro.adapi.serialNumber")));
			// The player id property becomes the device UDN after the "uuid:" prefix.
			device.appendChild(createElement(document, "UDN", "uuid:" + playerId));
			// UPC and presentationURL are emitted as empty elements.
			device.appendChild(createElement(document, "UPC", ""));
			device.appendChild(createElement(document, "presentationURL", ""));

			return document;
		} catch (ParserConfigurationException e) { }
		catch (MalformedURLException e) { }
		catch (IOException e) {
			return null;
		}
		// Any of the caught exceptions ends with a null document.
		return null;
	}

	private static byte[] xml2Bytes(Document doc) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			DOMSource xmlSource = new DOMSource(doc);
			StreamResult outputTarget = new StreamResult(outputStream);
			Transformer trans = TransformerFactory.newInstance().newTransformer();
			// This key lives in the Apache XSLT extension namespace and asks for a four-space
			// indent width.
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			trans.transform(xmlSource, outputTarget);
			return outputStream.toByteArray();
		} catch (TransformerConfigurationException e) { }
		catch (TransformerException e) { }
		// If the transform fails, the result is an empty array, so doGet still sends status 200
		// with an empty body.
		return new byte[0];	
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		serverContext = (Context)config.getServletContext().getAttribute(
					"com.norrelio.console.httpd.context");
	}

	@Override
	public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// CORS headers are added only when an Origin header is present. The preflight may be
		// cached for 86400 s, one day. Any requested headers are echoed back as allowed.
		if (req.getHeader("origin") != null) {
			resp.setHeader("Access-Control-Allow-Origin", "*");
			resp.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
			resp.setHeader("Access-Control-Max-Age", "86400");
			if (req.getHeader("Access-Control-Request-Headers") != null) {
				resp.setHeader("Access-Control-Allow-Headers", req.getHeader("Access-Control-Request-Headers"));
			}
		}
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/xml");

		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat HttpFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		HttpFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The split drops everything from the first '+' onward, so a zone rendered as "GMT+00:00"
		// leaves a date ending in "GMT".
		response.setHeader("Date", HttpFormat.format(now.getTime()).split("\\+")[0]);

		if (request.getHeader("origin") != null) {
			response.setHeader("Access-Control-Allow-Origin", "*");
		}

		// strip an IPv6 scope id such as "%eth0"
		String hostname = request.getLocalAddr();
		// The split uses a limit of 2, so "fe80::1%wlan0" becomes "fe80::1".
		if (hostname.indexOf('%') != -1) {
			hostname = hostname.split("%", 2)[0];
		}
		// The local address and port are the ones the client connected to, so URLBase points back
		// to that same interface.
		response.getOutputStream().write(xml2Bytes(getDescXml(hostname, request.getLocalPort())));
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is never served; it always gets 403 and a short plain-text body.
		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		if (request.getHeader("origin") != null) {
			response.setHeader("Access-Control-Allow-Origin", "*");
		}
		response.getOutputStream().print("Post access forbidden.");
	}
}
