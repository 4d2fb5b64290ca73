package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.gbicc.xbrl.core.TaxonomySet;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.template.XPathDateSpan;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.custom.CustomItem;
import org.dalvibex.word.template.custom.CustomTable;
import org.dalvibex.word.template.custom.ExcludeItem;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.utils.StringHelper;
import system.qizx.api.util.time.Date;
import system.qizx.api.util.time.DateTimeException;
import system.text.CosineSimilarAlgorithm;
import system.xmlmind.util.ArrayUtil;

/**
 * Links template rows (rows, TableCell) to word table rows (matrix rows, CellBinding) by
 * first-column text. It works in stages, and later stages only look at rows that are still without
 * links.
 */
class ConceptTagger {
	
	private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);
	
	TableRow[] rows;
	
	final int columnCount;
	
	private DataMatrix matrix;
	
	private DataTable dataTable;
	
	private MapLogicTable mapTable;
	
	private String label2;
	
	private WdLogicTable logicTable;
	
	private XmtTemplate template;
	
	private TaxonomySet taxonomy;
	
	String label;
	
	private List<String> headerKeywords_;

	private List<String> ignoredKeywords_;
	
	private Map<String, SynonymData> synonymCache_;
	
	private final AxisTagContext axisContext_;
	
	private List<RowRegion> rowRegions_;
	
	final StringCache cache;

	/**
	 * A null is treated as empty. Two empty texts count as similar, one empty text never does, and
	 * anything else needs a cosine similarity strictly above 0.5.
	 */
	private boolean isSimilarText(String s1 ,String s2){
		  
		  s1 = (s1==null? "":s1);
		  s2 = (s2==null? "":s2);
		   
		  if (StringUtils.isEmpty(s1) && StringUtils.isEmpty(s2)) {
				return true;
			}

			if (s1.length() == 0 || s2.length() == 0) {
				return false;
				
			}
			double d = CosineSimilarAlgorithm.getSimilarity(s1, s2);
			if (d > 0.5) {
				  return true;
			}
			return false;

	}
		
	/**
	 * Candidates are first-column word bindings with non-empty text and null mappings. A template
	 * row is tried when its text occurs more than once in the line items or when it has no links
	 * yet. Tests run in a fixed order, and the first one that hits links the pair and skips the
	 * rest for that candidate. With no candidates the method returns before matchBySimilarity
	 * runs.
	 */
	private void matchBySynonyms() {
		// 同义词合并
		List<CellBinding> candidates = null;
		for (int rowIndex = 0; rowIndex < matrix.rows.length; rowIndex++) {
			CellBinding binding = matrix.rows[rowIndex].cells[0];
			if (binding == null)
				continue;
			if (binding.mappings != null)
				continue;
			if (StringUtils.isEmpty(binding.text))
				continue;

			if (candidates == null) {
				candidates = new ArrayList<>();
			}
			candidates.add(binding);
		}

		if (candidates == null)
			return;

		// Keyed by raw text from both sides. Later stages read only this map, so a text that never
		// entered it is skipped there.
		if (synonymCache_ == null)
			synonymCache_ = new HashMap<>();

		for (int i = 0; i < rows.length; i++) {
			TableCell currentCell = rows[i].getCell(0);
			if (currentCell == null || currentCell.text == null)
				continue;

			Integer occurrences = currentCell.text != null ? mapTable.getLineItems().get(currentCell.text) : null;
			if ((occurrences != null && occurrences > 1) || currentCell.links == null) {
				SynonymData currentCellData = synonymCache_.get(currentCell.text);
				if (currentCellData == null) {
					currentCellData = new SynonymData(currentCell.text, cache, label2);
					synonymCache_.put(currentCell.text, currentCellData);
				}
				// Only used further down to allow a nameKey match after swapping "减值准备" for "坏账准备"
				// in the candidate key.
				int idx = currentCellData.primaryText.indexOf("坏账准备");
				for (int j = 0; j < candidates.size(); j++) {
					CellBinding binding = candidates.get(j);
					StringHelper.getPureText(binding.text);
					SynonymData candidateData = synonymCache_.get(binding.text);
					if (candidateData == null) {
						candidateData = new SynonymData(binding.text, cache, label2);
						synonymCache_.put(binding.text, candidateData);
					}

					if (currentCellData.primaryText.equals(candidateData.primaryText)
							&& StringHelper.isIgnorableAuxText(currentCellData.primaryBuffer.value, candidateData.primaryBuffer.value)) {
						currentCell.addLink(binding);
						continue;
					}

					// When one pure text extends the other's primary text, the leftover suffix is
					// compared with the other side's primaryBuffer through isSimilarText.
					if (currentCellData.pureText.startsWith(candidateData.primaryText) && (currentCellData.pureText.length() > candidateData.primaryText.length())) {
						if (isSimilarText(currentCellData.pureText.substring(candidateData.primaryText.length()),candidateData.primaryBuffer.value==null? "":candidateData.primaryBuffer.value)) {
							
							currentCell.addLink(binding);
							logger.info(currentCell.text + "===" + binding.text);
							continue;	  
							
						}
					}
					if (candidateData.pureText.startsWith(currentCellData.primaryText) && (candidateData.pureText.length() > currentCellData.primaryText.length())) {
						if (isSimilarText(candidateData.pureText.substring(currentCellData.primaryText.length()), currentCellData.primaryBuffer==null? "":currentCellData.primaryBuffer.value)) {
						
							currentCell.addLink(binding);
							logger.info(currentCell.text + "===" + binding.text);
							continue;
							
						}
					}

					if (StringUtils.equals(currentCellData.ownerText, candidateData.ownerText)) {
						currentCell.addLink(binding);
						continue;
					}
					if (StringUtils.equals(currentCellData.periodText, candidateData.periodText)) {
						currentCell.addLink(binding);
						continue;
					}
					if (StringUtils.equals(currentCellData.initialPeriodText, candidateData.initialPeriodText)) {
						currentCell.addLink(binding);
						continue;
					}
					if (StringUtils.equals(currentCellData.endPeriodText, candidateData.endPeriodText)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.cleanText, candidateData.cleanText)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.gainLossText, candidateData.gainLossText)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.cleanTextCopy, candidateData.cleanTextCopy)) {
						currentCell.addLink(binding);
						continue;
					}

					if (StringUtils.equals(currentCellData.digitalText, candidateData.digitalText)) {
						currentCell.addLink(binding);
						continue;
					}
					
					// Above 0.99 means the end-period texts are practically equal.
					double d = StringHelper.getSimilarity(currentCellData.endPeriodText, candidateData.endPeriodText);
					if (d > 0.99) {						
						currentCell.addLink(binding);
						continue;
					}	

					boolean linked = false;
					// Any shared non-null alias links the pair once. The outer loop keeps running,
					// but the continue below skips the later tests.
					if(currentCellData.hasAlias || candidateData.hasAlias){						
						for (String s1 : currentCellData.aliasPair) {
						
							for (String s2 : candidateData.aliasPair) {
								if (s1!=null  && s1.equals(s2)) {									
									currentCell.addLink(binding);
									linked = true;
									break;
								}
							}
						}
						if (linked){
							continue;
						}							
					}				
					
					if (StringUtils.equals(currentCellData.nameKey, candidateData.nameKey)) {
						currentCell.addLink(binding);
						continue;
					}		

					if (idx != -1) {
						if (StringUtils.equals(currentCellData.nameKey,
								StringUtils.replace(candidateData.nameKey, "减值准备", "坏账准备"))) {
							currentCell.addLink(binding);
							continue;
						}
					}
					if (currentCellData.isPartialAliasMatch(candidateData, this.axisContext_.template)) {
						currentCell.addLink(binding);
						continue;
					}
					// 检查互相对立的标签
					// 返回值：0=不对立，-1=负向对立，其他=对立
					int antonymResult = currentCellData.isAntonymMatch(candidateData, this.axisContext_.template);
					if (antonymResult != 0) {
						if (antonymResult == -1) {
							currentCell.addLinkWithMatch(binding, MatchType.Negative);
						} else {
							currentCell.addLink(binding);
						}
					}
				}
			}
		}
		matchBySimilarity(synonymCache_);
	}

	
	/**
	 * Only template rows still without links are tried. A similarity above 0.9 that passes
	 * isValidMatch links at once. Weaker hits are queued in cadidates2, and a row takes a queued
	 * one only when exactly one was queued for it.
	 */
	private void matchBySimilarity(Map<String, SynonymData > data) {
		// 匹配90%相似的行
		List<CellBinding> candidates = null;
		for (int rowIndex = 0; rowIndex < matrix.rows.length; rowIndex++) {
			CellBinding binding = this.matrix.rows[rowIndex].cells[0];
			if (binding == null)
				continue;
			if (binding.mappings != null)
				continue;
			if (StringUtils.isEmpty(binding.text))
				continue;

			if (candidates == null) {
				candidates = new ArrayList<>();
			}
			candidates.add(binding);
		}

		if (candidates == null)
			return;

		Map<CellBinding,MatchType> cadidates2 = new HashMap<>();

		for (int i = 0; i < rows.length; i++) {
			TableCell currentCell = rows[i].getCell(0);
			if (currentCell == null || currentCell.links != null)
				continue;

			String currentText = currentCell.text;
			if (StringUtils.isEmpty(currentText))
				continue;

			SynonymData currentCellData = data.get(currentText);
			if (currentCellData == null)
				continue;

			// After 增加 is turned into 减少 on both keys, keys that differ only in that word are
			// equal here, and so are identical keys. Such pairs are queued as Negative before the
			// 90% test is reached.
			String nameKey = StringUtils.replace(currentCellData.nameKey, "增加", "减少");

			String s3 = null;
			String prefix = "年度报告披露日前上一月末";
			if (currentCellData.primaryText.startsWith(prefix)) {
				String auditReportDate = dataTable.table.getOwnerDocument().getTemplate().getDiscloureDate();

				if (!StringUtils.isEmpty(auditReportDate)) {
					// The date is written without zero padding as year年month月day日 and put in place
					// of the prefix, so the result can be compared with dated word rows.
					Date d3 = XPathDateSpan.calcDate(XPathDateSpan.MinusP1M1231, null, auditReportDate);

					if (d3 != null) {
						String auditReportDate2 = new StringBuilder().append(d3.getYear()).append("年").append(d3.getMonth()).append("月").append(d3.getDay()).append("日").toString();
						s3 = StringUtils.replace(currentCellData.primaryText, prefix, auditReportDate2);
					}
				}
			}else if (currentCellData.primaryText.startsWith("截止报告期末")){
				String prefix2 = "截止报告期末";
				
				String endDate = dataTable.table.getOwnerDocument().getTemplate().getInstance().getContexts().getReportEndDate();
				if (!StringUtils.isEmpty(endDate)) {					
					try {
						Date d2 = Date.parseDate(endDate);
						if (d2 != null) {
							String reportDate2 = new StringBuilder().append(d2.getYear()).append("年").append(d2.getMonth()).append("月").append(d2.getDay()).append("日").toString();
							s3 = StringUtils.replace(currentCellData.primaryText, prefix2, reportDate2);							
							
						}
					} catch (DateTimeException e) {						
						// On a parse failure s3 stays null, so the period-aware test below is
						// skipped for this row.
						e.printStackTrace();
					}					
				}
			}
			
			// One map is reused for every template row, so it has to be emptied before each row's
			// candidate scan.
			cadidates2.clear();
			for (int j = 0; j < candidates.size(); j++) {
				CellBinding binding = candidates.get(j);
				SynonymData candidateData = data.get(binding.text);
				if (candidateData == null) {
					continue;
				}
				String text2 = binding.text;


				// A current key of exactly "合计" accepts any candidate key that ends with it.
				if ((candidateData.nameKey.endsWith(currentCellData.nameKey) && currentCellData.nameKey.equals("合计"))) {
					cadidates2.put(binding,MatchType.NormalizedText);
					continue;
				}

				if (StringUtils.equals(nameKey,StringUtils.replace(candidateData.nameKey, "增加", "减少"))) {
					cadidates2.put(binding,MatchType.Negative);
					continue;
				}

				// This pair is both linked right away and queued. If it is the only queued entry,
				// it is also offered again below.
				if (currentCellData.nameKey.equals("处置") && candidateData.nameKey.equals("处置或报废")) {
					cadidates2.put(binding,MatchType.Or);
					currentCell.addLink(binding);
					continue;
				}

				double d = SynonymData.getSimilarity(currentCellData.nameKey, candidateData.nameKey);
				if (d > 0.9 && isValidMatch(currentCell, currentCellData,candidateData,MatchType.Similar90)) {
					currentCell.addLink(binding);
					logger.info("~90%  " + currentCell.text + "*****===" + text2);
					continue;
				}
				
				if (s3 != null) { 
					double d2 = currentCellData.getPeriodAwareSimilarity(s3,candidateData.primaryText);
					if (d2 > 0.9 && isValidMatch(currentCell, currentCellData, candidateData, MatchType.PrimarySimilar90)) {
						currentCell.addLink(binding);
						logger.info("~90%  " + currentCell.text + "*****===" + text2);
						continue;
					}	
				}
				

				
				// Between 0.8 and 0.9 the pair is only queued, and isValidMatch checks it later
				// with the Similar80 rules.
				if (d > 0.8) {
					cadidates2.put(binding,MatchType.Similar80);
					continue;
				}

				// 含“按单项计提”或“按组合计提”且公共前缀长度超过4
				if ((currentCellData.primaryText.contains("按单项计提") || currentCellData.primaryText.contains("按组合计提"))) {
					int len = currentCellData.commonPrefixLength(currentCellData.primaryText, candidateData.primaryText);
					// The shared prefix must be longer than 4 characters.
					if (len > 4) {
						cadidates2.put(binding,MatchType.CommonPrefix);
						continue;
					}
				}

				
				// 候选文本以当前文本开头时，检查其余后缀是否出现在其他行
				if (candidateData.primaryText.startsWith(currentCellData.primaryText)) {
					String suffix = candidateData.primaryText.substring(currentCellData.primaryText.length());
					if (suffix.length() > 0) {
						boolean foundOther = false;

						// Every other word row is scanned here, mapped or not. Only the candidate
						// itself is excluded.
						for (int k = 0; k < matrix.rows.length; k++) {
							CellBinding binding2 = matrix.rows[k].cells[0];
							if (binding2 == null || binding2 == binding)
								continue;

							if (binding2.text != null && binding2.text.endsWith(suffix)) {
								foundOther = true;
								break;
							}
						}

						if (foundOther) {
							logger.info("foundOther  " + currentCell.text + "****?2===" + binding.text);
							cadidates2.put(binding,MatchType.FoundOtherSuffix);
							continue;
						}
					}

				}
			}
			
			if (cadidates2.size() == 1) {
				for (Map.Entry<CellBinding, MatchType> entry : cadidates2.entrySet()) {
					// The candidate's cache entry is looked up again by its text, so validation
					// uses the same data as the scan.
					if (isValidMatch(currentCell, currentCellData, data.get(entry.getKey().text),entry.getValue())) {
						logger.info("candidate only " + entry.getValue() + " "+  currentCell.text + "[Tp]****??===[Wd]" + entry.getKey());
						currentCell.addLinkWithMatch(entry.getKey(),entry.getValue());
					}
				}
			}

		}

		// The last stage runs only if at least one candidate still has null mappings.
		boolean hasCandidate = false;
		for (CellBinding candidate : candidates) {
			if (candidate.mappings == null) {
				hasCandidate = true;
				break;
			}
		}

		if (!hasCandidate)
			return;

		matchUniqueCandidates(data);
	}
	
	/**
	 * Rejection rules run in order and the first failing rule returns false. A pair that passes
	 * them all is accepted.
	 */
	private boolean isValidMatch(TableCell cell, SynonymData src, SynonymData dst,MatchType matchType) {
		// 目标文本已对应自定义项时不作为匹配
		if (hasCustomItemMatch(cell, dst,matchType)) {
			return false;
		}

		String currentText = src.originalText;
		String candidateText = dst.originalText;
		String currentKey = src.nameKey;
		String candidateKey = dst.nameKey;
		String currentVlaue = null;
		String candidateValue = null;
		// 这些匹配类型按 nameKey 比较，其余按 primaryText 比较
		switch (matchType) {
		case NormalizedText:
		case ContainsMatch :
		case FoundOtherSuffix:
			currentVlaue = currentKey;
			candidateValue = candidateKey;
			break;
		default:
			currentVlaue = src.primaryText;
			candidateValue = dst.primaryText;
			break;
		}

		// 对以“其他”开头的名称进行检查（防止核心概念类似名称误匹配）
		if (currentVlaue.equals("其他" + candidateValue) || candidateValue.equals("其他" + currentVlaue)) {
			return false;
		}

		// 读取标准文档的排除项 (ExcludeItems)，判断是否对立。
		StdDocument stdDoc = StdDocument.loadDefault(axisContext_.getServerContext(), this.axisContext_.template);
		// 无标准文档时使用内置的互斥规则
		if (stdDoc == null) {
			// 取得 / 处置 互斥
			String[] ops = new String[] { "取得", "处置" };
			for (int i = 0; i < ops.length; i++) {
				String op1 = ops[i];				
				if (currentVlaue.startsWith(op1)
						&& candidateValue.startsWith(ops[i == 0 ? 1 : 0])) {
					return false;
				}
			}
			// 投资活动 / 筹资活动 互斥
			String[] act = new String[] { "投资活动","筹资活动" };
			for (int i = 0; i < act.length; i++) {
				if (currentVlaue.contains(act[i]) && candidateValue.contains(act[i == 0 ? 1 : 0])) {
					return false;
				}
			}
			
			// 金融资产 / 金融负债 互斥
			String[] fin = new String[] { "金融资产", "金融负债" };
			for (int i = 0; i < fin.length; i++) {				
				if (currentVlaue.endsWith(fin[i]) && candidateValue.endsWith(fin[i == 0 ? 1 : 0])) {
					return false;
				}
			}
		} else {
			for (ExcludeItem excludeItem : stdDoc.getExcludeItems()) {
				if (excludeItem.isExclude(currentVlaue, candidateValue)) {
					return false;
				}
			}
		}


		if (stdDoc != null) {
			Set<String> labels = stdDoc.getItemLabels();
			// 如果源和目标都是模板中的标准 Label，则检查它们的 Item 是否有交（即有相同的 Item） 
			if (labels.contains(currentVlaue) && labels.contains(candidateValue)) {
				CustomItem[] items1 = stdDoc.getCustomItems(currentVlaue, this.taxonomy);
				CustomItem[] items2 = stdDoc.getCustomItems(candidateValue, this.taxonomy);

				boolean found = false;
				for (CustomItem item1 : items1) {
					if (ArrayUtil.indexOf(items2, item1) != -1) {
						found = true;
						break;
					}
				}
				if (!found) {
					return false;
				}
			}
			// 取“的”之后的部分再比较自定义项
			if (!labels.contains(currentVlaue)) {
				// Only the text after the first "的" is used, and both sides must reduce to
				// standard labels before the check applies.
				int idx1 = currentVlaue.indexOf("的");
				if(idx1!=-1){
					String label1 = currentVlaue.substring(idx1+1);
					
					if (labels.contains(label1)) {							
						int idx2 = candidateValue.indexOf("的");
						if(idx2!=-1){	
							String label2 = candidateValue.substring(idx2+1);
							if (labels.contains(label2)) {							
								CustomItem[] items1 = stdDoc.getCustomItems(label1, this.taxonomy);
								CustomItem[] items2 = stdDoc.getCustomItems(label2, this.taxonomy);
								boolean found = false;
								for (CustomItem item1 : items1) {
									if (ArrayUtil.indexOf(items2, item1) != -1) {
										found = true;
										break;
									}
								}
								if (!found) {
									return false;
								}
							}
						}		
					}
				}
			}
		}
			
		// 可扩展行的区域对80%相似的匹配要求更高
		if (matchType == MatchType.Similar80) {
			MapSection logicSection = mapTable.getSection();
			if (logicSection != null&&logicSection.supportExtendRow()) {
				double sim = SynonymData.getSimilarity(src.primaryText, dst.primaryText);
				if (sim < 0.85) {
					return false;
				}
			}
		}
		
		// “年”之前的年份数字须一致
		int i = src.primaryText.indexOf("年");
		if( i > 0 && Character.isDigit(src.primaryText.charAt(i-1))) {
			int j = dst.primaryText.indexOf("年");
			if (j == -1) {
				return false;
			}
			for(int k=i-1; k>-1; k--) {
				int l = i- k;
				char c = src.primaryText.charAt(k);
				if (Character.isDigit(c)) {
					int m = j - l;
					if (m<0) {
						return false;
					}
					char d = dst.primaryText.charAt(m);
					if (c != d) {
						return false;
					}

				}
			}
			return true;
		}
		
		return true;
	}
	
	/**
	 * 判断候选文本是否对应标准文档中的自定义项。
	 */
	private boolean hasCustomItemMatch(TableCell currentCell, SynonymData candidateData,MatchType matchType) {
		StdDocument stdDoc = StdDocument.loadDefault(this.axisContext_.getServerContext(), this.axisContext_.template);
		if (stdDoc == null) {
			return false;
		}
		MapSection logicSection = this.mapTable.getSection();
		if (logicSection != null&&logicSection.supportExtendRow()){
			IExtendRegion region = null;
			IMapInfo info = currentCell.getPrimaryMapInfo();
			while(info !=null){					
				if (info instanceof IExtendRegion){
					region = (IExtendRegion) info;
					break;
				}
				info = info.getParent();
			}
			
			if (region !=null && region.getRowModel() != null){
				CustomTable table = stdDoc.getTable(region.getRowModel().ConceptPrefix);
				if (table == null){
					return false;
				}						
				
				CustomItem[] items1 = table.getCustomItems(candidateData.originalText, this.taxonomy);
				if (items1 !=null && items1.length > 0) {
					return true;
				}
				
				switch (matchType) {
				case NormalizedText:
					items1 = table.getCustomItems(candidateData.nameKey, this.taxonomy);
					break;
				case Negative:						
					String s2 = StringUtils.replace(candidateData.nameKey, "增加", "减少");
					items1 = table.getCustomItems(s2, this.taxonomy);
					break;
				default:
					break;
				}

				if (items1 !=null && items1.length > 0) {
					return true;
				}
				return false;
			}
			return false;
		}
		if (candidateData.nameKey != "其他"){		
			CustomItem[] items1 = stdDoc.getCustomItems(candidateData.originalText, this.taxonomy);
			if (items1 !=null && items1.length > 0) {
				return true;
			}
			
			switch (matchType) {
			case NormalizedText:
				items1 = stdDoc.getCustomItems(candidateData.nameKey, this.taxonomy);
				break;
			case Negative:						
				String s2 = StringUtils.replace(candidateData.nameKey, "增加", "减少");
				items1 = stdDoc.getCustomItems(s2, this.taxonomy);
				break;	
			default:
				break;
			}

			if (items1 !=null && items1.length > 0) {
				return true;
			}
			return false;
		}
		
		return false;

	}
	
	/**
	 * Links a still-unlinked template row only when exactly one candidate was collected for it.
	 */
	private void matchUniqueCandidates(Map<String, SynonymData > data) {
		List<CellBinding> candidates = null;
		for (int rowIndex = 0; rowIndex < matrix.rows.length; rowIndex++) {
			CellBinding binding = matrix.rows[rowIndex].cells[0];
			if (binding == null)
				continue;
			if (binding.mappings != null)
				continue;
			if (StringUtils.isEmpty(binding.text))
				continue;

			if (candidates == null) {
				candidates = new ArrayList<>();
			}
			candidates.add(binding);
		}

		if (candidates == null)
			return;

		List<CellBinding> cadidates2 = new ArrayList<>();

		for (int i = 0; i < rows.length; i++) {
			TableCell cell = rows[i].getCell(0);
			if (cell == null || cell.links != null)
				continue;

			if (cell.text == null)
				continue;

			SynonymData cellData = data.get(cell.text);
			if (cellData == null)
				continue;

			cadidates2.clear();
			for (int j = 0; j < candidates.size(); j++) {
				CellBinding binding = candidates.get(j);
				SynonymData candidateData = data.get(binding.text);
				if (candidateData == null)
					continue;

				String tip = binding.text;

			}

			if (cadidates2.size() == 1) {
				logger.info("candidate only2  " + cell.text + "*****===" + cadidates2.get(0));
				cell.addLink(cadidates2.get(0));
			}
		}
	}

	/**
	 * 收集逻辑表各行的列表格式，保持其出现的先后顺序。
	 */
	List<String> getLogicListFormats() {
		if (this.headerKeywords_ == null) {
			this.headerKeywords_ = new ArrayList<>();
			String prevKw = null;
			int rows = this.logicTable.getRows().size();
			for (int i = 0; i < rows; i++) {
				String kw = this.logicTable.getListFormat(i);
				if (StringUtils.isEmpty(kw))
					continue;

				if (!this.headerKeywords_.contains(kw) && prevKw != null) {
					int j = this.headerKeywords_.indexOf(prevKw);
					if (j != (this.headerKeywords_.size() - 1)) {
						this.headerKeywords_.add(j + 1, kw);
					}
				}

				if (!this.headerKeywords_.contains(kw)) {
					this.headerKeywords_.add(kw);
				}

				prevKw = kw;
			}
		}

		return this.headerKeywords_;
	}
	
	/**
	 * 收集各行首格文本的列表格式，并记录到所在行。
	 */
	public List<String> getRowListFormats() {
		if (ignoredKeywords_ == null) {
			ignoredKeywords_ = new ArrayList<>();
			String prevKw = null;
			int rows = this.rows.length;
			for (int i = 0; i < rows; i++) {
				TableRow row = this.rows[i];
				String text = row.cells[0].sourceText;
				if (!StringUtils.isEmpty(text)) {				
					String kw = StringHelper.getListFormat(text.trim());
					if (StringUtils.isEmpty(kw)) {
						continue;
					}else{
						row.name = kw;
					}	
					
					if (!ignoredKeywords_.contains(kw) && prevKw != null) {
						int j = ignoredKeywords_.indexOf(prevKw);
						if (j != (ignoredKeywords_.size() - 1)) {
							ignoredKeywords_.add(j + 1, kw);
						}
					}
	
					if (!ignoredKeywords_.contains(kw)) {
						ignoredKeywords_.add(kw);
					}
	
					prevKw = kw;
				} 

			}
		}

		return ignoredKeywords_;
	}
	
	/**
	 * 处理序列概念所在的行。
	 */
	private void matchSerialConcepts() {
		if (this.mapTable == null) return;
		
		if (this.mapTable.getLogicSection().getSection().containsSerialConcepts()) {
			int rows = this.rows.length;
			for (int i = 0; i < rows; i++) {
				TableRow row = this.rows[i];
				TableCell currentCell1 = row.getCell(0);
				if (currentCell1 == null || currentCell1.links != null)
					continue;

				if (currentCell1.getPrimaryMapInfo() == null)
					continue;
				IMapInfo info = currentCell1.getPrimaryMapInfo();
				MapItemType mi = (info instanceof MapItemType) ? (MapItemType) info: null;

				if (mi != null && mi.isSerialConcept()) {
					
					attachIndentedRows(currentCell1, i, row);
				}

			}
		}
	}
	
	/**
	 * 去掉标题前缀字符后文本唯一相同的行，且没有其他行已使用该文本时建立关联。
	 */
	private void matchByTrimmedHeaders() {		
		List<CellBinding> candidates = null;
		TableRow[] rows = getRows();
		for (TableRow row:rows) {
			TableCell currentCell = row.getCell(0);
			if (currentCell == null || currentCell.links != null)
				continue;
			if (currentCell.mapInfo == null) {
				continue;
			}
			if (currentCell.text == null) {
				continue;
			}
			String text = StringHelper.trimAllHeaderCharsEx(currentCell.text);
			if (currentCell.text != text && !StringUtils.isEmpty(text)) {
				if (candidates == null) {
					candidates = new ArrayList<>();
				} else {
					candidates.clear();
				}
				for (TagRow trow : matrix.rows) {
					CellBinding binding = trow.cells[0];
					if (binding != null && !StringUtils.isEmpty(binding.text)) {
						if (text.equals(StringHelper.trimAllHeaderCharsEx(binding.text))) {
							candidates.add(binding);
						}
					}
				}

				if (candidates != null && candidates.size() == 1) {
					boolean found = false;
					TableRow[] rows2 = getRows();
					for (TableRow trow : rows2) {
						TableCell cell2 = trow.cells[0];
						if (cell2 != null && (cell2 != currentCell) && cell2.text == candidates.get(0).text) {
							found = true;
							break;
						}
					}
					if (!found) {
						currentCell.addLink(candidates.get(0));
					}
				}

			}
		}
	}


}
