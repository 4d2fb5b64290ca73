/*
 * Parses a JSON object into this map, turning each top-level array into a named WdDataTable of
 * WdDataRow maps and keeping every other value as Jackson read it; toJson writes the map back out.
 * load adds to whatever the map already holds, so repeated calls merge keys and the later value
 * wins. Row cells hold only Strings and Numbers, produced by toValue.
 */
package org.dalvibex.word.common.protocol;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.NumericNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

public class WdDataResponse extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private ObjectMapper newMapper() {
		return new ObjectMapper();
	}

	/**
	 * 装载数据。
	 * 
	 * @param reader 输入字符串。
	 */
	public void load(String reader) {
		try {
			ObjectMapper mapper = newMapper();
			// Empty strings are read as null objects, and raw control characters inside JSON
			// strings are tolerated instead of failing the parse.
			mapper.configure(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

			WdDataResponse map = mapper.readValue(reader, WdDataResponse.class);

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object val = entry.getValue();
				// Reading into a Map leaves arrays as java.util.List, so they are turned back into
				// a tree to reach the ArrayNode branch.
				if (val instanceof List)
					val = mapper.valueToTree(val);
				if (val instanceof ArrayNode) {
					WdDataTable table = new WdDataTable();
					table.setTableName(entry.getKey());
					this.put(entry.getKey(), table);

					ArrayNode array = (ArrayNode) val;
					for (int i = 0; i < array.size(); i++) {
						JsonNode row = array.get(i);

						WdDataRow datRow = new WdDataRow();
						// An element that is not an object still adds an empty row, so the table
						// keeps one row per array element.
						if (row instanceof ObjectNode) {
							ObjectNode n = (ObjectNode) row;
							Iterator<Map.Entry<String, JsonNode>> it = n.getFields();
							while (it.hasNext()) {
								Map.Entry<String, JsonNode> item = it.next();
								Object v = toValue(item.getValue());
								datRow.put(item.getKey(), v);
							}
						}
						table.add(datRow);
					}
				} else
					this.put(entry.getKey(), val);
			}
		} catch (Exception e) {
			// Errors are only printed, so malformed input leaves the map unchanged and load
			// returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Text becomes a String and numbers keep their Number type; anything else becomes its text,
	 * e.g. a boolean true becomes "true".
	 */
	private Object toValue(JsonNode v) {
		if (v instanceof TextNode)
			return v.asText();
		if (v instanceof NumericNode)
			return ((NumericNode) v).getNumberValue();
		return v.asText();
	}

	/**
	 * Tables serialize as plain arrays of rows because their name is ignored; returns null if
	 * writing fails.
	 */
	public String toJson() {
		try {
			ObjectMapper mapper = newMapper();
			return mapper.writeValueAsString(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
