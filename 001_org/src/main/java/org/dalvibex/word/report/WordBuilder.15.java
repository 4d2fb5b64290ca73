package org.dalvibex.word.report;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.html.IPageScenario;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.ConfigConnection;
import org.dalvibex.word.template.DBDataType;
import org.dalvibex.word.template.XmtDataParameter;
import org.dalvibex.word.template.XmtDataSet;
import org.dalvibex.word.template.XmtNode;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CellConvertType;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DefaultKeyAction;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.ReportChartInfo;
import org.dalvibex.word.template.mapping.UsageType;
import org.dalvibex.word.utils.PackageHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class WordBuilder implements IBuilder
{
	private static final Logger logger = LoggerFactory.getLogger(WordBuilder.class);
	private ServerContext serverContext;
	private XbrlInstance instance;
	private XbrlInstance baseInstance;
	private ContextBuilder contextBuilder;
	private String basePath;
	private String reportPath;
	private XbrlUrlResolver urlResolver;
	private WordReportBuilder reportBuilder;
	private boolean fillMissing;
	private Collection<String> names;
	private Map<String, ConfigConnection> connections;
	private WordReport wordReport;
	private Map<String, Object> attributes;
	private XmtTemplate template2;
	private boolean buildNew = false;
	private boolean buildingSummary = false;
	private WordDocument wordDocument2;
	private DocumentMapping documentMapping2;
	private ScenarioContext scenarioContext;
	private ScenarioItem currentScenarioItem;
	private XdmElement currentElement;

	/**
	 * Key of two names. Equality needs both parts to match. Neither part may be null, since equals
	 * and hashCode call methods on them. For example, first hash 2 and second hash 5 give 2*13+5 =
	 * 31.
	 */
	static class NamePair
	{
		private String first;
		private String second;

		public NamePair(String first, String second)
		{
			this.first = first;
			this.second = second;
		}

		public String getFirst()
		{
			return first;
		}

		public String getSecond()
		{
			return second;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof NamePair))
			{
				return false;
			}
			NamePair other = (NamePair)o;
			if (getFirst().equals(other.getFirst()) && getSecond().equals(other.getSecond()))
			{
				return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return first.hashCode() * 13 + second.hashCode();
		}
	}

	private void applyScenarios()
	{
		if (scenarioContext != null && scenarioContext.getScenarioItems() != null)
		{
			try
			{
				//排序
				sortScenarioItems();
				//转换
				for (ScenarioItem item : scenarioContext.getScenarioItems())
				{
					try
					{
						currentScenarioItem = item;
						ScenarioContext.ScenarioBinding binding = scenarioContext.findWordScenario(item);
						if (binding != null && binding.anchorNode != null)
						{
							XdmElement target = this.buildScenarioElement(item, binding);
							if (target != null)
							{
								XdmNode anchor = binding.anchorNode; //锚点位置
								XdmElement parent = anchor.getParent();

								XdmNode e = null;
								// Read the next sibling before insertBefore moves the node. After
								// the move, sub's sibling links point into the new parent, so the
								// loop would stop early. The children land before the anchor in
								// their original order.
								for (XdmNode sub = target.getFirstChild(); sub != null; sub = e)
								{
									e = sub.getNextSibling();
									parent.insertBefore(sub, anchor);
								}
							}
						}
						else
						{
							System.out.println("scenario not found: " + item.getScenarioKey() + ":" + item.getScenarioValue());
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						// Reset even on failure. Otherwise lookupParameter would keep answering
						// from this item, and formulas would keep the previous copy, while later
						// items or the rest of the build run.
						currentScenarioItem = null;
						currentElement = null;
					}
				}
			}
			finally
			{
				// The scenario list is cleared even if sorting or a copy throws. After this,
				// lookupParameter no longer falls back to the first scenario's parameters.
				scenarioContext.clear();
			}
		}
	}

	/**
	 * Gives each chart in the element a new document relationship, a copied chart part and a
	 * copied embedded workbook. Any step that finds nothing skips just that drawing. That drawing
	 * then keeps pointing at the original chart. Errors are logged per drawing and never stop the
	 * others.
	 */
	private void cloneChartParts(XdmElement element)
	{
		OPCPackage opcp = wordDocument2.getPackage();
		PackagePart documentPart = wordDocument2.getDocumentPart();
		URI baseURI = documentPart.getPartName().getURI();

		List<XdmElement> drawings = XdmHelper.getTypedChildren(element, WordDocument.drawing);
		for (XdmElement drawing : drawings)
		{
			XdmElement chart = XdmHelper.getFirstTypeChild(drawing, WordDocument.chart);
			if (chart == null) //目标不是一个图表
				continue;

			try
			{
				String rId = chart.getAttributeValue(WordDocument.rId);
				if (StringUtils.isEmpty(rId))
					continue;

				PackageRelationship rel = documentPart.getRelationship(rId);
				if (rel == null)
					continue;

				//clone chart part
				URI partUri = PackagingURIHelper.resolvePartUri(baseURI, rel.getTargetURI());
				PackagePartName partName = PackagingURIHelper.createPartName(partUri);
				PackagePart chartPart = wordDocument2.getPackage().getPart(partName);
				if (chartPart == null)
					continue;

				int version = 3;
				String newRId = PackageHelper.getNewRelationshipID(documentPart);
				URI newRelTargetUri = PackageHelper.getNewTargetURI(wordDocument2.getPackage(), partUri);
				if (newRId == null || newRelTargetUri == null)
					continue;

				documentPart.addRelationship(newRelTargetUri, rel.getTargetMode(), rel.getRelationshipType(), newRId);
				//替换样例中的rid，否则样例模板文档将会被损坏
				documentPart.getRelationships().addRelationship(rel);
				chart.setAttribute(WordDocument.rId, newRId);

				PackagePartName newPartName = PackagingURIHelper.createPartName(newRelTargetUri);

				// Copy the chart part byte for byte, keeping its content type. Only the part name
				// and relationship id change.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream is = chartPart.getInputStream();
				baos.write(IOHelper.toBytes(is));
				is.close();
				PackagePart newPart = opcp.createPart(newPartName, chartPart.getContentType(), baos);

				//复制chart的关系
				XdmDocument cd = new XdmDocument();
				cd.load(newPart.getInputStream());
				XdmElement externalData = cd.getDocumentElement().element(WordDocument.externalData);
				String chartRelId = (externalData != null) ? externalData.getAttributeValue(WordDocument.rId) : null;
				// A chart without embedded data is complete once its part is copied.
				if (externalData == null || StringUtils.isEmpty(chartRelId))
					continue;

				PackageRelationship chartRel = chartPart.getRelationship(chartRelId);
				if (chartRel == null)
					continue;
				URI targetUri = PackagingURIHelper.resolvePartUri(partUri, chartRel.getTargetURI());
				PackagePartName excelName = PackagingURIHelper.createPartName(targetUri);
				PackagePart wb = opcp.getPart(excelName);
				if (wb == null)
					continue;
				URI wbNewTargetUri = PackageHelper.getNewTargetURI(opcp, targetUri);
				if (wbNewTargetUri == null)
					continue;

				// The copied chart keeps the old relationship id. The externalData rId inside the
				// copied XML therefore still resolves, now to the new workbook, without editing
				// the chart XML.
				newPart.addRelationship(wbNewTargetUri, chartRel.getTargetMode(), chartRel.getRelationshipType(),
					chartRelId);

				excelName = PackagingURIHelper.createPartName(wbNewTargetUri);
				ByteArrayOutputStream xlsos = new ByteArrayOutputStream();
				InputStream wbStream = wb.getInputStream();
				xlsos.write(IOHelper.toBytes(wbStream));
				wbStream.close();
				opcp.createPart(excelName, wb.getContentType(), xlsos);
			}
			catch (Throwable e)
			{
				logger.error("clone chart part", e);
			}
		}
	}

	private XdmElement buildScenarioElement(ScenarioItem scenario, ScenarioContext.ScenarioBinding doc) throws DataModelException
	{
		WordDocument wordDocument = wordDocument2;
		XdmElement doc2 = (XdmElement)wordDocument.importNode(doc.bodyElement, true);
		this.currentElement = doc2; //记录当前分段复制内容，供公式使用
		// position counts how often this binding has been copied. The first copy keeps the
		// template's chart parts. From the second copy on, data is refreshed and every chart gets
		// its own copy of the part, so the copies do not share one chart.
		doc.position++;
		if (doc.position > 1)
		{
			if (this.reportBuilder != null)
				this.reportBuilder.refreshScenarioData();
			cloneChartParts(doc2);
		}

		DocumentMapping mapping = this.documentMapping2;
		wordDocument.reprocess(doc2);
		List<IMapInfo> list = doc.infos;

		//处理动态大纲嵌套问题
		Object order = this.attributes.get("DYNAMIC_OUTLINE_SCENARIO");
		if (order instanceof List && !((List)order).isEmpty())
		{
			IniReader ini = this.getTemplateIni();
			String key = ini.getValue("common", "chapter.scenario.key.sql.param.name");
			String value = ini.getValue("common", "chapter.scenario.value.sql.param.name");
			String scenarioValue = (String)scenario.getParameters().get(value);

			List<XmtDataParameter> dcList = this.template2.getDataSource().getDataParameters();
			if (!dcList.isEmpty())
			{//删除之前的参数
				// Walk backwards so that removing an entry does not shift the indexes still to be
				// visited.
				for (int i = dcList.size() - 1; i > 0; i--)
				{
					if (((XmtDataParameter)dcList.get(i)).getCode().equals(key.toUpperCase()))
					{
						dcList.remove(dcList.get(i));
					}
					else if (((XmtDataParameter)dcList.get(i)).getCode().equals(value.toUpperCase()))
					{
						dcList.remove(dcList.get(i));
					}
				}
			}

			try
			{
				for (Object o : (List)order)
				{
					if (o instanceof IPageScenario)
					{
						IPageScenario sc2 = (IPageScenario)o;

						// The scenario's value parameter is matched against the outline entry's
						// key. Only the first match adds the pair. Note the swap: KEY gets the
						// entry's value and VALUE gets its key, both under upper-cased codes.
						if (scenarioValue.equals(sc2.getScenarioKey()))
						{

							XmtNode parent = new XmtNode(null);

							XmtDataParameter param = new XmtDataParameter(parent);
							param.setCode(key.toUpperCase());
							param.setParameterType(DBDataType.VARCHAR2);
							param.setValue(sc2.getScenarioValue());
							param.setName(sc2.getScenarioName());
							dcList.add(param);

							XmtDataParameter param2 = new XmtDataParameter(parent);
							param2.setCode(value.toUpperCase());
							param2.setParameterType(DBDataType.VARCHAR2);
							param2.setValue(sc2.getScenarioKey());
							param2.setName(sc2.getScenarioName());
							dcList.add(param2);
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				logger.error(ex.getMessage());
			}
		}

		appendScenarioTitles(doc2, scenario, doc);

		int mapInfoCount = list.size();
		for (int j = 0; j < mapInfoCount; j++)
		{
			IMapInfo mapInfo = list.get(j);
			String refName = mapInfo.getName();

			//Find contentControl
			WdContentControl cc = null;
			try
			{
				List<IWordControl> contentControls = wordDocument.getContentControlsFromName(refName, doc2);
				cc = (contentControls.size() > 0) ? (WdContentControl)contentControls.get(0) : null;

				// In summary mode, a section that failed to build is removed from the copy, and
				// nothing is filled for it.
				if (buildingSummary)
				{ //生成摘要时
					if (isUnresolvedSection(mapInfo, mapping, cc))
					{ //构建失败的节
						XdmNode parentNode = cc.getDom().getParent();
						parentNode.removeChild(cc.getDom());
						cc = null;
					}
				}
				else
				{
					// If the copy has no control under this name, an optional section may stand in
					// for it. This is skipped when building new.
					if (!buildNew && cc == null)
					{
						cc = replaceOptionSection(mapInfo, mapping, wordDocument);
					}
				}

				if (cc != null)
				{
					cc.setInstancePath((this.instance != null) ? this.instance.getDocumentURI() : "");
				}
			}
			catch (RuntimeException e)
			{
				logger.error(refName, e);
			}

			if (cc != null)
			{
				switch (mapInfo.getMapType())
				{
					case Section:
					{
						MapSection section = (MapSection)((mapInfo instanceof MapSection) ? mapInfo : null);
						if (section == null)
						{
							continue;
						}

						// Annotation and smart-tag sections are dropped from the copy instead of
						// being filled.
						if (section.isAnnotation() || section.getUsage() == UsageType.SmartTag)
						{
							if (((IWordControl)cc).getParent() != null)
								((IWordControl)cc).getParent().removeChild(cc);
							continue;
						}

						this.fillSection(cc, section, mapping, this.instance);

						// Only for a fully filled section: NoConvert removes its content and
						// ConvertDefinedText replaces it with the defined text.
						if (!(this.buildNew))
						{
							if (section.getConvertSummaryRule() == ConvertType.NoConvert)
							{
								if (isFullyFilled(cc))
									wordDocument.removeContentInDocument(cc);
							}
							else if (section.getConvertSummaryRule() == ConvertType.ConvertDefinedText)
							{
								if (isFullyFilled(cc))
								{
									wordDocument.replaceContentInDocument(cc, section);
								}
							}
						}
					}
					break;
					case Tuple:
					{
						MapTuple mapTuple = (MapTuple)((mapInfo instanceof MapTuple) ? mapInfo : null);
						if (mapTuple == null)
						{
							break;
						}
						try
						{
							int cnt = this.buildTuple(cc, mapTuple, mapping, this.instance);
							// When no tuple rows were built and missing data should be filled, the
							// report builder supplies the rows.
							if (fillMissing && cnt == 0)
							{
								this.reportBuilder.fillTuple(cc, mapTuple);
							}
						}
						catch (DataModelException e)
						{
							e.printStackTrace();
						}
					}
					break;
					case Item:
					case ValueItem:
					case ItemSetValue:
					{
						MapItemType mapItem = (MapItemType)((mapInfo instanceof MapItemType) ? mapInfo : null);
						if (mapItem != null)
						{
							Fact value = this.resolveFact((IWordControl)cc, mapItem, mapping, (XdmElement)this.instance);
							if (fillMissing && value == null)
							{
								if (mapItem.getChartInfos() != null && mapItem.getChartInfos().length > 0)
								{
									for (XmtDataSet dt : this.template2.getDataSource().getDataSets())
									{
										String dataSetCode = dt.getDataSetName().toUpperCase();
										for (ReportChartInfo tag : mapItem.getChartInfos())
										{
											// Case-insensitive substring match. Dataset "SALES" is
											// loaded for chart code "q1_sales_tbl". Each dataset
											// is loaded at most once, on its first matching chart.
											if (tag.getDataSetCode().toUpperCase().contains(dataSetCode))
											{
												this.reportBuilder.getDataSet(dt);
												break;
											}
										}
									}

									this.reportBuilder.buildChart(cc, mapItem);

								}
								// The value is taken from the item's own SetValue3 action if it
								// has one. Otherwise the first SetValue3 among the other actions
								// is used.
								if (mapItem.getKeyAction() == KeyActionType.SetValue3)
								{
									this.reportBuilder.fillControl(cc, mapItem, mapItem, 0);
									break;
								}
								else
								{
									for (DefaultKeyAction act : mapItem.getOtherActions())
									{
										if (act.getKeyAction() == KeyActionType.SetValue3)
										{
											this.reportBuilder.fillControl(cc, mapItem, act, 0);
											break;
										}
									}
								}

							}

							this.processChartInfos(cc, mapItem, mapping);
						}
					}
					break;
					case ForEach:
					{
						ForEach mapForeach = (ForEach)((mapInfo instanceof ForEach) ? mapInfo : null);
						if (mapForeach != null)
						{
							this.buildForEach((IWordControl)cc, mapForeach, mapping, (XdmElement)this.instance);
						}
					}
					break;
					default:
						break;
				}
			}

			// Runs for every mapping, even when no control was found in this copy.
			if (!buildNew)
				removeEmptyCells(mapInfo);
		}

		return doc2;
	}

	/**
	 * Appends "@" plus a scenario value to the title of each chart control and picture control.
	 * For example, "Revenue" with value "North" becomes "Revenue@North".
	 */
	private void appendScenarioTitles (XdmElement scenarioElement, ScenarioItem scenario, ScenarioContext.ScenarioBinding binding)
	{
		//获取图表与图片
		List<WdContentControl> all = new ArrayList<WdContentControl> ();
		//图表内容
		List<XdmElement> drawings = XdmHelper.getTypedChildren (scenarioElement, WordDocument.chart);
		for (XdmElement drawing : drawings)
		{
			WdContentControl cc = XdmHelper.getParentContentControl(drawing);
			if (cc == null)
				continue;

			all.add (cc);
		}

		//图片内容
		for (IMapInfo mapInfo : binding.getPictureItems ())
		{
			for (IWordControl wc : wordDocument2.getContentControlsFromName (mapInfo.getName ()))
			{
				if (wc instanceof WdContentControl)
					all.add ((WdContentControl)wc);
			}
		}

		for (WdContentControl control : all)
		{
			//获取控件的参数名称
			String keyName = null;
			Object obj = this.documentMapping2.getMapping (control.getSourceTag ());
			if (obj instanceof MapInfo)
			{
				MapInfo mp = (MapInfo)obj;
				String kc = mp.getKeyCode ();
				// A "KEY:" code (any case) names the scenario parameter. The primary code wins;
				// otherwise the first matching default action is used. "KEY:orgName" gives
				// "orgName".
				if (!StringUtils.startsWithIgnoreCase (kc, "KEY:"))
				{
					//搜索默认动作
					for (DefaultKeyAction it : mp.getOtherActions ())
					{
						String code = it.getKeyCode ();
						if (StringUtils.startsWithIgnoreCase (code, "KEY:"))
						{
							kc = code;
							break;
						}
					}
				}

				if (StringUtils.startsWithIgnoreCase (kc, "KEY:"))
					keyName = kc.substring ("KEY:".length ());
			}

			//获取值
			String sm = null;
			// The parameter name matches after trimming, ignoring case.
			if (!StringUtils.isEmpty (keyName))
			{
				keyName = keyName.trim ();
				//参数名称精确模式。
				for (Map.Entry<?, ?> pair : scenario.getParameters ().entrySet ())
				{
					if (StringUtils.equalsIgnoreCase ((CharSequence)pair.getKey (), keyName))
					{
						sm = (String)pair.getValue ();
						break;
					}
				}
			}
			else
			{
				// With no key name, a value is used only when the scenario has exactly one
				// parameter. Otherwise the title stays unchanged.
				if (scenario.getParameters ().size () == 1)
				{//只有一个值， 使用默认方式
					for (Map.Entry<?, ?> pair : scenario.getParameters ().entrySet ())
					{
						sm = (String)pair.getValue ();
					}
				}
			}

			if (StringUtils.isNotBlank (sm))
			{//更新标题
				// A blank value leaves the title untouched.
				control.setTitle (control.getTitle () + "@" + sm);
			}
		}
	}

	@Override
	public Object getParameterValue(String paramkey)
	{
		Object pv = this.lookupParameter(paramkey);
		if (pv instanceof String && !StringUtils.isEmpty((String)pv) && this.attributes != null && this.attributes.get("TEMPLATE.INI") != null)
		{
			Object obj = this.attributes.get("TEMPLATE.INI");
			if (obj instanceof IniReader)
			{
				IniReader reader = (IniReader)obj;
				String occXpath = reader.getValue("common", "chapter.context.occ.value"); //OCC路径
				// Only the configured OCC parameter is padded. A length keyed by the parameter
				// name overrides the common length.
				if (paramkey.equals(occXpath))
				{
					String pvs = (String)pv;
					String key = reader.getValue("common", "chapter.context.occ.length." + paramkey);
					if (StringUtils.isEmpty(key))
						key = reader.getValue("common", "chapter.context.occ.length");
					if (!StringUtils.isEmpty(key))
					{ //补全OCC
						// Zeros are padded on the left: "123" with length 6 gives "000123". A
						// length of zero or less returns the value unchanged. leftPad never
						// shortens a longer value.
						int len = Int32.parse(key, 0);
						if (len > 0)
						{
							return StringUtils.leftPad(pvs, len, '0');
						}
					}
				}
			}
		}

		return pv;
	}

	private Object lookupParameter(String paramkey)
	{
		String obj;
		if (StringUtils.isEmpty(paramkey))
			return "";

		// Order of lookup: the current scenario item, or the first scenario item when no copy is
		// running; then the template period date; otherwise null. An empty key gives "". A current
		// item without the key does not fall back to the first item.
		if ((this.currentScenarioItem) != null)
		{ //在分段复制时使用当前参数。
			obj = (String)this.currentScenarioItem.getParameters().get(paramkey);
			if (!StringUtils.isEmpty(obj))
			{
				return obj;
			}
		}
		else if (this.scenarioContext != null && this.scenarioContext.getScenarioItems() != null)
		{ //未在分段复制时使用第一个分段的参数
			Iterator iterator = this.scenarioContext.getScenarioItems().iterator();

			if (iterator.hasNext())
			{
				ScenarioItem item = (ScenarioItem)iterator.next();
				obj = (String)item.getParameters().get(paramkey);
				if (!StringUtils.isEmpty(obj))
				{
					return obj;
				}
			}
		}

		if (this.template2 != null)
		{
			XmtPeriodDate dt = this.template2.getPeriodDate(paramkey);
			if (dt != null && !StringUtils.isEmpty(dt.getValue()))
			{
				return dt.getValue();
			}
		}

		return null;
	}

	private BuildOptions buildOptions;
	private boolean outputPercentSign;
	private boolean clearOnEmpty;
	private String placeholderText;
	private boolean clearZeroValues;
	private boolean wan4Decimals;
	private boolean signZeroAsZero;
	private boolean boldEnabled;

	public void setBuildOptions (BuildOptions options)
	{
		this.buildOptions = options;
	}

	//是否输出百分号
	public boolean isOutputPercentSign ()
	{
		return this.outputPercentSign;
	}

	/**
	 * 加载输出选项
	 */
	private void loadOutputOptions ()
	{
		// Without options, only these three are reset. The other flags keep their current values.
		this.outputPercentSign = true; //默认输出百分号
		this.clearOnEmpty = false; // 默认不输出空值占位符
		this.placeholderText = "-"; //默认占位符
		if (this.buildOptions != null)
		{
			this.outputPercentSign = this.buildOptions.getBoolean ("word_output_percent_sign", true);
			this.clearOnEmpty = this.buildOptions.getBoolean ("word_output_empty_placeholder", false); // 默认不输出空值占位符
			this.placeholderText = this.buildOptions.getString ("word_empty_placeholder", "-"); //默认占位符
			this.clearZeroValues = this.buildOptions.getBoolean ("word_output_zero_as_empty", false); // 默认不删除0
			this.wan4Decimals = this.buildOptions.getBoolean ("wan_4_decimals", false); // 默认不需要4位显示适配
			this.signZeroAsZero = this.buildOptions.getBoolean ("word_output_sign_zero_as_zero", false); // 默认不判断正负零。
			this.boldEnabled = this.buildOptions.getBoolean ("support_bold_in_paragraph", false); //段落加粗
		}
	}

	/**
	 * 处理删除空单元格。
	 */
	private void handleCellConversion (IWordControl cc, MapItemType mapInfo)
	{
		if (mapInfo != null)
		{
			// Removing an empty region applies to any control type. Removing an empty row applies
			// only to pictures. A picture that is kept resets its table instead.
			if (mapInfo.getCellConvertType () == CellConvertType.RemoveEmptyRegion.getValue ())
			{ //#删除空区域
				cc.moveIntoCell ();
				cc.removeControl (true);
				return;
			}

			if (mapInfo.getControlType () == ControlType.Picture)
			{
				if (mapInfo.getCellConvertType () == CellConvertType.RemoveEmptyRow.getValue ())
				{
					cc.moveIntoCell ();
					cc.removeControl (true);
					return;
				}
				else
				{
					//重置
					WdTable table = XdmHelper.getOwnerTable (cc);
					if (table != null)
					{
						table.reset ();
					}
				}
			}
		}

		//表格中的控件输出空值占位符
		if (this.clearOnEmpty)
		{
			// The placeholder is written only for controls inside a table row. handleEmptyCell
			// passes null, so only this step runs.
			if (cc != null && cc.getOwnerRow () != null)
			{
				cc.setText (this.placeholderText);
			}
		}
	}

	/**
	 * 对于标签与单元格不删除，而是给出占位符。
	 */
	private void handleEmptyCell(IWordControl cc)
	{
		this.handleCellConversion(cc, null);
	}

	/**
	 * 处理将一个空值替换为缺省值
	 */
	private String replaceEmptyText(IWordControl cc, String value)
	{
		// An empty value in a table row becomes the placeholder only when that option is on. In
		// every other case the value is returned unchanged.
		if (this.clearOnEmpty && StringUtils.isEmpty(value) && cc != null && cc.getOwnerRow() != null)
		{
			return this.placeholderText;
		}

		return value;
	}

	//标记每个段落或表格上方连续空段落的数量。
	void markEmptyRuns()
	{
		try
		{
			this.setPeriodEndDate(this.getPeriodEndDate());
			if (wordDocument2 == null || wordDocument2.getDocumentElement() == null)
				return;
			XdmElement body = wordDocument2.getDocumentElement().element(WordDocument.body);
			if (body == null)
				return;

			wordDocument2.setLoggingNewControl(true);
			this.countEmptyAbove((XdmNode)body, new ArrayList<XdmNode>());
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Counts runs of empty paragraphs and writes the count on the next non-empty paragraph or
	 * table. Three empty paragraphs before a table give it "3". The run list is shared into
	 * content controls, so empties inside a control count toward what follows it. Other elements
	 * neither add to nor end a run. Empties at the end of the body mark nothing.
	 */
	private void countEmptyAbove(XdmNode parent, List<XdmNode> emptyParas)
	{
		XdmNode childNode = parent.getFirstChild();
		while (childNode != null)
		{
			if (childNode.isElement())
			{
				if (childNode instanceof WdParagraph)
				{
					if (XdmHelper.isEmptyContent(childNode))
					{
						emptyParas.add(childNode);
					}
					else
					{
						//mark gbicc:empty-above
						if (emptyParas.size() > 0)
						{
							((XdmElement)childNode).setAttribute(WordDocument.gbiccEmptyAbove, Integer.toString(emptyParas.size()));
							emptyParas.clear();
						}
					}
				}
				else if (childNode instanceof WdTable)
				{
					if (emptyParas.size() > 0)
					{
						((XdmElement)childNode).setAttribute(WordDocument.gbiccEmptyAbove, Integer.toString(emptyParas.size()));
						emptyParas.clear();
					}
				}
				else if (childNode instanceof WdContentControl)
				{
					//递归
					this.countEmptyAbove((XdmNode)((WdContentControl)childNode).getContent(), emptyParas);
				}
			}

			childNode = childNode.getNextSibling();
		}
	}
}
