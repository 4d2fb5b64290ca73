/*
 * Prepares the content controls of a slide document before XBRL facts are built. For each slide,
 * Prepare runs four steps in a fixed order. First it copies tuple controls into empty table
 * columns of extend regions. Then it numbers repeated serial items and resolves each to an
 * existing or extended concept. Next it attaches group tuples to table rows and columns. Last it
 * wraps one-tuple-per-row rows in tuple controls. controlItems, ownedTables, processedTypes and
 * processedTuples persist across slides and calls, while serialTypes, positionedItems and
 * tableMatrices are scratch state for one buildSerialItems run.
 */
package org.dalvibex.slide.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.Fact;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.slide.tagging.SdCell;
import org.dalvibex.slide.tagging.SdColumn;
import org.dalvibex.slide.tagging.SdContentControl;
import org.dalvibex.slide.tagging.SdLogicCell;
import org.dalvibex.slide.tagging.SdLogicRow;
import org.dalvibex.slide.tagging.SdRow;
import org.dalvibex.slide.tagging.SdTable;
import org.dalvibex.slide.tagging.Slide;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.report.LoggingService;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.ExtendDirection;
import org.dalvibex.word.template.mapping.GroupRowType;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.TupleUsage;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.Decimal;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmElement;
import system.util.Pair;

/**
 * 填充序号项的上下文
 */
public class SerialItemContext {
	/**
	 * One SerialItem per content control of a serial item type, filled by buildSerialItems and
	 * read through GetConcept and getControls; entries accumulate across slides and Prepare calls
	 * until releaseCustomSection prunes them.
	 */
	private Map<SdContentControl,SerialItem> controlItems=new HashMap<SdContentControl,SerialItem>();

	/**
	 * 释放其他文档的控件和表格
	 */
	public void releaseCustomSection(SlideDocument doc) {
		// The context's own document is never released; only controls and tables owned by another
		// document are dropped.
		if (doc == document)
			return;
		// Iterates over a copy of the key set so removing entries inside the loop does not throw
		// ConcurrentModificationException.
		for (SdContentControl control : new ArrayList<SdContentControl>(controlItems.keySet())) {
			if (control.getOwnerDocument() == doc)
				controlItems.remove(control);
		}
		if (ownedTables.size() > 0) {
			// Same copy-then-remove pattern as for controlItems, applied to the tables that
			// already received group tuples.
			for (SdTable table : new ArrayList<SdTable>(ownedTables)) {
				if (table.getOwnerDocument() == doc)
					ownedTables.remove(table);
			}
		}
	}

	public Map<SdContentControl,SerialItem>getControls(){
		// Returns the live map, so changes made by a caller affect this context.
		return controlItems;
	}
	public XbrlConcept GetConcept(SdContentControl control)
	{
		// Null is returned for a null control, a control with no SerialItem, or an item whose
		// target concept was never set because no concept was found for a position of 0 or 1.
		SerialItem item = (control != null) ? controlItems.get(control) : null;
		if (item != null)
			return item.getTargetConcept();
		return null;
	}
	/**
	 * A serial item type is numbered only on the first slide where its controls are found; later
	 * slides with the same type skip it, and their controls get no SerialItem.
	 */
	private HashSet<MapItemType> processedTypes = new HashSet<MapItemType>();
	private SlideDocument document;
	private DocumentMapping mapping;
	private TaxonomySet taxonomy;
	private XbrlBuilderBase builder;
	/**
	 * Keeps the builder's mapping and the DTS of its instance, so concept lookups in
	 * buildSerialItems use that taxonomy set.
	 */
	public SerialItemContext(SlideDocument doc,XbrlBuilderBase builder) {
		document=doc;
		mapping=builder.documentMapping;
		taxonomy=builder._instance.getOwnerDTS();
		this.builder=builder;
	}
	private HashSet<MapItemType> serialTypes = new HashSet<MapItemType>();
	private List<SerialItem> positionedItems = new ArrayList<SerialItem>();
	private Map<SdTable, Matrix> tableMatrices=new HashMap<SdTable, Matrix>();

	/**
	 * Steps run per slide in this order, so controls copied by processExtendRegions are registered
	 * with the slide before serial items and tuples are looked up by name.
	 */
	public void Prepare(IMapInfo container) {
		Map<String,Slide> slides=document.getSlides();
		if (slides != null && slides.size() > 0){
			for(Slide slide:slides.values()){
				//先处理关联区域
				processExtendRegions(container,slide);
				//处理序列项
				buildSerialItems(container,slide);
				collectSections(container, slide);
				collectTuples(container, slide);
			}
		}
	}
	/**
	 * Same steps on the given document instead of the one passed to the constructor, but sharing
	 * all state of this context.
	 */
	public void Prepare(IMapInfo container,SlideDocument document) {
		Map<String,Slide> slides=document.getSlides();
		if (slides != null && slides.size() > 0){
			for(Slide slide:slides.values()){
				//先处理关联区域
				processExtendRegions(container,slide);
				//处理序列项
				buildSerialItems(container,slide);
				collectSections(container, slide);
				collectTuples(container, slide);
			}
		}
	}
	/**
	 * Handles only the container itself when it is a section, otherwise only its direct section
	 * children; deeper items are reached by collectSectionTables.
	 */
	private void collectSections(IMapInfo container,Slide slide) {
		if (container == null)
			return;
		if (container instanceof MapSection)
			collectSectionTables((MapSection)container,slide);
		else{
			if (container.getChildren() != null) {
				for (IMapInfo child : container.getChildren()) {
					if (child instanceof MapSection)
						collectSectionTables((MapSection)child, slide);
				}
			}
		}
	}

