package org.dalvibex.word.tagging.core;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.tagging.WdRange;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.IAnchorControl;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.KeyActionType;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.StringHelper;

import system.lang.CLRString;
import system.xmlmind.util.ArrayUtil;

/**
 * This class resolves which data-table rows each template label row binds to. When a label has
 * several candidates, it picks one using indentation, list numbering, complex-rule references and
 * total-row markers.
 */
class ConceptTagger {
   private static final Logger logger = LoggerFactory.getLogger(ConceptTagger.class);

   TableRow[] rows;
   final int columnCount;
   private DataMatrix matrix;
   private DataTable dataTable;
   private MapLogicTable mapTable;
   private String caption;
   private WdLogicTable logicTable;
   private XmtTemplate template;
   String title;
   private List<RowRegion> rowRegions;
   final StringCache cache;

   private void applyIgnoredContent() {
      TableRow[] tableRows;
      int rowCount = (tableRows = this.getRows()).length;

      for(int rowPos = 0; rowPos < rowCount; ++rowPos) {
         TableRow row = tableRows[rowPos];
         TableCell cell = row.getCell(0);
         // This pass handles first-column labels with an IgnoreContent key action that have no
         // links yet. It links them to every matrix row whose header-trimmed label is equal.
         if(cell != null && cell.links == null && cell.mapInfo != null && cell.text != null && cell.getPrimaryMapInfo().hasKeyAction(KeyActionType.IgnoreContent, true)) {
            String text = StringHelper.trimAllHeaderChars(cell.text);
            if(cell.text != text && !StringUtils.isEmpty(text)) {
               TagRow[] tagRows;
               int tagCount = (tagRows = this.matrix.rows).length;

               for(int tagPos = 0; tagPos < tagCount; ++tagPos) {
                  TagRow tagRow = tagRows[tagPos];
                  CellBinding cellBinding = tagRow.cells[0];
                  if(cellBinding != null && !StringUtils.isEmpty(cellBinding.text) && text.equals(StringHelper.trimAllHeaderChars(cellBinding.text))) {
                     cell.addLink(cellBinding);
                  }
               }
            }
         }
      }

   }

   private void resolveDuplicateLabels() {
      Map textColls = new HashMap();
      HashSet duplicates = new HashSet();
      TableRow[] tableRows;
      int rowCount = (tableRows = getRows()).length;

      for(int rowPos = 0; rowPos < rowCount; ++rowPos) {
         TableRow row = tableRows[rowPos];
         TableCell cell = row.getCell(0);
         if(cell != null) {
            if(cell.links != null && cell.links.length > 1) {
               CellBinding[] secondaryLinks = null;
               CellBinding[] links;
               int linkCount = (links = cell.links).length;

               // links that point at a merged cell other than its primary cell are dropped
               for(int linkPos = 0; linkPos < linkCount; ++linkPos) {
                  CellBinding binding = links[linkPos];
                  WdLogicCell logicCell = this.logicTable.getCell(binding.row, binding.column);
                  // Only links to a non-primary position of a merged cell are dropped, so a cell
                  // keeps at least its primary-cell links.
                  if(logicCell != null && !logicCell.IsPrimaryCell(binding.row, binding.column)) {
                     secondaryLinks = secondaryLinks == null?new CellBinding[]{binding}:(CellBinding[])ArrayUtil.append(secondaryLinks, binding, CellBinding.class);
                  }
               }

               if(secondaryLinks != null) {
                  int secondaryCount = secondaryLinks.length;

                  for(int linkPos = 0; linkPos < secondaryCount; ++linkPos) {
                     CellBinding cb = secondaryLinks[linkPos];
                     cell.links = (CellBinding[])ArrayUtil.remove(cell.links, cb);
                  }
               }
            }

            if(!StringUtils.isEmpty(cell.text)) {
               // A text is a duplicate when it occurs twice among the table labels, or twice among
               // the matrix labels. The map is cleared between the two passes, so one occurrence
               // in each does not count.
               if((Integer)textColls.get(cell.text) == null) {
                  textColls.put(cell.text, Integer.valueOf(1));
               } else {
                  duplicates.add(cell.text);
               }
            }
         }
      }

      textColls.clear();
      TagRow[] tagRows;
      int tagCount = (tagRows = this.matrix.rows).length;

      for(int tagPos = 0; tagPos < tagCount; ++tagPos) {
         CellBinding binding = tagRows[tagPos].cells[0];
         if(binding != null && !StringUtils.isEmpty(binding.text)) {
            if((Integer)textColls.get(binding.text) == null) {
               textColls.put(binding.text, Integer.valueOf(1));
            } else {
               duplicates.add(binding.text);
            }
         }
      }

      if(duplicates.isEmpty()) {
         return;
      }

      int count = this.rows.length;

      for(int rowPos = 0; rowPos < count; ++rowPos) {
         TableRow row = this.rows[rowPos];
         TableCell cell = row.getCell(0);
         // Only cells that still have links are revisited, and only when their text is a duplicate
         // or they have more than one candidate.
         if(cell != null && cell.links != null && (cell.text != null && duplicates.contains(cell.text) || cell.links != null && cell.links.length > 1)) {
            this.resolveCellMapping(cell, rowPos, row);
         }
      }
   }

