/*
 * Wraps a FormulaVar from a value-assertion formula. It exposes the variable's concept mapping,
 * its name without "$", the facts it matched and a cached location relation to other variables.
 * GetLocationType holds the main logic. It looks up the target variable's concept in the builder's
 * taxonomy, then compares the parent elements of this variable's facts with those of the target
 * concept's facts. From that it classifies the target as a sibling, a tuple descendant, a user
 * tuple item or covered, and stores the result on the target so later calls return it at once. A
 * concept that cannot be found is recorded as an error on the assertion.
 */
package org.dalvibex.word.report;

import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.ExtendConcept;
import org.dalvibex.word.template.mapping.FormulaVar;
import org.dalvibex.word.template.mapping.IExpression;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;

public class XfbFactVariable {
  /**
   * Nearly every accessor dereferences this without a null check, so it must be set.
   */
  FormulaVar formulaVar;
  String name;

  Map<String, XbrlConcept> conceptMap;

  /**
   * Filled in by GetLocationType on the target variable when that variable's tuple parent sits
   * beside this variable's mapping.
   */
  XbrlConcept tupleConcept;

  boolean numericFlag;

  public IMapInfo getConceptMapping() {
    return formulaVar.getMapInfo();
  }

  MapItemType getMapItem() {
    return (formulaVar.getMapInfo() instanceof MapItemType)
        ? (MapItemType) formulaVar.getMapInfo() : null;
  }


  XbrlConcept getItemConcept() {
    // Cached after the first lookup; setConcept overrides it. If the mapping is not a MapItemType,
    // the cache stays null and the lookup repeats on each call.
    if (concept == null) {
      MapItemType map = getMapItem();
      if (map != null) {
        concept = map.getXbrlConcept();
      }
    }
    return concept;
  }

  void setConcept(XbrlConcept val) {
    concept = val;
  }

  // 公式中使用的变量名，不含$
  String getName2() {
    return name;
  }

  // 使用该变量所映射的科目报表中对应的事实列表。
  List<Fact> getFacts() {
    return facts;
  }

  void setFacts(List<Fact> val) {
    facts = val;
  }

  /**
   * 公式描述中使用的变量名.
   */
  public String getVariableName() {
    return variableName;
  }

  public void setVariableName(String val) {
    variableName = val;
  }

  // 是否是数值型事实变量
  boolean isNumeric2() {
    // Reads the mapping directly instead of the cached concept, so a value passed to setConcept
    // does not affect this result.
    MapItemType map = (formulaVar.getMapInfo() instanceof MapItemType)
        ? (MapItemType) formulaVar.getMapInfo() : null;
    if (map != null && map.getXbrlConcept() != null) {
      return map.getXbrlConcept().isNumeric();
    }
    return false;
  }

  private LocationType compareLocation(XfbFactVariable targetVar) {
    XbrlConcept sc = getItemConcept(); // 自已
    XbrlConcept tc = targetVar.getItemConcept();
    if (sc != null && tc != null) {
      // Fallback used when no facts are available. Two items give Sibling. This variable as a
      // tuple with the target among its child references gives PrimaryParentDecedants. Everything
      // else, including a tuple target, gives None.
      if (sc.isItem() && tc.isItem()) {
        return LocationType.Sibling; // 两者都是普通Item科目，位于同一个表段中。
      }
      if (sc.isTuple() && tc.isItem()) {
        if (sc.getChildConcepts() != null) {
          // 本项为组合，目标为普通项
          for (XbrlConcept cc : sc.getChildConcepts()) {
            if (tc.getQName().equals(cc.getRefName())) {
              return LocationType.PrimaryParentDecedants; // 父子关系或后代关系
            }
          }
        }
      }
    }
    return LocationType.None;
  }

