package org.dalvibex.word.report;

import java.io.File;
import java.util.Set;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.KeepColumnControlType;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.VerticalMergeType;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdCellControl;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.tagging.core.AxisSmartTagging;
import org.dalvibex.word.tagging.core.StringCache;
import org.dalvibex.word.tagging.core.SynonymData;
import org.dalvibex.word.template.custom.StdDocument;
import org.dalvibex.word.template.mapping.AxisType;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.lang.CLRString;
import system.xml.XmlBoolean;

public class XbrlInstanceBuilder extends XbrlBuilderBase {

  private static final Logger logger = Logger.getLogger(XbrlInstanceBuilder.class);  
  
  /**
   * 重新标记表格，发生修正时返回 true.
   */
  public boolean retaggingTable(WdTable tab, boolean skipTaggedRow,Set<WdCell> retagCells, StringCache cache) {
    // Tables whose "retagged" attribute reads true are skipped. The result is true when at least
    // one row was retagged, a title row was fixed or a "Negative" match type was recorded.
    if (!mapping.supportRetagging() || XmlBoolean.valueOf(tab.getAttributeValue("retagged")))
      return false;
    WordDocument doc = tab.getOwnerDocument();
    MapSection sect = null;
    int retagRows = 0, titleRows = 0, fixRows = 0;
    WdTable tmpTable = null;
    boolean isZct = false, structChanged = false, negativeMatched = false;
    AxisType old = AxisType.Inherited;
    try {
      sect = tab.getTrueSection(mapping);
      if (sect == null || sect.isTaggingRequired() || sect.hasKeyCode(KeyActionType.Dummy, "NO_FIX_TAG"))
        return false;      
      WdContentControl ctrl = tab.getSectionControl(mapping);
      String capTxt= null;
      if (ctrl != null) {
        capTxt = ctrl.getTitle();
        if (capTxt != null && capTxt.length() > 0 && capTxt.charAt(capTxt.length() - 1) == '√')
          isZct = true;
      }
      // The axis type is switched to Column only while the copy is tagged. The finally block
      // writes old back whenever sect is set, including on exceptions and early returns.
      old = sect.getAxisType();
      sect.setAxisType(AxisType.Column);
      WdContentControl ctrl2 = tab.getSectionControl(mapping);
      boolean newCCT = ctrl2 != null && ctrl2.isConfirmed();
      // A deep copy of the table is placed right after the original and tagged from scratch. Rows
      // and cells of both tables are then paired by index, so the copy must keep the original's
      // row and cell layout.
      tmpTable = (WdTable) doc.importNode(tab, true);
      tab.getParent().insertAfter(tmpTable, tab);
      AxisSmartTagging aa = new AxisSmartTagging(serverContext);
      tmpTable.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl, false);
      aa.semiTagging(tmpTable, this._activeDocument, true,true);
      String caption = null;
      MapLogicTable mlt = tab.getMapTable();
      int rc = tab.getRows().size();
      WdCell cell = tab.getCell(rc - 1, 0);
      String tmpLast = cell != null ? CLRString.trimAll(cell.getInnerText()) : null;
      
      for (int i = 0; i < rc; i++) {
        WdRow r0 = tab.getRow(i);
        WdRow r1 = tmpTable.getRow(i);
        if (r1 == null)
          continue;
        // Row 0 is always handled as a title row, as is any row the copy's map table reports as a
        // title row. A title row that receives any fix is counted once and skips all row-level
        // processing below.
        if (i == 0 || r1.isTitleRow(tmpTable.getMapTable())) {//标题行
          boolean fixed = false;
          for (int j = 0, jj = r1.getCells().size(); j < jj; j++) {
            WdCell wc0 = r0.getCell(j);
            WdCell wc1 = r1.getCell(j);
            IWordControl ctrl0 = wc0.getTargetControl();            
            IWordControl ctrl1 = wc1.getTargetControl();
            
            if(ctrl0 == null && ctrl1 != null){
              wc0.wrapContentControl(ctrl1.getTag(),ctrl1.getTitle());
              if (SystemUtils.IS_OS_WINDOWS){
                File file = new File("D:/temp/");
                if(file.exists()){
                   String msg= wc0.getInnerText() +"@" + tab.getTitle() +" #" + this._template.getInstance().getContexts().company  +"\r\n";
                   IOHelper.appendToFile(new File("D:/temp/title.txt"), msg);
                }
              }
              //移除第0列之外的
              if(j!=0){
                tab.removeColumnCustomControl(wc0, this.mapping);
              }
              fixed = true;
            }else if(wc1.isConfirmed()){
              if(ctrl0 != null && ctrl1 == null){
                wc0.removeCellControl();
                wc0.clearCache();
                tab.removeColumnCustomControl(wc0, this.mapping);
              }
              else if(ctrl0 != null && ctrl1 != null){
                if( !StringUtils.equals(ctrl0.getSourceTag(), ctrl1.getSourceTag())){
                  wc0.removeCellControl();
                  wc0.wrapContentControl(ctrl1.getTag(),ctrl1.getTitle());
                  wc0.clearCache();
                  tab.removeColumnCustomControl(wc0, this.mapping);
                }
              }
              
              if (SystemUtils.IS_OS_WINDOWS){
                File file = new File("D:/temp/");
                if(file.exists()){
                   String msg= wc0.getInnerText() +"@" + tab.getTitle() +" #" + this._template.getInstance().getContexts().company  +"\r\n";
                   IOHelper.appendToFile(new File("D:/temp/title.txt"), msg);
                }              
              }
              fixed = true;
            }else if(ctrl0 instanceof WdCellControl && ctrl1 != null){
              String t0 = ctrl0.getSourceTag();
              String t1 = ctrl1.getSourceTag();
              if(StringUtils.equals(t0, t1)){
                WdCellControl cc = (WdCellControl)ctrl0;
                cc.setAnchor(true);
                wc0.wrapContentControl(ctrl0.getSourceTag(),"");
                fixed = true;
              }    
            }
          }
          if (fixed) {
            titleRows++;
            continue;
          }
        }
        // Back-fills text only when both rows have the same cell count, from column 1 on, into
        // cells whose number-trimmed text is empty. A cell is left alone when the copy's text is
        // empty too.
        if (r1.isRecall() && r1.getCells().size() == r0.getCells().size()) {// 回填文本
          for (int j = 1, jj = r1.getCells().size(); j < jj; j++) {
            WdCell wc0 = r0.getCell(j);
            if (StringUtils.isEmpty(StringHelper.trimNumber(wc0.getInnerText()))) {
              String t = r1.getCell(j).getInnerText();
              if (!StringUtils.isEmpty(StringHelper.trimNumber(t))) {
                wc0.setText(t);
              }
            }
          }
        }

        if (r1.isIgnoreVerticalRule()) {
          r0.setIgnoreVerticalRule(true);
          r0.setAttribute("rowWeight", r1.getAttributeValue("rowWeight"));
        }
        // 同步符号翻转设置
        Boolean swaped = r1.isSwapSign();
        if (swaped != null)
          r0.setSwapSign(swaped);
        WdContentControl contRowCtrl = r0.getRowControl();
        WdContentControl contRowCtrl2 = r1.getRowControl();
        WdCell firstCell0 = r0.getCell(0);
        WdCell firstCell1 = r1.getCell(0);
        if (firstCell0 == null || firstCell1 == null)
          continue;
        if(firstCell1.isWarn())
          firstCell0.setWarn(true);
        WdContentControl oldCtrl = firstCell0.getContentControl();
        if ((oldCtrl != null && oldCtrl.isConfirmed()) || (contRowCtrl != null && contRowCtrl.isConfirmed()))
          continue; // 已确认的内容
        // 以下处理未确认的控件，与重新标记的临时表格比对
        IWordControl newCtrl = firstCell1.getTargetControl();
        WdCellControl cc = newCtrl instanceof WdCellControl ? (WdCellControl) newCtrl : null;
        // A logic cell control found in the copy does not count as a new control for the first
        // cell.
        if (cc != null && cc.isLogicControl())
          newCtrl = null;
        
        if(firstCell0.isConfirmed()|| (oldCtrl != null && oldCtrl.isConfirmed()) || (contRowCtrl != null && contRowCtrl.isConfirmed()) )
          continue; //已经确认过
        // More than one sdt child under the first cell means nested controls, and that row is left
        // as it is.
        if (oldCtrl != null && XdmHelper.getTypedChildren(firstCell0, WordDocument.sdt).size() > 1)
          continue;// 区块内的控件有相互嵌套，不处理.                 
        
        if (contRowCtrl2 == null && r1.isTagNoControl())
          r0.setTagNoControl(true);

        String sceneTxt = firstCell1.getAttributeValue("matchType");
        boolean firstCell1Confitmed = firstCell1.isConfirmed();

        IMapInfo map0 = oldCtrl != null ? mapping.getMapping(oldCtrl.getSourceTag()) : null;
        IMapInfo newMap = newCtrl != null ? mapping.getMapping(newCtrl.getSourceTag()) : null;
        IMapInfo rmap0 = contRowCtrl != null ? mapping.getMapping(contRowCtrl.getSourceTag()) : null;
        IMapInfo rmap1 = contRowCtrl2 != null? mapping.getMapping(contRowCtrl2.getSourceTag()) : null;
        
        // map0 may be cleared at 272, 358 or 368 to force retagging, so the original cell mapping
        // is kept here for the "原匹配" part of the correction message.
        IMapInfo map0Old = map0;
        if (firstCell1Confitmed) {
          // 已确认
          firstCell0.setConfirmed(true);
          // Mappings are compared by reference here and below. Once the copy confirms the row, an
          // old control with a different mapping is unwrapped.
          if (oldCtrl != null && map0 != newMap){//标签不一致
            oldCtrl.removeControlOnly();
            structChanged = true;
          } 
          if (newMap == null && map0 == null && rmap0 == null && rmap1 == null) {
            r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.Default);
            continue;
          }
          // Both sides map to the same serial concept, so only one trailing control is removed.
          // structChanged stays true once any row sets it.
          if (map0 == newMap && newMap instanceof MapItemType) {
            MapItemType mit = (MapItemType) newMap;
            if (mit.isSerialConcept()) {
              boolean tmp = r0.removeTailControls(1) || structChanged;
              structChanged = tmp;
              continue;
            }
          }
        } 
        // isZct holds when the section control title ends with '√'. In that case, rows with
        // neither a cell control nor a row control are never tagged.
        if (isZct && oldCtrl == null && contRowCtrl == null)
          continue;
        if (map0 == null && rmap0 == null && newCCT)
          continue;
        // Both tables agree on the row tuple, but the old cell mapping is not under it. Only that
        // cell control is removed, and the row counts as retagged.
        if (rmap0 == rmap1 && rmap1 != null && map0 != null) {
          //原控件不属于行标签
          if (!map0.isDescedantsOf(rmap0)) {
            oldCtrl.removeControlOnly();
            retagRows++;
            continue;
          }
        }
        if (map0 instanceof MapItemType && ((MapItemType) map0).isSerialConcept() && newMap == null
            && rmap0 == null && rmap1 == null) {
          firstCell1Confitmed = firstCell1Confitmed || isListTotalRow((MapItemType) map0, firstCell0, tmpTable);
        }
        // This skips an unconfirmed, non-last row whose new placeholder text equals the last row's
        // trimmed text. It applies only when the logical row is not a row group and that text
        // occurs at most once as a line item (null or 1).
        if (!firstCell1Confitmed && i != rc - 1 && tmpLast != null && mlt != null && newMap != null && map0 == null
            && newMap instanceof MapPlaceholder) {//与最后一行文本相同
          MapPlaceholder ph = (MapPlaceholder) newMap;
          if (tmpLast.length() > 0 && tmpLast.equals(ph.getWordText())){
            Integer iii = mlt.getLineItems().get(tmpLast);
            MapLogicRow row = mlt.getRowByTag(newMap.getName());
            if(row!=null && !row.isRowGroup() &&(iii==null || iii==1)){
              //非行聚合
              continue;
            }
          }
        }
        // Single-item case: the row tuple exists only in the copy, the copy has no first-cell
        // control and the old cell mapped to a placeholder.
        boolean singleCT = rmap0 == null && rmap1 instanceof ITuple
            && newCtrl == null  && map0 instanceof MapPlaceholder;
        
        // Vertically merged continuation cells are never retagged from the copy. A non-empty
        // matchType must also pass passMatchType.
        if (newCtrl != null && firstCell0.getVerticalMergeType() != VerticalMergeType.Merge
        		&& (StringUtils.isEmpty(sceneTxt) || RetaggingContext.passMatchType(sceneTxt, firstCell0, map0, newMap))) {
          boolean tt = "true".equals(firstCell0.getAttributeValue("textChanged"));
          // The cache is created lazily and then reused for the rest of the table, so one cache
          // serves every row's text comparisons.
          if(cache==null && tt==false)
        	  cache = new StringCache();
          if (tt == false && map0 != null && oldCtrl != null && RetaggingContext.isTextChanged(firstCell0, map0, oldCtrl, cache, this._template)) {
            tt = true;
          }
          // The copy's row tuple has an extension concept that the original lacks, or whose short
          // label differs. Row controls are stripped and the old mapping is forgotten so the row
          // is tagged afresh.
          if (tt == false && rmap1 instanceof MapTuple){
            MapTuple mt0 = (MapTuple)rmap1;
            MapTuple mt1 = (rmap0 instanceof MapTuple)?(MapTuple)rmap0:null;
            if(mt0.getExtendConcept() != null && (rmap0==null || mt1.getExtendConcept() == null ||
              !StringUtils.equals(mt0.getExtendConcept().getShortLabel(), mt1.getExtendConcept().getShortLabel()))){
              //去除扩展列的标记
              r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
              map0 = null;
              oldCtrl = null;
            }
          }
          if (tt) {
            if (contRowCtrl == null && contRowCtrl2 != null && map0 instanceof MapPlaceholder && rmap1 instanceof MapTuple){
              singleCT = true;
            }else if(tmpTable.isSingleItem(i,newCtrl.getSourceTag())){
              singleCT = true;
            }else if (map0 instanceof MapPlaceholder && newMap instanceof MapItemType && ((MapItemType) newMap).isSerialConcept()){
              singleCT = true;
            }
          }
          // The original had a row control that the copy lost. The first-cell text is looked up as
          // a line item, first raw and then as pure text.
          if(  singleCT==false && mlt!=null && contRowCtrl!=null && contRowCtrl2==null && newCtrl!=null){
             String wtext = firstCell0.getInnerText().trim();
             boolean ok = mlt.getLineItems().containsKey(wtext);
             if( ok==false){
               String tmp = StringHelper.getPureTextQuick(wtext);
               if(tmp!=null && tmp!=wtext)
                 ok = mlt.getLineItems().containsKey(tmp);
             }
             if(ok==true && sect!=null && sect.supportExtendRow()){
               MapPlaceholder ph = (newMap instanceof MapPlaceholder)?(MapPlaceholder)newMap : null;
               if(ph!=null && ph.isRetagged()){
                 //已纳入自动标记且支持表内扩展的，不放过单一维度
                 if(tmpTable.isSingleItem(i,mapping)==false){
                   continue;
                 }
               }
             }
             if(ok==true && tmpTable.isSingleItem(i, newCtrl.getSourceTag())){
               singleCT  = true;
             }
           }
          // When not single, the copy is trusted if the item is single both in the copy and before
          // this row in the original, or if the two row tuples differ. Otherwise an existing old
          // control is kept.
          if(singleCT==false){     
            if (rmap1 == null && newMap!=null && tmpTable.isSingleItem(i, newMap.getName())
                && tab.isSingleItemBefore(i , newMap.getName())){
              firstCell1Confitmed = true;
            }else if (rmap0 != null && rmap1 != null && rmap0 != rmap1) {
              firstCell1Confitmed = true;
            }else if (oldCtrl != null) {
              if (map0 == newMap && newMap instanceof MapItemType && ((MapItemType) newMap).isSerialConcept()) {
                boolean tmp = r0.removeTailControls(1) || structChanged;
                structChanged = tmp;
              }
              continue;
            } 
          }
        } 
        // Same row control tag on both sides: cell controls whose mapping differs from the copy
        // are removed. The row counts as retagged only if any were removed, and processing always
        // moves to the next row.
        if (contRowCtrl != null && contRowCtrl2 != null && StringUtils.equals(contRowCtrl.getTag(),contRowCtrl2.getTag())) {// 内容一致
          boolean txtChanged = false;
          for (int j = 0, jj = r1.getCells().size(); j < jj; j++) {
            WdCell wc0 = r0.getCell(j);
            WdCell wc1 = r1.getCell(j);
            IWordControl ctrl0 = wc0!=null ? wc0.getTargetControl() : null;
            IWordControl ctrl1 = wc1!=null ? wc1.getTargetControl() : null;
            IMapInfo xmap0 = ctrl0 != null ? mapping.getMapping(ctrl0.getSourceTag()) : null;
            IMapInfo xmap1 = ctrl1 != null ? mapping.getMapping(ctrl1.getSourceTag()) : null;
            if (xmap0 != null && xmap1 != null && xmap0 != xmap1) {
              ctrl0.removeControl(false);
              txtChanged = true;
              wc0.reset();
              this._activeDocument.removeControlCache(ctrl0);
            }
          }
          if (txtChanged)
            retagRows++;
          continue;
        }
        // f1 is taken before line 350 can patch a row control onto r0, so it reflects only the row
        // controls that existed before this pass; a row patched below still counts as having had
        // none.
        boolean f1 = contRowCtrl != null || contRowCtrl2 != null;
        if (contRowCtrl == null && firstCell0.getContentControl() != null) {
          //单元格控件属于元组时，补行标记
          IMapInfo xmap0 = mapping.getMapping(firstCell0.getContentControl().getSourceTag());
          
          // A cell control whose mapping sits in a tuple, with no enclosing control for that
          // tuple, gets a row control wrapped around the row.
          if (xmap0 != null && xmap0.getParent() instanceof MapTuple) {
            MapTuple mt = (MapTuple) xmap0.getParent();
            WdContentControl xcc = XdmHelper.getParentWithControlTag(firstCell0.getContentControl(), mt);
            if (xcc == null) {
              contRowCtrl = r0.wrapContentControl(mt.getName(), null);
              firstCell0.setPatchTagged(true);
              retagRows++;
            }
          }
          if(rmap1 !=null && xmap0 instanceof MapPlaceholder){
        	if(tmpTable.isSinlgeItemTagged(i,xmap0.getName())){
        		r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
        		map0 = null;
                oldCtrl = null;
        	}
          }          
          if(rmap1 !=null && map0!=null && xmap0 instanceof MapPlaceholder){
            //需检查表内标记内容是否发生了变化
            if (cache == null)
          	  cache = new StringCache();        	
         	if(RetaggingContext.isTextChanged(firstCell0, xmap0, oldCtrl,cache,this._template)){
        		r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
            	map0 = null;
                oldCtrl = null;  
            }
          }
        }
        if (oldCtrl != null && newCtrl != null && StringUtils.equals(oldCtrl.getTag(), newCtrl.getTag())) {
          boolean diffParent = false;
          if (contRowCtrl != null && contRowCtrl2 == null) {
            IMapInfo xmap0 = contRowCtrl != null ? mapping.getMapping(contRowCtrl.getTag()) : null;
            IMapInfo xmap1 = contRowCtrl != null ? mapping.getMapping(oldCtrl.getTag()) : null;
            if (xmap1 != null && xmap1.getParent() != xmap0) {
              diffParent = true;
            }
          }
          // Same cell tag and no row controls on either side keeps the row. A "Negative" match
          // type alone is enough to make the method return true.
          if (!diffParent && !f1) {
            if (!StringUtils.isEmpty(sceneTxt)) {
              negativeMatched = negativeMatched || "Negative".equals(sceneTxt);
              firstCell0.setAttribute("matchType", sceneTxt);
            }
            continue;
          }
        }
        // This checks whether a custom subject picked a standard item. At most one warning is sent
        // per row, for the first non-tuple column item whose concept label equals the first-cell
        // text. Items whose description contains "附注" or that have no concept are ignored.
        if (contRowCtrl2 == null && newCtrl == null && !firstCell0.isVMergeCell() && !firstCell1Confitmed) {
          // 检测自定义科目是否误选标准科目
          if (oldCtrl != null) {
            String sub0 = CLRString.trimAll(StringHelper.getPureText(firstCell0.getInnerText()));
            for (int q = 1; q < r0.getCells().size(); q++) {
              IWordControl wcc = r0.getCell(q).getTargetControl();
              if (wcc instanceof WdContentControl) {
                MapItemType mit = mapping.getItem(wcc.getSourceTag());
                if (mit == null || mit.toString().contains("附注") || StringUtils.isEmpty(mit.getConcept()))
                  continue;
                if (mit.getParent() instanceof MapTuple)
                  continue;
                StdDocument stdDoc = StdDocument.loadDefault(this.serverContext, this._template);
                if (stdDoc != null && stdDoc.isConceptLabel(mit.getConcept(), sub0, this.getTaxonomySet())) {
                  XbrlMessage msg = new XbrlMessage("语义检测",
                      "添加自定义科目“" + firstCell0.getInnerText() + "”，选择了标准科目“" + mit.getLabel() + "”，请确认是否正确",
                      MsgLevel.Warning, null);
                  msg.setTag(this.getAxisLocation(oldCtrl));
                  this.sendMessage(msg);
                  break;
                }
              }
            }
          }
          if (!firstCell1Confitmed)
            continue;
        }
        
        // A dynamic row that the copy no longer supports loses its row controls and counts as
        // retagged, without being tagged again.
        if(!firstCell1Confitmed && rmap0 instanceof MapInfo && rmap1 == null && newMap!=null && !StringUtils.isEmpty(sceneTxt) && !tmpTable.isPermitDynamic((MapInfo)rmap0, i)){
          if(SystemUtils.IS_OS_WINDOWS)
        	 logger.info("取消动态行：" + r0.toString() + " T: " + rmap0 + " @"+tab.getTitle()); 
          r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
          retagRows++;
        }else if(firstCell1Confitmed|| singleCT|| retagCells == null || retagCells.isEmpty()  || retagCells.contains(firstCell0)){
          if(singleCT && firstCell1Confitmed ==false  && map0 instanceof MapPlaceholder && rmap1 !=null && !tab.isSingleItemBefore(i , map0.getName())){
            firstCell1Confitmed = true; // 未标单一维度
          }
          if (singleCT && !firstCell1Confitmed) {
            //两个单元格属性不一致时，不处理
            boolean notMatched = false;
            // Columns are compared from right to left, and the first difference in item mapping
            // stops the scan. A row where every column matches is not retagged.
            for (int k = r0.getCells().size() - 1; k > -1; k--) {
              WdCell wc0 = r0.getCell(k);
              WdCell wc1 = r1.getCell(k);            

              IWordControl ctrl0 = wc0!=null ? wc0.getTargetControl() : null;
              IWordControl ctrl1 = wc1!=null ? wc1.getTargetControl() : null;
              IMapInfo xmap0 = ctrl0 == null ? null : mapping.getMapping(ctrl0.getSourceTag());
              IMapInfo xmap1 = ctrl1 == null ? null : mapping.getMapping(ctrl1.getSourceTag());
              if(xmap0 instanceof MapItemType && xmap1 instanceof MapItemType){
                if(((MapItemType)xmap0).isEquals(((MapItemType)xmap1))==false){
                  notMatched = true;
                  break;
                }
              }else if(xmap0 instanceof MapItemType|| xmap1 instanceof MapItemType){
                notMatched = true;
                break;
              }
            }
            
            if(notMatched && contRowCtrl == null && contRowCtrl2!=null && map0 instanceof MapPlaceholder){
              MapPlaceholder ph0 = (MapPlaceholder)map0;
              String t0 = firstCell0.getInnerText();
              String t1 = StringHelper.getPureText(ph0.getWordText());
              String t2 = StringHelper.getPureText(firstCell0.getInnerText());
              // Text containment either way, swapped containment or a synonym match keeps the old
              // tagging.
              if(t2.contains(t1) || t1.contains(t2) || StringHelper.swapContains(t1, t2)){
                continue;
              }
              if (cache == null)
              	cache = new StringCache();
              SynonymData sd0 = new SynonymData(t0, cache, sect.getName());
              SynonymData sd1 = new SynonymData(ph0.getWordText(), cache , sect.getName());
              if(sd0.isMatch4Keep(sd1, this._template)==true)
                continue;
              // 表底合计行处理
              if(i== tab.getRows().size()-1 && "合计".equals(t1) && t2.startsWith("一年以上") ){
                continue;
              }              
              if(i== tab.getRows().size()-1 && "合计".equals(t2)){
                //表底合计
                continue;
              }              
            }else if(notMatched && contRowCtrl==null && contRowCtrl2==null && oldCtrl!=null && newCtrl!=null){            
              if(mlt!=null && r0.isDataRow() && mlt.isDataRow(oldCtrl.getSourceTag()) && mlt.isDataRow(newCtrl.getSourceTag())==false){
                continue;
              }             
              if(map0 instanceof  MapPlaceholder || (newMap instanceof MapItemType && ((MapItemType)newMap).isSerialConcept()) ){
                MapPlaceholder ph0 = (MapPlaceholder)map0;
                String t0 = firstCell0.getInnerText();
                String t1 = StringHelper.getPureText(ph0.getWordText());
                String t2 = StringHelper.getPureText(firstCell0.getInnerText());
                if(t2.contains(t1) || t1.contains(t2) || StringHelper.swapContains(t1, t2)){
                  continue;
                }
                if (cache == null)
              	    cache = new StringCache();
                SynonymData sd0 = new SynonymData(t0, cache, sect.getName());
                SynonymData sd1 = new SynonymData(ph0.getWordText(), cache , sect.getName());
                if(sd0.isMatch4Keep(sd1, this._template)){
                  continue;
                }
              }
            }
            if(notMatched==false)
              continue;
          }          
          if (newCtrl == null && contRowCtrl2 == null && firstCell0.isVMergeCell())
            continue;
          if(newMap instanceof MapPlaceholder && rmap1 == null && !tab.isSingleItemBefore(i , newMap.getName())){
            MapLogicTable mmlt = tab.getMapTable();
            MapLogicRow xmlr = mmlt!=null ? mmlt.getRowByTag(newMap.getName()) : null;
            if(xmlr != null && xmlr.isRowGroup()==false){
              continue;
            }
          }
          // In report sections whose table title contains "权益变动", the list format of the cell text
          // must equal that of the placeholder text. If it is empty or differs, the row is left
          // alone.
          if(map0!=null && newMap instanceof MapPlaceholder && sect.getTitle()!=null && sect.getTitle().contains("报表")){
        	  if(caption == null){
        		  caption = tab.getTitle();
        	  }
        	  if(caption != null && caption.contains("权益变动")){ 
	        	  MapPlaceholder ph = (MapPlaceholder)newMap;
	        	  String sss = StringHelper.getListFormat(firstCell0.getInnerText());
	        	  String xxx = StringHelper.getListFormat(ph.getWordText());
	        	  if(StringUtils.isEmpty(sss)|| !sss.equals(xxx)){
	        		  continue;
	        	  }
        	  }
          }
          retagRows++;
          if (singleCT)
            fixRows++;
          // Row controls are stripped first so the controls from the copy can be wrapped again
          // without nesting.
          r0.keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
          if (contRowCtrl2 != null) {// 需要补一个行标记
            r0.wrapContentControl(contRowCtrl2.getTag(), contRowCtrl2.getTitle());
            firstCell0.setPatchTagged(true);
            ITuple tpl = rmap1 instanceof ITuple?(ITuple)rmap1:null;     
            WdLogicCell logicCell = tab.getLogicCell(i, 0); 
            // For a vertically merged top cell, the following merged rows lose their row controls
            // while their primary cell is this one. This applies when the cell address contains
            // "S1_" or when its row span equals the tuple's default rows.
            if(tpl!=null && logicCell!=null && logicCell.isVMerge()
               && logicCell.isTopCell(i , 0) && newMap!=null){
              if(StringUtils.contains(newMap.getCellAddress(), "S1_") || 
                 tpl.getDefaultRows() == StringHelper.getRowSpanFromCellAddress(newMap.getCellAddress())){
                //删去后面合并行的控件
                 for(int k = i+1; k < rc ; k++){
                   WdLogicCell xcell = tab.getLogicCell(k, 0);
                   if(xcell==null || xcell.getPrimaryCell() != firstCell0)
                     break;
                   tab.getRow(k).keepColumnControls(this.mapping, sect, KeepColumnControlType.RemoveRowControl);
                 }
              }
            }
            
          }
          if (newCtrl != null) {
            WdContentControl cctrl = firstCell0.wrapContentControl(newCtrl.getTag(), newCtrl.getTitle());
            firstCell0.setPatchTagged(true);
            // Other columns copy the copy's content controls by index, from column 1 on.
            for (int j = 1; j < r1.getCells().size(); j++) {// 针对其它单元格
              WdCell ws1 = r1.getCell(j);
              WdCell ws0 = r0.getCell(j);
              IWordControl ctrl0 = ws1.getTargetControl();
              if (ctrl0 instanceof WdContentControl) {
                ws0.wrapContentControl(ctrl0.getTag(), ctrl0.getTitle());
              }
            }
            
            if (!StringUtils.isEmpty(sceneTxt)) {
              firstCell0.setAttribute("matchType", sceneTxt);
              String str2 = firstCell1.getAttributeValue("matchSource");
              XbrlMessage msg = new XbrlMessage("标记修正", "单元格“" + firstCell1.getInnerText() + "”和模板中“" + str2 + "”，匹配度偏低",
                  MsgLevel.Note, null);
              msg.setTag(this.getAxisLocation(cctrl));
              this.sendMessage(msg);
            }
          }
          if (newMap != null ) {
            String scrCaption = newMap.getKeyCode(KeyActionType.ContentType);
            // An item whose select options are "_buildInISO4217" counts as currency. The copy's
            // msg attribute in the WordprocessingML main namespace is then carried over as w:msg.
            if (StringUtils.isEmpty(scrCaption) && newMap instanceof MapItemType && "_buildInISO4217".equals(((MapItemType) newMap).getSelectOptions()))
              scrCaption = "currency";
            if ("currency".equals(scrCaption) && firstCell1 != null) {
              String valuProp = firstCell1.getAttributeValue("msg", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
              if (!StringUtils.isEmpty(valuProp))
                firstCell0.setAttribute("w:msg", valuProp);
            }
          }
          if(singleCT){ //输出修正提示
            String info = null;
            if(StringUtils.isEmpty(info)&& newCtrl != null){
              if(newMap instanceof MapPlaceholder){
                MapPlaceholder mp = (MapPlaceholder)newMap;
                if(!StringUtils.isEmpty(mp.getWordText())){
                  info = mp.getWordText();
                }
              }else if(newMap instanceof MapItemType){
                info = newMap.toString();
              }
            }
            if(StringUtils.isEmpty(info) && rmap1 != null){
              info = rmap1.toString();
            }
            if(StringUtils.isEmpty(info)){
              // The loop does not break, so the rightmost column with usable text supplies info.
              for(int j = 1 ;j < r1.getCells().size() ;j ++){
                WdCell wc  = r1.getCell(j);
                IWordControl wcc = wc.getTargetControl();
                if(wcc instanceof WdContentControl){
                  String tag = wcc.getSourceTag();
                  IMapInfo mi = mapping.getMapping(tag);
                  if(mi instanceof MapPlaceholder){
                    MapPlaceholder mp = (MapPlaceholder)mi;
                    if(!StringUtils.isEmpty(mp.getWordText())){
                      info = mp.getWordText();
                    }
                  }else if(mi instanceof MapItemType){
                    info = mi.toString();
                  }
                }
              }
            }
            String info0 = null;
            if(StringUtils.isEmpty(info0)&& map0Old!=null){                
                if(map0Old instanceof MapPlaceholder){
                  MapPlaceholder mp = (MapPlaceholder)map0Old;
                  if(!StringUtils.isEmpty(mp.getWordText())){
                    info0 = mp.getWordText();
                  }
                }else if(map0Old instanceof MapItemType){
                	info0 = map0Old.toString();
                }
                if(StringUtils.isEmpty(info0)&& map0Old.getParent() instanceof ITuple){
                	info0 = map0Old.getParent().toString();
                }
              
            }
            if(StringUtils.isEmpty(info0)&& rmap0 != null){
            	info0 = rmap0.toString();
            }            
            if(caption==null)
          	  caption = tab.getTitle();      
            
            // The correction message is suppressed for total, subtotal or once-only line items
            // whose text equals info. It is also suppressed when the placeholder text equals the
            // cell text.
            boolean fit = true;
            if(tab.getMapTable()!=null && StringUtils.equals(firstCell0.getInnerText(), info)
            		&& contRowCtrl!=null && contRowCtrl2==null){  
            	Integer wax = tab.getMapTable().getLineItems().get(info);
            	if("合计".equals(info) || "小计".equals(info) || (wax!=null && wax==1)){
            		fit = false;
            	}           		
            }
            if(fit && newCtrl!=null && newMap instanceof MapPlaceholder){//内容校验
            	boolean noFit = contRowCtrl!=null && contRowCtrl2==null;  
            	MapPlaceholder mp = (MapPlaceholder)newMap;
            	String info3 = CLRString.trim(firstCell0.getInnerText());
            	String info2 = CLRString.trim(mp.getWordText());
            	if(!StringUtils.isEmpty(info2)){
            		if(info2.equals(info3)){//标记内容与单元格相同
            			fit = false;
            		}else if(noFit && !info2.contains("年")){
            			String e0 = StringHelper.getPureTextQuick(info3);
            			String e1 = StringHelper.getPureTextQuick(info2);
            			// Example: with the row control lost and no "年" in the placeholder, equal
            			// pure texts with 3 or fewer extra characters in the cell suppress the
            			// message, while 4 extra characters keep it.
            			if(e0.length()!=0 && e0.equals(e1)&& (info3.length() - e0.length())<=3 ){
            				fit = false;
            			}
            		}
            	}            		
            }
            if(fit == true){            	                          
	          StringBuilder sbf = new StringBuilder();              
	          sbf.append("行项目“").append(firstCell0.getInnerText()).append("”，修正匹配模板“");
	          sbf.append(info);
	          if(contRowCtrl2!=null){
	            sbf.append("[R]");                
	          }
	          sbf.append("”, 原匹配：“");
	          sbf.append(info0);
	          if(contRowCtrl!=null){
	            sbf.append("[R]");                
	          }
	          sbf.append("” @");
	          sbf.append(caption);
	          String str2 = sbf.toString();
	          XbrlMessage msg = new XbrlMessage("标记修正",str2,MsgLevel.Note,null);
	          if (SystemUtils.IS_OS_WINDOWS)  
	            logger.info(str2);
	          msg.setTag(this.getAxisLocation(firstCell0));
	          this.sendMessage(msg);
            }
          }
        }
      }
      // The copy leaves the document only on this normal path. The finally block only drops its
      // cached cell controls.
      tab.getParent().removeChild(tmpTable, tab);
      // Nothing was retagged, no title was fixed and no negative match was seen, so the result is
      // false even when structChanged. A structural change still forces a rebuild of the cell
      // control cache and marks the table as retagged.
      if (retagRows == 0 && negativeMatched == false && titleRows == 0) {
        if (structChanged) {
          doc.removeCellControls(tab,true);
          tab.reset(true);
          tab.setAxisInitialized(false);  
          tab.setAttribute("retagged", "true");
          doc.cacheCellControls(tab, null, true);
        }
        return false;
      }
      doc.removeCellControls(tab,true);
      if(caption == null)
    	  caption = tab.getTitle();
      StringBuilder sbf = new StringBuilder(64);
      // Example: retagRows 3, fixRows 1 and titleRows 0 give "补标记3行，修正标记1行， @" followed by the
      // caption.
      sbf.append("补标记").append(retagRows);
      if(fixRows != 0)
        sbf.append("行，修正标记").append(fixRows);
      if(titleRows != 0)
        sbf.append("行，修正标题").append(titleRows);
      String str = sbf.append("行， @").append(caption).toString();
      tab.setAttribute("retaggingTitle", str);
      tab.reset(true);
      tab.setAxisInitialized(false);
      doc.cacheCellControls(tab, null, true);
      return true;
    } catch (Throwable t) {
      logger.error("retagging error", t);
    } finally {
      if (sect != null)
        sect.setAxisType(old);
      // The table is marked as processed only for an unfiltered pass, so a pass limited to
      // retagCells does not block a later full pass.
      if(retagCells==null || retagCells.isEmpty())
    	  tab.setAttribute("retagged", "1");
      if (tmpTable != null) {
        this._activeDocument.removeCellControls(tmpTable, true);
      }
    }
    return false;
  }
  
  /**
   * Pairs one content control with one row. Both references are fixed at construction.
   */
  static class ControlRowPair {

    private final WdContentControl control;
    private final WdRow row;

    WdContentControl getControl() {
      return control;
    }

    WdRow getRow2() {
      return row;
    }

    ControlRowPair(WdContentControl ctrl, WdRow row) {
      control = ctrl;
      this.row = row;
    }
  }

}
