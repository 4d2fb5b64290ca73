/*
 * Describes a range by start and end names, a range type, display text, a yes/no control group, a
 * value expression and a preset value. It is exchanged as JSON with capitalized keys through
 * Jackson annotations on the getters. parse accepts either |-separated JSON objects or one JSON
 * array and returns a list, or null when nothing can be read.
 */
package org.dalvibex.word.template.mapping;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.common.util.JSonHelper;
import org.dalvibex.word.report.LoggingService;

public class CRange {
    private String startName;
    private String endName;
    private CRangeType cType;
    private String displayText;
    private String yesNoControlGroup;
    private String valueExpression;

    private String prevalue;

    @JsonProperty(value = "StartName")
    public String getStartName() {
        return startName;
    }

    @JsonProperty(value = "EndName")
    public String getEndName() {
        return endName;
    }

    @JsonProperty(value = "CType")
    public CRangeType getCType() {
        return cType;
    }

    @JsonProperty(value = "DisplayText")
    public String getDisplayText() {
        return displayText;
    }

    @JsonProperty(value = "YesNoControlGroup")
    public String getYesNoControlGroup() {
        return yesNoControlGroup;
    }

    @JsonProperty(value = "ValueExpression")
    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

    public void setCType(CRangeType cType) {
        this.cType = cType;
    }

    public void setStartName(String startName) {
        this.startName = startName;
    }

    public void setEndName(String endName) {
        this.endName = endName;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setYesNoControlGroup(String yesNoControlGroup) {
        this.yesNoControlGroup = yesNoControlGroup;
    }

    public void setPrevalue(String prevalue) {
        this.prevalue = prevalue;
    }

    @JsonProperty(value = "Prevalue")
    public String getPrevalue() {
        return prevalue;
    }

    /**
     * Serialization goes through the common.util helper, while fromJsonString parses with the
     * utils helper's Jackson method.
     */
    public String toJsonString() {
        return JSonHelper.fromObject(this);
    }

    /**
     * Null or empty text returns null without parsing. Other text goes to Jackson, and its
     * exceptions reach the caller, which parse depends on.
     */
    public static CRange fromJsonString(String text) {
        if (!StringUtils.isEmpty(text)) {
            return (CRange) org.dalvibex.word.utils.JSonHelper.parseWithJackson(text, CRange.class);
        }

        return null;
    }
    public static String toJsonString(List<CRange> list) {
        if (list == null)
            return null;
        return JSonHelper.fromObject(list);
    }

    public static String toJsonString(CRange[] list) {
        if (list == null)
            return null;
        return JSonHelper.fromObject(list);
    }


    public static List<CRange> parse(String text) {
        if (StringUtils.isEmpty(text))
            return null;
        text = text.trim();
        // Each |-separated piece is parsed as one object, so "{...}|{...}" gives two ranges. If a
        // piece fails, the whole text is parsed once as a single object, appended, and the list is
        // returned immediately; if that also fails, the error is logged and the loop moves on.
        if (text.startsWith("{")) {
            String[] a = StringUtils.split(text, '|');
            List<CRange> c = new ArrayList<CRange>();
            for (String b : a) {
                try {
                    CRange r = fromJsonString(b);
                    c.add(r);
                } catch (Exception e) {
                    try {
                        CRange r = fromJsonString(text);
                        c.add(r);
                        return c;
                    } catch (Exception ex) {
                        LoggingService.Error(e + " 无效的JSON格式：" + b);
                    }
                }

            }
            // Input that yields no ranges returns null rather than an empty list.
            return c.size() == 0 ? null : c;
        } else if (text.startsWith("[")) {
            try {
                // The parsed CRanges object is itself the returned list, so a JSON array of
                // objects becomes the result directly. A parse error is logged, and null is
                // returned.
                return (CRanges) org.dalvibex.word.utils.JSonHelper.parseWithJackson(text, CRanges.class);

            } catch (Exception e) {
                LoggingService.Error(e + " 无效的JSON格式：" + text);
            }
        }
        return null;
    }
}
