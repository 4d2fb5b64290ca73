/*
 * Models one table row as a fixed-width array of TableCell indexed by column, where a slot may be
 * null when it is empty or covered by a spanning cell. Methods aggregate the cells' mapping and
 * link state: whether the row is a caption row, which knowledge-base rows its cells link to,
 * whether every text cell has a target, and how well its texts match a TagRow. Most methods
 * iterate cells directly and rely on the constructor having allocated the array.
 */
package org.dalvibex.word.tagging.core;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapPlaceholder;

import system.xmlmind.util.ArrayUtil;

/**
 * 描述表格的行对象
 */
class TableRow
{
	TableCell[] cells;	// 行中的单元格
	RowType rowType;	// 行的类型
	String name;
	
	/**
	 * 获得是否有数据项
	 * @return 如果有数据项配置，则返回true,否则为false
	 */
	boolean hasItemCell()
	{
		if (cells!=null)
		{
			for (int i=0, j=cells.length; i<j; i++)
			{
				if (cells[i]!=null && cells[i].hasItemType()){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * 判断当前行是否为标题行
	 * @return 行中有占位符配置，且没有非表题的数据项配置时，即为是
	 */
	boolean isCaptionRow()
	{
		if (cells!=null)
		{	// 逐单元格轮换处理
			boolean hasApp = false;
			for (int i=0, j=cells.length; i<j; i++)
			{
				// The if statement that follows is this line's only body, so cells without mapping
				// configuration are skipped.
				if (cells[i]!=null && cells[i].mapInfo!=null)
					// 有单个配置项
					if (cells[i].mapInfo instanceof MapItemType)
					{	// 这是项目类型
						MapItemType mit = (MapItemType)cells[i].mapInfo;
						IMapInfo parent = mit.getParent();
						// 非标题、非序号，父项不是占位符且有单元格地址的数据项
						if (mit.isCaption()!=true && mit.isSerialConcept() != true && 
								parent!=null && !(parent instanceof MapPlaceholder) && !StringUtils.isEmpty(parent.getCellAddress()))
						{
							return false;
						}
					}
					else if (cells[i].mapInfo instanceof MapPlaceholder)
					{
						hasApp = true;
					}
					else if (cells[i].mapInfo instanceof IMapInfo[])
					{	// 配置的数组，每个都要处理到
						for (IMapInfo mi : (IMapInfo[])cells[i].mapInfo)
						{
							if (mi instanceof MapItemType){
								// 非标题项目类型配置，则不是标题行
								if (((MapItemType)mi).isCaption()!=true){
									return false;
								}else{
									// 标题的话继续
									continue;
								}
							}else if (mi instanceof MapPlaceholder){
								hasApp = true;
							}
						}
					}
			}
			// 必须要有占位符配置才成，否则不是标题行
			return hasApp;
		}
		return false;
	}
	// 行的类型
	public RowType getRowType() {
		return rowType;
	}
	/**
	 * 获得指定索引处的单元格对象。
	 * @param index 指定的单元格索引
	 * @return 对应的单元格，如果没有，或者索引不对，返回null
	 */
	TableCell getCell(int index)
	{
		// Negative indexes are not checked, so callers must pass index >= 0.
		if (cells==null || index>=cells.length){
			return null;
		}
		return cells[index];
	}
	/**
	 * 获得指定索引处，考虑跨列情况的单元格
	 * @param colIndex 指定的列索引
	 * @return 如果指定索引处无单元格，向前查找最近的单元格，该单元格跨列覆盖指定索引时返回它，否则返回null
	 */
	TableCell getSpanningCell(int colIndex)
	{
		if (cells == null || colIndex >= cells.length)
			return null;
		int colDelta = 2;
		// 无单元格的话，查找已有数据的因跨列而生成的单元格
		for (int i=colIndex; i>-1; i--)
		{	// 找寻跨列的单元格
			// Only the nearest non-null cell to the left is examined. Example: a cell at column 1
			// with colspan 3 is returned for columns 1 to 3, but for column 4 the result is null,
			// since 4 is not less than 1 + 3.
			if (cells[i]!=null)
			{	// 指定索引处就有单元格，则返回这个单元格
				if (i == colIndex)
				{
					return cells[i];
				}
				else if (colIndex < i + cells[i].getColspan())
				{
					return cells[i];
				}
				else
				{
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * 设置行的类型
	 * @param rowType 配置的行类型
	 */
	public void setRowType(RowType rowType) {
		this.rowType = rowType;
	}
	/**
	 * 当前行是否有任何文本的单元格
	 * @return 至少有一个单元格文本非空，即为true，否则为false
	 */
	boolean hasAnyText()
	{
		for (TableCell tc : cells){
			if (tc!=null && tc.hasText()){
				return true;
			}
		}
		return false;
	}
	// 是否都与给定的目标行建立了映射
	boolean allLinkedTo(int rowIndex)
	{
		for (TableCell tc : cells)
		{
			// Cells without links are ignored, so a row with no linked cells returns true.
			if (tc!=null && tc.links!= null){
				boolean bool = false;
				for (CellBinding cs : tc.links){
					if (cs.row == rowIndex){
						bool = true;
						break;
					}
				}
				// 未找到，直接返回false
				if (bool==false){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 是否配置完成，即有文本的单元格是否都有了目标对应
	 * @return 所有非空单元格都可放置时为true，否则为false
	 */
	boolean allPlaceable()
	{
		for (TableCell tc : cells){
			if (tc!=null && !tc.isPlaceable()){
				return false;
			}
		}
		return true;
	}
	/**
	 * 当前行是否仅包含指定的单个单元格，即其他单元格文本都与之相同，或者为空
	 * @param singleLabel 指定的单元格文本
	 * @return 仅有一处与指定文本相同的单元格为true,否则为false
	 */
	public boolean hasSingleLabel(String singleLabel)
	{	
		int matches = 0;
		// Counts runs of cells whose text equals the label, where null cells inside a run do not
		// end it. The inner loop moves i to the cell that ended the run, and the outer i++ then
		// steps past that cell. Example: texts [A, A, B] give one run (true), and [A, B, A] give
		// two runs (false).
		for (int i=0, j=cells.length; i<j; i++){
			// 文本匹配的单元格，数量判断
			if (cells[i]!=null && StringUtils.equals(singleLabel, cells[i].text)){
				matches ++;
				// 后续的单元格，也要判断是否都相等
				for (int k = i+1; k < j ;k++){
					i = k;
					if (cells[k] != null && !StringUtils.equals(singleLabel, cells[k].text)){
						break;
					}
				}
			}
		}
		if (matches == 1){
			return true;
		}
		return false;
	}
	/**
	 * 计算当前行的单元格文本与目标行相匹配的单元格数目
	 * @param tagRow TagRow, 目标行
	 * @return 相匹配的单元格(文本为同一引用对象)数目
	 */
	int matchScore(TagRow tagRow)
	{
		if (tagRow==null){
			return 0;
		}
		int i=0;
		String[] found = tagRow.getTexts();
		for (TableCell tc : cells){
			// Texts are compared with ==, so only cells sharing the same String instance as the
			// TagRow count, and matched entries of the array returned by getTexts are nulled so
			// each one is counted once.
			if ( tc!=null && tc.text!=null){
				String content = tc.text;
				// 则与之相匹配的当前行单元格累计1个
				for (int j = 0, k=found.length; j<k ; j++){
					if ( found[j]!=null && content == found[j])
					{	// 找到后就排除，防止重复计算
						found[j] = null;
						i ++;
						break;
					}
				}
			}
		}
		return i;
	}

	// 获得行的映射索引数组
	static int[] EMPTY_INDEXES = new int[]{};
	static TableRow[] EMPTY_ROWS = new TableRow[]{};
	/**
	 * Collects the distinct target rows of all cell bindings in the order they are met; with none
	 * it returns the shared EMPTY_INDEXES.
	 */
	int[] getLinkIndexes()
	{
		int[] ia = null;
		for (TableCell tc : cells)
		{	
			if (tc!=null && tc.links!=null){
				for (CellBinding cb : tc.links){
					if ( ia==null){
						ia = new int[]{ cb.row};
					}
					else if (  ArrayUtils.contains(ia, cb.row)!=true ){
						ia = ArrayUtils.add(ia, cb.row);
					}
				}
			}
		}
		return ia==null ? EMPTY_INDEXES : ia;
	}
	// 删除行中映射到指定行之外的单元格映射
	void removeLinksExcept(int rowIndex)
	{
		for (TableCell tc : cells)
		{
			if (tc!= null && tc.links != null)
			{
				// Each removal goes through setLinks, so the dropped binding loses this cell's map
				// infos while the kept ones are re-attached. Example: bindings on rows [2, 5] with
				// rowIndex 2 leave only the row-2 binding.
				for (CellBinding cs : tc.links){
					if(cs.row != rowIndex){
						tc.setLinks((CellBinding[]) ArrayUtil.remove(tc.links, cs));
					}
				}//end for
				if (tc.links != null && tc.links.length == 0){
					tc.links = null;
				}
			}
		}
	}
	/**
	 * 获得指定索引处，或者前面最近的单元格<br/>
	 * @param colIndex 指定的列索引
	 * @return 如果指定索引处无单元格，向前查找最近的单元格；索引越界或找不到时返回null
	 * 
	 */
	TableCell getCellOrPrevious(int colIndex)
	{
		if (colIndex > -1 && colIndex<cells.length)
		{	// 无单元格的话，查找之前最近的单元格
			// Unlike getSpanningCell, this ignores colspan and returns the nearest non-null cell
			// however far back it lies.
			for (int i= colIndex; i> -1; i--)
			{
				if (cells[i]!=null)
				{
					return cells[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * 当前行有序号类型的数据项数量
	 * @return 序号类型数据项的单元格数目
	 */
	public int countSerialConcepts()
	{
		int count = 0;
		for (TableCell tc : cells)
		{
			// Only the primary map info is checked, so a cell whose array holds several item types
			// counts at most once.
			if (tc != null && 
				tc.getPrimaryMapInfo() instanceof MapItemType && 
				((MapItemType)tc.getPrimaryMapInfo()).isSerialConcept())
			{
				count++;
			}
		}
		return count;
	}

	TableRow(int colNum){
		// Every slot starts null until a cell is placed at that column.
		cells = new TableCell[colNum];
	}
	public String toString()
	{
		return cells==null ? "[]" : Arrays.toString(cells);
	}

}
