package org.dalvibex.word.report;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.messages.CalcDetail;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IContentControl;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtContexts;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.CellValue;
import system.lang.CLRString;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {
  private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

  /**
   * Reads the year typed into controls mapped to the '|'-separated concepts that have no period
   * reference. reportDate and both context dates must have at least 4 characters, with the year
   * first.
   */
  private void syncReportYear(String conceptName, String reportDate,
      WordDocument doc) {
    String[] splitConcepts = StringUtils.split(conceptName, '|');
    String reportYear = reportDate.substring(0, 4);

    Object tag = null;
    Set<String> years = new HashSet<String>();
    for (String ele : splitConcepts) {
      for (MapItemType mapItem : mapping.getConceptItems(ele)) {
        // Only period-less mappings are read, and blank or whitespace-only text is ignored.
        if (StringUtils.isEmpty(mapItem.getPeriodRef())) {
          for (IWordControl con : doc
              .getContentControlsFromName(mapItem.getName())) {
            String value = CLRString.trimAll(con.getInnerText());
            if (!StringUtils.isEmpty(value)) {
              years.add(value);
            }
          }
        }
      }
    }

    // Dates change only when exactly one distinct year was entered and it differs from the report
    // year. No value or several conflicting values leave the dates untouched.
    if (!years.contains(reportYear) && years.size() == 1) {
      // 改报告属性中的日期为另外一个
      String syncYear = years.iterator().next();

      XmtContexts ctxs = this.getActiveTemplate().getInstance().getContexts();
      String endDate = ctxs.getReportEndDate();
      String startDate = ctxs.getReportStartDate();
      // Only a period whose start and end fall in the same year is shifted, keeping month and day.
      // For example, 2023-01-01..2023-12-31 with Word year 2022 becomes 2022-01-01..2022-12-31. A
      // period spanning two years is left as is, and no message is sent.
      if (StringUtils.equals(startDate.substring(0, 4),
          endDate.substring(0, 4))) {
        endDate = syncYear + endDate.substring(4);
        ctxs.setReportEndDate(endDate);
        startDate = syncYear + startDate.substring(4);
        ctxs.setReportStartDate(startDate);
        String errMsg = ("Word报告属性中报告年份(" + reportYear
            + ")和Word中所填写报告年份(" + syncYear + ")不一致, 改用Word的报告年度：" + syncYear);
        XbrlMessage m = new XbrlMessage("REPORT", errMsg,
            MsgLevel.Error, null);
        m.setTag(tag);
        sendMessage(m);
      }
    }
  }

  @Override
  public CellValue getCellValue(String contextRef, XdmElement context,
      IContentControl cc) {
    return getCellValue(contextRef, context, cc, null);
  }



  @Override
  protected void buildRuleCheckResult(ComplexRule rule, CalcDetail calcDetail,
      CheckResultEnum checkR) {
    if (rule == null || calcDetail == null
        || StringUtils.isEmpty(rule.getCheckResultConcept())) {
      return;
    }

    // The anchor is the primary item's fact, otherwise the first child contribution that has a
    // fact. With no fact at all, nothing is written.
    Fact temp = null;
    if (calcDetail.getPrimaryItem() != null) {
      temp = calcDetail.getPrimaryItem().getFact();
    }
    if (temp == null && calcDetail.getChildFacts() != null) {
      for (CalcDetail.Contribution cb : calcDetail.getChildFacts()) {
        temp = cb.getFact();
        if (temp != null) {
          break;
        }
      }
    }
    if (temp == null) {
      return;
    }
    String checkResultConcept = rule.getCheckResultConcept();
    // A null result is written as 0.
    int checkResult = (checkR == null) ? 0 : checkR.value();
    XbrlConcept concept = findConcept(mapping, checkResultConcept);
    if (concept == null) {
      logger.error("concept not found: " + checkResultConcept);
      return;
    }

    Fact fact = getXbrlInstance().createFact(concept.getQName());
    fact.setInnerText(Integer.toString(checkResult));
    fact.setContextRef(temp.getContextRef());
    // The check result is an integer code, so it gets decimals 0 and the pure unit, whatever the
    // anchor fact uses.
    fact.setDecimals("0");
    fact.setUnitRef(pureUnitId);
    // The new fact is attached under the anchor fact's parent before the duplicate lookup, which
    // searches that same parent.
    temp.getParent().appendChild(fact);
    // 查找重复项, 并尝试更新现有值: 尝试多个表使用同一公式的情况
    Fact exists = findExistingFact(fact, (XdmElement) temp.getParent());
    // Only results other than 1 are logged, and only on Windows.
    if (checkResult != 1 && SystemUtils.IS_OS_WINDOWS)
      logger.warn("校验结果: " + fact);
    if (exists == null) {
      addFact(fact);
    } else if (!StringUtils.equals(fact.getInnerText(),
        exists.getInnerText())) {
      exists.setInnerText(fact.getInnerText());
      temp.removeChild(fact);
    }

  }

  protected void buildVarianceFact(ComplexRule rule, CalcDetail calcDetail,
      BigDecimal var) {
    if (rule == null || calcDetail == null
        || StringUtils.isEmpty(rule.getVarianceConcept())) {
      return;
    }

    Fact temp = null;
    if (calcDetail.getPrimaryItem() != null) {
      temp = calcDetail.getPrimaryItem().getFact();
    }
    if (temp == null && calcDetail.getChildFacts() != null) {
      for (CalcDetail.Contribution cb : calcDetail.getChildFacts()) {
        temp = cb.getFact();
        if (temp != null) {
          break;
        }
      }
    }
    if (temp == null) {
      return;
    }
    String varianceConcept = rule.getVarianceConcept();
    XbrlConcept concept = findConcept(mapping, varianceConcept);
    if (concept == null) {
      logger.error("concept not found: " + varianceConcept);
      return;
    }

    Fact fact = getXbrlInstance().createFact(concept.getQName());
    // A plain string avoids exponent notation, so 1E+3 is written as 1000. var must not be null
    // once the rule and calcDetail pass the checks.
    fact.setInnerText(var.toPlainString());
    fact.setContextRef(temp.getContextRef());
    // Decimals and unit are copied from the anchor so the variance matches the checked figure's
    // precision and currency.
    fact.setDecimals(temp.getDecimals());
    fact.setUnitRef(temp.getUnitRef());
    temp.getParent().appendChild(fact);
    // 查找重复项, 并尝试更新现有值: 尝试多个表使用同一公式的情况
    Fact exists = findExistingFact(fact, (XdmElement) temp.getParent());
    if (SystemUtils.IS_OS_WINDOWS)
      logger.info("差额科目: " + fact);
    if (exists == null) {
      addFact(fact);
    } else if (!StringUtils.equals(fact.getInnerText(),
        exists.getInnerText())) {
      exists.setInnerText(fact.getInnerText());
      temp.removeChild(fact);
    }

  }

  protected void buildVarianceDescrption(ComplexRule rule,
      CalcDetail calcDetail, String errMsg) {
    if (rule == null || calcDetail == null
        || StringUtils.isEmpty(rule.getVarianceDescConcept())) {
      return;
    }

    Fact temp = null;
    if (calcDetail.getPrimaryItem() != null) {
      temp = calcDetail.getPrimaryItem().getFact();
    }

    if (temp == null && calcDetail.getChildFacts() != null) {
      for (CalcDetail.Contribution cb : calcDetail.getChildFacts()) {
        temp = cb.getFact();
        if (temp != null) {
          break;
        }
      }
    }
    if (temp == null) {
      return;
    }
    String varianceDescConcept = rule.getVarianceDescConcept();
    XbrlConcept concept = findConcept(mapping, varianceDescConcept);
    if (concept == null) {
      logger.error("concept not found: " + varianceDescConcept);
      return;
    }

    // A text description carries no decimals or unit.
    Fact fact = getXbrlInstance().createFact(concept.getQName());
    fact.setInnerText(errMsg);
    fact.setContextRef(temp.getContextRef());
    temp.getParent().appendChild(fact);
    // 查找重复项, 并尝试更新现有值: 尝试多个表使用同一公式的情况
    Fact exists = findExistingFact(fact, (XdmElement) temp.getParent());
    if (SystemUtils.IS_OS_WINDOWS)
      logger.info("差额说明: " + fact);
    if (exists == null) {
      addFact(fact);
    } else if (!StringUtils.equals(fact.getInnerText(),
        exists.getInnerText())) {
      exists.setInnerText(fact.getInnerText());
      removeFact2(fact);
    }

  }


  static final class ElementSpan {
    int rowIndex;
    int columnIndex;
    XdmElement element;

  }

   /**
    * Groups a virtual tuple with the Word table it was found in, for use as a map or set key.
    */
   static class TupleTable {
    private final VirtualTuple tuple;
    private final WdTable table;

    TupleTable(VirtualTuple mt, WdTable wt) {
      this.tuple = mt;
      this.table = wt;
    }

    @Override
    public int hashCode() {
      // tuple must not be null, while table may be null.
      return tuple.hashCode() * 31 + ((table == null) ? 0 : table.hashCode());
    }

    @Override
    public boolean equals(Object v) {
      if (v instanceof TupleTable) {
        TupleTable other = (TupleTable) v;
        // Equality is by reference identity of both parts, so two pairs built from equal but
        // distinct objects are different keys.
        if (other.table == this.table && other.tuple == this.tuple) {
          return true;
        } else {
          return false;
        }
      }
      return false;
    }

    VirtualTuple getTuple() {
      return tuple;
    }

    WdTable getTable() {
      return table;
    }
  }

  static class ControlRowPair {
    private final WdContentControl control;
    private final WdRow row;

    ControlRowPair(WdContentControl control, WdRow row) {
      this.control = control;
      this.row = row;
    }

    WdContentControl getControl() {
      return control;
    }

    WdRow getRow2() {
      return row;
    }
  }
}
