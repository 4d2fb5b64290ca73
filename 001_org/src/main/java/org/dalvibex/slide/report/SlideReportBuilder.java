/*
 * Fills slide content controls from database query results. initialize opens JDBC connections from
 * the template and the builder's configuration, copies caller and report-setting values into the
 * template's data parameters, then runs each data set's SELECT and caches its rows as DynaBeans in
 * seriesData under the data set name. fillTuple and fillSection size a repeating block by a data
 * set's row count, clone controls as needed and fill each row through fillControl, which writes
 * text or swaps an image part through insertImage. fillChart renders an image from the same cache,
 * and close releases the connections, so initialize must run before any fill call.
 */
package org.dalvibex.slide.report;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.word.report.ChartBuilder;
import org.dalvibex.word.report.ReportSetting;
import org.dalvibex.word.tagging.chart.HashedSeriesData;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.DBDataType;
import org.dalvibex.word.template.XmtConnection;
import org.dalvibex.word.template.XmtDataParameter;
import org.dalvibex.word.template.XmtDataSet;
import org.dalvibex.word.template.XmtDataSource;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IKeyAction;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;

import system.qizx.api.DataModelException;
import system.qizx.xdm.BasicNode;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class SlideReportBuilder implements Closeable {
	/**
	 * Row cache per data set name; lookups use the part of a map key before its first dot, so
	 * "#T.NAME" reads data set "#T". A data set that is already present is never reloaded by
	 * initialize.
	 */
	private Map<String, HashedSeriesData> seriesData = new HashMap<String, HashedSeriesData>(); // <#数据表名, 数据>
	XmtTemplate template;
	DocumentMapping documentMapping;
	Slide slide;
	XbrlInstance xbrlInstance;
	private final SlideBuilder builder;
	/**
	 * Connections keyed by upper-cased database name, which is how loadDataSet looks them up from
	 * a data set's DBRef; close closes every value.
	 */
	private Map<String, Connection> connections = new HashMap<String, Connection>();
	/**
	 * Characters besides Java whitespace that end a ":name" parameter in executeQuery; the list
	 * includes the no-break space, which Character.isWhitespace does not report.
	 */
	static final char whitespaceChars[] = { '\u3000', ' ', '\t', '\n', '\r', '\u00a0' };
	  
	static {  
		Arrays.sort(whitespaceChars);  
	}  
	
	SlideReportBuilder(SlideBuilder slideBuilder)
	{
		this.builder = slideBuilder;
	}
	
	/**
	 * Writes row index of column "table.column" into cc: with key "#T.NAME" and index 2 it reads
	 * NAME from the third cached row of "#T". A byte[] value replaces the control's picture and
	 * leaves its text alone; any other value has "\r\n" removed; no key or no rows sets empty
	 * text. A key without a dot or an index past the last row throws inside the try, which is
	 * printed and leaves the control unchanged.
	 */
	void fillControl(SdContentControl cc, MapItemType mapInfo, IKeyAction localMapInfo, int index)
	{
		String text = "";
		try
		{
			if(localMapInfo.getKeyCode() != null)
			{
				String key = localMapInfo.getKeyCode();
				// "#Radar_Data.省份"
				int idx = localMapInfo.getKeyCode().indexOf(".");
				String tableName = key.substring(0, idx);
				String colName = key.substring(idx + 1);
				List<DynaBean> seriesDatas = seriesData.get(tableName);
				if(seriesDatas != null && seriesDatas.size() > 0)
				{
					DynaBean bean = seriesDatas.get(index);
					Object v = bean.get(colName);
					if(v != null && v instanceof byte[])
					{
						insertImage(cc, (byte[])v, mapInfo);
						return;
					}
					else
						text = v != null ? v.toString().replace("\r\n", "") : "";					
				}
			}
			
			cc.setText(text);			
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks only at direct children of xe, in document order, matching the tag exactly; returns
	 * null rather than an empty list for a null element or empty tag.
	 */
	private List<SdContentControl> findContentControls(XdmElement xe, String tagValue)
	{
		if(xe == null || StringUtils.isEmpty(tagValue))
			return null;
		List<SdContentControl> controls = new ArrayList<SdContentControl>();
		for(XdmElement child : xe.elements())
		{
			SdContentControl item = child instanceof SdContentControl ? (SdContentControl)child : null;
			if(item != null && tagValue.equals(item.getTag()))
			{
				controls.add(item);
			}
		}
		return controls;
	}

	/**
	 * Row count of the data set named before the first dot of the key; a key without a dot or a
	 * data set that was never loaded throws inside the try and yields 0.
	 */
	public int getCount(IKeyAction keyAction){
		if(keyAction.getKeyCode()==null)return 0;
		try
		{
			String key = keyAction.getKeyCode();
			// "#组合表现_支出.1" ===>  组合表现_支出
			int idx = keyAction.getKeyCode().indexOf(".");
			String tableName = key.substring(0, idx);
			List<DynaBean> seriesDatas = seriesData.get(tableName);
			return seriesDatas.size();
		}		
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	int fillTuple(SdContentControl tupleControl, MapTuple mapInfo) throws DataModelException
	{
		// Existing copies of the repeating control are siblings of tupleControl carrying the
		// tuple's name as tag.
		List<SdContentControl> controls = findContentControls(tupleControl.getParent(), mapInfo.getName());
		int total = 0;
		// Row count comes from the first child whose map type prints as "Item"; other children do
		// not affect it.
		for (IMapInfo mapItem : mapInfo.getChildren()) {
			if("Item"==mapItem.getMapType().toString()){
				MapItemType mapItem2 = mapItem instanceof MapItemType ? (MapItemType)mapItem : null;
				 total = getCount(mapItem2);
				 break;
			}
		}
		// With no rows, SetValue3 item controls under the parent are emptied so template text does
		// not remain in the slide.
		if(total == 0) {
			clearContentControls(mapInfo, tupleControl, tupleControl.getParent());
		}
		SdContentControl sample = null;
		XdmElement last = null;
		int switchPos = 0, pos = 0;
		// Deep copy of the first matching control, taken before any row is filled, so new rows
		// start from the template's content rather than from row 0's filled values.
		if(controls != null && controls.size() > 0)
		{
			SdContentControl firstTc = controls.get(0);
			XdmNode node = firstTc.getOwnerDocument().importNode(firstTc, true);
			sample = node instanceof SdContentControl ? (SdContentControl)node : null;
		}
		// Row i reuses the i-th existing control or creates a new one; with 2 controls and 5 rows,
		// rows 3 to 5 get three copies appended after the second control, in row order.
		for(int i = 0; i < total; i++)
		{
			SdContentControl xe = controls.size() > i? controls.get(i) : null;
			if(xe == null)
			{
				if(last == null)
				{
					last = controls.get(controls.size() - 1);
				}
				
				SdContentControl control = sample;//控件可能会被重复创建			
				XdmNode node = last.getOwnerDocument().importNode(control != null?control:last, true);
	            xe = (SdContentControl)(node instanceof SdContentControl ? node : null) ;				
				// Each copy goes after the previous one and becomes the new anchor, keeping rows
				// in order.
				last.getParent().insertAfter(xe, last);
				last = xe;				
				if(xe != null)
					xe.clearContentControlsIdAndContent(documentMapping);//清除Id
			}
			if(xe != null)
			{
				XdmElement list = xe;
				// 一维表，不是二维表
				if(total == 1)
					list = xe.getParent();
				for (IMapInfo mapItem : mapInfo.getChildren()) {
					switch (mapItem.getMapType()) {
					case Item:
					case Multiple:		
					case Measure:			
						MapItemType mapRegion = mapItem instanceof MapItemType ? (MapItemType) mapItem : null;
						if(mapRegion == null)
							throw new IllegalArgumentException("mapItem");
						List<SdContentControl> itemControls = xe.getContentControls(list, mapRegion.getName());
						for (SdContentControl cc : itemControls) {
							// Only SetValue3 items are filled, each with the current row index i.
							if(mapRegion.getKeyAction() == KeyActionType.SetValue3)
							{
								fillControl(cc, mapRegion, mapRegion, i);
								switchPos = 1;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}		
		// Returns the row count, 0 when the data set is empty or missing.
		return total;
	}
	
	/**
	 * Same steps as fillTuple for a section map; the only difference is that the sample copy is
	 * taken before empty-data clearing rather than after.
	 */
	int fillSection(SdContentControl tupleControl, MapSection mapInfo) throws DataModelException
	{
		List<SdContentControl> controls = findContentControls(tupleControl.getParent(), mapInfo.getName());
		int total = 0;
		for (IMapInfo mapItem : mapInfo.getChildren()) {
			if("Item"==mapItem.getMapType().toString()){
				MapItemType mapItem2 = mapItem instanceof MapItemType ? (MapItemType)mapItem : null;
				 total = getCount(mapItem2);
				 break;
			}
		}
	
		SdContentControl sample = null;
		XdmElement last = null;
		int switchPos = 0, pos = 0;		
		if(controls != null && controls.size() > 0)
		{
			SdContentControl firstTc = controls.get(0);

			XdmNode node = firstTc.getOwnerDocument().importNode(firstTc, true);
			sample = node instanceof SdContentControl ? (SdContentControl)node : null;
		}
		// Clearing happens after the sample copy, so the sample still holds the template's
		// original content.
		if(total == 0) {
			clearContentControls(mapInfo, tupleControl, tupleControl.getParent());
		}
		for(int i = 0; i < total; i++)
		{
			SdContentControl xe = controls.size() > i? controls.get(i) : null;
			if(xe == null)
			{
				if(last == null)
				{
					last = controls.get(controls.size() - 1);
				}
				
				SdContentControl control = sample;//控件可能会被重复创建	
				
			
				XdmNode node = last.getOwnerDocument().importNode(control != null?control:last, true);
				xe = (SdContentControl)(node instanceof SdContentControl ? node : null) ;
				
				last.getParent().insertAfter(xe, last);
				last = xe;							
				
				if(xe != null)
					xe.clearContentControlsIdAndContent(documentMapping);//清除Id
			}
			if(xe != null)
			{
				XdmElement list = xe;
				// 一维表，不是二维表
				if(total == 1)
					list = xe.getParent();
				for (IMapInfo mapItem : mapInfo.getChildren()) {
					switch (mapItem.getMapType()) {
					case Item:
					case Multiple:		
					case Measure:			
						MapItemType mapRegion = mapItem instanceof MapItemType ? (MapItemType) mapItem : null;
						if(mapRegion == null)
							throw new IllegalArgumentException("mapItem");
						List<SdContentControl> itemControls = xe.getContentControls(list, mapRegion.getName());
						for (SdContentControl cc : itemControls) {
							if(mapRegion.getKeyAction() == KeyActionType.SetValue3)
							{
								fillControl(cc, mapRegion, mapRegion, i);
								switchPos = 1;
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}		
		return total;
	}
	
	/**
	 * Empties every SetValue3 item control under parent; an Item, Multiple or Measure child that
	 * is not a MapItemType throws IllegalArgumentException.
	 */
	private void clearContentControls(IMapInfo mapInfo2, SdContentControl tupleControl, BasicNode parent) throws DataModelException {
	
		if(mapInfo2 == null || parent == null)
			return;
		for (IMapInfo mapItem : mapInfo2.getChildren()) {
			switch (mapItem.getMapType()) {
			case Item:
			case Multiple:		
			case Measure:			
				MapItemType mapRegion = mapItem instanceof MapItemType ? (MapItemType) mapItem : null;
				if(mapRegion == null)
					throw new IllegalArgumentException("mapItem");
				List<SdContentControl> itemControls = tupleControl.getContentControls(parent, mapRegion.getName());
				for (SdContentControl cc : itemControls) {
					if(mapRegion.getKeyAction() == KeyActionType.SetValue3)
					{
						cc.setText("");
					}
				}
				break;
			default:
				break;
			}
		}
	
	}
	
	
	/**
	 * Steps run in order: connect, apply caller parameters by name (names the data source lacks
	 * are ignored), then apply report-setting parameters, which overwrite caller values for the
	 * four names they set, and finally load uncached data sets. Any throw is printed and ends the
	 * remaining steps.
	 */
	public void initialize()
	{
		try
		{
			connectDatabases();
			XmtDataSource dataSource = this.template.getDataSource();
			
			Map<String, Object> dbQueryParams = this.builder.getDbQueryParams();
			if(dbQueryParams != null){
				for(Map.Entry<String, Object> entrys : dbQueryParams.entrySet())
				{
					XmtDataParameter param = dataSource.getDataParameter(entrys.getKey());
					if(param != null){
						param.setValue(entrys.getValue());
					}
				}
			}
			this.initReportParameters();
			
			Iterable<XmtDataSet> dataSets = dataSource.getDataSets();
			for (XmtDataSet ds : dataSets) {
				String key = ds.getDataSetName();
				if(!seriesData.containsKey(key))
					loadDataSet(ds);				
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * A template connection is skipped when its upper-cased name is already a key of the
	 * configuration map; configuration connections are then opened and stored under their
	 * upper-cased key, replacing a template entry of the same name. Each failed connection is
	 * printed and the loop continues.
	 */
	private void connectDatabases() throws SQLException, ClassNotFoundException {		
		Map<String, ConfigConnection> configInfos = builder.getConfigInfo();
		Iterable<XmtConnection> connections = this.template.getDataSource().getConnections();
		for (XmtConnection xConnection : connections) {
			String key = xConnection.getDBName().toUpperCase();
			try {
				if (configInfos != null && configInfos.containsKey(key)) {
					continue;
				}
				Class.forName(xConnection.getDriverClassName());
				Connection connection = DriverManager.getConnection(xConnection.getDBUrl(), xConnection.getUserName(), xConnection.getPassWord());
				this.connections.put(key, connection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (configInfos != null) {
			Iterator<Map.Entry<String, ConfigConnection>> iterator =configInfos.entrySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().getKey();
				try {
					ConfigConnection configConnection = configInfos.get(key);
					Class.forName(configConnection.getDriverClassName());
					Connection connection = DriverManager.getConnection(configConnection.getDBUrl(),
							configConnection.getUserName(), configConnection.getPassWord());
					// Config keys are upper-cased, like template names.
					this.connections.put(key.toUpperCase(), connection);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs one data set and caches its rows; when no connection matches its DBRef or the query
	 * fails, the failure is printed and nothing, or only rows already read, stays cached.
	 */
	private void loadDataSet(XmtDataSet dataSet) {
		Connection conn;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = connections.get( dataSet.getDBRef()!=null?dataSet.getDBRef().toUpperCase():"");
			rs = executeQuery(dataSet.getDataSetSql(), conn, pstmt);
			if(rs == null)
				return;
			// executeQuery assigns only its own copy of the pstmt argument, so the statement is
			// recovered from the result set here to be closed in finally.
			pstmt = (PreparedStatement) rs.getStatement();
			ResultSetMetaData meta = rs.getMetaData();
			HashedSeriesData tableData = new HashedSeriesData();
			// The table is stored before rows are read, so a failure mid-read leaves a partial
			// table that initialize will not reload.
			seriesData.put(dataSet.getDataSetName(), tableData);
			System.out.println("key===" + dataSet.getDataSetName());
			while(rs.next())
			{
				DynaBean newData = new LazyDynaBean();
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					// Column labels become bean property names, so a SQL alias is what follows the
					// dot in map keys: "SELECT code AS CODE" is read as "#T.CODE".
					newData.set(meta.getColumnLabel(i), rs.getObject(i));
					System.out.println(meta.getColumnLabel(i) + "---" + rs.getObject(i));
				}
				tableData.add(newData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(rs != null)
			{
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if(pstmt != null)
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				pstmt = null;
		}
	}
	
	/**
	 * True only for the listed characters or Java whitespace; digits '1' to '8', '-' and '.'
	 * return false before either check.
	 */
	static boolean isSeparatorChar(char ch){
		if(!(ch > '0' && ch < '9' || ch == '-' || ch == '.')){
			for (int i = 0; i < whitespaceChars.length; i++) {
				if(ch == whitespaceChars[i])
					return true;
			}
			if(Character.isWhitespace(ch)){
				return true;
			}
		} 
		return false;
	} 
	
	/**
	 * Rewrites each ":name" as "?" and records names upper-cased in order: "SELECT * FROM t WHERE
	 * a=:code AND b=:dt" becomes "SELECT * FROM t WHERE a=? AND b=?" with [CODE, DT]. A name ends
	 * at ')', ',' or a separator, which is kept, or at the end of the text.
	 */
	private ResultSet executeQuery(String sql, Connection conn, PreparedStatement pstmt) {		
		try
		{
			List<String> sqlParameters = new ArrayList<String>();
			StringBuilder buf = new StringBuilder();
			boolean started = false;
			StringBuilder parameterName = new StringBuilder();
			for(int i = 0; i < sql.length(); i++)
			{
				final char ch = sql.charAt(i);
				if(ch == ':'){
					buf.append('?');
					started = true;
					parameterName.setLength(0);
					continue;
				}
				if(started){
					if(ch == ')' || ch == ',' || isSeparatorChar(ch)){
						started = false;
						buf.append(ch);
						sqlParameters.add(parameterName.toString().toUpperCase());
					}else{
						parameterName.append(ch);
					}
				}else{
					buf.append(ch);
				}
			}
			if(started && parameterName.length() > 0){
				sqlParameters.add(parameterName.toString().toUpperCase());
			}
			String jdbcSql = buf.toString().trim();
			// Only statements starting with SELECT or WITH run; anything else throws here and the
			// method returns null.
			if(!StringUtils.startsWithIgnoreCase(jdbcSql, "SELECT") && !StringUtils.startsWithIgnoreCase(jdbcSql, "WITH"))
				throw new SQLException("sql:executeQuery on support SELECT statement");
				
			System.out.println(jdbcSql);
			System.out.println(sqlParameters);
			
			pstmt = conn.prepareStatement(jdbcSql);
				
			if(sqlParameters != null && sqlParameters.size() > 0 )
			{
				// Placeholder i binds the i-th recorded name, so a name used twice is bound twice;
				// an undeclared parameter or null value leaves its placeholder unbound.
				for(int i = 1; i <= sqlParameters.size(); i++)
				{
					XmtDataParameter dbp = this.template.getDataSource().getDataParameter(sqlParameters.get(i - 1));
					if(dbp == null || dbp.getValue() == null)
					{
						continue;
					}
		            switch (dbp.getParameterType()) {
		            case VARCHAR2:
			            pstmt.setString(i, dbp.getValueAsString());
		                break;
		            case DATE:		            	
			            pstmt.setDate(i, dbp.getValueAsDate());
		                break;
		            case NUMBER:		            
			            // A value that does not parse as a number throws NumberFormatException,
			            // which is not caught here and reaches loadDataSet's handler.
			            pstmt.setBigDecimal(i, new BigDecimal(dbp.getValueAsString().trim()));
		                break;
		            case INTEGER:
			            pstmt.setInt(i, dbp.getValueAsInt());
		            	break;
		            case TIMESTAMP:
		            	pstmt.setTimestamp(i, dbp.getValueAsTimestamp());
		            	break;
		            default:
		            	break;
		            }
				}
			}
			return pstmt.executeQuery();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Copies four report-setting values onto fixed parameter names, each only when the template
	 * declares that parameter; it does nothing when the builder, slide report, template, data
	 * source or setting is missing.
	 */
	private void initReportParameters(){
		if(this.builder == null || this.builder.getSlideReport() == null || this.template == null)
			return;
		if(this.template.getDataSource() == null){
			return;
		}
		ReportSetting reportSetting =this.builder.getSlideReport().getReportSetting();
		if(reportSetting == null)
			return;
		System.out.println("init report parameter.........");
		XmtDataSource ds = this.template.getDataSource();
		XmtDataParameter param = ds.getDataParameter("FUND_CODE");//当前多基金报告中的父基金代码
		if(param != null){
			String parentCode = reportSetting.getParentCode();
			param.setValue(parentCode);
			System.out.println("FUND_CODE:" + parentCode);
		}
		XmtDataParameter param1 = ds.getDataParameter("CURRENT_FUND_CODE");//当前子基金代码
		if(param1 != null){
			String defaultIdentifer = reportSetting.getDefaultIdentifier();
			param1.setValue(defaultIdentifer);			
			System.out.println("CURRENT_FUND_CODE:" + defaultIdentifer);
		}
		XmtDataParameter param2= ds.getDataParameter("REPORT_MARK_DATE");//报表标识日期
		if(param2 != null){
			String reportmarkDate = reportSetting.getReportEndDate();
			param2.setValue(reportmarkDate);			
			System.out.println("REPORT_MARK_DATE:" + reportmarkDate);
		}
		XmtDataParameter param3= ds.getDataParameter("REPORT_START_DATE");//报表开始日期
		if(param3 != null){
			String startDate = reportSetting.getReportStartDate();
			param3.setValue(startDate);			
			System.out.println("REPORT_START_DATE:" + startDate);
		}
	}

	/**
	 * Closes every stored connection, printing and skipping failures; the map itself is not
	 * cleared.
	 */
	@Override
	public void close() {
		if(this.connections != null && !this.connections.isEmpty()){
			for(Connection c : connections.values()){
				try {
					c.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The chart builder receives the whole row cache and the map's chart infos; the control's
	 * picture is replaced only when image bytes come back, and any throw is printed.
	 */
	void fillChart(SdContentControl cc, MapItemType mapInfo) {
		

		try {
			ChartBuilder builder = new ChartBuilder(seriesData,mapInfo.getChartInfos());
			byte[] bytes = builder.initialize();				
			if (bytes != null) {
				insertImage(cc, bytes, mapInfo);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	
	}	

	  /**
	   * 清空重建图片
	   * 
	   * @param binary
	   *          the image bytes
	   */
	  private void insertImage(SdContentControl cc, byte[] binary, MapItemType mapInfo)
	  {
		  
	    // Replaces the picture behind the control's relationship id: the old part at the
	    // relationship's target is removed and a new part with the same name and the new bytes is
	    // created, with content type from the file extension. Without a relationship id or a
	    // matching relationship nothing changes.
	    String picControlRId = cc.getPicControlRId();
		if (StringUtils.isNotEmpty(picControlRId)) {
			try {
				String rId = picControlRId;
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				try {
					outputStream.write(binary);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				PackageRelationship imageRelationship =  slide.getDocumentPart().getRelationships().getRelationshipByID(rId);		
				
				URI uri = imageRelationship != null?imageRelationship.getTargetURI():null;
				if(uri != null)
				{
					// clear old
					PackagePartName partname = PackagingURIHelper.createPartName(uri);
	
					PackagePart oldPart = slide.getPackage().getPart(partname);
					
					if(oldPart != null)
					{
						slide.getPackage().removePart(oldPart);
						oldPart = null;
					}
						
					String ct = getImageContentType(uri.toASCIIString());
					slide.getPackage().createPart(partname, ct, outputStream);
										
					// The relationship is added only when the id is missing, so an existing one
					// keeps pointing at the recreated part.
					PackageRelationship rs = slide.getDocumentPart().getRelationship(rId);
					if(rs == null)//判断是否已经存在
					{
						slide.getDocumentPart().addRelationship(partname, TargetMode.INTERNAL, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", rId);
					}					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }	    
	    
	  }		

	  /**
	   * Content Types content type
	   * 
	   * @param path the path of the image part
	   * @return the content type
	   */
	  private String getImageContentType(String path)
	  {
	    // Default used when the path has no extension or ends with a dot; "image3.PNG" gives
	    // image/png, "a.jpg" gives "image/jpg".
	    String contentType = "image/jpeg";
	    int ix = path.lastIndexOf(".");
	    if (ix > 0 && ix != path.length() - 1)
	    {
		      // Interning the extension makes the == comparisons below match the string literals.
		      String ext = path.substring(ix + 1).toLowerCase().intern();
		      if (ext == "png")
		      {
		    	  contentType = "image/png";
		      }
		      else if (ext == "gif")
		      {
		    	  contentType = "image/gif";
		      }
		      else if (ext == "pict")
		      {
		    	  contentType = "image/pict";
		      }
		      else if (ext == "tiff")
		      {
		    	  contentType = "image/tiff";
		      }
		      else
		      {
		    	  contentType = "image/" + ext;
		      }  
	    }
	
	    return contentType;
	  }
}