	/**
	 * An item with both a row and a column group tuple calls fillTableTuples twice; the second
	 * call adds nothing, because its tables are already in ownedTables.
	 */
	private void collectSectionTables(IMapInfo section,Slide slide) {
		if (section.getChildren() == null)
			return;
		for (IMapInfo info : section.getChildren()) {
			if (info instanceof MapItemType) {
				MapItemType item = (MapItemType)info;
				if (!StringUtils.isEmpty(item.getRowGroupTuple()))
					fillTableTuples(item,slide);
				if (!StringUtils.isEmpty(item.getColGroupTuple()))
					fillTableTuples(item,slide);
			}
			if (info.getChildren() != null)
				collectSectionTables(info,slide);
		}
	}

	/**
	 * Each table holding a control of this item is processed once: a row pass assigns row group
	 * tuples, then a column pass assigns column group tuples, for every mapped cell control in the
	 * table, not only this item's.
	 */
	private void fillTableTuples(MapItemType item,Slide slide)
	{
		List<SdContentControl> controls=slide.getContentControlsFromName(item.getName());
		for(SdContentControl control:controls){
			if(control==null)
				continue;
			SdTable table = control.getOwnerTable();
			if (table == null || ownedTables.contains(table))
				continue;
			ownedTables.add(table);
			// Normalizing first keeps the physical rows and the logic rows aligned by index, and
			// the loops below rely on that.
			table.NormalizeMatrix();

			int rowCount = table.getRows().size();
			int logicRows = table.getLogicRows().size();
			// Rows are visited top to bottom, so the upward searches below only see tuples
			// assigned earlier in this same pass.
			for (int i = 0; i < rowCount; i++) {
				if (i >= logicRows)
					break;
				SdLogicRow logRow = table.getLogicRows().get(i);
				for (SdLogicCell logicCell : logRow.getCells()) {
					SdContentControl cellControl = logicCell.getContentControl();
					if (cellControl == null)
						continue;
					IMapInfo info = mapping.getMapping(cellControl.getTag());
					if (info == null || !(info instanceof MapItemType))
						continue;
					MapItemType rowItem = (MapItemType)info;
					if (!StringUtils.isEmpty(rowItem.getRowGroupTuple())) {
						// 按行继承
						XbrlConcept groupTupleConcept = builder._dts.getConcept(rowItem.getRowGroupTuple());
						if (groupTupleConcept == null) {
							LoggingService.Error(rowItem.toString() + " RowGroupTuple未找到:" + rowItem.getRowGroupTuple());
							continue;
						}
						SdRow row = table.getRows().get(i);
						// A row that already holds a tuple of this concept, for example one added
						// for an earlier cell of the same row, is left unchanged.
						Fact tuple = (Fact)row.getTuple(groupTupleConcept.getQName());
						if (tuple != null)
							continue;
						// A start row reuses the tuple of the row directly above only when that
						// logic row starts a group with the same key; otherwise it gets a new
						// fact, which opens a new group.
						if (isStartGroupRow(rowItem.getGroupRowType())) {
							tuple = null;
							int j = i-1;
							if (j>-1) {
								//取父级元组
								SdLogicRow logRow1 = table.getLogicRows().get(j);
								if(logRow1.isGroupStart(rowItem.getRowGroupKey(), mapping, true)){
									tuple=table.getRows().get(j).getTuple(groupTupleConcept.getQName());
									if(tuple!=null)
									{
										row.addTupleInfo(tuple);
										continue;
									}
								}
							}
							tuple=(Fact) builder.getXbrlInstance().createFact(groupTupleConcept.getQName());
							row.addTupleInfo(tuple);
						}
						else {
							// A continuation row inherits the nearest tuple above it. With row 0
							// as start and rows 1 and 2 continuing, row 0 creates tuple T, row 1
							// finds T at row 0, and row 2 finds T at row 1. A continuation row
							// with nothing above gets its own new fact.
							boolean added = false;
							for (int j = i-1; j > -1; j--) {
								tuple = (Fact)table.getRows().get(j).getTuple(groupTupleConcept.getQName());
								if (tuple != null) {
									row.addTupleInfo(tuple);
									added = true;
									break;
								}
							}
							if (!added) {
								tuple = (Fact)builder.getXbrlInstance().createFact(groupTupleConcept.getQName());
								row.addTupleInfo(tuple);
							}
						}
					}
				}
			}
			int columnCount = table.getColumnCount();
			// Columns form the outer loop, so every column to the left is resolved before column c
			// searches leftward. After its first assignment, a column is skipped for later logic
			// rows.
			for (int c = 0; c < columnCount; c++) {
				for (SdLogicRow logRow : table.getLogicRows()) {
					if (c >= logRow.getCells().size())
						continue;
					SdLogicCell logicCell = logRow.getCells().get(c);
					SdContentControl cellControl = logicCell.getContentControl();
					if (cellControl == null)
						continue;
					IMapInfo info = mapping.getMapping(cellControl.getTag());
					if (info == null || !(info instanceof MapItemType))
						continue;
					MapItemType rowItem = (MapItemType)info;
					if (!StringUtils.isEmpty(rowItem.getColGroupTuple())) {
						// 按列继承
						XbrlConcept groupTupleConcept = builder._dts.getConcept(rowItem.getColGroupTuple());
						if (groupTupleConcept == null) {
							LoggingService.Error(rowItem.toString() + " ColGroupTuple未找到:" + rowItem.getColGroupTuple());
							continue;
						}
						SdColumn col = table.getColumn(c);
						Fact tuple = (Fact)col.GetTuple(groupTupleConcept.getQName());
						if (tuple != null)
							continue;
						// Unlike the row pass, a start column takes the previous column's tuple
						// whenever one exists, with no group-start check.
						if (isStartGroupRow(rowItem.getGroupRowType())) {
							tuple = null;
							int j = c-1;
							if (j>-1) {
								//取父级元组
								tuple=table.getColumn(j).GetTuple(groupTupleConcept.getQName());
								if(tuple!=null)
								{
									col.AddTupleInfo(tuple);
									continue;
								}
							}
							tuple=(Fact) builder.getXbrlInstance().createFact(groupTupleConcept.getQName());
							col.AddTupleInfo(tuple);
						}
						else {
							boolean added = false;
							for (int j = c - 1; j > -1; j--) {
								tuple = (Fact)table.getColumn(j).GetTuple(groupTupleConcept.getQName());
								if (tuple != null) {
									col.AddTupleInfo(tuple);
									added = true;
									break;
								}
							}
							if (!added) {
								tuple = (Fact)builder.getXbrlInstance().createFact(groupTupleConcept.getQName());
								col.AddTupleInfo(tuple);
							}
						}
					}
				}

			}

		}
	}