  /**
   * Compares with targetVar home location.
   * 根据科目，检查本变量与目标变量的所在表的位置关系。
   * 
   * @param targetVar the target variable to check
   * @return If no facts in the target, return None, otherwise return a LocationType enum.
   */
  public LocationType GetLocationType(XfbFactVariable targetVar, XfbValueAssertion assertion,
      FormulaBuilder builder) {
    // A stored location other than None is returned as is; None means the location has not been
    // worked out yet.
    if (targetVar.getThisLocation() != LocationType.None) {
      return targetVar.getThisLocation();
    }
    // Uses the target's item concept name when there is one, otherwise the name from its concept
    // mapping.
    String dynCpt = targetVar.getItemConcept() != null ? targetVar.getItemConcept().getPrefixedName() 
        : targetVar.getConceptName();
    XbrlConcept tc = builder.getTaxonomySet().getConcept(dynCpt);
    if (tc == null) {
      assertion.setError(true);
      assertion.setErrorMessage("目标科目没有找到： " + dynCpt);
      return LocationType.None;
    }

    // A target that shares this variable's mapping object gets None, and nothing is stored for it.
    if (tc != null && targetVar.getConceptMapping() != getConceptMapping()) {
      LocationType rel = LocationType.None;
      if (builder.getAllFacts() == null) {
        // The fallback result is not stored on the target, so it is worked out again on the next
        // call.
        return this.compareLocation(targetVar);
      } else {
        List<Fact> tfs = builder.getAllFacts().get(tc.getQName()); // 动态主科目的对应的所有事实
        if (this.getFacts() != null && tfs != null) {
          for (Fact baseFact : this.getFacts()) { // 本变量的事实列表
            XdmElement a0 = baseFact.getParent(); // 上级科目，即表段
            for (Fact targetFact : tfs) { // 目标事实列表，与本变量比较
              XdmElement t0 = targetFact.getParent(); // 上级科目，即表段
              // Parents count as the same when they are one node, or when their node names are the
              // same object.
              boolean sameParent = (a0 == t0 || ((a0 != null) && (a0.getNodeName() == t0.getNodeName())));
              if (sameParent) {
                // Pairs are checked in fact-list order, and the first relation found is stored and
                // returned.
                rel = LocationType.Sibling; // 同属于一个表段，而不是嵌套关系。
                targetVar.setThisLocation(rel);
                return rel;
              } else if (XdmHelper.isDecedantOf(targetFact, a0)) {
                // Tuple父子关系，无论哪一级，即子孙科目
                rel = LocationType.PrimaryParentDecedants;
                targetVar.setThisLocation(rel);
                IMapInfo map = targetVar.getConceptMapping();
                // The tuple concept is recorded only when the target's mapping parent is a
                // MapTuple whose own parent is this variable's mapping parent.
                if (map != null && (map.getParent() instanceof MapTuple)) {
                  if (this.getMapItem() != null
                      && map.getParent().getParent() == this.getMapItem().getParent()) {
                    // 目标变量的映射是Tuple，且Tuple.Parent与本项的父科目相同。
                    MapTuple tuple = (MapTuple) map.getParent();
                    XbrlConcept tupleConcept = builder.getTaxonomySet().getConcept(tuple.getConcept());
                    if (tupleConcept != null) {
                      targetVar.tupleConcept = tupleConcept;
                    }
                  }
                }
                return rel;
              } else if (a0 != null) {
                // 目标事实位于本项表段的上级节点下
                if (t0 != null && t0 == a0.getParent()) {
                  // The target fact sits directly under the parent of this fact's section. It
                  // counts as a user tuple item only when its prefix starts with "user".
                  String node = targetFact.getPrefix();
                  if (node != null && node.startsWith("user")) {
                    // 可能是用户自定义的Tuple项目
                    rel = LocationType.TupleCustomItem;
                    targetVar.setThisLocation(rel);
                    return rel;
                  }
                }

              }
            }
          }

          // When both fact lists exist but no pair matched, the result is Covered, and it is
          // stored so the target counts as already used.
          if (rel == LocationType.None) {
            rel = LocationType.Covered;
          }
          // 没有关系，但是设置targetVar已经使用
          targetVar.setThisLocation(rel);
          return rel;
        }
      }
    }

    // Reached when a fact list is missing, or when the target shares this variable's mapping.
    return LocationType.None;
  }

  private LocationType thisLocation = LocationType.None;
  private String variableName;
  private XbrlConcept concept;
  private List<Fact> facts;
  private boolean flagged;

  public LocationType getThisLocation() {
    // A null stored value is read as None.
    return thisLocation == null ? LocationType.None : thisLocation;
  }

  void setThisLocation(LocationType val) {
    thisLocation = val;
  }

  String getConceptName() {
    // Returns the mapping's concept string if it is not empty, otherwise the prefixed name of the
    // extended concept, otherwise an empty string.
    MapConcept map = (formulaVar.getMapInfo() instanceof MapConcept)
        ? (MapConcept) formulaVar.getMapInfo() : null;
    if (map != null) {
      String cn = map.getConcept();
      if (!StringUtils.isEmpty(cn)) {
        return cn;
      }
      ExtendConcept ec = map.getExtendConcept();
      if (ec != null && ec.getXbrlConcept() != null) {
        return ec.getXbrlConcept().getPrefixedName();
      }
    }
    return StringUtils.EMPTY;
  }

  /**
   * 科目QName.
   */
  QName getQName2() {
    // Null when the mapping is not a MapConcept or has no XBRL concept.
    MapConcept map = (formulaVar.getMapInfo() instanceof MapConcept)
        ? (MapConcept) formulaVar.getMapInfo() : null;
    if (map != null) {
      if (map.getXbrlConcept() != null) {
        return map.getXbrlConcept().getQName();
      }
    }
    return null;
  }

  /**
   * 获取变量的公式表达式.
   */
  IExpression getExpression() {
    return this.formulaVar;
  }

  XfbFactVariable(FormulaVar var) {
    this.formulaVar = var;
    // The name comes from the RPN token, trimmed and without a leading "$", so " $a1 " becomes
    // "a1". Without a token the mapping's name is used; with neither, name stays null.
    if (var.getRpnToken() != null) {
      name = var.getRpnToken().getStrValue().trim();
      if (name.startsWith("$")) {
        name = name.substring(1);
      }
    } else {
      if (var.getMapInfo() != null) {
        name = var.getMapInfo().getName();
      }
    }
  }

  boolean isFlagged() {
    return flagged;
  }

  void setFlagged(boolean b) {
    flagged = b;
  }
}
