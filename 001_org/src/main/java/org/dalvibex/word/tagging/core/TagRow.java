/*
 * Holds the cell bindings of one table row, one slot per column, and answers questions about their
 * texts: whether the row is blank, whether it is settled, and whether it matches another row. Bit
 * flags record subtotal and total relations, and a lazily created hint collection gathers row-type
 * and sign-swap hints. Other rows are attached with linkRow, which records a packed swap and sign
 * value and makes this row their parent. recallSubTotal, reached through applyLink, then checks
 * the signs of those linked rows and writes their summed column values into the matching
 * WdLogicTable cells. Rows sort by the row index of their first-column cell.
 */
package org.dalvibex.word.tagging.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.tagging.MapLogicRow;
import org.dalvibex.word.tagging.MapLogicTable;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdLogicTable;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.ITuple;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;
import org.dalvibex.word.utils.StringHelper;

/**
 * 某行的映射。
 * <p>
 * 一行的单元格可能会跨相邻行，相邻列。
 * </p>
 */
class TagRow implements Comparable {
    private static final Logger logger = LoggerFactory.getLogger(TagRow.class);
    /**
     * One binding per column, with index 0 being the first (label) column that several checks
     * treat apart from the rest; a null slot means that column has no binding.
     */
    CellBinding[] cells;
    // ~~辅助信息
    private RowTypeHintCollection hints;
    /**
     * Bit set read and written only through the flag accessors below; each setter changes its own
     * bit and leaves the others untouched.
     */
    private int flags;
    private static int FLAG_ONE = 0x1;
    private static int FLAG_TWO = 0x2;   // 有小计或合计
    private static int FLAG_FOUR = 0x4;  // 具有小计关系
    private static int FLAG_EIGHT = 0x8; // 具有合计关系
    private static int FLAG_SIXTEEN = 0x10;
    private static int FLAG_THIRTY_TWO = 0x20;
    public boolean isFlagOne (){
        if ((flags & FLAG_ONE)==FLAG_ONE) return true;
        return false;
    }
    /**
     * Set ORs the bit in, clear ANDs with its complement; for example flags 0x6 after
     * setFlagOne(true) becomes 0x7, and after setFlagOne(false) it is 0x6 again.
     */
    public void setFlagOne(boolean flag){
        if (flag) flags = flags | FLAG_ONE;
        else flags = flags & ~FLAG_ONE;
    }
    boolean isFlagTwo(){
        if ((flags & FLAG_TWO)==FLAG_TWO) return true;
        return false;
    }
    void setFlagTwo(boolean flag){
        if (flag) flags = flags | FLAG_TWO;
        else flags = flags & ~FLAG_TWO;
    }
    boolean isFlagFour (){
        if ((flags & FLAG_FOUR)==FLAG_FOUR) return true;
        return false;
    }
    void setFlagFour (boolean flag){
        if (flag) flags = flags | FLAG_FOUR;
        else flags = flags & ~FLAG_FOUR;
    }
    void setFlagEight (boolean flag){
        if (flag) flags = flags | FLAG_EIGHT;
        else flags = flags & ~FLAG_EIGHT;
    }
    // --------计算时使用的------------------------------------------------------------
    private Map<TagRow, Integer> linkedRows;  // 关联的行，值为变号及符号信息
    /**
     * Written on the linked row by linkRow; a later link from another parent overwrites it, after
     * which the first parent's sign checks return false.
     */
    private TagRow parentRow;   // 关联到的父行
    // ------针对变动表(DataMatrix)---------------------------------------------------------
    private int state;

    /**
     * 初始行，有多少列
     *
     * @param cellCount  单元格个数
     */
    TagRow(int cellCount) {
        // All slots start as null and are filled by callers; the length fixes the column count
        // that isSimilarTo and the column loops depend on.
        this.cells = new CellBinding[cellCount];
    }