	private boolean isStartGroupRow(GroupRowType type) {
		return (type == GroupRowType.StartRowFix || type == GroupRowType.StartRowMore);
	}

	/**
	 * Tables that already received group tuples, shared across slides and pruned by
	 * releaseCustomSection.
	 */
	private HashSet<SdTable> ownedTables = new HashSet<SdTable>();

	private void buildSerialItems(IMapInfo container,Slide slide) {
		// serialTypes is refilled on every call. A container that is neither a MapInfo nor the
		// mapping leaves it empty, and then only the matrix correction and concept resolution
		// below run.
		serialTypes.clear();
		if (container == null)
			return;
		MapInfo info=container instanceof MapInfo?(MapInfo)container:null;
		if (info != null) {
			// containsSerialConcepts collects the serial item types into serialTypes; a false
			// result or an empty set ends the call before any numbering or concept resolution.
			if (!info.containsSerialConcepts(serialTypes) || serialTypes.size() == 0)
				return;
		}
		else if(container == mapping){
			if (!mapping.containsSerialConcepts(serialTypes) || serialTypes.size() == 0)
				return;
		}
		tableMatrices.clear();
		for (MapItemType serialItem : serialTypes) {
			List<SdContentControl> controls=slide.getContentControlsFromName(serialItem.name);
			// Types without controls on this slide, or already numbered on an earlier slide, are
			// skipped.
			if(controls!=null&&controls.size()!=0&&!processedTypes.contains(serialItem))
			{
				processedTypes.add(serialItem);
				positionedItems.clear(); 
				boolean keepPositions =false;
				for(SdContentControl sc:controls)
				{
					SdTable table=sc.getOwnerTable();
					SdCell cell=sc.getTargetCell();
					// A control in a table cell goes into that table's matrix at its logic column.
					// A control outside tables is numbered later by its order in the controls
					// list.
					if(cell!=null)
					{
						// The owner table is assumed present whenever a target cell is;
						// normalizing gives logicColumnIndex a consistent grid.
						table.NormalizeMatrix();
						Matrix matrix=tableMatrices.get(table);
						if (matrix == null) {
							matrix = new Matrix();
							tableMatrices.put(table, matrix);
						}

						SerialItem newItem = new SerialItem();
						newItem.setItem(serialItem);
						newItem.setControl(sc);
						newItem.setCell(cell);
						controlItems.put(sc, newItem);
						matrix.AddCell(newItem, table.logicColumnIndex(cell));
						keepPositions = true;
					}
					else
					{
						SerialItem newItem = new SerialItem();
						newItem.setControl(sc);
						newItem.setItem(serialItem);
						controlItems.put(sc, newItem);
						positionedItems.add(newItem);
					}
				}
				//不在表格中的项按出现顺序编号
				if (positionedItems.size() > 0){
					// Positions start at 1. For three controls outside tables, the positions are
					// 1, 2 and 3 in list order.
					int position = 0;
					for (SerialItem item : positionedItems) {
						item.setPosition(++position);
					}
				}
				if (keepPositions) {
					// The counter goes up once per table column that holds at least one unnumbered
					// item of this type, and all such items in that column share the number. For a
					// type in columns 1 and 3, the positions are 1 and 2. The counter restarts for
					// each table.
					if ( serialItem.getSerialDirection() == ExtendDirection.Right ) {
						// 从左至右
						for(Map.Entry<SdTable, Matrix> entry:tableMatrices.entrySet())
						{
							int columns=entry.getKey().getColumnCount();
							Matrix matrix=entry.getValue();
							int column = 0;
							for (int i = 0; i < columns; i++) {
								boolean found = false;
								for (MatrixRow row : matrix) {
									MatrixCell cell = row.CellAt(i);
									if (cell == null)
										continue;
									SerialItem item = cell.findItem(serialItem);
									// Items with a nonzero position are skipped. A cell spanning
									// several columns or rows is the same SerialItem in each
									// matrix cell, so it keeps the number from the first column or
									// row that reached it.
									if (item == null || item.getPosition() != 0)
										continue;
									if (!found) {
										found = true;
										column++;
									}
									item.setPosition(column);
								}
							}
						}
					}
					else if ( serialItem.getSerialDirection() == ExtendDirection.Down ){
						// 从上至下
						for(Map.Entry<SdTable, Matrix> entry:tableMatrices.entrySet())
						{
							int columns=entry.getKey().getColumnCount();
							Matrix matrix=entry.getValue();
							int rowIndex = 0;
							for (MatrixRow row : matrix) {
								boolean found = false;
								for (int i=0;i<columns;i++) {
									MatrixCell cell = row.CellAt(i);
									if( cell==null)
										continue;
									SerialItem item = cell.findItem(serialItem);
									if( item==null||item.getPosition()!=0)
										continue;
									if (!found) {
										found = true;
										++rowIndex;
									}
									item.setPosition( rowIndex);
								}
							}
						}
					}
				}
			}
		}

		//进行序列矩阵校正
		for(Matrix matrix:tableMatrices.values()){
			for(int i=0;i< matrix.size() - 1;i++){
				MatrixRow row =  matrix.get(i);
				if(row==null)
					continue;
				int pos =  row.getMaxPosition();
				if (row.getPosition() < pos) {
					// 调整向右扩展的项和行位置
					row.setPosition( pos);
				}
				row.SetSerial( pos);

				MatrixRow nextRow = matrix.get(i+1);
				if (nextRow== null || !row.IsCompatible(nextRow))
					continue;
				int nextPos =nextRow.getMaxPosition();
				if (pos >= nextPos)
					nextPos = pos +1;
				if (row.getPosition() < nextPos) {
					// 调整向右扩展的项和行位置
					row.setPosition( nextPos);
				}
				// 下方单元格位置至少为上一行位置加1
				nextRow.SetSerial( nextPos);
			}

			// Same correction for Right items across adjacent columns that share an item type. Two
			// such columns that both start at 1 become 1 and 2.
			for (int column = 0; column < matrix.getColumns().size() - 1; column++) {
				MatrixColumn col = matrix.getColumns().get(column);
				if (col == null)
					continue;
				int max = col.computeMaxRightPosition();
				if (col.getPosition() < max) {
					// 调整向右扩展的项和列位置
					col.setPosition( max);
				}
				col.applyPositionToRightItems( max);

				MatrixColumn nextCol = matrix.getColumns().get(column +1);
				if (nextCol == null || !col.sharesTypeWith( nextCol))
					continue;
				int nextMax = nextCol.computeMaxRightPosition();
				if (max >= nextMax)
					nextMax = max +1;
				if (col.getPosition() < nextMax) {
					// 调整向右扩展的项和列位置
					col.setPosition( nextMax);
				}
				nextCol.applyPositionToRightItems(nextMax);
			}
		}


		// Runs over every control seen so far, including earlier slides. A position above 1 asks
		// for the concept named by trimEndNumber of the base concept followed by the position. If
		// the taxonomy lacks it, the extend builder creates one. Positions 0 and 1 use the item's
		// own concept, and the target concept stays unset if none is found.
		for(SerialItem item:controlItems.values())
		{
			if (item.getPosition() > 1) {
				//按序号查找或扩展概念
				String name= StringHelper.trimEndNumber(item.getItem().getConcept())
						+ item.getPosition();
				XbrlConcept concept= taxonomy.getConcept(name);
				if (concept != null)
					item.setTargetConcept(concept);
				else
					item.setTargetConcept(builder.getExtendBuilder().BuildConcept(item));
			}
			else{
				XbrlConcept concept=item.getItem().getXbrlConcept();
				if(concept==null)
					concept=taxonomy.getConcept(item.getItem().getConcept());
				if(concept!=null)
					item.setTargetConcept(concept);
			}
		}
	}

