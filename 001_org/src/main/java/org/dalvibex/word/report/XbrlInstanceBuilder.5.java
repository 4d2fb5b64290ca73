package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.protocol.ValidateResultType;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapMeasure;
import org.dalvibex.word.template.mapping.MapMultiple;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;
import system.lang.CLRString;
import system.lang.GenericMutable;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.XmlBoolean;

/**
 * Builds XBRL instance facts from mapped Word content. Footnote markers are stripped from cell
 * text, values are normalised, and unit, currency and context attributes are attached to each
 * fact.
 */
public class XbrlInstanceBuilder extends XbrlBuilderBase {
  private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);
  /**
   * Matches "[注]", "注" followed by digits (e.g. "注12") or "[注N]" (e.g. "[注3]").
   */
  private final Pattern NOTE_PATTERN = Pattern.compile("(\\[注\\])|(注\\d{1,})|(\\[注\\d{1,}\\])");

  boolean addTagAttribute;

  private boolean outputComments;
  private boolean overrideTargetFact;

  private boolean checkPrecision;

  final Map<Fact, String[]> factAttributes = new HashMap<Fact, String[]>();

  /**
   * Equality is by identity of both tuple and table, and hashCode follows the same fields. The
   * table may be null, but the tuple must not be, or hashCode throws.
   */
  static class TupleTable {
    private final VirtualTuple tuple;
    private final WdTable table;

    VirtualTuple getTuple() {
      return tuple;
    }

    WdTable getTable() {
      return table;
    }

    TupleTable(VirtualTuple tuple, WdTable table) {
      this.tuple = tuple;
      this.table = table;
    }

    @Override
    public int hashCode() {
      return (tuple.hashCode() * 31) + (table != null ? table.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof TupleTable) {
        TupleTable tt = (TupleTable) obj;
        if (tt.table == this.table && tt.tuple == this.tuple) {
          return true;
        }
      }
      return false;
    }
  }

  static class ControlRowPair {
    private final WdContentControl control;
    private final WdRow row;

    WdContentControl getControl() {
      return control;
    }

    WdRow getRow2() {
      return row;
    }

    ControlRowPair(WdContentControl control, WdRow row) {
      this.control = control;
      this.row = row;
    }
  }

  /**
   * Tries each footnote marker form in turn, each only while no earlier form has attached. On
   * attach, the marker is removed and the rest is reformatted through formatNoteValue. A null
   * value comes back null. Any Throwable is logged and the value as processed so far is returned.
   */
  private String resolveFootnote(String value, GenericMutable<BigDecimal> scale, Fact fact, MapItemType item,
      IWordControl wc, XdmElement wrapperElement) {
    if (value == null)
      return value;
    value = CLRString.trim(value);
    boolean append = false;
    try {
      XbrlConcept concept = fact.getConcept();
      // [注]
      if (!StringUtils.isEmpty(value) && value.length() < 7 && !value.contains("附注")) {
        Matcher m = NOTE_PATTERN.matcher(value.trim());
        if (m.find()) {
          String removedText = m.group(0); // 移除可能的注x text
          if (attachFootnote(removedText, item, fact, wc, wrapperElement, null)) {
            append = true;
            // 只处理数值型概念
            if (concept.isSimpleNumeric()) {
              String tmp = StringHelper.removeNoteText(value);
              value = formatNoteValue(fact, wc, tmp, item, wrapperElement, scale);
            }
          }
        }
      }
      // 以 [x] 结尾
      if (!append && value != null && value.endsWith("]")) {
        int n = value.lastIndexOf('[');
        if (n != -1) {
          String footnote = value.substring(n + 1, value.length() - 1);
          if (attachFootnote(footnote, item, fact, wc, wrapperElement, value.substring(n))) {
            append = true;
            // 只处理数值型概念
            if (concept.isSimpleNumeric()) {
              value = formatNoteValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
            }
          }
        }
      }
      if (!append) {
        if (value.endsWith(")") || value.endsWith("）")) {
          String footnote = null;
          // The full-width '（' is searched only when there is no ASCII '('. Requiring n != 0 skips
          // values that are wholly in brackets.
          int n = value.lastIndexOf('(');
          if (n == -1) {
            n = value.lastIndexOf('（');
          }
          if (n != 0 && n != -1) {
            footnote = value.substring(n + 1, value.length() - 1);
            String sub = value.substring(n);
            // 收集单元格中上标(vertAlign)所在 run 的文本
            String s = null;
            // Joins the text of every run that carries a vertAlign property. The bracketed suffix
            // is accepted only if it equals that superscript text exactly.
            for (XdmElement e : XdmHelper.getTypedChildren(wc.getDom(),
                IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vertAlign"))) {
              for (XdmElement xe : XdmHelper.getTypedChildren(e.getParent().getParent(), WordDocument.t)) {
                if (s == null) {
                  s = xe.getInnerText();
                } else {
                  s += xe.getInnerText();
                }
              }
            }
            if (StringUtils.equals(s, sub) && attachFootnote(footnote, item, fact, wc, wrapperElement, sub)) {
              append = true;
              value = formatNoteValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
            }
            // Without a superscript match, the bracketed text still counts as a footnote when it
            // contains "注" but not "附注".
            if (!append && footnote.contains("注") && !footnote.contains("附注")) {
              if (attachFootnote(footnote, item, fact, wc, wrapperElement, sub)) {
                append = true;
                value = formatNoteValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
              }
            }
          }
        }
      }
      int len = value.length();
      // Handles "注" followed by one circled numeral. For example "100注①" gives footnote "注①" and
      // value "100".
      if (!append && len >= 2 && value.charAt(len - 2) == '注') {
        char c = value.charAt(len - 1);
        String type = StringHelper.getNumberType(c);
        if ("①".equals(type)) {
          String sub = value.substring(len - 2);
          if (attachFootnote(sub, item, fact, wc, wrapperElement, null)) {
            append = true;
            value = formatNoteValue(fact, wc, value.substring(0, len - 2).trim(), item, wrapperElement, scale);
          }
        }
      }
      if ((!append && len > 3 && (value.charAt(len - 2) == '注' || value.charAt(len - 3) == '注'))
          || (len > 4 && value.charAt(len - 4) == '注'
              && -1 != StringHelper.parseInt(value.substring(4),
                  StringHelper.getNumberType(value.charAt(len - 3))))) {
        // n != 0 keeps a value that starts with "注" from being reduced to an empty number.
        int n = value.lastIndexOf("注");
        if (n != 0 && n != -1) {
          String sub = value.substring(n);
          String s = null;
          // 收集单元格中上标(vertAlign)所在 run 的文本
          for (XdmElement e : XdmHelper.getTypedChildren(wc.getDom(),
              IQName.get("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vertAlign"))) {
            for (XdmElement xe : XdmHelper.getTypedChildren(e.getParent().getParent(), WordDocument.t)) {
              if (s == null) {
                s = xe.getInnerText();
              } else {
                s += xe.getInnerText();
              }
            }
          }
          if (StringUtils.equals(s, sub) && attachFootnote(sub, item, fact, wc, wrapperElement, null)) {
            append = true;
            value = formatNoteValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
          }
          if (!append && sub.contains("注") && !value.contains("附注")) {
            if (attachFootnote(sub, item, fact, wc, wrapperElement, null)) {
              append = true;
              value = formatNoteValue(fact, wc, value.substring(0, n).trim(), item, wrapperElement, scale);
            }
          }
        }
      }

      // A bare "注" attaches the footnote and leaves an empty value.
      if (!append && StringUtils.equals(value, "注")) {
        // 其他特殊情况
        if (attachFootnote(value, item, fact, wc, wrapperElement, null)) {
          append = true;
          value = formatNoteValue(fact, wc, "", item, wrapperElement, scale);
        }
      }

    } catch (Throwable t) {
      logger.error("lookup footnote", t);
    }
    return value;
  }

  /**
   * Returns false when no concept can be resolved, when the concept is not in the taxonomy, or
   * when an optional item ends up empty. Otherwise it appends a fact to factContainer.
   */
  private boolean buildFact(MapItemType item, DocumentMapping mapping, XdmElement factContainer,
      XdmElement hostWordElement) {
    String concept = item.getConcept();
    if (StringUtils.isEmpty(concept) && item.getExtendConcept() != null) {
      XbrlConcept ex = getExtendBuilder().BuildConcept(item.getExtendConcept(), item);
      if (ex != null)
        concept = ex.getPrefixedName();
    }
    if (StringUtils.isEmpty(concept))
      return false;

    XbrlConcept con = getTaxonomySet().getConcept(concept);
    String value = item.getValue();
    if (con != null) {
      if (con.isSimpleNumeric()) {
        // 数值型在此 去逗号
        value = value.replace(",", "");
        value = value.replace("，", "");
      }
      // 占位提示文本视为空值
      if (value.equals("（空）") || value.equals("单击输入") || value.equals("--") || value.equals("单击此处输入文字。")) {
        value = "";
      }

      String originValue = value;
      boolean nil = false;
      if (con != null) {
        String vvvv = CLRString.trim(value);
        if (StringUtils.isEmpty(vvvv))
          value = vvvv;
        value = formatValue(value, con, item, null, _isApp);
      }
      // An empty value produces a nil fact, except for optional items, which produce no fact at
      // all.
      if (StringUtils.isEmpty(value.trim())) {
        nil = true;
        value = "";
        if (item.isOptional())
          return false;
      }
      GenericMutable<BigDecimal> scale = new GenericMutable<BigDecimal>();
      // formatValue2 fills scale, which is used later for decimals and monetary conversion.
      String valueNoFootnote = formatValue2(null, value, item, factContainer, scale);
      Fact fact = instance.createFact(con.getQName());
      String text = valueNoFootnote;
      // Prefix and suffix are added only to non-empty values, so nil facts stay empty.
      if (!StringUtils.isEmpty(valueNoFootnote) && !StringUtils.isEmpty(item.getPrefix()))
        text = item.getPrefix() + text;
      if (!StringUtils.isEmpty(valueNoFootnote) && !StringUtils.isEmpty(item.getSuffix()))
        text = text + item.getSuffix();
      fact.setInnerText(text);
      if (con != null) {
        ContextBuilder contextBuilder = getContextBuilder(mapping);
        String val = null;
        try {
          val = contextBuilder.build(con, item);
        } catch (Exception e) {
          LoggingService.Error(e);
        }
        if (!StringUtils.isEmpty(val)) {
          fact.setAttribute("contextRef", val);
        }
        try {
          // A context that could not be built falls back by period type: duration uses the current
          // period, instant uses the period end.
          if (fact.getAttribute(QNameConstants.contextRef) == null) {
            switch (con.getPeriodType()) {
              case Duration:
                fact.setContextRef(ctxIdThisPeriod);
                break;
              case Instant:
                fact.setContextRef(ctxIdThisPeriodEnd);
                break;
              default:
                break;
            }
          }
        } catch (Exception e) {
          LoggingService.Error(e);
        }

        // 填充 单位、精度信息
        if (con.isNumeric()) {
          // scale.value must be set whenever the fact text is non-empty, because decimalsFor
          // compares it.
          fact.setAttribute("decimals", decimalsFor(fact.getInnerText(), scale.value));
          bindUnit(fact, item, con, factContainer, hostWordElement);
          applyMonetaryText(fact, text, con);
        }
        if (nil) {
          fact.setNil(true);
        }
      }

      factContainer.appendChild(fact);
      if ((addTagAttribute || outputComments) && item.hasSimpleRules()) {
        setTagAttribute(fact, item.name);
      }
      // A monetary fact may be expanded into several facts. Each of them gets footnote processing,
      // and the method returns before the single-fact path.
      if (con != null && con.isMonetaryItem()) {
        String factInnerText = fact.getInnerText();
        Fact[] facts = convertMonetaryValue(fact, factInnerText, con, scale.value);
        for (Fact f : facts) {
          processFact(f, item, con, null, originValue);// 处理脚注
        }
        return true;
      }
      // 做基本的备注处理
      processFact(fact, item, con, null, originValue);// 处理脚注

      return true;
    } else {
      logError("buildTupleItemVirtual, concept not found: " + concept);
      return false;
    }
  }

  /**
   * Returns true when the text is empty or already a plain decimal. Otherwise it splits at the
   * first character that is not a digit, sign or '.', e.g. "100美元" gives "100" and "美元".
   */
  private boolean applyMonetaryText(Fact fact, String text, XbrlConcept con) {
    if (con.isMonetaryItem()) {
      if (DataFixer.decimalValueOf(text) != null)
        return true;
      if (StringUtils.isEmpty(text))
        return true;
      String vNew = text.trim();
      StringBuilder valBuilder = new StringBuilder();
      String curIso = null;
      // 拆分数值部分与其后的币种文本
      for (int j = 0; j < vNew.length(); j++) {
        char ch = vNew.charAt(j);
        if (!Character.isDigit(ch) && ch != '-' && ch != '+' && ch != '.') {
          String suffix = vNew.substring(j);
          curIso = suffix;
          break;
        } else {
          valBuilder.append(ch);
        }
      }
      vNew = valBuilder.toString();
      BigDecimal v3 = DataFixer.decimalValueOf(vNew);
      if (curIso != null && v3 != null) {
        String isoCur = null;
        if (!StringUtils.isEmpty(isoCur)) {
          fact.setInnerText(v3.toPlainString());
          fact.setUnitRef(isoCur);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses the named content control when one exists. Otherwise, for content inside a table, it
   * wraps unit or currency text from the nearest preceding paragraph into a new control. It
   * returns whatever factsByName holds for the name.
   */
  @Override
  List<Fact> lookupFacts(QName name, String caption, MapItemType item, XdmElement factContainer,
      XdmElement hostWordElement) {
    IWordControl control = _activeDocument.getContentControlFromName(caption);
    if (item.parent instanceof MapTuple && factContainer instanceof Fact) {
      Fact parentFact = factContainer instanceof Fact ? (Fact) factContainer : null;
      MapTuple pTuple = (item.getParent() instanceof MapTuple) ? (MapTuple) item.getParent() : null;
      if (parentFact != null && pTuple != null && parentFact.isTuple()
          && StringUtils.equals(parentFact.getPrefixedName(), pTuple.getConcept())) {
        logger.error("未实现，有问题.");
      }
    }

    if (control != null) {
      createFactFromRange(control.getRange(), item, item.getOwnerDocument(), control);
    } else {
      boolean fixed = false;
      WdTable ownerTable = null;
      if (hostWordElement instanceof WdTable)
        ownerTable = (WdTable) hostWordElement;
      else
        ownerTable = XdmHelper.getOwnerTable(hostWordElement);

      if (ownerTable != null) {
        // 向前查找表格之前最近的非空段落
        WdParagraph ownerParagraph = null;
        List<?> visualElements = ownerTable.getOwnerDocument().getTopVisualElements();
        int n1 = visualElements.indexOf(ownerTable);
        if (n1 != -1) {
          // Stops at an earlier table, so a paragraph above another table is never used.
          for (int n = n1 - 1; n > -1; n--) {
            TopVisualElement te = (TopVisualElement) visualElements.get(n);
            if ((te instanceof WdTable))
              break;
            if (te instanceof WdParagraph) {
              WdParagraph p = (WdParagraph) te;
              if (!StringUtils.isEmpty(CLRString.trimAll(p.getHeaderText()))) {
                ownerParagraph = p;
                break;
              }
            }
          }
        }

        if (ownerParagraph != null) {
          String txt = ownerParagraph.getText();
          txt = CLRString.trimAll(txt);
          if ((item instanceof MapMultiple || StringUtils.contains(item.getConcept(), "DanWei"))
              && txt.contains("单位")) {
            // For "金额单位：千元" the caption becomes "金额单位：" and the value "千元". The value ends at
            // whichever of "元" or "股" comes first after "单位".
            int n = txt.indexOf("单位");
            int n2 = txt.indexOf("元", n);
            int n3 = txt.indexOf("股", n);
            int n4 = -1;
            if (n2 != -1 && n3 != -1)
              n4 = Math.min(n2, n3);
            else if (n2 != -1)
              n4 = n2;
            else if (n3 != -1)
              n4 = n3;
            // 例：单位：(千)元
            if (n4 != -1) {
              String cap = txt.substring(0, n + 2);
              String val = txt.substring(n + 2, n4 + 1);
              val = CLRString.trim(val);
              if (val.startsWith("：") || val.startsWith(":")) {
                cap += val.substring(0, 1);
                val = val.substring(1);
              }
              WdContentControl wrapped = ownerParagraph.wrapContentControl(val, cap, item.getName(), item.getCaption());
              if (wrapped != null) {
                createFactFromRange(wrapped.getRange(), item, item.getOwnerDocument(), (IWordControl) wrapped);
                fixed = true;
              }
            }
          }
          if ((item instanceof MapMeasure || StringUtils.contains(item.getConcept(), "BiZhong"))
              && txt.contains("币种")) {
            int n = txt.indexOf("币种");
            // An optional ASCII or full-width colon after "币种" joins the caption.
            int n2 = n + 2;
            if (n2 < txt.length()) {
              char nextChar = txt.charAt(n + 2);
              if (nextChar == ':' || nextChar == '：') {
                n2++;
              }
            }
            String cap = txt.substring(0, n2);
            int l4 = txt.length();
            String val = null;
            // 取最短的可识别为 ISO 4217 币种的文本
            for (int j = n2; j < l4; j++) {
              String v3 = txt.substring(n2, j + 1);
              if (!StringUtils.isEmpty(getCurrencyIso4217Code(v3))) {
                val = v3;
                break;
              }
            }
            if (val != null) {
              WdContentControl wrapped = ownerParagraph.wrapContentControl(val, cap, item.getName(), item.getCaption());
              if (wrapped != null) {
                createFactFromRange(wrapped.getRange(), item, item.getOwnerDocument(), (IWordControl) wrapped);
                fixed = true;
              }
            }
          }
        }
      }
      if (fixed) {
        logger.warn(caption + " -> " + item.toString() + " ContentControl not found. "
            + "fixed wrap control in paragraph before");
      } else {
        logger.error(caption + " -> " + item.toString() + " ContentControl not found.");
      }
    }
    return factsByName.get(name);
  }

  /**
   * With scale 0 or 1 this counts digits after the point: "12.345" gives "3" and "12" gives "0".
   * Empty text gives "INF", and only then may scale be null.
   */
  private String decimalsFor(String factText, BigDecimal scale) {
    if (!StringUtils.isEmpty(factText) && scale.compareTo(BigDecimal.ZERO) != 0) {
      int n = factText.indexOf('.');
      if (scale.compareTo(BigDecimal.ONE) == 0) {
        return n != -1 ? Integer.toString(factText.length() - n - 1) : "0";
      } else {
        // A scale of 1000 gives -3, and 100 gives -2.
        int n2 = -(int) Math.log10(scale.doubleValue());// 1000=>-3;100=>-2
        if (n2 < 0) {
          if (n != -1) {
            return Integer.toString(factText.length() - n - 1);
          } else {
            // 按末尾 0 的个数推算精度，不低于 scale 对应的位数
            for (int j = factText.length() - 1; j > -1; j--) {
              if (factText.charAt(j) != '0') {
                int num = -(factText.length() - j - 1);
                return Integer.toString(num < n2 ? n2 : num);
              }
            }
            return "INF";
          }
        } else {
          if (n != -1)
            return Integer.toString(factText.length() - n - 1);
          else
            return Integer.toString(factText.length() - n - 1);
        }
      }
    } else if (!StringUtils.isEmpty(factText) && scale.compareTo(BigDecimal.ZERO) == 0) {
      int n = factText.indexOf('.');
      return n != -1 ? Integer.toString(factText.length() - n - 1) : "0";
    } else {
      return "INF";
    }
  }

  /**
   * A null context is replaced by a default one. keyContent is taken from the context only if it
   * is not already set. Returns true whenever no exception is thrown.
   */
  @Override
  boolean processDocument(DocumentFile templateDoc, WordProcessContext processContext) throws ValidateException {
    if (processContext == null)
      processContext = new WordProcessContext();
    if (keyContent == null && processContext.getKeyContent() != null) {
      keyContent = processContext.getKeyContent();
    }
    this.processContext = processContext;
    refreshAsyncFlag();
    // Serial mode is on only for inline XBRL export.
    this.serialMode = processContext.getXbrlUsage().contains(XbrlUsage.ExportIXBRL);
    this.setServerContext(processContext != null ? processContext.getServerContext() : null);

    boolean success = true;
    if (processContext != null && processContext.getValidateRequest() != null) {
      consumed = processContext.getValidateRequest().isDowngradeVerify();
      // The degrade check runs in both branches. consumed is taken from the validate request first
      // when one exists.
      applyDegradeCheck();
    } else {
      applyDegradeCheck();
    }
    checkValidateRequest(processContext);
    XbrlUsage iixusage = processContext.getXbrlUsage();
    try {
      this.overrideTargetFact = XmlBoolean.valueOf(processContext.getProperty("CONTROL_SAVE_TARGET_FACT"));
      overrideTargetFact = true;
      this.outputComments = processContext.isSaveControlInfo();
      this.checkPrecision = processContext.isSaveWordDecimals();
      build2(templateDoc, iixusage);
    } catch (Throwable e) {
      String company = null;
      if (templateDoc.getTemplate() != null) {
        company = templateDoc.getTemplate().getInstance().getContexts().company;
      }
      e.printStackTrace();
      logger.error("validate exception: " + company, e);
      if (e instanceof ValidateException) {
        throw (ValidateException) e;
      } else {
        throw new ValidateException(ValidateResultType.ERROR, "程序校验异常，请本地验证确认后再提交，或联系技术支持！");
      }
    } finally {
      // The active document is closed on both success and failure.
      if (_activeDocument != null) {
        _activeDocument.close();
      }
    }
    return success;
  }

}
