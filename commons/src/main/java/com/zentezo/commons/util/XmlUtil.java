package com.zentezo.commons.util;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class XmlUtil {
	private static final XmlMapper XML = new XmlMapper();

	private XmlUtil() {
	}

	/**
	 * The root element's children by local name: nested elements as maps, repeated ones as a list,
	 * text-only ones as strings.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(InputStream in) throws IOException {
		return XML.readValue(in, Map.class);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String xml) throws IOException {
		return XML.readValue(xml, Map.class);
	}

	/**
	 * A SOAP 1.1 envelope whose Body holds &lt;tag&gt; with one child element per field, text
	 * escaped.
	 * 
	 * @param declaration true to start with an XML declaration, for a document sent as a whole
	 *            response
	 */
	public static String getSOAPXml(String tag, Map<String, String> fields, boolean declaration) {
		StringBuilder sb = new StringBuilder(256);
		if (declaration) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		sb.append("<soapenv:Header/><soapenv:Body><").append(tag).append(">");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append("<").append(e.getKey()).append(">");
			sb.append(escape(StringUtil.toString(e.getValue())));
			sb.append("</").append(e.getKey()).append(">");
		}
		sb.append("</").append(tag).append("></soapenv:Body></soapenv:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