	/**
	 * Rows are indexed by the table's row index and cells by logic column, with null gaps; the
	 * column list keeps the item types per column for the Right correction.
	 */
	static class Matrix extends ArrayList<MatrixRow> {
		private static final long serialVersionUID = 1L;

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (MatrixRow row : this) {
				if (row != null)
					sb.append(row.toString()).append("\r\n");
			}
			return sb.toString();
		}
		/**
		 * Grows the row list as needed, then adds the item to every grid position it covers. Only
		 * the top-left cell is primary. A cell at row 2, column 1 with rowSpan 2 and gridSpan 2
		 * fills (2,1) as primary and (2,2), (3,1) and (3,2) as spanned. The item's type is
		 * recorded on each touched row and column.
		 */
		public void AddCell(SerialItem item,
				int column) {
			int start = item.getCell().getRowIndex();
			int columnCount = item.getCell().getGridSpanCount();
			int rowSpan = item.getCell().getRowSpan();
			for (int i = size(); i <= start + (rowSpan - 1); i++)
				add(new MatrixRow());
			for (int ii = 0; ii < rowSpan; ii++) {
				MatrixRow Row = get(start + ii);
				Row.AddItem( item.getItem());
				for (int j = 0; j < columnCount; j++){
					Row.AddCell( item, column + j,(ii != 0 || j != 0));
					ColumnAt(column + j).addType(item.getItem());
				}
			}
		}
		private List<MatrixColumn> _columns=new ArrayList<MatrixColumn>();
		public List<MatrixColumn>getColumns(){
			return _columns;
		}
		public MatrixColumn ColumnAt(int idx) {
			// Missing columns are created up to idx, so any non-negative index returns a column
			// instead of throwing.
			for (int i = _columns.size(); i <= idx; i++) {
				MatrixColumn Col = new MatrixColumn(this);
				_columns.add(Col);
			}
			return _columns.get(idx);
		}

