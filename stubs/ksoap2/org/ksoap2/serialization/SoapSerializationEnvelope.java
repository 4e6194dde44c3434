/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (no registry here serves ksoap2): writes the
 * request SoapObject as a SOAP 1.1 envelope and reads a reply's body back into SoapObjects.
 * A simple value typed xsd:boolean comes back as a Boolean, one marked xsi:nil as null, any other
 * simple value as a String;
 * an element with children, or one typed as an array (a list, even an empty one), as a SoapObject.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/** The request envelope as XML text. */
	public String writeRequest() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"").append(XSI)
				.append("\" xmlns:d=\"").append(XSD).append("\"><v:Body><n0:").append(request.getName())
				.append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			Object value = request.getProperty(i);
			String type = value instanceof Integer ? "int" : value instanceof Boolean ? "boolean" : "string";
			String name = request.getPropertyName(i);
			xml.append('<').append(name).append(" i:type=\"d:").append(type).append("\">")
					.append(escape(String.valueOf(value))).append("</").append(name).append('>');
		}
		return xml.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>").toString();
	}

	/** Reads a reply envelope into bodyIn; a SOAP Fault throws with its faultstring. */
	public void parseResponse(InputStream in) throws IOException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
			body = firstChildElement(envelope, "Body");
		} catch (Exception e) {
			throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
		}
		Element content = body == null ? null : firstChildElement(body, null);
		if (content == null) {
			throw new IOException("SOAP reply without a body");
		}
		if ("Fault".equals(content.getLocalName())) {
			Element faultString = firstChildElement(content, "faultstring");
			throw new IOException("SOAP Fault: " + (faultString == null ? "" : faultString.getTextContent()));
		}
		bodyIn = read(content);
	}

	private static Object read(Element element) {
		String type = element.getAttributeNS(XSI, "type");
		String simpleType = type.substring(type.indexOf(':') + 1);
		if (firstChildElement(element, null) == null && !simpleType.endsWith("Array")) {
			if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
				return null;
			}
			String text = element.getTextContent();
			return "boolean".equals(simpleType) ? (Object) Boolean.valueOf(text.trim()) : text;
		}
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				object.addProperty(n.getLocalName(), read((Element) n));
			}
		}
		return object;
	}

	private static Element firstChildElement(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
