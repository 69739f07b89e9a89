/*
 * Stand-in for the Maynstall client library's action request, which cannot be had here. It posts
 * one XML element, <request action="..." session="..." .../>, to <server URL>/maynstall and hands
 * back the server's XML answer. Only the members that the project calls.
 */
package org.eclipse.maynstall.client.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MaynstallActionRequest {

	private static URL serverURL;

	private static Proxy proxy = Proxy.NO_PROXY;

	private static String session;

	private final Element requestData;

	public MaynstallActionRequest() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			requestData = document.createElement("request");
			document.appendChild(requestData);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Points every later request at this server, through this proxy, in a new session.
	 */
	public static synchronized void connect(URL server, Proxy connectionProxy) {
		serverURL = server;
		proxy = connectionProxy;
		session = null;
	}

	public void setAction(String action) {
		requestData.setAttribute("action", action);
	}

	public Element getRequestData() {
		return requestData;
	}

	public MaynstallActionResponse execute() throws Exception {
		if (serverURL == null)
			throw new IllegalStateException("No Maynstall server connected");
		if (session != null)
			requestData.setAttribute("session", session);
		HttpURLConnection connection = (HttpURLConnection) new URL(serverURL, "maynstall").openConnection(proxy);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(15000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(requestData.getOwnerDocument()),
					new StreamResult(out));
		}
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
			throw new java.io.IOException("Maynstall server answered " + code + " " + connection.getResponseMessage());
		try (InputStream in = connection.getInputStream()) {
			Element response = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			if (response.hasAttribute("session"))
				session = response.getAttribute("session");
			return new MaynstallActionResponse(response);
		}
	}
}
