package com.talvezo.util;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON text as XML data.
 */
public class JsonUtil {
	/**
	 * Parses the JSON text (org.json) and converts it as XmlUtil.fromObj does: the root element
	 * is "xdata", an object gives one child per member (an array member repeats the child), an
	 * array one "row" per item, and null an empty element.
	 */
	public static Document toDocument(String json) throws HgException {
		try {
			Object value = new JSONTokener(json.trim()).nextValue();
			if (value instanceof JSONObject) {
				value = ((JSONObject) value).toMap();
			} else if (value instanceof JSONArray) {
				value = ((JSONArray) value).toList();
			} else if (value == JSONObject.NULL) {
				value = null;
			}
			if (value instanceof String) {
				Document doc = DocumentHelper.createDocument();
				doc.addElement("xdata").setText((String) value);
				return doc;
			}
			return XmlUtil.fromObj(value, "xdata");
		} catch (JSONException e) {
			throw new HgException("JSON格式错误: " + e.getMessage(), e);
		}
	}
}
