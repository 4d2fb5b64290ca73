/*
 * Reads an XML configuration document into four lists of plain entries: word templates, dts
 * entries, xbrl2db entries and xbrl2db sets. load calls the four loaders in that order and stores
 * each result through its setter. Each loader looks up one named section under the document
 * element, walks that section's child elements of one name, and copies the attributes it
 * recognises into a new entry. loadXbrlConfig and loadXbrlSetConfig both read the xbrl2db-config
 * section, picking its xbrl2db and xbrl2db-set children respectively.
 */
package org.dalvibex.word.common.util.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class PublishConfig {
	
	/**
	 * Each list is null until load or its setter runs; a successful load replaces it with a new
	 * list, which may be empty.
	 */
	List<WordTemplatesInfo> wordList;
	List<DtsConfigInfo> dtsList;
	List<Xbrl2dbConfigInfo> xbrlList;
	List<Xbrl2dbSetConfigInfo> xbrlSetList;


	public List<Xbrl2dbSetConfigInfo> getXbrlSetList() {
		return xbrlSetList;
	}
	public void setXbrlSetList(List<Xbrl2dbSetConfigInfo> xbrlSetList) {
		this.xbrlSetList = xbrlSetList;
	}
	public List<WordTemplatesInfo> getWordList() {
		return wordList;
	}
	public void setWordList(List<WordTemplatesInfo> wordList) {
		this.wordList = wordList;
	}
	public List<DtsConfigInfo> getDtsList() {
		return dtsList;
	}
	public void setDtsList(List<DtsConfigInfo> dtsList) {
		this.dtsList = dtsList;
	}
	public List<Xbrl2dbConfigInfo> getXbrlList() {
		return xbrlList;
	}
	public void setXbrlList(List<Xbrl2dbConfigInfo> xbrlList) {
		this.xbrlList = xbrlList;
	}
	/**
	 * The loaders read only their argument and share no state, so each list depends on one section
	 * of the document alone.
	 */
	public void load(XdmDocument xbrlConfigDocument) {
		
		// One try covers all four loaders. Each loader handles DataModelException itself. Any
		// other exception, such as a missing document element, skips the remaining setters, so
		// those lists keep their previous value, and is rethrown to the caller.
		try {
			setWordList(loadWordConfig(xbrlConfigDocument));
			setDtsList(dtsList = loadDtsConfig(xbrlConfigDocument));
			setXbrlList(loadXbrlConfig(xbrlConfigDocument));
			setXbrlSetList(loadXbrlSetConfig(xbrlConfigDocument));
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Failed to load configuration document", e);
		}
		
	}

	/**
	 * Returns one DtsConfigInfo per dts child of dts-config, in document order, and skips children
	 * with other names. If the section is absent the list is empty. A DataModelException is
	 * printed, and the entries collected before it are still returned.
	 */
	public List<DtsConfigInfo> loadDtsConfig(XdmDocument xw) {

		List<DtsConfigInfo> dtsList = new ArrayList<DtsConfigInfo>();
		try {
			XdmElement dtsConfig = xw.getDocumentElement().element(IQName.get("dts-config"));
			if (dtsConfig != null) {
				for (XdmElement dtsNode : dtsConfig.elements()) {
					if ("dts".equals(dtsNode.getLocalName())) {

						DtsConfigInfo dtsConfigInfo = new DtsConfigInfo();

						Node[] attributes = dtsNode.getAttributes();
						for (Node attributeNode : attributes) {
							XdmAttribute dtsAtt = (XdmAttribute) attributeNode;
							String key = dtsAtt.getLocalName();
							// Values are trimmed, so an attribute written as " 1.0 " is stored as
							// "1.0"; attribute names not matched by the chain below are ignored.
							String value = dtsAtt.getInnerText().trim();

							if ("id".equals(key)) {
								dtsConfigInfo.setId(value);
							} else if ("name".equals(key)) {
								dtsConfigInfo.setName(value);
							} else if ("version".equals(key)) {
								dtsConfigInfo.setVersion(value);
							} else if ("description".equals(key)) {
								dtsConfigInfo.setDescription(value);
							} else if ("update-time".equals(key)) {
								dtsConfigInfo.setUpdateTime(value);
							} else if ("attachment".equals(key)) {
								dtsConfigInfo.setAttachment(value);
							}
						}
						// The entry is added even if none of its attributes were recognised, which
						// leaves all its fields null.
						dtsList.add(dtsConfigInfo);
					}
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		return dtsList;
	}

	/**
	 * Same walk as loadDtsConfig, here over the word-template children of word-templates, with the
	 * same attribute names, trimming, empty-list and exception behaviour.
	 */
	public List<WordTemplatesInfo> loadWordConfig(XdmDocument xw) {

		List<WordTemplatesInfo> wordList = new ArrayList<WordTemplatesInfo>();
		try {
			XdmElement wordConfig = xw.getDocumentElement().element(IQName.get("word-templates"));
			if (wordConfig != null) {
				for (XdmElement wordNode : wordConfig.elements()) {
					if ("word-template".equals(wordNode.getLocalName())) {

						WordTemplatesInfo wordConfigInfo = new WordTemplatesInfo();

						Node[] attributes = wordNode.getAttributes();
						for (Node attributeNode : attributes) {
							XdmAttribute wordAtt = (XdmAttribute) attributeNode;
							String key = wordAtt.getLocalName();
							String value = wordAtt.getInnerText().trim();

							if ("id".equals(key)) {
								wordConfigInfo.setId(value);
							} else if ("name".equals(key)) {
								wordConfigInfo.setName(value);
							} else if ("version".equals(key)) {
								wordConfigInfo.setVersion(value);
							} else if ("description".equals(key)) {
								wordConfigInfo.setDescription(value);
							} else if ("update-time".equals(key)) {
								wordConfigInfo.setUpdateTime(value);
							} else if ("attachment".equals(key)) {
								wordConfigInfo.setAttachment(value);
							}
						}
						wordList.add(wordConfigInfo);
					}
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		return wordList;
	}

	/**
	 * Same walk over the xbrl2db children of xbrl2db-config. location and industryCode take the
	 * place of name, and names match case-sensitively, so an attribute spelled industrycode is
	 * ignored.
	 */
	public List<Xbrl2dbConfigInfo> loadXbrlConfig(XdmDocument xw) {

		List<Xbrl2dbConfigInfo> xbrlList = new ArrayList<Xbrl2dbConfigInfo>();
		try {
			XdmElement xbrlConfig = xw.getDocumentElement().element(IQName.get("xbrl2db-config"));
			if (xbrlConfig != null) {
				for (XdmElement xbrlNode : xbrlConfig.elements()) {
					if ("xbrl2db".equals(xbrlNode.getLocalName())) {

						Xbrl2dbConfigInfo xbrlConfigInfo = new Xbrl2dbConfigInfo();

						Node[] attributes = xbrlNode.getAttributes();
						for (Node attributeNode : attributes) {
							XdmAttribute xbrlAtt = (XdmAttribute) attributeNode;
							String key = xbrlAtt.getLocalName();
							String value = xbrlAtt.getInnerText().trim();

							if ("id".equals(key)) {
								xbrlConfigInfo.setId(value);
							} else if ("location".equals(key)) {
								xbrlConfigInfo.setLocation(value);
							} else if ("industryCode".equals(key)) {
								xbrlConfigInfo.setIndustryCode(value);
							} else if ("version".equals(key)) {
								xbrlConfigInfo.setVersion(value);
							} else if ("description".equals(key)) {
								xbrlConfigInfo.setDescription(value);
							} else if ("update-time".equals(key)) {
								xbrlConfigInfo.setUpdateTime(value);
							} else if ("attachment".equals(key)) {
								xbrlConfigInfo.setAttachment(value);
							}
						}
						xbrlList.add(xbrlConfigInfo);
					}
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		return xbrlList;
	}

	/**
	 * Reads the xbrl2db-set children of the same xbrl2db-config section that loadXbrlConfig scans,
	 * so both kinds of entry sit side by side there. Each set gets its own attributes first and
	 * then a list of ids taken from its nested xbrl2db children.
	 */
	public List<Xbrl2dbSetConfigInfo> loadXbrlSetConfig(XdmDocument xw) {

		List<Xbrl2dbSetConfigInfo> xbrlSetList = new ArrayList<Xbrl2dbSetConfigInfo>();
		try {
			XdmElement xbrlConfig = xw.getDocumentElement().element(IQName.get("xbrl2db-config"));
			if (xbrlConfig != null) {
				for (XdmElement xbrlNode : xbrlConfig.elements()) {
					if ("xbrl2db-set".equals(xbrlNode.getLocalName())) {
						Xbrl2dbSetConfigInfo xbrlSetConfigInfo = new Xbrl2dbSetConfigInfo();

						Node[] attributes = xbrlNode.getAttributes();
						for (Node attributeNode : attributes) {
							XdmAttribute xbrlAtt = (XdmAttribute) attributeNode;
							String key = xbrlAtt.getLocalName();
							String value = xbrlAtt.getInnerText().trim();

							// A set has no attachment attribute; deptCode and useDefaultSet are
							// read instead.
							if ("id".equals(key)) {
								xbrlSetConfigInfo.setId(value);
							} else if ("reportType".equals(key)) {
								xbrlSetConfigInfo.setReportType(value);
							} else if ("industryCode".equals(key)) {
								xbrlSetConfigInfo.setIndustryCode(value);
							} else if ("useDefaultSet".equals(key)) {
								xbrlSetConfigInfo.setUseDefaultSet(value);
							} else if ("version".equals(key)) {
								xbrlSetConfigInfo.setVersion(value);
							} else if ("description".equals(key)) {
								xbrlSetConfigInfo.setDescription(value);
							} else if ("update-time".equals(key)) {
								xbrlSetConfigInfo.setUpdateTime(value);
							} else if ("deptCode".equals(key)) {
								xbrlSetConfigInfo.setDeptCode(value);
							}
						}
						// A new list is built for each set, so sets never share a list, and a set
						// with no references gets an empty list rather than null.
						List<String> infoIdList = new ArrayList<String>();
						for(XdmElement setdbNode : xbrlNode.elements()) {
							if("xbrl2db".equals(setdbNode.getLocalName())) {
								String xbrlRefId = setdbNode.getAttributeValue("idRef");
								// StringUtils.isEmpty drops a missing or empty idRef but keeps a
								// blank one, and the value is not trimmed; an id given twice is
								// kept twice. For example, children with idRef="a", idRef="" and
								// no idRef give ["a"].
								if(!StringUtils.isEmpty(xbrlRefId)){
									infoIdList.add(xbrlRefId);
								}
							}
						}
						xbrlSetConfigInfo.setInfoIdList(infoIdList);
						xbrlSetList.add(xbrlSetConfigInfo);
					}
				}
			}
		} catch (DataModelException e) {
			e.printStackTrace();
		}
		return xbrlSetList;
	}

}
