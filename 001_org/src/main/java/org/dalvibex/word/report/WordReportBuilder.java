/*
 * Fills a Word report's content controls, repeating blocks and chart pictures from data gathered
 * out of JDBC databases, a query-processor result and XBRL facts. initialize must run first. It
 * opens connections, reading extra connection settings, stored query views and report parameters
 * from the configured database. It then runs the data file through the processor into queryResult,
 * binds parameters and loads the template's data sets into seriesDataMap. The fill methods
 * fillControl, fillTuple and buildChart read from queryResult and seriesDataMap, whose keys are
 * upper-case data set names; the class also serves as the connection pool the processor draws
 * from, and close releases the opened connections.
 */
package org.dalvibex.word.report;

import com.fasterxml.jackson.databind.node.ValueNode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.idata.CpInputSource;
import net.gbicc.idata.CpProcessor;
import net.gbicc.idata.xml.MemRowSet;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.report.util.WordReportUtils;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.chart.HashedSeriesData;
import org.dalvibex.word.tagging.formula.WordContext;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.XmtConnection;
import org.dalvibex.word.template.XmtDataParameter;
import org.dalvibex.word.template.XmtDataSet;
import org.dalvibex.word.template.XmtDataSource;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExecutionContext;
import org.dalvibex.word.template.mapping.IKeyAction;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.utils.XdmHelper;

import system.data.gc.ConnectionPool;
import system.data.gc.Processor;
import system.data.gc.ProcessorFactory;
import system.data.gc.ProcessorManager;
import system.data.gc.Result;
import system.lang.Decimal;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.qizx.xquery.ResultSequence;

/**
 * Acts as the ConnectionPool registered with ProcessorManager in loadQueryResult, handing out the
 * connections held in the connections map through getConnection.
 */
public class WordReportBuilder implements Closeable, ConnectionPool {
	private static final Logger logger = LoggerFactory.getLogger(WordReportBuilder.class);

	/**
	 * Rows and category/value pairs per data set, keyed by the data set name upper-cased; filled
	 * by getDataSet and read by fillControl, getCount, fillTuple and ChartBuilder.
	 */
	private Map<String, HashedSeriesData> seriesDataMap = new HashMap<String, HashedSeriesData>();
	/**
	 * Query text of stored views from the configuration database, keyed by upper-cased view name;
	 * getDataSet runs this text instead of the data set's own SQL when the names match.
	 */
	private Map<String, String> qviewContents = new HashMap<String, String>();

	XmtTemplate template;
	DocumentMapping mapping;
	WordDocument wordDocument;
	XbrlInstance xbrlInstance;
	File dataFile;

	private final WordBuilder builder;
	/**
	 * Output of the processor for the data file; its keys are the lower-case ids referenced by
	 * "json:" key codes and data set names. Null when no data file is set or processing fails.
	 */
	private Result queryResult;
	/**
	 * Open connections keyed by name; template connection names and configuration source names are
	 * stored upper-cased, and lookups try the exact key before the upper-cased one.
	 */
	private Map<String, Connection> connections = new HashMap<String, Connection>();