    /**
     * 返回单元格的文本
     *
     * @return  文本列表
     */
    String[] getTexts() {
        // A null entry stands for an unbound column or a binding whose text is null.
        String[] result = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            CellBinding cell = cells[i];
            if (cell != null) {
                result[i] = cell.text;
            }
        }
        return result;
    }

    /**
     * 都是空文本
     *
     * @return  为真，空文本
     */
    boolean allBlank() {
        // Only a null text counts as blank here, so a cell with an empty string makes the row
        // non-blank.
        for (CellBinding cell : cells) {
            if (cell != null && cell.text != null)
                return false;
        }
        return true;
    }

    /**
     * 拥有不同的文本，为真。
     *
     * @return  为真。
     */
    boolean hasDistinctTexts() {
        // Column 0 is the reference text; only columns from 1 onward are scanned, and null cells
        // or null texts never make the result true.
        if (cells[0] == null) {
            return false;
        }
        final String unique = cells[0].text;
        // 检查第一个格子之外的格子是否与第一个不同
        final int length = cells.length;
        for (int i = 1; i < length; i++) {
            CellBinding cell = cells[i];
            if (cell != null) {
                String it = cell.text;
                if (it != null && unique != it){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查是否已经确认。
     * <h1>说明</h1>
     * 1. 出现十进制数值或是、否、适用、不适用时是确认; <br/>
     * 2. 出现日期、"/"、长文本或以元结尾的数值时是确认; <br/>
     * 3. 与关键词的类型一致时是确认; <br/>
     * 4. 除首列外都没有文本时是确认。<br/>
     *
     * @return  已经确认时为真。
     */
    boolean checkResolved(boolean debug, String[] values) {
        // Bit 0x2 records that isSpecialValue has run and bit 0x1 records that it returned true,
        // so the scan runs at most once per row and later calls reuse it even if values differ; a
        // special row ends with state 3 and returns true, any other ends with state 2 and returns
        // false from then on.
        final int STEP_RESOLVED = 0x1;  // 映射结束
        final int STEP_HASDECIMAL = 0x2; // 计算结束
        if ((state & STEP_HASDECIMAL)==0) {  //0表示没有计算
            if (isSpecialValue(values))
                state = state | (STEP_RESOLVED + STEP_HASDECIMAL);  //11
            else {
                state = state | STEP_HASDECIMAL;  //10
            }
        }
        if ((state & (STEP_RESOLVED + STEP_HASDECIMAL)) == (STEP_RESOLVED + STEP_HASDECIMAL)){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * 有任何一个单元格是特殊值（数值、日期、关键词等）时，为真。
     *
     * @return  为真。
     */
    private boolean isSpecialValue(String[] values) {
        // 表示没有映射
        if (cells[0] == null) return true;  //直接退出
        // count is only ever 0 or 1 and turns to 1 once a column after the first has non-empty
        // text; if it stays 0, as for ["名称", null, ""], the row counts as special.
        int count = 0;
        final String unique = cells[0].text;
        final int length = cells.length;
        for (int i = 1; i < length; i++) {
            CellBinding cell = cells[i];
            if (cell != null) {
                String it = cell.text;
                if (it != null && unique != it) {
                    count |= StringUtils.isEmpty(it) ? 0 : 1;
                    // 是十进制数时
                    if (StringHelper.isDecimal(it) ||
                            "是".equals(it) || "否".equals(it) || "不适用".equals(it) || "适用".equals(it))
                        return true;
                    // 日期时
                    else if (StringHelper.isDate(it) || "/" .equals(it) || it.length() > 50)
                        return true;
                    // 为元的数值时
                    else if (it.endsWith("元") &&
                            StringHelper.isDecimal(it.substring(0, it.length() - 1))) {
                        // For "100元" the last character is stripped and "100" is tested as a
                        // decimal.
                        return true;
                    }
                    // 与关键词文本一样时
                    else if (values != null) {
                        // Each keyword is tried in turn against the cell text through
                        // StringHelper.isTypeOf; a null values array skips this test.
                        for (String value : values) {
                            if (StringHelper.isTypeOf(it, value)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return count == 0;
    }

    /**
     * 行的映射相似性测试
     *
     * @param that  另一行
     * @return      为真。
     */
    boolean isSimilarTo(TagRow that) {
        // Rows with different column counts are never similar; other columns are compared by
        // position, and getCell yields null when that row lacks the column.
        if (that == null || this.cells == null || that.cells == null ||
                this.cells.length != that.cells.length) return false;
        int count = 0;
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] == null)    // 当前为空时
                continue;
            if (this.cells[i].overlaps(that.getCell(i))) {
                count++;
            }
        }
        // Needs a strict majority of overlapping columns: with 5 columns 3 overlaps pass (3 >
        // 2.5), with 4 columns 2 overlaps fail and 3 are needed.
        return count > 0 && (count > (this.cells.length / 2d));
    }

    /**
     * 检查是否有十进制数值
     *
     * @return  为真。
     */
    boolean hasDecimalValue() {
        final int length = cells.length;
        // The loop starts at column 1, so a number in the label column is ignored.
        for (int i = 1; i < length; i++) {
            CellBinding cell = cells[i];
            if (cell == null)
                continue;
            String it = cell.text;

            if (it != null && StringHelper.isDecimal(it) && "-"!= it) {
                return true;
            }
        }
        return false;
    }

    /**
     * 返回某行的索引
     *
     * @return  行索引
     */
    public int getFirstIndex() {
        // Returns the row of the first bound cell in column order, or -1 when no column is bound.
        for (CellBinding cell : cells) {
            if (cell != null) {
                return cell.row;
            }
        }
        return -1;
    }

    /**
     * 返回第几列的单元格。
     *
     * @param index 索引号
     * @return      列
     */
    public CellBinding getCell(int index){
        // Out-of-range indexes give null instead of throwing, which isSimilarTo and recallSubTotal
        // rely on when reading other rows.
        return (index > -1 && index < cells.length) ? cells[index] : null;
    }

    /**
     * 寻找一个单元格中，是否映射了某元素
     *
     * @param info  映射信息
     * @return      单元格
     */
    public CellBinding findCell(IMapInfo info) {
        // Matches on the identity of the mapped info object and returns the first such cell in
        // column order.
        for (CellBinding cell : cells)
            if (cell != null && cell.getMappedInfo() == info)
                return cell;
        return null;
    }

    /**
     * 比较第一个单元格所在的行。
     *
     * @param that TagRow
     * @return 值
     */
    public int compareFirstIndex(TagRow that) {
        // Only the first-column cell is compared; any exception, such as a missing first cell,
        // makes the two rows compare as equal.
        try {
            return this.cells[0].row - that.cells[0].row;
        }
        catch(Throwable ex) {
            return 0;
        }
    }

    /**
     * 返回行的文本
     *
     * @return      行文本
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int i = -1;
        for (CellBinding cell : cells) {
            // The pre-increment puts a separator before every cell but the first, and a null cell
            // prints nothing, giving output like "[a, , b]"; a bound cell whose text is null
            // prints "null".
            sb.append(++i > 0 ? ", " : "").append(cell != null ? cell.text : "");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 都有文本时，为真。
     *
     * @return      为真
     */
    boolean hasAllTexts() {
        // Column 0 is skipped, so a row with only one column always returns true.
        final int length = cells.length;
        for (int i = 1; i < length; i++) {
            CellBinding cell = cells[i];
            if (cell == null || StringUtils.isEmpty(cell.text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 添加行提示信息
     *
     * @param index     第几列
     * @param hint      提示值
     * @param mapInfo  映射信息
     */
    void addRowHint(int index, RowTypeHint hint, MapInfo mapInfo) {
        // The hint collection is created on first use and shared with linkSwapSign.
        if (this.hints == null) {
            this.hints = new RowTypeHintCollection();
        }
        this.hints.addRowHint(index, hint, mapInfo);
    }

    /**
     * 表行中，包含它时为真。
     *
     * @param hint  提示
     * @return      为真。
     */
    boolean containsRowHint(RowTypeHint hint) {
        return  hints != null && hints.containsRowHint(hint);
    }

    /**
     * 获取第几列的项目符号，正为1，负为-1，否则为0。
     * <p>
     *     默认情况下，符号为正。
     * </p>
     *
     * @param text  文本
     * @param index 索引
     */
    int getSignAt(String text, int index) {
        // Locates the mapped name in text; the sign applies only when a '$' directly precedes the
        // name, and 0 is returned for an unbound or non-item cell, an absent name, or a name at
        // the very start. Only the first occurrence of the name is used.
        int result = 0;
        CellBinding cell = getCell(index);
        if (cell != null && cell.getMappedInfo() instanceof MapItemType) {
            String name = cell.getMappedInfo().getName();

            int pos = text.indexOf(name);
            if (pos > 0 && text.charAt(pos - 1) == '$') {
                // The scan starts one character before the '$' and skips whitespace; for "A -
                // $Cash" and name "Cash", pos 5 becomes 3 (space), then 2 holds '-', so -1 is
                // returned.
                pos -= 2;
                while (pos > -1) {
                    char c = text.charAt(pos);
                    switch (c) {
                        case '-':
                            return -1;
                        case '+':
                            return 1;
                        case '\t':
                        case '\n':
                        case '\r':
                        case ' ':
                            pos--;
                            break;
                        default:  // 出现了其它字符时，为正。
                            return 1;
                    }
                }
                // 到达文本开头时，为正。
                return 1;
            }
        }
        return result;
    }

    /**
     * 更新辅助信息。
     *
     * @param subtotal  具有小计
     * @param total     具有合计
     */
    void updateFlags(boolean subtotal, boolean total) {
        // Flag two is the union of the subtotal and total flags, so all three bits always stay
        // consistent after this call.
        setFlagTwo(subtotal || total);
        setFlagFour(subtotal);
        setFlagEight(total);
    }

    /**
     * 解析行的提示信息。
     *
     * @return  没有提示信息时为空
     */
    public RowTypeHintCollection.RowHintEntry getRowHint(){
        return hints == null ? null : hints.resolveRowHint ();
    }

    /**
     * 链接行的变号信息
     *
     * @param signSwappedRow    变号行
     * @param swapped           为真时变号。
     */
    void linkSwapSign(TagRow signSwappedRow, boolean swapped) {
        if (this.hints == null)
            this.hints = new RowTypeHintCollection();
        this.hints.addSwapSign(signSwappedRow, swapped);
    }

    /**
     * 分析成功，返回结果。
     *
     * @param dataMatrix 矩阵
     * @return 没有提示信息时为空
     */
    public RowTypeHintCollection.SignHintEntry getHintResultFor(DataMatrix dataMatrix) {
        return this.hints == null ? null : hints.resolveSignHint (dataMatrix);
    }

    /**
     * 查找逻辑行
     *
     * @param mt 逻辑表
     * @return 逻辑行
     */
    MapLogicRow findRowByTag(MapLogicTable mt) {
        // The first bound cell, in column order, whose mapped name finds a logical row decides the
        // result.
        for(CellBinding b : cells) {
            if (b != null && b.getMappedInfo() != null) {
                MapLogicRow r = mt.getRowByTag(b.getMappedInfo().getName());
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * 是文本行时。
     *
     * @return 为真。
     */
    public boolean isTextOnly() {
        // The row stops being text-only as soon as any cell mapped to a simple numeric concept has
        // non-empty text containing a digit.
        for(CellBinding b : cells) {
            if (b != null && b.getMappedInfo() instanceof MapItemType) {
                MapItemType mt = (MapItemType) b.getMappedInfo();
                if (mt.getXbrlConcept() != null && mt.getXbrlConcept().isSimpleNumeric() &&
                        !StringUtils.isEmpty(b.text) && StringHelper.hasDigital(b.text))
                    return false;
            }
        }
        return true;
    }

    /**
     * 关联另一行。
     *
     * @param link      另一行
     * @param swapped   变号
     * @param sign      符号
     */
    void linkRow(TagRow link, Boolean swapped, int sign) {
        // Packs the relation as bit 0x1 for swapped, 0x20 for sign +1 and 0x40 for sign -1; for
        // example swapped with sign -1 stores 0x41. swapped must not be null, since it is unboxed.
        // A row already linked keeps its first value, and its parentRow is not touched.
        if (link == null) return;
        if(this.linkedRows == null) {
            this.linkedRows = new HashMap<>();
        }
        if(!this.linkedRows.containsKey(link)) {
            this.linkedRows.put(link, (swapped ? 1 : 0) + (sign == 1 ? 0x20 : sign == -1 ? 0x40 : 0));
            link.parentRow = this;
        }
    }

    /**
     * 核对。
     * <p>
     *     正负号一致时。
     * </p>
     *
     * @return 一致时为真
     */
    boolean hasConsistentSigns() {
        // Linked rows are split by their swapped bit, and within each group every non-zero sign
        // must agree; the result is false if there are no links or any linked row now points to
        // another parent.
        if (this.linkedRows == null) return false;
        int posSign = 0;
        int negSign = 0;
        for (Map.Entry<TagRow, Integer> entry : this.linkedRows.entrySet()) {
            if (entry.getKey().parentRow != this) return false;
            int swapped = entry.getValue();
            boolean pos = (swapped & 0x1) == 0x1;
            int sign = (swapped & 0x20) == 0x20 ? 1 : (swapped & 0x40) == 0x40 ? -1 : 0;
            if (pos) {
                if (posSign == 0) posSign = sign;
                else if (posSign != sign && sign != 0) {
                    return false;
                }
            }
            else {
                if (negSign == 0) negSign = sign;
                else if (negSign != sign && sign != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 尝试召回小计值。
     * <p>
     *     当小计行根据映射关系，没有取到值时，相加对应的行：<br/>
     *     1. 为加时，依次加小计对应线的值(该值不为0）。<br/>
     *     2. 为减时，依次加非小计对应线的值（该值不为0）。<br/>
     *     3. 将值带到小计行上，<br/>
     * </p>
     *
     * @param table 表格
     * @return      为真。
     */
    boolean recallSubTotal(WdLogicTable table) {
        // The same sign grouping as hasConsistentSigns guards the correction, so no cell is
        // written when the signs disagree.
        if (this.linkedRows == null) return false;
        try {
            // 当正负号不一致时，不修正。
            int posSign = 0;
            int negSign = 0;
            for (Map.Entry<TagRow, Integer> entry : this.linkedRows.entrySet()) {
                if (entry.getKey().parentRow != this) return false;
                int swapped = entry.getValue();
                boolean pos = (swapped & 0x1) == 0x1;
                int sign = (swapped & 0x20) == 0x20 ? 1 : (swapped & 0x40) == 0x40 ? -1 : 0;
                if (pos) {
                    if (posSign == 0) posSign = sign;
                    else if (posSign != sign && sign != 0) {
                        return false;
                    }
                }
                else {
                    if (negSign == 0) negSign = sign;
                    else if (negSign != sign && sign != 0) {
                        return false;
                    }
                }
            }
            // A negative swapped group flips the other group's sign; for example posSign -1 with
            // negSign 1 becomes -1, and non-swapped rows are then subtracted. Non-swapped rows are
            // added only when negSign ends as 1; with 0 or -1 they are subtracted.
            if (posSign == -1) {
                negSign = -negSign;
            }

            // 修正
            int index = 0;
            int rowIndex = getFirstIndex();
            // Data columns start at 1; checking the primary cell makes a merged cell be summed and
            // written only once.
            for(int col = 1; col < cells.length; col++) {
                WdLogicCell cell = table.getCell(rowIndex,col);
                if (cell.IsPrimaryCell(rowIndex, col)) {  //首个单元格
                    BigDecimal value = BigDecimal.ZERO;
                    for (Map.Entry<TagRow, Integer> entry : this.linkedRows.entrySet()) {
                        int swapped = entry.getValue();  //复用变量
                        boolean pos = (swapped & 0x1) == 0x1;    //与小计的关系为真
                        CellBinding cb = entry.getKey().getCell(col);
                        if (cb != null) {
                            BigDecimal b = cb.getDecimalValue();
                            // Zero values are skipped, and a total of zero writes nothing, so the
                            // cell keeps its current text.
                            if (b.compareTo(BigDecimal.ZERO) != 0) {
                                if (pos) {
                                    value = value.add(b);
                                }
                                else {
                                    if (negSign == 1) {
                                        value = value.add(b);
                                    }
                                    else {
                                        value = value.subtract(b);
                                    }
                                }
                            }
                        }
                    }

                    // 修正
                    if (value.compareTo(BigDecimal.ZERO) != 0) {
                        // The sum is written as a plain string without exponent into the primary
                        // cell, and its row is marked as recalled; index counts the columns
                        // written.
                        WdCell c = cell.getPrimaryCell();
                        c.setText(value.toPlainString());
                        c.getRow().setRecall(true);
                        index++;
                    }
                }
            }
            // 修正
            if (index > 0 && SystemUtils.IS_OS_WINDOWS) {
                WdLogicRow row = table.getRow(rowIndex);
                logger.info("召回小计："+row.toString() + " @" + table.getSourceTable().getTitle());
            }
            return index > 0;
        }
        catch (Throwable ex) {
            logger.error("recall by complexRule sub total", ex);
            return false;
        }
    }

    /**
     * Set by applyLink and read by isLinkApplied.
     */
    private boolean linkApplied;

    /**
     * 关联已应用时为真。
     */
    boolean isLinkApplied() {
        return linkApplied;
    }

    /**
     * 应用关联：按关联行召回本行的小计值，只执行一次。
     *
     * @param table 表格
     */
    void applyLink(WdLogicTable table) {
        // The flag is set before the recall, so the row counts as applied even when the recall
        // writes nothing or fails.
        linkApplied = true;
        recallSubTotal(table);
    }

    /**
     * 当具有垂直版的公式时，为真
     * @return 是垂直级次的公式
     */
    public boolean hasVerticalRef() {
        // True as soon as any complex rule of any item-mapped cell reports a vertical reference
        // for its own item.
        for (CellBinding b : this.cells) {
            if (b != null && b.getMappedInfo() instanceof MapItemType) {
                MapItemType mt = (MapItemType) b.getMappedInfo();
                for (ComplexRule r : mt.getComplexRules()) {
                    if (r.isVerticalRef(mt)) return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回所属的映射。
     * @return 映射
     */
    public MapInfo getOwnerInfo() {
        // Only the first column decides the owner: a placeholder is returned as is, an item only
        // yields its parent when that parent is a tuple.
        if (cells.length > 0) {
            CellBinding b = cells[0];
            if (b != null && b.getMappedInfo() instanceof MapInfo) {
                MapInfo mi = (MapInfo) b.getMappedInfo();
                if (mi instanceof MapPlaceholder) {
                    return mi;
                }
                else if (mi instanceof MapItemType) {
                    MapItemType mt = (MapItemType) mi;
                    if (mt.getParent() instanceof ITuple) {
                        return (MapInfo) mt.getParent();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 比较顺序。
     *
     * @param o     另一个 TagRow
     * @return      值
     */
    @Override
    public int compareTo(Object o) {
        // Casts without a check, so comparing with an object of another type throws
        // ClassCastException.
        return compareFirstIndex((TagRow)o);
    }
}
