package com.zentezo.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.zentezo.commons.Errors;

import java.io.IOException;
import java.io.InputStream;

/**
 * JSON and XML through Jackson.
 */
public final class JsonUtil {
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final XmlMapper XML = new XmlMapper();

	private JsonUtil() {
	}

	public static <T> T toBean(InputStream in, Class<T> type) throws IOException {
		return JSON.readValue(in, type);
	}

	public static <T> T toBean(String json, Class<T> type) throws IOException {
		return JSON.readValue(json, type);
	}

	/**
	 * A failure is thrown as a clone of Errors.E999.
	 */
	public static String toJson(Object o) {
		try {
			return JSON.writeValueAsString(o);
		} catch (JsonProcessingException ex) {
			throw Errors.valueOf(ex);
		}
	}

	/**
	 * The XML of o under the root element "root".
	 */
	public static String toXml(Object o) {
		return toXml("root", o);
	}

	/**
	 * The XML of o under the root element rootName. A failure is thrown as a clone of Errors.E999.
	 */
	public static String toXml(String rootName, Object o) {
		try {
			return XML.writer().withRootName(rootName).writeValueAsString(o);
		} catch (JsonProcessingException ex) {
			throw Errors.valueOf(ex);
		}
	}
}
