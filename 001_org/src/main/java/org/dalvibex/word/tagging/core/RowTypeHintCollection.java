/*
 * Collects two kinds of hints gathered while tagging a table row and picks one of each. Sign hints
 * pair a total row with a swap flag; resolveSignHint asks each hint whether that row reads as
 * positive, flipped when swap is set, and returns the first hint only when all hints agree. Row
 * hints carry a column index, a hint type and a concept, and resolveRowHint picks one by type
 * priority. Both lists start null and are created on the first add, and every reader treats a null
 * list and an empty one alike.
 */
package org.dalvibex.word.tagging.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.template.mapping.MapInfo;

/**
 * 标签占位参考
 */
public class RowTypeHintCollection {

    private static final Logger logger = LoggerFactory.getLogger(RowTypeHintCollection.class);

    private List<RowHintEntry> rowHints;

    private List<SignHintEntry> signHints;

    public void addSwapSign(TagRow totalRow, boolean swap) {
        if (signHints == null) {
            signHints = new ArrayList<>();
        }
        SignHintEntry e = new SignHintEntry();
        e.setSwap(swap);
        e.setTotalRow(totalRow);
        signHints.add(e);
    }

    public boolean containsSignHint() {
        return (signHints != null && signHints.isEmpty() == false);
    }

    /**
     * Bit 1 records a true answer and bit 2 a false one. For example, answers true, true leave
     * flags at 1 and return the first entry, while true, false leave 3 and return null. An empty
     * list leaves flags at 0, which also returns null, and a null answer returns at once without
     * asking later entries.
     */
    SignHintEntry resolveSignHint(DataMatrix dataMatrix) {
        if (signHints == null) {
            return null;
        }
        int flags = 0;
        for (SignHintEntry e : signHints) {
            Boolean r = e.matches(dataMatrix);
            if (r == null) {
                return null; // 数据不全，未知。
            }
            if (r) {
                flags |= 1; // 出现为正的状态
            } else {
                flags |= 2; // 出现为负的状态
            }
        }
        if (flags != 1 && flags != 2) {
            return null; // 既有正又有负（或没有提示），可能是总科目出错。
        }
        // When all answers agree, the first entry stands for the whole list.
        return signHints.get(0);
    }

    public void addRowHint(int colIndex, RowTypeHint hintType, MapInfo concept) {
        if (rowHints == null) {
            rowHints = new ArrayList<>();
        }
        RowHintEntry e = new RowHintEntry();
        e.setColIndex(colIndex);
        e.setConcept(concept);
        e.setHintType(hintType);
        rowHints.add(e);
    }

    /**
     * The first OK entry in list order ends the scan and is returned. Before that, two specified
     * anchors with different concepts return null. Otherwise the result is the first specified
     * anchor, else the first exclude anchor, else the first common entry, else null.
     */
    RowHintEntry resolveRowHint() {
        if (rowHints == null || rowHints.isEmpty()) {
            return null;
        }
        RowHintEntry common = null;
        RowHintEntry specifiedAnchor = null;
        RowHintEntry excludeAnchor = null;
        for (RowHintEntry e : this.rowHints) {
            switch (e.getHintType()) {
            case OK:
                return e;
            case Common:
                if (common == null) {
                    common = e;
                }
                break;
            case ExcludeAnchor:
                if (excludeAnchor == null) {
                    excludeAnchor = e;
                }
                break;
            case SpecifiedAnchor:
            case SpecifiedLevel2Anchor:
                if (specifiedAnchor == null) {
                    specifiedAnchor = e;
                } else {
                    // Concepts are compared by reference, so two distinct MapInfo objects count as
                    // different. SpecifiedAnchor and SpecifiedLevel2Anchor share one slot, so a
                    // level-2 anchor with another concept also conflicts.
                    if (specifiedAnchor.getConcept() != e.getConcept()) {
                        // 不同定位
                        if (SystemUtils.IS_OS_WINDOWS) {
                            // The conflict is logged only on Windows; on other systems null is
                            // returned without a log line.
                            String msg = "勾稽提示定位冲突: " + specifiedAnchor.getConcept() + " vs " + e.getConcept();
                            logger.info(msg);
                        }
                        return null;
                    }
                }
                break;
            default:
                break;
            }
        }
        if (specifiedAnchor != null) {
            return specifiedAnchor;
        }
        if (excludeAnchor != null) {
            return excludeAnchor;
        }
        return common;
    }

    public boolean containsRowHint(RowTypeHint find) {
        if (rowHints == null || rowHints.isEmpty()) {
            return false;
        }
        for (RowHintEntry e : this.rowHints) {
            if (e.getHintType() == find) {
                return true;
            }
        }
        return false;
    }

    static class SignHintEntry {
        private boolean swap;
        private TagRow totalRow;

        public void setSwap(boolean swap) {
            this.swap = swap;
        }

        public void setTotalRow(TagRow totalRow) {
            this.totalRow = totalRow;
        }

        /**
         * If the total row has its own resolved sign hint for this matrix, that hint's answer is
         * used, recursing through chained total rows. Otherwise the matrix's negation flag for the
         * row decides. Either way the answer is XORed with swap, so a negated row (true) with swap
         * set gives false.
         */
        public Boolean matches(DataMatrix dataMatrix) {
            SignHintEntry hint = totalRow.getHintResultFor(dataMatrix);
            Boolean r = null;
            if (hint != null) {
                r = hint.matches(dataMatrix);
            }

            if (r == null) {
                return dataMatrix.isNegatedRow(totalRow) ^ swap;
            } else {
                return r ^ swap;
            }
        }
    }

    static class RowHintEntry {
        private int colIndex; // 整个行的列定位。
        private RowTypeHint hintType; // OK, ExcludeAnchor, Common
        private MapInfo concept;

        public void setColIndex(int colIndex) {
            this.colIndex = colIndex;
        }

        public RowTypeHint getHintType() {
            return hintType;
        }

        public void setHintType(RowTypeHint hintType) {
            this.hintType = hintType;
        }

        public MapInfo getConcept() {
            return concept;
        }

        public void setConcept(MapInfo concept) {
            this.concept = concept;
        }
    }
}