	/**
	 * The WordBuilder supplies connection settings, query parameters and report options used
	 * throughout.
	 */
	WordReportBuilder(WordBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Writes one value into control for row index. A "JSON:" key code reads queryResult, any other
	 * key code containing "$" is evaluated as an expression over seriesDataMap rows, and otherwise
	 * "ID.KEY" picks a column of one seriesDataMap row. Missing rows or values leave the control
	 * untouched, and exceptions are printed and swallowed.
	 */
	void fillControl(IWordControl control, MapItemType mapItem,
					 IKeyAction keyAction, int index) {
		if (keyAction.getKeyCode() == null)
			return;
		try {
			// Upper-casing makes the prefix test case-insensitive; ids and column keys for
			// queryResult are lower-cased back to match its keys. Example: "json:sales.amount"
			// gives firstIndex 4, secondIndex 10, id "sales" and key "amount".
			String keyCode = keyAction.getKeyCode().toUpperCase();
			if (keyCode.startsWith("JSON:")) {
				int firstIndex = keyCode.indexOf(":");
				int secondIndex = keyCode.indexOf(".");
				String id = (secondIndex == -1) ? keyCode.substring(
						firstIndex + 1).toLowerCase() : keyCode.substring(
						firstIndex + 1, secondIndex).toLowerCase();
				if (queryResult != null && queryResult.containsKey(id)) {
					Object value = queryResult.get(id);
					if (value != null) {
						// MemRowSet rows are picked by the tuple row index, so each repeated block
						// gets its own row.
						if (value instanceof MemRowSet) {
							MemRowSet sqource = (MemRowSet) value;
							List<DynaBean> rows = sqource.getRows();
							if (rows != null && rows.size() > index) {
								DynaBean bean = rows.get(index);
								String key = (secondIndex == -1) ? ""
										: keyCode.substring(secondIndex + 1)
										.toLowerCase();
								String text = formatText(bean.get(key)
										.toString(), mapItem);
								control.setText(text);
							}
						} else if (value instanceof ValueNode) {
							ValueNode sqource = (ValueNode) value;
							String text = formatText(sqource.asText(), mapItem);
							control.setText(text);
						} else if (value instanceof List) {
							List sqource = (List) value;
							if (sqource != null && sqource.size() > index) {
								// Each list element is cast to a Map; a key code without a column
								// part logs an error and then looks up the empty key.
								Map row = (Map) sqource.get(index);
								if (secondIndex == -1)
									logger.error(mapItem.getName()
											+ " .keyCode = " + keyCode
											+ " config error.");
								String key = (secondIndex == -1) ? "" : keyCode
										.substring(secondIndex + 1)
										.toLowerCase();
								if (row.get(key) != null) {
									String text = formatText(
											row.get(key).toString(), mapItem);
									control.setText(text);
								}
							}
						} else if (value instanceof Map) {
							// A single map ignores the row index, so every row reads the same
							// entry.
							Map row = (HashMap) value;
							if (secondIndex == -1)
								logger.error(mapItem.getName() + " .keyCode = "
										+ keyCode + " config error.");
							String key = (secondIndex == -1) ? ""
									: keyCode.substring(secondIndex + 1)
									.toLowerCase();
							if (row.get(key) != null) {
								String text = formatText(row.get(key)
										.toString(), mapItem);
								control.setText(text);
							}
						} else {
							// Other value types are looked up again with everything after the
							// colon: for "JSON:TOTAL" this is the same entry, but for "JSON:A.B"
							// the key "a.b" is read.
							Object text = queryResult.get(keyCode.substring(
									firstIndex + 1).toLowerCase());
							control.setText(formatText(text.toString(), mapItem));
						}
					}
				}
			} else {
				// Each expression variable "ID.COL" takes column COL of row index in data set ID;
				// a missing data set, too short row list or null column sets the variable to 0 so
				// the formula can still be evaluated.
				if (keyCode.contains("$")) {
					CompiledExpression mapExpression = Parser.Compile(keyCode);
					Set<String> variables = mapExpression.getVariables();
					ExecutionContext context = new ExecutionContext();
					for (String item : variables) {
						String thisCode = item.toUpperCase();
						int idx = thisCode.indexOf(".");
						if (idx == -1) {
							logger.error(mapItem.getName()
									+ " .keyCode expression "

									+ keyCode
									+ " config error.");
							logger.error("thisCode = " + thisCode
									+ " config error.");
						}
						String id = (idx == -1) ? "" : thisCode
								.substring(0, idx);
						String key = (idx == -1) ? "" : thisCode
								.substring(idx + 1);
						List beans = seriesDataMap.get(id);
						if (beans != null && beans.size() > index) {
							Object value = ((DynaBean) beans.get(index))
									.get(key);
							if (value == null)
								context.setVariable(item, 0);
							else
								context.setVariable(item, value);
						} else
							context.setVariable(item, 0);
					}
					try {
						String formula = mapExpression.execute(context)
								.getStrValue();
						String text = formatText(formula, mapItem);
						control.setText(text);
					} catch (Throwable ex) {
						// Errors whose message contains "Invalid Nan" return without logging,
						// other failures print a stack trace; either way the control keeps its
						// current text.
						String message = ex.getMessage();
						if (message != null && message.contains("Invalid Nan")) {
							return;
						} else {
							ex.printStackTrace();
							return;
						}
					}
					return;
				}
				// A plain key code such as "ORDERS.TOTAL" gives id "ORDERS" and key "TOTAL",
				// matching the upper-cased data set names and column names stored by getDataSet.
				int idx = keyCode.indexOf(".");
				if (idx == -1) {
					logger.error(mapItem.getName() + " .keyCode = " + keyCode
							+ " config error.");
				}
				String id = (idx == -1) ? "" : keyCode.substring(0, idx);
				String key = (idx == -1) ? "" : keyCode.substring(idx + 1);
				List beans = seriesDataMap.get(id);
				if (beans != null && beans.size() > index) {
					DynaBean bean = (DynaBean) beans.get(index);
					Object text = bean.get(key);
					if (text != null) {
						control.setText(formatText(text.toString(), mapItem));
					}
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the direct child content controls of ele whose tag equals tag, in document order;
	 * null for a null element or empty tag, otherwise a possibly empty list.
	 */
	private List<WdContentControl> findControlsByTag(XdmElement ele, String tag) {
		if ((ele == null) || (StringUtils.isEmpty(tag))) {
			return null;
		}
		List<WdContentControl> list = new ArrayList<WdContentControl>();
		for (XdmElement e : ele.elements()) {
			WdContentControl cc = e instanceof WdContentControl ? (WdContentControl) e
					: null;
			if ((cc != null) && (tag.equals(cc.getTag()))) {
				list.add(cc);
			}
		}
		return list;
	}

	/**
	 * Row count available for an action, used by fillTuple to decide how many copies of a block to
	 * produce. Returns 0 for a missing key code, OutputSample actions, unknown ids, and
	 * non-"json:" key codes without a dot.
	 */
	public int getCount(IKeyAction action) {
		if (action.getKeyCode() == null)
			return 0;
		if (action.getKeyAction() == KeyActionType.OutputSample)
			return 0;
		// The prefix is matched in lower case only here, and the id keeps its original case for
		// the queryResult lookup.
		if (action.getKeyCode().startsWith("json:")) {
			String keyCode = action.getKeyCode();
			String lowerId = keyCode.indexOf(".") == -1 ? keyCode.substring(keyCode.indexOf(":") + 1)
					: keyCode.substring(keyCode.indexOf(":") + 1, keyCode.indexOf("."));
			Object obj = queryResult == null ? null : queryResult.get(lowerId);
			// ResultSequence values fall through and count as 0.
			if (obj instanceof ResultSequence) {

			} else if (obj instanceof List) {
				return ((List) obj).size();
			} else if (obj instanceof MemRowSet) {
				MemRowSet memSource = (MemRowSet) obj;
				return memSource.size();
			}
			return 0;
		}
		int idx = 0;
		try {
			String keyCode = action.getKeyCode().toUpperCase();
			if (!action.getKeyCode().contains(".")) {
				return 0;
			}
			// The dot position from the original key code cuts the upper-cased copy, so
			// "orders.total" yields id "ORDERS".
			idx = action.getKeyCode().indexOf(".");
			String id = keyCode.substring(0, idx);
			List beans = seriesDataMap.get(id);
			if (beans != null)
				return beans.size();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Expands a repeating block: the controls tagged with the tuple name under control's parent
	 * are reused one per row, and more are cloned from the last one when rows outnumber them. The
	 * row count comes from the first item child with a positive count, and is returned.
	 */
	int fillTuple(IWordControl control, MapTuple tuple)
			throws DataModelException {
		List<WdContentControl> list = findControlsByTag(control.getParent(),
				tuple.getName());
		int count = 0;
		for (IMapInfo info : tuple.getChildren()) {
			if (!(info instanceof MapItemType)) {
				continue;
			}
			MapItemType mapItem = info instanceof MapItemType ? (MapItemType) info
					: null;
			count = getCount(mapItem);
			if (count > 0)
				break;
		}
		WdContentControl newCC = null;
		XdmElement clone = null;
		boolean bCC = false;
		// Row i uses the i-th existing block; beyond them the previous block, initially the last
		// existing one, is deep-copied, inserted right after it and has its nested control ids and
		// content cleared, so copies stay in row order.
		for (int i = 0; i < count; i++) {
			newCC = list.size() > i ? list.get(i) : null;
			if (newCC == null) {
				if (clone == null) {
					clone = (XdmElement) list.get(list.size() - 1);
				}

				XdmNode ele = clone.getOwnerDocument().importNode(clone, true);
				newCC = ele instanceof WdContentControl ? (WdContentControl) ele
						: null;
				clone.getParent().insertAfter(newCC, clone);
				clone = newCC;
				if (newCC != null) {
					newCC.clearContentControlsIdAndContent(mapping);
				}
			}
			for (IMapInfo info : tuple.getChildren()) {
				switch (info.getMapType()) {
					case Item:
					case Multiple:
					case Measure:
						MapItemType mapItem = info instanceof MapItemType ? (MapItemType) info
								: null;
						if (mapItem == null) {
							throw new IllegalArgumentException("mapItem");
						}
						for (WdContentControl cc : newCC.getContentControls(
								newCC, mapItem.getName())) {
							// Only SetValue3 items are filled per row; controls for other key
							// actions inside the block are left as they are.
							if (mapItem.getKeyAction() == KeyActionType.SetValue3) {
								fillControl(cc, mapItem, mapItem, i);
								bCC = true;
							}
						}
						break;
					default:
						break;
				}
			}
		}
		// Surplus blocks are removed from the end only when at least one control was filled.
		// Example: 5 existing blocks and count 3 give i=3 removing index 4 and i=4 removing index
		// 3, keeping the first three.
		if (bCC) {
			XdmElement ele = null;
			for (int i = count; i < list.size(); i++) {
				ele = (XdmElement) list.get(list.size() - (i - count + 1));
				ele.getParent().removeChild(ele);
			}
			return count;
		}
		return count;
	}

	/**
	 * Percent items are rescaled for display using the template, with a percent sign when the
	 * builder asks for it; other items use their own formatting, and a null mapItem returns src
	 * unchanged.
	 */
	private String formatText(String src, MapItemType mapItem) {
		if (mapItem == null) {
			return src;
		}
		if (mapItem.isPercentItem()) {
			return mapItem.applyBaseScaleXbrl2View(src, template,
					builder.isOutputPercentSign());
		}
		return mapItem.formatValue(src);
	}

	/**
	 * Runs the data file through a CpProcessor with the builder's query parameters as the input
	 * map. Registering this object as the pool lets the processor obtain the connections opened by
	 * openConnections, so that must happen first. Failures are logged and leave queryResult as it
	 * was.
	 */
	private void loadQueryResult() {
		try {
			if (dataFile == null)
				return;

			ProcessorManager.registerPool(this);

			String mix = "mix";
			// The factory name ties this registration to the createProcessor call just below.
			ProcessorManager.registerFactory(mix, new PFactory());
			Processor processor = ProcessorManager.createProcessor(mix);
			CpInputSource input = new CpInputSource();
			input.setSystemId(dataFile.getAbsolutePath());
			if(builder.getDbQueryParams() != null){
				input.setMap(builder.getDbQueryParams());
			}
			this.queryResult = processor.process(input);
			System.out.println(this.queryResult + "----result");
		} catch (Throwable t) {
			logger.error("init db data", t);
		}

	}

	/**
	 * The ready flag is false while connections are opened and the data file is processed, so
	 * close does nothing in that window; the finally block restores it even on failure. Builder
	 * parameters are then copied onto the template's data parameters of the same name before any
	 * data set is queried, so runQuery binds them. Data sets already in seriesDataMap are not
	 * loaded again, and errors are logged rather than thrown.
	 */
	public void initialize() {
		try {
			try {
				this.ready = false;
				openConnections();
				loadQueryResult();
			} finally {
				this.ready = true;
			}

			XmtDataSource dataSource = template.getDataSource();
			Map<String, Object> params = builder.getDbQueryParams();
			if (params != null) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					XmtDataParameter para = dataSource.getDataParameter(entry
							.getKey());
					if (para != null)
						para.setValue(entry.getValue());
				}
			}
			for (XmtDataSet dataSet : dataSource.getDataSets()) {
				String name = dataSet.getDataSetName().toUpperCase();
				if (!this.seriesDataMap.containsKey(name)) {
					getDataSet(dataSet);
				}
			}
		} catch (Throwable t) {
			logger.error("init db data", t);
		}
	}

	/**
	 * Data sets whose SQL binds a parameter with a "$" default; runQuery adds them so
	 * refreshScenarioData can run them again.
	 */
	private Set<XmtDataSet> scenarioDataSets = new HashSet<XmtDataSet>();

	/**
	 * Re-runs each scenario data set, replacing its series in seriesDataMap with a freshly built
	 * one; errors are logged.
	 */
	void refreshScenarioData() {
		if ((scenarioDataSets == null) || (scenarioDataSets.isEmpty()))
			return;
		try {
			for (XmtDataSet dataSet : this.scenarioDataSets) {
				getDataSet(dataSet);
			}
		} catch (Throwable t) {
			logger.error("refresh scenario data set", t);
		}
	}

	/**
	 * False only during the connection and data-file phase of initialize; close checks it.
	 */
	private boolean ready = true;

	/**
	 * Loads the configured data sources and query views, then opens the
	 * connections used by the data sets.
	 *
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
	private void openConnections() throws SQLException, ClassNotFoundException {
		Connection conn = null;
		// Named connection settings; entries read from IM_DS_DB are added under upper-cased source
		// names and later take precedence over template connections of the same name.
		Map<String, ConfigConnection> configInfo = builder.getConfigInfo();
		ConfigConnection config = builder.getCurrentConn();
		// The configuration database is read only when the builder has a current connection and
		// the template has a data source; otherwise a warning is logged and only the template's
		// connections are opened below.
		if (config != null && template.getDataSource() != null) {
			Class.forName(config.getDriverClassName());
			PreparedStatement pstmt = null;
			PreparedStatement viewStmt = null;
			ResultSet prs = null;
			ResultSet crs = null;
			String sql = "";
			try {
				sql = "select * from IM_DS_DB LEFT JOIN IM_DATA_SOURCE on IM_DS_DB.SOURCE_ID = IM_DATA_SOURCE.SOURCE_ID";
				conn = DriverManager.getConnection(config.getDBUrl(),
						config.getUserName(), config.getPassWord());
				pstmt = conn.prepareStatement(sql);
				prs = pstmt.executeQuery();
				while (prs.next()) {
					ConfigConnection configConn = new ConfigConnection();
					configConn.setDBUrl(prs.getString("JDBC_URL"));
					configConn.setDriverClassName(prs.getString("JDBC_DRIVER"));
					configConn.setPassWord(prs.getString("JDBC_PASSWORD"));
					configConn.setUserName(prs.getString("JDBC_USER_NAME"));
					if (configInfo == null)
						configInfo = new HashMap<String, ConfigConnection>();
					configInfo.put(prs.getString("SOURCE_NAME").toUpperCase(),
							configConn);
				}
				// Stored query views whose CONTENT replaces a data set's SQL in getDataSet when
				// QVIEW_NAME matches the data set name.
				sql = "select QVIEW_NAME, CONTENT content from xdb2_topics where topic_type_id='QVIEW'";
				viewStmt = conn.prepareStatement(sql);
				crs = viewStmt.executeQuery();
				while (crs.next()) {
					String name = crs.getString("QVIEW_NAME");
					String content = crs.getString("CONTENT");
					this.qviewContents.put(name.toUpperCase(), content);
				}
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			} finally {
				closeQuietly(prs, pstmt, crs, viewStmt);
			}
			pstmt = null;
			prs = null;
			// Key/value pairs stored for the REPORT_ID parameter are merged into the map returned
			// by getDbQueryParams, overwriting entries with the same key.
			Map<String, Object> params = builder.getDbQueryParams();
			try {
				pstmt = conn
						.prepareStatement("select KEY_CODE, KEY_VALUE from cr_object_info where object_id=:reportId ");
				pstmt.setString(1, (String) params.get("REPORT_ID"));
				prs = pstmt.executeQuery();
				while (prs.next()) {
					params.put(prs.getString("KEY_CODE"),
							prs.getString("KEY_VALUE"));
				}
			} catch (Exception sqlEx) {
				sqlEx.printStackTrace();
			} finally {
				closeQuietly(prs, pstmt);
			}
			try {
				// For views named like "default_params_%", each row's first column becomes a
				// parameter keyed by its upper-cased column name, so later rows overwrite earlier
				// ones with the same column; the configuration connection is closed afterwards in
				// all cases.
				WordReportUtils wr = new WordReportUtils(params);
				if (wr.isSupportTopicView(conn)) {
					String[] views = wr.findInitViewName(conn,
							"default_params_%");
					for (int i = 0; i < views.length; i++) {
						for (DynaBean row : wr.getRows(views[i], conn, null)) {
							String key = row.getDynaClass().getDynaProperties()[0]
									.getName();
							params.put(row.getDynaClass().getDynaProperties()[0]
									.getName().toUpperCase(), row.get(key));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeQuietly(new AutoCloseable[] { conn });
			}
		} else {
			logger.warn("currentConn  is  null");
		}
		// Template connections are opened unless the configuration supplied one under the same
		// upper-cased name; a failed connection only logs a warning.
		for (XmtConnection xmtconn : template.getDataSource().getConnections()) {
			String name = xmtconn.getDBName().toUpperCase();
			try {
				if ((configInfo != null)
						&& (configInfo.containsKey(name.toUpperCase()))) {
					continue;
				}
				Class.forName(xmtconn.getDriverClassName());
				conn = DriverManager.getConnection(xmtconn.getDBUrl(),
						xmtconn.getUserName(), xmtconn.getPassWord());
				this.connections.put(name, conn);
			} catch (Exception e) {
				logger.warn("Tempalte dbSource : " + xmtconn.getDBUrl()
						+ " - is connection failed");
			}
		}
		// Every configured source gets a new connection, closing and replacing any connection
		// already held under its upper-cased name.
		if (configInfo != null)
			for (String key : configInfo.keySet())
				try {
					ConfigConnection cconfig = configInfo.get(key);
					Class.forName(cconfig.getDriverClassName());
					conn = DriverManager.getConnection(cconfig.getDBUrl(),
							cconfig.getUserName(), cconfig.getPassWord());
					Connection connection = this.connections.get(key
							.toUpperCase());
					if (connection != null)
						try {
							connection.close();
						} catch (Throwable ex) {
						}
					this.connections.put(key.toUpperCase(), conn);
				} catch (Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Closes each non-null resource in the given order, ignoring close failures so one failing
	 * close does not prevent the rest.
	 */
	private void closeQuietly(AutoCloseable... autoCs) {
		for (AutoCloseable autoC : autoCs) {
			if (autoC != null)
				try {
					autoC.close();
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * Builds the series for one data set and stores it under its upper-cased name. The connection
	 * comes from dbRef ("default" when empty), tried as given and then upper-cased; if none is
	 * found the method returns before any branch, including "json:" and "xbrl:" sets. Exceptions
	 * are printed, and the result set and statement are closed in all cases.
	 */
	public void getDataSet(XmtDataSet dataSet) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			String dbRef = StringUtils.isEmpty(dataSet.getDBRef()) ? "default" : dataSet.getDBRef();
			Connection conn = this.connections.get(dbRef);
			if (conn == null) {
				String thisDbRef = dbRef.toUpperCase();
				conn = this.connections.get(thisDbRef);
			}
			if (conn == null) {
				logger.error("dbRef: " + dataSet.getDBRef() + " is not found.");
				return;
			}
			HashedSeriesData series = new HashedSeriesData();
			// "json:" sets read queryResult under the id after the colon, so loadQueryResult must
			// have run.
			if (dataSet.getDataSetName().startsWith("json:")) {				// 动态构造dataset
				int firstIndex = dataSet.getDataSetName().indexOf(":");
				String lowerId = dataSet.getDataSetName().substring(
						firstIndex + 1);
				Object obj = queryResult.get(lowerId);
				if (obj instanceof MemRowSet) {
					MemRowSet memSource = (MemRowSet) obj;
					@SuppressWarnings("unchecked")
					List<DynaBean> rows = memSource.getRows();
					DynaProperty[] props = memSource.getDynaProperties();
					for (DynaBean row : rows) {
						series.add(row);
						// Two-column rows also feed category/value pairs for charts: numbers
						// become BigDecimal, through double unless already BigDecimal, other
						// values go through Decimal.parse, and null stays null.
						if (props.length == 2) {
							Object category = row.get(props[0].getName());
							Object val = row.get(props[1].getName());
							if (val instanceof Number) {
								series.addValue(category, val instanceof BigDecimal ? (BigDecimal) val : new BigDecimal(((Number) val).doubleValue()));
							} else {
								series.addValue(category, val == null ? null : Decimal.parse(val));
							}
						}
					}
					seriesDataMap.put(dataSet.getDataSetName().toUpperCase(),
							series);
					return;
				} else if (obj instanceof List) {
					List list = (List) obj;
					DynaBean row = null;
					// Each map row becomes a bean with upper-cased keys so "ID.COL" key codes
					// match; a two-key map supplies category and value in its key iteration order.
					for (Object rowObj : list) {
						Map<String, Object> map = (Map<String, Object>) rowObj;
						row = new LazyDynaBean();
						for (Object keyObj : ((Map<String, Object>) rowObj)
								.keySet()) {
							String key = keyObj.toString().toUpperCase();
							row.set(key, map.get(keyObj));
						}
						series.add(row);

						Object keyName = null;
						Object keyValue = null;
						List<String> listKey = new ArrayList<String>();
						listKey.addAll(map.keySet());
						if (listKey.size() == 2) {
							keyName = map.get(listKey.get(0));
							keyValue = map.get(listKey.get(1));
							if (keyValue instanceof Number) {
								series.addValue(
										keyName,
										keyValue instanceof BigDecimal ? (BigDecimal) keyValue
												: new BigDecimal(
												((Number) keyValue)
														.doubleValue()));
							} else {
								series.addValue(keyName,
										keyValue == null ? null : Decimal
												.parse(keyValue));
							}
						}

					}
					seriesDataMap.put(dataSet.getDataSetName().toUpperCase(),
							series);
					return;
				}
			} else if (dataSet.getDataSetName().startsWith("xbrl:")) {	// 动态构造dataset
				XbrlConcept concept = null;
				String param = dataSet.getDataSetParam();
				String conceptName = null;
				String attName = null;
				if (StringUtils.isNotEmpty(param)) {
					String[] names = param.split("\\|");
					XbrlInstance instance = getWordContext().getXbrlInstance();
					if (instance == null) {
						logger.warn("实例文档为空");
					} else if (names.length < 2) {
						logger.warn("图表生成:从实例文档的取数配置不正确："
								+ param);
					} else {
						String[] conceptPer = names[0].split("\\.");
						String[] attPer = names[1].split("\\.");
						if (conceptPer.length <= 1 || attPer.length <= 1) {
							logger.warn("图表生成:从实例文档的取数配置不正确："
									+ param);
						} else {
							conceptName = conceptPer[1];
							attName = attPer[1];
							// 通过name 获取相关的属性
							concept = instance.getOwnerDTS().getConcept(
									conceptPer[0]);
							if (concept == null) {
								logger.warn("图表生成:从实例文档中未找到指定的tuple："
										+ conceptPer[0]);
							} else {
								List<Fact> facts = builder
										.getAllFacts().get(
												concept
														.getQName());
								// 获取所有事实

								DynaBean row = null;
								Object keyName = null;
								Object keyValue = null;
								// A row is added even when one side is missing, but only complete
								// pairs become chart values; a non-tuple fact logs a warning and
								// returns without storing the series.
								for (Fact fact : facts) {
									if (fact.isTuple()) {
										List<Fact> dos = fact.getFacts();
										row = new LazyDynaBean();
										keyName = null;
										keyValue = null;
										for (Fact f : dos) {
											if (f.getNode().toString().contains(conceptName)) {
												keyName = f.getStringValue();
												row.set(conceptName, keyName);
											} else if (f.getNode().toString().contains(attName)) {
												keyValue = f.getStringValue();
												row.set(attName, keyValue);
											}
										}
										series.add(row);
										if (keyName != null && keyValue != null) {
											series.addValue(keyName, new BigDecimal(keyValue.toString()));
										}
									} else {
										logger.warn("图表生成:tuple配置错误："
												+ conceptPer[0]);
										return;
									}
								}
								seriesDataMap.put(dataSet.getDataSetName()
										.toUpperCase(), series);
								return;
							}
						}
					}
				} else {
					logger.warn("图表生成:从实例文档的取数配置不正确："
							+ "未配置实例文档的id");
				}

			} else {
				// Ordinary sets run the stored view of the same name when one exists, otherwise
				// their own SQL.
				String dataName = dataSet.getDataSetName().toUpperCase();
				String queryString = this.qviewContents
						.containsKey(dataName) ? this.qviewContents
						.get(dataName) : dataSet.getDataSetSql();
				rs = runQuery(queryString, conn, pstmt, dataSet);
				// The statement created inside runQuery is recovered from the result set so the
				// finally block can close it as well.
				pstmt = rs == null ? null : (PreparedStatement) rs.getStatement();
				if (rs == null) {
					return;
				}
				ResultSetMetaData rsmd = rs.getMetaData();
				// The series is registered before rows are read, so a failure midway leaves the
				// rows read so far in the map.
				seriesDataMap.put(dataSet.getDataSetName().toUpperCase(),
						series);
				while (rs.next()) {
					DynaBean row = new LazyDynaBean();
					for (int i = 1; i <= rsmd.getColumnCount(); i++) {
						row.set(rsmd.getColumnName(i).toUpperCase(),
								rs.getObject(i));
					}
					series.add(row);
					// Two-column results give category (first column) and value (second column)
					// pairs; a null value is skipped when the builder is set to skip empty values,
					// otherwise it is added as null.
					if (rsmd.getColumnCount() == 2) {
						Object categoryObj = rs.getObject(1);
						Object valueObj = rs.getObject(2);
						if ((valueObj == null)
								&& (builder.isContinueEmptyValue())) {
							continue;
						}
						if (valueObj instanceof Number) {
							series.addValue(
									categoryObj,
									valueObj instanceof BigDecimal ? (BigDecimal) valueObj
											: new BigDecimal(
											((Number) valueObj)
													.doubleValue()));
						} else {
							series.addValue(categoryObj,
									valueObj == null ? null : Decimal
											.parse(valueObj));
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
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
				pstmt = null;
			}
		}

	}

	/**
	 * Extra characters that end a parameter name in runQuery, sorted once when the class loads;
	 * isSeparator scans the array linearly.
	 */
	static final char[] whitespaceChars = { 12288, 32, 9, 10, 13, 160 };

	static {
		Arrays.sort(whitespaceChars);
	}

	/**
	 * Decides whether ch ends a ":name" parameter: '-', '.' and digits strictly between '0' and
	 * '9' never do; the listed characters and anything Character.isWhitespace accepts do.
	 */
	static boolean isSeparator(char ch) {
		if (((ch > '0') && (ch < '9')) || (ch == '-') || (ch == '.'))
			return false;
		for (int i = 0; i < whitespaceChars.length; i++) {
			if (ch == whitespaceChars[i]) {
				return true;
			}
		}
		return Character.isWhitespace(ch);
	}

	/**
	 * Rewrites each ":name" into a JDBC placeholder and binds them in order of appearance.
	 * Example: "select * from t where a = :p1 and b in (:p2)" becomes "select * from t where a = ?
	 * and b in (?)" with names P1 and P2. Only SELECT or WITH statements are run; failures are
	 * logged with the query and return null. The pstmt argument is replaced, so callers reach the
	 * statement through the result set.
	 */
	private ResultSet runQuery(String query, Connection conn,
			PreparedStatement pstmt, XmtDataSet dataSet) {
		try {
			List<String> paramNameList = new ArrayList<String>();

			StringBuilder newSQL = new StringBuilder();
			StringBuilder paramName = new StringBuilder();
			boolean bInParam = false;
			for (int i = 0; i < query.length(); i++) {
				char ch = query.charAt(i);
				if (ch == ':') {
					newSQL.append('?');
					bInParam = true;
					paramName.setLength(0);
					continue;
				} else if (bInParam) {
					if ((ch == ')') || (ch == ',') || (isSeparator(ch))) {
						bInParam = false;
						newSQL.append(ch);
						paramNameList.add(paramName.toString().toUpperCase());
						continue;
					} else {
						paramName.append(ch);
						continue;
					}
				}
				newSQL.append(ch);
			}
			// A parameter ending the query has no trailing separator, so it is recorded here.
			if ((bInParam) && (paramName.length() > 0)) {
				paramNameList.add(paramName.toString().toUpperCase());
			}

			String sql = newSQL.toString().trim();
			if ((StringUtils.startsWithIgnoreCase(sql, "SELECT"))
					|| (StringUtils.startsWithIgnoreCase(sql, "WITH")))
				pstmt = conn.prepareStatement(sql);
			else {
				throw new SQLException(
						"sql:executeQuery on support SELECT statement");
			}

			// Placeholder i is bound from the data parameter of the same upper-cased name, so a
			// name used twice is bound twice; unknown names, null values or unlisted types leave
			// the placeholder unbound.
			if (paramNameList.size() > 0) {
				for (int i = 1; i <= paramNameList.size(); i++) {
					XmtDataParameter parameter = this.template.getDataSource().getDataParameter(paramNameList.get(i - 1));
					if (parameter != null) {
						// A "$" default marks a scenario value: the rest of the default is looked
						// up through the builder and replaces the parameter value when found, and
						// the data set is remembered for refreshScenarioData.
						if (StringUtils.startsWith(parameter.getDefaultValue(), "$")) {
							if (dataSet != null)
								this.scenarioDataSets.add(dataSet);
							Object scenarioData = this.builder
									.getParameterValue(parameter
											.getDefaultValue().substring(1));
							if (scenarioData != null) {
								parameter.setValue(scenarioData);
							}
						}
						if (parameter.getValue() != null) {
							switch (parameter.getParameterType()) {
								case DATE:
									pstmt.setDate(i,
										parameter.getValueAsDate());
									break;
								case NUMBER:
									// NUMBER values are parsed from their trimmed string form.
									pstmt.setBigDecimal(i,
										new BigDecimal(parameter.getValueAsString().trim()));
									break;
								case INTEGER:
									pstmt.setInt(i,
										parameter.getValueAsInt());
									break;
								case TIMESTAMP:
									pstmt.setTimestamp(i,
										parameter.getValueAsTimestamp());
									break;
								case VARCHAR2:
									pstmt.setString(i,
										parameter.getValueAsString());
									break;
							}
						}
					}
				}
			}

			return pstmt.executeQuery();
		} catch (SQLException e) {
			logger.error("query chart data - "
					+ (dataSet != null ? dataSet.getDataSetName() + " - "
					+ dataSet.getCaption() : "") + "\r\n" + query);
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * Closes every held connection, printing failures; does nothing while initialize is opening
	 * connections or when none are held, and leaves the map entries in place.
	 */
	@Override
	public void close() {
		if (!this.ready) {
			return;
		}
		if ((this.connections == null) || (this.connections.isEmpty()))
			return;
		for (Connection conn : this.connections.values())
			try {
				conn.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
	}

	/**
	 * Factory registered in loadQueryResult; each call creates a new CpProcessor.
	 */
	public class PFactory implements ProcessorFactory {
		public Processor createProcessor() {
			return new CpProcessor();
		}
	}

	/**
	 * Renders a chart from seriesDataMap and the item's chart settings; the local builder shadows
	 * the field, so parameters come from this.builder. A null image leaves the control unchanged
	 * and errors are printed.
	 */
	void buildChart(IWordControl control, MapItemType mapItem) {
		try {
			ChartBuilder builder = new ChartBuilder(this.seriesDataMap,
					mapItem.getChartInfos());
			builder.setContentControl(control).setTemplate(this.template);
			builder.setWordContext(getWordContext());
			builder.setDbQueryParams(this.builder.getDbQueryParams());
			builder.setConceptName( mapItem.getConcept());
			byte[] bs = builder.initialize();
			if (bs != null)
				replacePicture(control, bs, mapItem);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Only Picture controls are changed. The relationship id of the first blip names the image
	 * part; that part is removed and recreated under the same name with the new bytes, and the
	 * relationship is re-added with that id when absent.
	 */
	private void replacePicture(IWordControl control, byte[] bs, MapItemType mapItem) {
		if (ControlType.Picture.equals(mapItem.getControlType())) {
			try {
				String id = null;
				List<XdmElement> t = XdmHelper.GetTypedChildren(control.getDom(), "blip");
				if ((t != null) && (t.size() > 0)) {
					id = t.get(0).getAttributeValue(WordDocument.embed);
					// Removing the placeholder marker makes the control show its picture rather
					// than placeholder content.
					List<XdmElement> nt = XdmHelper.GetTypedChildren(control.getDom(), "showingPlcHdr");
					if ((nt != null) && (nt.size() > 0))
						nt.get(0).getParent().removeChild((XdmNode) nt.get(0));
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					baos.write(bs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				URI uri = wordDocument.getDocumentPart().getRelationships().getRelationshipByID(id).getTargetURI();
				PackagePartName ppn = PackagingURIHelper.createPartName(uri);
				PackagePart pp = wordDocument.getPackage().getPart(ppn);
				if (pp != null) {
					wordDocument.getPackage().removePart(pp);
					pp = null;
				}
				// The content type is taken from the target's file extension.
				String ctype = contentTypeOf(uri.toASCIIString());
				wordDocument.getPackage().createPart(ppn, ctype, baos);
				if (wordDocument.getDocumentPart().getRelationship(id) == null)
					wordDocument.getDocumentPart()
							.addRelationship(
									ppn,
									TargetMode.INTERNAL,
									"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image",
									id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The extension is interned so the == comparisons with string literals match by identity.
	 * Example: "/word/media/image1.png" gives "image/png", "chart.emf" gives "image/emf", and a
	 * name with no dot, a dot first or a dot last gives "image/jpeg".
	 */
	private String contentTypeOf(String uri) {
		String defaultCtype = "image/jpeg";
		int offset = uri.lastIndexOf(".");
		if ((offset <= 0) || (offset == uri.length() - 1))
			return defaultCtype;
		String t = uri.substring(offset + 1).toLowerCase().intern();
		if ("png" == t)
			return "image/png";
		if ("gif" == t)
			return "image/gif";
		if ("pict" == t)
			return "image/pict";
		if ("tiff" == t) {
			return "image/tiff";
		}
		return "image/" + t;
	}

	/**
	 * Pool lookup used by the processor: null is treated as an empty name, the exact key is tried
	 * first, then its upper-cased form; returns null when neither is held.
	 */
	public Connection getConnection(String jdbcRef) {
		if (jdbcRef == null) {
			jdbcRef = "";
		}
		Connection conn = this.connections.get(jdbcRef);
		for (String keySet : this.connections.keySet()) {
		}
		if (conn == null) {
			String thisDbRef = jdbcRef.toUpperCase();
			conn = this.connections.get(thisDbRef);
		}
		return conn;
	}

	private WordContext wordContext;

	/**
	 * Built on the first call from the document, instance, report settings, queryResult and
	 * context builder current at that moment, then reused by later calls.
	 */
	public WordContext getWordContext() {
		if (this.wordContext == null) {
			this.wordContext = new WordContext();
			this.wordContext.setWordDocument(this.wordDocument);
			this.wordContext.setXbrlInstance(this.xbrlInstance);
			this.wordContext.setReportSetting(this.builder.getReportSetting());
			this.wordContext.setResult(this.queryResult);
			this.wordContext.setContextBuilder(this.builder
					.getContextBuilder(this.mapping));
		}
		return this.wordContext;
	}

	/**
	 * Returns the map itself, so callers see data sets loaded or refreshed afterwards.
	 */
	public Map<String, HashedSeriesData> getBeanMap() {
		return this.seriesDataMap;
	}
}
