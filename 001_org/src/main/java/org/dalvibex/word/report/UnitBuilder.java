/*
 * Creates XBRL unit elements in an instance and reuses units that are already there. The
 * constructor indexes the existing units by UnitKey, which pairs a cached structural hash with
 * SEqual equality. Each public create method builds a Unit node and hands it to addUnit. addUnit
 * inserts the node after the last unit handled, gives it an id built from its measures and makes
 * that id unique. If a unit with the same structure already exists, addUnit removes the new node
 * and returns the existing unit's id. toPrefixedName turns measure QNames into prefixed text and
 * declares a namespace on the instance when none is bound.
 */
package org.dalvibex.word.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.api.UnitMeasures;
import net.gbicc.xbrl.core.Divide;
import net.gbicc.xbrl.core.Measure;
import net.gbicc.xbrl.core.Unit;
import net.gbicc.xbrl.core.UnitDenominator;
import net.gbicc.xbrl.core.UnitNumerator;
import net.gbicc.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class UnitBuilder {
    private IBuilder builder;
    private IReport report;
    /**
     * instance and document hold the same object; document is used for DOM insertion and namespace
     * declarations, instance for creating units.
     */
    private XbrlInstance instance;
    private XbrlInstance document;
    /**
     * Last unit node handled; new units are inserted right after it so they stay grouped; while
     * null, units are appended to the document instead.
     */
    private XdmNode currentNode;

    /**
     * Groups units whose keys compare equal, so a lookup yields the candidates for an SEqual
     * match.
     */
    private Map<UnitKey, List<Unit>> unitsByKey = new HashMap<UnitKey, List<Unit>>();

    class UnitKey {
        private Unit unit;
        /**
         * The hash is computed once, so a key reflects the unit as it was when the key was made.
         */
        private int hash;

        public UnitKey(Unit unit) {
            this.unit = unit;
            this.hash = unit.computeHashCode();
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object obj) {
            UnitKey other = null;
            if (obj instanceof UnitKey)
                other = (UnitKey) obj;
            if (other == null)
                return false;

            // The identity check avoids a full SEqual comparison when a unit is compared with
            // itself.
            if (other.unit == this.unit)
                return true;

            return this.unit.SEqual(other.unit);
        }
    }


    public UnitBuilder(IBuilder builder, XbrlInstance fd, IReport report) {
        this.builder = builder;
        this.report = report;
        this.instance = fd;
        this.document = fd;

        // After this loop currentNode is the last existing unit, so the first unit added lands
        // right after it.
        for (Unit unit : instance.getUnits()) {
            currentNode = unit;
            UnitKey key = new UnitKey(unit);
            List<Unit> list = unitsByKey.get(key);
            if (list == null) {
                list = new ArrayList<Unit>();
                unitsByKey.put(key, list);
            }
            list.add(unit);
        }
    }

    /**
     * Joins the local parts of numerator then denominator measures with "_", e.g. shares over pure
     * gives "shares_pure" and a single USD measure gives "U_USD".
     */
    private String buildUnitId(Unit unit) {
        StringBuilder sb = new StringBuilder();

        int cou = 0;
        for (QName p : unit.getNumeratorMeasures()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(p.getLocalPart());
            cou++;
        }
        for (QName p : unit.getDenominatorMeasures()) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(p.getLocalPart());
            cou++;
        }

        String s = sb.toString();

        // 特殊处理
        if ("CNY".equals(s)) {
            // A lone CNY measure maps to the fixed id U_RMB; any other single measure gets the U_
            // prefix, and compound ids keep the bare joined form.
            s = "U_RMB";
        } else if (cou == 1) {
            s = "U_" + s;
        }

        return s;
    }

    private String addUnit(Unit unit) {
        // Kept so the insertion point can be restored if the new unit turns out to be a duplicate
        // and is removed.
        XdmNode previousNode = currentNode;
        if (currentNode != null) {
            document.insertAfter(unit, currentNode);
        } else {
            document.appendChild(unit);
        }
        currentNode = unit;

        // Whatever id the caller set is replaced here, and the id is read back after process in
        // case processing changed it.
        unit.setId(buildUnitId(unit));
        unit.process(builder.getProcessContext());
        String id = unit.getId();

        String newId = id;
        XdmDocument docInDom3 = document.getOwnerDocument();
        XdmElement u = null;
        // Probes the document for the id until no other element holds it, e.g. U_USD taken gives
        // U_USD_2, then U_USD_3; the unit itself holding the id ends the search.
        for (int i = 1; (u = docInDom3.getElementById(newId)) != null && u != unit; i++) {
            newId = id + "_" + (i + 1);
        }
        if (newId != id) {
            unit.setId(newId);
        }

        // The key is made only after the unit is fully built and named, because its hash is fixed
        // at construction.
        UnitKey key = new UnitKey(unit);
        List<Unit> list = unitsByKey.get(key);
        if (list != null) {
            for (Unit item : list) {
                if (item.SEqual(unit)) {
                    // 有相同Unit定义，删除新定义的Unit，返回已存在的Unit ID.
                    document.removeChild(unit);
                    // The duplicate is detached and the previous insertion point restored, so the
                    // next unit goes where this one would have gone.
                    currentNode = previousNode;
                    return item.getId();
                }
            }
        }

        if (list == null) {
            list = new ArrayList<Unit>();
            list.add(unit);
            unitsByKey.put(key, list);
        }

        // Only reached for a unit that is kept; duplicates leave the method before this cleanup.
        XmlHelper.removeRedundantNamespaceDecl(unit);
        return unit.getId();
    }

    // 根据度量名称创建标准Unit，返回Unit ID；没有前缀时使用实例命名空间绑定的前缀。
    public String createStdUnit(String sharesOrPure) {
        Unit unit = instance.createUnit();
        // Accepts "prefix:local" or a bare local name; the id uses only the part after the colon.
        int i = sharesOrPure.indexOf(":");
        String unitId = (i == -1) ? sharesOrPure : sharesOrPure.substring(i + 1);
        if ("CNY".equals(unitId)) {
            unit.setId("U_RMB");
        } else {
            unit.setId(unitId);
        }

        Measure m = unit.createMeasure();

        // A bare name gets the prefix bound to the instance namespace, or stays bare if there is
        // none; the iso4217 prefix makes sure its namespace is declared on the document.
        if (!sharesOrPure.contains(":")) {
            String prefix = document.getNamespacePrefix("http://www.dalvibex.org/2003/instance");
            if (!StringUtils.isEmpty(prefix)) {
                sharesOrPure = prefix + ":" + sharesOrPure;
            }
        } else if ("iso4217".equals(sharesOrPure.substring(0, i))) {
            document.setAttribute("xmlns:iso4217", "http://www.dalvibex.org/2003/iso4217");
        }

        m.setInnerText(sharesOrPure);
        unit.appendChild(m);

        return addUnit(unit);
    }

    // 返回创建的Unit标识id。
    // 参数是Unit引用的度量名字，iso4217或者其他命名空间下的币别。
    public String createStdUnit(QName sharesOrPure) {
        // Null or empty QNames create nothing and return null.
        if (sharesOrPure == null || sharesOrPure.isEmpty())
            return null;

        Unit unit = instance.createUnit();
        String localpart = sharesOrPure.getLocalPart();
        if ("CNY".equals(localpart)) {
            unit.setId("CNY");
        } else {
            unit.setId(localpart);
        }
        Measure m = unit.createMeasure();

        // The measure text must be a prefixed name that resolves in the document, which
        // toPrefixedName ensures where it can.
        m.setInnerText(toPrefixedName(sharesOrPure));
        unit.appendChild(m);

        return addUnit(unit);
    }

    /**
     * Prefers a prefix already bound to the QName's namespace; e.g. an unbound iso4217 USD
     * declares xmlns:iso4217 and returns "iso4217:USD".
     */
    private String toPrefixedName(QName qname) {
        String prefix = null;
        String localpart = qname.getLocalPart();

        prefix = document.getNamespacePrefix(qname.getNamespaceURI());
        // 没有找到绑定的命名空间，进行特规化处理；如果不是常见的命名空间把qname包含的前缀绑定上。
        if (prefix == null) {
            if ("http://www.dalvibex.org/2003/iso4217".equals(qname.getNamespaceURI())) {
                document.setAttribute("xmlns:iso4217", "http://www.dalvibex.org/2003/iso4217");
                prefix = "iso4217";
            } else if ("http://www.dalvibex.org/2003/instance".equals(qname.getNamespaceURI())) {
                document.setAttribute("xmlns:xbrli", "http://www.dalvibex.org/2003/instance");
                prefix = "xbrli";
            } else if ("http://www.dalvibex.org/2009/utr".equals(qname.getNamespaceURI())) {
                document.setAttribute("xmlns:utr", "http://www.dalvibex.org/2009/utr");
                prefix = "utr";
            } else if ("http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross/unit".equals(qname.getNamespaceURI())) {
                document.setAttribute("xmlns:c-ross-unit", qname.getNamespaceURI());
                prefix = "c-ross-unit";
            } else {
                // Namespaces outside the four known ones fall back to the QName's own prefix,
                // declared only when it is non-empty.
                prefix = qname.getPrefix();
                if (!StringUtils.isEmpty(prefix)) {
                    document.setAttribute("xmlns:" + prefix, qname.getNamespaceURI());
                }
            }
        }

        String unit_ref = null;
        // With no prefix found, the bare local name is returned.
        if (!StringUtils.isEmpty(prefix)) {
            unit_ref = prefix + ":" + localpart;
        } else {
            unit_ref = localpart;
        }

        return unit_ref;
    }

    // 返回创建的Unit标识id。
    // 参数numerator是Unit的分子引用的度量名字，iso4217或者其他命名空间下的币别。
    // 参数denominator是Unit的分母引用的度量名字，iso4217或者其他命名空间下的币别。
    public String createUnit(QName numerator, QName denominator) {
        Unit unit = instance.createUnit();
        // With no denominator the call becomes a single-measure unit, so a missing denominator is
        // not an error.
        if (denominator == null || denominator.isEmpty()) {
            return createStdUnit(numerator);
        }

        unit.setId(numerator.getLocalPart() + "_" + denominator.getLocalPart());

        // Builds unit/divide/unitNumerator and unitDenominator, with one measure on each side.
        Divide dv = unit.createDivide();
        unit.appendChild(dv);

        UnitNumerator un = dv.createUnitNumerator();
        UnitDenominator dn = dv.createUnitDenominator();

        dv.appendChild(un);
        dv.appendChild(dn);

        Measure measure = un.createMeasure();
        un.appendChild(measure);
        measure.setInnerText(toPrefixedName(numerator));

        measure = dn.createMeasure();
        dn.appendChild(measure);
        measure.setInnerText(toPrefixedName(denominator));

        return addUnit(unit);
    }

    // 返回创建的Unit标识id。
    public String createUnit(UnitMeasures ms) {
        // Null input, or no measures at all, creates nothing and returns null.
        if (ms == null)
            return null;

        if (ms.getDenominatorMeasures() == null || ms.getDenominatorMeasures().length == 0) {
            if (ms.getNumeratorMeasures() == null || ms.getNumeratorMeasures().length == 0)
                return null;

            // A single numerator without denominators goes through the simple single-measure path.
            if (ms.getNumeratorMeasures().length == 1) {
                return createStdUnit(ms.getNumeratorMeasures()[0]);
            }

            // Several numerator measures become sibling measure children of the unit, i.e. their
            // product.
            Unit unit = instance.createUnit();

            StringBuilder sb = new StringBuilder();

            for (QName qName : ms.getNumeratorMeasures()) {
                String localpart = qName.getLocalPart();
                if ("CNY".equals(localpart)) {
                    sb.append("CNY");
                } else {
                    sb.append(localpart);
                }

                Measure m = unit.createMeasure();
                m.setInnerText(toPrefixedName(qName));
                unit.appendChild(m);
            }

            unit.setId(sb.toString());
            return addUnit(unit);

        } else {
            // With denominators the unit uses a divide element; addUnit still rebuilds the id from
            // the measures.
            Unit unit = instance.createUnit();

            Divide dv = unit.createDivide();
            unit.appendChild(dv);

            UnitNumerator un = dv.createUnitNumerator();
            UnitDenominator dn = dv.createUnitDenominator();

            dv.appendChild(un);
            dv.appendChild(dn);

            StringBuilder sb = new StringBuilder();

            for (QName qName : ms.getNumeratorMeasures()) {
                sb.append(qName.getLocalPart());

                Measure m = un.createMeasure();
                un.appendChild(m);
                m.setInnerText(toPrefixedName(qName));
            }

            sb.append("per");
            for (QName qName : ms.getDenominatorMeasures()) {
                sb.append(qName.getLocalPart());

                Measure m = un.createMeasure();
                dn.appendChild(m);
                m.setInnerText(toPrefixedName(qName));
            }

            return addUnit(unit);
        }
    }
}
