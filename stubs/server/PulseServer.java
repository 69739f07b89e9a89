/*
 * Stand-in for the Pulse server, which cannot be had here. Run it with
 *   java stubs/server/PulseServer.java <port> <data folder>
 * It answers the Maynstall actions the client sends as XML to POST /maynstall, and serves
 * GET /log: one line a call it received, in order. Blueprints are read from
 * <data folder>/<blueprint id>.properties at each call. As the licence server it always refuses
 * Freelance: a blueprint with requiresFreelance=true is answered EXPIRED, never FREELANCE or
 * WILL_EXPIRE. An unknown blueprint is answered with HTTP 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class PulseServer {

	private static final List<String> LOG = new ArrayList<>();

	private static File data;

	public static void main(String[] args) throws Exception {
		data = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/maynstall", PulseServer::maynstall);
		server.createContext("/log", exchange -> {
			synchronized (LOG) {
				send(exchange, 200, String.join("\n", LOG) + "\n");
			}
		});
		server.start();
		System.out.println("Pulse server stand-in on port " + args[0] + ", data in " + data);
	}

	private static void maynstall(HttpExchange exchange) {
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
			StringBuilder line = new StringBuilder(request.getAttribute("action"));
			NamedNodeMap attributes = request.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				if (!attributes.item(i).getNodeName().equals("action") && !attributes.item(i).getNodeName().equals("session"))
					line.append(' ').append(attributes.item(i).getNodeName()).append('=').append(attributes.item(i).getNodeValue());
			}
			synchronized (LOG) {
				LOG.add(line.toString());
			}
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element response = document.createElement("response");
			document.appendChild(response);
			switch (request.getAttribute("action")) {
			case "openSession":
				response.setAttribute("session", UUID.randomUUID().toString());
				break;
			case "anonymousLogin":
				response.setAttribute("user", "anonymous");
				break;
			case "reportError":
				break;
			case "getBlueprint": {
				Properties blueprint = blueprint(request);
				if (blueprint == null) {
					send(exchange, 404, "unknown blueprint");
					return;
				}
				for (String name : blueprint.stringPropertyNames()) {
					Element property = document.createElement("property");
					property.setAttribute("name", name);
					property.setAttribute("value", blueprint.getProperty(name));
					response.appendChild(property);
				}
				break;
			}
			case "checkFreelanceBlueprint": {
				Properties blueprint = blueprint(request);
				if (blueprint == null) {
					send(exchange, 404, "unknown blueprint");
					return;
				}
				boolean requires = Boolean.parseBoolean(blueprint.getProperty("requiresFreelance", "false"));
				response.setAttribute("requiresFreelance", Boolean.toString(requires));
				if (requires) {
					response.setAttribute("status", "EXPIRED");
					response.setAttribute("dateString", DateFormat.getDateInstance(DateFormat.LONG).format(new Date()));
					response.setAttribute("reason", "No Freelance Team Edition subscription");
					response.setAttribute("details", "The account of this client holds no Freelance Team Edition access for blueprint "
							+ request.getAttribute("blueprint"));
				}
				break;
			}
			default:
				send(exchange, 400, "unknown action");
				return;
			}
			StringWriter xml = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
			send(exchange, 200, xml.toString());
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, String.valueOf(e));
		}
	}

	private static Properties blueprint(Element request) throws Exception {
		File file = new File(data, request.getAttribute("blueprint") + ".properties");
		if (!file.isFile())
			return null;
		Properties blueprint = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			blueprint.load(in);
		}
		return blueprint;
	}

	private static void send(HttpExchange exchange, int code, String body) {
		try (OutputStream out = exchange.getResponseBody()) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			out.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
