/*
 * Runs report validation requests for Word and Excel attachments and answers each with a
 * ValidateResponse. process runs doValidate on a worker thread with a timeout of at least 60
 * seconds. doValidate builds the per-bulletin check directory and returns a stored result when the
 * saved request matches. Otherwise the first attachment's extension chooses
 * validateExcelAttachments or validateAttachments, which read each file through the StorageGate,
 * run the validation bridge, store the produced zip and a <validateID>_result.xml in the check
 * directory, and record progress on the request's trace memo. The class is also the DbReader
 * handed to the processing contexts; it answers named-parameter SQL over one lazily opened JDBC
 * connection kept in a field, which close releases.
 */
package org.dalvibex.word.server.processor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.stream.XMLStreamException;

import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.db.storage.XdbConnection;
import net.gbicc.xbrl.excel.ExcelBridge;
import net.gbicc.xbrl.excel.ExcelProcessContext;
import net.gbicc.xbrl.excel.report.ExcelReport;
import net.gbicc.xbrl.excel.utils.DateUtil;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.RowSetDynaClass;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.eureka.dto.ResponseContext;
import org.dalvibex.word.WordBridge;
import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.Response;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.StartupParams;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.db.DbReader;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.io.FileChangedException;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.processor.WordProcessor;
import org.dalvibex.word.common.processor.WordProcessorBase;
import org.dalvibex.word.common.protocol.ValidateFileInfo;
import org.dalvibex.word.common.protocol.ValidateFileResult;
import org.dalvibex.word.common.protocol.ValidateRequest;
import org.dalvibex.word.common.protocol.ValidateResponse;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.common.protocol.WdDataResponse;
import org.dalvibex.word.common.protocol.Xbrl2DbRequest;
import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.common.util.MD5Util;
import org.dalvibex.word.report.KeyContent;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.report.ValidateResult;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.report.WordReport;
import org.dalvibex.word.tagging.OpenXml2HtmlPage;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.utils.WordColorProcessor;
import org.dalvibex.word.utils.WordInputSource;
import org.xml.sax.InputSource;

import system.io.FastByteArrayInputStream;
import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.IQName;
import system.qizx.xquery.ResultSequence;
import system.qizx.xquery.dt.SingleString;
import system.qizx.xquery.dt.SingleWrappedObject;
import system.web.HttpUtility;

/**
 * XBRL校验处理器
 */