   private String[] buildListFormats(List<String> texts) {
      String[] formats = new String[texts.size()];

      // formats[i] is the list format of the first data row whose label equals texts[i]. Texts
      // with no matching row stay null.
      for(WdRow r : this.dataTable.table.getRows()) {
         WdCell c = r.getCell(0);
         String t = CLRString.trimAll((new WdRange(c)).getText());
         int i = texts.indexOf(StringHelper.getPureText(t));
         if(i != -1 && StringUtils.isEmpty(formats[i])) {
            formats[i] = StringHelper.getListFormat(t);
         }
      }

      return formats;
   }

   private boolean matchBySimilarity(TableCell cell, int rowPos, TableRow row) {
      if(cell.links != null && cell.links.length == 1) {
         CellBinding binding = cell.links[0];
         if(binding.mappings instanceof IMapInfo[]) {
            IMapInfo[] infos = (IMapInfo[])binding.mappings;
            if(infos.length == 2 && infos[0].containsKeyCode() && infos[1].containsKeyCode()) {
               int row0 = StringHelper.getRowIndexFromCellAddress(infos[0].getCellAddress());
               int row1 = StringHelper.getRowIndexFromCellAddress(infos[1].getCellAddress());
               if(row0 + 1 == row1) {
                  // compare the filled-cell pattern of the data row with both candidate template rows
                  TagRow tagRow = this.matrix.rows[binding.row];
                  // Each data column after the label becomes '*' when it holds text other than "-"
                  // or "/", and '-' otherwise. For example, cells "12", "-" and "" give "*--".
                  StringBuilder builder = new StringBuilder(tagRow.cells.length - 1);

                  int index;
                  for(index = 1; index < tagRow.cells.length; ++index) {
                     CellBinding dataCell = tagRow.cells[index];
                     String x = "-";
                     if(dataCell != null && !"-".equals(dataCell.text) && !"/".equals(dataCell.text) && !StringUtils.isEmpty(dataCell.text)) {
                        x = "*";
                     }

                     builder.append(x);
                  }

                  String pattern = builder.toString();
                  String[] patterns = new String[2];
                  MapLogicRow logicRow = this.mapTable.getRow(row0);
                  builder.setLength(0);

                  for(index = 1; index < logicRow.getColumnCount(); ++index) {
                     MapInfo mapInfo = logicRow.getCellMapping(index);
                     builder.append(mapInfo != null && !(mapInfo instanceof MapPlaceholder)?"*":"-");
                  }

                  patterns[0] = builder.toString();
                  MapLogicRow nextLogicRow = this.mapTable.getRow(row1);
                  builder.setLength(0);

                  for(index = 1; index < nextLogicRow.getColumnCount(); ++index) {
                     MapInfo nextMapInfo = nextLogicRow.getCellMapping(index);
                     builder.append(nextMapInfo != null && !(nextMapInfo instanceof MapPlaceholder)?"*":"-");
                  }

                  patterns[1] = builder.toString();
                  // A template row gets '*' for a real mapping and '-' for none or a placeholder.
                  // Similarity ties go to infos[1], because the comparison is strict.
                  IMapInfo info = StringHelper.getSimilarity(pattern, patterns[0]) > StringHelper.getSimilarity(pattern, patterns[1])?infos[0]:infos[1];
                  // The links are dropped when the cell does not carry the chosen info. True is
                  // returned either way, so the caller stops resolving this cell.
                  if(!cell.containsMapInfo(info)) {
                     cell.setLinks((CellBinding[])null);
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   private void resolveCellMapping(TableCell cell, int rowPos, TableRow row) {
      // A single link whose mappings are two key-code infos is settled by the filled-cell pattern,
      // and nothing else runs. The early return also happens when that comparison clears the
      // links.
      if(cell.links != null && cell.links.length == 1 && cell.links[0].mappings instanceof IMapInfo[] && this.matchBySimilarity(cell, rowPos, row)) {
         return;
      }

      if(cell.links == null) {
         return;
      }

      // Both restriction steps narrow cell.links before any scoring, so the scores see only the
      // remaining candidates.
      this.restrictToBalanceRegion(cell, rowPos, row);
      this.restrictToListRegion(cell, rowPos, row);
      int indent = cell.getIndent2();
      // For indent 0 or 201 the cheaper strategies run first, and any one that succeeds ends
      // resolution.
      if(indent == 0 || indent == 201) {
         if(this.selectSpanGroup(cell, rowPos, row)) {
            return;
         }

         if(this.resolveByListFormat(cell, rowPos, row)) {
            return;
         }

         if(this.selectBestInfoGroup(cell, rowPos, row)) {
            return;
         }
      }

      LevelKeys tree = this.getLevelTree().getKeyTexts(cell);
      ArrayList levels = new ArrayList();

      // collect the texts of the enclosing (less indented) rows above
      for(int k = rowPos - 1; k > -1; --k) {
         // A labelled row on the key axis counts as an enclosing level only when it is indented
         // more than 25 less than the last level. For example, with indent 75 a row at 60 ends the
         // walk, while a row at 40 is added and the walk goes on from 40. At indent 0 the walk
         // always ends at once, which leaves levels empty.
         TableCell cc = this.rows[k].getCell(0);
         int level = cc != null?cc.getIndent2():0;
         if(cc != null && !StringUtils.isEmpty(cc.text) && level <= indent && tree.inAxis(cc.text)) {
            if(level >= Math.max(0, indent - 25)) {
               break;
            }

            levels.add(cc.text);
            indent = level;
            if(indent == 0) {
               break;
            }
         }
      }

      if(levels.isEmpty()) {
         return;
      }

      if(cell.links == null) {
         return;
      }

      int[] scores = new int[cell.links.length];

      for(int linkPos = 0; linkPos < cell.links.length; ++linkPos) {
         CellBinding cb = cell.links[linkPos];
         WdCell c = this.dataTable.table.getCell(cb.row, cb.column);
         if(c != null) {
            if(c.getTaggingIndentCharsWithAlignment() <= 25) {
               // This is the list format of the last collected level, the outermost one. When it
               // is empty the cell falls back to the list-format and info-group strategies and
               // returns whatever they yield.
               String listFormat = this.buildListFormats(levels)[levels.size() - 1];
               if(StringUtils.isEmpty(listFormat)) {
                  if(this.resolveByListFormat(cell, rowPos, row)) {
                     return;
                  }

                  if(this.selectBestInfoGroup(cell, rowPos, row)) {
                     return;
                  }

                  return;
               }

               for(int prev = cb.row - 1; prev > -1; --prev) {
                  CellBinding prior = this.matrix.rows[prev].cells[0];
                  if(prior != null && prior.text != null) {
                     int keyIndex = this.matchKeyIndex(levels, prior, tree);
                     if(keyIndex != -1) {
                        // The score is +1 per matched level and +10000 when the key tree matched
                        // this row. Reaching the outermost level adds another 10000 and ends the
                        // scan, so only links at or above 10000 can win below.
                        ++scores[linkPos];
                        if(tree.isMatched()) {
                           scores[linkPos] += 10000;
                        }

                        if(keyIndex == levels.size() - 1) {
                           scores[linkPos] += 10000;
                           break;
                        }
                     }

                     WdCell priorCell = this.dataTable.table.getRow(prior.row).getCell(prior.column);
                     // The upward scan for this link stops at the first row sharing the outermost
                     // level's list format.
                     if(listFormat.equals(priorCell.getListFormat())) {
                        break;
                     }
                  }
               }
            } else {
               for(int prev = cb.row - 1; prev > -1; --prev) {
                  CellBinding prior = this.matrix.rows[prev].cells[0];
                  if(prior != null && prior.text != null) {
                     int keyIndex = this.matchKeyIndex(levels, prior, tree);
                     if(keyIndex != -1) {
                        ++scores[linkPos];
                        if(tree.isMatched()) {
                           scores[linkPos] += 10000;
                        }

                        if(keyIndex == levels.size() - 1) {
                           scores[linkPos] += 10000;
                           break;
                        }
                     } else if(tree.isMatched()) {
                        // When the key tree matched but the text is not on the level path, the
                        // large penalty takes this link out of the running, and its removal
                        // follows below.
                        scores[linkPos] -= 100000;
                        break;
                     }

                     // In the deep-indent branch the scan stops at the first prior row indented 25
                     // or less.
                     if(this.dataTable.table.getRow(prior.row).getCell(prior.column).getTaggingIndentChars() <= 25) {
                        break;
                     }
                  }
               }
            }
         }
      }

      int best = -1;

      for(int k = 0; k < scores.length; ++k) {
         // The highest score of at least 10000 wins. On equal scores the earliest link is kept.
         if(scores[k] >= 10000) {
            if(best == -1) {
               best = k;
            } else if(scores[best] < scores[k]) {
               best = k;
            }
         }
      }

      if(best == -1) {
         CellBinding[] original = cell.links;

         // This walks backwards so that removing by index does not shift links not yet visited.
         // When every link is removed, the total-row rule is tried against the links as they were
         // before removal.
         for(int k = cell.links.length - 1; k > -1; --k) {
            if(scores[k] < 0) {
               cell.setLinks((CellBinding[])ArrayUtil.removeAt(cell.links, k));
            }
         }

         if((cell.links == null || cell.links.length == 0) && this.resolveTotalCell(cell, original)) {
            return;
         }

         // An emptied array is normalized to null, which the later steps and callers test for.
         if(cell.links != null && cell.links.length == 0) {
            cell.links = null;
         }
      }

      if(best != -1) {
         cell.setLinks(new CellBinding[]{cell.links[best]});
      } else {
         if(this.resolveByListFormat(cell, rowPos, row)) {
            return;
         }

         if(this.selectBestInfoGroup(cell, rowPos, row)) {
            return;
         }

         if(this.resolveTotalCell(cell, cell.links)) {
            return;
         }

         cell.setLinks((CellBinding[])null);
      }
   }

   // for a total row, picks the nearest binding at or below the last summed row
   private boolean resolveTotalCell(TableCell cell, CellBinding[] bindings) {
      try {
         if(bindings != null && bindings.length != 0) {
            String t = CLRString.trimAll(cell.text);
            if(t != null && (t.contains("合计") || t.contains("小计") || t.contains("总计"))) {
               MapLogicRow mapRow = this.mapTable.getRow(cell.rowIndex);
               if(mapRow == null) {
                  return false;
               } else {
                  List rows = this.findPrecedingRows(mapRow, true);
                  if(rows != null && !rows.isEmpty()) {
                     // Rows were collected bottom-up, so this starts from the one farthest above.
                     // The first such row with a single link decides the result, including a false
                     // result.
                     for(int k = rows.size() - 1; k > -1; --k) {
                        MapLogicRow r = (MapLogicRow)rows.get(k);
                        TableCell c = this.rows[r.getRowIndex()].getCell(0);
                        if(c != null && c.links != null && c.links.length == 1) {
                           int trow = c.links[0].row;
                           int minDistance = Integer.MAX_VALUE;
                           CellBinding bestLink = null;

                           for(int i = 0; i < bindings.length; ++i) {
                              // Only bindings at or below that row's data row qualify, and the
                              // closest one wins. For example, with trow 5 and bindings at rows 3,
                              // 7 and 9, the binding at row 7 is chosen.
                              int distance = bindings[i].row - trow;
                              if(distance >= 0 && distance < minDistance) {
                                 minDistance = distance;
                                 bestLink = bindings[i];
                              }
                           }

                           if(bestLink != null) {
                              cell.setLinks(new CellBinding[]{bestLink});
                              return true;
                           }

                           return false;
                        }
                     }

                     return false;
                  } else {
                     return false;
                  }
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } catch (Throwable ex) {
         logger.warn("callbackTotalDataCell", ex);
         return false;
      }
   }

   // rows above whose tags take part in a complex rule of this row's items
   private List<MapLogicRow> findPrecedingRows(MapLogicRow row, boolean stopAtTable) {
      ArrayList rows = new ArrayList();
      Set current = new HashSet();
      row.findMapping(current);
      Set tags = new HashSet();

      // The walk runs upward and stops before row 0. Rows without tags are skipped, and the first
      // tagged row whose tags no complex rule of this row references ends the walk.
      for(int i = row.getRowIndex() - 1; i > 0; --i) {
         MapLogicRow logic = this.mapTable.getRow(i);
         if(logic != null) {
            tags.clear();
            tags = logic.getRowTags(tags);
            if(!tags.isEmpty()) {
               boolean found = false;
               Iterator iterator = current.iterator();

               while(iterator.hasNext()) {
                  IMapInfo mapInfo = (IMapInfo)iterator.next();
                  if(mapInfo instanceof MapItemType) {
                     ComplexRule[] rules;
                     int ruleCount = (rules = ((MapItemType)mapInfo).getComplexRules()).length;

                     for(int ruleIndex = 0; ruleIndex < ruleCount; ++ruleIndex) {
                        String exp = rules[ruleIndex].getExpression();
                        if(exp != null && this.containsDollarKey(exp, tags)) {
                           found = true;
                           rows.add(logic);
                           // With stopAtTable, the walk returns once more than two rows are
                           // collected and the current row's label is bound to exactly one data
                           // row.
                           if(stopAtTable && rows.size() > 2) {
                              TableCell cell = this.rows[i].getCell(0);
                              if(cell != null && cell.links != null && cell.links.length == 1) {
                                 return rows;
                              }
                           }
                           break;
                        }
                     }
                  }

                  if(found) {
                     break;
                  }
               }

               if(!found) {
                  return rows;
               }
            }
         }
      }

      return rows;
   }

   // true if one of the keys occurs in the expression prefixed by '$'
   private boolean containsDollarKey(String exp, Set<String> keys) {
      Iterator iterator = keys.iterator();

      int j;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         String s = (String)iterator.next();
         // Only the first occurrence of each key is tested. A key at position 0 never matches,
         // because it needs a preceding '$'.
         j = exp.indexOf(s);
      } while(j <= 0 || exp.charAt(j - 1) != 36);

      return true;
   }

   private int matchKeyIndex(List<String> levels, CellBinding cell, LevelKeys levelKeys) {
      if(levelKeys == null) {
         return -1;
      } else {
         if(levelKeys != null) {
            // The matched flag is reset on every call, so isMatched() reflects only the most
            // recent prior row. Each hit also removes siblings from levelKeys, which changes later
            // calls.
            levelKeys.setMatched(false);
         }

         int max = levels.indexOf(cell.text);
         if(levelKeys.getKeyTexts().contains(cell.text)) {
            levelKeys.setMatched(true);
            levelKeys.removeSibling(cell.text);
         }

         if(max == -1 && cell.mappings instanceof IAnchorControl) {
            IAnchorControl anchor = (IAnchorControl)cell.mappings;
            String normalized = this.cache.normal(anchor.getWordText());
            max = levels.indexOf(normalized);
            if(levelKeys.getKeyTexts().contains(normalized)) {
               levelKeys.setMatched(true);
               levelKeys.removeSibling(normalized);
            }
         }

         return max;
      }
   }

   private TableCell getCellAt(int listLevel, int firstTextPos) {
      // This returns null when the index is outside rows, instead of throwing.
      if(listLevel > -1 && listLevel < this.rows.length) {
         TableRow row = this.rows[listLevel];
         if(row != null) {
            return row.getCell(firstTextPos);
         }
      }

      return null;
   }

   private boolean resolveByListFormat(TableCell cc, int index, TableRow row) {
      List formats = this.getRowListFormats();
      String[] mark = new String[formats.size()];
      String listFormatCandidate = formats.isEmpty()?null:(String)formats.get(0);
      String currenSign = StringHelper.getListFormat(cc.getDisplayText());
      // False is returned when there are no row list formats, no labelled row above, or no links.
      // In those cases the caller moves on to other strategies.
      if(listFormatCandidate == null) {
         return false;
      } else {
         int currentLevel = !StringUtils.isEmpty(currenSign)?formats.indexOf(currenSign):-1;
         if(currentLevel > -1 && currentLevel < formats.size()) {
            mark[currentLevel] = cc.text;
         }

         ArrayList levels = new ArrayList();

         // Normalized labels above are collected up to and including the first row that carries
         // the top-level format, which is formats[0].
         for(int prev = index - 1; prev > -1; --prev) {
            TableCell fp = this.rows[prev].getCell(0);
            if(fp != null && !StringUtils.isEmpty(fp.text)) {
               levels.add(StringHelper.nomalizeSign(fp.text));
               String f = StringHelper.getListFormat(fp.getDisplayText());
               int found = formats.indexOf(f);
               if(found > -1 && found < formats.size() && mark[found] == null) {
                  mark[found] = StringHelper.nomalizeSign(fp.text);
               }

               if(StringUtils.equals(listFormatCandidate, f)) {
                  break;
               }
            }
         }

         if(levels.isEmpty()) {
            return false;
         } else if(cc.links == null) {
            return false;
         } else {
            int threshold = 10000;
            int[] cumulates = new int[formats.size()];
            int[] links = new int[cc.links.length];
            boolean matchedAny = false;

            for(int i = 0; i < cc.links.length; ++i) {
               CellBinding lastLevel = cc.links[i];

               for(int k = 0; k < cumulates.length; ++k) {
                  cumulates[k] = 0;
               }

               int level;
               // A link is scored only when its data label's list level is not shallower than the
               // current cell's level, or when either level is unknown. Other links keep 0 and
               // cannot reach the threshold.
               if(currentLevel == -1 || (level = formats.indexOf(StringHelper.getListFormat(this.dataTable.table.getRow(lastLevel.row).getCell(lastLevel.column).getInnerText()))) == -1 || currentLevel == -1 || level >= currentLevel) {
                  for(int prev = lastLevel.row - 1; prev > -1; --prev) {
                     CellBinding prior = this.matrix.rows[prev].cells[0];
                     if(prior != null && prior.text != null) {
                        WdCell priorCell = this.dataTable.table.getRow(prior.row).getCell(prior.column);
                        String f = StringHelper.getListFormat(priorCell.getInnerText());
                        int keyIndex = levels.indexOf(prior.text);
                        if(keyIndex == -1 && prior.mappings instanceof IAnchorControl) {
                           IAnchorControl anchor = (IAnchorControl)prior.mappings;
                           keyIndex = levels.indexOf(StringHelper.nomalizeSign(this.cache.normal(anchor.getWordText())));
                        } else if(keyIndex == -1 && prior.mappings instanceof IMapInfo[]) {
                           IMapInfo[] infos;
                           int infoCount = (infos = (IMapInfo[])prior.mappings).length;

                           for(int infoPos = 0; infoPos < infoCount; ++infoPos) {
                              IMapInfo mi = infos[infoPos];
                              if(mi instanceof IAnchorControl) {
                                 String word = ((IAnchorControl)mi).getWordText();
                                 if(word != null) {
                                    keyIndex = levels.indexOf(StringHelper.nomalizeSign(this.cache.normal(word)));
                                    if(keyIndex != -1) {
                                       break;
                                    }
                                 }
                              }
                           }
                        }

                        if(keyIndex != -1) {
                           ++links[i];
                           matchedAny = true;
                           // Reaching the last collected label adds 10000 and ends the scan for
                           // this link.
                           if(keyIndex == levels.size() - 1) {
                              links[i] += 10000;
                              break;
                           }
                        }

                        int formatLevel = formats.indexOf(f);
                        // An unmatched row at a shallower list level ends the scan, unless a
                        // matched row at that level was already seen. In that case the row is
                        // skipped before the top-level format check.
                        if(formatLevel != -1 && formatLevel < currentLevel) {
                           int used = cumulates[formatLevel];
                           if(keyIndex == -1) {
                              if(used != 0) {
                                 if(used != 1) {
                                    break;
                                 }
                                 continue;
                              }
                              break;
                           }

                           if(used == 0) {
                              cumulates[formatLevel] = keyIndex != -1?1:2;
                           } else if(used != 1) {
                              break;
                           }
                        }

                        if(listFormatCandidate.equals(priorCell.getListFormat())) {
                           break;
                        }
                     }
                  }
               }
            }

            int best = -1;

            for(int i = 0; i < links.length; ++i) {
               if(links[i] >= threshold) {
                  if(best == -1) {
                     best = i;
                  } else if(links[best] < links[i]) {
                     best = i;
                  }
               }
            }

            if(best != -1) {
               cc.setLinks(new CellBinding[]{cc.links[best]});
            } else {
               // The links are cleared when no link passes and the info-group fallback does not
               // apply. True is still returned, so the caller treats the cell as resolved.
               if(matchedAny && this.selectBestInfoGroup(cc, index, row)) {
                  return true;
               }

               cc.setLinks((CellBinding[])null);
            }

            return true;
         }
      }
   }

   /**
    * An empty or unlisted sign gets level 10. Otherwise the level is its index in the row list
    * formats.
    */
   int getListLevel(String currenSign) {
      if(StringUtils.isEmpty(currenSign)) {
         return 10;
      } else {
         int level = this.getRowListFormats().indexOf(currenSign);
         return level == -1?10:level;
      }
   }

   /**
    * This returns the format one level deeper than the given sign. It returns "" for an empty
    * sign, an unlisted sign, or the last format. For example, with three formats, the second
    * format yields the third, and the third yields "".
    */
   String getNextListFormat(String currenSign) {
      if(StringUtils.isEmpty(currenSign)) {
         return "";
      } else {
         int level = this.getRowListFormats().indexOf(currenSign);
         return level == -1?"":(level < this.getRowListFormats().size() - 1?(String)this.getRowListFormats().get(level + 1):"");
      }
   }
}
