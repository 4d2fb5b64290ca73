package org.dalvibex.word.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.dalvibex.word.tagging.Range;

/**
 * 范围辅助工具类
 */
public class RangeUtils {
    /**
     * 根据单元格创建一个XBRL范围
     * @param cell  单元格
     * @return XBRL范围
     */
    public static Range create(Cell cell){
        return new CellRange(cell);
    }

    /**
     * 创建多格范围对象
     * @param first 第一格
     * @param last 最后一格
     * @return 多格范围对象
     */
    public static Range create(Cell first, Cell last){
        // first and last are the corners; the range reads and writes only first.
        return new MergedRange(first, last);
    }

    /**
     * 获取一个Excel引用范围
     * @param wb Excel工作簿
     * @param name  命名区域名称
     * @return 一个以命名区域命名的Excel范围对象
     */
    @Deprecated
    public static Range getRange(Workbook wb, String name) {
        Name workbookName = wb.getNameAt(wb.getNameIndex(name));
        String formula = workbookName.getRefersToFormula();
        AreaReference areaRef = new AreaReference(formula);
        return new AreaRange(wb, areaRef);
    }

    /**
     * 获取一个Excel引用范围
     * @param sheet 工作表
     * @param name 命名区域名称
     * @return 一个以命名区域命名的Excel范围对象
     */
    @Deprecated
    public static Range getRange(Sheet sheet, String name) {
        Workbook workbook  = sheet.getWorkbook();
        Name workbookName = workbook.getNameAt(workbook.getNameIndex(name));
        String formula = workbookName.getRefersToFormula();
        AreaReference areaRef = new AreaReference(formula);
        return new AreaRange(sheet.getWorkbook(), areaRef);
    }
}
