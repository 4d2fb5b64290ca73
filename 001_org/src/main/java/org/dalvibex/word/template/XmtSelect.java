/*
 * Represents a select list of options, each with a text and a value. It is loaded from a t:select
 * element and written back by writeXml, and attributes it does not recognise are carried through
 * unchanged. Callers translate between displayed text and stored value through getValue, getText
 * and normalizeValue. normalizeValue reads a value set and a text-to-value map that buildIndex
 * makes from the options; setOptions, add and Remove clear cacheValid. mergeOptions folds another
 * option list into this one by matching texts.
 */
package org.dalvibex.word.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.utils.JSonHelper;

import system.lang.CLRString;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class XmtSelect extends XmtNode {
	private static final Logger LOGGER = Logger.getLogger(XmtSelect.class);

	public XmtSelect(XmtNode parent) {
		super(parent);
	}

	private String id;

	/**
	 * Falls back to name when no id is set, so lookups by id still get a usable key.
	 */
	public String getId() {
		if (StringUtils.isEmpty(id))
			return name;
		return id;
	}

	public void setId(String value) {
		id = value;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	private List<XmtOption> options;

	public List<XmtOption> getOptions() {
		return options;
	}

	/**
	 * Compares the argument exactly, without trimming, against each option's text or value; with
	 * no options the result is false.
	 */
	public boolean isValidOption(String text) {
		if (this.options == null)
			return false;
		for (XmtOption item : this.getOptions()) {
			if (StringUtils.equals(item.getText(), text) || StringUtils.equals(item.getValue(), text))
				return true;
		}
		return false;
	}

	/**
	 * Unlike isValidOption, trims the argument before comparing it with texts and values. Returns
	 * the first match, or null.
	 */
	public XmtOption getOption(String value) {
		if (value != null)
			value = value.trim();
		if (this.options == null)
			return null;
		for (XmtOption item : options) {
			if (StringUtils.equals(item.getText(), value) || StringUtils.equals(item.getValue(), value)) {
				return item;
			}
		}
		return null;
	}

	public void setOptions(List<XmtOption> value) {

		resetCache();
		options = value;
	}

	public void add(XmtOption option) {
		resetCache();

		if (this.options == null)
			options = new ArrayList<XmtOption>();

		if (options.contains(option) == false)
			options.add(option);
	}

	public boolean Remove(XmtOption option) {
		resetCache();
		if (this.options != null)
			return options.remove(option);
		return false;
	}

	void load(XdmElement element) {
		try {
			for (Node node : element.getAttributes()) {
				if ((node instanceof XdmAttribute) == false)
					continue;
				XdmAttribute attr = (XdmAttribute) node;
				// Each known attribute fills its field, and every other one is kept by
				// addUnhandledAttribute so that writeXml can emit it again.
				String n = attr.getLocalName().intern();
				String v = attr.getInnerText();
				if ("name".equals(n)) {
					this.name = v;
				} else if ("id".equals(n)) {
					this.id = v;
				} else if ("isCombined".equals(n)) {
					this.combined = XmlBoolean.valueOf(v);
				} else if ("optionSeparator".equals(n)) {
					this.optionSeparator = v;
				} else
					this.addUnhandledAttribute(attr);
			}
		} catch (DataModelException e) {
			// A failure while reading attributes is only logged, and the option children are still
			// loaded.
			LOGGER.error("load attribute", e);
		}

		for (XdmNode child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			// 2 = element node
			if (child.getNodeNature() != 2)
				continue;
			XdmElement childElement = (XdmElement) child;
			switch (childElement.getLocalName()) {
			case "option":
				XmtOption option = new XmtOption(this);
				option.readAttributes(childElement);
				this.add(option);
				break;
			}
		}
	}

	/**
	 * 根据单元格返回的文本，获取该文本对应的Value
	 * 
	 * @param text
	 * @return
	 */
	public String getValue(String text) {
		// Tries four matches in order: the untrimmed text against option texts; then the trimmed,
		// prefix-stripped text2 against option texts; then the text against option values; and
		// finally a split on 、 in which every part must match some text or value. A matched value
		// of "-" yields "", and an empty value yields the original text. Example: with options A→1
		// and B→2, "A" becomes "1", "2" stays "2", "A、B" becomes "1、2", and "A、C" is returned
		// unchanged.
		if (text == null)
			text = "";
		String text2 = CLRString.trim(text);
		// 去掉“其中：”前缀，除非有选项本身以“其中”开头
		if (text2.startsWith("其中：") && this.options != null) {
			boolean hasOther = false;
			for (int k = 0; k < options.size(); k++) {
				if (options.get(k).getText().startsWith("其中")) {
					hasOther = true;
					break;
				}
			}
			if (!hasOther) {
				// substring(3) drops the three characters of the prefix, so "其中：A" becomes "A".
				text2 = text2.substring(3);
			}
		}
		if (this.options != null) {
			for (int i = 0; i < options.size(); i++) {
				if (text.equals(options.get(i).getText())) {
					String tempValue = options.get(i).getValue();
					if ("-".equals(tempValue)) {
						return "";
					}
					return StringUtils.isEmpty(tempValue) ? text : tempValue;
				}
			}
			if (!StringUtils.equals(text2, text)) {
				for (int i = 0; i < options.size(); i++) {
					if (text2.equals(options.get(i).getText())) {
						String tempValue = options.get(i).getValue();
						if ("-".equals(tempValue)) {
							return "";
						}
						return StringUtils.isEmpty(tempValue) ? text : tempValue;
					}
				}
			}

			for (int i = 0; i < options.size(); i++) {
				if (text.equals(options.get(i).getValue())) {
					String tempValue = options.get(i).getValue();
					if ("-".equals(tempValue)) {
						return "";
					}
					return StringUtils.isEmpty(tempValue) ? text : tempValue;
				}
			}
			// StringUtils.split skips empty pieces, so "A、、B" is read as two parts, and an empty
			// text splits into nothing and returns "".
			String[] parts = StringUtils.split(text, '、');
			boolean allMatch = true;
			StringBuilder sb = new StringBuilder();
			for (String part : parts) {
				boolean match = false;
				for (XmtOption opt : this.options) {
					if (StringUtils.equals(opt.getText(), part)
							|| StringUtils.equals(opt.getValue(), part)) {
						match = true;
						if (sb.length() > 0)
							sb.append("、");
						sb.append(opt.getValue());
						break;
					}
				}
				if (!match) {
					allMatch = false;
					break;
				}
			}
			if (allMatch) {
				return sb.toString();
			}

			return text;
		}
		return text;
	}

	private Set<String> validValues;
	private Map<String, String> valueByText;
	private boolean cacheValid;

	public String normalizeValue(String value) {
		if (cacheValid == false) {
			buildIndex();
		}

		// With no non-empty option values there is nothing to normalise against, so the input is
		// returned as is.
		if (validValues.size() == 0)
			return value;

		if (value == null || validValues.contains(value))
			return value;

		String newValue = this.valueByText.get(value);
		if (newValue != null)
			return newValue;

		String delimiters = "；;|";

		// Tries a full-width semicolon, an ASCII semicolon and a pipe in turn. The first separator
		// that yields at least one part mapping to a different value wins, and unknown parts are
		// kept as they are. Example: with options Yes→1 and No→0, "Yes;No" becomes "1;0", while
		// "1;0" changes nothing and falls through to return value.
		for (int i = 0; i < delimiters.length(); i++) {
			char sep = delimiters.charAt(i);
			if (value.indexOf(sep) == -1)
				continue;

			String[] parts = StringUtils.split(value, sep);
			boolean valid = true;
			StringBuilder sb = new StringBuilder();
			for (String item : parts) {
				String item2 = valueByText.get(item);
				if (item2 == null) {
					item2 = item;
				} else if (StringUtils.equals(item2, item) == false)
					valid = false;
				if (sb.length() > 0)
					sb.append(sep);
				sb.append(item2);
			}
			if (valid == false)
				return sb.toString();
		}
		return value;
	}

	private void buildIndex() {
		// Options with an empty value add nothing to validValues, and their text maps to itself.
		// When two options share a text, the later one wins.
		validValues = new HashSet<String>();
		this.valueByText = new HashMap<String, String>();
		for (XmtOption option : this.options) {
			String value = option.getValue();
			if (StringUtils.isEmpty(value) == false)
				validValues.add(value);
			String text = option.getText();
			if (StringUtils.isEmpty(text) == false) {
				this.valueByText.put(text, StringUtils.isEmpty(value) ? text : value);
			}
		}
	}

	private void resetCache() {
		cacheValid = false;
	}

	public final String getText(String value) {
		if (this.options != null) {
			for (int i = 0; i < options.size(); i++) {
				// value must be non-null whenever options exist, because equals is called on it.
				if (value.equals(options.get(i).getValue())) {
					return options.get(i).getText();
				}
			}
			// An empty value that no option holds is looked up as "-" instead. The result is the
			// text of an option whose value is "-", or else "-" itself; this mirrors getValue,
			// which turns "-" into "".
			if (StringUtils.isEmpty(value)) {
				value = "-";
				for (int i = 0; i < options.size(); i++) {
					if (value.equals(options.get(i).getValue())) {
						return options.get(i).getText();
					}
				}
				return value;
			}
			return value;
		}
		return value;
	}

	private boolean combined;

	public boolean isCombined() {
		return combined;
	}

	public void setCombined(boolean value) {
		combined = value;
	}

	void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("t", "select", "http://mapping.word.org/2012/template");
		// Writes the id field itself rather than getId, so a missing id is not replaced by the
		// name here.
		writer.writeAttribute("name", this.name);
		writer.writeAttribute("id", this.id);
		if (this.isCombined())
			writer.writeAttribute("isCombined", "true");
		if (StringUtils.isEmpty(optionSeparator) == false) {
			writer.writeAttribute("optionSeparator", optionSeparator);
		}
		writeUnhandlerAttributes(writer);
		if (this.options != null) {
			for (XmtOption op : options) {
				op.writeOption(writer);
			}
		}
		writer.writeEndElement();
	}

	public String options2Json() {
		return JSonHelper.fromObject(this.getOptions());
	}

	private String optionSeparator;

	public String getOptionSeparator() {
		return optionSeparator;
	}

	public void setOptionSeparator(String value) {
		optionSeparator = value;
	}

	public void mergeOptions(List<XmtOption> options2) {
		for (XmtOption item : options2) {
			this.mergeOption(item);
		}
	}

	/**
	 * An incoming option whose text matches an existing one only overwrites that option's value.
	 * Otherwise a clone is added, so the caller's object does not go into this list.
	 */
	private void mergeOption(XmtOption option) {
		if (this.options == null)
			options = new ArrayList<XmtOption>();
		for (XmtOption item : this.getOptions()) {
			if (StringUtils.equals(item.getText(), option.getText())) {
				item.setValue(option.getValue());
				return;
			}
		}
		this.add(option.clone());
	}

}
