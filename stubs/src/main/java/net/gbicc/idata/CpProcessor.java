/* Stand-in for the outside library net.gbicc (not served by any registry): only the members this project calls. */
package net.gbicc.idata;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gbicc.idata.xml.MemRowSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import system.data.gc.ConnectionPool;
import system.data.gc.Processor;
import system.data.gc.ProcessorManager;
import system.data.gc.Result;

/**
 * Runs the queries of a data file (idata.xml) on the connections of the registered pool:
 *
 * <pre>
 * &lt;idata&gt;
 *   &lt;query id="sales" connection="DB1"&gt;select region, amount from sales where year = :REPORT_YEAR&lt;/query&gt;
 *   &lt;variable name="FUND_NAME" connection="DB1"&gt;select name from fund where code = :REPORT_ENTITY&lt;/variable&gt;
 *   &lt;variable name="UNIT"&gt;元&lt;/variable&gt;
 * &lt;/idata&gt;
 * </pre>
 *
 * A query gives its rows (a MemRowSet, lower-case column names) under its id. A variable gives
 * the first column of the first row of its query, or its text when it names no connection.
 * :name in a query is a parameter bound to the value of that name in the input's map.
 */
public class CpProcessor implements Processor {
	@Override
	public Result process(InputSource input) throws Exception {
		Map<String, Object> params = input instanceof CpInputSource && ((CpInputSource) input).getMap() != null
				? ((CpInputSource) input).getMap() : Collections.<String, Object> emptyMap();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		String systemId = input.getSystemId();
		Element root = (input.getByteStream() == null && input.getCharacterStream() == null && systemId != null
				&& new File(systemId).isFile() ? db.parse(new File(systemId)) : db.parse(input)).getDocumentElement();

		ConnectionPool pool = ProcessorManager.getPool();
		Result result = new Result();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if ("query".equals(e.getLocalName())) {
				result.put(e.getAttribute("id"), query(pool, e, params));
			} else if ("variable".equals(e.getLocalName())) {
				Object value = e.getTextContent();
				if (e.hasAttribute("connection")) {
					MemRowSet rows = query(pool, e, params);
					value = rows.size() == 0 ? null : rows.getRows().get(0).get(rows.getDynaProperties()[0].getName());
				}
				result.put(e.getAttribute("name"), value);
			}
		}
		return result;
	}

	private static MemRowSet query(ConnectionPool pool, Element e, Map<String, Object> params) throws Exception {
		Connection conn = pool == null ? null : pool.getConnection(e.getAttribute("connection"));
		if (conn == null)
			throw new IllegalStateException("no connection named \"" + e.getAttribute("connection") + "\"");
		List<String> names = new ArrayList<String>();
		String sql = toJdbc(e.getTextContent().trim(), names);
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < names.size(); i++) {
				Object value = params.get(names.get(i));
				if (value == null)
					ps.setNull(i + 1, Types.VARCHAR);
				else
					ps.setObject(i + 1, value);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return new MemRowSet(rs);
			}
		}
	}

	/**
	 * The SQL with each :name outside quoted text replaced by ?, the names collected in order.
	 */
	static String toJdbc(String sql, List<String> names) {
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'')
				quoted = !quoted;
			if (!quoted && c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end)))
					end++;
				names.add(sql.substring(i + 1, end));
				sb.append('?');
				i = end - 1;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
