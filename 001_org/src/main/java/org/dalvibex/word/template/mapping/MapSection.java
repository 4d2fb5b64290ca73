/*
 * Models one section of a mapping document, or a nested region when another section sits above it,
 * and holds its section-level settings. parseXml fills those settings from an element's attributes
 * and child elements, writeContent writes them back in the same attribute vocabulary, and syncFrom
 * copies them from another MapSection while reporting whether anything tracked changed. Several
 * settings are stored as Inherited and resolved against the owner document on read: mandatory,
 * axis type, table lock and normal-row permission. Derived facts such as extend rows, tuple rows,
 * row and column groups, complex rules, date items and logic tables are computed on first call and
 * then kept in fields. Repeatable, tupleConcept, checkKey, repeatCount and tuplePickName live in
 * the unhandled-attribute map rather than in fields.
 */
package org.dalvibex.word.template.mapping;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.dalvibex.word.report.RepeatableChapterInfo;
import org.dalvibex.word.tagging.MapLogicSection;
import org.dalvibex.word.tagging.MapLogicTable;

import system.lang.Int32;
import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

public class MapSection extends ItemRegion
        implements Cloneable, IControlRegion, IExtendRegion, IItemRegion, IKeyAction, IObjectWithHelp {

    @Override
    public MapType getMapType() {
        return MapType.Section;
    }


    /**
     * Creates the list on first use and ignores null and any item already present by equals, so
     * each item is listed once in registration order.
     */
    @Override
    public void registerPrefetchItem(MapItemType item) {
        if(prefetchItems == null) {
            prefetchItems = new ArrayList<MapItemType>();
        }
        if(item!= null && !prefetchItems.contains(item)) {
            prefetchItems.add(item);
        }
    }    

    /**
     * Only setTotalCell and syncFrom change this flag; syncFrom copies it only when the source is
     * true, so a sync can turn it on but never off.
     */
    private boolean totalCell;

    public boolean hasTotalCell() {
    	return totalCell;
    }

    public void setTotalCell(boolean value) {
    	totalCell=value;
    }
        

    
    /**
     * Returns the live list itself, which stays null until the first registerPrefetchItem call.
     */
    @Override
    public List<MapItemType> getPrefechItems(){
    	return this.prefetchItems;
    }

    private boolean highlight;

    public boolean isHighlight() {
    	return highlight;
    }
    
    public void setHighlight(boolean value) {
    	highlight=value;
    }

    private boolean ignorePeriod;

    @Override
    public boolean isIgnorePeriod() {
		return ignorePeriod;
	}
    @Override
	public void setIgnorePeriod(boolean ignorePeriod) {
		this.ignorePeriod = ignorePeriod;
	}

    /**
     * Bit set of SectionCustomType values. Each is* check below needs every bit of its flag to be
     * set, so a stored value that combines NoCustom and NoExport answers true to both isNoCustom
     * and isNoExport.
     */
    private int noCustom;

    public boolean isNoCustom() {
        if((noCustom & SectionCustomType.NoCustom.value())==SectionCustomType.NoCustom.value()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isNoExport() {
        if((noCustom & SectionCustomType.NoExport.value())==SectionCustomType.NoExport.value()) {
            return true;
        }
        else {
            return false;
        }        
    }    
    
    public boolean isCmpData() {
        if((noCustom & SectionCustomType.CmpData.value())==SectionCustomType.CmpData.value()) {
            return true;
        }
        else {
            return false;
        }        
    }


    /**
     * Changes only the NoCustom bit, with OR to set it and AND-NOT to clear it, so the NoExport
     * and CmpData bits keep their values. Those other bits only arrive through a numeric noCustom
     * attribute in parseXml or through syncFrom.
     */
    public void setNoCustom(boolean value) {
        if(value) {
            this.noCustom = this.noCustom | SectionCustomType.NoCustom.value();
        }
        else {
            this.noCustom = this.noCustom & (~SectionCustomType.NoCustom.value());
        }
    }

    /**
     * Starts as an empty string rather than null. writeContent leaves it out while empty, and
     * syncFrom calls equals on the value returned by getSummaryGuid.
     */
    private String summaryGuid = "";

    /**
     *策略ID
     * @return
     */
    public final String getSummaryGuid() {
        return summaryGuid;
    }

    public final void setSummaryGuid(String value) {
        summaryGuid = value;
    }

    private boolean matrix;
    @Override
    public boolean isMatrix() {
        return matrix;
    }
    
    /**
     * Set only from the extended attribute in parseXml; writeContent writes it back only when
     * true.
     */
    private boolean extended;
    
    public boolean isExtended() {
    	return this.extended;
    }

    @Override
    public void setMatrix(boolean value) {
        matrix = value;
    }

    private String matrixTablePrefix;

    public String getMatrixTablePrefix() {
        return matrixTablePrefix;
    }

    public void setMatrixTablePrefix(String value) {
        matrixTablePrefix = value;
    }
    
    /**
     * When this is non-empty after parseXml, the section registers itself with the owner document
     * under this id. rename also maps this value to a new tag.
     */
    private String primarySection;

    /**
     * 主区域ID
     * @return
     */
    public String getPrimarySection() {
        return primarySection;
    }

    public void setPrimarySection(String value) {
        primarySection = value;
    }

    private String activeContentOption;

    /**
     *激活内容选项
     * @return
     */
    public String getActiveContentOption() {
        return activeContentOption;
    }

    public void setActiveContentOption(String value) {
        activeContentOption = value;
    }

    private String optionText;

    /**
     *选项文本
     * @return
     */
    public String getOptionText() {
        return optionText;
    }

    public void setOptionText(String value) {
        optionText = value;
    }

    private String optionGroupTitle;

    /**
     *选项分组名称
     * @return
     */
    public String getOptionGroupTitle() {
        return optionGroupTitle;
    }

    public void setOptionGroupTitle(String value) {
        optionGroupTitle = value;
    }

    private String optionTargetConcept;

    /**
     *关联概念
     * @return
     */
    public String getOptionTargetConcept() {
        return optionTargetConcept;
    }

    public void setOptionTargetConcept(String value) {
        optionTargetConcept = value;
    }

    private String optionTargetConceptValue;

    /**
     *关联概念标记值
     * @return
     */
    public String getOptionTargetConceptValue() {
        return optionTargetConceptValue;
    }

    public void setOptionTargetConceptValue(String value) {
        optionTargetConceptValue = value;
    }

    private List<MapItemType> prefetchItems;
    
    /**
     * Replaces this section's children with those of a clone of the given section. It does nothing
     * when the section is null or this section has no owner document. It iterates over a snapshot
     * of the clone's child list, so changes to that list during appendChild cannot disturb the
     * loop. Each item is then re-owned to this document and registered through cacheMe.
     */
    public void ImportChildren(MapSection section) {
        if (section == null) return;

        DocumentMapping doc = this.getOwnerDocument();
        if (doc == null) return;

        deleteChildren();
 
        MapSection sec = (MapSection)section.clone();
        if(sec.getChildren() != null) {
	        for (IMapInfo  item : new ArrayList<IMapInfo>(sec.getChildren())) 
	        {
	            if (item == null) continue;
	            appendChild(item);
	            if(item instanceof MapInfo) {
	            	((MapInfo)item).owner = doc;
	            }
	            item.cacheMe(doc);
	        }             
        }
        
    }

    /**
     * Null means the section carries no version: getVersion gives zero, getVersionAsString gives
     * an empty string, and writeContent writes neither version nor versionTime.
     */
    public Version _Version;

    
    
    @JsonIgnore
    @JSONField(serialize=false)
    public BigDecimal getVersion() {
        return _Version == null? BigDecimal.ZERO : _Version.getVersion();
    }

    @JsonIgnore
    @JSONField(serialize=false)
    public String getVersionAsString() {
        return _Version == null ? "" : _Version.getVersionAsString();
    }

    private String ignoreVersions;

    public String getIgnoreVersions()
    {
        return ignoreVersions;
    }

    public void setIgnoreVersions(String value) {
    	ignoreVersions = value;
    }

    /**
     * 更新版本号,初始版本号为0.0
     */
    public void UpdateVersion()
    {
        if (_Version == null)
        {
            _Version = new Version();
            _Version.version = "0.0";
        }
    }

    
    /**
     * Created lazily by getTupleRef. Every call to that getter sets each tuple's parent to this
     * section, so tuples added to the returned list, or copied in by SimpleClone or syncFrom,
     * point back here on the next read.
     */
    private List<VirtualTuple> tupleRef;
    @Override
    public List<VirtualTuple> getTupleRef(){
    	if(tupleRef==null) {
    		tupleRef=new ArrayList<VirtualTuple>();
    	}
    	if(tupleRef.size()>0) {
    		for(VirtualTuple v:tupleRef) {
    			v.setParent(this);
    		}
    	}
    	return tupleRef;
    }

    public void setTupleRef(List<VirtualTuple> value) {
    	tupleRef=value;
    }

    /**
     * Written only when it is non-null and not Default. parseXml reads it by enum constant name
     * through ConvertType.valueOf.
     */
    private ConvertType convertSummaryRule = ConvertType.Default; // 汇总规则

    @Override
    public ConvertType getConvertSummaryRule() {
        return convertSummaryRule;
    }

    @Override
    public void setConvertSummaryRule(ConvertType value) {
        convertSummaryRule = value;
    }

    private String convertText; // 转化文本

    @Override
    public String getConvertText() {
        return convertText;
    }

    /**
     * A null or empty value is ignored, so this setter cannot clear the text. parseXml and
     * syncFrom assign the field directly and can clear it.
     */
    @Override
    public void setConvertText(String value) {
        if (!StringUtils.isEmpty(value)) {
        	convertText = value;
        }
    }

    /**
     * 区域描述
     */
    private String title;

    public String getTitle()  {
    	return title;    
    }      
    
    /**
     * Removes carriage returns and line feeds so the title stays on one line; for example
     * "Cash\r\nFlow" becomes "CashFlow". A null or empty value is stored unchanged.
     */
    public void setTitle(String value) {
        if (!StringUtils.isEmpty(value)) {
            value = value.replace("\r", "");
            value = value.replace("\n", "");
            title = value;
        }
        else {
        	title = value;
        }        
    }    

    /**
     * True only when the stored repeatable attribute is exactly "1". getRepeatable and the
     * RepeatType setter below use the same attribute as a number, so both pairs of accessors read
     * and write one value.
     */
    @JsonIgnore
    @JSONField(serialize=false)
    public boolean isRepeatable(){
        return "1".equals(getUnhandlerAttribute("repeatable"));
    }

    public void setRepeatable(boolean value) {
        if(value){
            setUnhandlerAttribute("repeatable","1");
        }
        else {
            // Passing null removes the attribute, so a false value leaves no repeatable marker to
            // be written out.
            setUnhandlerAttribute("repeatable",null);
        }
    }
    
    @JsonIgnore
    @JSONField(serialize=false)
    public String getSectionType() {
        return "业务表(Section)";
    }  

    /**
     * The owner document is handed to the superclass. getOwnerDocument later returns it for the
     * Inherited lookups, for child creation in parseXml and for the select-option registration.
     */
    public MapSection(DocumentMapping owner) {
    	super(owner);
    }

    
    @Override
    public String toString() {
        return this.getTitle();
    }

    /**
     * Delegates to SimpleClone, so a failed clone returns null instead of throwing.
     */
    @Override
    public IMapInfo clone() {
        return this.SimpleClone();
    }

    /**
     * Starts from a field-by-field super.clone. It then gives the copy its own tuple list, filled
     * with cloned tuples, and its own unhandled-attribute map, so edits to either copy's tuples or
     * attributes do not reach the other. Adding through clone.getTupleRef also sets each cloned
     * tuple's parent to the copy. Any exception is printed and the method returns null.
     */
    public IMapInfo SimpleClone() {
		try {
			MapSection clone = (MapSection)super.clone();
			
			if (clone != null) {
	            if (this.tupleRef != null) {
	            	clone.tupleRef=new ArrayList<VirtualTuple>();
	            	for(VirtualTuple tuple:this.tupleRef) {
	            		clone.getTupleRef().add(tuple.clone());
	            	}
				}
	            clone.applicableCtrl = this.applicableCtrl;
	            if(this._unhandleredAttributes!=null){
	            	 clone._unhandleredAttributes  = new HashMap<>();
	                clone._unhandleredAttributes.putAll(this._unhandleredAttributes);
	            }
         
			}
	        return clone;
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }

    /**
     * Walks the whole parent chain, not just the direct parent, and returns true when any ancestor
     * is a MapSection. writeContent uses this to choose between a region element and a section
     * element.
     */
    public boolean hasParentSection(){
        IMapInfo parent = this.getParent();
        while(parent != null){
            if(parent instanceof MapSection){
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }
    
    private String mergeDisplayOptionTag;
    
    public String getMergeDisplayOptionTag(){
        return mergeDisplayOptionTag;
    }

    public void setMergeDisplayOptionTag(String mergeDisplayOptionTag){
        this.mergeDisplayOptionTag = mergeDisplayOptionTag;
    }

    /**
     * Attributes have to be written before any child element because the StAX writer attaches
     * attributes only to the element that is still open. The order is therefore: all attributes,
     * then axis values, then child nodes, then the virtualTuples wrapper, then the row model, then
     * the end tag. xlName and title are always written. Most other attributes are written only
     * when set or non-default, so reading the output back through parseXml leaves the missing ones
     * at their defaults.
     */
    @Override
	public void writeContent(XMLStreamWriter writer, WriteContext ctx) throws XMLStreamException {
		ctx.WriteMe(this);
		String secName = hasParentSection() ? "region" : "section";
		writer.writeStartElement("m", secName, "http://mapping.word.org/2012/mapping");
		writer.writeAttribute("xlName", this.name);
		writer.writeAttribute("title", this.getTitle());
		writeUnhandleredAttributes(writer);
        if (this.isSupervision) writer.writeAttribute("isSupervision", "true");
        if (this.ignorePeriod)  writer.writeAttribute("ignorePeriod", "true");
        if (!StringUtils.isEmpty(this.getApplicableCtrl()))   writer.writeAttribute("applicableCtrl", this.getApplicableCtrl());
        if (!StringUtils.isEmpty(this.helpText))     writer.writeAttribute("helpText", this.helpText);
        if (!StringUtils.isEmpty(this.helpId))      writer.writeAttribute("helpId", this.helpId);
        if (this.isExtended()) writer.writeAttribute("extended", "true");
        if (!StringUtils.isEmpty(this.applicableCtrlXPath))  writer.writeAttribute("applicableCtrlXPath", this.applicableCtrlXPath);
        // Written as the enum's integer value only when the field is set explicitly and is not
        // Inherited; parseXml reads it back with MandatoryType.tryParse.
        if (this.mandatory != null && this.mandatory != MandatoryType.Inherited) writer.writeAttribute("mandatory", Integer.toString(this.mandatory.intValue()));
        if (this.convertSummaryRule != ConvertType.Default && this.convertSummaryRule != null) writer.writeAttribute("convertSummaryRule", this.convertSummaryRule.toString());
        if (!StringUtils.isEmpty(this.convertText))    writer.writeAttribute("convertText", this.convertText);
        if (this.annotation) writer.writeAttribute("isAnnotation", "true");
        if (!StringUtils.isEmpty(this.summaryGuid))   writer.writeAttribute("summaryGuid", this.summaryGuid);
        // version and versionTime are written together whenever a Version object exists, even if
        // parseXml filled only one of them.
        if (this._Version != null) {
            writer.writeAttribute("version", this._Version.version);
            writer.writeAttribute("versionTime", this._Version.time);
        }
        if (!StringUtils.isEmpty(this.versionUpgradeDescription)) writer.writeAttribute("versionUpgradeDescription", this.versionUpgradeDescription);
        if (!StringUtils.isEmpty( this.editSection)) writer.writeAttribute("editSection", this.editSection);
        
        // Written as an integer. parseXml turns both a status attribute and a removed attribute
        // back into this status.
        if (this.getSectionStatus() != SectionStatus.None)
        {
            writer.writeAttribute("status", Integer.toString(this.getSectionStatus().value()));
        }


        if (!StringUtils.isEmpty(this.getPrimarySection()))
        {
            writer.writeAttribute("primarySection", this.getPrimarySection());
        }

        if (!StringUtils.isEmpty(this.getOptionText()))
        {
            writer.writeAttribute("optionText", this.getOptionText());
        }

        if (!StringUtils.isEmpty(this.getActiveContentOption()))
        {
            writer.writeAttribute("activeContentOption", this.getActiveContentOption());
        }

        if (!StringUtils.isEmpty(this.getOptionGroupTitle()))
        {
            writer.writeAttribute("optionGroupTitle", this.getOptionGroupTitle());
        }

        if (!StringUtils.isEmpty(this.getOptionTargetConcept()))
        {
            writer.writeAttribute("optionTargetConcept", this.getOptionTargetConcept());
        }

        if (!StringUtils.isEmpty(this.getOptionTargetConceptValue()))
        {
            writer.writeAttribute("optionTargetConceptValue", this.getOptionTargetConceptValue());
        }

        // The whole bit set is written as a decimal integer. parseXml takes such a number back as
        // the full set, and also accepts "true" or "false".
        if (this.noCustom != 0)
        {
            writer.writeAttribute("noCustom", Integer.toString(this.noCustom));
        }

        if (this.isMatrix()) writer.writeAttribute("matrix", "true");

        if (!StringUtils.isEmpty(this.getMatrixTablePrefix()))
        {
            writer.writeAttribute("matrixTablePrefix", this.getMatrixTablePrefix());
        }

        // Inherited is omitted. When read back, a missing value gives Inherited, which resolves
        // through the owner document.
        if (this.getAxisType() != AxisType.Inherited)
        {
            writer.writeAttribute("axisType", this.getAxisType().toString());
        }
 
        if (!StringUtils.isEmpty(this.relatedReportTypes))
        {
            writer.writeAttribute("relatedReportTypes", this.relatedReportTypes);
        }

        if (this.usage != null && this.usage != UsageType.Default)
        {
            writer.writeAttribute("usage", Integer.toString(this.usage.value()));
        }


        if (!StringUtils.isEmpty(this.getPeriodRef()))
        {
            writer.writeAttribute("periodRef", this.getPeriodRef());
        }

        if (!StringUtils.isEmpty(this.getConcept()))
        {
            writer.writeAttribute("concept", this.getConcept());
        }

        if (highlight)
        {
            writer.writeAttribute("highlight", "true");
        }

        // Only positive values are written, so a zero or negative special flag reads back as the
        // default 0.
        if (this.special > 0) {
            writer.writeAttribute("special", Integer.toString(this.special));
        }
        
 
        if (this.keyAction != null && this.keyAction != KeyActionType.None)
        {
            writer.writeAttribute("keyAction", Integer.toString(this.keyAction.value()));
        }

        if (!StringUtils.isEmpty(this.keyCode))
        {
            writer.writeAttribute("keyCode", this.keyCode);
        }

        if (!StringUtils.isEmpty(this.rules))
        {
            writer.writeAttribute("rules", this.rules);
        }

        if (!StringUtils.isEmpty(this.keyActionTitle))
        {
            writer.writeAttribute("keyActionTitle", this.keyActionTitle);
        }

        // Written from the raw string, not from the parsed cache, so the output matches whatever
        // was last read or set.
        if (!StringUtils.isEmpty(otherKeyActionsRaw))
        {
            writeAttribute(writer, "otherKeyActions", otherKeyActionsRaw);
        }
        
        // Inherited values of tagAction, isAllowNormalRow and lockTable are omitted so that
        // reading them back leaves them Inherited; the other values are written as integers.
        if(this.getTaggingAction()!= TaggingModeAction.Inherited) {
        	writeAttribute(writer, "tagAction", Integer.toString(this.getTaggingAction().value()));
        }

        if(this.getAllowNormalRow()!= ChoiceType.Inherited) {
            writeAttribute(writer, "isAllowNormalRow", Integer.toString(this.getAllowNormalRow().value()));
        }

        if (!StringUtils.isEmpty(mergeDisplayOptionTag))
        {
            writeAttribute(writer, "mergeDisplayOptionTag", mergeDisplayOptionTag);
        }
        
        if(this.getLockTable()!= TableLockType.Inherited) {
            writeAttribute(writer, "lockTable", Integer.toString(this.getLockTable().value()));	
        }
        if (this.getAxisValues() != null)
        {
            for (AxisValue value : this.getAxisValues())
            {
                value.writeContent(writer);
            }
        }           
        
        if (this.getChildren() != null) {
            for (IMapInfo w : this.getChildren()) {
                w.writeContent(writer,ctx);
            }
        }
    	
        // getTupleRef never returns null, so this size check is enough, and the wrapper element
        // appears only when at least one tuple exists.
        if (this.getTupleRef().size() > 0)
        {
            writer.writeStartElement( "m", "virtualTuples", "http://mapping.word.org/2012/mapping");
            for (VirtualTuple tuple : this.getTupleRef())
            {
                tuple.writeContent(writer);
            }
            writer.writeEndElement();
        }

        if (this.rowModel != null)
        {
            this.rowModel.writeContent(writer);
        }
        
        writer.writeEndElement();
	}
    
    /**
     * Null here means Inherited, both for getMandatory and for writeContent, which omits the
     * attribute.
     */
    private MandatoryType mandatory;

    /**
     * 必填设置
     */
    @JsonIgnore
    @JSONField(serialize=false)
    public MandatoryType getMandatory(){
        return mandatory == null ? MandatoryType.Inherited : mandatory;
    }
    
    /**
     * 获取有效的必填设置
     * @return
     */
    @JsonIgnore
    @JSONField(serialize=false)
    public MandatoryType getEffectivemandatory() {
        // An explicit setting is returned unchanged. Inherited is resolved through the owner
        // document's section lock: Required gives True, while Inherited, Optional and any other
        // value give Optional. For example, a section left as Inherited in a document whose lock
        // is Required reports True. The owner document must exist whenever this section's own
        // setting is Inherited.
        switch(this.getMandatory()) {
            case Inherited:
                switch (this.getOwnerDocument().getLockSection()) {
                    case Inherited:
                    case Optional:
                        return MandatoryType.Optional;
                    case Required:
                        return MandatoryType.True;
                    default:
                        return MandatoryType.Optional;
                }
            default:
                return this.mandatory; //直接返回选项
        }
    }
    
    public boolean isCheckMandatory(boolean isUserType) {
    	// Checks apply when the effective value is True or Warn; Optional and any other value give
    	// false.
    	MandatoryType type=this.getEffectivemandatory();
    	if(type==MandatoryType.True || type==MandatoryType.Warn){
    		return true;
    	}else{
    		return false;
    	}
    }

    public void setMandatory(MandatoryType _mandatory) { 
        this.mandatory = _mandatory;
    }

    private UsageType usage;

    public UsageType getUsage()
    {
        // A null usage reads as Default, and writeContent skips both null and Default.
        return usage == null ? UsageType.Default : usage;
    }

    static final Logger            logger3          =Logger.getLogger(MapSection.class);
    
    /**
     * 作用控制
     */
    private String applicableCtrl;
    
    @Override
    public String getApplicableCtrl() {
    	return this.applicableCtrl;
    }
    
    @Override
    public void setApplicableCtrl(String xpath) {
    	this.applicableCtrl=xpath;
    }  
    
    

    /**
     * 是否为监管区域
     */
    private boolean isSupervision;
    
    private boolean annotation;
    
    /**
     * 是否为注释区域
     * @return
     */
    public boolean isAnnotation() {
        return annotation;
        }

    /**
     *应用于区域的规则控制标签的XPath
     */
    private String applicableCtrlXPath;

    /**
     * Never returns null through the getter, which maps null to None; writeContent writes the
     * status only when it is not None.
     */
    private SectionStatus sectionStatus  =SectionStatus.None; // 区域状态

    public SectionStatus getSectionStatus()
    {
        return sectionStatus == null ? SectionStatus.None : sectionStatus;
    }

    public void setSectionStatus(SectionStatus value)
    {
        sectionStatus = value;
    }

    /**
     * Carries the row model used to extend rows. supportExtendRow treats a non-null value here as
     * enough, and syncFrom replaces it with a clone when the source's model differs.
     */
    private RowModel rowModel;

    @Override
    public RowModel getRowModel()
    {
        return this.rowModel;
    }

    @Override
    public void setRowModel(RowModel value)
    {
        this.rowModel = value;
    }    

    private String activeContentRegion;

    /**
     *激活内容区域
     * @return
     */
    @Override
    public String getActiveContentRegion()
    {
        return activeContentRegion;
    }

    @Override
    public void setActiveContentRegion(String value)
    {
        activeContentRegion = value;
    }
    
    /**
     * Copied by syncFrom both under the HelpId flag and under the Mapping flag; either copy marks
     * the sync as changed when the value differs.
     */
    private String helpId;
    /**
     * 制表帮助Id
     */
    @Override
    public String getHelpId() {
        return helpId;
    }

    public void setHelpId(String value) {
        this.helpId = value;
    }
    private String versionUpgradeDescription;
    
    private String editSection;

    /**
     * Interning the attribute name makes the == comparisons with string literals below work,
     * because Java literals are interned. One try block covers the whole attribute loop, so a
     * NumberFormatException or DataModelException stops reading the remaining attributes. Reading
     * still continues with the primary-section registration and the child elements.
     */
    @Override
    void parseXml(XdmNode node) {
        try {
            for (Node item : node.getAttributes()) {
                XdmAttribute attr = (XdmAttribute) item;
                String attrName = attr.getLocalName().intern();
                String attrValue = attr.getInnerText();

                if (attrName == "xlName") {
                    this.name = attrValue;
                } else if (attrName == "title") {
                	this.setTitle(attrValue);
                } else if (attrName == "extended") {
                    this.extended = XmlBoolean.valueOf(attrValue.trim());
                } else if (attrName == "disclosureRule") {

                } else if (attrName == "ignorePeriod") {
                    this.ignorePeriod = "true".equals(attrValue);
                } else if (attrName == "convertRule") {

                } else if (attrName == "filingRule") {

                } else if (attrName == "isSupervision") {

                } else if (attrName == "applicableCtrl") {
                    this.applicableCtrl = attrValue;
                } else if (attrName == "applicableCtrlXPath") {
                } else if (attrName == "convertSummaryRule") {

                    this.convertSummaryRule = ConvertType.valueOf(attrValue);
                } else if (attrName == "convertText") {
                    this.convertText = attrValue;
                } else if (attrName == "isAnnotation") {
                    this.annotation = XmlBoolean.valueOf(attrValue);
                }  
                
                else if (attrName == "summaryGuid") {
                    this.summaryGuid = attrValue;
                } else if (attrName == "version") {
                    // version and versionTime can come in either order, so each branch creates the
                    // Version object if the other has not already done so.
                    if (this._Version == null) {
                        this._Version = new Version();
                    }
                    this._Version.version = attrValue;
                } else if (attrName == "versionUpgradeDescription") {

                } else if (attrName == "ignoreVersions") {
                    this.setIgnoreVersions(attrValue);
                }

                else if (attrName == "versionTime") {
                    if (this._Version == null) {
                        this._Version = new Version();
                    }
                    this._Version.time = attrValue;
                } else if (attrName == "helpId") {
                    this.helpId = attrValue;

                }  else if (attrName == "mandatory") {
                    this.mandatory = MandatoryType.tryParse(attrValue);
                } 

                else if (attrName == "removed" || attrName == "status") {
                    this.sectionStatus =  SectionStatus.valueOf(Integer.valueOf(attrValue));
                } else if (attrName == "sectionFormat" || attrName == "dynamicFormat" || attrName == "editSection") {

                } else if (attrName == "primarySection") {
                    this.primarySection = attrValue;
                } else if (attrName == "optionText") {
                    this.optionText = attrValue;
                } else if (attrName == "activeContentOption") {
                    this.activeContentOption = attrValue;
                } else if (attrName == "optionGroupTitle") {
                    this.optionGroupTitle = attrValue;
                } else if (attrName == "optionTargetConcept") {
                    this.optionTargetConcept = attrValue;
                } else if (attrName == "optionTargetConceptValue") {
                    this.optionTargetConceptValue = attrValue;
                } else if (attrName == "matrix") {
                    this.matrix = XmlBoolean.valueOf(attrValue);
                } else if (attrName == "matrixTablePrefix") {
                    this.matrixTablePrefix = attrValue;
                } else if (attrName == "noCustom") {
                    // "true" in any letter case sets only the NoCustom bit, while only the exact
                    // lowercase "false" clears all bits. Any other non-empty value is parsed as an
                    // integer and taken as the whole bit set; if the parse fails, the previous
                    // value stays.
                    if("true".equalsIgnoreCase(attrValue)){
                        this.noCustom = SectionCustomType.NoCustom.value();
                    }
                    else if("false".equals(attrValue)){
                        this.noCustom = SectionCustomType.None.value();
                    }
                    else if(!StringUtils.isEmpty(attrValue)){
                    	MutableInt r=new MutableInt();
                        if(Int32.tryParse(attrValue,r)){
                            try {
                                this.noCustom = r.intValue();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (attrName == "relatedReportTypes") {
                    this.relatedReportTypes = attrValue;
                } 
                
                else if (attrName == "usage") {
                    this.usage = UsageType.parse(attrValue);
                } 
                
                else if (attrName == "isPrimary") {
                    this.isPrimary = XmlBoolean.valueOf(attrValue);
                } else if (attrName == "helpText") {
                    this.helpText = attrValue;
                } 
                
                else if (attrName == "rules") {
                    this.rules = attrValue;
                } 
                
                else if (attrName == "highlight") {
                    this.highlight = XmlBoolean.valueOf(attrValue);
                }
                
                else if (attrName =="special"){
                    // Integer.valueOf throws NumberFormatException on non-numeric text, which the
                    // outer catch handles by ending the attribute loop.
                    this.special=Integer.valueOf(attrValue);
                }
               
                else if (attrName == "keyAction") {
                    this.keyAction = KeyActionType.valueOf(Int32.parse(attrValue,0));
                }                
                else if (attrName == "keyCode") {
                    this.keyCode = attrValue;
                } 
                else if (attrName == "keyActionTitle") {
                    this.keyActionTitle = attrValue;
                }
                else if (attrName == "otherKeyActions") {
                    this.otherKeyActionsRaw = attrValue;
                }                
                else if(attrName=="tagAction"){
                	// A bad tagAction is logged with the section name and falls back to Inherited.
                	// The isAllowNormalRow and lockTable branches below also log failures, but
                	// they keep whatever value was there before.
                	try {
						this.setTaggingAction(TaggingModeAction.parse(attrValue));
					} catch (Throwable e) {
						this.setTaggingAction(TaggingModeAction.Inherited);
						logger3.error("load tagAction:" + attrValue+"@" + this.getName(), e);
					}
                }
                else if("isAllowNormalRow".equals(attrName)){
                	try {
                        this.setAllowNormalRow(ChoiceType.valueOf(Int32.parse(attrValue,0)));
                       } catch (Throwable e) {
                           
                           logger3.error("load isAllowNormalRow:" + attrValue+"@" + this.getName(), e);
                       }

                    } else if("mergeDisplayOptionTag".equals(attrName)) {
                    this.mergeDisplayOptionTag=attrValue;

                }
            	else if("lockTable".equals(attrName)){
                	try {
                        this.setLockTable(TableLockType.parse(attrValue));
                       } catch (Throwable e) {
                           logger3.error("load lockTable:" + attrValue+"@" + this.getName(), e);
                       }

                    }
            	else if ("axisType".equals(attrName)) {
                    this.setAxisType(AxisType.tryParse(attrValue));
                } else {// 未处理的属性
                    this.addUnhandledAttribute(attr);
                }


            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        catch (DataModelException e) {
            e.printStackTrace();
        }
        // Runs after the loop, so the name is already known whatever order the attributes came in.
        // The owner document records this section as an option of its primary section.
        if(!StringUtils.isEmpty(this.getPrimarySection()) && this.getOwnerDocument()!=null) {
        	this.getOwnerDocument().addSelectOption(this.getPrimarySection(), this.getName());
        }
        
        XdmNode xmlNode = (XdmNode) node.getFirstChild();
        while (xmlNode != null) {
            // 2: element node
            if (xmlNode.getNodeNature() == 2) {
                String elementName = xmlNode.getLocalName();
                if("virtualTuples".equals(elementName)){
                	 // Only element children of virtualTuples become tuples, so text and
                	 // whitespace between them are skipped. Each one is added through getTupleRef,
                	 // which also creates the list.
                	 XdmNode element = (XdmNode) xmlNode.getFirstChild();
                     while (element != null) {
                         if (element.isElement()) {
                             VirtualTuple tuple = new VirtualTuple();
                             tuple.readAttributes((XdmElement) element);
                             this.getTupleRef().add(tuple);
                         }
                         element = (XdmNode) element.getNextSibling();
                     }
                } else if("rowModel".equals(elementName)){
                    RowModel v = new RowModel();
                    v.load((XdmElement) xmlNode);
                    this.rowModel = v;
                }
                
                else if("axisValue".equals(elementName)){
                    AxisValue v = new AxisValue();
                    v.readAttributes((XdmElement) xmlNode);
                    this.addAxisValue(v);
                }                
                else {
                    // Every other element is built into a MapInfo by the owner document and
                    // appended only when the result is non-null, so element names the document
                    // does not recognise are dropped. This step needs a non-null owner document.
                    MapInfo mapInfo = this.getOwnerDocument().createMapInfo((XdmElement) xmlNode);
                    if(mapInfo != null) {
                       this.appendChild(mapInfo);
                    }
                }
            }
            xmlNode = (XdmNode) xmlNode.getNextSibling();
        }
    }

    /**
     * Creates the list lazily, so this getter never returns null for a section. The null checks
     * elsewhere in this class matter for other IMapInfo types.
     */
    @Override
    public List<IMapInfo> getChildren() {
        if(this.children == null){
            this.children = new ArrayList<IMapInfo>();
        }
        return this.children;
    }

    public void Install() {    }
    public void UpdateProperties() {   }

    public void UnInstall() {       
    }
    
    /**
     * hashCode depends on the name, and equals uses identity only. Two distinct sections with the
     * same name therefore stay separate keys in hashed collections. The name must be non-null and
     * must not change while the section sits in such a collection.
     */
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
    	if(obj == this){
            return true;
    	}
        return false;
    }

    /**
     * Returns true when source is newer than target. A null source is never newer, and a null
     * target is always older. Version strings are compared as doubles, with unparseable text
     * counting as 0.0, so "1.2" beats "1.10" because 1.2 > 1.1. Only equal versions fall through
     * to comparing the times.
     */
    public boolean CompareVersion(Version source, Version target) {
        if (source == null)
            return false;
        if (target == null)
            return true;

        if (parseVersion(source.version) > parseVersion(target.version))
            return true;
        if (parseVersion(source.version) < parseVersion(target.version))
            return false;

        return isVersionGreater(source.time,target.time);
    }

    /**
     * The times are compared as integers, so "20" beats "15", and equal times give false. A
     * missing or non-integer time on either side makes the catch return true.
     */
    private boolean isVersionGreater(String sourceTime, String targetTime) {
        try{
            if(Integer.valueOf(sourceTime)>Integer.valueOf(targetTime)){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            return true;
        }
    }
    private double parseVersion(String version)     {
        try
        {
            return Double.valueOf(version);
        }
        catch (Exception e)
        {
            return 0.0;
        }
    }

    @Override
    public boolean syncFrom(IMapInfo from, SyncType syncType, boolean checkChanged) {
        // The superclass sync runs first, even when the source turns out not to be a MapSection,
        // in which case the result is false.
        super.syncFrom(from, syncType, checkChanged);
        MapSection section = from instanceof MapSection ? (MapSection) from : null;
        if (section == null) {
            return false;
        }
        boolean changed = false;
        // Mandatory is copied on every sync, whatever the sync type, and does not count as a
        // change.
        this.setMandatory(section.getMandatory());
        // The cache becomes true if the source has a complex rule or this section had already
        // cached true; otherwise it becomes false. Since it is no longer null afterwards,
        // hasComplexRule on this section returns this value without computing its own.
        complexRuleCache = section.hasComplexRule() || complexRuleCache != null && complexRuleCache;
        // Only an unset cache is filled. Asking the source also fills the source's own cache; a
        // null answer leaves this one unset.
        if (dateItemCache == null) {
            Boolean containsDate = section.containsDateItem();
            if (containsDate != null) {
                dateItemCache = containsDate;
            }
        }
        if (section.hasTotalCell()) {
            this.setTotalCell(section.hasTotalCell());
        }
        if (syncType.contains(SyncType.HelpId)) {
            if (!StringUtils.equals(this.helpId, section.helpId)) {
                this.helpId = section.helpId;
                changed = true;
            }
            // helpText is copied along with helpId under the HelpId flag, but a difference in it
            // alone does not mark the sync as changed.
            this.helpText = section.helpText;
        }
        if (syncType.contains(SyncType.Mapping)) {
            // The tagging action, bit set, merge tag and ignorePeriod are copied without affecting
            // the change result.
            this.setTaggingAction(section.getTaggingAction());
            this.noCustom = section.noCustom;
            this.mergeDisplayOptionTag = section.mergeDisplayOptionTag;
            if (this.ignorePeriod != section.isIgnorePeriod()) {
                this.ignorePeriod = section.isIgnorePeriod();
            }
            if (!StringUtils.equals(this.getTitle(), section.getTitle())) {
                this.setTitle(section.title);
                changed = true;
            }
            if (this.isSupervision != section.isSupervision) {
                this.isSupervision = section.isSupervision;
                changed = true;
            }
            if (!StringUtils.equals(this.applicableCtrl, section.applicableCtrl)) {
                this.applicableCtrl = section.applicableCtrl;
                changed = true;
            }
            if (!StringUtils.equals(this.applicableCtrlXPath, section.applicableCtrlXPath)) {
                this.applicableCtrlXPath = section.applicableCtrlXPath;
                changed = true;
            }
            if (this.convertSummaryRule != section.convertSummaryRule) {
                this.convertSummaryRule = section.convertSummaryRule;
                changed = true;
            }
            if (!StringUtils.equals(this.convertText, section.convertText)) {
                this.convertText = section.convertText;
                changed = true;
            }
            if (this.annotation != section.annotation) {
                this.annotation = section.annotation;
                changed = true;
            }
            if (this.getLockTable() != section.getLockTable()) {
                this.setLockTable(section.getLockTable());
                changed = true;
            }
            if (!StringUtils.equals(this.helpId, section.helpId)) {
                this.helpId = section.helpId;
                changed = true;
            }
            if (!this.getSummaryGuid().equals(section.getSummaryGuid())) {
                this.setSummaryGuid(section.getSummaryGuid());
                changed = true;
            }
            if (this.matrix != section.matrix) {
                this.matrix = section.matrix;
                changed = true;
            }
            if (!StringUtils.equals(this.matrixTablePrefix, section.matrixTablePrefix)) {
                this.matrixTablePrefix = section.matrixTablePrefix;
                changed = true;
            }
            // A differing model is replaced by a clone of the source's model, or by null when the
            // source has none, so the two sections never share one RowModel.
            if (!rowModelEquals(section)) {
                this.rowModel = null;
                if (section != null && section.getRowModel() != null) {
                    this.rowModel = section.getRowModel().clone();
                }
                changed = true;
            }
            if (!StringUtils.equals(this.getPrimarySection(), section.getPrimarySection())) {
                this.primarySection = section.getPrimarySection();
                changed = true;
            }
            if (!StringUtils.equals(this.getOptionText(), section.getOptionText())) {
                this.optionText = section.getOptionText();
                changed = true;
            }
            if (!StringUtils.equals(this.getOptionGroupTitle(), section.getOptionGroupTitle())) {
                this.optionGroupTitle = section.getOptionGroupTitle();
                changed = true;
            }
            if (!StringUtils.equals(this.getOptionTargetConcept(), section.getOptionTargetConcept())) {
                this.optionTargetConcept = section.getOptionTargetConcept();
                changed = true;
            }
            if (!StringUtils.equals(this.optionTargetConceptValue, section.optionTargetConceptValue)) {
                this.optionTargetConceptValue = section.optionTargetConceptValue;
                changed = true;
            }
            // A differing tuple list is rebuilt as clones of the source's tuples. Adding them
            // through getTupleRef re-parents them to this section on the next read.
            if (!tupleRefEquals(section)) {
                changed = true;
                this.getTupleRef().clear();
                if (section.getTupleRef().size() > 0) {
                    for (VirtualTuple tuple : section.getTupleRef()) {
                        this.getTupleRef().add(tuple.clone());
                    }
                }
            }
            if (!StringUtils.equals(this.rules, section.rules)) {
                this.rules = section.rules;
                changed = true;
            }
            if (this.keyAction != section.keyAction) {
                this.keyAction = section.keyAction;
                changed = true;
            }
            if (!StringUtils.equals(this.keyCode, section.keyCode)) {
                this.keyCode = section.keyCode;
                changed = true;
            }
            if (!StringUtils.equals(this.keyActionTitle, section.keyActionTitle)) {
                this.keyActionTitle = section.keyActionTitle;
                changed = true;
            }
            if (!StringUtils.equals(this.otherKeyActionsRaw, section.otherKeyActionsRaw)) {
                this.otherKeyActionsRaw = section.otherKeyActionsRaw;
                // Clearing the parsed cache makes getOtherActions parse the new raw string on its
                // next call.
                this.otherActionsCache = null;
                changed = true;
            }
            if (!StringUtils.equals(this.getConcept(), section.getConcept())) {
                this.setConcept(section.getConcept());
                changed = true;
            }
            if (!StringUtils.equals(this.getPeriodRef(), section.getPeriodRef())) {
                this.setPeriodRef(section.getPeriodRef());
                changed = true;
            }
            // These settings are copied unconditionally and are not counted as changes. The
            // repeatable copy uses the RepeatType overload, so a Default source value removes this
            // section's repeatable attribute.
            this.setHighlight(section.isHighlight());
            this.setSpecial(section.getSpecial());
            this.setCountConcept(section.getCountConcept());
            this.setTupleConcept(section.getTupleConcept());
            this.setRepeatable(section.getRepeatable());
            this.setAllowNormalRow(section.getAllowNormalRow());
            this.setAxisType(section.getAxisType());
            // Differing axis values are replaced with clones of the source's values, one by one
            // through addAxisValue.
            if (!isSameAxisValues(section)) {
                changed = true;
                this.getAxisValues = null;
                if (section.getAxisValues() != null) {
                    for (AxisValue value : section.getAxisValues()) {
                        this.addAxisValue(value.clone());
                    }
                }
            }
        }
        if (syncType.isSyncChildren()) {
            // syncChildrenFrom is the left operand so it always runs, even when changed is already
            // true.
            changed = syncChildrenFrom(from.getChildren(), syncType, checkChanged) || changed;
        }
        return changed;
    }

    /**
     * Two null lists are equal, and one null list against a non-null one, even an empty one, is
     * not. Otherwise the lists must have the same size, and each tuple here must have some
     * IsEquals match in the other list. The fields are read directly, so getTupleRef's lazy
     * creation does not change the outcome.
     */
    private boolean tupleRefEquals(MapSection section) {
        if (this.tupleRef == null && section.tupleRef == null) {
            return true;
        }
        if (this.tupleRef != null && section.tupleRef != null) {
            if (this.tupleRef.size() == section.tupleRef.size()) {
                for (VirtualTuple tuple : this.tupleRef) {
                    boolean found = false;
                    for (VirtualTuple other : section.tupleRef) {
                        if (tuple.IsEquals(other)) {
                            found = true;
                        }
                    }
                    if (!found) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Equal when both models are null, or when both exist and IsEquals says they match; one null
     * and one non-null is a difference.
     */
    private boolean rowModelEquals(MapSection section) {
        if (this.getRowModel() == null && section.getRowModel() == null) {
            return true;
        }
        if (this.getRowModel() != null && section.getRowModel() != null) {
            return this.rowModel.IsEquals(section.rowModel);
        }
        return false;
    }

    public boolean isPrimary;

    /**
     * Written by writeContent only when non-empty and read back from the relatedReportTypes
     * attribute.
     */
    private String relatedReportTypes;
    
    public String getRelatedReportTypes(){
        return this.relatedReportTypes;
    }
    
    public void setRelatedReportTypes(String v){
        this.relatedReportTypes=v;
    }
    
    /**
     *  设置页（与该数据表发生同步关系的页id集合）
     */
    private ArrayList<String> syncPages=null;
    
    public ArrayList<String> getSyncPages(){
        return this.syncPages;
    }
    
    /**
     * Creates the list on the first call. Later calls skip ids already present, so each page id
     * appears once, in the order first added.
     */
    public void addSyncPage(String pageId){
        if(this.syncPages == null){
            this.syncPages = new ArrayList<String>();
        }
        else if(this.syncPages.contains(pageId)){
            return;
        }
        this.syncPages.add(pageId);
    }
    /**
     * 区域内容描述
     */
    private String helpText;

    @Override
    public String getHelpText() {
        return this.helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }
    
    /**
     * 特殊区域标识
     */
    private int special=0;    
    
    public int getSpecial() {
    	return special;
    }
    
    public void setSpecial(int value) {
    	this.special=value;
    }

    /**
     * 标签重命名
     * 
     * @param map
     *            重命名对应的Map，包括旧tag名字和新的tag名字
     */
    @Override
    public void rename(Map<String, String> map) {
        // The primary-section id is replaced through the map. When the map has no entry for it, a
        // message goes to standard error and the old id stays. The option and region tags then go
        // through getNewTag, the applicableCtrl expression through renameApplicableCtrlCaption,
        // and finally the superclass renames its own fields.
        if (!StringUtils.isEmpty(this.getPrimarySection())) {
            // 替换内容控制标签ID
            String newTag = map.get(this.getPrimarySection());
            if (newTag != null) {
                this.setPrimarySection(newTag);
            } else
                System.err.print("rename tag primarySection not found: " + this.getPrimarySection());
        }

        if (!StringUtils.isEmpty(this.activeContentOption)) {
        	this.activeContentOption = getNewTag(map, this.activeContentOption, "rename activeContentOption:");
        }
        if (!StringUtils.isEmpty(this.activeContentRegion)) {
        	this.activeContentRegion = getNewTag(map, this.activeContentRegion, "rename activeContentRegion:");
        } 
        
        if(!StringUtils.isEmpty(this.applicableCtrl)) {
        	this.applicableCtrl=renameApplicableCtrlCaption(this.applicableCtrl, map);        	
        }

        super.rename(map);
    }


    /**
     * 固定规则
     */
    private String rules;
    
    public String getRules() {
    	return this.rules;
    }
    
    public void setRules(String v) {
    	this.rules=v;
    }

    @Override
    public boolean hasKeyAction(KeyActionType actionType)
    {
        // The stored key action is checked first and then each parsed secondary action; a null
        // argument always gives false.
        if (actionType != null)
        {
            if (this.keyAction == actionType)
            {
                return true;
            }

            for (DefaultKeyAction action : this.getOtherActions())
            {
                if (action.getKeyAction() == actionType)
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getKeyCode()
    {
        return this.keyCode;
    }

    @Override
    public void setKeyCode(String value)
    {
        this.keyCode = value;
    }

    @Override
    public KeyActionType getKeyAction()
    {
        // A null stored action reads as None, and writeContent skips both null and None.
        return this.keyAction ==  null ? KeyActionType.None : this.keyAction;
    }

    @Override
    public void setKeyAction(KeyActionType value)
    {
        this.keyAction = value;
    }

    @Override
    public String getKeyActionTitle()
    {
        return this.keyActionTitle;
    }

    @Override
    public void setKeyActionTitle(String value)
    {
        this.keyActionTitle = value;
    }
    
    /**
     * Parsed from otherKeyActionsRaw on the first getOtherActions call and reused afterwards. Both
     * setOtherActions and syncFrom clear it when the raw string changes.
     */
    private DefaultKeyAction[] otherActionsCache;
    @Override
    public DefaultKeyAction[] getOtherActions()
    {  
        if (this.otherActionsCache == null)
        {
            this.otherActionsCache = DefaultKeyAction.parse(this.otherKeyActionsRaw);
        }
        return this.otherActionsCache;
    }

    /**
     * Only the serialized form is stored, and the cache is cleared, so the next read parses the
     * array again from that string.
     */
    @Override
    public void setOtherActions(DefaultKeyAction[] value)
    {
    	this.otherKeyActionsRaw = DefaultKeyAction.toJsonString(value);
    	this.otherActionsCache = null;
    }
    
    /**
     * A section has no per-level key actions, so every level gives null.
     */
    @Override
    public IKeyAction getLevelValue(int level)
    {
        return null;
    }

    @JsonIgnore
    public String getSelectionKeyCheck(){
        return this.getUnhandlerAttribute("checkKey");
    }

    public void setSelectionKeyCheck(String str){
        this.setUnhandlerAttribute("checkKey", str);
    }
    
    
    private boolean containsDynamicOcc;

    public boolean isContainsDynamicOcc() {
		return containsDynamicOcc;
	}
	public void setContainsDynamicOcc(boolean containsDynamicOcc) {
		this.containsDynamicOcc = containsDynamicOcc;
	}
	
	/**
	 * Null until the first addDynamicItem call. Items are kept once each, by equals, in the order
	 * added.
	 */
	private List<MapItemType> dynamicOccValues;
	
	public List<MapItemType> getDynamicOccValues() {
		return dynamicOccValues;
	}
	public void addDynamicItem(MapItemType item) {
		if(this.dynamicOccValues==null) {
			this.dynamicOccValues=new ArrayList<MapItemType>();
		}
		if(!dynamicOccValues.contains(item)) {
			dynamicOccValues.add(item);
		}
	}
	/**
	 * A null list is ignored; otherwise each item goes through addDynamicItem, so duplicates are
	 * dropped.
	 */
	public void addDynamicItems(List<MapItemType> items) {
		if(items!=null) {
			for(MapItemType i:items) {
				this.addDynamicItem(i);
			}			
		}
	}
	public static void main(String args[]) {
		System.out.println(Integer.toHexString(-2));
		
	}
	
	public String getTupleConcept() {
	    return this.getUnhandlerAttribute("tupleConcept");	
	}
	
    public void setTupleConcept(String value) {
        setUnhandlerAttribute("tupleConcept",value);  
    }

    /**
     * Never null, because the setter maps null to Inherited.
     */
    private ChoiceType allowNormalRow = ChoiceType.Inherited;
	
	public ChoiceType getAllowNormalRow() {
		return this.allowNormalRow;
	}
	
    public void setAllowNormalRow(ChoiceType value) {
    	this.allowNormalRow=value==null?ChoiceType.Inherited:value;  
    }		
		
    public boolean isAllowNormalRow() {
    	// Resolution runs in three steps: this section's value, then the owner document's value,
    	// then True. For example, Inherited here with a document set to False gives false, and
    	// Inherited at both levels, or no document, gives true.
    	ChoiceType type=this.getAllowNormalRow();
    	if(type==ChoiceType.Inherited) {
    		type=getOwnerDocument()!=null?getOwnerDocument().getAllowNormalRow():ChoiceType.True;
    	}
    	if(type==ChoiceType.Inherited) {
    		type=ChoiceType.True;
    	}
    	return type==ChoiceType.True;
    }
    
    
    
    private RepeatableChapterInfo repeatableChapter;
    @JsonIgnore
    @JSONField(serialize=false)
    public RepeatableChapterInfo getRepeatableChapter() {
    	return this.repeatableChapter;
    }
    public void setRepeatableChapter(RepeatableChapterInfo v) {
    	this.repeatableChapter=v;
    }
    
    /**
     * 是否含有列分组
     * @return
     */
    private String columnGroup;
    @JsonIgnore
    @JSONField(serialize=false)
    public String hasColumnGroup() {
    	if(this.columnGroup==null) {
    		this.findColumnGroup(this);
    		if(columnGroup==null) {
    			this.columnGroup="";
    		}
    	}
    	return this.columnGroup;
    }
    
    /**
     * The return leaves only the current level; a key found in a deeper call does not stop the
     * caller's loop.
     */
    private void findColumnGroup(IMapInfo item){
        if (item.getChildren() != null)
        {
            for (IMapInfo child : item.getChildren())
            {
            	MapItemType itemType=child instanceof MapItemType? (MapItemType)child:null;
            	if(itemType!=null && StringUtils.isEmpty(itemType.getColGroupKey())==false) {
            		this.columnGroup=itemType.getColGroupKey();
            		return;
            	}
            	if (child.getChildren() != null)
            	{
            		findColumnGroup(child);
            	} 
            }
        }
    }
    
    private String rowGroup;
    @JsonIgnore
    @JSONField(serialize=false)
    public String hasRowGroup() {
    	if(this.rowGroup==null) {
    		this.findRowGroup(this);
    		if(rowGroup==null) {
    			this.rowGroup="";
    		}
    	}
    	return this.rowGroup;
    }
    
    private void findRowGroup(IMapInfo item){
        if (item.getChildren() != null)
        {
            for (IMapInfo child : item.getChildren())
            {
            	MapItemType itemType=child instanceof MapItemType? (MapItemType)child:null;
            	if(itemType!=null && StringUtils.isEmpty(itemType.getRowGroupKey())==false) {
            		this.rowGroup=itemType.getRowGroupKey();
            		return;
            	}
            	if (child.getChildren() != null)
            	{
            		findRowGroup(child);
            	} 
            }
        }
    }
    
    
    @JsonIgnore
    @JSONField(serialize=false)
    public RepeatType getRepeatable(){
        // Reads the same repeatable attribute as isRepeatable, as an integer, and passes it
        // through Int32.parse with 0 as the second argument.
        return RepeatType.valueOf(Int32.parse(this.getUnhandlerAttribute("repeatable"),0));
    }

    /**
     * Null and Default both remove the attribute; any other value is stored as its integer.
     */
    public void setRepeatable(RepeatType value) {
        if(value != null && value != RepeatType.Default){
            setUnhandlerAttribute("repeatable",Integer.toString(value.value()));
        }
        else {
            setUnhandlerAttribute("repeatable",null);
        }
    }
    
    //区域可以通过部分属性配置为虚拟元祖
    private MapTuple tuple;
	public ITuple asTuple() {
		// Built only when a tuple concept is set, and then kept. The view shares this section's
		// name, parent and child objects, but it holds its own list, so children added or removed
		// later are not reflected in it. It returns null while no tuple concept is set.
		if(this.tuple==null && StringUtils.isEmpty(this.getTupleConcept())==false) {
			this.tuple=new MapTuple(this.getOwnerDocument());
			tuple.setConcept(this.getTupleConcept());
			tuple.name=this.name;
			tuple.setParent(this.getParent());
			
			tuple.children=new ArrayList<IMapInfo>();
			if(this.getChildren()!=null) {
				for(IMapInfo child:this.getChildren()) {
					tuple.children.add(child);
				}
			}
			
		}
		return this.tuple;
	}	
	
	
	
	/**
	 * Null reads as Inherited, and syncFrom compares and copies this value through the getter.
	 */
	private TableLockType lockTable;
    @JsonIgnore
    @JSONField(serialize=false)
	public TableLockType getLockTable() {
    	return this.lockTable==null?TableLockType.Inherited:this.lockTable;
	}
    public void setLockTable(TableLockType lock) {
    	this.lockTable=lock;
    }
    @JsonIgnore
    @JSONField(serialize=false)
    public boolean isLockTable(boolean lockedTmplContent) {
    	// Inherited is resolved through the owner document, or as Unlock when there is none, and
    	// only Locked counts as locking the table.
    	TableLockType type=getLockTable();
    	if(type==TableLockType.Inherited) {
    		type=getOwnerDocument()!=null?getOwnerDocument().getTableLockType():TableLockType.Unlock;
    	}
    	if(type==TableLockType.Locked) {
    		return true;//锁定表格内容
    	}
    	return false;
    }
    
    @JsonIgnore
    @JSONField(serialize=false)
    public boolean isLockTableRow() {
    	// Locked and LockRow both lock rows. For example, a section left as Inherited in a
    	// document set to LockRow has locked rows but neither locked columns nor a locked table.
    	TableLockType type=getLockTable();
    	if(type==TableLockType.Inherited) {
    		type=getOwnerDocument()!=null?getOwnerDocument().getTableLockType():TableLockType.Unlock;
    	}
    	if(type==TableLockType.Locked || type==TableLockType.LockRow) {
    		return true;
    	}
    	return false;
    }

    @JsonIgnore
    @JSONField(serialize=false)
    public boolean isLockTableCol() {
        // Locked and LockColumn both lock columns, with the same Inherited resolution as the row
        // check.
        TableLockType type=getLockTable();
        if(type==TableLockType.Inherited) {
            type=getOwnerDocument()!=null?getOwnerDocument().getTableLockType():TableLockType.Unlock;
        }
        if(type==TableLockType.Locked ||  type==TableLockType.LockColumn) {
            return true;
        }
        return false;
    }
    /**
     * Adds only this section's own concept, not its children's, and skips a null concept.
     */
    @Override
    public void collectConcepts(Set<String> cols) {
    	String concept=this.getConcept();
    	if(concept!=null) {
    		cols.add(concept);
    	}
    }
    
    private Boolean serialConceptsCache;
    public boolean containsSerialConcepts() {
    	// Computed once through the overload with a null argument and then reused.
    	if(serialConceptsCache==null) {
    		serialConceptsCache=this.containsSerialConcepts(null);
    	}
    	return serialConceptsCache!=null?serialConceptsCache.booleanValue():false;
    }
    
    
    private AxisType axisType=AxisType.Inherited;
	public AxisType getAxisType() {
		return axisType;
		
	}
	public void setAxisType(AxisType value) {
		this.axisType=value==null?AxisType.Inherited:value;
	}

	public AxisType getEffectiveAxisType() {
    	// An explicit axis type is returned unchanged. Inherited takes the owner document's axis
    	// type, and if that is also Inherited, the result is XYAxis. This needs an owner document
    	// whenever the section's own value is Inherited.
    	switch(getAxisType()) {
    		case Inherited:
    			AxisType axisType=this.getOwnerDocument().getAxisType();
    			switch(axisType) {
    				case Inherited:
    					return AxisType.XYAxis;
    				default:
    					return axisType;
    			}
    		default:
    			return this.getAxisType();
    	}
    }

	
    /**
     * True only for Column or Placeholder after resolution; isSemiTagging applies the same test.
     */
    public boolean isTaggingRequired() {
    	AxisType type=this.getEffectiveAxisType();
    	return type==AxisType.Column || type==AxisType.Placeholder;
    }

	
    private Boolean extendRowCache;
    /**
     * True when the section has its own row model, or when any direct child that is an
     * IExtendRegion has one. Grandchildren are not checked, and the answer is cached.
     */
    public boolean supportExtendRow() {
    	if(extendRowCache==null) {
    		extendRowCache=false;
	        if(this.getRowModel()==null) {
	        	for(IMapInfo child:this.getChildren()) {
	        		if(child instanceof IExtendRegion &&  ((IExtendRegion)child).getRowModel()!=null) {
	        			extendRowCache=true;
	        			break;
	        		}
	        	}        	
	        }
	        else {
	        	extendRowCache = true;
	        }
        } 
        
        return extendRowCache;
    }
    
    private Boolean tupleRowCache;
    /**
     * Looks at direct children and one level down inside IExtendRegion children; the first
     * MapTuple found ends both loops, and the answer is cached.
     */
    public boolean containsTupleRow() {
    	if(tupleRowCache==null) {
    		tupleRowCache=false;
	        for(IMapInfo item:this.getChildren()) {
	        	if(item instanceof MapTuple) {
	        		tupleRowCache=true;
	        		break;
	        	}else if(item instanceof IExtendRegion) {
	        		for(IMapInfo childitem:item.getChildren()) {
	        			if(childitem instanceof MapTuple) {
	        				tupleRowCache=true;
	        				break;
	        			}
	        		}
	        		if(tupleRowCache) {
	        			break;
	        		}
	        	}
	        }  
    	}
    	return tupleRowCache;
    }
    
    
    @JsonIgnore
    @JSONField(serialize=false)
    public boolean isSemiTagging() {
    	AxisType type=getEffectiveAxisType();
    	return type==AxisType.Column || type==AxisType.Placeholder;
    }
    
    
    private Map<Integer,MapLogicTable> mapTables;
    @JsonIgnore
    @JSONField(serialize=false)
    public Map<Integer,MapLogicTable> getMapTables(){
        // Built once by a MapLogicSection over this section, so later structural changes are not
        // reflected in the returned map.
        if(mapTables==null){
            MapLogicSection section = new MapLogicSection(this,null,null,false,false);
            mapTables = section.getLogicTables();
        }
        return mapTables;
    }
    
    
    
    /**
     * Only direct children are checked for a MapRegion.
     */
    public boolean containsRegion() {
    	
        for(IMapInfo item:this.getChildren()) {
        	if(item instanceof MapRegion){
        		return true;
        	}
        }
        return false;
    }
	/**
	 * Tries the key codes in priority order: RepeatableBookmark, then BookmarkEnd, then
	 * BookmarkStart. The last one is returned even if it is empty or null.
	 */
	public String getRepeatableBookmark() {
		String bm=this.getKeyCode(KeyActionType.RepeatableBookmark);
		if(StringUtils.isEmpty(bm)==false) {
			return bm;
		}
		 bm=this.getKeyCode(KeyActionType.BookmarkEnd);
		if(StringUtils.isEmpty(bm)==false) {
			return bm;
		}
		return this.getKeyCode(KeyActionType.BookmarkStart);
	}
	
	 public String getRepeatCount() {
        return this.getUnhandlerAttribute("repeatCount");
    }
	
    private Boolean rowGroupCache;
    public boolean containsRowGroup() {
    	// Computed once through the superclass with a null argument and then reused.
    	if(rowGroupCache==null) {
        	rowGroupCache=super.containsRowGroup(null);
    	}
		return rowGroupCache!=null?rowGroupCache.booleanValue():false;
    }
    
    private Boolean dateItemCache;
    /**
     * The Boolean can be null when the superclass gives null, in which case it is asked again on
     * the next call; syncFrom also fills it from the source.
     */
    public Boolean containsDateItem() {
    	if(dateItemCache==null) {
    		dateItemCache=super.containsDateItem(false);
    	}
    	return dateItemCache;
    }

    public String getTuplePickName() {
        return this.getUnhandlerAttribute("tuplePickName");
    }

    public void setTuplePickName(String pickName) {
        setUnhandlerAttribute("tuplePickName",pickName);
    }
    
    public boolean isControlRequired() {
    	// A control is needed when the section repeats as a Section, or when either an option
    	// target concept or an option group title is set.
    	if(this.getRepeatable()!=RepeatType.Section &&
    			StringUtils.isEmpty(this.getOptionTargetConcept()) && 
    			StringUtils.isEmpty(this.getOptionGroupTitle())
    			) {
    		return false;
    	}
    	else {
    		return true;
    	}
    }    
    
    
    
    private Boolean complexRuleCache;
    
    @Override
    public boolean hasComplexRule() {
    	// syncFrom can set this cache before the first call, in which case the superclass is never
    	// asked.
    	if(complexRuleCache==null) {
    		complexRuleCache=super.hasComplexRule();
    	}
    	return complexRuleCache!=null?complexRuleCache.booleanValue():false;
    }
}
