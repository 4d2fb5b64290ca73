package org.dalvibex.word.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.Arc;
import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.Footnote;
import net.gbicc.xbrl.core.FootnoteLink;
import net.gbicc.xbrl.core.Loc;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.report.TableHelper.NoteEntry;
import org.dalvibex.word.report.TableHelper.NoteGroup;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapAxisTuple;
import org.dalvibex.word.template.mapping.MapDimension;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.MapType;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;

import system.io.IOHelper;
import system.qizx.api.DataModelException;
import system.qizx.extensions.PrefixLocalName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

  private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);

  private boolean asyncJumpOrColor;

  private ValidateResult validateResult3;

  /**
   * The footnote link is created once, on first use, and appended to the instance. Every footnote,
   * locator and arc goes into this single link.
   */
  private FootnoteLink getFootnoteLink() {
    if (footnoteLink == null) {
      footnoteLink = instance.createFootnoteLink();
      footnoteLink.setAttribute(QNameConstants.xlinkType, "extended");
      footnoteLink.setAttribute(QNameConstants.xlinkRole,
          "http://www.dalvibex.org/2003/role/link");
      instance.appendChild(footnoteLink);
    }
    return footnoteLink;
  }

  private FootnoteLink footnoteLink = null;

  private boolean attachFootnote(String keyText, IMapInfo mapInfo, Fact targetFact,
      IWordControl control, XdmElement context, String text2) {
    try {
      WdTable table = control.getOwnerTable();
      if (table == null)
        return false;

      // 前面是“备”或“详见备”时，加上“备”前缀
      String key2 = keyText;
      // For a key such as "注1", check the text just before its last occurrence in the fact. The
      // checks on tix keep substring inside the string when the key sits at the very start.
      if (key2.startsWith("注")) {
        String tv = targetFact.getInnerText();
        int tix = tv.lastIndexOf(key2);
        if (tix != -1) {
          if ((tix - 3) > -1 && tv.substring(tix - 3, tix).equals("详见备")) {
            keyText = "备" + keyText;
          } else if ((tix - 1) > -1 && tv.substring(tix - 1, tix).equals("备")) {
            keyText = "备" + keyText;
          }
        }
      }

      // Give up when no note number can be taken from the key and the key itself is not a note
      // key.
      if (StringUtils.isEmpty(StringHelper.getNoteKey(keyText))
          && !StringHelper.isNoteKey(keyText)) {
        // 不是脚注的key，跳过
        return false;
      }

      NoteGroup group;
      // Only the first fact seen in a table parses that table's notes and creates their footnote
      // resources. Later facts in the same table reuse the stored group.
      if (!notesByTable.containsKey(table)) {
        // The level is the table's order of first appearance: 0 for the first table, 1 for the
        // second, and so on.
        group = new NoteGroup(table, this.notesByTable.size());
        this.notesByTable.put(table, group);

        // 处理脚注表
        if (this.tableHelper == null)
          this.tableHelper = new TableHelper(_activeDocument);
        NoteGroup noteGroup = this.tableHelper.parseNotes(table, mapInfo, keyText, text2);

        if (noteGroup != null) {
          NoteEntry ne = noteGroup.findNoteByKey(keyText);
          // 替换成匹配的note
          if (ne == null && !StringUtils.isEmpty(text2)) {
            ne = noteGroup.findNoteByKey(text2);
            if (ne != null)
              keyText = text2;
          }
          if (ne == null && !StringUtils.isEmpty(text2)) {
            noteGroup.matchNotePrefix(text2);

            if (noteGroup.findNoteByKey(text2) != null)
              keyText = text2;
          }
        }

        if (noteGroup != null && !noteGroup.getNotes().isEmpty()) {
          // The parsed group replaces the placeholder but keeps its level. If parsing yields null
          // or no notes, the empty placeholder stays, and later facts in this table do not reparse
          // it.
          noteGroup.setLevel(group.getLevel());
          notesByTable.put(table, noteGroup);
          for (int i = 0; i < noteGroup.getNotes().size(); i++) {
            NoteEntry noteInfo = noteGroup.getNotes().get(i);
            addFootnoteResource(noteInfo.getKey(), noteInfo.getText(), noteInfo, control);
          }
        }
      }

      // 单独的“注”在表格没有注释时可能不是注释
      if (("注".equals(keyText)) || ("注）".equals(keyText)) || ("注]".equals(keyText))) {
        NoteGroup tmpGroup = notesByTable.get(table);
        if (tmpGroup == null || tmpGroup.getNotes().isEmpty()) {
          MapItemType mapItem = null;
          if (mapInfo instanceof MapItemType)
            mapItem = (MapItemType) mapInfo;

          if (mapItem != null) {
            if (mapItem.getXbrlConcept() != null
                && mapItem.getXbrlConcept().isStringItem()
                && StringHelper.getColumnIndexFromCellAddress(mapItem.getCellAddress()) == 0)
              return false;
          }
        }
      }

      // attach a link
      linkFactToFootnote(keyText, notesByTable.get(table).getLevel() + 1, targetFact, mapInfo,
          context, notesByTable.get(table), control);

      // 脚注替换标记
      targetFact.setAttribute(WordDocument.gbiccFootnote, "true");
    } catch (Throwable e) {
      logger.error("脚注获取失败：", e);
      return false;
    }
    return true;
  }

  private Map<String, Footnote> footnotesById = new HashMap<String, Footnote>();
  private Map<XdmElement, NoteGroup> notesByTable = new HashMap<XdmElement, NoteGroup>();
  private TableHelper tableHelper;

  // 为注释创建footnote资源，同一id已存在时报告冲突
  private void addFootnoteResource(String name, String text, NoteEntry noteInfo,
      IWordControl control) {
    String noteKey = StringHelper.getNoteKey(name);
    if (StringUtils.isEmpty(noteKey)) {
      noteKey = StringHelper.getNoteKey(text);
    }
    // The id embeds the current table count and the note number. A second note with the same id is
    // reported as a conflict, and the first footnote is kept.
    String id = "fn" + notesByTable.size() + "Z" + noteKey;
    if (footnotesById.containsKey(id)) {
      XbrlMessage msg = new XbrlMessage("COMMON", "同一表格下面存在多个同名注解" + name + "的冲突，请检查确认!",
          MsgLevel.Error, null);
      if (control != null && asyncJumpOrColor) {
        String tag = getAxisLocation(control);
        if (!StringUtils.isEmpty(tag))
          msg.setTag(tag);
      }
      sendMessage(msg);
    } else {
      Footnote footnote = new Footnote("link",
          "footnote", "http://www.dalvibex.org/2003/linkbase", instance.getOwnerDocument());
      footnote.setXlinkType();
      footnote.setLabel(id);
      footnote.setRole("http://www.dalvibex.org/2003/role/footnote");
      footnote.setAttribute(QNameConstants.xlinkType, "resource");
      footnote.setAttribute(IQName.create("lang", "http://www.w3.org/XML/1998/namespace"), "zh");
      // A note containing a table is stored as a CDATA section so its markup stays as text inside
      // the footnote.
      if (noteInfo != null && noteInfo.containsTable()) {
        footnote
            .appendChild(instance.getOwnerDocument().createCDataSection(text));
      } else
        footnote.setInnerText(text);
      footnotesById.put(id, footnote);
      getFootnoteLink().appendChild(footnote);
      if (noteInfo != null)
        noteInfo.setFootnote(footnote);
    }
  }

  private static final int notePredecessorCharLength = 20;

  private void linkFactToFootnote(String noteKey, int noteLevel, Fact targetFact, IMapInfo mapInfo,
      XdmElement context, NoteGroup noteGroup, IWordControl control) {
    // A combined reference such as "注1、注2" is split and each part is linked separately.
    if (noteKey.contains("、")) {
      for (String key3 : StringUtils.split(noteKey, '、')) {
        linkFactToFootnote(key3, noteLevel, targetFact, mapInfo, context, noteGroup, control);
      }
      return;
    }
    FootnoteLink link = getFootnoteLink();

    String noteKey2 = StringHelper.getNoteKey(noteKey);
    if (StringUtils.isEmpty(noteKey2) && noteGroup != null) {
      NoteEntry ne = noteGroup.findNoteByKey(noteKey);
      if (ne != null)
        noteKey2 = StringHelper.getNoteKey(ne.getText());
    }

    String fromId = "fn" + noteLevel + "Z" + noteKey2;
    // null 表示并没有表格形式的脚注，即解析纯文本脚注
    if (noteGroup != null && !footnotesById.containsKey(fromId)) {
      // A single-entry group with no matching resource may really hold several notes. After
      // re-splitting, the original entry is put back at index 0 with the new first entry's
      // content, so the Footnote it already owns stays attached. The other entries then get fresh
      // resources.
      if (noteGroup.getNotes().size() == 1) {
        NoteEntry ne = noteGroup.getNotes().get(0);
        if (ne != null) {
          if (noteGroup.matchNotePrefix(noteKey) && !noteGroup.getNotes().isEmpty()) {
            NoteEntry ne0 = noteGroup.getNotes().get(0);

            noteGroup.getNotes().set(0, ne);
            ne.clear();
            for (XdmElement el : ne0.getElements()) {
              ne.addElement(el);
            }
            // 更新所有脚注数据
            for (int i = 0; i < noteGroup.getNotes().size(); i++) {
              NoteEntry noteInfo = noteGroup.getNotes().get(i);
              if (noteInfo.getFootnote() != null) {
                Footnote fn2 = noteInfo.getFootnote();

                // 清空子节点
                while (fn2.getLastChild() != null)
                  fn2.removeChild(fn2.getLastChild());

                if (noteInfo.containsTable())
                  fn2.appendChild(instance.getOwnerDocument().createCDataSection(
                      noteInfo.getText()));
                else
                  fn2.setInnerText(noteInfo.getText());
              } else
                addFootnoteResource(noteInfo.getKey(), noteInfo.getText(), noteInfo, control);
            }
          }
        }

        // If re-splitting left the group empty, the original single entry is restored.
        if (noteGroup.getNotes().isEmpty())
          noteGroup.addEntry(ne);
      }
    }

    // 没有编号时，按key匹配唯一的注释
    if (!footnotesById.containsKey(fromId) && StringUtils.isEmpty(noteKey2) && noteGroup != null) {
      List<NoteEntry> matchKeys = new ArrayList<NoteEntry>();
      for (NoteEntry ne : noteGroup.getNotes()) {
        // key相同，则去noteInfo
        if (StringUtils.equals(noteKey2, StringHelper.getNoteKey(ne.getKey()))) {
          if (ne.getFootnote() != null)
            matchKeys.add(ne);
        }
      }

      if (matchKeys.size() == 1) {
        NoteEntry noteInfo = matchKeys.get(0);
        fromId = noteInfo.getFootnote().getLabel();
      }
    }

    // 在注释正文中查找“注”加编号，匹配唯一的注释
    if (!footnotesById.containsKey(fromId) && !StringUtils.isEmpty(noteKey2) && noteGroup != null) {
      // Search note bodies for the header, such as "注2". A hit counts within the first 20
      // characters, or later only right after "；", "，" or "。". For example, "……。注2：……" at index 30
      // counts, but "见注2" at the same position does not.
      String noteHeader = "注" + noteKey2;

      List<NoteEntry> matchKeys = new ArrayList<NoteEntry>();
      for (NoteEntry ne : noteGroup.getNotes()) {
        String text = ne.getText();
        int ix = text.indexOf(noteHeader);
        if (ix != -1) {
          if (ne.getFootnote() != null) {
            if (ix < notePredecessorCharLength) {
              matchKeys.add(ne);
            } else {
              // 前一个字符是分隔符时才算注释开头
              char ch = text.charAt(ix - 1);

              if (ch == '；' || ch == '，' || ch == '。')
                matchKeys.add(ne);
            }
          }
        }
      }

      if (matchKeys.size() == 1) {
        NoteEntry noteInfo = matchKeys.get(0);
        fromId = noteInfo.getFootnote().getLabel();
      }
    }

    if (footnotesById.containsKey(fromId)) {
      // 每一个节点都应该有一个id
      String factId = targetFact.getId();
      // Locators and arcs refer to facts by id, so a fact without one gets "f" plus the next
      // counter value.
      if (StringUtils.isEmpty(factId)) {
        factId = "f" + (++counter);
        targetFact.setId(factId);
      }

      // The marker attribute ensures a fact gets only one locator, even when it is linked to
      // several notes.
      if (!"true".equals(targetFact.getAttributeValue(WordDocument.gbiccFootnote))) {
        Loc locator = link.createLoc(targetFact, factId);
        locator.setAttribute(QNameConstants.xlinkHref, "#" + factId);
        link.appendChild(locator);

        // 脚注替换标记
        targetFact.setAttribute(WordDocument.gbiccFootnote, "true");
      }

      factElements.put(targetFact, context);
      // Keying arcs on fact id plus footnote id prevents duplicate arcs for the same pair.
      String key = factId + fromId;
      if (!arcsByKey.containsKey(key)) {
        Arc arc = footnoteLink.createArc(QNameConstants.footnoteArc,
            "http://www.dalvibex.org/2003/arcrole/fact-footnote", "1");
        arc.setFrom(factId);
        arc.setTo(fromId);

        link.appendChild(arc);
        arcsByKey.put(key, arc);
      }

    } else {

      // Unresolved keys longer than 10 characters, and texts like "注释1.2", are dropped without any
      // message.
      if (noteKey != null && noteKey.length() > 10)
        return;

      String tv = targetFact.getInnerText();
      if (tv.contains("注释") && (tv.contains(".") || tv.contains("．")))
        return;

      MapInfo mapInfo2 = mapInfo instanceof MapInfo ? (MapInfo) mapInfo : null;
      MapSection section = mapInfo2 != null ? mapInfo2.getTrueSection() : null;

      String str = section != null ? "@" + section.getTitle() : null;
      XbrlMessage msg = new XbrlMessage("COMMON", "注解内容未正确读取，请检查确认：" + targetFact.getInnerText() + (
          str != null ? str : ""),
          MsgLevel.Error, null);
      if (control != null && asyncJumpOrColor) {
        String tag = getAxisLocation(control);
        if (!StringUtils.isEmpty(tag))
          msg.setTag(tag);
      }
      MapItemType mapItem = null;
      if (mapInfo instanceof MapItemType)
        mapItem = (MapItemType) mapInfo;

      // For a string item in the first column, the unresolved note is only logged as a warning
      // instead of being sent as an error.
      if (mapInfo2 != null) {
        // 首列的文本项不再标注为注解，而是输出一个warn
        if (mapItem != null && mapItem.getXbrlConcept() != null
            && mapItem.getXbrlConcept().isStringItem()
            && StringHelper.getColumnIndexFromCellAddress(mapInfo2.getCellAddress()) == 0) {
          logger.warn(msg.getMessage());
          if (validateResult3 != null)
            validateResult3.addLogMessage(msg.getMessage());
          return;
        }
      }

      sendMessage(msg);
    }
  }

  private Map<String, Arc> arcsByKey = new HashMap<String, Arc>();

  PrefixLocalName prefixLocalName = new PrefixLocalName();

  Map<String, List<String>> conceptNames = new HashMap<String, List<String>>();

  RetaggingContext retaggingContext = new RetaggingContext();

  private Map<Fact, XdmElement> factElements = new HashMap<Fact, XdmElement>();


  @Override
  void clearState() {
    // This runs only when the active template enables the balance test.
    if (getMapping() != null && _activeDocument != null
        && getActiveTemplate() != null && getActiveTemplate().isBalanceTest(true)) {
      List<XbrlError> errors = validateResult.getErrorList();

      RetaggingContext context = retaggingContext;

      Set<Fact> targetFacts = new HashSet<Fact>();
      // The loop runs from the end, so indices not yet visited stay valid if removeError shrinks
      // this same list.
      for (int i = errors.size() - 1; i >= 0; i--) {
        try {
          XbrlError error = errors.get(i);

          RadiusErrorValidator validator = new RadiusErrorValidator(error, this);

          // 处理错误属于不平，则进行一次规则的校验
          if (validator.getRadius() == null || BigDecimal.ZERO.compareTo(validator.getRadius()) == 0)
            continue;

          validator.document = _activeDocument;
          validator.mapping = getMapping();
          validator.substituteTags = this.conceptNames;
          validator.retagging = context;
          ComplexRule rule = validator.findComplexRule();

          // 描述不平公式
          if (rule == null || rule.getExpression() == null || rule.getExpression().contains("*")) {
            continue;
          }

          if (rule.getExpression().contains("/")) {
            if (validator.isPercentageRadius()) {
              validateResult.removeError(validator.error);
            }
            continue;
          }

          validator.reconcileTable();

          // When the recheck passes, the error is removed, and the facts the validator collected
          // are negated below.
          if (validator.check() || validator.checkByMergedFacts()) {
            // 校验通过，移除该错误
            validateResult.removeError(validator.error);

            // 收集错误的Fact
            if (validator.targetFacts != null)
              targetFacts.addAll(validator.targetFacts);

            buildRuleCheckResult(rule, validator.getCalcDetail(), validator.getCheckResult());
          } else {
            buildRuleCheckResult(rule, validator.getCalcDetail(), CheckResultEnum.Error);
          }

        } catch (Throwable e) {
          logger.error("customItemsErrorCheck: " + IOHelper.getFileName(_activeDocument.getBaseURI()), e);
        }
      }

      // 先给Fact做取反处理
      if (!targetFacts.isEmpty()) {
        // The facts are held in a Set, so each one is negated once even if several rules reported
        // it. For example, a value parsed as 120 becomes "-120".
        for (Fact f : targetFacts) {
          BigDecimal tv = Decimal.parse(f.getInnerText());
          if (tv != null)
            f.setInnerText(tv.negate().toPlainString());
        }
      }

      // 结案，同步取反的结果
      context.flushSumItems();
      if (!context.getCells().isEmpty()) {
        applyRetagging(context, true);
      }

      if (rows != null) {
        // Temporary row and cell controls are removed after use.
        for (WdRow row : rows) {
          // 清除控件
          WdContentControl cc = row.getRowControl();
          if (cc != null)
            cc.removeControlOnly();

          for (WdCell c : row.getCells()) {
            c.reset();
            c.setCellControl(null);
          }
        }
      }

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

    ControlRowPair(WdContentControl control2, WdRow row2) {
      super();
      this.control = control2;
      this.row = row2;
    }
  }

  static class TupleTable {
    private final VirtualTuple tuple;
    private final WdTable table;

    VirtualTuple getTuple() {
      return tuple;
    }

    WdTable getTable() {
      return table;
    }

    TupleTable(VirtualTuple tuple2, WdTable table2) {
      super();
      this.tuple = tuple2;
      this.table = table2;
    }

    /**
     * Equality compares the tuple and table by identity, and the hash is built from both, so equal
     * pairs always hash the same.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      return tuple.hashCode() * prime + (table == null ? 0 : table.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof TupleTable) {
        TupleTable other = (TupleTable) obj;
        if (other.table == this.table && other.tuple == this.tuple)
          return true;
      }
      return false;
    }
  }

  private void buildTupleChildren(IWordControl control, MapAxisTuple tuple,
      DocumentMapping mapping, XdmElement context) {
    // A tuple with no children produces no facts.
    if (tuple == null || tuple.getChildren() == null || tuple.getChildren().size() == 0) {
      logger.debug("tuple映射为空：" + tuple);
      return;
    }

    String concept = tuple.getConcept();
    // A tuple without a concept name takes it from its extension concept, when one can be built.
    if (StringUtils.isEmpty(concept) && tuple.getExtendConcept() != null) {
      tuple.updateExtendInfo();

      XbrlConcept xbrl = getExtendBuilder().BuildConcept(tuple.getExtendConcept(), tuple);
      if (xbrl != null) {
        concept = xbrl.getPrefixedName();
        xbrl.getQName();
      }
    }

    // 绑定Dimension的ContextBuilder
    for (IMapInfo model : tuple.getChildren()) {
      if (model.getMapType() != MapType.Dimension || !(model instanceof MapDimension))
        continue;

      MapDimension md = (MapDimension) model;
      IWordControl memberControl = null;
      try {
        memberControl = control.getContentControl(md.getName());
      } catch (DataModelException e) {
        e.printStackTrace();
      }
      if (memberControl != null)
        getContextBuilder(activeMapping).setMemberConcept(md, memberControl.getInnerText());
      else
        getContextBuilder(activeMapping).setMemberConcept(md, "");
    }

    // If the concept cannot be resolved, no child facts are built.
    XbrlConcept cc = _dts.getConcept(concept);
    if (cc == null)
      return;

    cc.getQName();
    // 创建成员节点
    List<IMapInfo> maps = tuple.getChildren();
    IWordControl tmpControl = control;
    for (IMapInfo model : maps) {
      MapInfo info = model instanceof MapInfo ? (MapInfo) model : null;
      // 不是单元格映射，跳过
      if (info == null)
        continue;

      List<IWordControl> membersControl = _activeDocument.getContentControlsFromName(info.name,
          tmpControl.getDom());
      int cc1 = membersControl.size();
      for (IWordControl mc : membersControl) {
        switch (model.getMapType()) {
          case StringItem:
          case NumericItem:
          case CustomItem:
            MapItemType itemType = (MapItemType) model;
            buildFact(mc.getRange(), itemType, mapping, context, mc);
            break;
          case Tuple:
            MapTuple tt = (MapTuple) model;
            try {
              buildTuple(mc, null, tt, mapping, context);
            } catch (Exception ex) {
              if (serverContext != null)
                serverContext.getDbWriteService().occurException("buildTupleNested", ex);
              ex.printStackTrace();
            }

            break;
          case Region:
            MapRegion mapRegion = model instanceof MapRegion ? (MapRegion) model : null;
            if (mapRegion != null)
              buildRegion(mc.getRange(), mapRegion, mapping, context);
            break;
          default:
            break;
        }
      }
      // 该节点下的Fact都没有，兼容处理映射到Tuple虚拟节点
      if (cc1 == 0 && info.name != null && info.name.startsWith("VIRTUAL")
          && model instanceof MapItemType) {
        buildFact((MapItemType) model, mapping, context, control.getDom());
      }
    }
  }
}
