package org.dalvibex.slide.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Context;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.LogWatch;
import net.gbicc.xbrl.core.ProcessContext;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.report.ContextBuilder;
import org.dalvibex.word.report.HtmlToWordConvertor;
import org.dalvibex.word.report.IBuilder;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.report.UnitBuilder;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.template.mapping.ConvertType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ForEach;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.XdmHelper;
import system.qizx.api.DataModelException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

@SuppressWarnings("all")
public class SlideBuilder implements IBuilder {

    private static final Logger logger = LoggerFactory.getLogger(SlideBuilder.class);
    
	private XbrlInstance instance, secondaryInstance;
	private UnitBuilder unitBuilder;
	private XbrlUrlResolver urlResolver;

	/**
	 * 事实的缓存，按概念名索引
	 */
	private Map<QName, List<Fact>> factsByName;
	/**
	 * When true, text already in a control is replaced by the fact value.
	 */
	private boolean overrideWordValue = true;
	private ProcessContext processContext;
	private String currencyCode = "CNY";
	private SlideDocument partDocument;
	
	/**
	 * This path leads to the element under each slide that fillSection treats as the root.
	 */
	private static final String[] bodyPath = { "document", "body" };
	
	/**
	 * 是否正在构造片段
	 */
	private boolean buildingPart = false;
	
	
	/**
	 * html转word转换器
	 */
	private HtmlToWordConvertor htmlConvertor;
	
	private DocumentMapping mapping;
	/**
	 * 查找已有的fact
	 *
	 * @param name
	 *            QName
	 * @param context
	 *            Context
	 * @return List
	 */
	private List<Fact> getExistingFacts(final QName name, final Context context, final MapItemType item) {
		if (context == null)
			return null;
		List<Fact> results = null;
		List<Fact> q;
		// The parent tuple comes from parentConcept, else rowGroupTuple, else colGroupTuple.
		String parentConcept = StringUtils.isEmpty(item.getParentConcept()) ? item.getRowGroupTuple() : item.getParentConcept();
		if(StringUtils.isEmpty(parentConcept)) {
			parentConcept = item.getColGroupTuple();
		}
		QName parentCon = null;
		if(!StringUtils.isEmpty(parentConcept)) {
			XbrlConcept concept = this.findConcept(mapping, parentConcept);
			if(concept != null) {
				parentCon = concept.getQName();
			}
		}
		if ((q = factsByName.get(name)) != null) {
			if (q == null) return null;
			// A fact qualifies only when its parent is the secondary instance, or when its parent
			// element name equals the parent tuple concept. Facts with no parent never match. The
			// result stays null when nothing matches.
			for (Fact n : q) {
				XdmElement parent = n.getParent();
				Context c = n.getContext();
				try {
					if(parent != null) {
						if(parent.equals(this.secondaryInstance)) {
							if (n.getContext() != null && this.contextsMatch(c, context, item) && n.isNil() == false) {
								if (results == null) results = new ArrayList<Fact>();
								results.add(n);
							}
						} else {
							if(parentCon != null && parentCon.equals(parent.getNodeName())) {
								if (n.getContext() != null && this.contextsMatch(c, context, item) && n.isNil() == false) {
									if (results == null) results = new ArrayList<Fact>();
									results.add(n);
								}
							}
						}
					}
				} catch(RuntimeException e) {
					LoggingService.Error(String.format("WordBuilder.getExistsFacts.checkCtx : %1$s XdtEqual2 失败", context.getId()));
					LoggingService.Error(e.getMessage());
				}
			}
		}
		return results;
	}
	