public class WordValidateProcessor extends WordProcessorBase implements DbReader, WordProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(WordValidateProcessor.class);

	private static final FastDateFormat DATE_FORMAT;
	/**
	 * Encodes the result XML and the text reports before they are written to disk.
	 */
	private static final Charset UTF8_CHARSET;

	/**
	 * 分隔符
	 */
	static final char[] WHITESPACE_CHARS = new char[] { (char) 12288, (char) 32, (char) 9, (char) 10, (char) 13, 160 };

	static {
		// Runs once at class load. The sort reorders WHITESPACE_CHARS in place, but
		// isSeparatorChar scans the whole array, so the order does not change its answer.
		synchronized (WordQueryProcessor.class) {
			DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd");
			UTF8_CHARSET = Charset.forName("UTF-8");
			Arrays.sort(WHITESPACE_CHARS);
		}
	}

	/**
	 * DB connection.
	 */
	private Connection connection;
	/**
	 * Holds the JDBC settings copied from the startup parameters. It is built on the first
	 * getConnection call and never reset, so every later reconnect uses the settings read at that
	 * first call.
	 */
	private XdbConnection xdbConnection;

	/**
	 * 关掉处理器，释放资源
	 */
	public void close() {
		// Closes only the JDBC connection; xdbConnection keeps its settings, so a later
		// queryByParams call opens a new connection with them.
		this.closeConnection();
	}

	/**
	 * Decides where a :name placeholder in queryByParams ends. The first test returns false for
	 * '-', '.' and characters strictly between '0' and '9' before any whitespace check. Otherwise
	 * a character is a separator when it is listed in WHITESPACE_CHARS or Character.isWhitespace
	 * accepts it. A placeholder therefore has to be followed by whitespace, a ')' (which the
	 * caller handles) or the end of the query.
	 */
	static boolean isSeparatorChar(char ch) {
		if (ch > '0' && ch < '9' || ch == '-' || ch == '.') {
			return false;
		}
		for (int i = 0; i < WHITESPACE_CHARS.length; i++) {
			if (ch == WHITESPACE_CHARS[i])
				return true;
		}

		// Falls back to Java's whitespace test for characters the array does not list.
		if (Character.isWhitespace(ch))
			return true;
		return false;
	}

	/**
	 * 实现sql查询 返回 RowSetDynaClass
	 *
	 * @param query
	 *            SQL语句
	 * @param parameters
	 *            参数
	 * @return RowSetDynaClass ，或者null
	 */
	public RowSetDynaClass queryByParams(String query, Map<String, Object> parameters) {
		// Placeholder names are upper-cased before lookup, so each key that is not already upper
		// case gets an upper-case copy in the caller's map; for example typeCode gains TYPECODE.
		// The loop walks a copied key list because the map grows during iteration. The original
		// keys stay, so the caller's map is changed by this call.
		for (String key : new ArrayList<String>(parameters.keySet())) {
			if (!key.equals(key.toUpperCase())) {
				parameters.put(key.toUpperCase(), parameters.get(key));
			}
		}

		// Returns null when no connection can be made, for example when jdbc.url is empty. Callers
		// treat null the same as a query that found no rows.
		Connection conn = this.getConnection();
		if (conn == null) {
			return null;
		}

		// cols records placeholder names in the order they appear. Entry i binds JDBC parameter
		// i+1, so a name used twice in the query is bound twice from the same map entry.
		List<String> cols = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		StringBuilder nameSb = new StringBuilder();

		// Copies the query character by character and turns each :name into '?'. Example: "where
		// a=:typeCode or b=:typeCode" becomes "where a=? or b=?" with cols [TYPECODE, TYPECODE].
		boolean isParam = false;
		for (int i = 0; i < query.length(); i++) {
			char ch = query.charAt(i);
			if (ch == ':') {
				sb.append('?');
				isParam = true;
				nameSb.setLength(0);
			} else if (isParam) {
				// A ')' ends a name and is still copied into the SQL, so ":typeCode)" inside a
				// subquery keeps its closing bracket.
				if (ch == ')') {
					// ')' 只能结束变量名
					isParam = false;
					sb.append(ch);
					cols.add(nameSb.toString().toUpperCase());
				} else if (isSeparatorChar(ch)) {
					isParam = false;
					sb.append(ch);
					cols.add(nameSb.toString().toUpperCase());
				} else {
					nameSb.append(ch);
				}
			} else {
				sb.append(ch);
			}
		}

		// A placeholder that runs to the end of the query, such as :reportYear in the Excel
		// template query, is only closed here. An empty name adds no column.
		if (isParam) {
			if (nameSb.length() > 0) {
				cols.add(nameSb.toString().toUpperCase());
			}
		}

		String preparedSql = sb.toString();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Binds each value by its runtime type; any type not listed falls back to toString and
			// setString.
			ps = conn.prepareStatement(preparedSql);
			for (int i = 0; i < cols.size(); i++) {
				Object valObj = parameters.get(cols.get(i));
				// A missing value is bound as an SQL NULL of type VARCHAR, and the name and query
				// are printed to stderr; the query still runs.
				if (valObj == null) {
					ps.setNull(i + 1, java.sql.Types.VARCHAR);
					System.err.println(new StringBuilder("SQL Param value not found: ")
							.append(cols.get(i)).toString());
					System.err.println(new StringBuilder("SQL: ").append(query).toString());
					continue;
				}
				if (valObj instanceof String) {
					String val = (String) valObj;
					ps.setString(i + 1, val);
				} else if (valObj instanceof BigDecimal) {
					BigDecimal val = (BigDecimal) valObj;
					ps.setBigDecimal(i + 1, val);
				} else if (valObj instanceof Integer) {
					Integer val = (Integer) valObj;
					ps.setInt(i + 1, val);
				} else if (valObj instanceof Long) {
					Long val = (Long) valObj;
					ps.setLong(i + 1, val);
				} else if (valObj instanceof Date) {
					// A java.util.Date is rebuilt as a java.sql.Date from its millisecond time and
					// bound with setDate.
					Date date = (Date) valObj;
					ps.setDate(i + 1, new java.sql.Date(date.getTime()));
				} else if (valObj instanceof java.sql.Date) {
					java.sql.Date date = (java.sql.Date) valObj;
					ps.setDate(i + 1, date);
				} else if (valObj instanceof Timestamp) {
					Timestamp date = (Timestamp) valObj;
					ps.setTimestamp(i + 1, date);
				} else if (valObj instanceof java.lang.Double) {
					java.lang.Double d = (java.lang.Double) valObj;
					ps.setDouble(i + 1, d);
				} else if (valObj instanceof java.lang.Float) {
					java.lang.Float f = (java.lang.Float) valObj;
					ps.setFloat(i + 1, f);
				} else if (valObj instanceof java.lang.Short) {
					java.lang.Short f = (java.lang.Short) valObj;
					ps.setShort(i + 1, f);
				} else {
					String val = valObj.toString();
					ps.setString(i + 1, val);
				}
			}
			rs = ps.executeQuery();

			// RowSetDynaClass with lowerCase set to true copies every row into memory and
			// lower-cases the column names, so the result set can be closed in finally. Callers
			// therefore read keys such as relative_path and report_type.
			return new RowSetDynaClass(rs, true);
		} catch (SQLException ex) {
			// On an SQL failure the error is printed, a rollback is tried and the method returns
			// null at the end. A caller cannot tell a failed query from a missing connection.
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e) {
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Publishes server configuration to the Word validation formulas as named parameters in one
	 * namespace. It adds the four jdbc.* settings, the StorageGate resolve service, every
	 * data.service.name.* property and up to 16 numbered biz.* groups. The jdbc parameters are
	 * always defined, with an empty string for a missing property. addExcelFormulaParams builds
	 * the same set for the Excel context, so a change to one should be mirrored in the other.
	 */
	private void addWordFormulaParams(WordProcessContext result) {
		ServerContext server = this.getServerContext();
		StartupParams params = server.getRunningParams();
		StorageGate utils = server.getStorageGate();

		{
			String strVal = params.getProperty("jdbc.url");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm",
					"jdbcUrl"), val);
		}

		{
			String strVal = params.getProperty("jdbc.driverClassName");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm",
					"jdbcDriverClassName"), val);
		}

		{
			String strVal = params.getProperty("jdbc.username");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm",
					"jdbcUserName"), val);
		}

		{
			String strVal = params.getProperty("jdbc.password");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm",
					"jdbcPassword"), val);
		}

		// 增加ribbon接口
		{
			// The resolve service is wrapped as an object rather than turned into a string, so
			// formulas receive the service instance itself.
			ResultSequence val = new ResultSequence(new SingleWrappedObject(utils.getResolveServerice()));
			result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm",
					"ribbon"), val);
		}

		// Each property data.service.name.X becomes parameter XDataService holding the trimmed
		// value. Example: data.service.name.price=" abc " gives parameter priceDataService with
		// value "abc".
		for (Object objName : (Collection<?>) params.getPropertyNames()) {
			String name = (String) objName;
			if (name.startsWith("data.service.name.")) {
				String key = name.substring("data.service.name.".length()).trim();
				String strVal = params.getProperty(name);
				String value = strVal != null ? strVal.trim() : "";
				key = new StringBuilder(key).append("DataService").toString();
				ResultSequence val = new ResultSequence(new SingleString(value));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm",
						key), val);
			}
		}

		// Scans the fixed slots 0 to 15. A slot is published only when both biz.server.i and
		// biz.query.i are non-empty, and gaps are allowed, so slots 0 and 3 can be set while 1 and
		// 2 are missing. For a published slot, login, user and password default to empty strings.
		for (int i = 0; i < 16; i++) {
			String server_i = params.getProperty(new StringBuilder("biz.server.").append(i).toString());
			if (StringUtils.isEmpty(server_i))
				continue;
			String query_i = params.getProperty(new StringBuilder("biz.query.").append(i).toString());
			if (StringUtils.isEmpty(query_i))
				continue;
			String login_i = params.getProperty(new StringBuilder("biz.login.").append(i).toString());
			String user_i = params.getProperty(new StringBuilder("biz.loginUser.").append(i).toString());
			String pwd_i = params.getProperty(new StringBuilder("biz.loginPwd.").append(i).toString());

			{
				String tmp = server_i == null ? "" : server_i;
				String key_i = new StringBuilder("bizServer").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

			{
				String tmp = query_i == null ? "" : query_i;
				String key_i = new StringBuilder("bizQuery").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

			{
				String tmp = login_i == null ? "" : login_i;
				String key_i = new StringBuilder("bizLogin").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(
						IQName.get("http://www.galnevel.com.cn/cbm", key_i),
						val);
			}

			{
				String tmp = user_i == null ? "" : user_i;
				String key_i = new StringBuilder("bizLoginUser").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(
						IQName.get("http://www.galnevel.com.cn/cbm", key_i),
						val);
			}

			{
				String tmp = pwd_i == null ? "" : pwd_i;
				String key_i = new StringBuilder("bizLoginPwd").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(
						IQName.get("http://www.galnevel.com.cn/cbm", key_i),
						val);
			}

		}

	}

	/**
	 * Adds the same named parameters as addWordFormulaParams, in the same order, to an
	 * ExcelProcessContext.
	 */
	private void addExcelFormulaParams(ExcelProcessContext result) {
		ServerContext server = this.getServerContext();
		StartupParams params = server.getRunningParams();
		StorageGate utils = server.getStorageGate();
		
		{
			String strVal = params.getProperty("jdbc.url");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(
					IQName.get("http://www.galnevel.com.cn/cbm", "jdbcUrl"), val);
		}

		{
			String strVal = params.getProperty("jdbc.driverClassName");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(
					IQName.get("http://www.galnevel.com.cn/cbm", "jdbcDriverClassName"), val);
		}

		{
			String strVal = params.getProperty("jdbc.username");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(
					IQName.get("http://www.galnevel.com.cn/cbm", "jdbcUserName"), val);
		}

		{
			String strVal = params.getProperty("jdbc.password");
			ResultSequence val = new ResultSequence(new SingleString(strVal == null ? "" : strVal));
			result.addFormulaParam(
					IQName.get("http://www.galnevel.com.cn/cbm", "jdbcPassword"), val);
		}

		{
			ResultSequence val = new ResultSequence(new SingleWrappedObject(utils.getResolveServerice()));
			result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", "ribbon"), val);
		}

		// Same mapping as the Word version: data.service.name.X becomes XDataService with the
		// trimmed value.
		for (Object objName : (Collection<?>) params.getPropertyNames()) {
			String name = (String) objName;
			if (name.startsWith("data.service.name.")) {
				String key = name.substring("data.service.name.".length()).trim();
				String strVal = params.getProperty(name);
				String value = strVal != null ? strVal.trim() : "";
				key = new StringBuilder(key).append("DataService").toString();
				ResultSequence val = new ResultSequence(new SingleString(value));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key), val);
			}
		}

		// Same slot rule as the Word version: slot i is skipped unless both biz.server.i and
		// biz.query.i are non-empty.
		for (int i = 0; i < 16; i++) {
			String server_i = params.getProperty(new StringBuilder("biz.server.").append(i).toString());
			if (StringUtils.isEmpty(server_i))
				continue;
			String query_i = params.getProperty(new StringBuilder("biz.query.").append(i).toString());
			if (StringUtils.isEmpty(query_i))
				continue;

			String login_i = params.getProperty(new StringBuilder("biz.login.").append(i).toString());
			String user_i = params.getProperty(new StringBuilder("biz.loginUser.").append(i).toString());
			String pwd_i = params.getProperty(new StringBuilder("biz.loginPwd.").append(i).toString());

			{
				String tmp = server_i == null ? "" : server_i;
				String key_i = new StringBuilder("bizServer").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

			{
				String tmp = query_i == null ? "" : query_i;
				String key_i = new StringBuilder("bizQuery").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

			{
				String tmp = login_i == null ? "" : login_i;
				String key_i = new StringBuilder("bizLogin").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

			{
				String tmp = user_i == null ? "" : user_i;
				String key_i = new StringBuilder("bizLoginUser").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

			{
				String tmp = pwd_i == null ? "" : pwd_i;
				String key_i = new StringBuilder("bizLoginPwd").append(i).toString();
				ResultSequence val = new ResultSequence(new SingleString(tmp));
				result.addFormulaParam(IQName.get("http://www.galnevel.com.cn/cbm", key_i), val);
			}

		}

	}

	/**
	 * 取得数据库连接；连接失效时重新连接（支持oracle）
	 */
	private Connection getConnection() {
		// A cached connection is reused only after a probe query succeeds. Oracle needs "select 1
		// from dual"; other databases get a bare "select 1". If the probe fails in any way, the
		// connection is closed and dropped, and the code falls through to open a new one.
		if (this.connection != null) {
			Statement statement = null;
			try {
				statement = this.connection.createStatement();

				String productName = connection.getMetaData().getDatabaseProductName();
				if (productName.toUpperCase().contains("ORACLE")) {
					statement.executeQuery("select 1 from dual");
				} else {
					statement.executeQuery("select 1");
				}
			} catch (Throwable e) {
				try {
					LOG.info("Reconnect DB ...");
					this.connection.close();
				} catch (Throwable e1) {
				}
				this.connection = null;
			} finally {
				// The probe statement is closed whether the probe succeeded or not.
				try {
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (this.connection != null) {
				return this.connection;
			}
		}

		try {
			// The connection settings are copied from the startup parameters only once, on the
			// first call.
			if (xdbConnection == null) {
				StartupParams params = this.getServerContext().getRunningParams();
				xdbConnection = new XdbConnection();
				xdbConnection.setUrl(params.getProperty("jdbc.url"));
				xdbConnection.setDriverClass(params.getProperty("jdbc.driverClassName"));
				xdbConnection.setUserName(params.getProperty("jdbc.username"));
				xdbConnection.setPassword(params.getProperty("jdbc.password"));
			}

			// An empty jdbc.url means no database is configured, and null is returned before any
			// driver is loaded.
			if (StringUtils.isEmpty(xdbConnection.getUrl())) {
				return null;
			}

			// Loads the driver class so DriverManager can find it. Any failure from here on is
			// printed and leaves this.connection as it was, which is null on this path.
			Class.forName(xdbConnection.getDriverClass());
			this.connection = DriverManager.getConnection(xdbConnection.getUrl(), xdbConnection.getUserName(),
					xdbConnection.getPassword());
			LOG.info("Connect DB OK.");

			// On Oracle, each new connection gets its session date format set so DATE values
			// convert to and from text as yyyy-mm-dd hh24:mi:ss.
			String productName = connection.getMetaData().getDatabaseProductName();
			if (productName.toUpperCase().contains("ORACLE")) {
				Statement statement = connection.createStatement();
				statement.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
				statement.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return this.connection;
	}

	private void closeConnection() {
		// Does nothing when no connection is open. The field is cleared even when close throws, so
		// the next query opens a fresh connection.
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			this.connection = null;
		}
	}

	/**
	 * 处理入口
	 */
	public WordResponse process(WordRequest request) {
		// Runs doValidate on the executor's worker thread. It stores that thread so process can
		// stop it after a timeout. Its finally block records the request and logs the elapsed time
		// whatever the outcome.
		class ValidateTask implements Callable {
			/**
			 * Written by the worker thread and read by the calling thread in the timeout branch.
			 * It stays null if the task never started.
			 */
			Thread thread;

			private WordRequest request;

			ValidateTask(WordRequest request) {
				this.request = request;
			}

			public WordResponse runValidation() {
				thread = Thread.currentThread();

				StopWatch stopWatch = new StopWatch();
				stopWatch.start();

				// Timing is logged as "Single time" except when the answer was FILE_NOT_FOUND; in
				// that case the result type is logged instead. If doValidate throws, these
				// defaults keep isSingleTime true.
				boolean isSingleTime = true;
				ValidateResultType resultType = ValidateResultType.OK;
				try {
					WordResponse response = doValidate(request);
					if (response instanceof ValidateResponse) {
						ValidateResponse valResp = (ValidateResponse) response;

						resultType = valResp.getValidateResult();
						isSingleTime = (resultType != ValidateResultType.FILE_NOT_FOUND);
					}
					return response;
				}
				finally {
					// Because this runs in finally, the request is appended to the online redo log
					// and saved by the DB write service even when doValidate throws. Both use the
					// trace memo doValidate filled in.
					WordValidateProcessor.this.getServerContext().getOnlineRedo().append(this.request);
					getServerContext().getDbWriteService().save(request);

					// split fixes the elapsed time for toSplitString without stopping the watch.
					stopWatch.split();
					if (isSingleTime) {
						LOG.info(new StringBuilder("Single time: [").append(Thread.currentThread().getId()).append("] ")
								.append(stopWatch.toSplitString()).toString());
					} else {
						LOG.info(
								new StringBuilder("Process ").append(Thread.currentThread().getId()).append("] ").append(resultType).toString());
					}
				}
			}

			public Object call() throws Exception {
				return runValidation();
			}
		}

		ValidateTask task = new ValidateTask(request);

		// A new single-thread executor is made for each call. shutdownNow in finally interrupts
		// the worker if it is still running.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<WordResponse> future = executor.submit(task);

		try {
			// The configured timeout is raised to at least 60 seconds; for example 30 becomes 60
			// and 300 stays 300.
			int nTimeout = getServerContext().getRunningParams().getValidateTimeoutSeconds();
			if (nTimeout < 60) {
				nTimeout = 60;
			}
			LOG.info("validate timeout: {} seconds.", nTimeout);
			return future.get(nTimeout, TimeUnit.SECONDS);
		} catch (TimeoutException timeoutException) {
			try {
				// The task is cancelled with interruption and given two seconds to end. If its
				// thread is still alive, it is stopped with Thread.stop. The caller gets an error
				// response either way.
				future.cancel(true);
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			if (task.thread != null && task.thread.isAlive()) {
				task.thread.stop();
				LOG.error(new StringBuilder("stop valid processor: ").append(request.getHandle()).toString());
			}
			return request.createErrorResponse("验证超时中止");
		} catch (ExecutionException executionException) {
			// doValidate threw an exception. The cause is logged with the request handle, and an
			// error response replaces the ValidateResponse.
			future.cancel(true);
			LOG.error(new StringBuilder(String.valueOf(request.getHandle())).append(" executionException").toString(),
					executionException);
			return request.createErrorResponse("执行异常中止");
		} catch (InterruptedException interruptedException) {
			future.cancel(true);
			LOG.error(new StringBuilder(String.valueOf(request.getHandle())).append(" interruptedException").toString(),
					interruptedException);
			return request.createErrorResponse("执行被中止（超时或其他异常）");
		} catch (Exception ex) {
			future.cancel(true);
			LOG.error(new StringBuilder(String.valueOf(request.getHandle())).append(" Exception").toString(), ex);
			return request.createErrorResponse("执行被中止（超时或其他异常）");
		} finally {
			executor.shutdownNow();
		}
	}

	/**
	 * Validates a ValidateRequest and returns a ValidateResponse; any other request type gets an
	 * ERROR response before anything touches the disk. The check directory is
	 * reportHome/check/<current year>/<company>/<bulletin>. It is rejected when canonicalisation
	 * puts it outside reportHome/check, for example with a bulletin ID of "../../x". A stored
	 * result is used unless noCache is set; otherwise the first attachment decides between the
	 * Excel and the Word path.
	 */
	WordResponse doValidate(WordRequest req) {
		ValidateResponse result = new ValidateResponse();

		if (req == null || !(req instanceof ValidateRequest)) {
			result.setValidateResult(ValidateResultType.ERROR);
			result.setSummaryMessage("请求参数无效，接口调用错误！");
			return result;
		}

		ValidateRequest request = (ValidateRequest) req;

		result.setWriteValidateCode(request.isWriteValidateCode(false));

		String reportHome = this.getServerContext().getReportHome();
		String checkHome = PathUtil.makePath(reportHome, "check");
		String path = PathUtil.makePath(checkHome, this.getCurrentYear());
		path = PathUtil.makePath(path, request.getCompanyCode());
		path = PathUtil.makePath(path, request.getBulletinID());

		// Company code and bulletin ID come from the request and become path segments, so the
		// canonical check has to pass before any directory is created.
		if (!isUnderDirectory(checkHome, path)) {
			result.setValidateResult(ValidateResultType.ERROR);
			result.setSummaryMessage("请求参数无效，公司代码或公告编号不正确！");
			return result;
		}

		File pathFile = new File(path);
		if (!pathFile.exists()) {
			pathFile.mkdirs();
		}

		result.setBulletinID(request.getBulletinID());
		result.setValidateID(request.getValidateID());
		result.setCompanyCode(request.getCompanyCode());
		// WAITING is the starting status. A cached response or the attachment methods replace it.
		result.setValidateResult(ValidateResultType.WAITING);
		boolean foundCache = false;
		// A cached response replaces result entirely, including the IDs set above, and validation
		// is skipped. The trace memo still records the result file name <validateID>_result.xml.
		if (!request.isNoCache()) {
			ValidateResponse cachedResult = this.findCachedResponse(request);
			if (cachedResult != null) {
				foundCache = true;
				result = cachedResult;

				String reqPath = request.getValidateID() + "_result.xml";
				request.getTraceMemo().setValidateResFile(reqPath);
			}
		}

		// Only the first attachment's extension decides the format for the whole request. xlsx or
		// xls, in any case, picks the Excel path; no attachment or a blank extension means docx.
		// Example: attachments [a.xls, b.docx] are all validated by the Excel path.
		String fileExt = "docx";
		java.util.List<ValidateFileInfo> attachments = request.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			ValidateFileInfo fileInfo = attachments.get(0);
			String tmpExt = FilenameUtils.getExtension(fileInfo.getFileName());
			if (StringUtils.isNotBlank(tmpExt)) {
				fileExt = tmpExt.trim();
			}
		}

		if (!foundCache) {
			if (StringUtils.equalsIgnoreCase("xlsx", fileExt)
					|| StringUtils.equalsIgnoreCase("xls", fileExt)) {
				this.validateExcelAttachments(request, result, path);
			} else {
				this.validateAttachments(request, result, path);
			}
		}

		// Fills in the company code when the cache or the chosen path left it blank.
		if (StringUtils.isBlank(result.getCompanyCode())) {
			result.setCompanyCode(request.getCompanyCode());
		}

		// Copies the outcome into the trace memo, which process later passes to the redo log and
		// the DB writer. request.getAttachments() must not be null here, or size() throws.
		req.getTraceMemo().setResultType(result.getValidateResult().toString());
		req.getTraceMemo().setWordFileCount(request.getAttachments().size());
		req.getTraceMemo().setResultMessage(result.getSummaryMessage());
		req.getTraceMemo().setProcessEndTime(new Date());
		// For fresh results the attachment methods already filled the messages, and items that
		// already have short JSON are skipped, so a second call changes only items that lack it,
		// such as those in a cached response.
		this.fillResultMessages(result, request.getMsgFormatType());
		return result;
	}
	
	// 输出HTML格式/JSON格式消息（全部）
	@SuppressWarnings("unchecked")
	private void fillResultMessages(ValidateResponse result, String msgFormatType) {
		// Applies only to the HTML+JSON format. For each file result without short JSON, it builds
		// a one-message ValidateResult from the file's status and message, choosing a default text
		// for the status when the message is empty. It then sets the HTML if that is missing and
		// always sets the short JSON. Example: a WARNING item with no message gets one warning
		// message, 验证有警告.
		if (!"HTML+JSON".equals(msgFormatType) || result == null)
			return;

		// The raw cast treats the default response's attachments as ValidateFileResult. Any other
		// element type fails with a ClassCastException in the loop.
		List<ValidateFileResult> fileResults = (List<ValidateFileResult>) (List) result.getDefaultResponse().getAttachments();
		for (ValidateFileResult fileItem : fileResults) {
			// Items that already carry short JSON, for example from the format handling in the
			// attachment loops, are left as they are, so calling the method twice gives the same
			// result.
			if (!StringUtils.isEmpty(fileItem.getShortValidateJson())) {
				continue;
			}
			Object document = null;
			ValidateResult vr = new ValidateResult();
			switch (fileItem.getValidateResult()) {
			case OK:
				String successMessage = fileItem.getValidateMessage();
				if (StringUtils.isEmpty(successMessage)) {
					successMessage = "验证正常";
				}
				vr.addError(new XbrlMessage("COMMON", successMessage, MsgLevel.Info, null), null);
				break;
			case FATAL:
			// Every failure status maps to the same single message at Error level.
			case ERROR:
			case NOT_FOUND:
			case FILE_CHANGED:
			case FILE_NOT_FOUND:
			case FILE_FORMAT_ERROR:
			case APP_EXCEPTION:
				String errorMessage = fileItem.getValidateMessage();
				if (StringUtils.isEmpty(errorMessage)) {
					errorMessage = "验证有错误";
				}
				vr.addError(new XbrlMessage("COMMON", errorMessage, MsgLevel.Error, null), null);
				break;
			case WARNING:
				String warnMessage = fileItem.getValidateMessage();
				if (StringUtils.isEmpty(warnMessage)) {
					warnMessage = "验证有警告";
				}
				vr.addError(new XbrlMessage("COMMON", warnMessage, MsgLevel.Warning, null), null);
				break;
			case WAITING:
				String infoMessage = fileItem.getValidateMessage();
				if (StringUtils.isEmpty(infoMessage)) {
					infoMessage = "正在处理中...";
				}
				vr.addError(new XbrlMessage("COMMON", infoMessage, MsgLevel.Info, null), null);
				break;
			case CANCELED:
				String cancelMessage = fileItem.getValidateMessage();
				if (StringUtils.isEmpty(cancelMessage)) {
					cancelMessage = "验证已取消";
				}
				vr.addError(new XbrlMessage("COMMON", cancelMessage, MsgLevel.Info, null), null);
				break;
			// Any other status adds no message, so the HTML and JSON describe an empty result.
			default:
				break;
			}
			if (StringUtils.isEmpty(fileItem.getValidateHtml())) {
				fileItem.setValidateHtml(vr.toHtml());
			}

			fileItem.setShortValidateJson(vr.toJson(false));
		}
	}

	/**
	 * 如果存在，返回校验结果；
	 */
	private ValidateResponse findCachedResponse(ValidateRequest request) {
		// Looks for a stored result under check/<year>/<company>/<bulletin> for getYear(0) and
		// then getYear(-1), and returns the first hit from loadCachedResponse. With an empty
		// company code it returns null without looking. A path that canonicalises outside the
		// check root ends the search with null.
		ValidateResponse result = null;

		String reportHome = this.getServerContext().getReportHome();
		String guid = request.getValidateID();
		String path = PathUtil.makePath(reportHome, "check");

		// first check 2 years
		for (int i = 0; i < 2; i++) {
			String year = this.getYear(0 - i);
			String path_i = PathUtil.makePath(path, year);

			if (StringUtils.isEmpty(request.getCompanyCode()))
				break;
			String path_i_h = PathUtil.makePath(path_i, request.getCompanyCode());
			String bulletinId = request.getBulletinID();
			String fullPath = PathUtil.makePath(path_i_h, bulletinId);
			if (!isUnderDirectory(path, fullPath))
				return null;
			result = this.loadCachedResponse(request, fullPath, guid);
			if (result != null)
				return result;
		}

		return result;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
	 * the check. A separator is added to the base so that a sibling such as check2 does not pass
	 * as lying under check, while the base itself counts as inside. An IOException during
	 * canonicalisation counts as outside.
	 */
	private static boolean isUnderDirectory(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A stored result is used only when both <guid>_result.xml and <guid>_req.xml exist and the
	 * saved request equals the incoming one by ValidateRequest.equals. A validate ID reused with a
	 * different request therefore misses the cache. Unreadable request XML, empty result XML or a
	 * parse error all return null, and validation runs again.
	 */
	private ValidateResponse loadCachedResponse(ValidateRequest request, String fullPath, String guid) {
		ValidateResponse result = null;

		String resPath = PathUtil.makePath(fullPath, new StringBuilder(String.valueOf(guid)).append("_result.xml").toString());
		if (new File(resPath).exists()) {
			String reqPath = PathUtil.makePath(fullPath, new StringBuilder(String.valueOf(guid)).append("_req.xml").toString());
			if (!new File(reqPath).exists())
				return null;

			try {
				String reqXml = IOHelper.readAllUtf8(reqPath);
				ValidateRequest req = new ValidateRequest();
				req.loadXml(reqXml);
				// The stored request must match in full, not just the ID that names the files.
				if (!req.equals(request))
					return null;
			} catch (Throwable t) {
				t.printStackTrace();
				return null;
			}

			result = null;
			String xml = IOHelper.readAllUtf8(resPath);
			if (!StringUtils.isEmpty(xml)) {
				try {
					result = new ValidateResponse();
					result.loadXml(xml);
					return result;
				} catch (ProtocolException e) {
					e.printStackTrace();
					return null;
				} catch (XMLStreamException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		return result;
	}

	/**
	 * Moves a processed Word file out of its input location into the success or failure transfer
	 * directory and writes a text report next to it, named _fatal, _error, _warn or _OK. Requests
	 * whose actions contain COLOR, SAVE-AXIS-V1 or TRACE-ANCHOR-DIFF leave the file where it is.
	 * NO-MOVE-DOCX keeps the file in place and appends its name to done.txt in its own folder.
	 * Every error is logged rather than thrown.
	 */
	private void transferWordFile(String path, boolean success, ValidateResult message, ValidateRequest request) {
		try {
			// A null request, as passed by transferFailedFile, means no actions apply.
			String asyncActions = request != null ? request.getAsyncActions() : "";
			if (StringUtils.contains(asyncActions, "COLOR")
					|| StringUtils.contains(asyncActions, "SAVE-AXIS-V1")
					|| StringUtils.contains(asyncActions, "TRACE-ANCHOR-DIFF"))
				return;

			ServerContext server = this.getServerContext();
			StorageGate utils = server.getStorageGate();

			String fullPath = utils.getAbsolutePath(path);
			File src = new File(fullPath);

			boolean NO_MOVE_DOCX = StringUtils.contains(asyncActions, "NO-MOVE-DOCX");
			if (NO_MOVE_DOCX) {
				// done.txt: 每行一个文件名称
				IOHelper.appendToFile(new File(src.getParentFile(), "done.txt"), new StringBuilder(src.getName()).append("\r\n").toString());
			}

			// The success flag picks the directory.
			String transferDir = success ? server.getRunningParams().getTransferWordSucc()
					: server.getRunningParams().getTransferWordFail();
			// Nothing moves unless the source file exists and a failure directory is configured;
			// this holds for successful files too.
			if (src.exists() && !StringUtils.isEmpty(server.getRunningParams().getTransferWordFail())) {
				File pathFile = new File(transferDir);
				if (!pathFile.exists()) {
					pathFile.mkdirs();
				}

				File target = new File(PathUtil.makePath(transferDir, IOHelper.getFileName(fullPath)));
				// An existing target is deleted first, because commons-io moveFileToDirectory
				// refuses to overwrite an existing destination file.
				if (!NO_MOVE_DOCX && target.exists()) {
					target.delete();
				}

				try {
					if (!NO_MOVE_DOCX) {
						FileUtils.moveFileToDirectory(src, pathFile, true);
					}
				} catch (IOException fileException) {
					// After a failed move, only paths containing '+' are retried. The retry first
					// deletes the target named by the part after the last backslash or slash. Any
					// other failure is rethrown to the outer catch and logged.
					if (fullPath.contains("+")) {
						// 路径含+号时，先删除目标目录中的同名文件再重试移动
						int start = fullPath.lastIndexOf("\\");
						if (start == -1) {
							start = fullPath.lastIndexOf("/");
						}

						if (start != -1) {
							String shortPath = fullPath.substring(start + 1);
							File target2 = new File(PathUtil.makePath(transferDir, shortPath));
							if (target2.exists()) {
								target2.delete();
							}

							FileUtils.moveFileToDirectory(src, pathFile, true);
						}
					} else {
						throw fileException;
					}
				}

				if (message != null) {
					String fileName = PathUtil.makePath(transferDir, IOHelper.getFileName(fullPath));
					if (message.hasFatalError()) {
						fileName = new StringBuilder(fileName).append("_fatal.txt").toString();
					} else if (message.hasError()) {
						fileName = new StringBuilder(fileName).append("_error.txt").toString();
					} else if (message.hasWarning()) {
						fileName = new StringBuilder(fileName).append("_warn.txt").toString();
					} else {
						fileName = new StringBuilder(fileName).append("_OK.txt").toString();
					}

					String txt = message.toText();
					// A text of exactly "OK." writes no report file.
					if ("OK.".equals(txt)) {
						txt = "";
					} else {
						IOHelper.saveAsFile(txt.getBytes(UTF8_CHARSET), fileName);
					}
				}
			}
		} catch (Exception ex) {
			LOG.error("transfer word report:", ex);
		}
	}

	/**
	 * Validates each attachment marked as an XBRL report and adds one ValidateFileResult per such
	 * file to result, in request order. For each file it prepares the trace memo, reads the bytes,
	 * runs the Word bridge (or Xbrl2XbrlProcessor for CCDC), stores the XBRL zip, sets the message
	 * formats and status, and runs the requested asynchronous actions. Exceptions are caught per
	 * file, so one failing file still lets the others run. After the loop it derives the overall
	 * status and summary and writes <validateID>_result.xml into checkDir.
	 */
	private void validateAttachments(ValidateRequest request, ValidateResponse result, String checkDir) {
		ServerContext server = this.getServerContext();
		StorageGate utils = server.getStorageGate();
		StartupParams params = server.getRunningParams();

		boolean appException = false; // 是否有应用异常
		boolean validateException = false;
		boolean hasError = false; // 判断是否有Error
		boolean hasFatal = false; // 判断是否有Fatal
		boolean hasWarning = false; // 判断是否有WARNING
		boolean xbrlAbsent = false; // 是否没有提取xbrl

		// When the request has no company code, checkDir is rebuilt for each file after
		// validation, and UFMS files are copied into it.
		boolean isSingle = StringUtils.isNotBlank(request.getCompanyCode());
		StringBuilder summary = new StringBuilder();
		String sourceSystem = request.getSourceSystem();
		for (Object item : request.getAttachments()) {
			ValidateFileInfo fileInfo = (ValidateFileInfo) item;
			boolean UFMS = params.isResourceUFMS(fileInfo.getFileIdType()); // 是否统一文件服务系统
			if (fileInfo.isXbrlReport()) {
				String path = null;

				try {
					// A CCDC source sets xbrlAbsent for every file in this request. It switches
					// processing to Xbrl2XbrlProcessor and makes the core storage the source of
					// the zip.
					if (StringUtils.equalsIgnoreCase("CCDC", sourceSystem)) {
						xbrlAbsent = true;
					}

					// One trace memo is shared by all attachments of the request, so these fields
					// are reset for each file. Failures here, such as a disclosure date not in
					// yyyy-MM-dd form, are only logged.
					request.getTraceMemo().setHtmlDoc("");// 设置request.否则报空指针异常
					request.getTraceMemo().setIntoMemo("");
					request.getTraceMemo().setMemo("");
					request.getTraceMemo().setFileId(fileInfo.getFileId());
					request.getTraceMemo().setAttachFileId(fileInfo.getAttachFileId());
					request.getTraceMemo().setAnDate(null);
					request.getTraceMemo().setFileIdType(fileInfo.getFileIdType());
					request.getTraceMemo().setDeptCode(request.getDeptCode());
					request.getTraceMemo().setSourceSystem(sourceSystem);
					if (StringUtils.isNotEmpty(request.getDisclosureDate())) {
						Date discDate = DateUtils.parseDate(request.getDisclosureDate(), "yyyy-MM-dd");
						request.getTraceMemo().setAnDate(discDate);
					}

					request.getTraceMemo().setCommitTime(null);
					request.getTraceMemo().setState(0);
				} catch (Throwable e) {
					LOG.warn(e.getMessage());
				}

				// The file result is added to the response before validation, so it appears even
				// when validation throws; the catch blocks below then fill it.
				ValidateFileResult fileResult = new ValidateFileResult();
				String fileTypeId = fileInfo.getFileTitle();

				fileResult.setFileId(fileInfo.getFileId());
				fileResult.setBulletinID(request.getBulletinID());
				fileResult.setFileTitle(fileTypeId);
				fileResult.setFileIdType(fileInfo.getFileIdType());
				result.getAttachments().add(fileResult);
				String foundReportMonth = "";
				String foundReportYear = request.getReportYear();
				// A report year such as "<year>-3" is split: the request keeps "<year>" as its
				// year and stores "03" as its month. Because the request itself changes, later
				// attachments see a year without '-', and their foundReportMonth stays empty.
				if (StringUtils.isNotBlank(foundReportYear) && StringUtils.contains(foundReportYear, "-")) {
					String[] array = StringUtils.split(foundReportYear, "-");
					request.setReportYear(array[0]);
					if (array.length > 1) {
						foundReportMonth = array[1];
						if (StringUtils.isNotBlank(foundReportMonth)) {
							foundReportMonth = foundReportMonth.trim();
							if (foundReportMonth.length() < 2) {
								foundReportMonth = new StringBuilder("0").append(foundReportMonth).toString();
							}
						}
						request.setReportMonth(foundReportMonth);
					}
				}

				// Each file's summary entry starts on a new line with its title in quotes. The
				// verdict or error text is appended after it.
				if (summary.length() != 0) {
					summary.append("\r\n");
				}
				summary.append("“").append(fileInfo.getFileTitle()).append("”");

				// 是否控制台模式
				boolean consoleMode = isConsoleMode();

				try {
					path = StorageGate.makePath(fileInfo.getFilePath(), fileInfo.getFileName());
					// In console mode with a COLOR action, finding an existing （初审） copy returns
					// from the whole method. No later attachment is processed, and no result file
					// or overall status is written.
					if (consoleMode) {
						String color = request.getAsyncActions();
						if (color != null && color.contains("COLOR")) {
							File srcFile = new File(utils.getAbsolutePath(path));
							String colorFileName = new StringBuilder("（初审）").append(srcFile.getName()).toString();
							File colorFile = new File(srcFile.getParentFile(), colorFileName);
							if (colorFile.exists()) {
								return;
							}
						}

						LOG.info(new StringBuilder("PROC: ").append(fileInfo.getFileName()).toString());
					}

					request.getTraceMemo().setWordDoc(path);
					InputStream word = null;
					InputStream inputStream = null;
					String fileName = null;
					String colorAction = request.getAsyncActions();
					// Opens the attachment through the StorageGate by path and file ID, passing
					// the UFMS flag along. A FileNotFoundException or FileChangedException raised
					// while reading is reported by the dedicated catch blocks below.
					inputStream = utils.getInputStream(path, fileInfo.getFileId(),
							fileInfo.getFileSize(), fileInfo.getFileHash(), fileInfo.getFileAuth(), sourceSystem, UFMS);
					// fileName is set only for COLOR runs; it later names the coloured copy.
					if (colorAction != null && colorAction.contains("COLOR")) {
						fileName = utils.getAbsolutePath(path);
					}

					try {
						// The whole stream is buffered in memory so it can be rewound for the UFMS
						// copy below. A null stream leaves word null, and the input carries no
						// bytes.
						if (inputStream != null) {
							byte[] bytes = IOHelper.toBytes(inputStream);
							word = new FastByteArrayInputStream(bytes);
						}

						InputFile input = new InputFile();
						input.setFileTitle(fileInfo.getFileTitle());
						input.setSystemId(path);
						input.setByteStream(word);

						// 校验
						WordProcessContext wordContext = new WordProcessContext();
						wordContext.setDbReader(this);
						wordContext.setValidateRequest(request);
						wordContext.setServerContext(server);
						wordContext.setValidateInstance(true);
						wordContext.setDeptCode(request.getDeptCode());
						wordContext.setSourceSystem(request.getSourceSystem());
						addWordFormulaParams(wordContext);
						WordBridge bridge = new WordBridge();
						ReportSetting reportSetting = bridge.getReportSetting();
						// REPORT_MONTH is set only when a month was parsed for this file. An
						// existing report setting on the bridge is reused; otherwise a new one is
						// attached.
						if (StringUtils.isNotBlank(foundReportMonth)) {
							if (reportSetting == null) {
								reportSetting = new ReportSetting();
								bridge.setReportSetting(reportSetting);
							}

							reportSetting.setParameter("REPORT_MONTH", foundReportMonth);
						}

						WordProcessContext validateContext;
						if (xbrlAbsent) {
							// CCDC input is processed from its absolute path by Xbrl2XbrlProcessor
							// rather than by the Word bridge.
							Xbrl2XbrlProcessor xbrlProcessor = new Xbrl2XbrlProcessor();
							input.setSystemId(utils.getAbsolutePath(path));
							validateContext = xbrlProcessor.processXbrl(input, wordContext);
						}
						else {
							validateContext = bridge.fromWord(input, wordContext);
						}
						// 记录未映射的表格（超过两行）
						try {
							WordReport wordReport = validateContext.getWordReport();
							if (wordReport != null && !wordReport.getDocuments().isEmpty()) {
								boolean headerWritten = false;
								File outputFile = new File("D:/temp/empty-table.txt");
								WordDocument wordDocument = wordReport.getDocuments().get(0).getDocument();
								for (Object table : (List<?>) wordDocument.getTables()) {
									if (((WdTable) table).getRows().size() > 2) {
										if (((WdTable) table).getMapTable() == null) {
											if (!headerWritten) {
												String localPath = HttpUtility.toLocalPath(wordDocument.getBaseURI());
												IOHelper.appendToFile(outputFile, "\r\n\r\n===================\r\n");
												IOHelper.appendToFile(outputFile, new StringBuilder(String.valueOf(localPath)).append("\r\n").toString());
												headerWritten = true;
											}
											IOHelper.appendToFile(outputFile, new StringBuilder(((WdTable) table).getRow(0).toString()).append("\r\n").toString());
										}
									}
								}
							}
						}
						catch (Exception e) {
							LOG.error("save emtpy table", e);
						}
						// Without a company code in the request, checkDir is rebuilt from the
						// request after the bridge has run, checked to stay under check, and
						// created. UFMS files are then copied into it, and path is rebuilt from
						// fileInfo, whose file name downloadFileToLocal replaced.
						if (!isSingle) {
							String currentYear = this.getCurrentYear();
							String checkHome = PathUtil.makePath(server.getReportHome(), "check");
							checkDir = PathUtil.makePath(checkHome, currentYear);
							checkDir = PathUtil.makePath(checkDir, request.getCompanyCode());
							checkDir = PathUtil.makePath(checkDir, request.getBulletinID());
							if (!isUnderDirectory(checkHome, checkDir)) {
								throw new IOException(new StringBuilder("文件路径无效：").append(checkDir).toString());
							}

							File path2 = new File(checkDir);
							if (!path2.exists()) {
								path2.mkdirs();
							}

							result.setCompanyCode(request.getCompanyCode());

							if (UFMS) {
								if (word != null) {
									// Rewinds the buffered copy that the bridge has already read,
									// so downloadFileToLocal writes the whole file.
									word.reset();
								}
								downloadFileToLocal(utils, request, fileInfo, word);
								path = StorageGate.makePath(fileInfo.getFilePath(),
										fileInfo.getFileName()); // 从UFMS下载后,需重新获取适合路径
							}
						}

						// Turns the attachment path into the zip path by dropping the extension
						// and a trailing _<sourceSystem>. Example: with source X, F1_X.docx
						// becomes F1.zip and report.docx becomes report.zip.
						String filePath = path;
						String suffix = new StringBuilder("_").append(sourceSystem).toString();

						// 去掉文件名以外的部分
						int nIndex = path.lastIndexOf('.');
						if (nIndex > -1) {
							filePath = filePath.substring(0, nIndex);
						}

						if (StringUtils.endsWith(filePath, suffix)) {
							filePath = filePath.substring(0, filePath.length() - suffix.length());
						}

						filePath = new StringBuilder(filePath).append(".zip").toString();

						// The messages, word items and data response are copied to both the file
						// result and the overall response, even when no zip was produced.
						ValidateResult itemValidateResult = validateContext.getValidateResult();
						itemValidateResult.setTojsonInclusionAlways(params.isTojsonInclusionAlways());
						fileResult.setValidateMessage(itemValidateResult.getTotalMessage());
						List wordItems = itemValidateResult.getWordItems();
						if (wordItems != null) {
							fileResult.addWordItems(wordItems);
							result.addWordItems(wordItems);
						}

						WdDataResponse dataResponse = itemValidateResult.getDataResponse();
						if (dataResponse != null) {
							fileResult.setDataResponse(dataResponse);
							result.addDataResponse(dataResponse);
						}

						String pathXbrlZip = null;
						// A zip is written only when the bridge produced storage or, for CCDC, a
						// core storage; in that case the core storage is saved.
						if (validateContext.getStorage() != null ||
								(xbrlAbsent && validateContext.getCoreStorage() != null)) {
							FastByteArrayOutputStream word2 = new FastByteArrayOutputStream();
							if (xbrlAbsent && validateContext.getCoreStorage() != null) {
								validateContext.getCoreStorage().save(word2);
							} else {
								validateContext.getStorage().save(word2);
							}

							// 不存在致命错误
							if (!itemValidateResult.hasFatalError()) {
								if (!consoleMode) {
									byte[] bytes = word2.toByteArray();
									// When feedback is enabled, the zip is uploaded under
									// filePath. The returned file ID, which is empty if the upload
									// failed, and its download URL are stored on the file result
									// and the trace memo.
									if (params.isXbrlFeedback()) {
										// 反馈给中心
										InputStream xbrlInput = new ByteArrayInputStream(bytes);

										ResponseContext context = new ResponseContext();
										try {
											utils.save(filePath, xbrlInput, context);
											fileResult.setXbrlZipFile(filePath);
										} catch (Exception e) {
											LOG.warn("save xbrl zip file fail,{}", e.getMessage());
										}
										String fileKey = (context.responseUploadFile != null) ? context.responseUploadFile.getId()
												: "";
										fileResult.setXbrlZipFileId(fileKey);
										if (StringUtils.isNotBlank(fileKey)) {
											try {
												fileResult.setXbrlZipFileAuth(utils.getStorageGateServer().getDownloadUrl(fileKey));
											} catch (Throwable e) {
												LOG.error("getDownloadUrl is error, fileKey:{}", fileKey);
											}
										}
										request.getTraceMemo().setXbrlZipFileId(fileKey);
									}

									// The MD5 and size describe the zip bytes, not the original
									// Word file.
									fileResult.setFileHash(MD5Util.md5(bytes));
									fileResult.setFileSize(bytes.length);

									// Key content values are recalculated, then merged into both
									// the file result and the overall response together with their
									// HTML fragments.
									KeyContent kc = validateContext.getKeyContent();
									if (kc != null && kc.hasKeyContent()) {
										// 计算新的值
										kc.calculateNewValues();

										List keyItems = kc.getWordItems();
										if (keyItems != null && keyItems.size() > 0) {
											fileResult.mergeWordItems(keyItems);
											result.mergeWordItems(keyItems);
										}

										List fragments = kc.getHtmlFragments();
										fileResult.setHtmlFragments(fragments);
										result.addHtmlFragments(fragments);
									}

									WdDataResponse dataResponse2 = validateContext.getValidateResult().getDataResponse();
									if (dataResponse2 != null) {
										fileResult.setDataResponse(dataResponse2);
										result.addDataResponse(dataResponse2);
									}
								} else {
									// In console mode the zip also goes to the XBRL transfer
									// directory and, unless this is a COLOR run, the Word file
									// moves to the success directory.
									saveXbrlZipToTransferDir(validateContext, word2);

									if (!StringUtils.contains(colorAction, "COLOR")) {
										transferWordFile(path, true, validateContext.getValidateResult(), request);
									}
								}
							} else {
								// In console mode a fatal result is logged, and the file moves to
								// the failure directory.
								if (consoleMode) {
									LOG.error(itemValidateResult.toText());

									// 存在致命错误时转移到失败目录
									transferWordFile(path, false, validateContext.getValidateResult(), request);
								}
							}

							// 保存到docx校验文件目录
							{
								// The zip is always saved in checkDir under the file-name part of
								// filePath, fatal or not. When no upload set XbrlZipFile, the
								// local path is recorded with the report home replaced by
								// $SSE_REPORT_HOME. reportEndDate must parse as yyyy-MM-dd, or
								// this file fails in the generic catch below.
								String zipFileName = IOHelper.getFileName(StringUtils.replace(StringUtils.replace(filePath, "\\", File.separator), "/", File.separator));
								pathXbrlZip = PathUtil.makePath(checkDir, zipFileName);
								IOHelper.saveAsFile(word2.getInputStream(), pathXbrlZip);
								if (StringUtils.isEmpty(fileResult.getXbrlZipFile())) {
									String pathXbrlZip_r = StringUtils.replaceOnce(pathXbrlZip, server.getReportHome(), "$SSE_REPORT_HOME");
									fileResult.setXbrlZipFile(pathXbrlZip_r);
								}
								word2 = null;
								request.getTraceMemo().setWordDoc(path);
								request.getTraceMemo().setXbrlDoc(zipFileName);
								reportSetting = validateContext.getWordReport().getReportSetting();
								request.getTraceMemo().setReportType(reportSetting.getReportType());
								request.getTraceMemo().setReportEndTime(DateUtils.parseDate(reportSetting.getReportEndDate(), "yyyy-MM-dd"));
								if (xbrlAbsent == false) {
									request.getTraceMemo().setIndustry(validateContext.getWordReport().getTemplate().getIndustry());
								}
							}
						}

						// 格式处理,设置返回参数
						if ("HTML".equals(request.getMsgFormatType())) {
							// HTML gives full and short HTML; JSON gives full and short JSON;
							// HTML+JSON gives full HTML and short JSON; any other value falls back
							// to HTML.
							fileResult.setValidateHtml(itemValidateResult.toHtml());
							fileResult.setShortValidateHtml(itemValidateResult.toHtml(true));
						} else if ("JSON".equals(request.getMsgFormatType())) {
							fileResult.setValidateJson(itemValidateResult.toJson());
							fileResult.setShortValidateJson(itemValidateResult.toJson(true));
						} else if ("HTML+JSON".endsWith(request.getMsgFormatType())) {
							fileResult.setValidateHtml(itemValidateResult.toHtml());
							fileResult.setShortValidateJson(itemValidateResult.toJson(true));
						} else {
							fileResult.setValidateHtml(itemValidateResult.toHtml());
							fileResult.setShortValidateHtml(itemValidateResult.toHtml(true));
						}

						// The file status follows the most severe level found. The flags set here
						// decide the overall status after the loop.
						if (itemValidateResult.hasFatalError()) {
							hasFatal = true;
							fileResult.setValidateResult(ValidateResultType.FATAL);
							summary.append(itemValidateResult.getTotalMessage());
						} else if (itemValidateResult.hasError()) {
							hasError = true;
							fileResult.setValidateResult(ValidateResultType.ERROR);
							summary.append(itemValidateResult.getTotalMessage());
						} else if (itemValidateResult.hasWarning()) {
							hasWarning = true;
							fileResult.setValidateResult(ValidateResultType.WARNING);
							summary.append(itemValidateResult.getTotalMessage());
						} else {
							fileResult.setValidateResult(ValidateResultType.OK);
							summary.append(itemValidateResult.getTotalMessage());
						}

						// 处理异步操作
						if (!StringUtils.isEmpty(colorAction)
								&& colorAction.toUpperCase().contains("XBRL2DB")) {
							try {
								// When the actions contain XBRL2DB in any case, queues a database
								// import of the zip saved in checkDir. pathXbrlZip is still null
								// when no storage was produced.
								Xbrl2DbRequest dbRequest = new Xbrl2DbRequest();
								dbRequest.setReportSetting(bridge.getReportSetting());
								dbRequest.setXbrlInput(new InputSource(pathXbrlZip));
								getServerContext().enqueAsyncRequest(dbRequest);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}

						if (!StringUtils.isEmpty(colorAction) && colorAction.toUpperCase().contains("COLOR")) {
							try {
								WordReport wrp = validateContext.getWordReport();

								if (wrp != null && !wrp.getDocuments().isEmpty()) {
									WordDocument wordObj = wrp.getDocuments().get(0).getDocument();

									// Colours the controls of the first document and saves it
									// beside the source as （初审）<name>. The JSON form of the
									// normalised result is saved under the same name with .json.
									WordColorProcessor wc = new WordColorProcessor(wordObj, getServerContext());
									wc.colorControls();

									File input_file = new File(fileName);
									String outputFile = Path.combine(input_file.getParent(), new StringBuilder("（初审）").append(input_file.getName()).toString());
									// 公告日期不一致时，在文件名中注明公告日期
									if (!wordObj.validateDiscDate(itemValidateResult)) {
										// When validateDiscDate fails, the output name gains a
										// note with the template's disclosure date; only names
										// ending in .docx get the note.
										outputFile = StringUtils.replace(outputFile, ".docx",
												new StringBuilder("（注意公告日期").append(wordObj.getTemplate().getDiscloureDate()).append("）.docx").toString());
									}

									wordObj.savePackage(outputFile);

									// 保存染色校验结果
									itemValidateResult.normalizeMessage();
									String json = itemValidateResult.toJson();
									if (!StringUtils.isEmpty(json)) {
										outputFile = StringUtils.replace(outputFile, ".docx", ".json");
										IOHelper.saveAsFile(json.getBytes(CLRString.UTF8), outputFile);
									}
								}

							} catch (Throwable t) {
								LOG.error("color doc", t);
							}
						}

						if (!StringUtils.isEmpty(colorAction) && colorAction.toUpperCase().contains("TO_HTML")) {
							try {
								convertToHtmlPages(validateContext);
							}
							catch (Throwable t) {
								LOG.error("color doc", t);
							}
						}

					} catch (Exception ex) {
						// Rethrows so the outer catch blocks classify the error, while finally
						// still closes the source stream.
						throw ex;
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				} catch (ValidateException tex) {
					// Every failure marks the file FATAL and appends ": message" to the summary.
					// ValidateException, FileNotFoundException and FileChangedException also set
					// the overall status directly and set validateException, which stops the code
					// after the loop from overwriting that status.
					fileResult.setValidateResult(ValidateResultType.FATAL);
					fileResult.setValidateMessage(tex.getMessage());
					summary.append(": ").append(tex.getMessage());
					validateException = true;
					result.setValidateResult(tex.getResultType());
					this.transferFailedFile(path, tex);
				} catch (FileNotFoundException fnfe) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = new StringBuilder("“").append(fileTypeId).append("”文件未找到！").toString();
					fileResult.setValidateMessage(txt);
					summary.append(": ").append(txt);
					validateException = true;
					result.setValidateResult(ValidateResultType.FILE_NOT_FOUND);
					this.transferFailedFile(path, fnfe);
				} catch (FileChangedException fcex) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = new StringBuilder("“").append(fileTypeId).append("”文件已修改！").toString();
					fileResult.setValidateMessage(txt);
					summary.append(": ").append(txt);
					validateException = true;
					result.setValidateResult(ValidateResultType.FILE_CHANGED);
					this.transferFailedFile(path, fcex);
				} catch (Exception ex) {
					// Any other exception sets appException, which makes the overall status
					// APP_EXCEPTION whatever the other files reported.
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = ex.getMessage() == null ? ex.getClass().toString() : ex.getMessage();
					fileResult.setValidateMessage(txt);
					ex.printStackTrace();
					summary.append(": ").append(txt);
					appException = true;

					this.transferFailedFile(path, ex);
				} catch (Throwable tex) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = tex.getMessage() == null ? tex.getClass().toString() : tex.getMessage();
					fileResult.setValidateMessage(txt);
					tex.printStackTrace();
					summary.append(": ").append(txt);
					appException = true;
					this.transferFailedFile(path, tex);
				}
			}
		}

		// 设置检验结果类型
		if (appException)
			result.setValidateResult(ValidateResultType.APP_EXCEPTION);
		else if (validateException)
			;
		else {
			// Order of precedence: APP_EXCEPTION, then a status set by a validation exception (the
			// last one wins), then FATAL, ERROR, WARNING, and OK. With no XBRL attachments the
			// result is OK with an empty summary.
			if (hasFatal)
				result.setValidateResult(ValidateResultType.FATAL);
			else if (hasError)
				result.setValidateResult(ValidateResultType.ERROR);
			else if (hasWarning)
				result.setValidateResult(ValidateResultType.WARNING);
			else
				result.setValidateResult(ValidateResultType.OK);
		}

		result.setSummaryMessage(summary.toString());

		// 保存结果到文件
		String resultFile = PathUtil.makePath(checkDir, new StringBuilder(String.valueOf(request.getValidateID())).append("_result.xml").toString());
		// The result is written to checkDir, which may be the one rebuilt inside the loop;
		// findCachedResponse reads this file later. Failures are only logged.
		InputStream input = null;

		try {
			// 输出HTML格式/JSON格式消息（全部）
			this.fillResultMessages(result, request.getMsgFormatType());

			IOHelper.saveAsFile(result.toXml().getBytes(UTF8_CHARSET), resultFile);
			request.getTraceMemo().setValidateResFile(new StringBuilder(String.valueOf(request.getValidateID())).append("_result.xml").toString());

			if (params.isUfmsEnabled()) {
				ResponseContext context = new ResponseContext();
				input = IOUtils.toInputStream(result.toXml(), "UTF-8");
				String savePath = resultFile;
				// For the UFMS copy, a leading report home is replaced by the $SSE_REPORT_HOME
				// token before upload.
				if (savePath.startsWith(server.getReportHome())) {
					savePath = savePath.replace(server.getReportHome(), "$SSE_REPORT_HOME");
				}
				utils.save(savePath, input, context);
				String fileKey = (context.responseUploadFile != null) ? context.responseUploadFile.getId() : "";
				request.getTraceMemo().setResultFileId(fileKey);
			}
		} catch (Exception ex) {
			LOG.warn("save validate result file:{} fail,{}", resultFile, ex.getMessage());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Excel counterpart of validateAttachments, with the same per-file result handling, status
	 * precedence and result file. The year and month are parsed once without changing the request.
	 * The template path and report type are looked up in the database, and the report setting and
	 * period are built here. Successful files are not moved in console mode, and there is no
	 * colouring or HTML conversion.
	 */
	private void validateExcelAttachments(ValidateRequest request, ValidateResponse result, String checkDir) {
		ServerContext server = this.getServerContext();
		StorageGate utils = server.getStorageGate();
		StartupParams params = server.getRunningParams();

		boolean appException = false; // 是否有应用异常
		boolean validateException = false;
		boolean hasError = false; // 判断是否有Error
		boolean hasFatal = false; // 判断是否有Fatal
		boolean hasWarning = false; // 判断是否有WARNING

		boolean isSingle = StringUtils.isNotBlank(request.getCompanyCode());
		StringBuilder summary = new StringBuilder();

		String year = request.getReportYear();
		String month = "";
		// Example: "<year>-7" gives year "<year>" and month "07"; a value without '-' leaves the
		// month empty.
		if (StringUtils.isNotBlank(year) && StringUtils.contains(year, "-")) {
			String[] ss = StringUtils.split(year, "-");
			year = ss[0];
			if (ss.length > 1) {
				month = ss[1];
				if (StringUtils.isNotBlank(month)) {
					month = month.trim();
					if (month.length() < 2) {
						month = new StringBuilder("0").append(month).toString();
					}
				}
			}
		}

		for (Object item : request.getAttachments()) {
			ValidateFileInfo fileInfo = (ValidateFileInfo) item;
			boolean UFMS = params.isResourceUFMS(fileInfo.getFileIdType()); // 是否统一文件服务系统
			if (fileInfo.isXbrlReport()) {
				String path = null;

				try {
					// One trace memo is shared by all attachments, so these fields are reset for
					// each file; failures are only logged.
					request.getTraceMemo().setHtmlDoc("");// 设置request.否则报空指针异常
					request.getTraceMemo().setIntoMemo("");
					request.getTraceMemo().setMemo("");
					request.getTraceMemo().setFileId(fileInfo.getFileId());
					request.getTraceMemo().setAttachFileId(fileInfo.getAttachFileId());
					request.getTraceMemo().setAnDate(null);
					request.getTraceMemo().setFileIdType(fileInfo.getFileIdType());
					request.getTraceMemo().setDeptCode(request.getDeptCode());
					request.getTraceMemo().setSourceSystem(request.getSourceSystem());
					if (StringUtils.isNotEmpty(request.getDisclosureDate())) {
						Date discDate = DateUtils.parseDate(request.getDisclosureDate(), "yyyy-MM-dd");
						request.getTraceMemo().setAnDate(discDate);
					}

					request.getTraceMemo().setCommitTime(null);
					request.getTraceMemo().setState(0);
				} catch (Throwable e) {
					LOG.warn(e.getMessage());
				}

				ValidateFileResult fileResult = new ValidateFileResult();
				String fileTypeId = fileInfo.getFileTitle();

				fileResult.setFileId(fileInfo.getFileId());
				fileResult.setBulletinID(request.getBulletinID());
				fileResult.setFileTitle(fileTypeId);
				fileResult.setFileIdType(fileInfo.getFileIdType());
				// Added before validation so the file appears in the response even when it fails.
				result.getAttachments().add(fileResult);

				if (summary.length() != 0) {
					summary.append("\r\n");
				}

				summary.append("“").append(fileInfo.getFileTitle()).append("”");

				// 是否控制台模式
				boolean consoleMode = isConsoleMode();

				try {
					if (consoleMode) {
						System.out.println(new StringBuilder("PROC: ").append(fileInfo.getFileName()).toString());
					}

					path = StorageGate.makePath(fileInfo.getFilePath(), fileInfo.getFileName());
					InputStream word = null;
					InputStream inputStream = null;
					String fileName = null;
					String colorAction = request.getAsyncActions();
					// Failures while reading reach the dedicated FileNotFound and FileChanged
					// catch blocks below.
					inputStream = utils.getInputStream(path, fileInfo.getFileId(),
							fileInfo.getFileSize(), fileInfo.getFileHash(), fileInfo.getFileAuth(),
							request.getSourceSystem(), UFMS);
					if (colorAction != null && colorAction.contains("COLOR")) {
						fileName = utils.getAbsolutePath(path);
					}

					try {
						// Buffered in memory so the UFMS copy below can rewind and rewrite it.
						if (inputStream != null) {
							byte[] bytes = IOHelper.toBytes(inputStream);
							word = new FastByteArrayInputStream(bytes);
						}

						InputFile input = new InputFile();
						input.setFileTitle(fileInfo.getFileTitle());
						input.setSystemId(path);
						input.setByteStream(word);

						// 查询模板路径和报告类型
						String templateRelativePath = null;
						String reportType = null;
						// Finds the template's relative path and report type for the request's
						// type code, matched either as a bulletin type code or directly as a
						// report type, among templates for the report year. Only the first row is
						// used; no row leaves both values null.
						String sql = "select db.report_type report_type, ct.relative_path relative_path from cr_template ct "
								+ "inner join("
								+ "select xbt.TYPE_CODE ,xbtm.REPORT_TYPE from\txdb_bulletin_type_map xbtm "
								+ "inner join\txdb_bulletin_types xbt on xbtm.TYPE_ID = xbt.TYPE_ID "
								+ "\twhere xbt.TYPE_CODE=:typeCode or xbtm.REPORT_TYPE=:typeCode) db on db.REPORT_TYPE=ct.report_type "
								+ "where ct.report_year =:reportYear";
						// typeCode appears twice in the SQL, and both placeholders are bound from
						// this one entry; queryByParams also adds upper-case keys to this map.
						java.util.Map<String, Object> params1 = new HashMap<String, Object>();
						params1.put("typeCode", request.getTypeCode());
						params1.put("reportYear", year);
						RowSetDynaClass rsdc = this.queryByParams(sql, params1);
						if (rsdc != null && rsdc.getRows() != null && rsdc.getRows().size() > 0) {
							DynaBean bean = rsdc.getRows().get(0);
							Object object = bean != null ? bean.get("relative_path") : null;
							templateRelativePath = object != null ? object.toString() : null;
							object = bean != null ? bean.get("report_type") : null;
							reportType = object != null ? object.toString() : null;
						}

						// 校验
						ExcelProcessContext excelProcessContext = new ExcelProcessContext();
						// A null template path is passed through when the lookup found no row.
						excelProcessContext.setTemplateRelativePath(templateRelativePath);
						excelProcessContext.setDbReader(this);
						excelProcessContext.setValidateRequest(request);
						excelProcessContext.setServerContext(server);
						excelProcessContext.setValidateInstance(true);
						excelProcessContext.setValidateFormula(true);
						excelProcessContext.setDeptCode(request.getDeptCode());
						excelProcessContext.setSourceSystem(request.getSourceSystem());
						addExcelFormulaParams(excelProcessContext);
						// The report setting carries the company, year and month as parameters,
						// and the company code also serves as the default identifier.
						net.gbicc.xbrl.excel.ReportSetting reportSetting = new net.gbicc.xbrl.excel.ReportSetting();
						Map map = new HashMap();
						map.put("REPORT_ENTITY", request.getCompanyCode());
						map.put("REPORT_YEAR", year);
						map.put("REPORT_MONTH", month);
						reportSetting.addParameters(map);

						reportSetting.setDefaultIdentifier(request.getCompanyCode());
						reportSetting.setDefaultScheme("http://www.galnevel.com.cn");
						reportSetting.setClientApiCall(true);
						reportSetting.setStrictAsSource(true);

						String startDate;
						String endDate;
						String currentYear = DateUtil.getCurrentYear();
						// A blank year falls back to the current year. Without a month the period
						// covers the whole year, from <year>-01-01 to <year>-12-31. With month 02
						// it starts on <year>-02-01 and ends at DateUtil.getEndMonth for that year
						// and month.
						if (StringUtils.isBlank(year)) {
							year = currentYear;
						}

						startDate = new StringBuilder(year).append("-01-01").toString();
						endDate = new StringBuilder(year).append("-12-31").toString();
						if (StringUtils.isNotBlank(month)) {
							startDate = new StringBuilder(year).append("-").append(month).append("-01").toString();
							// Int32.parse receives the current year and 1 as second arguments for
							// the year and the month.
							endDate = DateUtil.getEndMonth(Int32.parse(year, Integer.valueOf(currentYear)), Int32.parse(month, 1));
						}
						reportSetting.setReportEndDate(endDate);
						reportSetting.setReportStartDate(startDate);
						reportSetting.setReportType(reportType);

						ExcelBridge bridge = new ExcelBridge();
						// The default relocate flag is set on the bridge before conversion.
						bridge.setDefaultRelocate(true);
						bridge.setReportSetting(reportSetting);
						ExcelProcessContext excelValidateContext = bridge.fromExcel(input, excelProcessContext);
						
						// excel 设置校验结果
						if (excelValidateContext.getExcelReport() == null) {
							// When the context has no ExcelReport but the validate result holds
							// one, it is copied onto the context.
							if (excelValidateContext.getValidateResult() != null
									&& excelValidateContext.getValidateResult().getReport() != null
									&& excelValidateContext.getValidateResult().getReport() instanceof ExcelReport) {
								excelValidateContext.setExcelReport((ExcelReport) excelValidateContext.getValidateResult().getReport());
							}

						}
						// As in the Word path, a request without a company code gets its checkDir
						// rebuilt and verified, and UFMS files are copied into it.
						if (!isSingle) {
							String currentYear2 = this.getCurrentYear();
							String checkHome = PathUtil.makePath(server.getReportHome(), "check");
							checkDir = PathUtil.makePath(checkHome, currentYear2);
							checkDir = PathUtil.makePath(checkDir, request.getCompanyCode());
							checkDir = PathUtil.makePath(checkDir, request.getBulletinID());
							if (!isUnderDirectory(checkHome, checkDir)) {
								throw new IOException(new StringBuilder("文件路径无效：").append(checkDir).toString());
							}

							File path2 = new File(checkDir);
							if (!path2.exists()) {
								path2.mkdirs();
							}

							result.setCompanyCode(request.getCompanyCode());

							if (UFMS) {
								if (word != null) {
									word.reset();
								}
								downloadFileToLocal(utils, request, fileInfo, word);
								path = StorageGate.makePath(fileInfo.getFilePath(),
										fileInfo.getFileName()); // 从UFMS下载后,需重新获取适合路径
							}
						}

						String filePath = path;

						// 去掉文件名以外的部分
						int nIndex = path.lastIndexOf('.');
						// Unlike the Word path, no _<sourceSystem> suffix is removed: report.xlsx
						// becomes report.zip, and a path without a dot just gets .zip appended.
						if (nIndex == -1) {// 后缀名不存在
							filePath = new StringBuilder(filePath).append(".zip").toString();
						} else {
							String tempFilePath = filePath.substring(0, nIndex);
							filePath = new StringBuilder(tempFilePath).append(".zip").toString();
						}

						net.gbicc.xbrl.excel.report.ValidateResult itemValidateResult = excelValidateContext.getValidateResult();
						itemValidateResult.setTojsonInclusionAlways(params.isTojsonInclusionAlways());
						fileResult.setValidateMessage(itemValidateResult.getTotalMessage());
						List wordItems = itemValidateResult.getWordItems();
						if (wordItems != null) {
							fileResult.addWordItems(wordItems);
							result.addWordItems(wordItems);
						}

						WdDataResponse dataResponse = itemValidateResult.getDataResponse();
						if (dataResponse != null) {
							fileResult.setDataResponse(dataResponse);
							result.addDataResponse(dataResponse);
						}

						String pathXbrlZip = null;
						// Only the plain storage is considered here; there is no core-storage
						// branch.
						if (excelValidateContext.getStorage() != null) {
							FastByteArrayOutputStream word2 = new FastByteArrayOutputStream();
							excelValidateContext.getStorage().save(word2);
							// 不存在致命错误
							if (!itemValidateResult.hasFatalError()) {
								// Outside console mode the upload, hash, size and key-content
								// handling match the Word path.
								if (!consoleMode) {
									byte[] bytes = word2.toByteArray();
									if (params.isXbrlFeedback()) {
										// 反馈给中心
										InputStream xbrlInput = new ByteArrayInputStream(bytes);

										ResponseContext context = new ResponseContext();
										try {
											utils.save(filePath, xbrlInput, context);
											fileResult.setXbrlZipFile(filePath);
										} catch (Exception e) {
											LOG.warn("save xbrl zip file fail,{}", e.getMessage());
										}
										String fileKey = (context.responseUploadFile != null) ? context.responseUploadFile.getId()
												: "";
										fileResult.setXbrlZipFileId(fileKey);
										if (StringUtils.isNotBlank(fileKey)) {
											try {
												fileResult.setXbrlZipFileAuth(utils.getStorageGateServer().getDownloadUrl(fileKey));
											} catch (Throwable e) {
												LOG.error("getDownloadUrl is error, fileKey:{}", fileKey);
											}
										}
										request.getTraceMemo().setXbrlZipFileId(fileKey);
									}

									fileResult.setFileHash(MD5Util.md5(bytes));
									fileResult.setFileSize(bytes.length);

									net.gbicc.xbrl.excel.report.KeyContent kc = excelValidateContext.getKeyContent();
									if (kc != null && kc.hasKeyContent()) {
										// 计算新的值
										kc.calculateNewValues();

										List keyItems = kc.getWordItems();
										if (keyItems != null && keyItems.size() > 0) {
											fileResult.mergeWordItems(keyItems);
											result.mergeWordItems(keyItems);
										}

										List fragments = kc.getHtmlFragments();
										fileResult.setHtmlFragments(fragments);
										result.addHtmlFragments(fragments);
									}

									WdDataResponse dataResponse2 = excelValidateContext.getValidateResult().getDataResponse();
									if (dataResponse2 != null) {
										fileResult.setDataResponse(dataResponse2);
										result.addDataResponse(dataResponse2);
									}
								}
							} else {
								// A fatal result is only logged in console mode; the file is not
								// moved.
								if (consoleMode) {
									LOG.error(itemValidateResult.toText());
								}
							}

							// 保存到校验文件目录
							String zipFileName = IOHelper.getFileName(StringUtils.replace(StringUtils.replace(filePath, "\\", File.separator), "/", File.separator));
							// The zip is saved in checkDir whether or not the result is fatal.
							// reportEndDate was set above in yyyy-MM-dd form, so it parses here.
							pathXbrlZip = PathUtil.makePath(checkDir, zipFileName);
							IOHelper.saveAsFile(word2.getInputStream(), pathXbrlZip);
							if (StringUtils.isEmpty(fileResult.getXbrlZipFile())) {
								String pathXbrlZip_r = StringUtils.replaceOnce(pathXbrlZip, server.getReportHome(), "$SSE_REPORT_HOME");
								fileResult.setXbrlZipFile(pathXbrlZip_r);
							}
							word2 = null;
							request.getTraceMemo().setWordDoc(path);
							request.getTraceMemo().setXbrlDoc(zipFileName);
							reportSetting = bridge.getReportSetting();
							request.getTraceMemo().setReportType(reportSetting.getReportType());
							request.getTraceMemo().setReportEndTime(DateUtils.parseDate(reportSetting.getReportEndDate(), "yyyy-MM-dd"));
							// Industry is taken from the template only when the report and its
							// template exist.
							if (excelValidateContext.getValidateResult() != null &&
									excelValidateContext.getValidateResult().getReport() != null &&
									excelValidateContext.getValidateResult().getReport().getTemplate() != null) {
								request.getTraceMemo().setIndustry(excelValidateContext.getValidateResult().getReport().getTemplate().getIndustry());
							}
						}

						// 格式处理,设置返回参数
						if ("HTML".equals(request.getMsgFormatType())) {
							fileResult.setValidateHtml(itemValidateResult.toHtml());
							fileResult.setShortValidateHtml(itemValidateResult.toHtml(true));
						} else if ("JSON".equals(request.getMsgFormatType())) {
							fileResult.setValidateJson(itemValidateResult.toJson());
							fileResult.setShortValidateJson(itemValidateResult.toJson(true));
						} else if ("HTML+JSON".endsWith(request.getMsgFormatType())) {
							fileResult.setValidateHtml(itemValidateResult.toHtml());
							fileResult.setShortValidateJson(itemValidateResult.toJson(true));
						} else {
							fileResult.setValidateHtml(itemValidateResult.toHtml());
							fileResult.setShortValidateHtml(itemValidateResult.toHtml(true));
						}

						// Same status rule as the Word path: the most severe level decides, and
						// the flags feed the overall status.
						if (itemValidateResult.hasFatalError()) {
							hasFatal = true;
							fileResult.setValidateResult(ValidateResultType.FATAL);
							summary.append(itemValidateResult.getTotalMessage());
						} else if (itemValidateResult.hasError()) {
							hasError = true;
							fileResult.setValidateResult(ValidateResultType.ERROR);
							summary.append(itemValidateResult.getTotalMessage());
						} else if (itemValidateResult.hasWarning()) {
							hasWarning = true;
							fileResult.setValidateResult(ValidateResultType.WARNING);
							summary.append(itemValidateResult.getTotalMessage());
						} else {
							fileResult.setValidateResult(ValidateResultType.OK);
							summary.append(itemValidateResult.getTotalMessage());
						}

						// 处理异步操作
						if (!StringUtils.isEmpty(colorAction)
								&& colorAction.toUpperCase().contains("XBRL2DB")) {
							// Queues the database import of the saved zip when the actions contain
							// XBRL2DB.
							try {
								Xbrl2DbRequest dbRequest = new Xbrl2DbRequest();
								dbRequest.setReportSetting(bridge.getReportSetting());
								dbRequest.setXbrlInput(new InputSource(pathXbrlZip));
								getServerContext().enqueAsyncRequest(dbRequest);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					} catch (Exception ex) {
						// Rethrows so the outer catch blocks classify the error, while finally
						// closes the source stream.
						throw ex;
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				} catch (ValidateException tex) {
					// Same classification as the Word path: the three validation exceptions set
					// the overall status directly, and anything else sets appException.
					fileResult.setValidateResult(ValidateResultType.FATAL);
					fileResult.setValidateMessage(tex.getMessage());
					summary.append(": ").append(tex.getMessage());
					validateException = true;
					result.setValidateResult(tex.getResultType());
					this.transferFailedFile(path, tex);
				} catch (FileNotFoundException fnfe) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = new StringBuilder("“").append(fileTypeId).append("”文件未找到！").toString();
					fileResult.setValidateMessage(txt);
					summary.append(": ").append(txt);
					validateException = true;
					result.setValidateResult(ValidateResultType.FILE_NOT_FOUND);
					this.transferFailedFile(path, fnfe);
				} catch (FileChangedException fcex) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = new StringBuilder("“").append(fileTypeId).append("”文件已修改！").toString();
					fileResult.setValidateMessage(txt);
					summary.append(": ").append(txt);
					validateException = true;
					result.setValidateResult(ValidateResultType.FILE_CHANGED);
					this.transferFailedFile(path, fcex);
				} catch (Exception ex) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = ex.getMessage() == null ? ex.getClass().toString() : ex.getMessage();
					fileResult.setValidateMessage(txt);
					ex.printStackTrace();
					summary.append(": ").append(txt);
					appException = true;

					this.transferFailedFile(path, ex);
				} catch (Throwable tex) {
					fileResult.setValidateResult(ValidateResultType.FATAL);
					String txt = tex.getMessage() == null ? tex.getClass().toString() : tex.getMessage();
					fileResult.setValidateMessage(txt);
					tex.printStackTrace();
					summary.append(": ").append(txt);
					appException = true;
					this.transferFailedFile(path, tex);
				}
			}
		}

		// 设置检验结果类型
		if (appException)
			result.setValidateResult(ValidateResultType.APP_EXCEPTION);
		else if (validateException)
			;
		else {
			// Same precedence as in validateAttachments.
			if (hasFatal)
				result.setValidateResult(ValidateResultType.FATAL);
			else if (hasError)
				result.setValidateResult(ValidateResultType.ERROR);
			else if (hasWarning)
				result.setValidateResult(ValidateResultType.WARNING);
			else
				result.setValidateResult(ValidateResultType.OK);
		}

		result.setSummaryMessage(summary.toString());

		// 保存结果到文件
		String resultFile = PathUtil.makePath(checkDir, new StringBuilder(String.valueOf(request.getValidateID())).append("_result.xml").toString());
		InputStream input = null;

		// The messages are filled before the XML is serialised, so the saved file already contains
		// the HTML and JSON.
		try {
			// 输出HTML格式/JSON格式消息（全部）
			this.fillResultMessages(result, request.getMsgFormatType());

			IOHelper.saveAsFile(result.toXml().getBytes(UTF8_CHARSET), resultFile);
			request.getTraceMemo().setValidateResFile(new StringBuilder(String.valueOf(request.getValidateID())).append("_result.xml").toString());

			// When UFMS is enabled, the same XML is uploaded with the report home replaced by
			// $SSE_REPORT_HOME.
			if (params.isUfmsEnabled()) {
				ResponseContext context = new ResponseContext();
				input = IOUtils.toInputStream(result.toXml(), "UTF-8");
				String savePath = resultFile;
				if (savePath.startsWith(server.getReportHome())) {
					savePath = savePath.replace(server.getReportHome(), "$SSE_REPORT_HOME");
				}
				utils.save(savePath, input, context);
				String fileKey = (context.responseUploadFile != null) ? context.responseUploadFile.getId() : "";
				request.getTraceMemo().setResultFileId(fileKey);
			}

			LogWatch.info(resultFile);
		} catch (Exception ex) {
			LOG.warn("save validate result file:{} fail,{}", resultFile, ex.getMessage());
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Writes HTML pages for the first Word document into <transfer.word.html>/<name>-html,
	 * defaulting the base directory to /tmp. The name is the file name from the document's base
	 * URI without its extension; a name without a dot makes substring throw, which the caller
	 * catches and logs.
	 */
	private void convertToHtmlPages(WordProcessContext context) {
		if (context == null || context.getWordReport() == null
				|| context.getWordReport().getDocuments().isEmpty())
			return;

		// 把Word转换为 HTML
		WordDocument document = context.getWordReport().getDocuments().get(0).getDocument();

		String transferXbrlDir = this.getServerContext().getRunningParams().getProperty("transfer.word.html");
		if (StringUtils.isEmpty(transferXbrlDir)) {
			transferXbrlDir = "/tmp";
		}

		String fileName = IOHelper.getFileName(HttpUtility.toLocalPath(document.getBaseURI()));

		String htmlPath = fileName.substring(0, fileName.lastIndexOf("."));
		htmlPath = Path.combine(transferXbrlDir, new StringBuilder(htmlPath).append("-html").toString());
		OpenXml2HtmlPage op = new OpenXml2HtmlPage();
		WordInputSource input = new WordInputSource();
		input.setSystemId(document.getBaseURI());
		input.setWordDocument(document);
		op.setValidateResult(context.getValidateResult());

		try {
			// If the mapping cannot be read, the error is printed and the pages are produced
			// without it.
			op.setNormalMapping(document.getMapping());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// 输出HTML文件
		op.toHtmlPages(this.getServerContext(), input, htmlPath);
	}

	/**
	 * Acts only in console mode. It moves the file to the failure directory with a _fatal.txt
	 * report that holds the exception message as one fatal APP error. The null request means
	 * actions such as COLOR or NO-MOVE-DOCX never apply here.
	 */
	private void transferFailedFile(String path, Throwable tex) {
		if (isConsoleMode()) {
			ValidateResult vr = new ValidateResult();
			vr.addError(new XbrlMessage("APP", tex.getMessage(), MsgLevel.Fatal, null), null);
			this.transferWordFile(path, false, vr, null);
		}
	}

	protected boolean downloadFileToLocal(StorageGate storage, ValidateRequest request, ValidateFileInfo fileInfo) {
		// Reads the file again from storage instead of using an already-buffered stream.
		return downloadFileToLocal(storage, request, fileInfo, null);
	}

	/**
	 * Copies an attachment into the local check directory check/<current
	 * year>/<company>/<bulletin>, resolved from the $SSE_REPORT_HOME token. On success it replaces
	 * fileInfo's file name with the new relative path, which callers use to rebuild their path,
	 * and returns true. Any failure is logged and returns false. The given stream is closed here.
	 */
	protected boolean downloadFileToLocal(StorageGate storage, ValidateRequest request, ValidateFileInfo fileInfo, InputStream word) {
		boolean res = false;
		if (storage != null && request != null && fileInfo != null) {
			String fileId = fileInfo.getFileId();
			StringBuilder errMsg = new StringBuilder();
			InputStream input = null;
			OutputStream out = null;
			String fileName = null;
			try {

				// The extension keeps its dot; a name whose only dot is its first character, such
				// as ".x", gets no extension.
				if (fileInfo.getFileName() != null && fileInfo.getFileName().lastIndexOf(".") > 0) {
					fileName = fileInfo.getFileName().substring(fileInfo.getFileName().lastIndexOf("."));
				} else {
					fileName = "";
				}

				if (word != null) {
					input = word;
				} else {
					input = storage.getInputStream(fileInfo.getFileName(), fileId, fileInfo.getFileSize(), fileInfo.getFileHash(), fileInfo.getFileAuth(), request.getSourceSystem());
				}

				String checkHome = PathUtil.makePath("$SSE_REPORT_HOME", "check");
				String absCheckHome = storage.getAbsolutePath(checkHome);
				String path = PathUtil.makePath(checkHome, this.getCurrentYear());
				path = PathUtil.makePath(path, request.getCompanyCode());
				path = PathUtil.makePath(path, request.getBulletinID());
				File file = new File(storage.getAbsolutePath(path));
				// Both the directory and the final file must stay under the check root, since
				// company, bulletin and file ID all come from the request.
				if (!isUnderDirectory(absCheckHome, file.getPath())) {
					throw new IOException(new StringBuilder("文件路径无效：").append(path).toString());
				}
				if (!file.exists()) {
					file.mkdirs();
				}
				// 非iWord文件或CCDC来源时，文件名加上来源系统
				String sourceSystem = request.getSourceSystem();
				// The source system is added to the name unless the file type is iWord from a
				// non-CCDC source. Example: file ID F1, name report.docx, type other, source X
				// gives F1_X.docx, which the zip naming later turns into F1.zip.
				if (!StringUtils.equalsIgnoreCase("iWord", fileInfo.getFileTypeId()) || StringUtils.equalsIgnoreCase("CCDC", sourceSystem)) {
					fileName = new StringBuilder("_").append(sourceSystem).append(fileName).toString();
				}
				path = PathUtil.makePath(path, new StringBuilder(String.valueOf(fileId)).append(fileName).toString());
				if (!isUnderDirectory(absCheckHome, storage.getAbsolutePath(path))) {
					throw new IOException(new StringBuilder("文件路径无效：").append(path).toString());
				}
				IOHelper.saveAsFile(input, storage.getAbsolutePath(path));
				fileInfo.setFileName(path); // 改变路径名
				res = true;
			} catch (Exception e) {
				LOG.error("ufms download file is error , fileId:{} ,{}", fileId, e);
				errMsg.append("从统一文件系统服务（ufms）下载文件失败，fileId: ").append(fileId).append("; ").append(e.getMessage());
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return res;
	}

	/**
	 * In console mode, copies the zip to the XBRL transfer directory, named after the instance
	 * document's base URI with its extension replaced by .zip. Nothing is written without an
	 * instance or a configured directory, and errors are only printed.
	 */
	private void saveXbrlZipToTransferDir(
			WordProcessContext validateContext,
			FastByteArrayOutputStream input) {
		try {
			ServerContext server = this.getServerContext();
			String transferXbrlDir;

			XbrlInstance ins = validateContext.getInstance();
			transferXbrlDir = server.getRunningParams().getTransferXbrlDir();
			if (ins != null && !StringUtils.isEmpty(transferXbrlDir)) {
				String fileName = IOHelper.getFileName(ins.getOwnerDocument().getBaseURI());
				fileName = StorageGate.makePath(transferXbrlDir, fileName);
				// The last dot is searched across the whole joined path; a name without one gets
				// .zip appended.
				int nIndex = fileName.lastIndexOf('.');
				if (nIndex == -1) {// 后缀名不存在
					fileName = new StringBuilder(fileName).append(".zip").toString();
				} else {
					String tempFilePath = fileName.substring(0, nIndex);
					fileName = new StringBuilder(tempFilePath).append(".zip").toString();
				}
				IOHelper.saveAsFile(input.getInputStream(), fileName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Casts to WordRequest, so any other Request type throws ClassCastException.
	 */
	public Response process(Request request) {
		return this.process((WordRequest) request);
	}

	/**
	 * This DbReader runs no stored procedures; every call returns false without touching the
	 * database.
	 */
	public boolean callProcedure(String name, java.util.Map<String, Object> params) {
		return false;
	}
}