		public void SetColumnSerialPosition(int idx,
				int value) {
			// Grows the column list the same way as ColumnAt before setting the position.
			for (int i = _columns.size(); i <= idx; i++) {
				MatrixColumn Col = new MatrixColumn(this);
				_columns.add(Col);
			}
			_columns.get(idx).setPosition(value);

		}
	}

	/**
	 * Tracks the highest Right position applied to one matrix column. Its index is found with
	 * indexOf, which matches by identity because equals is not overridden.
	 */
	static class MatrixColumn {
		Matrix matrix;
		public MatrixColumn(Matrix parent) {
			matrix = parent;
		}

		private int position;
		public int getPosition() {
			return position;
		}

		public void setPosition(int newValue) {
			position = newValue;
		}

		public String toString() {
			return Integer.toString( getPosition());
		}

		/**
		 * Skips spanned cells, so an item spanning several columns keeps the value set at its
		 * primary column.
		 */
		public void applyPositionToRightItems(int pos){
			int idx = matrix.getColumns().indexOf(this);
			for(MatrixRow row:matrix){
				if(row==null)
					continue;
				MatrixCell cell= row.CellAt(idx);
				if(cell==null||cell.getItems()==null||cell.isSpanned())
					continue;
				for(SerialItem item:cell.getItems()){
					if(item.IsRight())
						item.setPosition(pos);

				}
			}
		}

		/**
		 * Unlike applyPositionToRightItems, spanned cells count here. It returns 0 when no Right
		 * item is found or the column is not in the matrix.
		 */
		public int computeMaxRightPosition(){
			int idx = matrix.getColumns().indexOf(this);
			if(idx!=-1){
				int maxPos=0;
				for(MatrixRow row:matrix){
					if(row==null)
						continue;
					MatrixCell cell= row.CellAt(idx);
					if(cell==null||cell.getItems()==null)
						continue;
					for(SerialItem item:cell.getItems()){
						if(item.IsRight()&&item.getPosition()>maxPos)
							maxPos=item.getPosition();
					}
				}
				return maxPos;
			}
			return 0;
		}
		private List<MapItemType>types;
		public void addType(MapItemType type){
			if(type==null)
				return;
			if(types==null)
				types=new ArrayList<MapItemType>();
			if(!types.contains(type))
				types.add(type);
		}
		/**
		 * True when the two columns share at least one item type; false if either column has no
		 * types.
		 */
		public boolean sharesTypeWith(MatrixColumn col2){
			if(types==null||col2==null||col2.types==null)
				return false;
			List<MapItemType>typesSelf=types;
			List<MapItemType>typesOther=col2.types;
			for(MapItemType type:typesSelf){
				if(typesOther.contains(type))
					return true;
			}
			return false;
		}
	}

	/**
	 * 一行定义
	 */
	static class MatrixRow extends ArrayList<MatrixCell> {
		private static final long serialVersionUID = 1L;
		/**
		 * Highest Down position applied to this row by the correction pass.
		 */
		private int _pos;

		public int getPosition(){
			return _pos;
		}
		void setPosition(int newValue){
			_pos=newValue;
		}

		/**
		 * Item types with a cell in this row, deduplicated, used by IsCompatible.
		 */
		private List<MapItemType> _items;
		public  void AddItem(MapItemType itm){
			if (itm == null)
				return;
			if (_items == null)
				_items = new ArrayList<MapItemType>();
			if (!_items.contains(itm))
				_items.add(itm);
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (MatrixCell cell : this) {
				// Shows each cell's first item position, or "-" for an empty cell.
				sb.append(cell == null || cell.getItems() == null || cell.getItems().size() == 0 ? "-" : cell.getItems().get(0).getPosition())
						.append("\t");
			}
			return sb.toString();
		}

		/**
		 * Only Down items count, spanned cells included; a row with none returns 0.
		 */
		public int getMaxPosition(){
			int maxPos=0;
			for(MatrixCell cell:this){
				if(cell==null || cell.getItems()==null)
					continue;
				for(SerialItem item:cell.getItems()){
					if(item==null)
						continue;
					if(item.IsDown()){
						if(item.getPosition()>maxPos)
							maxPos=item.getPosition();
					}
				}
			}

			return maxPos;
		}
		public void SetSerial(int value){
			for(MatrixCell cell:this){
				// Spanned cells are skipped, so a row-spanning item keeps the value set on its
				// first row.
				if(cell==null||cell.getItems()==null||cell.isSpanned())
					continue;
				for(SerialItem item:cell.getItems()){
					if(item.IsDown())
						item.setPosition(value);
				}
			}
		}
		public boolean IsCompatible(MatrixRow row2){
			if(_items==null||row2==null||row2._items==null)
				return false;
			List<MapItemType>items=row2._items;
			for(MapItemType item:_items){
				if(items.contains(item))
					return true;
			}
			return false;
		}

		/**
		 * Pads with nulls up to indexCol. The spanned flag is overwritten on every call, so a cell
		 * shared by two items keeps the flag of the last one added.
		 */
		public  void AddCell(SerialItem item, int indexCol,boolean spaned) {
			for (int i = this.size(); i <= indexCol; i++)
				this.add(null);

			if (get(indexCol) == null)
				set(indexCol, new MatrixCell());
			get(indexCol).setSpanned(spaned);
			get(indexCol).addItem(item);
		}

		public MatrixCell CellAt(int idx) {
			// Indexes past the end return null instead of throwing.
			return idx < size() ? get(idx) : null;
		}
	}

	static class MatrixCell {

		private List<SerialItem> items;
		public List<SerialItem>getItems(){
			return items;
		}
		/**
		 * Matches on the identical MapItemType instance.
		 */
		public SerialItem findItem(MapItemType type){
			if(items!=null)
			{
				for(SerialItem item:items)
				{
					if(item.getItem()==type)
						return item;
				}
			}
			return null;
		}

		private boolean spanned;
		public boolean isSpanned(){
			return spanned;
		}
		public void setSpanned(boolean value){
			spanned=value;
		}
		public void addItem(SerialItem item){
			if(item==null)
				return;
			if(items==null)
				items=new ArrayList<SerialItem>();
			if(!items.contains(item))
				items.add(item);
		}
	}
	/**
	 * Unlike collectSections, this walks the whole mapping tree below the container; the container
	 * itself is never treated as a tuple.
	 */
	private void collectTuples(IMapInfo container,Slide slide) {
		if (container == null)
			return;
		collectTuplesOf(container,slide);
	}

	private void collectTuplesOf(IMapInfo container,Slide slide) {
		if (container.getChildren() == null)
			return;
		for (IMapInfo child : container.getChildren()) {
			if (child instanceof MapTuple) {
				MapTuple mapTuple = (MapTuple)child;
				if (mapTuple != null && mapTuple.getUsage() == TupleUsage.OneTupleOneRow)
					this.buildTupleRows(mapTuple,slide);
			}
			if (child.getChildren()==null) {
				continue;
			}
			collectTuplesOf(child,slide);
		}
	}
	private void buildTupleRows(MapTuple mapTuple,Slide slide) {
		// Keeps the smallest row index of this tuple's controls per table. Controls in rows 4, 2
		// and 5 of one table give start row 2. Each table is then filled from that row.
		List<Pair<SdTable, Integer>> tables = new ArrayList<Pair<SdTable, Integer>>();
		for (IMapInfo child : mapTuple.getChildren()) {
			if (!(child instanceof MapItemType)) {
				continue;
			}
			MapItemType item = (MapItemType)child;
			List<SdContentControl> controls=
					slide.getContentControlsFromName(item.getName());
			if(controls==null||controls.size()==0)
				continue;
			for (SdContentControl sc : controls) {
				SdTable table = sc.getOwnerTable();
				if(table==null)
					continue;
				SdCell cell = sc.getTargetCell();
				if(cell==null)
					continue;
				int row = cell.getRowIndex();
				boolean found = false;
				for (int i=0;i<tables.size();i++) {
					Pair<SdTable, Integer> pair = tables.get(i);
					if (pair.key != table)
						continue;
					found = true;
					int maxRow = (Integer)pair.value;
					if (maxRow > row) {
						tables.set(i, new Pair<SdTable, Integer>( table, row));
					}
					break;
				}
				if (!found) {
					tables.add(new Pair<SdTable, Integer>( table,  row));
				}
			}
		}
		if (tables.size() == 0)
			return;
		for (Pair<SdTable, Integer> tr : tables) {
			fillTupleRow(mapTuple,tr.key, tr.value,slide);
		}
	}

	/**
	 * Wraps the start row in a tuple control, then walks the following rows while HeaderRowMatcher
	 * accepts them. It copies the start row's control into each empty primary cell of the same
	 * column, and wraps every row that ends up with at least one control. The first rejected row
	 * ends the loop.
	 */
	private void fillTupleRow(MapTuple mapTuple,SdTable table, int startRow,Slide slide) {
		table.NormalizeMatrix();
		if (startRow == -1)
			return;
		SdRow row = table.getRows().get(startRow);
		XbrlConcept tupleConcept = builder.getTaxonomySet().getConcept(mapTuple.getConcept());
		if (tupleConcept == null) {
			LoggingService.warn( mapTuple.getConcept() + " BuildOneTupleOneRow not found");
			return;
		}
		// 插入头行
		wrapRowInTupleControl(mapTuple,row,slide);
		HeaderRowMatcher matcher = new HeaderRowMatcher(mapTuple);
		SdLogicRow movedRow = table.getLogicRows().get(startRow);

		SdContentControl[] cells = new SdContentControl[movedRow.getCells().size()];
		for (int column = 0; column < cells.length; column++) {
			SdLogicCell lcell = movedRow.getCells().get(column);
			if (lcell.IsPrimaryCell( startRow, column)) {
				cells[column] = lcell.getContentControl();
				// Ids are cleared on the originals, so the deep copies imported from them below do
				// not carry the same id.
				if ( cells[column] != null)
					cells[column].setId(null);
			}
		}

		for (int rowIdx = startRow + 1; rowIdx < table.getRows().size(); rowIdx++) {
			SdLogicRow logRow = table.getLogicRows().get( rowIdx);
			if (!matcher.isHeaderRow( logRow))
				break;
			int processed = 0;
			for (int column = 0; column < logRow.getCells().size(); column++) {
				SdLogicCell lcell =logRow.getCells().get(column);
				if (!lcell.IsPrimaryCell( rowIdx, column))
					continue;
				SdContentControl copy = lcell.getContentControl();
				if (copy != null) {
					processed++;
					continue;
				}
				SdContentControl movedSc = cells[column];
				if (movedSc == null)
					continue;
				copy = null;
				// A failed import is printed and that cell is skipped; the row may still be
				// wrapped if other cells hold controls.
				try {
					copy = (SdContentControl)slide.importNode(movedSc, true);
				} catch (DataModelException e) {
					e.printStackTrace();
				}
				if (copy == null)
					continue;
				SdCell spCell = lcell.getPrimaryCell();
				XdmElement target = (spCell.getParent());
				// The copy is placed where the cell was. The cell is then moved into the copy's
				// emptied content element, so the control ends up wrapping the cell.
				target.insertBefore( copy,  spCell);
				XdmElement sdtContent = XdmHelper.element( copy, "sdtContent");
				if (sdtContent == null){
					sdtContent = slide.createElement(
							"w:sdtContent",
							"http://schemas.openxmlformats.org/presentationml/2006/main");
					copy.appendChild(sdtContent);
				}
				sdtContent.removeAll();
				sdtContent.appendChild(spCell);
				slide.addNewTagControls(copy);
				processed++;
			}
			if (processed > 0) {
				// 插入行
				SdRow rrow = table.getRows().get(rowIdx);
				wrapRowInTupleControl(mapTuple,rrow,slide);
			}
		}

	}
	/**
	 * Walks ancestors up to the table. If an enclosing control is already tagged with this tuple's
	 * name, the row is not wrapped a second time.
	 */
	private void wrapRowInTupleControl(MapTuple mapTuple,SdRow row,Slide slide) {
		// 已被同名元组控件包裹则跳过
		XdmElement parent = row.getParent();
		while (parent != null) {
			if (parent instanceof SdTable)
				break;
			if (parent instanceof SdContentControl) {
				SdContentControl sc = (SdContentControl)parent;
				if (sc != null && StringUtils.equals(sc.getTag(),mapTuple.getName()))
					return;
			}
			parent = parent.getParent();
		}
		SdContentControl sc = new SdContentControl("w", "sdt","http://schemas.openxmlformats.org/presentationml/2006/main",slide);
		XdmElement sdtContent =slide.createElement(
				"w:sdtContent",
				"http://schemas.openxmlformats.org/presentationml/2006/main");
		sc.appendChild(sdtContent);
		sc.setTag(mapTuple.getName());
		// The new control is inserted before the row while the row is still in place, and only
		// then is the row moved inside it.
		row.getParent().insertBefore( sc, row);
		sdtContent.appendChild(row);
		slide.addNewTagControls(sc);
	}

	/**
	 * A virtual tuple is filled at most once across all slides and Prepare calls.
	 */
	private List<VirtualTuple> processedTuples = new ArrayList<VirtualTuple>();

	/**
	 * Handles the container itself when it is a region, otherwise its direct region children.
	 * Exceptions are logged and swallowed, so Prepare still runs its other steps.
	 */
	private void processExtendRegions(IMapInfo container,Slide slide) {
		if (container == null)
			return;
		try {
			IExtendRegion region = container instanceof IExtendRegion ? (IExtendRegion)container : null;
			if (region != null)
				processRegion(region,slide);
			else if (container.getChildren() != null) {
				for (IMapInfo child : container.getChildren()) {
					IExtendRegion childRegion = child instanceof IExtendRegion ? (IExtendRegion)child : null;
					if (childRegion != null)
						processRegion(childRegion,slide);
				}
			}
		} catch (Exception e) {
			LoggingService.Error(e);
		}
	}

	/**
	 * Only tuples extending to the right with default rows above zero are filled; nested regions
	 * are handled recursively.
	 */
	private void processRegion(IExtendRegion region,Slide slide) throws DataModelException {
		// 对元组进行内容填充
		if ( region.getTupleRef() != null && region.getTupleRef().size() > 0) {
			for (VirtualTuple tuple : region.getTupleRef()) {
				if (tuple.getOrientation() == ExtendDirection.Right && tuple.getDefaultRows() > 0)
					processRegionTuple(region,tuple,slide);
			}
		}
		for(IMapInfo info:region.getChildren()) {
			IExtendRegion extendRegion=info instanceof IExtendRegion?(IExtendRegion)info:null;
			if(extendRegion!=null)
				processRegion(extendRegion,slide);
		}
	}

	private void processRegionTuple(IExtendRegion region, VirtualTuple tuple,Slide slide) throws DataModelException {
		if ( tuple == null || region == null)
			return;
		if (processedTuples.contains(tuple))
			return;
		List<SdContentControl> scs1 = slide.getContentControlsFromName(region.getName());
		// A section with no controls of its own name falls back to its primary section's controls.
		if ((scs1 == null || scs1.size()==0) && region instanceof MapSection) {
			MapSection map = (MapSection)region;
			if (!StringUtils.isEmpty(map.getPrimarySection()))
				scs1 = slide.getContentControlsFromName(map.getPrimarySection());
		}
		if (scs1 == null || scs1.size()==0)
			return;
		// Marked processed only after controls are found, so a later slide can still fill a tuple
		// absent from this one.
		processedTuples.add(tuple);
		for (SdContentControl sc : scs1) {
			List<SdTable> tables =XdmHelper.GetTypedChildren(sc,"tbl");
			for (SdTable table : tables) {
				// fill table
				fillTableFromRegion(region,tuple,table,slide);
				table.reset();
			}
		}

	}

	/**
	 * Column 0 is never examined. A column with a control whose item belongs to the tuple, by
	 * concept or id, is filled. A column with no controls is empty. A column with only unrelated
	 * controls is neither. Copies come from the first filled column.
	 */
	private void fillTableFromRegion(IExtendRegion region, VirtualTuple tuple,SdTable table,Slide slide) throws DataModelException {
		table.NormalizeMatrix();

		int columns = table.getColumnCount();
		List<Integer> emptyColumns = new ArrayList<Integer>();
		List<Integer> filledColumns = new ArrayList<Integer>();
		List<SdLogicRow> logicRows = table.getLogicRows();
		int rows = logicRows.size();
		for (int column = 1; column < columns; column++) {
			int matched = 0;
			boolean filled = false;
			for (int row = 0; row < rows; row++) {
				SdLogicRow _row = logicRows.get(row);
				if (column >=_row.getCells().size())
					continue;
				SdContentControl sc = _row.getCells().get(column).getContentControl();
				if (sc == null)
					continue;
				filled = true;
				IMapInfo info = mapping.getMapping( sc.getSourceTag());
				MapItemType item = info instanceof MapItemType ? (MapItemType)info : null;
				if (item == null)
					continue;
				if (StringUtils.equals( item.getParentConcept(),tuple.getTupleConcept())
						||StringUtils.equals( item.getParentConcept(),tuple.getId())){
					matched = 1;
					break;
				}
			}
			if (matched !=0){
				filledColumns.add( column);
				continue;
			}
			else if (!filled)
				emptyColumns.add( column);
		}
		// Nothing is copied unless there is at least one empty column and one source column.
		if (emptyColumns.size() == 0 || filledColumns.size() == 0)
			return;
		int sourceCol = 0;
		sourceCol = filledColumns.get(0);

		//是否为数值列
		int[] numericCount =new int[emptyColumns.size()];
		for (int row = 0; row < rows; row++) {
			SdLogicRow _row = logicRows.get(row);
			if (sourceCol >=_row.getCells().size())
				continue;
			SdContentControl sc = _row.getCells().get(sourceCol).getContentControl();
			if (sc == null)
				continue;
			IMapInfo info = mapping.getMapping( sc.getSourceTag());
			MapItemType item = info instanceof MapItemType ? (MapItemType)info : null;
			if (item == null || item.getXbrlConcept() == null || !item.getXbrlConcept().isNumeric())
				continue;
			for (int i=0;i<emptyColumns.size();i++) {
				int column=emptyColumns.get(i);
				if (column >=_row.getCells().size())
					continue;
				SdCell cell = _row.getCells().get(column).getPrimaryCell();
				java.math.BigDecimal d = Decimal.parse(cell.getInnerText());
				if (d != null)
					numericCount[i]++;
			}
		}

		for(int ii=0;ii<emptyColumns.size();ii++){
			int column=emptyColumns.get(ii);
			if(numericCount[ii]==0)
				continue;
			// The copy step requires only a mapped item in the source cell and no control in the
			// target cell; numeric concepts are not required here. For a numeric empty column 2
			// with source column 1, each such row gets a copy of column 1's control.
			for (int row = 0; row < rows; row++) {
				SdLogicRow _row = logicRows.get(row);
				if (sourceCol >=_row.getCells().size())
					continue;
				SdContentControl sc = _row.getCells().get(sourceCol).getContentControl();
				if (sc == null)
					continue;
				IMapInfo info = mapping.getMapping( sc.getSourceTag());
				MapItemType item = info instanceof MapItemType ? (MapItemType)info : null;
				if (item == null)
					continue;
				if (column >=_row.getCells().size())
					continue;
				SdLogicCell logicCell = _row.getCells().get(column);
				if (logicCell.getContentControl()!=null)
					continue;
				// Deep copy into the slide with its id cleared, then wrapped around the target
				// cell the same way as in fillTupleRow.
				sc = (SdContentControl)slide.importNode(sc, true);
				if (sc == null)
					continue;
				sc.setId(null);
				SdCell spCell = logicCell.getPrimaryCell();
				XdmElement target = (spCell.getParent());
				target.insertBefore( sc,  spCell);
				XdmElement sdtContent = XdmHelper.element( sc, "sdtContent");
				if (sdtContent == null){
					sdtContent = slide.createElement(
							"w:sdtContent",
							"http://schemas.openxmlformats.org/presentationml/2006/main");
					sc.appendChild(sdtContent);
				}
				sdtContent.removeAll();
				sdtContent.appendChild(spCell);
				slide.addNewTagControls(sc);
			}
		}
	}
}
