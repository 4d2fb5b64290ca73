/*
 * Data holder for one tag code. It keeps the raw code text, which the constructor takes and
 * toString returns, along with its kind, concept name, period index, key code, Word content
 * control, mapping info and resolved XBRL concept. It also keeps lists of actions, axis values and
 * formats. The constructor and the accessors for the raw code, the kind and the resolved concept
 * are package-private, so only classes in this package create a TagCode and set those values. The
 * three lists are created lazily on the first add.
 */
package org.dalvibex.meta.convert;

import java.util.ArrayList;
import java.util.List;

import net.gbicc.xbrl.core.XbrlConcept;

import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.template.mapping.IMapInfo;

/**
 * 标签Code对象模型
 */
public class TagCode {
    /**
     * Starts as None until setType assigns Item or Tuple.
     */
    private TagType type = TagType.None;
    private String concept;
    private Integer periodIndex;
    private String keyCode;
    private WdContentControl control;
    private IMapInfo info;
    private String code;
    /**
     * These three lists stay null until their first add call. After that, each keeps entries in
     * insertion order, duplicates included.
     */
    private List<String> actions;
    private List<String> axisValues;
    private List<String> formats;
    private XbrlConcept xbrlConcept;

    /**
     * Creates the list on the first call, so an object that never receives a format holds no list
     * at all.
     */
    public void addFormat(String fmt) {
        if (formats == null)
            formats = new ArrayList<>();
        formats.add(fmt);
    }
    public void addAxisValue(String av) {
        if (axisValues == null)
            axisValues = new ArrayList<>();
        axisValues.add(av);
    }

    String getCode() {
        return code;
    }

    XbrlConcept getXbrlConcept() {
        return xbrlConcept;
    }

    void setXbrlConcept(XbrlConcept xbrlConcept) {
        this.xbrlConcept = xbrlConcept;
    }

    public void addAction(String action) {
        if (actions == null)
            actions = new ArrayList<>();
        actions.add(action);
    }

    /**
     * Returns the live list, or null if addAction was never called. Callers must check for null
     * before iterating.
     */
    public List<String> getActions() {
        return actions;
    }

    /**
     * Package-private, so code outside this package cannot construct a TagCode.
     */
    TagCode(String code) {
        this.code = code;
    }

    /**
     * Returns the raw code text given to the constructor, which is null if null was passed.
     */
    @Override
    public String toString() {
        return code;
    }

    TagType getType() {
        return type;
    }

    void setType(TagType type) {
        this.type = type;
    }

    public String getConcept() {
        return concept;
    }

    public void setConcept(String concept) {
        this.concept = concept;
    }

    public Integer getPeriodIndex() {
        return periodIndex;
    }

    public void setPeriodIndex(Integer periodIndex) {
        this.periodIndex = periodIndex;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public WdContentControl getControl() {
        return control;
    }

    public void setControl(WdContentControl control) {
        this.control = control;
    }

    public IMapInfo getInfo() {
        return info;
    }

    public void setInfo(IMapInfo info) {
        this.info = info;
    }
}
