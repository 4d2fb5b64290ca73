/*
 * Loads named report queries from the xdb2_topics table and runs them over JDBC, returning each
 * result as an in-memory list of DynaBean rows. getRows is the entry point. It looks a topic up
 * through findQView, which falls back to findQViewByClob when the plain content column is empty.
 * It then runs any prerequisite topics named in the topic's description, and finally passes the
 * topic SQL to queryByParams. queryByParams relies on executeQuery, which rewrites ':name'
 * placeholders and '[name]' field references into JDBC form and binds values from a parameter map.
 * Through getRows, each topic name is looked up and executed at most once per instance, because
 * both results are cached by name.
 */
package org.dalvibex.word.report.util;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WordReportUtils {

	private static final org.apache.log4j.Logger LOG = org.apache.log4j.
			Logger.getLogger(WordReportUtils.class);

	/**
	 * Parameters bound into every query run by getRows. The constructor keeps the caller's map
	 * itself, and executeQuery adds upper-cased copies of its keys to it.
	 */
	private Map<String, Object> defaultParams = new HashMap<String, Object>();
	public WordReportUtils(final Map<String, Object> _defaultParams) {
		this.defaultParams = _defaultParams;
	}

	public WordReportUtils() {
	}

	/**
	 * Returns the names matching a LIKE pattern, sorted by name. The argument is used as the
	 * pattern unchanged, so the caller supplies any '%' or '_' wildcards.
	 */
	public String[] findInitViewName(final Connection _conn, final String qviewName) {
		String sql = "SELECT qview_name FROM xdb2_topics WHERE qview_name like ? order by qview_name";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = _conn.prepareStatement(sql);
			pstmt.setString(1, qviewName);
			rs = pstmt.executeQuery();
			List<String> result = null;
			while (rs.next()) {
				if (result == null) {
					result = new ArrayList<String>();
				}
				result.add(rs.getString(1));
			}
			// No matching row gives an empty array rather than null, so null is left to mean a
			// database error.
			return result == null ? new String[0] : result.toArray(new String[result.size()]);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after an SQLException.
		return null;
	}
	/**
	 * Null means the probe has not yet succeeded. Only a successful probe stores true.
	 */
	private Boolean topicViewSupported;
	/**
	 * A failed probe leaves the cache null, so a later call retries it. A null connection returns
	 * false without probing.
	 */
	public boolean isSupportTopicView(final Connection con) {
		if (topicViewSupported == null && con != null) {
			PreparedStatement pstmt = null;
			try {
				// The condition 1 = 2 returns no rows, so the query only checks that the table
				// exists and can be read.
				String sql = "select 1 from xdb2_topics where 1 = 2";
				pstmt = con.prepareStatement(sql);
				pstmt.executeQuery().close();
				topicViewSupported = true;
			} catch (SQLException e) {
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
					}
				}
			}
		}
		// A probe that failed leaves topicViewSupported null, so this returns false.
		return topicViewSupported == null ? false : topicViewSupported.booleanValue();
	}

	/**
	 * Rows per topic name. A failed or missing query is stored as an empty list, so it is not
	 * retried.
	 */
	private Map<String, List<DynaBean>> rowsCache = new HashMap<String, List<DynaBean>>();
	/**
	 * May hold null for a name with no topic row, so that miss is remembered as well.
	 */
	private Map<String, QViewTopic> qviewCache = new HashMap<String, QViewTopic>();

	/**
	 * 通过TopicView获取数据集
	 * @param tabName
	 * @return
	 */
	public List<DynaBean> getRows(final String tabName, Connection _conn, Stack<String> tabs) {
		// Returns cached rows when present. Otherwise every prerequisite topic is executed first,
		// which also caches its rows; the recursive results themselves are discarded. The result
		// is never null.
		List<DynaBean> rows = rowsCache.get(tabName);
		if (rows == null) {
			String sql = null;
			QViewTopic topic = null;
			// containsKey rather than get, because a stored null marks a topic that is known to be
			// absent.
			if (!qviewCache.containsKey(tabName)) {//防止重复查询数据库
				topic = findQView(_conn, tabName);
				if (topic != null) {
					sql = topic.getContent();
				}
				qviewCache.put(tabName, topic);
			} else {
				topic = qviewCache.get(tabName);
				if (topic != null) {
					sql = topic.getContent();
				}
			}
			if (topic != null) {
				tabs = tabs == null ? new Stack<String>() : tabs;
				tabs.add(tabName);
				try {
					// A requirement already on the tabs stack is skipped. For example, if A
					// requires B and B requires A, the inner call finds A on the stack and does
					// not recurse again.
					for (String requirement : topic.getPrerequisites()) {
						if (!tabs.contains(requirement)) {//防止循环引用
							tabs.add(requirement);
							getRows(requirement, _conn, tabs);
						}
					}
				} finally {
					tabs.pop();
				}
			}
			// A topic with null content, or a query that fails, ends up as an empty list through
			// the next line.
			rows = sql == null ? null : queryByParams(sql, defaultParams, _conn);
			rows = rows == null ? new ArrayList<DynaBean>(0) : rows;
			rowsCache.put(tabName, rows);
		}
		return rows;
	}

	/**
	 * 按参数执行查询，返回数据行
	 * @param ql SQL语句
	 * @param params 输入参数
	 * @param _conn 数据库链接
	 * @return 出错时返回null
	 */
	public List<DynaBean> queryByParams(String ql, final Map<String, Object> params, Connection _conn) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// executeQuery opens its own statement, and the local stmt is recovered from the
			// result set below so that it can be closed.
			rs = executeQuery(ql, params, _conn, stmt);
			if (rs != null) {
				stmt = (PreparedStatement) rs.getStatement();
				// Passing true, true lower-cases the property names and uses column labels. The
				// rows are copied into memory, which is why the result set and statement can be
				// closed in finally.
				RowSetDynaClass dhVal = new RowSetDynaClass(rs, true, true);
				dhVal.getRows();
				return dhVal.getRows();
			}
		} catch (SQLException e) {
			LOG.error(new StringBuilder("SQL:").append(ql).append("\r\n").append(e.getMessage()).toString());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
		return null;
	}

	/**
	 * One topic row. The query text is in content, and the description may name prerequisite
	 * topics.
	 */
	class QViewTopic {
		private String content;
		private String qviewName;
		private String dataSource;
		private String description;
		private String[] prerequisites;

		public void setDescription(final String description) {
			this.description = description;
		}

		/**
		 * Parses the names between the first '{' and the next '}' after the marker "先执行",
		 * lower-cased and split on commas, with empty tokens dropped. For example,
		 * "先执行{TAB_A,tab_b}" gives [tab_a, tab_b]. The result is computed once, and the array is
		 * empty when the marker or either brace is missing.
		 */
		public String[] getPrerequisites() {
			if (prerequisites == null) {
				if (!StringUtils.isEmpty(this.description)) {
					int start = description.indexOf("先执行");
					if (start != -1) {
						start = description.indexOf("{", start);
						if (start != -1) {
							int end = description.indexOf("}", start);
							if (end != -1) {
								prerequisites = StringUtils.split(description.substring(start + 1, end).toLowerCase(), ',');
								return prerequisites;
							}
						}
					}
				}
				prerequisites = new String[0];
			}
			return prerequisites;
		}

		public void setDataSource(final String dataSource) {
			// The literal text "null" is stored as a real null.
			this.dataSource = "null".equals(dataSource) ? null : dataSource;
		}

		public String getContent() {
			return content;
		}

		public void setContent(final String content) {
			this.content = content;
		}

		public void setQviewName(final String qviewName) {
			this.qviewName = qviewName;
		}
	}

	/**
	 * Returns null when no row matches or on any Throwable. The first column is streamed when the
	 * driver reports it as CLOB, and read as a string otherwise.
	 */
	public QViewTopic findQView(final Connection _conn, final String qviewName) {
		String sql = "SELECT content, data_source, description FROM xdb2_topics WHERE qview_name = ?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = _conn.prepareStatement(sql);
			pstmt.setString(1, qviewName);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				QViewTopic qView = new QViewTopic();
				qView.setQviewName(qviewName);
				// isSupportClob becomes true only on the non-CLOB path.
				int columnType = rs.getMetaData().getColumnType(1);
				boolean isSupportClob = false;
				if (Types.CLOB == columnType) {
					Clob clob = rs.getClob(1);
					if (clob != null) {
						BufferedReader in = new BufferedReader(clob.getCharacterStream());
						try {
							StringBuilder sb = new StringBuilder();
							char[] buf = new char[1024];
							int len = in.read(buf);
							while(len != -1){
								sb.append(buf, 0, len);
								len = in.read(buf);
							}
							qView.setContent(sb.toString());
						} finally {
							in.close();
						}
					}
				} else {
					qView.setContent(rs.getString(1));
					isSupportClob = true;
				}
				// An empty content on the non-CLOB path triggers the retry against content_clob
				// below. A CLOB column is returned as it is, even when empty.
				if (!StringUtils.isEmpty(qView.getContent()) || !isSupportClob) {
					qView.setDataSource(rs.getString(2));
					qView.setDescription(rs.getString(3));
					return qView;
				}
				return findQViewByClob(_conn, qviewName);
			}
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Same as findQView but reads content_clob, and always returns the row it finds.
	 */
	private QViewTopic findQViewByClob(final Connection _conn, final String qviewName) {
		String sql = "SELECT content_clob, data_source, description FROM xdb2_topics WHERE qview_name = ?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = _conn.prepareStatement(sql);
			pstmt.setString(1, qviewName);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				QViewTopic qView = new QViewTopic();
				qView.setQviewName(qviewName);
				if (Types.CLOB == rs.getMetaData().getColumnType(1)) {
					Clob clob = rs.getClob(1);
					if (clob != null) {
						BufferedReader in = new BufferedReader(clob.getCharacterStream());
						try {
							StringBuilder sb = new StringBuilder();
							char[] buf = new char[1024];
							int len = in.read(buf);
							while(len != -1){
								sb.append(buf, 0, len);
								len = in.read(buf);
							}
							qView.setContent(sb.toString());
						} finally {
							in.close();
						}
					}
				} else {
					qView.setContent(rs.getString(1));
				}
				qView.setDataSource(rs.getString(2));
				qView.setDescription(rs.getString(3));
				return qView;
			}
		} catch (Throwable e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 处理SQL语句
	 * @param sql SQL语句
	 * @param params 输入参数
	 * @param _conn 数据库链接
	 * @param pstmt 
	 * @return
	 */
	public ResultSet executeQuery(String sql, final Map<String, Object> params, final Connection _conn, PreparedStatement pstmt) {
		// Returns an open ResultSet that the caller must close along with rs.getStatement(), or
		// null on SQLException, in which case the statement is closed here. Assigning the pstmt
		// argument does not reach the caller.
		if (!StringUtils.isEmpty(sql) && sql.endsWith(";")) {//去掉接尾分号
			sql = sql.substring(0, sql.length() - 1);
		}

		if (sql != null && sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		ResultSet rs = null;
		// 转换key为大写
		for (String key : new ArrayList<String>(params.keySet())) {
			// Adds an upper-case alias for each key, because the placeholder names below are
			// upper-cased before lookup.
			if (!key.equals(key.toUpperCase())) {
				params.put(key.toUpperCase(), params.get(key));
			}
		}

		// 把to_date(:report_end_date,...)转换成普通参数
		if (sql.contains("to_date(:report_end_date,'yyyy-mm-dd')")) {
			// Turns this one date-conversion call into a plain parameter, so the bound value is
			// passed directly.
			sql = StringUtils.replace(sql, "to_date(:report_end_date,'yyyy-mm-dd')", ":report_end_date");
		}

		// paraList records each placeholder name in order of appearance, which matches the order
		// of the '?' marks it produces.
		List<String> paraList = new ArrayList<String>();
		boolean dot = false;// 判断是否在参数状态内
		boolean fdot = false;// 是否在引用字段
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		// Single scan. sb builds the JDBC SQL, sb1 collects a ':name', and sb2 collects a
		// '[name]'.
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == ':') {
				sb.append('?');
				dot = true;
				sb1.setLength(0);
			} else if (ch == '[') {
				fdot = true;
				sb2.setLength(0);
			} else if (dot) {
				// A name ends at ')', ',' or a separator, and that character is kept in the output
				// after the '?'.
				if (ch == ')' || ch == ',' || isSeparator(ch)) {
					dot = false;
					String key = sb1.toString().toUpperCase();
					paraList.add(key);
					if (key.endsWith("?")) {
						// 处理':?STOCKCODE?'参数，支持列表值
						Object o = params.get(key);
						if (o != null && o instanceof List) {
							List<?> list = (List<?>) o;
							// A ':?NAME?' whose value is a list of 3 becomes "?,?,?", because the
							// ':' already wrote the first '?' and this loop adds ",?" twice.
							for (int j = 1; j < list.size(); j++) {
								sb.append(",?");
							}
						}
					}
					sb.append(ch);
				} else {
					sb1.append(ch);
				}
			} else if (fdot) {//字段引用，用于对表字段名的动态处理，比如某个年份字段名的变化
				if (ch == ']') {
					fdot = false;
					String key = sb2.toString().toUpperCase();
					Object o = params.get(key);
					// The value replaces '[NAME]' only if isIdentifier accepts it. Otherwise the
					// reference stays in the SQL as '[NAME]' with the name upper-cased.
					if (o != null && isIdentifier(o.toString())) {
						sb.append(o.toString());
					} else {//没有数据
						if (o != null) {
							LOG.warn(String.format("SQL field %s value is not a field name.", key));
						}
						sb.append("[").append(key.toString()).append("]");
					}
				} else {
					sb2.append(ch);
				}
			} else {
				sb.append(ch);
			}
		}
		// Handles a placeholder that runs to the end of the SQL, since there is no terminating
		// character to close it inside the loop.
		if (dot && sb1.length() > 0) {
			String key = sb1.toString().toUpperCase();
			paraList.add(key);
			if (key.endsWith("?")) {
				// 处理':?STOCKCODE?'参数，支持列表值
				Object o = params.get(key);
				if (o != null && o instanceof List) {
					List<?> list = (List<?>) o;
					for (int j = 1; j < list.size(); j++) {
						sb.append(",?");
					}
				}
			}
		}

		String jdbcSql = sb.toString();
		try {
			pstmt = _conn.prepareStatement(jdbcSql);
			// col advances once per scalar value and once per list element, following the
			// expansion done above.
			int col = 1;
			for (int i = 0; i < paraList.size(); i++) {
				String key = paraList.get(i);
				Object o = params.get(key);
				// A missing REPORT_MARK_DATE falls back to the REPORT_END_DATE value.
				if (o == null && "REPORT_MARK_DATE".equals(key)) {//缺省使用REPORT_END_DATE
					o = params.get("REPORT_END_DATE");
				}
				if (o == null) {
					// An unknown parameter is bound as a VARCHAR null instead of failing the
					// query.
					pstmt.setNull(col++, java.sql.Types.VARCHAR);
					LOG.warn(String.format("SQL param %s value not found.", key));
				} else {
					if (o instanceof String) {
						pstmt.setString(col++, (String) o);
					} else if (o instanceof BigDecimal) {
						pstmt.setBigDecimal(col++, (BigDecimal) o);
					} else if (o instanceof Integer) {
						pstmt.setInt(col++, (Integer) o);
					} else if (o instanceof Long) {
						pstmt.setLong(col++, (Long) o);
					} else if (o instanceof java.util.Date && !(o instanceof Timestamp)) {
						pstmt.setDate(col++, new java.sql.Date(((java.util.Date) o).getTime()));
					} else if (o instanceof java.sql.Date) {
						pstmt.setDate(col++, (java.sql.Date) o);
					} else if (o instanceof Timestamp) {
						pstmt.setTimestamp(col++, (Timestamp) o);
					} else if (o instanceof Double) {
						pstmt.setDouble(col++, (Double) o);
					} else if (o instanceof Float) {
						pstmt.setFloat(col++, (Float) o);
					} else if (o instanceof Short) {
						pstmt.setShort(col++, (Short) o);
					} else if (o instanceof List) {
						List<?> list = (List<?>) o;
						for (int j = 0; j < list.size(); j++) {
							Object v = list.get(j);
							if (v instanceof String) {
								pstmt.setString(col++, (String) v);
							} else if (v instanceof BigDecimal) {
								pstmt.setBigDecimal(col++, (BigDecimal) v);
							} else if (v instanceof Integer) {
								pstmt.setInt(col++, (Integer) v);
							} else if (v instanceof Long) {
								pstmt.setLong(col++, (Long) v);
							} else if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
								pstmt.setDate(col++, new java.sql.Date(((java.util.Date) v).getTime()));
							} else if (v instanceof java.sql.Date) {
								pstmt.setDate(col++, (java.sql.Date) v);
							} else if (v instanceof Timestamp) {
								pstmt.setTimestamp(col++, (Timestamp) v);
							} else if (v instanceof Double) {
								pstmt.setDouble(col++, (Double) v);
							} else if (v instanceof Float) {
								pstmt.setFloat(col++, (Float) v);
							} else if (v instanceof Short) {
								pstmt.setShort(col++, (Short) v);
							} else {
								pstmt.setString(col++, v.toString());
							}
						}
					} else {
						pstmt.setString(col++, o.toString());
					}
				}
			}

			rs = pstmt.executeQuery();
			return rs;
		} catch (SQLException e) {
			LOG.error(String.format("SQL: %s \r\n%s", sql, e.getMessage()));
			rs = null;
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e1) {
				}
			}
		}
		return rs;
	}

	/**
	 * True for a non-empty string made only of letters, digits, '_', '.' and '$'. For example,
	 * "T.Y2020" passes and "a b" fails.
	 */
	private static boolean isIdentifier(final String name) {
		if (name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.' && ch != '$') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Digits, '-' and '.' never end a parameter name. The listed characters and any other Java
	 * whitespace do.
	 */
	static boolean isSeparator(final char ch) {
		if ((ch > '0' && ch < '9') || ch == '-' || ch == '.') {
			return false;
		}
		for (int i = 0; i < WHITESPACE_CHARS.length; i++) {
			if (ch == WHITESPACE_CHARS[i]) {
				return true;
			}
		}
		if (Character.isWhitespace(ch)) {//其他空白字符
			return true;
		}
		return false;
	}

	/**
	 * Searched linearly by isSeparator, so sorting the array in the static block does not change
	 * any result.
	 */
	final static char[] WHITESPACE_CHARS = {
		0x3000,//全角空格 
		0x20,//半角空格 
		0x09,//横向制表符 
		0x0A//换行 
		, 0x0D//回车 
		, 0x00a0//Latin 1 in char*:不换行空格 
	};

	static {
		Arrays.sort(WHITESPACE_CHARS);
	}
}
