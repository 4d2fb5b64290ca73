/*
 * Represents a variable in a formula. It is either bound to a mapping node or known only through
 * its RPN token. The name, the display text and the sample value all prefer the bound mapping and
 * fall back to the token. isLengthParam looks up the parent chain to tell whether the variable
 * feeds a length function.
 */
package org.dalvibex.word.template.mapping;

import net.gbicc.xbrl.core.ConceptType;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式中的变量项。
 *
 */
public class FormulaVar extends Expression {

    public FormulaVar(RpnToken rpnToken) {
        super(rpnToken);
    }

    public FormulaVar(IMapInfo mapInfo, RpnToken rpnToken) {
        super(rpnToken);
        this.mapInfo = mapInfo;
    }

    /**
     * With no bound mapping, the name comes from the token as qualifier + "." + value, or the
     * value alone when the qualifier is empty. A leading "$" is then dropped. For example,
     * qualifier "t" and value "x" give "t.x", and a value "$amt" with no qualifier gives "amt".
     * The result is "" with no mapping and no token, or when the token value is null.
     */
    public String getName() {
        if (this.mapInfo != null)
            return this.mapInfo.getName();

        if (this.getRpnToken() != null) {
            RpnToken token = this.getRpnToken();
            String itemName = token.getStrValue();
            if (itemName == null)
                return "";

            String alias = token.getQualifier();
            String result = StringUtils.isEmpty(alias) ? itemName : alias + "." + itemName;
            if (result.startsWith("$"))
                result = result.substring(1);

            return result;
        }
        return "";

    }

    /**
     * 引用的映射项。
     */
    private IMapInfo mapInfo;

    public IMapInfo getMapInfo() {
        return mapInfo;
    }

    public void setMapInfo(IMapInfo value) {
        mapInfo = value;
    }

    @Override
    public String toString() {
        if (this.mapInfo != null)
            return this.mapInfo.toString();
        return super.toString();
    }

    @Override
    public String getImageKey() {
        return "FormulaItem";
    }


    @Override
    public FormulaVar CloneNew() {
        // The clone shares the same mapping reference and drops the token. Its getName therefore
        // returns "" when the mapping is null.
        return new FormulaVar(mapInfo, null);
    }

    /**
     * 获取样例数据。
     */
    public String getSampleData() {
        // Date and date-time concepts give a fixed date string. Numeric concepts give "1". Any
        // other concept gives a quoted text literal. A mapping that is not a MapItemType, or that
        // has no concept, also gives "1".
        if (mapInfo != null) {
            MapItemType mit = null;
            if (mapInfo instanceof MapItemType)
                mit = (MapItemType) mapInfo;

            if (mit != null) {
                XbrlConcept concept = mit.getXbrlConcept();
                if (concept != null) {
                    // 如果是日期类型，则返回日期范例。
                    if (concept.isTypeOf(ConceptType.DateItem)
                            || concept.isTypeOf(ConceptType.DateTimeItem))
                        return "2013-12-31";

                    // 如果是数字类型，则返回 1 。
                    if (concept.isSimpleNumeric())
                        return "1";

                    // 默认返回字符串。
                    return "'TextAbc'";
                }
            }
        }

        return "1";
    }

    /**
     * 获取字符串表示形式。
     */
    public String toString(TaxonomySet dts) {
        // Non-MapInfo variables fall back to the raw token value.
        if (mapInfo instanceof MapInfo)
            return ((MapInfo) mapInfo).toString(dts);
        else
            return getRpnToken().strValue;
    }

    /**
     * Only the nearest FunctionCall ancestor is examined. For example, x in length(abs(x)) finds
     * abs first and gives false. A match is by alias "string-length" or "length", or by function
     * name "fn:string-length" or "length".
     */
    public boolean isLengthParam() {
        IExpression p = getParent();
        while (p != null) {
            if (p instanceof FunctionCall) {
                FunctionCall fun = (FunctionCall) p;
                if ("string-length".equals(fun.getAliasName()) || "length".equals(fun.getAliasName())
                        || "fn:string-length".equals(fun.getFunctionName()) || "length".equals(fun.getFunctionName())) {
                    return true;
                } else {
                    return false;
                }
            }
            p = p.getParent();
        }
        return false;
    }
}