	/**
	 * 判断两个context是否匹配（可按设置忽略期间）
	 */
	private boolean contextsMatch(final Context ctx1, final Context ctx2, IMapInfo item) {
		if (ctx1 == null || ctx2 == null)
			return false;

		// The period is ignored only in import mode. That happens when the global setting asks for
		// it, or the item or any ancestor does. In that case only scenario and segment are
		// compared: both absent counts as equal, and one absent counts as unequal. Otherwise the
		// full XdtEqual2 comparison applies.
		if (this.getIsImportData()) {
			boolean isIgnorePeriod = this.getIsIgnoreDate();
			if (!isIgnorePeriod && item != null) {
				if (item.isIgnorePeriod()) {
					isIgnorePeriod = true;
				} else {
					IMapInfo parent = item.getParent();
					while (parent != null) {
						if (parent.isIgnorePeriod()) {
							isIgnorePeriod = true;
							break;
						}
						parent = parent.getParent();
					}
				}
			}
			if (isIgnorePeriod) {
				boolean result = false;
				if (ctx1.getScenario() == null && ctx2.getScenario() == null) {
					result = true;
				} else if (ctx1.getScenario() == null || ctx2.getScenario() == null) {
					result = false;
				}
				if (ctx1.getScenario() != null && ctx2.getScenario() != null) {
					result = ctx1.getScenario().XdtEqual(ctx2.getScenario());
				}
				boolean result1 = false;
				if (ctx1.getSegment() == null && ctx2.getSegment() == null) {
					result1 = true;
				} else if (ctx1.getSegment() == null || ctx2.getSegment() == null) {
					result1 = false;
				}
				if (ctx1.getSegment() != null && ctx2.getSegment() != null) {
					result1 = ctx1.getSegment().XdtEqual(ctx2.getSegment());
				}
				return result && result1;
			}
		}
		return ctx1.XdtEqual2(ctx2);
	}
	
