/*
 * Models one placeholder entry of a Word template mapping. parseXml copies a node's attributes
 * into fields and turns its child elements into child mapping entries through the owner document.
 * writeContent writes the same fields back as an m:placeholder element and omits any value equal
 * to its default. Several properties (other key actions, secondary sequence, cRanges) are held as
 * raw strings and parsed when read; cRanges is cached until the string changes. Attributes it does
 * not recognize go to the base class, and writeContent asks the base class to write them again.
 */
package org.dalvibex.word.template.mapping;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.LogWatch;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.template.annotation.DefaultInteger;

import system.lang.CLRString;
import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class MapPlaceholder extends MapInfo implements IAnchorControl, IComboBoxControlRange, IKeyAction, ILayoutInfo, ISequence {
	/**
	 * Held only in memory: parseXml and writeContent never read or write it, and syncFrom does not
	 * copy it.
	 */
	private boolean ignorePeriod;

	public MapPlaceholder(DocumentMapping workbook) {
		super(workbook);
	}

	/**
	 * Default is never written by writeContent, so a placeholder read back without the attribute
	 * keeps this value.
	 */
	private PlaceHolderUsingType placeHolderType = PlaceHolderUsingType.Default;

	private String helpText;

	/**
	 * wordText and indent are not part of the XML form, and their getters are excluded from JSON;
	 * toString uses wordText.
	 */
	private String wordText;
	private int indent;
	private String rules;
	private String altCode;

	public String getHelpText() {
		return this.helpText;
	}

	public void setHelpText(String value) {
		this.helpText = value;
	}

	public String getRules() {
		return this.rules;
	}

	public void setRules(String value) {
		this.rules = value;
	}

	@Override
	public boolean isIgnorePeriod() {
		return this.ignorePeriod;
	}

	@Override
	public void setIgnorePeriod(boolean value) {
		this.ignorePeriod = value;
	}

	/**
	 * Attributes are handled before children, so every field is set before any child entry is
	 * created and appended.
	 */
	@Override
	void parseXml(XdmNode e) throws DataModelException {
		for (Node n : e.getAttributes()) {
			// Interning makes the == comparisons with the string literals below valid, because
			// literals are interned too; without intern() no branch would match and every
			// attribute would fall to the unhandled case.
			String name = n.getLocalName().intern();
			String val = n.getStringValue();
			if ("xlName" == name) {
				this.name = val;
			} else if ("placeHolderType" == name) {
				this.placeHolderType = PlaceHolderUsingType.parse(val);
			} else if ("weight" == name) {
				// The second argument to Int32.parse equals each field's initial value: 1 for
				// weight, spans and iterateOptionValue, 0 for pageType.
				this.weight = Int32.parse(val, 1);
			} else if ("pageType" == name) {
				this.pageType = Int32.parse(val, 0);
			} else if ("addr" == name) {
				this.setCellAddress(val);
			} else if ("keyCode" == name) {
				this.keyCode = val;
			} else if ("keyAction" == name) {
				// A keyAction value that fails to convert is logged, and keyAction keeps its
				// previous value; the remaining attributes are still read.
				try {
					this.keyAction = KeyActionType.valueOf(Int32.parse(val, 0));
				} catch (Exception e1) {
					LogWatch.error(e1);
				}
			} else if ("keyActionTitle" == name) {
				this.keyActionTitle = val;
			} else if ("otherKeyActions" == name) {
				this.otherKeyActions = val;
			} else if ("sequenceName" == name) {
				this.sequenceName = val;
			} else if ("sequenceStep" == name) {
				this.sequenceStep = val;
			} else if ("secondarySequence" == name) {
				this.secondarySequence = val;
			} else if ("fixedColumnWidth" == name) {
				this.fixedColumnWidth = "true".equals(val);
			} else if ("isCaption" == name) {
				this.caption = "true".equals(val);
			} else if ("defaultGridSpan" == name) {
				this.defaultGridSpan = Int32.parse(val, 1);
			} else if ("defaultRowSpan" == name) {
				this.defaultRowSpan = Int32.parse(val, 1);
			} else if ("iterateOptionValue" == name) {
				this.iterateOptionValue = Int32.parse(val, 1);
			} else if ("autoRowSpan" == name) {
				this.autoRowSpan = "true".equals(val);
			} else if ("helpText" == name) {
				this.helpText = val;
			} else if ("rules" == name) {
				this.rules = val;
			} else if ("altCode" == name) {
				this.altCode = val;
			} else if ("addr" == name) {
				this.setCellAddress(val);
			} else if ("cRanges" == name) {
				this.cRanges = val;
			} else if ("selectOptions" == name) {
				this.selectOptions = val;
			} else if ("tagAction" == name) {
				// On any failure the tagging action falls back to Inherited, which writeContent
				// then leaves out.
				try {
					setTaggingAction(TaggingModeAction.parse(val));
				} catch (Throwable t) {
					setTaggingAction(TaggingModeAction.Inherited);
					logger.error("load tagAction:" + val + "@" + this.getName(), t);
				}
			} else if ("controlType" == name) {
				this.setControlType(val);
			} else if (n instanceof XdmAttribute) {
				super.addUnhandledAttribute((XdmAttribute) n);
			}
		}

		// Non-element children such as text are skipped, and a null result from createMapInfo is
		// not appended.
		MapInfo vm = null;
		for (XdmNode me = e.getFirstChild(); me != null; me = me.getNextSibling()) {
			if (me.isElement() == false)
				continue;
			vm = this.getOwnerDocument().createMapInfo((XdmNode) (XdmElement) me);
			if (vm != null) {
				this.appendChild(vm);
			}
		}
	}

	static final Logger logger = Logger.getLogger(MapPlaceholder.class);

	@Override
	public void writeContent(XMLStreamWriter xmlWriter, WriteContext writer) throws XMLStreamException {
		writer.WriteMe(this);

		xmlWriter.writeStartElement("m", "placeholder", "http://mapping.word.org/2012/mapping");
		writeAttribute(xmlWriter, "xlName", this.getName());
		if (StringUtils.isEmpty(keyCode) == false) {
			xmlWriter.writeAttribute("keyCode", keyCode);
		}
		// The null check keeps keyAction.value() from being called on a missing action.
		if (keyAction != KeyActionType.None && keyAction != null) {
			xmlWriter.writeAttribute("keyAction", Integer.toString(keyAction.value()));
		}
		if (StringUtils.isEmpty(keyActionTitle) == false) {
			xmlWriter.writeAttribute("keyActionTitle", keyActionTitle);
		}

		writeAttribute(xmlWriter, "selectOptions", this.getSelectOptions());
		if (StringUtils.isEmpty(this.cRanges) == false) {
			writeAttribute(xmlWriter, "cRanges", this.cRanges);
		}

		if (StringUtils.isEmpty(helpText) == false) {
			xmlWriter.writeAttribute("helpText", helpText);
		}
		if (StringUtils.isEmpty(rules) == false) {
			xmlWriter.writeAttribute("rules", rules);
		}
		if (StringUtils.isEmpty(otherKeyActions) == false) {
			xmlWriter.writeAttribute("otherKeyActions", otherKeyActions);
		}
		if (StringUtils.isEmpty(sequenceName) == false) {
			xmlWriter.writeAttribute("sequenceName", sequenceName);
		}
		if (StringUtils.isEmpty(sequenceStep) == false) {
			xmlWriter.writeAttribute("sequenceStep", sequenceStep);
		}
		if (StringUtils.isEmpty(secondarySequence) == false) {
			xmlWriter.writeAttribute("secondarySequence", secondarySequence);
		}
		if (this.getFixedColumnWidth()) {
			xmlWriter.writeAttribute("fixedColumnWidth", "true");
		}
		if (this.isCaption()) {
			xmlWriter.writeAttribute("isCaption", "true");
		}
		if (this.defaultGridSpan != 1) {
			xmlWriter.writeAttribute("defaultGridSpan", Integer.toString(this.defaultGridSpan));
		}
		if (this.defaultRowSpan != 1) {
			xmlWriter.writeAttribute("defaultRowSpan", Integer.toString(this.defaultRowSpan));
		}
		// Only values above 1 are written, so 0 or a negative value is not saved and reads back as
		// 1.
		if (this.iterateOptionValue > 1) {
			xmlWriter.writeAttribute("iterateOptionValue", Integer.toString(this.iterateOptionValue));
		}

		if (this.isAutoRowSpan()) {
			xmlWriter.writeAttribute("autoRowSpan", "true");
		}

		if (StringUtils.isEmpty(this.getCellAddress()) == false)
			xmlWriter.writeAttribute("addr", this.getCellAddress());

		// Values of 1 or less are omitted; getWeight reports them as 1 anyway.
		if (this.weight > 1)
			xmlWriter.writeAttribute("weight", Integer.toString(weight));

		if (this.pageType > 0)
			xmlWriter.writeAttribute("pageType", Integer.toString(pageType));

		if (this.placeHolderType != null && this.placeHolderType != PlaceHolderUsingType.Default)
			xmlWriter.writeAttribute("placeHolderType", Integer.toString(this.placeHolderType.value()));

		if (StringUtils.isEmpty(altCode) == false)
			xmlWriter.writeAttribute("altCode", altCode);

		if (this.getTaggingAction() != TaggingModeAction.Inherited)
			this.writeAttribute(xmlWriter, "tagAction", Integer.toString(this.getTaggingAction().value()));

		if (this.getControlType() != ControlType.Default) {
			writeAttribute(xmlWriter, "controlType", this.getControlType().toString());
		}

		super.writeUnhandleredAttributes(xmlWriter);

		// Children are written inside this element before it is closed, so parseXml rebuilds the
		// same tree from the output.
		if (this.getChildren() != null) {
			for (IMapInfo vm : getChildren()) {
				vm.writeContent(xmlWriter, writer);
			}
		}
		xmlWriter.writeEndElement();
	}

	/**
	 * Starts at 1, which matches the fallback used in parseXml.
	 */
	private int weight = 1;
	private int pageType;
	private boolean fixedColumnWidth;
	private boolean caption;

	@JsonIgnore
	public @DefaultInteger(1) int getWeight() {
		// Clamps to a minimum of 1: a stored 0 or -5 gives 1, and a stored 3 gives 3.
		return this.weight <= 1 ? 1 : this.weight;
	}

	@Override
	public MapType getMapType() {
		return MapType.Placeholder;
	}

	public boolean isPage() {
		// The result depends only on placeHolderType; pageType is not consulted.
		if (this.placeHolderType == PlaceHolderUsingType.Page)
			return true;
		return false;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int value) {

		this.pageType = value;
	}

	@Override
	public boolean getFixedColumnWidth() {
		return this.fixedColumnWidth;
	}

	@Override
	public void setFixedColumnWidth(boolean value) {
		this.fixedColumnWidth = value;
	}

	@Override
	public boolean isCaption() {

		return this.caption;
	}

	@Override
	public void setCaption(boolean value) {
		this.caption = value;
	}

	@Override
	public @DefaultInteger(1) int getDefaultGridSpan() {
		return this.defaultGridSpan;
	}

	@Override
	public void setDefaultGridSpan(int value) {
		this.defaultGridSpan = value;

	}

	@Override
	public @DefaultInteger(1) int getDefaultRowSpan() {
		return this.defaultRowSpan;
	}

	@DefaultInteger(1)
	@Override
	public int getSerialDefaultCount() {
		return serialDefaultCount;
	}

	@Override
	public void setSerialDefaultCount(int value) {
		this.serialDefaultCount = value;
	}

	/**
	 * Like defaultColGroupCount, this value is not read by parseXml, written by writeContent or
	 * copied by syncFrom.
	 */
	private int serialDefaultCount = 1;

	@Override
	public void setDefaultRowSpan(int value) {
		this.defaultRowSpan = value;
	}

	private int defaultRowSpan = 1;
	private int iterateOptionValue = 1;
	private int defaultGridSpan = 1;

	@Override
	public @DefaultInteger(1) int getIterateOptionValue() {
		return this.iterateOptionValue;
	}

	@Override
	public void setIterateOptionValue(int value) {
		this.iterateOptionValue = value;
	}

	@Override
	public @DefaultInteger(1) int getDefaultColGroupCount() {
		return this.defaultColGroupCount;
	}

	@Override
	public void setDefaultColGroupCount(int value) {
		this.defaultColGroupCount = value;
	}

	@Override
	public boolean isAutoRowSpan() {
		return this.autoRowSpan;
	}

	private boolean autoRowSpan;
	private int defaultColGroupCount = 1;

	@Override
	public void setAutoRowSpan(boolean value) {
		this.autoRowSpan = value;
	}

	private String otherKeyActions;

	/**
	 * The stored string is parsed again on every call, so editing the returned array does not
	 * change the placeholder; store changes with setOtherActions.
	 */
	@Override
	public DefaultKeyAction[] getOtherActions() {
		return DefaultKeyAction.parse(this.otherKeyActions);
	}

	@Override
	public void setOtherActions(DefaultKeyAction[] value) {
		// Kept as a serialized string so that writeContent and syncFrom can pass it along without
		// parsing it.
		this.otherKeyActions = DefaultKeyAction.toJsonString(value);
	}

	private String sequenceName;

	@Override
	public String getSequenceName() {
		return this.sequenceName;
	}

	@Override
	public void setSequenceName(String value) {
		this.sequenceName = value;
	}

	private String sequenceStep;

	@Override
	public String getSequenceStep() {
		return this.sequenceStep;
	}

	@Override
	public void setSequenceStep(String value) {
		this.sequenceStep = value;
	}

	/**
	 * Parsed from the stored string on each call, like getOtherActions.
	 */
	@Override
	public SequenceValue getSecondarySequence() {
		return SequenceValue.parse(this.secondarySequence);
	}

	@Override
	public void setSecondarySequence(SequenceValue value) {
		// Null clears the string, and writeContent then omits the attribute.
		if (value == null)
			this.secondarySequence = null;
		else
			this.secondarySequence = value.toJsonString();
	}

	private String secondarySequence;

	/**
	 * Searches depth-first, checking this entry's key action first, and stops at the first entry
	 * whose value level is above 0.
	 */
	@Override
	public boolean containsSetValue() {
		if (this.keyAction != null && this.keyAction.getValueLevel() > 0) {
			return true;
		}
		if (this.getChildren() != null) {
			for (IMapInfo vm : this.getChildren()) {
				if (vm.containsSetValue())
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsKeyCode() {
		// An empty or null keyCode does not count; the search then goes to the children
		// recursively.
		if (StringUtils.isEmpty(this.keyCode) == false) {
			return true;
		}
		if (this.getChildren() != null) {
			for (IMapInfo vm : this.getChildren()) {
				if (vm.containsKeyCode())
					return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns the first action whose value level reaches the requested level, checking this entry
	 * before its other actions in stored order. For example, with its own level 1 and other
	 * actions at levels 2 and 3, a request for level 2 returns the first other action.
	 * getKeyAction() must be non-null, because its level is read without a check.
	 */
	@Override
	public IKeyAction getLevelValue(int level) {
		if (this.getKeyAction().getValueLevel() >= level)
			return this;
		for (IKeyAction ka : this.getOtherActions()) {
			if (ka.getKeyAction().getValueLevel() >= level)
				return ka;
		}
		return null;
	}

	public String getAltCode() {
		return altCode;
	}

	public void setAltCode(String altCode) {
		this.altCode = altCode;
	}

	@Override
	public boolean hasKeyAction(KeyActionType type) {
		// A null type never matches, even when this entry has no key action.
		if (type == null)
			return false;
		if (this.getKeyAction() == type)
			return true;
		for (IKeyAction ka : this.getOtherActions()) {
			if (ka.getKeyAction() == type)
				return true;
		}
		return false;
	}

	/**
	 * Stored as an unhandled attribute, so it is saved and loaded through the base class's
	 * attribute map rather than a field.
	 */
	public String getCtxButton() {
		return super.getUnhandlerAttribute("ctxButton");
	}

	public void setCtxButton(String value) {
		super.setUnhandlerAttribute("ctxButton", value);
	}

	/**
	 * Returns false and changes nothing unless the source is a MapPlaceholder. The base class
	 * copies its part first, and type and deep are passed only to it. wordText, indent,
	 * ignorePeriod, selectOptions, controlType, serialDefaultCount and defaultColGroupCount are
	 * not copied.
	 */
	@Override
	public boolean syncFrom(IMapInfo from, SyncType type, boolean deep) {
		MapPlaceholder another = from instanceof MapPlaceholder ? (MapPlaceholder) from : null;
		if (another == null)
			return false;

		super.syncFrom(from, type, deep);

		this.setTaggingAction(another.getTaggingAction());
		this.placeHolderType = another.placeHolderType;
		this.weight = another.weight;
		this.pageType = another.pageType;
		this.setCellAddress(another.getCellAddress());
		this.keyAction = another.getKeyAction();
		this.keyActionTitle = another.keyActionTitle;
		this.keyCode = another.keyCode;
		this.cRanges = another.cRanges;
		// The cache is cleared so that getCRanges parses the copied string and not the old one.
		this.cachedCRanges = null;
		this.otherKeyActions = another.otherKeyActions;
		this.sequenceName = another.sequenceName;
		this.sequenceStep = another.sequenceStep;
		this.secondarySequence = another.secondarySequence;
		this.fixedColumnWidth = another.fixedColumnWidth;
		this.caption = another.caption;
		this.defaultGridSpan = another.defaultGridSpan;
		this.defaultRowSpan = another.defaultRowSpan;
		this.iterateOptionValue = another.iterateOptionValue;
		this.autoRowSpan = another.autoRowSpan;

		this.helpText = another.helpText;
		this.rules = another.rules;
		this.altCode = another.altCode;

		return true;
	}

	/**
	 * Null means not yet parsed. If CRange.parse returns null, the cache stays null and the string
	 * is parsed again on every call.
	 */
	private CRange[] cachedCRanges;
	private String cRanges;

	@Override
	@JsonIgnore
	public CRange[] getCRanges() {
		if (this.cachedCRanges == null) {
			List<CRange> vlist = CRange.parse(this.cRanges);
			this.cachedCRanges = vlist == null ? null : vlist.toArray(new CRange[vlist.size()]);
		}
		return this.cachedCRanges;
	}

	public void setCRanges(CRange[] value) {
		// Clearing the cache forces the next getCRanges call to use the new string.
		this.cRanges = CRange.toJsonString(value);
		this.cachedCRanges = null;
	}

	private String selectOptions;

	@Override
	@JsonIgnore
	public String getSelectOptions() {
		return selectOptions;
	}

	@Override
	public void setSelectOptions(String value) {
		this.selectOptions = value;
	}

	public String getPageCode() {
		String txt = getUnhandlerAttribute("pageCode");
		// Surrounding whitespace is removed by CLRString.trimAll, and a missing value stays null.
		return txt != null ? CLRString.trimAll(txt) : null;
	}

	public void setPageCode(String value) {
		setUnhandlerAttribute("pageCode", value);
	}
	@Override
	public String toString() {
		// Falls back to a fixed label when the word text is null or empty.
		String txt = getWordText();
		if (StringUtils.isEmpty(txt) == false)
			return txt;
		return "placeholer";
	}

	@Override
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public String getWordText() {
		return wordText;
	}

	@Override
	public void setWordText(String wordText) {
		this.wordText = wordText;
	}

	@Override
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public int getIndent() {
		return indent;
	}

	@Override
	public void setIndent(int value) {
		this.indent = value;
	}

	private ControlType controlType = ControlType.Default;

	public ControlType getControlType() {
		// A null value is reported as Default, so writeContent omits the attribute in that case.
		return controlType == null ? ControlType.Default : controlType;
	}

	/**
	 * parseXml uses this string overload, and writeContent writes the value back with toString().
	 */
	public void setControlType(String value) {
		controlType = ControlType.tryParse(value);
	}

	public void setControlType(ControlType value) {
		controlType = value;
	}


	public boolean isBalanceTitle(boolean ignoreIndex) {
		// 判断占位符文本是否为期初、期末、账面余额或账面价值类标题
		String title = this.getWordText();
		// The phrases are matched anywhere in the text, so a title that only contains one of them
		// also counts; null or empty text returns false.
		if (title != null && title.length() > 0) {
			if (title.contains("期初余额") ||
					title.contains("期末余额") ||
					title.contains("账面余额") ||
					title.contains("账面价值")) {
				return true;
			}
		}
		return false;
	}
}