	/**
	 * 
	 * @param item MapItemType 
	 * @param dm DocumentMapping 映射关系
	 * @param root XdmElement 事实所在的节点
	 * @return boolean
	 */
	private boolean fillItem(SdContentControl cc, MapItemType item, DocumentMapping dm, XdmElement root) {
		XbrlConcept concept = null;
		if(StringUtils.isEmpty(item.getConcept())) { 
			if (item.getExtendConcept() != null) {
				concept = this.getXbrlExtendBuilder().BuildConcept(item.getExtendConcept(), item);
			}
		} else {
			concept = this.findConcept(dm, item.getConcept());
		}
		if(concept == null) return false;
		QName name = concept.getQName();

		// When the control already has text and overriding is off, the text is kept. The control
		// is marked non-blank and reported as not filled.
		if (this.getControlText(cc, concept).trim().length() != 0 && !overrideWordValue) {
			cc.setBlank(false);
			return false;
		}
		List<Fact> allFacts = ((Fact)root).getFacts();
		if (allFacts == null || allFacts.isEmpty()) {
			System.out.println("11111");
			return false;
		}
		ContextBuilder cb = getContextBuilder(dm);
		String ctxId = null;
		try {
			ctxId = cb.build(concept, item);
		} catch(RuntimeException ex) {
			LogWatch.error(ex);
			return false;
		}
		if (StringUtils.isEmpty(ctxId))
			return false;
		Context ctx = cb.getContext(ctxId);
		List<Fact> facts = this.filterFacts(allFacts, name, ctx, item);
		if (facts == null || facts.size() <= 0) return false;
		// Only exactly one matching fact fills the control. replace strips every occurrence of the
		// prefix or suffix, not just the leading or trailing one. For example, "$1,200" with
		// prefix "$" becomes "1,200".
		if (facts.size() == 1) {
			try {
				String text = this.scaleValue(item, dm, facts.get(0).getInnerText());
				String val = text;
				if(!StringUtils.isEmpty(text) && !StringUtils.isEmpty(item.getPrefix()) && text.startsWith(item.getPrefix())) {
					val = val.replace(item.getPrefix(), "");
				}
				if(!StringUtils.isEmpty(text) && !StringUtils.isEmpty(item.getSuffix()) && text.endsWith(item.getSuffix())) {
					val = val.replace(item.getSuffix(), "");
				}
				this.fillContentControl(cc, concept, val, item, facts);
				this.clearTextStyle(cc,item);
				return true;
			} catch(RuntimeException ex) {
				LogWatch.error(ex);
				return false;
			}
		} else {
			if (concept.isMonetaryItem()) {
				this.fillContentControl(cc, concept, "", item, facts);
				this.copyRunProperties(cc);
			}
			LoggingService.debug("WordBuilder: " + item + ", found items:" + facts.size());
			for(Fact t : facts) {
				LoggingService.debug("fact: " + t);
			}
		}
		return false;
	}
	/**
	 * 根据概念、维度过滤instance或是frame中的fact
	 * @param facts
	 * @param conceptQName
	 * @param ctx
	 * @param item
	 * @return
	 */
	private List<Fact> filterFacts(List<Fact> facts, QName conceptQName, Context ctx, IMapInfo item) {
		List<Fact> results = null;
		if (facts != null && facts.size() > 0) {
			for (Fact n : facts) {
				if (n.getConcept() == null)
					continue;
				QName name2 = n.getConcept().getQName();
				if (conceptQName.equals(name2)) {
					if (n.getContext() == null) continue;
					// Facts with no concept, no context, or a nil value are skipped. The method
					// returns null rather than an empty list when nothing matches.
					if (this.contextsMatch(n.getContext(), ctx, item) && !n.isNil()) {
						if (results == null)
							results = new ArrayList<Fact>();
						results.add(n);
					}
				}
			}
		}
		return results;
	}
	/**
	 * 根据重复组、tuple块定位内容控件并且生成重复组、tuple
	 * @param sourceDocument
	 * @param targetDocument
	 * @param tuples
	 */
	public final void BuildTuples(final SlideDocumentFile sourceDocument, 
			String targetDocument, List<MapTuple> tuples) {
		try {
			SlideDocumentFile docFile = new SlideDocumentFile(targetDocument);
			try {
				// While buildingPart is true, empty sections and regions are not removed, and
				// unbound items stay counted. It is reset in finally whatever happens.
				this.buildingPart = true;
				docFile.setDocument(SlideDocument.create(targetDocument));
				docFile.setTemplate(sourceDocument.getTemplate());
				docFile.setMapping(sourceDocument.getMapping());
				docFile.setTaxonomySet(sourceDocument.getTaxonomySet());
				// The mapping is given the source taxonomy set so concept lookups resolve against
				// the same taxonomy.
				docFile.getMapping().setTaxonomySet(sourceDocument.getTaxonomySet());
				// 转换tuple
				this.fillTuples(docFile, tuples);
			} catch (ValidateException e) {
				e.printStackTrace();
			} finally {
				this.buildingPart = false;
				if (docFile.getDocument() != null) {
					docFile.setDocument(null);
				}
			}
		} finally {
			// The HTML converter is not kept across builds.
			if(this.htmlConvertor != null) {
				this.htmlConvertor = null;
				this.htmlConvertor = null;
			}
		}
	}
	/**
	 * 片段生成逻辑
	 * @param sourceDocument 模板文件
	 * @param targetDocument 生成的片段存放地址
	 * @param sectionName 生成的section标识
	 * @throws IOException
	 */
	public final void BuildPart(final SlideDocumentFile sourceDocument, 
			String targetDocument,String sectionName) throws IOException {
		try {
			SlideDocumentFile docFile = new SlideDocumentFile(targetDocument);
			try {
				this.buildingPart = true;
				docFile.setDocument(SlideDocument.create(targetDocument));
				docFile.setTemplate(sourceDocument.getTemplate());
				docFile.setMapping(sourceDocument.getMapping());
				docFile.setTaxonomySet(sourceDocument.getTaxonomySet());
				docFile.getMapping().setTaxonomySet(sourceDocument.getTaxonomySet());
				sourceDocument.getDocument();
				// 转换section
				this.buildSection(sourceDocument, docFile, sectionName);
			} catch (ValidateException e) {
				e.printStackTrace();
			} finally {
				this.buildingPart = false;
				if (docFile.getDocument() != null) {
					docFile.setDocument(null);
				}
			}
		} finally {
			if(this.htmlConvertor != null) {
				this.htmlConvertor = null;
				this.htmlConvertor = null;
			}
			// Only BuildPart closes partDocument.
			if (this.partDocument != null) {
				this.partDocument.close();
			}
		}
		
	}
	private SlideDocument currentDocument;
	private SlideDocumentFile currentFile;
	private Slide slide;
	/**
	 * 在目标文件的各张slide中填充指定section
	 * 
	 * @param sourceFile
	 *            SlideDocumentFile
	 * @param targetFile
	 *            SlideDocumentFile
	 * @param sectionName
	 *            section标识
	 */
	private void buildSection(SlideDocumentFile sourceFile, SlideDocumentFile targetFile, String sectionName) throws IOException {
		this.currentFile = targetFile;
		if (currentFile.getDocument() == null)
			return;
		SlideDocument document = currentFile.getDocument();
		DocumentMapping m = currentFile.getMapping();
		if (m == null)
			return;
		this.mapping = m;
		this.currentDocument = document;
		// Contexts and standard units are built from the mapping before any control is filled,
		// since binding looks them up.
		this.buildContexts(m);
		this.createStdUnits();
		MapSection mappedTable = null;
		IMapInfo mapping = null;
		mapping = this.mapping.tryGetMapping(sectionName);
		if (mapping == null)
			return;
		mappedTable = mapping instanceof MapSection ? (MapSection) mapping : null;
		// A name that maps to something other than a section is logged, and nothing is saved.
		if (mappedTable == null) {
			LoggingService.Error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", sectionName));
			return;
		}
		Map<String, Slide> slides = document.getSlides();
		if(slides != null && slides.size() > 0) {
			// The same section is filled on every slide. The slide field is what getContentControl
			// and the remove/replace calls act on. The package is saved once after all slides.
			for (Slide entry : slides.values()) {
				this.slide = entry;
				this.fillSection(XdmHelper.Element(this.slide, bodyPath), mappedTable, m);
			}
		}
		this.currentDocument.savePackage(document.getBaseURI());
	}
	private void fillTuples(SlideDocumentFile doc, List<MapTuple> mapTuples) {
		if(doc == null || mapTuples == null) return;
		this.currentFile = doc;
		if (currentFile.getDocument() == null)
			return;
		SlideDocument document = currentFile.getDocument();
		DocumentMapping m = currentFile.getMapping();
		if (m == null)
			return;
		this.mapping = m;
		this.currentDocument = document;
		this.buildContexts(m);
		this.createStdUnits();
		MapTuple mappedTuple = null;
		IMapInfo mapping = null;
		Map<String, Slide> slides = document.getSlides();
		if(slides != null && slides.size() > 0) {
			for (Slide entry : slides.values()) {
				this.slide = entry;
				for(MapTuple tuple: mapTuples) {
					mapping = this.mapping.tryGetMapping(tuple.getName());
					if (mapping == null) continue;
					mappedTuple = mapping instanceof MapTuple ? (MapTuple) mapping : null;
					// A name mapped to a non-tuple ends the whole run, so the package is not
					// saved. A missing mapping or control only skips that tuple.
					if (mappedTuple == null) {
						LoggingService.Error(String.format("WordBuilder.Build 模块：%1$s映射丢失!", tuple.getName()));
						return;
					}
					IContentControl cc1 = this.slide.getContentControl(mappedTuple.getName(), "");
					SdContentControl cc = cc1  instanceof SdContentControl ? (SdContentControl) cc1 : null;
					if(cc == null) continue;
					try {
						// Tuples are built from this.instance.
						this.buildTuple2(cc, mappedTuple, m, (XdmElement)this.instance);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			// Save errors are printed, not thrown.
			this.currentDocument.savePackage(this.currentDocument.getBaseURI());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 填充section下各子映射对应的内容控件
	 *
	 * @return 待填充的数量
	 */
	private int fillSection(XdmElement root, MapSection section, DocumentMapping dm) {
		int toDo = section.getChildren().size();
		int total = section.getChildren().size();
		for (int i = 0; i < total; i++) {
			IMapInfo t = (IMapInfo) section.getChildren().get(i);
			String sdId = t.getName();
			SdContentControl cc = null;
			try {
				IContentControl cc1 = this.slide.getContentControl(sdId, "");
				cc = cc1  instanceof SdContentControl ? (SdContentControl) cc1 : null;
			} catch(RuntimeException e) {
				LoggingService.Error(sdId);
				LoggingService.Error(e.getMessage());
			}
			if (cc == null) {
				// 没有内容控件时tuple仍然生成
				MapTuple tuple = t instanceof MapTuple ? (MapTuple) t : null;
				if (tuple != null) {
					try {
						toDo += this.buildTuple2(null, tuple, dm, instance);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				} else {
					toDo--;
				}
				continue;
			}
			switch (t.getMapType()) {
			case Item:
			case Normal:
			case Multiple:
				MapItemType item = t instanceof MapItemType ? (MapItemType) t : null;
				if (item != null) {
					// An item counts as done when bindFact returns null, but only outside a part
					// build. MapMultiple and MapMeasure take a further decrement whatever the bind
					// result was.
					if (this.bindFact(cc, item, dm) == null && !buildingPart) {
						toDo--;
					}
					if(item instanceof MapMultiple || item instanceof MapMeasure) {
						toDo--;
					}
				}
				break;
			case Tuple:
				MapTuple tuple = t instanceof MapTuple ? (MapTuple) t : null;
				if (tuple != null) {
					// toDo--表示此处已经处理过，处理失败或是处理失败后被移除了就不要再算上了。
					toDo--;
					try {
						toDo += this.buildTuple2(cc, tuple, dm, instance);
					} catch (DataModelException e) {
						e.printStackTrace();
					}
				}
				break;
			case Section:
				MapSection section1 = t instanceof MapSection ? (MapSection) t : null;
				if (section1 == null)
					break;
				int childrenAmount = this.processSection(cc, section1, dm, instance);
				if (childrenAmount == 0 && !buildingPart) {
					if(section1.getConvertSummaryRule() == ConvertType.NoConvert) {
						dm.removeChild(section1);
						this.slide.removeContentInDocument(cc);
						// With NoConvert the control is removed, so the loop revisits index i and
						// stops one child earlier. ConvertDefinedText replaces the control, so it
						// leaves the count as it is.
						i--;
						total--;
					}
					else if(section1.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
						dm.removeChild(section1);
						this.slide.replaceContentInDocument(cc, section1);
					}
				}
				toDo += childrenAmount;
				break;
			case Region:
				MapRegion region = t instanceof MapRegion ? (MapRegion) t : null;
				if (region == null)
					break;
				childrenAmount = this.processRegion(cc, region, dm, instance);
				if (childrenAmount == 0 && !buildingPart) {
					if(region.getConvertSummaryRule() == ConvertType.NoConvert) {
						dm.removeChild(region);
						this.slide.removeContentInDocument(cc);
						i--;
						total--;
					}
					else if(region.getConvertSummaryRule() == ConvertType.ConvertDefinedText) {
						dm.removeChild(region);
						this.slide.replaceContentInDocument(cc, region);
					}
				}
				toDo += childrenAmount;
				break;
			case ForEach:
				ForEach forEachItem = t instanceof ForEach ? (ForEach) t : null;
				if (forEachItem != null) {
					this.validateForEach(cc, forEachItem, dm, instance);
				}
				break;
			default:
				break;
			}
		}
		return toDo;
	}
}
