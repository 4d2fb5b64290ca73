/*
 * Exports an XBRL element catalogue from tagged Word report templates into Excel workbooks, and
 * reduces the templates to element codes. process copies the Word files listed in the settings
 * into an export folder and loads each template's taxonomy schema into one shared taxonomy set.
 * For each copy it sets the document, mapping, taxonomy and wordFile fields before processOneWord
 * runs. processOneWord gathers concepts from the mapping tree, adds real tuple children from the
 * schema, and writeElementCatalog writes the per-document catalogue, derives role codes, rewrites
 * mapped content controls to bracketed codes and saves the copy. Concepts accumulate across all
 * documents in the concepts list and the name and label maps, so the final element list,
 * statistics and tuple-structure sheets cover every template. An optional rename workbook and
 * label-concept.json override names, codes and labels, and header-role.ini marks which outline
 * paths become abstract roles.
 */
package org.dalvibex.meta.concept;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.gbicc.util.JsonHelper;
import net.gbicc.xbrl.core.BalanceType;
import net.gbicc.xbrl.core.LabelView;
import net.gbicc.xbrl.core.Pair;
import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlConcept;
import net.gbicc.xbrl.core.XbrlHelper;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlSchema;
import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dalvibex.word.common.exception.ValidateException;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.common.util.JSonHelper;
import org.dalvibex.word.tagging.IWordControl;
import org.dalvibex.word.tagging.OutlineNode;
import org.dalvibex.word.tagging.OutlineRootNode;
import org.dalvibex.word.tagging.OutlineTree;
import org.dalvibex.word.tagging.TopVisualElement;
import org.dalvibex.word.tagging.WdCell;
import org.dalvibex.word.tagging.WdContentControl;
import org.dalvibex.word.tagging.WdLogicCell;
import org.dalvibex.word.tagging.WdLogicRow;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.tagging.WdParagraph;
import org.dalvibex.word.tagging.WdRow;
import org.dalvibex.word.tagging.WdTable;
import org.dalvibex.word.tagging.WordDocument;
import org.dalvibex.word.template.XmtDts;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.CompiledExpression;
import org.dalvibex.word.template.mapping.ComplexRule;
import org.dalvibex.word.template.mapping.ControlType;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.FormulaConst;
import org.dalvibex.word.template.mapping.FormulaOperator;
import org.dalvibex.word.template.mapping.FormulaVar;
import org.dalvibex.word.template.mapping.FunctionCall;
import org.dalvibex.word.template.mapping.IExpression;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapConcept;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapRegion;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.Parser;
import org.dalvibex.word.template.mapping.PrimaryItemCmp;
import org.dalvibex.word.template.mapping.VirtualTuple;
import org.dalvibex.word.utils.StringHelper;
import org.dalvibex.word.utils.XdmHelper;

import system.io.IOHelper;
import system.io.Path;
import system.lang.CLRString;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.xml.schema.XmlSchemaAll;
import system.xml.schema.XmlSchemaAttribute;
import system.xml.schema.XmlSchemaAttributeGroup;
import system.xml.schema.XmlSchemaAttributeGroupRef;
import system.xml.schema.XmlSchemaAttributeOrGroupRef;
import system.xml.schema.XmlSchemaChoice;
import system.xml.schema.XmlSchemaComplexContent;
import system.xml.schema.XmlSchemaComplexContentRestriction;
import system.xml.schema.XmlSchemaComplexType;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaGroupBase;
import system.xml.schema.XmlSchemaObject;
import system.xml.schema.XmlSchemaParticle;
import system.xml.schema.XmlSchemaSequence;
import system.xml.schema.XmlSchemaType;

/**
 * 从报告模板导出分类元素表
 */
public class TemplateTaxonomyExportor {

  private final static Logger logger = Logger.getLogger(TemplateTaxonomyExportor.class);

  /**
   * Rename-sheet rows keyed by the original element name from the element-name column, after
   * trimAll; a later row with the same name replaces an earlier one.
   */
  private Map<String, ConceptRow> conceptRowsByName = new HashMap<>();
  /**
   * Rename-sheet rows keyed by their normalized new QName; createConcept consults this only when
   * no row matches by original name.
   */
  private Map<String, ConceptRow> conceptRowsByQName = new HashMap<>();
  /**
   * Rename-sheet rows keyed by the part of the original name after the first colon, or the whole
   * name when there is none; createConcept uses this only for concepts the taxonomy does not
   * contain.
   */
  private Map<String, ConceptRow> conceptRowsByLocalName = new HashMap<>();

  /**
   * Holds the Word files, work folder, rename-workbook path and bond mode. Bond mode gives each
   * Word file its own workbook and keeps codes and names out of the role rows.
   */
  private ExportSetting setting;

  /**
   * Target workbook, created lazily by getTargetWorkbook; resetWorkbook sets it back to null so
   * that the next call starts a new one.
   */
  private XSSFWorkbook workbook = null;

  /**
   * Folder that receives the copied Word files and the summary workbook; its parent folder holds
   * label-concept.json and header-role.ini.
   */
  private String exportPath;
  /**
   * MetaConcepts keyed by the name they were created under and, when the rename sheet gave a new
   * name, also by that new name.
   */
  private final Map<String, MetaConcept> conceptsByName = new HashMap<>();
  /**
   * MetaConcepts keyed by label, and also by the label with a trailing [abstract] or [tuple]
   * marker removed; translateConceptName looks names up here first.
   */
  private final Map<String, MetaConcept> conceptsByLabel = new HashMap<>();
  /**
   * Every created concept in creation order, except where appendTupleChildren moves a tuple child
   * to sit right after its tuple; this order drives the element list and tuple-structure sheets.
   */
  private final List<MetaConcept> concepts = new ArrayList<>();

  // header-role.ini 中按节（报告类型）配置的角色名
  private Map<String, Set<String>> headerRoles = new HashMap<>();

  /**
   * Sections and regions of the current mapping that hold items with complex rules;
   * writeCalculationSheet clears and refills it for each document.
   */
  private ArrayList<IMapInfo> calculationSections = new ArrayList<>();

  /**
   * 正在处理的Word文件
   */
  private String wordFile;

  /**
   * Cell styles keyed by indent, with offsets that keep the three families apart: n for bold,
   * 10000+n for plain and 100000+n for highlighted. The cache is cleared together with the
   * workbook, because a style belongs to the workbook that created it.
   */
  private Map<Integer, CellStyle> styleCache = new HashMap<>();

  /**
   * Source of fallback element codes for concepts that got none from the arguments or the rename
   * sheet; it is never reset, so codes keep rising across documents.
   */
  private int conceptCodeCounter;
  /**
   * Sequence number for role and abstract codes of the form CM + five digits + 99A, shared across
   * documents.
   */
  private int abstractRoleCounter;

  /**
   * Turns heading text into words for element names that neither labels nor cached translations
   * resolve.
   */
  private ConceptTranlator conceptTranslator = new ConceptTranlator();

  /**
   * Command-line entry in bond mode. When the resolver's cache folder is missing or empty, it
   * points XBRL_CACHE_HOME at a fixed local folder if that folder exists. It then scans a fixed
   * work folder for templates and the rename workbook, and runs the export.
   */
  public static void main(String[] args) throws ValidateException, IOException, InvalidFormatException, XMLStreamException, URISyntaxException {
    ExportSetting setting = new ExportSetting();

    // 将下面的文件路径对应到实际的Word文件路径
    String cacheBase = new XbrlUrlResolver().getCacheBase();
    if (!new File(cacheBase).exists() || new File(cacheBase).list().length == 0) {
      File file = new File("D:\\ReportHome\\cache");
      if (file.exists()) {
        System.setProperty("XBRL_CACHE_HOME", file.getAbsolutePath());
      }
    }

    System.out.println("开始处理...");
    System.out.println("XBRL_CACHE_HOME=" + new XbrlUrlResolver().getCacheBase());
    String wordHome = new File("D:\\temp\\Word").getCanonicalPath();
    setting.setBondMode(true);
    setting.setWordHome(wordHome);

    // scanDirectory must run before the exporter is built, because it fills the settings with the
    // templates and the rename-workbook path that process reads.
    scanDirectory(wordHome,setting);

    TemplateTaxonomyExportor exporter = new TemplateTaxonomyExportor(setting);
    exporter.process();
    System.out.println("处理结束.");
  }

  /**
   * Variant of main with different fixed cache and work folders; it also runs in bond mode.
   */
  public static void mainBond(String[] args) throws ValidateException, IOException, InvalidFormatException, XMLStreamException, URISyntaxException {
    ExportSetting setting = new ExportSetting();

    // 将下面的文件路径对应到实际的Word文件路径
    String cacheBase = new XbrlUrlResolver().getCacheBase();
    if (!new File(cacheBase).exists() || new File(cacheBase).list().length == 0) {
      File file = new File("E:\\CoFiles\\Works\\Java\\XBRL_Demo\\code\\xbrl_bond_webapp\\doc\\2.开发管理\\2.业务文档\\示例机构\\分类标准");
      if (file.exists()) {
        System.setProperty("XBRL_CACHE_HOME", file.getAbsolutePath());
      }
    }

    System.out.println("开始处理...");
    System.out.println("XBRL_CACHE_HOME=" + new XbrlUrlResolver().getCacheBase());
    String wordHome = "E:\\CoFiles\\Works\\Java\\XBRL_Demo\\code\\xbrl_bond_webapp\\doc\\2.开发管理\\2.业务文档\\示例机构";
    setting.setBondMode(true);
    setting.setWordHome(wordHome);

    scanDirectory(wordHome,setting);

    TemplateTaxonomyExportor exporter = new TemplateTaxonomyExportor(setting);
    exporter.process();
    System.out.println("处理结束.");
  }

  /**
   * Walks dir recursively, registering each .docx and the rename workbook; dir must name an
   * existing directory.
   */
  private static void scanDirectory(String dir, ExportSetting setting) throws IOException {
    File directory = new File(dir);
    File[] children = directory.listFiles();
    for (File file : children) {
      if (file.isFile()) {
        String fileName = file.getName();
        // Names starting with ~ are Office lock files for open documents, so they are left out.
        if (file.isFile() && fileName.endsWith(".docx")&& !file.getName().startsWith("~")) {
          setting.addWordFile(file.getAbsolutePath());
        }

        // An .xlsx whose name contains 更名 (rename) or, ignoring case, rename becomes the rename
        // workbook; when several match, the last one visited wins.
        if(fileName.endsWith(".xlsx") && !file.getName().startsWith("~") &&
          (fileName.contains("更名") || fileName.toLowerCase().contains("rename"))) {
          setting.setConfigPath(file.getAbsolutePath());
        }
      } else {
        // The export folder holds the copies that process writes, so descending into it would
        // register those copies as templates a second time.
        if(!"export".equalsIgnoreCase(file.getName())) {
          scanDirectory(file.getCanonicalPath(), setting);
        }
      }
    }
  }

  public TemplateTaxonomyExportor(ExportSetting setting) {
    this.setting = setting;
  }

  /**
   * Creates the workbook on first use; process calls this early so that writers which read the
   * workbook field find one.
   */
  public XSSFWorkbook getTargetWorkbook() {
    if (workbook == null) {
      workbook = new XSSFWorkbook();
    }

    return workbook;
  }

  /**
   * Picks the taxonomy entry point for a template. It returns the first active DTS's office schema
   * even if that is empty, otherwise the first inactive DTS with a non-empty one. With no
   * template, or no DTS that qualifies, it returns an empty string, which makes process skip
   * schema loading.
   */
  private String getOfficeSchema(XmtTemplate template) {
    if (template != null) {
      // 首先查找标记为active的分类标准
      for (XmtDts dts : template.getInstance().getAllDts()) {
        if (dts.active) {
          return dts.getOfficeSchema();
        }
      }

      for (XmtDts dts : template.getInstance().getAllDts()) {
        if (!dts.active) {
          String officeSchema = dts.getOfficeSchema();
          if (!StringUtils.isEmpty(officeSchema)) {
            return officeSchema;
          }
        }
      }
    }

    return "";
  }

  /**
   * Renders a number without an exponent and with at most six decimals. Example: 0.1000001 has
   * seven digits after the point, so it is rounded HALF_UP to 0.100000; the trailing zeros are
   * then stripped, giving 0.1. By contrast 1.2345 has four decimals and is returned unchanged.
   */
  private static String formatNumber(double value) {
    // Infinite and NaN values give empty text rather than Infinity or NaN.
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      return "";
    }

    String number = Double.toString(value);
    // Double.toString switches to E notation for very large or very small magnitudes; BigDecimal
    // gives the plain digits instead, e.g. 1.0E10 becomes 10000000000.
    if (number.contains("e") || number.contains("E")) {
      number = new BigDecimal(value).toPlainString();
    }
    int pos = number.indexOf('.');
    // Rounding to six places happens only when more than four digits follow the point, that is,
    // when length minus point position exceeds 5.
    if (pos != -1 && (number.length() - pos) > 5) {
      number = new BigDecimal(number).setScale(6, RoundingMode.HALF_UP).toPlainString();
      if (number.charAt(number.length() - 1) == '0') {
        StringBuilder sb = new StringBuilder(number);
        int len = number.length();
        // Scans from the end: each 0 is dropped, and a point left bare is dropped and ends the
        // scan; the first other digit ends the scan with the rest kept.
        for (int i = len - 1; i > -1; i--) {
          switch (sb.charAt(i)) {
            case '0':
              sb.deleteCharAt(i);
              break;
            case '.':
              sb.deleteCharAt(i);
              return sb.toString();
            default:
              return sb.toString();
          }
        }
      }
    }

    return number;
  }

  /**
   * 获取Excel单元格文本
   *
   * @param cell 单元格
   * @return 单元格文本
   */
  public static String getText(Cell cell) {
    // Converts any POI cell to display text; a null cell gives an empty string, so header and data
    // scans can probe past the last cell.
    if (cell == null)
      return "";

    switch (cell.getCellTypeEnum()) {
      case BOOLEAN:
        return Boolean.toString(cell.getBooleanCellValue());

      case NUMERIC:
        return formatNumber(cell.getNumericCellValue());

      case STRING:
        return cell.getStringCellValue();

      // Formula cells are read through their cached result, so nothing is re-evaluated; the text
      // is whatever result was stored with the file.
      case FORMULA:
        switch (cell.getCachedFormulaResultTypeEnum()) {
          case NUMERIC:
            return formatNumber(cell.getNumericCellValue());

          case STRING:
            return cell.getStringCellValue();

          case BLANK:
            return "";

          case BOOLEAN:
            return Boolean.toString(cell.getBooleanCellValue());

          default:
            return "";
        }

      case ERROR:
        return "";

    }

    // Reached only for cell types not handled above, such as BLANK, which fall back to the cell's
    // string value.
    return cell != null ? cell.getStringCellValue() : "";
  }

  /**
   * Returns the trimmed text of a column, or null when the column index is -1 because its header
   * was not found; downstream, StringUtils.isEmpty treats that null as blank.
   */
  private String getCellText(Row row, int colIndex) {
    if (colIndex != -1) {
      String text = getText(row.getCell(colIndex));
      return text != null ? text.trim() : text;
    }
    return null;
  }

  /**
   * Reads the 元素更名 (element rename) sheet of the rename workbook into the three ConceptRow maps
   * that createConcept uses. Nothing is loaded when no workbook path is set, when the sheet or its
   * header row is missing, or when the element-name or new-QName column is absent.
   */
  private void loadRenameSheet() throws EncryptedDocumentException, InvalidFormatException, IOException {
    if (StringUtils.isEmpty(setting.getConfigPath())) {
      return;
    }

    // WorkbookFactory chooses the workbook format from the file content.
    Workbook workbook = WorkbookFactory.create(IOHelper.toInputStream(new File(setting.getConfigPath())));
    Sheet sheet = workbook.getSheet("元素更名");
    if (sheet == null) {
      return;
    }

    Row row = sheet.getRow(0);
    if (row == null) {
      return;
    }

    ColumnIndexes colIndex = new ColumnIndexes();
    // Header cells are compared after CLRString.trimAll; the loop probes up to two columns past
    // getLastCellNum, and those absent cells read as empty text.
    for (int i = 0; i <= row.getLastCellNum()+1; i++) {
      String cellText = getText(row.getCell(i));
      cellText = CLRString.trimAll(cellText);
      // Recognized headers: 元素名称 name, 数据类型 type, 时期类型 period type, 余额方向 balance, 抽象元素 abstract
      // flag, 中文标签 and 新中文标签 current and new Chinese label, 参考 reference, 新元素QName new QName (the
      // only one compared ignoring case), 英文标签 English label and 元素编码 code. Any other header is
      // ignored.
      if ("元素名称".equals(cellText)) {
        colIndex.elementNameCol = i;
      } else if ("数据类型".equals(cellText)) {
        colIndex.dataTypeCol = i;
      } else if ("时期类型".equals(cellText)) {
        colIndex.periodTypeCol = i;
      } else if ("余额方向".equals(cellText)) {
        colIndex.balanceCol = i;
      } else if ("抽象元素".equals(cellText)) {
        colIndex.abstractCol = i;
      } else if ("中文标签".equals(cellText)) {
        colIndex.labelCol = i;
      } else if ("新中文标签".equals(cellText)) {
        colIndex.newLabelCol = i;
      } else if ("参考".equals(cellText)) {
        colIndex.referenceCol = i;
      } else if ("新元素QName".equalsIgnoreCase(cellText)) {
        colIndex.newQNameCol = i;
      } else if ("英文标签".equals(cellText)) {
        colIndex.englishLabelCol = i;
      } else if ("元素编码".equals(cellText)) {
        colIndex.codeCol = i;
      } else if (StringUtils.isEmpty(cellText) && colIndex.blankCol == -1 && colIndex.codeCol != -1) {
        colIndex.blankCol = i; // 元素编码之后的空白列
      }
    }

    // Both the original-name column and the new-QName column are required; without either, no row
    // is read.
    if (colIndex.elementNameCol == -1 || colIndex.newQNameCol == -1) {
      return;
    }

    // Null and empty rows are counted over the whole sheet, not just consecutive ones, so reading
    // stops at the sixth such row even if data follows.
    int blankRows = 0;
    for (int i = 1; i <= sheet.getLastRowNum(); i++) {
      row = sheet.getRow(i);
      if (row == null) {
        blankRows++;
        if (blankRows > 5) {
          break;
        }
        continue;
      }
      ConceptRow cr = new ConceptRow();
      cr.name = getCellText(row, colIndex.elementNameCol);
      cr.name = CLRString.trimAll(cr.name);
      cr.type = getCellText(row, colIndex.dataTypeCol);
      cr.periodType = getCellText(row, colIndex.periodTypeCol);
      cr.balance = getCellText(row, colIndex.balanceCol);
      cr.abstractElement = getCellText(row, colIndex.abstractCol);
      cr.label = getCellText(row, colIndex.labelCol);
      cr.newLabel = getCellText(row, colIndex.newLabelCol);
      // The new QName is normalized with XdmHelper.normalizeConceptName, the same call
      // assignRoleCodes applies to the names it builds.
      cr.newConceptName = XdmHelper.normalizeConceptName(getCellText(row, colIndex.newQNameCol));
      cr.englishLabel = getCellText(row, colIndex.englishLabelCol);
      cr.conceptCode = getCellText(row, colIndex.codeCol);
      cr.reference = getCellText(row, colIndex.referenceCol);
      cr.rowIndex = i;

      // A row typed Tuple always gets a new name ending in Tuple: eid:Holder becomes
      // eid:HolderTuple, while eid:HolderTuple is kept as it is.
      if ("Tuple".equalsIgnoreCase(cr.type)) {
        if (!StringUtils.endsWithIgnoreCase(cr.newConceptName, "Tuple")) {
          cr.newConceptName += "Tuple";
        }
      }

      // 名称与新名称均为空时视为空行
      if (StringUtils.isEmpty(cr.name) && StringUtils.isEmpty(cr.newConceptName)) {
        blankRows++;
        if (blankRows > 5) {
          break;
        }
        continue;
      }

      // A row is indexed by its original name and by its local part, so eid:Cash is stored under
      // both eid:Cash and Cash.
      if (!StringUtils.isEmpty(cr.name)) {
        conceptRowsByName.put(cr.name, cr);
        conceptRowsByLocalName.put(cr.name.substring(cr.name.indexOf(":") + 1), cr);
      }
      // Indexing by new QName lets a template that already uses the new name still find its row.
      if (!StringUtils.isEmpty(cr.newConceptName)) {
        conceptRowsByQName.put(cr.newConceptName, cr);
      }
    }
  }

  /**
   * Zero-based column positions found in the rename sheet's header row; -1 means the header is
   * absent, and getCellText then returns null for that column.
   */
  class ColumnIndexes {
    int elementNameCol = -1;
    int dataTypeCol = -1;
    int periodTypeCol = -1;
    int balanceCol = -1;
    int abstractCol = -1;
    int labelCol = -1;
    int newLabelCol = -1;
    int newQNameCol = -1;
    int englishLabelCol = -1;
    int codeCol = -1;
    int referenceCol = -1;
    // 编码列之后可能存在的空白列
    int blankCol = -1;
  }

  /**
   * One parsed row of the rename sheet; each value is trimmed cell text, or null when its column
   * is absent.
   */
  class ConceptRow {
    String name;
    String type;
    String periodType;
    String balance;
    String abstractElement;
    String label;
    String newLabel;
    String newConceptName;
    String englishLabel;
    String conceptCode;
    String reference;

    int rowIndex;

    /**
     * A non-empty new Chinese label takes precedence over the current one.
     */
    public String getPreferredLabel() {
      if (!StringUtils.isEmpty(this.newLabel)) {
        return this.newLabel;
      }

      return this.label;
    }
  }

  /**
   * Returns true when roleName, a slash-joined outline path, is listed under the common section of
   * header-role.ini. Failing that, it checks the section named by the current template's report
   * type, first as written and then in lower case. It reads the document field set by process.
   */
  private boolean isInHeaderRole(String roleName) {
    if (StringUtils.isEmpty(roleName)) {
      return false;
    }
    Set<String> roles = this.headerRoles.get("common");
    if (roles != null && roles.contains(roleName)) {
      return true;
    }

    if (this.document.getTemplate() != null) {
      String reportType = this.document.getTemplate().getReportType();
      if (reportType != null) {
        roles = this.headerRoles.get(reportType);
        if (roles != null && roles.contains(roleName)) {
          return true;
        }

        roles = this.headerRoles.get(reportType.toLowerCase());
        return roles != null && roles.contains(roleName);
      }
    }

    return false;
  }

  /**
   * Per-document state that process sets before each processOneWord call; the catalogue,
   * calculation and tuple helpers read it instead of taking parameters.
   */
  private WordDocument document;
  private DocumentMapping mapping;
  private TaxonomySet taxonomy;

  /**
   * Runs the whole export. Call it after the settings hold the Word files and, optionally, the
   * work folder and the rename-workbook path.
   */
  public void process() throws IOException, ValidateException, InvalidFormatException, XMLStreamException, URISyntaxException {
    // 加载元素名称转换配置表
    loadRenameSheet();

    // 预先创建workbook
    getTargetWorkbook();

    // When no work folder is configured, the first Word file's folder becomes the work folder.
    // Every Word file must then sit under that folder, because its relative path is cut from the
    // full path by the folder name's length.
    String wordHome = setting.getWordHome();
    exportPath = Path.combine(wordHome, "export");
    if (StringUtils.isEmpty(wordHome)) {
      Iterator iter = setting.getWordFiles().iterator();
      if (iter.hasNext()) {
        String wordFile = (String)iter.next();
        wordHome = new File(wordFile).getParent();
        exportPath = Path.combine(wordHome, "export");
      }
    }


    // Both sidecar files are read from the work folder, which is the parent of export.
    if (!StringUtils.isEmpty(exportPath)) {
      File dir = new File(exportPath).getParentFile();
      File file = new File(dir, "label-concept.json");
      if (file.exists()) {
        String json = IOHelper.readAllUtf8(file.getAbsolutePath());
        if (json != null && json.trim().length() > 0) {
          // label-concept.json maps label text to element names; process writes it at the end of
          // each run, and loading it here means the same label keeps the same name.
          Map<String, String> labels = (Map<String, String>) JSonHelper.fastParse(json, Map.class);
          if (!labels.isEmpty()) {
            translatedNames.putAll(labels);
          }
        }
      }

      // 读取header-role.ini配置
      file = new File(dir, "header-role.ini");
      if (file.exists()) {
        IniReader iniReader = new IniReader();
        iniReader.load(file.getAbsolutePath(), "UTF-8");
        Set<String> roles;
        // Each ini section, such as common or a report type, collects the trimmed non-empty values
        // of all its keys; the key names themselves are ignored.
        for (String section : iniReader.getSections()) {
          roles = this.headerRoles.get(section);
          if (roles == null) {
            roles = new HashSet<>();
            this.headerRoles.put(section, roles);
          }

          for (String key : iniReader.getKeys(section)) {
            String role = iniReader.getValue(section, key);
            role = CLRString.trimAll(role);
            if (!StringUtils.isEmpty(role)) {
              roles.add(role);
            }
          }
        }
      }
    }


    // 处理Word时，先将Word文档复制到"/export/..."目录下。
    for (int i = 0; i < setting.getWordFiles().size(); i++) {
      // Each template is copied into export with its relative path kept and two name fragments
      // rewritten: _Axis模板文档 is removed and 报告模板 (report template) becomes 标引模板 (tagging
      // template). The list entry is then replaced, so all later work, including savePackage,
      // touches only the copy.
      String file = setting.getWordFiles().get(i);
      String relFile = StringUtils.stripStart(file.substring(wordHome.length()), "/\\");
      relFile = StringUtils.replace(relFile, "_Axis模板文档", "");
      relFile = StringUtils.replace(relFile, "报告模板", "标引模板");
      String exportFile = Path.combine(exportPath, relFile);
      // An existing copy is deleted and then overwritten; otherwise any missing parent folders are
      // created.
      if (new File(exportFile).exists()) {
        // 删除旧文件
        new File(exportFile).delete();
      } else {
        File exportDir = new File(exportFile).getParentFile();
        if (!exportDir.exists()) {
          exportDir.mkdirs();
        }
      }

      FileUtils.copyFile(new File(file), new File(exportFile));
      setting.getWordFiles().set(i, exportFile);
    }


    // One taxonomy set grows across documents: the first schema starts a new loader and each later
    // schema is loaded into the existing set. Concept lookups therefore see every schema loaded so
    // far.
    TaxonomySet dts = null;
    for (String file : setting.getWordFiles()) {
      WordDocument document = new WordDocument().open(file, WdOpenOption.All);

      String schema = getOfficeSchema(document.getTemplate());
      if (!StringUtils.isEmpty(schema)) {
        // 加载元素的分类标准Schema
        XbrlLoader loader;
        if (dts == null) {
          loader = new XbrlLoader();
        } else {
          loader = XbrlLoader.create(dts);
        }
        loader.getHandlerContext().getOptions().setTraceLoading(false);
        loader.load(schema);
        dts = loader.getActiveDTS();
      }


      DocumentMapping mapping = document.getMapping();

      // These fields must be set before processOneWord runs, because it reads them rather than
      // taking parameters.
      this.document = document;
      this.mapping = mapping;
      this.taxonomy = dts;
      this.wordFile = file;

      processOneWord();
    }


    // 元素清单
    writeElementList();

    // 元组结构
    writeTupleStructure();

    // The summary goes to export/分类标准.xlsx (taxonomy). In bond mode the workbook was reset after
    // each document, so this file holds only the statistics, element list and tuple structure.
    save(Path.combine(exportPath, "分类标准.xlsx"));


    // Names derived during this run are written back to label-concept.json beside export, so that
    // the next run reuses them.
    if (!StringUtils.isEmpty(exportPath) && !translatedNames.isEmpty()) {
      File dir = new File(exportPath).getParentFile();
      File file = new File(dir, "label-concept.json");
      String json = JsonHelper.toJson(translatedNames);
      if (json != null && json.trim().length() > 0) {
        IOHelper.saveAsFile(json.getBytes(CLRString.UTF8), file.getAbsolutePath());
      }
    }
  }

  /**
   * Returns a depth-first list of every MapItemType below info, in child order, with each item
   * listed before the items nested under it.
   */
  private ArrayList<MapItemType> collectItems(IMapInfo info) {
    ArrayList<MapItemType> list = new ArrayList<>();

    for (IMapInfo child : info.getChildren()) {
      if (child instanceof MapItemType) {
        list.add((MapItemType) child);
      }
      if (child.getChildren() != null && child.getChildren().size() > 0) {
        ArrayList<MapItemType> tmps = collectItems(child);
        for (MapItemType item : tmps) {
          list.add(item);
        }
      }
    }

    return list;
  }

  /**
   * Returns true as soon as any nested item carries at least one complex rule.
   */
  private boolean hasComplexRules(IMapInfo info) {
    for (MapItemType item : collectItems(info)) {
      ComplexRule[] rules = item.getComplexRules();
      if (rules != null && rules.length > 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Recurses through the whole mapping tree. A matching section or region is added and its
   * descendants are still visited, so nested sections that have rules are listed separately from
   * their parent.
   */
  private void collectCalculationSections(IMapInfo info) {
    List<IMapInfo> children = info.getChildren();
    for (int i = 0; i < children.size(); i++) {
      IMapInfo child = children.get(i);
      if (child instanceof MapSection || child instanceof MapRegion) {
        if (hasComplexRules(child)) {
          calculationSections.add(child);
        }
      }
      if (child.getChildren() != null && child.getChildren().size() > 0) {
        collectCalculationSections(child);
      }
    }
  }

  /**
   * Writes the per-document 计算关系 (calculation relations) sheet: sums of the form total = ±item
   * ±item taken from equality rules, reduced so that each total concept keeps a single rule. It is
   * skipped in bond mode. It must run after assignRoleCodes, because section captions come from
   * coded abstract section rows.
   */
  private void writeCalculationSheet() {
    if (setting.isBondMode()) {
      return;
    }

    String title = getSheetTitle(this.wordFile);
    title += " - 计算关系";
    // A sheet with the same title is reused if present, and its header row is written again.
    XSSFSheet sheet = workbook.getSheet(title);
    final CellStyle titleStyle = workbook.createCellStyle();
    final Font titleFont = workbook.createFont();
    titleFont.setBold(true);
    titleStyle.setFont(titleFont);

    if (sheet == null) {
      sheet = workbook.createSheet(title);
    }
    sheet.createFreezePane(0, 1);

    Row row = sheet.createRow(0);
    List<HeaderCell> headers = new ArrayList<>();
    headers.add(new HeaderCell("所处章节", 0));
    headers.add(new HeaderCell("合计项", 1));
    headers.add(new HeaderCell("权重", 2));
    headers.add(new HeaderCell("分项", 3));
    headers.add(new HeaderCell("元素编码", 4));
    headers.add(new HeaderCell("元素名", 5));
    CellStyle style = createBodyStyle();
    for (HeaderCell her : headers) {
      Cell cell = row.createCell(her.getColumnIndex());
      cell.setCellStyle(style);
      cell.setCellValue(her.getText());

      switch (her.getColumnIndex()) {
        case 0:
          sheet.setColumnWidth(her.getColumnIndex(), 15 * 256);
          break;
        case 1:
          sheet.setColumnWidth(her.getColumnIndex(), 8 * 256);
          break;
        case 2:
          sheet.setColumnWidth(her.getColumnIndex(), 4 * 256);
          break;
        case 3:
          sheet.setColumnWidth(her.getColumnIndex(), 55 * 256);
          break;
        case 4:
          sheet.setColumnWidth(her.getColumnIndex(), 13 * 256);
          break;
        case 5:
          sheet.setColumnWidth(her.getColumnIndex(), 50 * 256);
      }

    }

    int current = 0;
    this.calculationSections.clear();
    // The section list is rebuilt from the current mapping on every call, so rules from the
    // previous document are not carried over.
    collectCalculationSections(mapping);

    // Rules grouped by total concept (compared by identity) across all sections, so that the same
    // total found in several sections can be compared.
    HashMap<MetaConcept, List<CalculationRule>> allRules = new HashMap<>();
    // This local list shadows the field. It holds the sections that produced rules, in mapping
    // order, and it is what gets printed.
    ArrayList<CalculationSection> calculationSections = new ArrayList<>();

    // 第一轮：生成所有计算规则
    for (IMapInfo iInfo : this.calculationSections) {
      List<CalculationRule> rules = buildCalculationRules(iInfo);
      if (rules != null && !rules.isEmpty()) {
        CalculationSection calSection = new CalculationSection();
        calSection.setSection(iInfo);
        calSection.setRules(rules);
        calculationSections.add(calSection);

        for (CalculationRule rule : rules) {
          rule.setSection(calSection);
          List<CalculationRule> calcRules = allRules.get(rule.getTotalItem().getMetaConcept());
          if (calcRules == null) {
            calcRules = new ArrayList<>();
            allRules.put(rule.getTotalItem().getMetaConcept(), calcRules);
          }
          calcRules.add(rule);
        }
      }
    }

    // 第二轮：过滤掉同一合计项的不同类计算规则。判别标准：各规则中用于合计的元素数量必须一样。
    for (MetaConcept key : new ArrayList<MetaConcept>(allRules.keySet())) {

      // A total whose rules disagree is dropped completely. First check: every rule for the total
      // must have the same number of sub-items. For example, A = B + C in one section and A = B +
      // C + D in another removes both rules.
      List<CalculationRule> calcRules = allRules.get(key);
      if (calcRules != null && !calcRules.isEmpty()) {
        // When the whole map holds a single total, its rules skip both consistency checks; the
        // pass after this loop still drops later rules whose sub-item count equals the first
        // rule's.
        if (allRules.size() == 1) {
          continue;
        }

        CalculationRule firstRule = calcRules.get(0);
        int count = firstRule.getSubItems().size();
        boolean valid = true;
        // 注意方向
        for (int i = calcRules.size() - 1; i > 0; i--) {
          CalculationRule rule = calcRules.get(i);
          if (rule.getSubItems().size() != count) {
            valid = false;
            break;
          }
        }
        if (!valid) {
          // 移除当前合计项的所有计算关系
          for (int i = calcRules.size() - 1; i > -1; i--) {
            // Each rule is removed both from this group and from its section, so the printed
            // section loses it too.
            CalculationRule rule = calcRules.get(i);
            calcRules.remove(i);
            rule.getSection().getRules().remove(rule);
          }

          // 完全移除该计算关系
          allRules.remove(key);
          continue;
        }

        // 检查各规则的分项是否与firstRule一致
        for (int i = calcRules.size() - 1; i > 0; i--) {
          // Second check: each later rule must contain every term of the first rule, with the same
          // concept and the same sign.
          CalculationRule rule = calcRules.get(i);
          for (CalculationItem subItem : firstRule.getSubItems()) {
            boolean result = false;
            for (CalculationItem subItem2 : rule.getSubItems()) {
              if (subItem.getMetaConcept() == subItem2.getMetaConcept() && subItem.isPlusItem() == subItem2.isPlusItem()) {
                result = true;
                break;
              }
            }
            if (!result) {
              valid = false;
              break;
            }
          }

          if (!valid) {
            break;
          }
        }

        if (!valid) {
          // 移除当前合计项的所有计算关系
          for (int i = calcRules.size() - 1; i > -1; i--) {
            CalculationRule rule = calcRules.get(i);
            calcRules.remove(i);
            rule.getSection().getRules().remove(rule);
          }

          // 完全移除该计算关系
          allRules.remove(key);
          continue;
        }

        // 到这里时，剩余calcRules的元素都相同。只保留一条即可
        for (int i = calcRules.size() - 1; i > 0; i--) {
          // The rules left here are identical, so only the first keeps its place in its section.
          CalculationRule rule = calcRules.get(i);
          rule.getSection().getRules().remove(rule);
        }

      } else {
        // 完全移除该计算关系
        allRules.remove(key);
      }
    }

    // Removes from each remaining group, and from its section, every later rule with as many
    // sub-items as the first; for groups that passed the checks above, this leaves only the first
    // rule.
    for (List<CalculationRule> calcRules : allRules.values()) {
      CalculationRule firstRule = calcRules.get(0);
      for (int i = calcRules.size() - 1; i > 0; i--) {
        CalculationRule rule = calcRules.get(i);
        if (rule.getSubItems().size() == firstRule.getSubItems().size()) {
          calcRules.remove(i);
          rule.getSection().getRules().remove(rule);
        }
      }
    }

    // 输出所有规则
    for (CalculationSection calIter : calculationSections) {
      // Sections emptied by the filtering print nothing, not even a caption.
      if (calIter.getRules() == null || calIter.getRules().isEmpty()) {
        continue;
      }

      IMapInfo child = calIter.getSection();
      current++;
      row = sheet.createRow(current);
      List<HeaderCell> cells = new ArrayList<>();
      // The caption prefers the section's coded outline row. Text already starting with [ is used
      // as it is; otherwise [code] is prepended when a code exists, e.g. [030200]Cash flow.
      String caption = child.getCaption();
      SectionRow srow = this.findSectionForInfo(child);
      if (srow != null){
        if(srow.getText2().startsWith("[")) { // 已加角色编码
          caption = srow.getText2();
        } else if(!StringUtils.isEmpty(srow.getCode())) {
          caption = "[" + srow.getCode() + "]" + srow.getText2();
        } else {
          caption = srow.getText2();
        }
      }
      cells.add(new HeaderCell(caption, 0));

      for (HeaderCell her : cells) {
        Cell cell = row.createCell(her.getColumnIndex());
        cell.setCellValue(her.getText());
        cell.setCellStyle(titleStyle);
      }

      for (CalculationRule rule : calIter.getRules()) {
        // 打印合计项
        List<HeaderCell> calCells = new ArrayList<>();
        // Each total row has its label in column 1 and its code and name in columns 4 and 5; each
        // sub-item row has (+) or (-) in column 2 and its label in column 3.
        CalculationItem item = rule.getTotalItem();
        calCells.add(new HeaderCell(item.getConceptLabel(), 1));
        calCells.add(new HeaderCell(item.getConceptCode(), 4));
        calCells.add(new HeaderCell(item.getConceptName(), 5));

        current++;
        row = sheet.createRow(current);
        for (HeaderCell her : calCells) {
          Cell cell = row.createCell(her.getColumnIndex());
          cell.setCellValue(her.getText());
          cell.setCellStyle(titleStyle);
        }

        // 打印分项
        for (CalculationItem subItem : rule.getSubItems()) {
          calCells = new ArrayList<>();
          calCells.add(new HeaderCell(subItem.isPlusItem() ? "(+)" : "(-)", 2));
          calCells.add(new HeaderCell(subItem.getConceptLabel(), 3));
          calCells.add(new HeaderCell(subItem.getConceptCode(), 4));
          calCells.add(new HeaderCell(subItem.getConceptName(), 5));

          current++;
          row = sheet.createRow(current);
          for (HeaderCell her : calCells) {
            Cell cell = row.createCell(her.getColumnIndex());
            cell.setCellValue(her.getText());
          }
        }
      }
    }
  }

  /**
   * Turns the equality rules of every item under info into CalculationRules. A rule qualifies only
   * if its comparator is Eq and its expression parses without /, * or parentheses. It must also
   * consist only of variables joined by + and -, each resolving through the mapping to a known
   * concept. Example: for total T with A + B - C, the children are A, +, B, -, C, giving sub-items
   * A, B (plus) and C (minus). A's sign stays at the CalculationItem default, because no operator
   * precedes it.
   */
  private List<CalculationRule> buildCalculationRules(IMapInfo info) {
    List<CalculationRule> allRules = new ArrayList<>();

    List<MapItemType> items = collectItems(info);

    for (MapItemType item : items) {
      ComplexRule[] rules = item.getComplexRules();
      if (rules == null || rules.length == 0) {
        continue;
      }

      for (ComplexRule rule : rules) {
        if (rule.getComparator() != PrimaryItemCmp.Eq) {
          continue;
        }
        if (StringUtils.isEmpty(rule.getExpression())) {
          continue;
        }

        // 只处理加减运算的表达式
        String expression = rule.getExpression();
        // A quick text filter before parsing: anything with division, multiplication or grouping
        // is not a plain sum.
        if (expression.contains("/") || expression.contains("*") || expression.contains("(")) {
          continue;
        }

        CompiledExpression expr = null;
        // An expression the parser rejects is skipped rather than aborting the document.
        try {
          expr = Parser.Compile(expression);
        } catch (Exception e) {
          continue;
        }

        // 确定合计元素
        MetaConcept concept = this.conceptsByName.get(item.getConcept());
        // The total must already be a collected concept; collectConcepts runs before this within
        // processOneWord.
        if (concept == null) {
          continue;
        }

        CalculationRule rule2 = new CalculationRule();
        CalculationItem calculationItem = new CalculationItem();
        calculationItem.setItem(item);
        calculationItem.setMetaConcept(concept);
        rule2.setTotalItem(calculationItem);

        boolean valid = true;
        for (int i = 0; i < expr.getChildren().size(); i++) {
          IExpression expr2 = expr.getChildren().get(i);
          if (expr2 instanceof FormulaVar) {
            FormulaVar var = (FormulaVar) expr2;
            // Variables name mapping items; an unknown item, or one without a concept, voids the
            // whole rule.
            MapItemType item2 = this.mapping.getItem(var.getName());
            if (item2 == null || StringUtils.isEmpty(item2.getConcept())) {
              valid = false;
              break;
            }

            concept = this.conceptsByName.get(item2.getConcept());
            if (concept == null) {
              valid = false;
              break;
            }

            CalculationItem subItem = new CalculationItem();
            subItem.setItem(item2);
            subItem.setMetaConcept(concept);
            rule2.addSubItem(subItem);

            // A sub-item's sign comes from the operator just before its variable.
            if (i > 0) {
              IExpression operator = expr.getChildren().get(i - 1);
              if (operator instanceof FormulaOperator) {
                FormulaOperator fo = (FormulaOperator) operator;
                if ("+".equals(fo.getSign())) {
                  subItem.setPlusItem(true);
                } else if ("-".equals(fo.getSign())) {
                  subItem.setPlusItem(false);
                }
              }
            }
          } else if (expr2 instanceof FunctionCall) {
            // Function calls and constants make the expression more than a sum, so the rule is
            // dropped.
            valid = false;
            break;
          } else if (expr2 instanceof FormulaOperator) {
            FormulaOperator fo = (FormulaOperator) expr2;
            // Only + and - operators are accepted.
            if (!("+".equals(fo.getSign()) || "-".equals(fo.getSign()))) {
              valid = false;
              break;
            }
          } else if (expr2 instanceof FormulaConst) {
            valid = false;
            break;
          }
        }

        if (!valid) {
          continue;
        }

        if (rule2.getSubItems() == null || rule2.getSubItems().isEmpty()) {
          continue;
        }

        if (StringUtils.equals(rule2.getTotalItem().getConceptName(), rule2.getSubItems().get(0).getConceptName())) {
          int m = 2;
        }

        // 仅保留计算关系表达式
        if (rule2.isCalculationExpr()) {
          // CalculationRule.isCalculationExpr makes the final decision on whether the rule is
          // kept.
          allRules.add(rule2);
        }
      }
    }

    return allRules;
  }

  /**
   * Writes the current workbook to fileName, overwriting any existing file; the stream is closed
   * in finally.
   */
  public void save(String fileName) throws IOException {
    FileOutputStream w = new FileOutputStream(fileName);
    try {
      workbook.write(w);
      w.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      w.close();
    }
  }

  /**
   * 创建字段定义区的单元格格式
   */
  private CellStyle createBodyStyle() {
    // Header style: each call creates a new style and font, in 10pt 宋体 (SimSun), black, wrapped,
    // with thin borders on all four sides.
    CellStyle style = workbook.createCellStyle();
    // 左对齐、垂直居中
    style.setAlignment((short) 1);
    style.setVerticalAlignment((short) 1);

    Font font = workbook.createFont();
    font.setFontHeightInPoints((short) 10);
    font.setColor(HSSFColor.BLACK.index);

    font.setFontName("宋体");
    style.setFont(font);
    style.setWrapText(true);

    // 细边框
    style.setBorderBottom((short) 1);
    style.setBorderLeft((short) 1);
    style.setBorderRight((short) 1);
    style.setBorderTop((short) 1);

    style.setWrapText(true);

    return style;

  }

  /**
   * 创建缩进样式
   *
   * @param leftIndent 缩进数量
   */
  private CellStyle getIndentStyle(int leftIndent) {
    // Bold indented style for outline headings, created once per indent level and then reused from
    // styleCache.
    CellStyle style = styleCache.get(leftIndent);
    if (style == null) {
      style = workbook.createCellStyle();
      style.setAlignment((short) 1);
      style.setVerticalAlignment((short) 1);

      Font font = workbook.createFont();
      font.setFontHeightInPoints((short) 10);
      font.setColor(HSSFColor.BLACK.index);

      font.setBoldweight(Font.BOLDWEIGHT_BOLD);

      font.setFontName("宋体");
      style.setFont(font);

      style.setIndention((short) leftIndent);

      styleCache.put(leftIndent, style);
    }

    return style;
  }

  /**
   * 创建缩进样式，带黄色背景
   *
   * @param leftIndent 缩进数量
   */
  private CellStyle getHighlightStyle(int leftIndent) {
    // Highlight styles are cached under 100000 plus the indent, so they never collide with the
    // bold (n) or plain (10000+n) keys; indent 2, for example, is stored at 100002. The style is
    // bold with a solid yellow fill and is used for abstract role rows.
    Integer key = 100000 + leftIndent;
    CellStyle style = styleCache.get(key);
    if (style == null) {
      style = workbook.createCellStyle();
      style.setAlignment((short) 1);
      style.setVerticalAlignment((short) 1);

      Font font = workbook.createFont();
      font.setFontHeightInPoints((short) 10);
      font.setColor(HSSFColor.BLACK.index);

      font.setBoldweight(Font.BOLDWEIGHT_BOLD);

      font.setFontName("宋体");
      style.setFont(font);

      style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      style.setIndention((short) leftIndent);

      styleCache.put(key, style);
    }

    return style;
  }

  /**
   * Regular-weight indented style without wrapping, used for element rows under headings; cached
   * under 10000 plus the indent.
   */
  private CellStyle getPlainIndentStyle(int leftIndent) {
    CellStyle style = styleCache.get(10000 + leftIndent);
    if (style == null) {
      style = workbook.createCellStyle();
      style.setAlignment((short) 1);
      style.setVerticalAlignment((short) 1);

      Font font = workbook.createFont();
      font.setFontHeightInPoints((short) 10);
      font.setColor(HSSFColor.BLACK.index);

      font.setFontName("宋体");
      style.setFont(font);
      style.setWrapText(false);

      style.setIndention((short) leftIndent);

      styleCache.put(10000 + leftIndent, style);
    }

    return style;
  }

  /**
   * Writes the 元素统计 (statistics) sheet and then the 元素清单 (element list) sheet, with one row per
   * concept in the concepts list, covering all processed documents.
   */
  private void writeElementList() {
    getTargetWorkbook();
    // Statistics are written before the list, so their sheet comes first in the workbook.
    writeElementStatistics();

    // 元素清单
    XSSFSheet sheet = workbook.createSheet("元素清单");
    sheet.createFreezePane(0, 1);

    Row row = sheet.createRow(0);

    List<HeaderCell> headers = new ArrayList<>();
    headers.add(new HeaderCell("元素编码", 0));
    headers.add(new HeaderCell("元素名称", 1));
    headers.add(new HeaderCell("数据类型", 2));
    headers.add(new HeaderCell("时期类型", 3));
    headers.add(new HeaderCell("余额方向", 4));
    headers.add(new HeaderCell("抽象元素", 5));
    headers.add(new HeaderCell("中文标签", 6));
    headers.add(new HeaderCell("英文标签", 7));
    headers.add(new HeaderCell("简洁标签", 8));

    CellStyle style = createBodyStyle();
    for (HeaderCell her : headers) {
      Cell cell = row.createCell(her.getColumnIndex(), CellType.STRING);
      cell.setCellStyle(style);
      cell.setCellValue(her.getText());

      switch (her.getColumnIndex()) {
        case 0:
          sheet.setColumnWidth(her.getColumnIndex(), 15 * 256);
          break;
        case 1:
          sheet.setColumnWidth(her.getColumnIndex(), 50 * 256);
          break;
        case 2:
          sheet.setColumnWidth(her.getColumnIndex(), 20 * 256);
          break;
        case 3:
          sheet.setColumnWidth(her.getColumnIndex(), 10 * 256);
          break;
        case 4:
          sheet.setColumnWidth(her.getColumnIndex(), 10 * 256);
          break;
        case 5:
          sheet.setColumnWidth(her.getColumnIndex(), 10 * 256);
          break;
        case 6:
          sheet.setColumnWidth(her.getColumnIndex(), 60 * 256);
          break;
        case 7:
          sheet.setColumnWidth(her.getColumnIndex(), 60 * 256);
          break;
        case 8:
          sheet.setColumnWidth(her.getColumnIndex(), 50 * 256);
      }
    }

    int current = 0;

    // Columns are code, name, type, period type, balance, abstract flag, Chinese label, English
    // label and terse label.
    for (MetaConcept concept : concepts) {
      current++;
      row = sheet.createRow(current);
      Cell cell = row.createCell(0);
      cell.setCellValue(concept.getConceptCode());

      cell = row.createCell(1);
      cell.setCellValue(concept.getConceptName());

      cell = row.createCell(2);
      cell.setCellValue(concept.getConceptType());

      XbrlConcept xc = concept.getXbrlConcept();
      cell = row.createCell(3);
      cell.setCellValue(concept.getPeriodType());

      cell = row.createCell(4);
      cell.setCellValue(concept.getBalance());

      cell = row.createCell(5);
      // The abstract flag comes only from the taxonomy concept; for concepts not found in the
      // taxonomy the cell stays blank.
      if (xc != null) {
        cell.setCellValue(xc.isAbstract() ? "true" : "false");
      }

      cell = row.createCell(6);
      cell.setCellValue(concept.getConceptLabel());

      cell = row.createCell(7);
      cell.setCellValue(concept.getEnglishLabel());


      cell = row.createCell(8);
      cell.setCellValue(concept.getTerseLabel());
    }
  }

  /**
   * Returns the compositor (sequence, all or choice) that lists a tuple's child elements. It
   * returns null when either argument is null, or when the type exists but is not complex. When no
   * compositor is found, the schema objects are changed in memory. A missing type gets a new
   * complex type, an empty sequence is attached, and a tupleAttrs attribute-group reference is
   * added unless the type already has an id attribute or that reference.
   */
  private XmlSchemaGroupBase findTupleContentModel(XbrlConcept tupleConcept, TaxonomySet taxonomySet) {
    if (tupleConcept == null || taxonomySet == null) {
      return null;
    }

    XbrlSchema schema = tupleConcept.getSchema();
    XmlSchemaGroupBase group = null;
    XmlSchemaComplexType schemaType = null;
    // The type is taken from the concept's schema type, then from its element schema type, then by
    // looking up its type QName in the schema set.
    XmlSchemaType type = tupleConcept.getSchemaType();
    if (type == null) {
      type = tupleConcept.getElementSchemaType();
      if (type == null && tupleConcept.getSchemaTypeName() != null && !tupleConcept.getSchemaTypeName().isEmpty()) {
        type = tupleConcept.getSchema().getXmlSchemaSet().getTypeByQName(tupleConcept.getSchemaTypeName());
      }
    }


    if (type instanceof XmlSchemaComplexType) {
      schemaType = (XmlSchemaComplexType) type;

      // The particle of a complex-content restriction takes precedence over the type's own
      // particle.
      if (schemaType.getContentModel() instanceof XmlSchemaComplexContent) {
        XmlSchemaComplexContent complexContent = (XmlSchemaComplexContent) schemaType.getContentModel();
        if (complexContent.getContent() instanceof XmlSchemaComplexContentRestriction) {
          XmlSchemaComplexContentRestriction restriction = (XmlSchemaComplexContentRestriction) complexContent.getContent();
          if (restriction.getParticle() instanceof XmlSchemaSequence) {
            group = (XmlSchemaSequence) restriction.getParticle();
          } else if ((Object) restriction.getParticle() instanceof XmlSchemaAll) {
            group = (XmlSchemaAll) (Object) restriction.getParticle();
          } else if ((Object) restriction.getParticle() instanceof XmlSchemaChoice) {
            group = (XmlSchemaChoice) (Object) restriction.getParticle();
          }
        }
      }

      if (group == null && schemaType.getParticle() != null) {
        if (schemaType.getParticle() instanceof XmlSchemaSequence) {
          group = (XmlSchemaSequence) schemaType.getParticle();
          group.setParent(schemaType);
        } else if ((Object) schemaType.getParticle() instanceof XmlSchemaAll) {
          group = (XmlSchemaAll) (Object) schemaType.getParticle();
          group.setParent(schemaType);
        } else if ((Object) schemaType.getParticle() instanceof XmlSchemaChoice) {
          group = (XmlSchemaChoice) (Object) schemaType.getParticle();
          group.setParent(schemaType);
        }
      }
    }

    // 结构性元组元素没有给出xsd:complexType/xsd:sequence
    if (group == null) {
      // A structural tuple declared without any type gets a fresh complex type, attached to the
      // concept.
      if(type == null) {
        schemaType = new XmlSchemaComplexType(schema, false);
        tupleConcept.setSchemaType(schemaType);
      }

      if (schemaType != null) {
        // The new sequence starts empty, so the tuple has no schema-declared children;
        // writeTupleStructure then reports default occurrence values for its children.
        group = new XmlSchemaSequence();
        schemaType.setParticle((XmlSchemaParticle) group);
        group.setParent(schemaType);

        // 添加通用属性组：tupleAttrs
        XmlSchemaAttributeGroup attrGroup = taxonomySet.getAttributeGroupByQName(
          IQName.get("http://www.dalvibex.org/2003/instance", "tupleAttrs"));

        boolean idAttrExists = false;
        boolean tupleAttrsExists = false;

        // The attribute list is scanned for an existing tupleAttrs group reference or an id
        // attribute, so that the group is not added twice.
        for (XmlSchemaAttributeOrGroupRef attrOrGroup : (List<XmlSchemaAttributeOrGroupRef>) (List) schemaType.getAttributes()) {
          if((Object) attrOrGroup instanceof XmlSchemaAttributeGroupRef) {
            XmlSchemaAttributeGroupRef groupRef = (XmlSchemaAttributeGroupRef) (Object) attrOrGroup;
            if(groupRef.getRefName().equals(attrGroup.getQName())){
              tupleAttrsExists = true;
            }
          } else if ((Object) attrOrGroup instanceof XmlSchemaAttribute) {
            XmlSchemaAttribute attribute = (XmlSchemaAttribute) (Object) attrOrGroup;
            if (attribute.getName().equals("id")) {
              idAttrExists = true;
            }
          }
        }

        if (!idAttrExists && !tupleAttrsExists) {
          /*
          <!--通用属性组-->
          <xsd:attributeGroup name="tupleAttrs">
              <xsd:attribute name="id" type="xbrli:idItemType" />
              <xsd:attribute name="{http://www.dalvibex.org/2003/instance}precision" type="xbrli:precisionType" />
          </xsd:attributeGroup>
           */
          XmlSchemaAttributeGroupRef attrGroupRef = new XmlSchemaAttributeGroupRef(schema);
          attrGroupRef.setRefName(attrGroup.getQName());
          schemaType.getAttributes().add(attrGroupRef);
        }
      }
    }

    return group;
  }

  /**
   * Returns the existing row or creates one; writeTupleStructure uses this and getOrCreateCell to
   * write into a sheet that may already exist.
   */
  private Row getOrCreateRow(Sheet sheet, int rowIndex) {
    Row row = sheet.getRow(rowIndex);
    if (row == null) {
      row = sheet.createRow(rowIndex);
    }

    return row;
  }

  private Cell getOrCreateCell(Row row, int colIndex) {
    Cell cell = row.getCell(colIndex);
    if (cell == null) {
      cell = row.createCell(colIndex);
    }

    return cell;
  }

  /**
   * Writes the 元组结构 (tuple structure) sheet. Each tuple gets one bold row with its name,
   * compositor and label, followed by one row per child giving the child's name, minOccurs,
   * maxOccurs and label.
   */
  private void writeTupleStructure() {
    getTargetWorkbook();
    // 元组结构
    XSSFSheet sheet = workbook.getSheet("元组结构");
    final CellStyle titleStyle = workbook.createCellStyle();
    final Font titleFont = workbook.createFont();
    titleFont.setBold(true);
    titleStyle.setFont(titleFont);

    // Headers and widths are written only when the sheet is new; rows always start again from row
    // 1.
    if (sheet == null) {
      sheet = workbook.createSheet("元组结构");
      Row row = sheet.createRow(0);
      List<HeaderCell> headers = new ArrayList<>();
      headers.add(new HeaderCell("元组元素", 0));
      headers.add(new HeaderCell("子元素", 1));
      headers.add(new HeaderCell("最小次数", 2));
      headers.add(new HeaderCell("最大次数", 3));
      headers.add(new HeaderCell("元素标签", 4));
      CellStyle style = createBodyStyle();
      for (HeaderCell her : headers) {
        Cell cell = row.createCell(her.getColumnIndex(), CellType.STRING);
        cell.setCellStyle(style);
        cell.setCellValue(her.getText());

        switch (her.getColumnIndex()) {
          case 0:
            sheet.setColumnWidth(her.getColumnIndex(), 32 * 256);
            break;
          case 1:
            sheet.setColumnWidth(her.getColumnIndex(), 32 * 256);
            break;
          case 2:
            sheet.setColumnWidth(her.getColumnIndex(), 10 * 256);
            break;
          case 3:
            sheet.setColumnWidth(her.getColumnIndex(), 10 * 256);
            break;
          case 4:
            sheet.setColumnWidth(her.getColumnIndex(), 60 * 256);
            break;
        }
      }
    }

    sheet.createFreezePane(0, 1);
    int current = 0;
    for (MetaConcept concept : concepts) {
      XbrlConcept tupleConcept = concept.getXbrlConcept();
      // Non-tuple concepts are also listed when collectConcepts or appendTupleChildren gave them
      // children, for example group concepts from parent, row or column group settings.
      if (tupleConcept == null || !tupleConcept.isTuple()) {
        if (concept.getChildren() == null || concept.getChildren().isEmpty()) {
          continue;
        }
      }
      XmlSchemaGroupBase group = findTupleContentModel(concept.getXbrlConcept(), taxonomy);
      current++;

      Row row = getOrCreateRow(sheet, current);
      Cell cell = getOrCreateCell(row, 0);
      cell.setCellValue(concept.getConceptName());
      cell.setCellStyle(titleStyle);

      Cell cell2 = getOrCreateCell(row, 1);
      // A tuple whose schema declares no compositor is shown as sequence.
      if (group instanceof XmlSchemaSequence) {
        cell2.setCellValue("sequence");
      } else if (group instanceof XmlSchemaChoice) {
        cell2.setCellValue("choice");
      } else if (group instanceof XmlSchemaAll) {
        cell2.setCellValue("all");
      } else {
        cell2.setCellValue("sequence"); // 结构性元组元素先默认sequence
      }
      cell2.setCellStyle(titleStyle);

      // 元素标签
      cell = getOrCreateCell(row, 4);
      cell.setCellValue(concept.getConceptLabel());
      cell.setCellStyle(titleStyle);

      // A tuple that never received children gets only its title row, plus a message on stderr.
      if (concept.getChildren() == null) {
        System.err.println(concept.getConceptLabel() + " tuple 无子项");
        continue;
      }
      for (String name : concept.getChildren()) {
        current++;

        XbrlConcept child = null;
        // The child's reference inside the compositor, matched by prefixed name, supplies its
        // occurrence limits.
        if (group != null) {
          for (XmlSchemaObject schemaObject : (List<XmlSchemaObject>) (List) group.getItems()) {
            if ((Object) schemaObject instanceof XbrlConcept) {
              XbrlConcept candidate = (XbrlConcept) (Object) schemaObject;
              String candidateName = candidate.getPrefixedName(candidate.getRefName());
              if (StringUtils.equals(candidateName, name)) {
                child = candidate;
                break;
              }
            }
          }
        }

        row = getOrCreateRow(sheet, current);
        cell = getOrCreateCell(row, 1);
        // Child names are stored under the original name; the MetaConcept supplies the possibly
        // renamed name and the label.
        MetaConcept childMeta = this.conceptsByName.get(name);
        cell.setCellValue(childMeta != null ? childMeta.getConceptName() : name);

        cell = getOrCreateCell(row, 2);
        // A child absent from the content model is reported as optional and unbounded, that is, 0
        // and unbounded.
        cell.setCellValue(child == null ? "0" : child.getMinOccursString());

        cell = getOrCreateCell(row, 3);
        cell.setCellValue(child == null ? "unbounded" : child.getMaxOccursString());

        cell = getOrCreateCell(row, 4);
        cell.setCellValue(childMeta != null ? childMeta.getConceptLabel() : "");

        // 元素名称最后为1时，再找后续编号的元素
        if (childMeta != null && childMeta.getConceptName() != null
          && StringUtils.endsWith(childMeta.getConceptName(), "1")
          && !StringUtils.isEmpty(childMeta.getConceptType())) {
          // For a typed child whose name ends in 1, siblings numbered 2 to 19 are searched by
          // replacing the last character, so eid:Director1 leads to eid:Director2 and so on. The
          // search stops at the first number already listed as a child, and only names known in
          // conceptsByName get a row.
          for (int i = 2; i < 20; i++) {
            String next = name.substring(0, (childMeta.getConceptName().length() - 1)) + i;
            // 已在子元素中时结束
            boolean flag = concept.getChildren().contains(next);
            if (flag) {
              break;
            }

            child = null;
            if (group != null) {
              for (XmlSchemaObject schemaObject : (List<XmlSchemaObject>) (List) group.getItems()) {
                if ((Object) schemaObject instanceof XbrlConcept) {
                  XbrlConcept candidate = (XbrlConcept) (Object) schemaObject;
                  String candidateName = candidate.getPrefixedName(candidate.getRefName());
                  if (StringUtils.equals(candidateName, next)) {
                    child = candidate;
                    break;
                  }
                }
              }
            }
            MetaConcept nextMeta = this.conceptsByName.get(next);
            if (nextMeta != null) {
              current++;
              row = getOrCreateRow(sheet, current);
              cell = getOrCreateCell(row, 1);
              cell.setCellValue(nextMeta != null ? nextMeta.getConceptName() : next);

              cell = getOrCreateCell(row, 2);
              cell.setCellValue(child == null ? "0" : child.getMinOccursString());

              cell = getOrCreateCell(row, 3);
              cell.setCellValue(child == null ? "unbounded" : child.getMaxOccursString());

              cell = getOrCreateCell(row, 4);
              cell.setCellValue(nextMeta != null ? nextMeta.getConceptLabel() : "");
            }
          }
        }
      }
    }
  }

  /**
   * Counts concepts into categories by local-name prefix or label prefix. The categories are
   * ShiFouShiYong or 是否适用： (applicable or not), DanWei or 单位 (unit) and BiZhong or 币种 (currency);
   * the last two accept either a full-width or an ASCII colon. A concept matching several
   * categories is counted in each. Example: 100 concepts with 2 yes/no, 3 unit, 5 currency and 10
   * tuples give 10 auxiliary and 100 - 10 - 10 = 80 account elements.
   */
  private void writeElementStatistics() {
    XSSFSheet sheet = workbook.createSheet("元素统计");
    sheet.createFreezePane(0, 1);
    Row row = sheet.createRow(0);
    List<HeaderCell> headers = new ArrayList<>();
    headers.add(new HeaderCell("分类", 0));
    headers.add(new HeaderCell("元素个数", 1));

    CellStyle style = createBodyStyle();
    for (HeaderCell her : headers) {
      Cell cell = row.createCell(her.getColumnIndex(), CellType.STRING);
      cell.setCellStyle(style);
      cell.setCellValue(her.getText());

      switch (her.getColumnIndex()) {
        case 0:
          sheet.setColumnWidth(her.getColumnIndex(), 6 * 1024);
          break;
        case 1:
          sheet.setColumnWidth(her.getColumnIndex(), 3 * 1024);
          break;
      }
    }

    sheet.createFreezePane(0, 1);

    int rowIndex = 0;
    int total = 0;  // 元素总数
    int tupleCount = 0;  // 元组元素数量

    int yesno = 0;
    int dw = 0;
    int bz = 0;
    for (MetaConcept concept : concepts) {
      total++;
      // Tuples are recognized by concept type, ignoring case, so a rename-sheet type of Tuple
      // counts as well.
      if (StringUtils.equalsIgnoreCase(concept.getConceptType(), "tuple")) {
        tupleCount++;
      }
      // 是否适用
      String name = concept.getConceptName().substring(concept.getConceptName().indexOf(":") + 1);
      String label = concept.getConceptLabel();
      if (StringUtils.startsWith(name, "ShiFouShiYong")
        || StringUtils.startsWith(label, "是否适用：")) {
        yesno++;
      }

      // 单位元素
      if (StringUtils.startsWith(name, "DanWei")
        || StringUtils.startsWith(label, "单位：") || StringUtils.startsWith(label, "单位:")) {
        dw++;
      }

      // 币种元素
      if (StringUtils.startsWith(name, "BiZhong")
        || StringUtils.startsWith(label, "币种：") || StringUtils.startsWith(label, "币种:")) {
        bz++;
      }
    }

    // Concepts in none of the three auxiliary categories; tuples are subtracted only when the row
    // is written.
    int kmyszj = total - bz - dw - yesno; // 科目元素总数

    rowIndex++;
    row = sheet.createRow(rowIndex);
    Cell cell = row.createCell(0);
    // The total counts every entry of the concepts list.
    cell.setCellValue("元素总数（不含抽象）：");

    cell = row.createCell(1);
    cell.setCellValue(total);

    rowIndex++;
    row = sheet.createRow(rowIndex);
    cell = row.createCell(0);
    cell.setCellValue("辅助公告编制类元素：");
    cell = row.createCell(1);
    cell.setCellValue((bz + dw + yesno));


    rowIndex++;
    row = sheet.createRow(rowIndex);
    cell = row.createCell(0);
    cell.setCellValue("是否适用：");
    cell.setCellStyle(getPlainIndentStyle(1));
    cell = row.createCell(1);
    cell.setCellValue(yesno);

    rowIndex++;
    row = sheet.createRow(rowIndex);
    cell = row.createCell(0);
    cell.setCellValue("单位元素：");
    cell.setCellStyle(getPlainIndentStyle(1));
    cell = row.createCell(1);
    cell.setCellValue(dw);

    rowIndex++;
    row = sheet.createRow(rowIndex);
    cell = row.createCell(0);
    cell.setCellValue("币种元素：");
    cell.setCellStyle(getPlainIndentStyle(1));
    cell = row.createCell(1);
    cell.setCellValue(bz);

    rowIndex++;
    row = sheet.createRow(rowIndex);
    cell = row.createCell(0);
    cell.setCellValue("元组元素：");
    cell.setCellStyle(getPlainIndentStyle(0));
    cell = row.createCell(1);
    cell.setCellValue(tupleCount);


    rowIndex++;
    row = sheet.createRow(rowIndex);
    cell = row.createCell(0);
    cell.setCellValue("科目元素：");
    cell.setCellStyle(getPlainIndentStyle(0));
    cell = row.createCell(1);

    cell.setCellValue(kmyszj - tupleCount);
  }

  /**
   * Forgets the workbook and its cached styles together, since a cached style cannot be used in a
   * different workbook.
   */
  private void resetWorkbook() {
    styleCache.clear();
    workbook = null;
  }

  /**
   * Handles the document held in the fields: it collects its concepts, attaches real tuple
   * children and writes its catalogue sheet. Any error is logged, and the next document still
   * runs. In bond mode each document gets a fresh workbook, which is saved even after a failure.
   */
  private void processOneWord() throws IOException, InvalidFormatException, XMLStreamException, URISyntaxException {
    try {
      logger.info("process " + wordFile);
      // Bond mode discards anything left in the workbook, so the per-document file holds only this
      // document's sheets.
      if (setting.isBondMode()) {
        resetWorkbook();
      }
      getTargetWorkbook();

      // 逐个分析模板中的主要元素，并放置到字典中
      collectConcepts(mapping, null);

      // 构建结构性元组
      appendTupleChildren(0);

      writeElementCatalog();
    } catch (Throwable ex) {
      logger.error("process one word: ", ex);
    } finally {
      if (setting.isBondMode() && workbook != null) {
        // The workbook is saved next to the Word copy, under the same name with .xlsx instead of
        // .docx.
        save(StringUtils.replace(wordFile, ".docx", ".xlsx"));

        resetWorkbook();
      }
    }
  }

  /**
   * Finds where a new child of the tuple at VirtualTupleIndex should be inserted: just after the
   * run of concepts that directly follow the tuple and are named in its content model. Example:
   * with the tuple at index 4, concepts 5 and 6 declared children and 7 not, it returns 7; with no
   * such run it returns 5.
   */
  private int findTupleEndIndex(XmlSchemaGroupBase tupleChildren,List<MetaConcept> concepts, int VirtualTupleIndex) {

    // 在 tuple 中 查找到下一个有效的元素起始位置
    int endIndex = VirtualTupleIndex + 1;

    List<String> elementNames = new ArrayList<>();
    // Each compositor item is a reference, and the referenced element's prefixed name is what the
    // concepts are compared against.
    for (XmlSchemaObject xmlSchemaObject : (List<XmlSchemaObject>) (List) tupleChildren.getItems()) {
      if (!((Object) xmlSchemaObject instanceof XbrlConcept)) {
        continue;
      }

      XmlSchemaElement element = (XmlSchemaElement) (Object) ((XbrlConcept) (Object) xmlSchemaObject).getRef().getTarget();
      if (element instanceof XbrlConcept) {
        XbrlConcept tupleChildConcept = (XbrlConcept) element;
        elementNames.add(tupleChildConcept.getPrefixedName());
      }
    }
    // tupleChildren是真实的tuple里面的子元素，而非虚拟tuple模块的子元素

    for (int j = VirtualTupleIndex + 1; j < concepts.size(); j++) {
      MetaConcept candidateConcept = concepts.get(j);
      // A null or unnamed concept ends the run.
      if (candidateConcept == null || StringUtils.isEmpty(candidateConcept.getConceptName())) {
        break;
      }

      if (!elementNames.contains(candidateConcept.getConceptName())) {
        break;
      } else {
        endIndex = j + 1;
      }
    }
    return endIndex;
  }

  /**
   * 构建真实Tuple，包含Tuple中的科目
   */
  private void appendTupleChildren(int startIndex) {
    // 从后向前，依次处理
    for (int i = concepts.size() - 1; i >= startIndex; i--) {
      // Walks concepts from the end down to startIndex, so inserting a child after position i
      // never shifts a concept that is still to be visited. For each taxonomy tuple, every
      // declared child not yet known is created with its zh-CN label and type. The new child is
      // moved from the end of the list to just after the tuple's existing children, and if it is
      // itself a tuple, a recursive call expands it from its new position. Every declared child's
      // name is then appended to the tuple.
      MetaConcept concept = concepts.get(i);
      if (concept == null || concept.getXbrlConcept() == null) {
        continue;
      }

      // Without a loaded taxonomy, no tuple structure is known.
      if (taxonomy == null || !concept.getXbrlConcept().isTuple()) {
        continue;
      }

      XmlSchemaGroupBase tupleChildren = findTupleContentModel(concept.getXbrlConcept(), taxonomy);
      if (tupleChildren == null || tupleChildren.getItems().size() == 0) {
        continue;
      }

      for (XmlSchemaObject xmlSchemaObject : (List<XmlSchemaObject>) (List) tupleChildren.getItems()) {
        if (!((Object) xmlSchemaObject instanceof XbrlConcept)) {
          continue;
        }

        XmlSchemaElement element = (XmlSchemaElement) (Object) ((XbrlConcept) (Object) xmlSchemaObject).getRef().getTarget();
        if (element instanceof XbrlConcept) {
          XbrlConcept tupleChildConcept = (XbrlConcept) element;
          String conceptName = tupleChildConcept.getPrefixedName();
          MetaConcept childMeta = this.conceptsByName.get(conceptName);
          if (childMeta == null) {
            String conceptType = null;
            // A new child's type is tuple for tuples; otherwise it is the local name of its schema
            // type with a capital first letter, e.g. monetaryItemType becomes MonetaryItemType.
            if (tupleChildConcept.isTuple()) {
              // 普通元组元素
              conceptType = "tuple";
            } else if (tupleChildConcept.getSchemaTypeName() != null) {
              conceptType = StringUtils.capitalize(tupleChildConcept.getSchemaTypeName().getLocalPart());
            }
            childMeta = this.createConcept(conceptName,
              XbrlHelper.getLabel(tupleChildConcept, taxonomy, LabelView.Label, "zh-CN"),
              conceptType, null);

            int tupleEndIndex = findTupleEndIndex(tupleChildren,concepts, i);
            // createConcept appended the new concept at the end of concepts, so it is moved to the
            // insertion point.
            concepts.remove(childMeta);
            concepts.add(tupleEndIndex, childMeta);

            if (tupleChildConcept.isTuple()) {
              appendTupleChildren(tupleEndIndex);
            }

          }

          // The recorded child name is the MetaConcept's name, which the rename sheet may have
          // replaced.
          concept.appendChild(childMeta.getConceptName());
        }
      }


    }
  }

  /**
   * Finds the first and last content control, scanning from sdtIndex, whose document order lies in
   * [sectionStartIndex, sectionEndIndex] with both ends included. Returns null when no control
   * falls in that range. Controls outside the range that lie between matches do not split it, so
   * the pair spans from the first match to the last.
   */
  private Pair<Integer, Integer> findContentControlRange(int sdtIndex, int sectionStartIndex, int sectionEndIndex) {
    int startIndex = -1;
    int endIndex = -1;
    for (int j = sdtIndex; j < document.getContentControls().size(); j++) {
      WdContentControl sdt = document.getContentControls().get(j);
      if (sdt.getDocumentOrder() >= sectionStartIndex && sdt.getDocumentOrder() <= sectionEndIndex) {
        if (startIndex == -1) {
          startIndex = j;
        }

        endIndex = j;
      }
    }

    if (endIndex < startIndex || startIndex == -1) {
      return null;
    }

    return new Pair<>(startIndex, endIndex);
  }

  /**
   * Builds the sheet-title prefix from the name of the current wordFile field. Text in full-width
   * parentheses is taken as the company, and 半年度, 三季度, 一季度 or 年度报告 selects a half-year,
   * third-quarter, first-quarter or annual period. 半年度 is tested before 年度报告 so that a half-year
   * name containing both reads as half-year. The period-company form is used only when the name
   * also contains 已执行 or 未执行 (executed or not executed), which is appended; otherwise the bare
   * file name is returned.
   */
  private String getSheetTitle(String wordFile) {
    String shortName = IOHelper.getFileNameNoExtension(this.wordFile);

    String companyName = null;
    String period = null;
    if (shortName.contains("（") && shortName.contains("）")) {
      companyName = shortName.substring(shortName.indexOf("（") + 1, shortName.indexOf("）"));
    }

    if (shortName.contains("半年度")) {
      period = "半年报";
    } else if (shortName.contains("三季度")) {
      period = "三季报";
    } else if (shortName.contains("一季度")) {
      period = "一季报";
    } else if (shortName.contains("年度报告")) {
      period = "年报";
    }

    String title = shortName;
    if (companyName != null && period != null) {
      title = period + "-" + companyName;
    }
    if (shortName.contains("已执行")) {
      return title + "-已执行";
    }
    if (shortName.contains("未执行")) {
      return title + "-未执行";
    }
    return shortName;
  }

  /**
   * Writes one plain row for each item in section whose group concept, via resolveGroupConcept,
   * equals tupleName. Rows are indented one level deeper than the group row, and each concept is
   * marked as handled. Returns the last row index written, or the unchanged index when section is
   * null.
   */
  private int writeVirtualTupleRows(String tupleName, MapInfo section, int currentRowIndex, int indent, HashSet<MetaConcept> handleds, XSSFSheet sheet) {
    if (section == null) {
      System.err.println("virtualTuple section is null" + tupleName);
      return currentRowIndex;
    }

    for (IMapInfo child : section.getAllTypedInfo(MapItemType.class)) {
      if(!(child instanceof MapItemType)){
        continue;
      }

      MapItemType child1 = (MapItemType) child;
      String childName = resolveGroupConcept(child1);
      if(!StringUtils.equals(childName, tupleName)){
        continue;
      }

      String conceptName = child1.getConcept();
      if(StringUtils.isEmpty(conceptName)){
        continue;
      }

      MetaConcept childConcept = conceptsByName.get(conceptName);
      if(childConcept == null){
        continue;
      }

      handleds.add(childConcept);

      currentRowIndex++;
      Row row = sheet.createRow(currentRowIndex);
      Cell cell2 = row.createCell(0, CellType.STRING);
      cell2.setCellStyle(getPlainIndentStyle(indent + 1));
      cell2.setCellValue(childConcept.getConceptLabel());

      cell2 = row.createCell(1, CellType.STRING);
      cell2.setCellValue(childConcept.getConceptCode());

      cell2 = row.createCell(2, CellType.STRING);
      cell2.setCellValue(childConcept.getConceptType());

      cell2 = row.createCell(3, CellType.STRING);
      cell2.setCellValue(childConcept.getConceptName());
    }

    return currentRowIndex;
  }

  /**
   * Lists the concepts of a tuple control's direct child controls under the tuple's row. For each
   * child, its group concept comes first, once per handled set, followed by that group's
   * virtual-tuple members, and then the child's own concept. groupHandleds stops a concept
   * appearing twice within this tuple, while handleds is shared with the caller's heading.
   */
  private int writeTupleChildRows(WdContentControl sdt, int currentRowIndex, int indent,
                                  HashSet<MetaConcept> handleds, XSSFSheet sheet) {
    HashSet<MetaConcept> groupHandleds = new HashSet<>();
    List<XdmElement> children = XdmHelper.getTypedChildren(sdt, WordDocument.sdt);
    for (XdmElement child : children) {
      WdContentControl sdtChild = (WdContentControl) child;
      IMapInfo sdtChildInfo = this.mapping.getMapping(sdtChild.getTag());
      if (!(sdtChildInfo instanceof MapConcept)) {
        continue;
      }

      MapConcept mapConcept2 = (MapConcept) sdtChildInfo;
      int styleIndex = 0;
      if (sdtChildInfo instanceof MapItemType) {
        // 先写组元素
        MapItemType mapItem2 = (MapItemType) sdtChildInfo;
        String conceptName = mapItem2 != null ? resolveGroupConcept(mapItem2) : null;
        if (!StringUtils.isEmpty(conceptName)) {
          MetaConcept groupMeta = this.conceptsByName.get(conceptName);
          if (groupMeta != null && !handleds.contains(groupMeta)) {
            handleds.add(groupMeta);

            currentRowIndex++;
            Row row = sheet.createRow(currentRowIndex);
            Cell cell2 = row.createCell(0, CellType.STRING);
            int groupIndent = indent + 1 + styleIndex++;
            cell2.setCellStyle(getPlainIndentStyle(groupIndent));
            cell2.setCellValue(groupMeta.getConceptLabel());

            cell2 = row.createCell(1, CellType.STRING);
            cell2.setCellValue(groupMeta.getConceptCode());

            cell2 = row.createCell(2, CellType.STRING);
            cell2.setCellValue(groupMeta.getConceptType());

            cell2 = row.createCell(3, CellType.STRING);
            cell2.setCellValue(groupMeta.getConceptName());

            currentRowIndex = writeVirtualTupleRows(conceptName, mapItem2.getTrueSection(), currentRowIndex, groupIndent, handleds, sheet);
          }
        }
      }

      MetaConcept mc = this.conceptsByName.get(mapConcept2.getConcept() == null ? "" : mapConcept2.getConcept());
      if (mc == null) {
        continue;
      }

      // 避免重复输出
      if (groupHandleds.contains(mc)) {
        continue;
      }

      groupHandleds.add(mc);
      handleds.add(mc);

      currentRowIndex++;
      Row row = sheet.createRow(currentRowIndex);
      Cell cell2 = row.createCell(0, CellType.STRING);
      cell2.setCellStyle(getPlainIndentStyle(indent + 1));
      cell2.setCellValue(mc.getConceptLabel());

      cell2 = row.createCell(1, CellType.STRING);
      cell2.setCellValue(mc.getConceptCode());

      cell2 = row.createCell(2, CellType.STRING);
      cell2.setCellValue(mc.getConceptType());

      cell2 = row.createCell(3, CellType.STRING);
      cell2.setCellValue(mc.getConceptName());
    }

    return currentRowIndex;
  }

  /**
   * Writes a 附注索引 (note index) block when the control sits in the second column (index 1) of a
   * table row. The block is one header row, then one row per table row whose second cell holds a
   * control mapped to a concept whose label starts with 附注 (note). Returns -1 when the control is
   * not in a table cell or not in that column, so that the caller writes an ordinary row instead.
   */
  private int writeFootnoteRows(WdContentControl sdt, int currentRowIndex, int indent,
                                HashSet<MetaConcept> handleds, XSSFSheet sheet) {
    WdTable table = sdt.getOwnerTable();
    if (table == null) {
      return -1;
    }
    WdCell cell = sdt.getTargetCell();
    WdRow row = sdt.getOwnerRow();
    if (cell == null || row == null) {
      return -1;
    }
    // 附注索引位于表格第二列
    int columnIndex = row.getCells().indexOf(cell);
    if (columnIndex != 1) {
      return -1;
    }

    currentRowIndex++;
    Row row2 = sheet.createRow(currentRowIndex);
    Cell cell2 = row2.createCell(0, CellType.STRING);
    cell2.setCellStyle(getPlainIndentStyle(indent));
    cell2.setCellValue("附注索引");

    for (WdLogicRow rowItem : table.getLogicRows()) {
      // Rows with fewer than two logical cells have no index column.
      WdLogicCell cellItem = rowItem.getCells().size() > 1 ? rowItem.get(1) : null;
      WdContentControl sdt2 = cellItem != null ? cellItem.getContentControl() : null;
      if (sdt2 == null) {
        continue;
      }

      IMapInfo mapInfo = this.mapping.getMapping(sdt2.getTag());
      if (!(mapInfo instanceof MapConcept)) {
        continue;
      }

      MapConcept mapConcept3 = (MapConcept) mapInfo;
      MetaConcept mc3 = this.conceptsByName.get(mapConcept3.getConcept() == null ? "" : mapConcept3.getConcept());
      if (mc3 == null) {
        continue;
      }
      if (mc3.getConceptLabel() != null && mc3.getConceptLabel().startsWith("附注")) {
        handleds.add(mc3);

        currentRowIndex++;
        Row row3 = sheet.createRow(currentRowIndex);
        Cell cell3 = row3.createCell(0, CellType.STRING);
        cell3.setCellStyle(getPlainIndentStyle(indent + 1));
        cell3.setCellValue(mc3.getConceptLabel());

        cell3 = row3.createCell(1, CellType.STRING);
        cell3.setCellValue(mc3.getConceptCode());

        cell3 = row3.createCell(2, CellType.STRING);
        cell3.setCellValue(mc3.getConceptType());

        cell3 = row3.createCell(3, CellType.STRING);
        cell3.setCellValue(mc3.getConceptName());
      }
    }

    return currentRowIndex;
  }

  /**
   * Writes the per-document 元素目录 (element catalogue) sheet, then finalizes the Word copy. Each
   * outline heading gets a bold row, followed by rows for the concepts whose controls fall between
   * it and the next heading. After that, assignRoleCodes codes the heading rows and each mapped
   * control's text becomes its bracketed code path. The calculation sheet is then written, the
   * template's custom parts and tagging-only content are removed, and the copy is saved over
   * wordFile.
   */
  private void writeElementCatalog() throws IOException, InvalidFormatException, XMLStreamException, URISyntaxException {
    String name = getSheetTitle(wordFile);
    name = name + " - 元素目录";
    // POI's createSheet rejects a title already present in the workbook, so two templates with the
    // same sheet title cannot share one workbook.
    XSSFSheet sheet = workbook.createSheet(name);
    sheet.createFreezePane(0, 1);
    Row row = sheet.createRow(0);
    List<HeaderCell> headers = new ArrayList<>();
    headers.add(new HeaderCell("章节/元素名称", 0));
    headers.add(new HeaderCell("元素编码", 1));
    headers.add(new HeaderCell("数据类型", 2));
    headers.add(new HeaderCell("元素名", 3));
    headers.add(new HeaderCell("标准标签", 4));

    CellStyle style = createBodyStyle();
    for (HeaderCell her : headers) {
      Cell cell = row.createCell(her.getColumnIndex(), CellType.STRING);
      cell.setCellStyle(style);
      cell.setCellValue(her.getText());

      switch (her.getColumnIndex()) {
        case 0:
          sheet.setColumnWidth(her.getColumnIndex(), 78 * 256);
          break;
        case 1:
          sheet.setColumnWidth(her.getColumnIndex(), 12 * 256);
          break;
        case 2:
          sheet.setColumnWidth(her.getColumnIndex(), 16 * 256);
          break;
        case 3:
          sheet.setColumnWidth(her.getColumnIndex(), 66 * 256);
          break;
        case 4:
          sheet.setColumnWidth(her.getColumnIndex(), 60 * 256);
          break;
      }
    }

    int currentRowIndex = 0;
    // Document orders must be current, because findContentControlRange compares them with heading
    // positions.
    document.updateOrders();
    // Section rows belong to the current document's sheet; assignRoleCodes and
    // findSectionByParagraph read only these.
    this.sectionRows.clear();
    // This index stays 0, so every heading scans the control list from the start.
    int sdtIndex = 0;
    HashSet<MetaConcept> handleds = new HashSet<>();
    List<TopVisualElement> topVisualElements = document.getTopVisualElements();
    WdParagraph welcome = null;
    // Only the first half of the top-level elements is searched for the 重要提示 (important notice)
    // paragraph.
    for (int i = 0; i < topVisualElements.size() / 2; i++) {
      TopVisualElement element = topVisualElements.get(i);
      if (element instanceof WdParagraph) {
        WdParagraph p = (WdParagraph) element;
        String text = p.getInnerText2();
        if (CLRString.trimAll(text).equals("重要提示")) {
          welcome = p;
          break;
        }
      }
    }

    boolean idGenerated = false;
    boolean codeWritten = false; // 首个代码头段落是否已写入

    for (int i = 0; i < document.getListParagraphs().size(); i++) {
      WdParagraph p = document.getListParagraphs().get(i);
      int indent = p.getOutlineLevel();
      String text = p.getHeaderText();
      text = StringHelper.trimNumberHeader(text);
      // The notice row is written once, just before the first heading whose outline level is not
      // 0, and it is recorded as a section row at that heading's level.
      if (!codeWritten && !idGenerated && indent != 0 && welcome != null) {
        // 输出“重要提示”
        codeWritten = true;
        currentRowIndex++;
        row = sheet.createRow(currentRowIndex);
        Cell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getIndentStyle(0));
        String indentHeaderText = CLRString.trimAll(welcome.getInnerText2());
        cell.setCellValue(indentHeaderText);

        addSectionRow(currentRowIndex, StringHelper.trimNumberHeader(welcome.getHeaderText()), sheet, indent,welcome);
      }

      int start = p.getDocumentOrder();
      // The last heading's range runs to the end of the document.
      int end = Integer.MAX_VALUE;
      if (i < document.getListParagraphs().size() - 1) {
        end = document.getListParagraphs().get(i + 1).getDocumentOrder();
      }
      // Handled concepts are reset for each heading, so a concept tagged under two headings is
      // listed under both.
      handleds.clear();
      Pair<Integer, Integer> range = findContentControlRange(sdtIndex, start, end);
      if (range != null) {
        currentRowIndex++;
        row = sheet.createRow(currentRowIndex);
        Cell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getIndentStyle(indent));
        cell.setCellValue(text);

        addSectionRow(currentRowIndex, text, sheet, indent,p);

        for (int j = range.getKey(); j <= range.getValue(); j++) {
          WdContentControl sdt = document.getContentControls().get(j);
          if (sdt == null) {
            continue;
          }
          String tag = sdt.getSourceTag();
          IMapInfo tmp = mapping.getMapping(tag);
          if (tmp == null) {
            continue;
          }
          // A section that carries a tuple concept is handled through its asTuple view, so it is
          // listed like a tuple.
          if(tmp instanceof MapSection){
            MapSection sectionChild  = (MapSection) tmp;
            if(!StringUtils.isEmpty(sectionChild.getTupleConcept())){
              tmp = sectionChild.asTuple();
            }
          }
          if (!(tmp instanceof MapConcept)) {
            continue;
          }
          int styleIndex = 0;
          if (tmp instanceof MapItemType) {
            // 先写组元素
            MapItemType mapItem = (MapItemType) tmp;
            // An item belonging to a parent, row or column group first writes the group concept,
            // once per heading, followed by all of that group's members from the same section.
            String conceptName = mapItem != null ? resolveGroupConcept(mapItem) : null;
            if (!StringUtils.isEmpty(conceptName)) {
              MetaConcept groupMeta = this.conceptsByName.get(conceptName);
              if (groupMeta != null && !handleds.contains(groupMeta)) {
                handleds.add(groupMeta);

                currentRowIndex++;
                Row row2 = sheet.createRow(currentRowIndex);
                Cell cell2 = row2.createCell(0, CellType.STRING);
                int groupIndent = indent + 1 + styleIndex++;
                cell2.setCellStyle(getPlainIndentStyle(groupIndent));
                cell2.setCellValue(groupMeta.getConceptLabel());

                cell2 = row2.createCell(1, CellType.STRING);
                cell2.setCellValue(groupMeta.getConceptCode());

                cell2 = row2.createCell(2, CellType.STRING);
                cell2.setCellValue(groupMeta.getConceptType());

                cell2 = row2.createCell(3, CellType.STRING);
                cell2.setCellValue(groupMeta.getConceptName());

                // 输出该组下的子元素
                currentRowIndex = writeVirtualTupleRows(conceptName, mapItem.getTrueSection(),currentRowIndex, groupIndent, handleds, sheet);
              }
            }
          }

          MapConcept mapConcept = (MapConcept) tmp;
          MetaConcept mc = this.conceptsByName.get(mapConcept.getConcept());
          // Concepts already written under this heading are skipped, including those printed as
          // group members.
          if (mc == null || handleds.contains(mc)) {
            continue;
          }

          // 附注索引
          if (mc.getConceptLabel() != null && mc.getConceptLabel().startsWith("附注")) {
            // A note-index concept is expanded as a table block; when writeFootnoteRows returns
            // -1, the concept falls through to a normal row.
            int newRowIndex = this.writeFootnoteRows(sdt, currentRowIndex, indent + 1 + styleIndex, handleds, sheet);
            if (newRowIndex != -1) {
              currentRowIndex = newRowIndex;
              continue;
            }
          }

          handleds.add(mc);

          currentRowIndex++;
          Row row2 = sheet.createRow(currentRowIndex);
          Cell cell2 = row2.createCell(0, CellType.STRING);
          // Concepts inside a tuple are indented one extra level: a heading at level 2 gives
          // indent 3, or 4 within a tuple.
          int conceptIndent = indent + 1 + styleIndex + (mapConcept.getOwnerTuple(true) != null ? 1 : 0);
          cell2.setCellStyle(getPlainIndentStyle(conceptIndent));
          cell2.setCellValue(mc.getConceptLabel());

          cell2 = row2.createCell(1, CellType.STRING);
          cell2.setCellValue(mc.getConceptCode());

          cell2 = row2.createCell(2, CellType.STRING);
          cell2.setCellValue(mc.getConceptType());

          cell2 = row2.createCell(3, CellType.STRING);
          cell2.setCellValue(mc.getConceptName());

          // 当MapConcept本身是元组时，需要直接显示包含的元素
          if (mapConcept instanceof MapTuple) {
            currentRowIndex = writeTupleChildRows(sdt, currentRowIndex, conceptIndent, handleds, sheet);
          }
        }
      } else {
        // Headings without controls still get a row and a section row, so they can still receive
        // role or abstract codes.
        currentRowIndex++;
        row = sheet.createRow(currentRowIndex);
        Cell cell = row.createCell(0, CellType.STRING);
        cell.setCellStyle(getIndentStyle(indent));
        cell.setCellValue(text);
        addSectionRow(currentRowIndex, text, sheet, indent,p);
      }
    }


    // 批量更名：抽象角色
    assignRoleCodes();


    // 将SDT的内容替换为元素编码，并移除数据绑定等属性
    String[] dataBindingPaths = {"sdtPr", "dataBinding"};
    String[] datePaths = {"sdtPr", "date"};
    String[] dropPaths = {"sdtPr", "comboBox"};
    // Each mapped control's text is replaced by its code path, built by prepending codes in this
    // order: parent or virtual tuple, row group, column group, owning tuple, then section.
    // Example: item code 30 in row group 12, within section 5, ends as [5]/[12]/[30]. A group
    // concept that cannot be found is left out and an error is logged.
    for (WdContentControl sdt : document.getContentControls()) {
      String tag = sdt.getSourceTag();
      IMapInfo tmp = mapping.getMapping(tag);
      if (tmp == null) {
        continue;
      }

      if (!(tmp instanceof MapConcept)) {
        continue;
      }
      MapConcept mapConcept = (MapConcept) tmp;
      String conceptName = mapConcept.getConcept();
      MetaConcept mc = this.conceptsByName.get(conceptName);
      if (mc == null) {
        continue;
      }
      String newTitle = "[" + mc.getConceptCode() + "]";
      MapItemType item = null;
      if (mapConcept instanceof MapItemType) {
        item = (MapItemType) mapConcept;
      }
      if (item != null) {
        String parentConcept = item.getParentConcept();
        if (!StringUtils.isEmpty(parentConcept)) {
          VirtualTuple childTuple = item.getTrueSection().lookupVirtualTuple(parentConcept);
          String parent = childTuple != null ? childTuple.getConcept() : parentConcept;
          MetaConcept parentMeta = this.conceptsByName.get(parent);
          if (parentMeta != null) {
            // 只写元素编码
            newTitle = "[" + parentMeta.getConceptCode() + "]/" + newTitle;
          } else {
            logger.error("parentConcept = " + parent + " meta not found");
          }
        }

        String rowGroupTuple = item.getRowGroupTuple();
        if (!StringUtils.isEmpty(rowGroupTuple)) {
          MetaConcept mcParent = this.conceptsByName.get(rowGroupTuple);
          if (mcParent != null) {
            newTitle = "[" + mcParent.getConceptCode() + "]/" + newTitle;
          } else {
            logger.error("rowGroup = " + rowGroupTuple + " meta not found");
          }
        }

        String colGroupTuple = item.getColGroupTuple();
        if (!StringUtils.isEmpty(colGroupTuple)) {
          MetaConcept mcParent = this.conceptsByName.get(colGroupTuple);
          if (mcParent != null) {
            newTitle = "[" + mcParent.getConceptCode() + "]/" + newTitle;
          } else {
            logger.error("colConcept = " + colGroupTuple + " meta not found");
          }
        }

        MapTuple childTuple = item.getOwnerTuple(true);
        if (childTuple != null && !StringUtils.isEmpty(childTuple.getConcept())) {
          MetaConcept tpMeta = this.conceptsByName.get(childTuple.getConcept());
          if (tpMeta != null) {
            newTitle = "[" + tpMeta.getConceptCode() + "]/" + newTitle;
          } else {
            logger.error("tuple.getConcept() = " + childTuple.getConcept() + " meta not found");
          }
        }
        MapSection childSection = item.getTrueSection();
        if (childSection != null && !StringUtils.isEmpty(childSection.getConcept())) {
          MetaConcept sectionMeta = this.conceptsByName.get(childSection.getConcept());
          if (sectionMeta != null) {
            newTitle = "[" + sectionMeta.getConceptCode() + "]/" + newTitle;
          } else {
            logger.error("section.getConcept() = " + childSection.getConcept() + " meta not found");
          }
        }
      }

      if (item != null && item.getControlType() == ControlType.CustomCheckbox) {
        sdt.setText(newTitle);
      } else {
        sdt.setText(newTitle);
      }

      // remove dataBinding
      XdmElement element = XdmHelper.element(sdt, dataBindingPaths);
      // Data-binding, date and combo-box properties are removed, so the control keeps the code as
      // plain text.
      if (element != null) {
        element.getParent().removeChild(element);
      }

      element = XdmHelper.element(sdt, datePaths);
      if (element != null) {
        element.getParent().removeChild(element);
      }

      element = XdmHelper.element(sdt, dropPaths);
      if (element != null) {
        element.getParent().removeChild(element);
      }
    }

    // 计算关系sheet
    writeCalculationSheet();

    // 删除自定义的xml部分
    document.removeCustomParts();

    // 删除只在标引界面需要的控件
    document.removeControlsOnly();

    // 移除Word模板中的扩展属性
    document.removeGbiccAttributes();

    // 保存Word
    document.savePackage(wordFile);
  }

  /**
   * An outline heading row in the catalogue sheet. It holds the row's outline level, source
   * paragraph and children, and, once assignRoleCodes has run, its abstract flag and role code.
   */
  static class SectionRow {
    int row;
    private String text;
    private String label;
    Sheet sheet;
    int level;
    WdParagraph paragraph;
    private List<SectionRow> children;
    private boolean abstractFlag;
    private OutlineNode outlineNode;
    private String code;

    public String getCode() {
      return code;
    }

    public void setCode(String code) {
      this.code = code;
    }

    public boolean isAbstract() {
      return abstractFlag;
    }

    public void setAbstract(boolean aAbstract) {
      abstractFlag = aAbstract;
    }

    public void setOutlineNode(OutlineNode node) {
      this.outlineNode = node;
    }

    public void addChild(SectionRow child) {
      if (children == null) {
        children = new ArrayList<>();
      }

      children.add(child);
    }

    SectionRow(int rowIndex, String text, Sheet sheet, int level, WdParagraph paragraph) {
      this.row = rowIndex;
      this.sheet = sheet;
      this.level = level;
      this.paragraph = paragraph;

      // The label has all whitespace removed by trimAll and one trailing full-width 。 or ？
      // dropped, so 重要提示。 becomes 重要提示.
      String label = CLRString.trimAll(text);
      if (label.endsWith("。") || label.endsWith("？")) {
        label = label.substring(0, label.length() - 1);
      }

      this.label = label;


      this.text = label;
    }

    String getLabel() {
      return label;
    }

    String getText2() {
      if (!StringUtils.isEmpty(this.text)) {
        return text;
      }
      return text;
    }
  }

  /**
   * Finds an element name for heading text. It tries, in order, a concept with that exact label,
   * the label without a trailing [abstract] or [tuple], the translatedNames cache, and finally the
   * translator's words turned into a name. A newly built name is cached in translatedNames; null
   * means no name could be made.
   */
  private String translateConceptName(String text) {
    MetaConcept tmpConcept = this.conceptsByLabel.get(text);
    if (tmpConcept != null && !StringUtils.isEmpty(tmpConcept.getConceptName())) {
      return tmpConcept.getConceptName();
    }

    if (text.endsWith("[abstract]")) {
      text = StringUtils.replace(text, "[abstract]", "").trim();
      tmpConcept = this.conceptsByLabel.get(text);
      if (tmpConcept != null && !StringUtils.isEmpty(tmpConcept.getConceptName())) {
        return tmpConcept.getConceptName();
      }
    }

    if (text.endsWith("[tuple]")) {
      text = StringUtils.replace(text, "[tuple]", "").trim();
      tmpConcept = this.conceptsByLabel.get(text);
      if (tmpConcept != null && !StringUtils.isEmpty(tmpConcept.getConceptName())) {
        return tmpConcept.getConceptName();
      }
    }

    String tmpTextName = this.translatedNames.get(text);
    if (!StringUtils.isEmpty(tmpTextName)) {
      return tmpTextName;
    }

    String conceptName = this.conceptTranslator.getConceptName(text);
    if (StringUtils.isEmpty(conceptName)) {
      System.err.println(text + " 提取元素名异常：" + conceptName);
      return null;
    }
    // The translator's output is turned into CamelCase: brackets are removed, the text is split on
    // spaces, each word is capitalized and the words are joined. Then ' ( ) , : ： and . are
    // removed, and % becomes Percent. Example: net profit (loss) becomes NetProfit(loss) and then
    // NetProfitloss, and ratio % becomes RatioPercent.
    conceptName = StringUtils.replace(conceptName, "[", "");
    conceptName = StringUtils.replace(conceptName, "]", "");

    String[] tmpTexts = StringUtils.split(conceptName, ' ');
    if (tmpTexts == null) {
      System.err.println(text + " 提取元素名异常：" + conceptName);
      return null;
    }
    for (int i = 0; i < tmpTexts.length; i++) {
      tmpTexts[i] = StringUtils.capitalize(tmpTexts[i]);
    }


    for (int i = 0; i < tmpTexts.length; i++) {
      tmpTexts[i] = StringUtils.capitalize(tmpTexts[i]);
    }
    tmpTextName = StringUtils.join(tmpTexts);
    tmpTextName = StringUtils.replace(tmpTextName, "'", "");
    tmpTextName = StringUtils.replace(tmpTextName, "(", "");
    tmpTextName = StringUtils.replace(tmpTextName, ")", "");
    tmpTextName = StringUtils.replace(tmpTextName, "%", "Percent");
    tmpTextName = StringUtils.replace(tmpTextName, ",", "");
    tmpTextName = StringUtils.replace(tmpTextName, "：", "");
    tmpTextName = StringUtils.replace(tmpTextName, ":", "");
    tmpTextName = StringUtils.replace(tmpTextName, ".", "");

    this.translatedNames.put(text, tmpTextName);
    return tmpTextName;
  }

  private void addSectionRow(int currentRowIndex, String text, Sheet sheet, int indent,WdParagraph paragraph) {
    // 只用于记录目录信息，因为需要生成角色编码
    SectionRow r = new SectionRow(currentRowIndex, text, sheet, indent,paragraph);
    this.sectionRows.add(r);
  }

  /**
   * Returns the section row one outline level above child, or null at level 0. ancestors holds
   * (level, row) pairs on the current path. Scanning from the end, an exact match at the level
   * above wins; otherwise the nearest shallower entry is used and is also registered for each
   * skipped level. Example: with only (0, A) and a child at level 3, A becomes the parent and (1,
   * A) and (2, A) are added.
   */
  private SectionRow findParentSection(ArrayList<Pair<Integer, SectionRow>> ancestors, SectionRow child) {
    int indent = child.level;
    if (indent == 0) {
      return null;
    }

    indent = indent - 1;
    // 查找目录结构
    SectionRow parent = null;

    for (int i = ancestors.size() - 1; i > -1; i--) {
      if (ancestors.get(i).getKey() == indent) {
        parent = ancestors.get(i).getValue();
        break;
      } else if (ancestors.get(i).getKey() < indent) {
        parent = ancestors.get(i).getValue();
        int minLevel = ancestors.get(i).getKey();
        for (int j = minLevel + 1; j <= indent; j++) {
          ancestors.add(new Pair<>(j, parent));
          if (j == indent) {
            break;
          }
        }
        break;
      }
    }

    return parent;
  }

  /**
   * Finds the coded abstract section row for a mapping section. It looks first at any outline
   * paragraph inside the section's content control, then at the nearest earlier top-level
   * paragraph in the document that has such a row. Returns null when the control is absent or
   * nothing matches.
   */
  private SectionRow findSectionForInfo(IMapInfo info) {
    SectionRow row = null;
    if (info == null) {
      return null;
    }

    IWordControl sdt = document.getContentControlFromName(info.getName());
    if (sdt != null) {
      List<TopVisualElement> list = XdmHelper.getTopVisualElements(sdt.getDom());
      TopVisualElement tve = null;
      for (TopVisualElement element : list) {
        if (tve == null) {
          tve = element;
        }

        if (!element.isParagraph()) {
          continue;
        }
        WdParagraph wp = (WdParagraph) element;
        if (wp.getOutlineLevel() <= -1) {
          continue;
        }

        row = this.findSectionByParagraph(wp);
        if (row != null) {
          return row;
        }
      }

      if (tve != null) {
        // 尝试前面的段落
        List<TopVisualElement> elements = document.getTopVisualElements();
        int index = elements.indexOf(tve);
        if (index == -1) {
          return null;
        }
        for (int i = index - 1; i > -1; i--) {
          if (!elements.get(i).isParagraph()) {
            continue;
          }

          row = this.findSectionByParagraph((WdParagraph) elements.get(i));
          if (row != null) {
            return row;
          }
        }
      }
    } else {
      return null;
    }

    return null;
  }


  /**
   * Looks up section rows by paragraph. The index is filled on first use from abstract rows that
   * have a code, so it must not be queried before assignRoleCodes has assigned codes.
   */
  private SectionRow findSectionByParagraph(WdParagraph wp) {
    if (sectionByParagraph.isEmpty()) {
      // 已设置为抽象项的目录行
      for (SectionRow row : this.sectionRows) {
        if (row.isAbstract() && row.paragraph != null && row.getCode() != null) {
          sectionByParagraph.put(row.paragraph, row);
        }
      }
    }

    if (wp == null) {
      return null;
    }
    return sectionByParagraph.get(wp);
  }

  private Map<WdParagraph, SectionRow> sectionByParagraph = new HashMap<>();

  /**
   * 为目录行生成角色编码，并写入抽象元素
   */
  private void assignRoleCodes() {
    // Assigns role codes to heading rows and creates an abstract concept for each. A row becomes
    // an abstract role when its outline parent path is listed in header-role.ini, when it is at
    // level 0, or when it is the first row. Roles get six-digit codes from their outline numbers
    // and highlighted cells. Every other heading becomes an Abstract element row. Both kinds get a
    // CM code and a concept named from the heading text.
    sectionByParagraph.clear();
    OutlineTree tree = new OutlineTree();
    tree.setCacheWdParagraph(true);
    tree.loadOutline(document);
    tree.removeSectionNodes();
    // Maps each outline node's active paragraph to its node, so that section rows can find their
    // place in the outline.
    Map<WdParagraph, OutlineNode> nodeByParagraph = new HashMap<>();
    for (OutlineNode node : tree.getOutlineList()) {
      WdParagraph activeParagraph = node.getActiveParagraph();
      if (activeParagraph != null) {
        nodeByParagraph.put(activeParagraph, node);
      }
    }

    // 建立目录的上下级关系
    ArrayList<Pair<Integer, SectionRow>> ancestors = new ArrayList<>();
    // Links each row to its parent heading; after a row is added, deeper entries are trimmed from
    // ancestors so that later siblings do not attach below it.
    for (SectionRow sectionRow : this.sectionRows) {
      SectionRow parent = findParentSection(ancestors, sectionRow);
      if (parent != null) {
        parent.addChild(sectionRow);
      }
      ancestors.add(new Pair<>(sectionRow.level, sectionRow));
      for (int i = ancestors.size() - 1; i > -1; i--) {
        if (ancestors.get(i).getKey() > sectionRow.level) {
          ancestors.remove(i);
        }
      }
    }

    List<OutlineNode> parentNodes = new ArrayList<>();
    StringBuilder path = new StringBuilder();
    StringBuilder codeBuilder = new StringBuilder();
    List<Integer> outlineIndexes = new ArrayList<>();
    Map<String, Integer> codeCounts = new HashMap<>();
    // Label target for the duplicate-code retry, which moves straight on to the next row.
    sections:
    for (int i = 0; i < this.sectionRows.size(); i++) {
      SectionRow sectionRow = this.sectionRows.get(i);
      WdParagraph paragraph = sectionRow.paragraph;
      OutlineNode node = null;
      if (paragraph != null) {
        node = nodeByParagraph.get(paragraph);
        sectionRow.setOutlineNode(node);
      }
      // Rows already typed Abstract in column 2 are left out of code assignment.
      if ("Abstract".equals(getCellText(sectionRow.sheet.getRow(sectionRow.row), 2))) {
        continue;
      }

      if (node != null) {
        parentNodes.clear();
        path.setLength(0);
        // Collects the non-missing ancestors from the nearest up to the root, then joins their
        // text top-down with /, giving something like Part A/Section 2; header-role.ini lists
        // paths in this form.
        for (OutlineNode parentNode = node.getParentNode(); parentNode != null
          && !(parentNode instanceof OutlineRootNode); parentNode = parentNode.getParentNode()) {
          if (!parentNode.isMissing()) {
            parentNodes.add(parentNode);
          }
        }
        for (int j = parentNodes.size() - 1; j > -1; j--) {
          if (path.length() != 0) {
            path.append("/");
          }
          path.append(parentNodes.get(j).getPureText());
        }
        if (isInHeaderRole(CLRString.trimAll(path.toString()))) {
          sectionRow.setAbstract(true);
        }
      }
      if (sectionRow.level == 0) {
        sectionRow.setAbstract(true);
      }
      // The first row always becomes an abstract role at level 0 with starting code 000100; when
      // it has an outline node, the outline numbers below replace that code.
      if (i == 0) {
        sectionRow.setCode("000100");
        sectionRow.setAbstract(true);
        sectionRow.level = 0;
      }
      if (node != null) {
        parentNodes.add(0, node);
      }

      // 取最多三级大纲序号组成角色编码
      if (!parentNodes.isEmpty() && sectionRow.isAbstract()) {
        // Takes up to three positive outline numbers, starting from the top-most ancestor, pads
        // each to two digits and right-pads the result with 0 to six digits. Example: outline
        // numbers 3 then 2 give 0302, so the code is 030200.
        int count = 0;
        outlineIndexes.clear();
        for (int j = parentNodes.size() - 1; j > -1; j--) {
          int outlineIndex = parentNodes.get(j).getOutlineIndex();
          if (outlineIndex > 0) {
            count++;
            outlineIndexes.add(outlineIndex);
            if (count >= 3) {
              break;
            }
          }
        }
        codeBuilder.setLength(0);
        for (Integer outlineIndex : outlineIndexes) {
          codeBuilder.append(StringUtils.leftPad(outlineIndex.toString(), 2, '0'));
          if (codeBuilder.length() >= 6) {
            break;
          }
        }
        sectionRow.setCode(StringUtils.rightPad(codeBuilder.toString(), 6, '0'));
      }

      // A duplicate code ending in 00 gets the first free two-digit suffix, starting from the
      // count kept for that code. So a second 030200 becomes 030201, and a third tries 030201,
      // finds it taken and becomes 030202. Other duplicates are only reported on stderr and are
      // kept.
      if (sectionRow.isAbstract()) {
        String code = sectionRow.getCode();
        if (StringUtils.isEmpty(code)) {
          code = "000100";
        }
        Integer count = codeCounts.get(code);
        if (count == null) {
          codeCounts.put(code, 1);
        } else {
          // 重复编码时，用末两位顺序号区分
          if (code.endsWith("00")) {
            int next = count;
            while (true) {
              String newCode = code.substring(0, 4) + StringUtils.leftPad(String.valueOf(next), 2, '0');
              if (!codeCounts.containsKey(newCode)) {
                codeCounts.put(code, next);
                sectionRow.setCode(newCode);
                codeCounts.put(newCode, next);
                continue sections;
              }
              next++;
            }
          }
          System.err.println("重复的角色编码：" + code + sectionRow.getText2());
        }
      }
    }

    // This second pass writes the codes. Role rows get highlighted cells, a Role type and a [code]
    // prefix on the heading; in bond mode the cells keep only their highlighting.
    for (SectionRow sectionRow : this.sectionRows) {
      if (sectionRow.isAbstract()) {
        String code = sectionRow.getCode();
        Row row = sectionRow.sheet.getRow(sectionRow.row);
        Cell cell = row.createCell(1, CellType.STRING);
        if (!setting.isBondMode()) {
          cell.setCellValue(code);
        }
        cell.setCellStyle(getHighlightStyle(0));

        cell = row.createCell(2, CellType.STRING);
        if (!setting.isBondMode()) {
          cell.setCellValue("Role");
        }
        cell.setCellStyle(getHighlightStyle(0));

        cell = row.getCell(0);
        if (!setting.isBondMode()) {
          cell.setCellValue("[" + code + "] " + cell.getStringCellValue());
        }
        cell.setCellStyle(getHighlightStyle(sectionRow.level));

        cell = row.getCell(3);
        if (cell == null) {
          cell = row.createCell(3, CellType.STRING);
        }
        cell.setCellStyle(getHighlightStyle(0));

        String text = sectionRow.getText2();
        String conceptName = translateConceptName(text);
        if (StringUtils.isEmpty(conceptName)) {
          System.err.println(text + " 提取元素名异常，元素目录 - 行：" + sectionRow.row);
          // A heading whose name cannot be derived ends the whole pass, so the rows after it get
          // no codes or concepts.
          return;
        }
        // Role element names end in RoleAbstract, so eid:CashFlowAbstract becomes
        // eid:CashFlowRoleAbstract. A prefix other than eid: is dropped, and eid: is added when no
        // prefix is left.
        String roleName = conceptName;
        if (roleName.endsWith("Abstract")) {
          roleName = roleName.substring(0, roleName.length() - "Abstract".length());
        }
        if (!roleName.endsWith("Role")) {
          roleName = roleName + "Role";
        }
        if (!roleName.endsWith("Abstract")) {
          roleName = roleName + "Abstract";
        }
        if (roleName.contains(":") && !roleName.startsWith("eid:")) {
          roleName = roleName.substring(roleName.indexOf(":") + 1);
        }
        String normalizedName = XdmHelper.normalizeConceptName(roleName);
        abstractRoleCounter++;
        // Codes come from the shared counter; the 7th code, for example, is CM0000799A.
        String conceptCode = "CM" + StringUtils.leftPad(String.valueOf(abstractRoleCounter), 5, '0') + "99A";
        Cell codeCell = row.getCell(1);
        if (!setting.isBondMode()) {
          codeCell.setCellValue(conceptCode);
        }
        Cell nameCell = row.getCell(3);
        if (!normalizedName.contains(":")) {
          normalizedName = "eid:" + normalizedName;
        }
        if (!setting.isBondMode()) {
          nameCell.setCellValue(normalizedName);
        }
        // A role concept gets the label 目录 - text [abstract], with 目录 meaning catalogue, and
        // outside bond mode also a terse label without that prefix.
        MetaConcept concept = createConcept(normalizedName, "目录 - " + text + " [abstract]", "Abstract", conceptCode);
        if (concept != null && !setting.isBondMode()) {
          concept.setTerseLabel(text + " [abstract]");
        }
        if (!StringUtils.equals(sectionRow.getLabel(), sectionRow.getText2())) {
          row.createCell(4, CellType.STRING).setCellValue(sectionRow.getText2() + " [abstract]");
        }
        continue;
      }

      // A non-role heading becomes an ordinary abstract element named after its text with an
      // Abstract suffix, so CashFlow becomes eid:CashFlowAbstract.
      String text = sectionRow.getText2();
      String conceptName = translateConceptName(text);
      if (StringUtils.isEmpty(conceptName)) {
        System.err.println(text + " 提取元素名异常，元素目录 - 行：" + sectionRow.row);
        continue;
      }
      String abstractName = conceptName;
      if (!conceptName.endsWith("Abstract")) {
        abstractName = conceptName + "Abstract";
      }
      if (abstractName.contains(":") && !abstractName.startsWith("eid:")) {
        abstractName = abstractName.substring(abstractName.indexOf(":") + 1);
      }
      abstractRoleCounter++;
      String conceptCode = "CM" + StringUtils.leftPad(String.valueOf(abstractRoleCounter), 5, '0') + "99A";
      Row row = sectionRow.sheet.getRow(sectionRow.row);
      Cell cell = row.createCell(1, CellType.STRING);
      if (!setting.isBondMode()) {
        cell.setCellValue(conceptCode);
      }
      row.createCell(2, CellType.STRING).setCellValue("Abstract");
      if (!abstractName.contains(":")) {
        abstractName = "eid:" + abstractName;
      }
      String normalizedName = XdmHelper.normalizeConceptName(abstractName);
      // In bond mode the name and code are cleared, so createConcept receives a null name and no
      // abstract concept is created.
      if (setting.isBondMode()) {
        normalizedName = null;
        conceptCode = null;
      }
      Cell nameCell = row.createCell(3, CellType.STRING);
      if (!setting.isBondMode()) {
        nameCell.setCellValue(normalizedName);
      }
      createConcept(normalizedName, text + " [abstract]", "Abstract", conceptCode);
      // The heading cell is relabelled with an [abstract] marker, in bond mode as well.
      row.getCell(0).setCellValue(sectionRow.getLabel() + " [abstract]");
      if (!StringUtils.equals(sectionRow.getLabel(), sectionRow.getText2())) {
        row.createCell(4, CellType.STRING).setCellValue(sectionRow.getText2() + " [abstract]");
      }
    }
  }

  /// <summary>
  /// 获取元素关联的组元组
  /// <para/>
  /// 当元素的真实父级模块含有虚拟元组时，返回虚拟元组；<br/>
  /// 当元素的行组元组存在时，返回行组元组；<br/>
  /// 当元素的列组元组存在时，返回列组元组；
  /// </summary>
  /// <param name="item">映射项</param>
  /// <returns>所关联的元组元素名称</returns>
  private String resolveGroupConcept(MapItemType item) {

    // When a parent concept is set but the item has no true section, the problem is reported and
    // the row and column groups are tried instead.
    String parentConcept = item.getParentConcept();
    if (!StringUtils.isEmpty(parentConcept)) {
      if (item.getTrueSection() == null) {
        System.err.println("查找父元素的VirtualTuple模块缺失：" + item.getName() + " " + item.getCaption());
      } else {
        VirtualTuple tupleOwner = item.getTrueSection().lookupVirtualTuple(parentConcept);
        return tupleOwner != null ? tupleOwner.getConcept() : parentConcept;
      }
    }

    String rowGroupTuple = item.getRowGroupTuple();
    if (!StringUtils.isEmpty(rowGroupTuple)) {
      return rowGroupTuple;
    }

    String colGroupTuple = item.getColGroupTuple();
    if (!StringUtils.isEmpty(colGroupTuple)) {
      return colGroupTuple;
    }

    return null;
  }

  /**
   * Walks the mapping tree and registers a MetaConcept for each item, tuple, section concept and
   * group concept it meets, recording tuple membership along the way. tupleMeta is the enclosing
   * tuple. A MapTuple, or a section with a tuple concept, becomes the context passed to its
   * children; any other node passes the current context on.
   */
  private void collectConcepts(IMapInfo tuple, MetaConcept tupleMeta) {
    if (tuple == null) {
      return;
    }
    List<IMapInfo> children = tuple.getChildren();
    if (children == null) {
      return;
    }

    for (IMapInfo child : children) {
      // 模块对应的sdt不存在时跳过
      if (child instanceof MapSection) {
        // A section whose content control is not in this document is skipped, together with
        // everything beneath it.
        IWordControl testSdt = document.getContentControlFromName(child.getName());
        if (testSdt == null) {
          System.err.println(child.getName() + " - " + child.getCaption() + " not found in " + this.wordFile);
          continue;
        }
      }

      // 补充“未知对象”模块的标题
      if (child instanceof MapSection && "未知对象".equals(child.getCaption())) {
        // An untitled 未知对象 (unknown object) section takes its title from the first non-empty
        // paragraph in its control, skipping the unit-and-currency line 单位：元币种：人民币.
        MapSection section = (MapSection) child;
        // 获取sdt中的第一段文本
        IWordControl testSdt = document.getContentControlFromName(child.getName());
        if (testSdt != null) {
          List<TopVisualElement> list = XdmHelper.getTopVisualElements(testSdt.getDom());
          for (TopVisualElement element : list) {
            WdParagraph wp = element instanceof WdParagraph ? (WdParagraph) element : null;
            if (wp == null) {
              continue;
            }
            String text = CLRString.trimAll(wp.getInnerText());
            if (StringUtils.isEmpty(text)) {
              continue;
            }

            if ("单位：元币种：人民币".equals(text)) {
              continue;
            }

            section.setTitle(text);
            System.out.println("补充模块标题：" + text + " @" + section.getName());
            break;
          }
        }

        if (StringUtils.isEmpty(section.getTitle())) {
          System.err.println("模块缺标题： @" + section.getName());
        }
      }

      MetaConcept currentMeta = tupleMeta;
      MetaConcept meta = tupleMeta;
      if (child instanceof MapItemType) {
        MapItemType mapItem = (MapItemType) child;
        // By default an item joins the enclosing tuple. A parent concept, resolved to its virtual
        // tuple when one is declared, replaces that owner and is itself added to the tuple; a
        // column group then replaces the owner again. A row group instead records the enclosing
        // tuple as a child of the row group.
        String parentConcept = mapItem.getParentConcept();
        if (!StringUtils.isEmpty(parentConcept)) {
          if (mapItem.getTrueSection() == null) {
            System.err.println("查找父元素的VirtualTuple模块缺失：" + mapItem.getName() + " " + mapItem.getCaption());
          } else {
            VirtualTuple rollItem = mapItem.getTrueSection().lookupVirtualTuple(parentConcept);
            if (rollItem != null) {
              parentConcept = rollItem.getConcept();
            }
            meta = getOrCreateConcept(parentConcept, "");
            if (tupleMeta != null && meta != null) {
              tupleMeta.appendChild(meta.getConceptName());
            }
          }
        }

        parentConcept = mapItem.getRowGroupTuple();
        if (!StringUtils.isEmpty(parentConcept)) {
          MetaConcept meta3 = getOrCreateConcept(parentConcept, "");
          if (meta3 != null && tupleMeta != null) {
            meta3.appendChild(tupleMeta.getConceptName());
          }
        }

        parentConcept = mapItem.getColGroupTuple();
        if (!StringUtils.isEmpty(parentConcept)) {
          meta = getOrCreateConcept(parentConcept, "");
        }

        MetaConcept item = getOrCreateConcept(mapItem.getConcept(), mapItem.getLabel());

        if (meta != null) {
          meta.appendChild(item);
        }
      } else if (child instanceof MapTuple) {
        MapTuple tuple2 = (MapTuple) child;
        String concept4 = tuple2.getConcept();
        String title = tuple2.getLabel();
        // A tuple without a label uses its content control's title.
        if (StringUtils.isEmpty(title)) {
          // 标签为空时使用sdt标题
          IWordControl testSdt = document.getContentControlFromName(tuple2.getName());
          if (testSdt != null) {
            title = testSdt.getTitle();
          }
        }
        meta = getOrCreateConcept(concept4, title);
        if (tupleMeta != null) {
          tupleMeta.appendChild(meta);
        }

        currentMeta = meta;
      } else if (child instanceof MapSection) {
        // A section concept is only registered, whereas a section tuple concept also joins the
        // enclosing tuple and becomes the context for the section's children.
        MapSection section2 = (MapSection) child;
        if (!StringUtils.isEmpty(section2.getConcept())) {
          meta = getOrCreateConcept(section2.getConcept(), section2.getTitle());
        }

        if (!StringUtils.isEmpty(section2.getTupleConcept())) {
          meta = getOrCreateConcept(section2.getTupleConcept(), section2.getTitle());
          if (tupleMeta != null) {
            tupleMeta.appendChild(meta);
          }
          currentMeta = meta;
        }
      }

      if (child.getChildren() != null) {
        collectConcepts(child, currentMeta);
      }
    }
  }

  private MetaConcept getOrCreateConcept(String conceptName, String conceptLabel) {
    return createConcept(conceptName, conceptLabel, null, null);
  }


  /// <summary>
  /// 参照分类标准，创建meta
  /// </summary>
  /// <param name="conceptName">元素名称</param>
  /// <param name="conceptLabel">元素标签</param>
  /// <param name="conceptType">元素类型</param>
  /// <param name="code">元素编码</param>
  /// <returns></returns>
  private MetaConcept createConcept(String conceptName, String conceptLabel, String conceptType, String code) {
    // Returns the concept registered under conceptName, or builds a new one; a null, empty or
    // DUMMY-prefixed name gives null. A new concept takes name, label, type and code from the
    // arguments. The taxonomy's zh-CN standard label, balance and type then override these. Next,
    // a rename-sheet row matched by original name, or failing that by new QName, overrides name,
    // code, type, period type, balance and labels. Concepts outside the taxonomy are finally
    // matched by local name, and a code still empty is taken from conceptCodeCounter.
    MetaConcept concept = null;
    if (conceptName == null) {
      return null;
    }
    if (!StringUtils.isEmpty(conceptName) && !conceptName.startsWith("DUMMY")) {
      concept = conceptsByName.get(conceptName);
      if (concept == null) {
        concept = new MetaConcept();
        concept.setConceptName(conceptName);
        concept.setConceptLabel(conceptLabel);
        if (conceptType != null) {
          concept.setConceptType(conceptType);
        }
        if (!StringUtils.isEmpty(code)) {
          concept.setConceptCode(code);
        }

        XbrlConcept xc = taxonomy != null ? taxonomy.getConcept(conceptName) : null;
        if (xc != null) {
          concept.setXbrlConcept(xc);
          concept.setConceptLabel(XbrlHelper.getStandardLabel(this.taxonomy, xc, "zh-CN"));
          // BalanceType.None is written as an empty string.
          concept.setBalance(xc.getBalance() != BalanceType.None ? xc.getBalance().toString() : "");
          if (xc.isTuple()) {
            concept.setConceptType("tuple");
          } else if (xc.getSchemaTypeName() != null) {
            concept.setConceptType(xc.getSchemaTypeName().getLocalPart());
          }
        }

        ConceptRow cr = conceptRowsByName.get(conceptName);
        if (cr != null) {
          // The row's code is taken even when its code cell is empty, which leaves the counter
          // fallback below to fill it.
          concept.setConceptCode(cr.conceptCode);
          if (!StringUtils.isEmpty(cr.newConceptName)) {
            concept.setConceptName(cr.newConceptName);
          }

          if (!StringUtils.isEmpty(cr.type)) {
            concept.setConceptType(cr.type);
          }
          if (!StringUtils.isEmpty(cr.periodType)) {
            concept.setPeriodType(cr.periodType);
          }
          if (!StringUtils.isEmpty(cr.balance)) {
            concept.setBalance(cr.balance);
          }

          if (!StringUtils.isEmpty(cr.getPreferredLabel())) {
            concept.setConceptLabel(cr.getPreferredLabel());
          }

          concept.setEnglishLabel(cr.englishLabel);

        } else {
          // Matching by new QName lets a template that already uses the renamed element pick up
          // that element's code and label.
          ConceptRow qnameRow = conceptRowsByQName.get(conceptName);
          if (qnameRow != null) {
            concept.setConceptCode(qnameRow.conceptCode);
            concept.setConceptName(qnameRow.newConceptName);
            if (!StringUtils.isEmpty(qnameRow.getPreferredLabel())) {
              concept.setConceptLabel(qnameRow.getPreferredLabel());
            }
          }
        }

        // This runs after the matches above and can override them, for names the taxonomy does not
        // know.
        if (xc == null) {
          String pureName = conceptName.substring(conceptName.indexOf(":") + 1);
          ConceptRow localRow = conceptRowsByLocalName.get(pureName);
          if (localRow != null) {
            concept.setConceptCode(localRow.conceptCode);
            if (!StringUtils.isEmpty(localRow.newConceptName)) {
              concept.setConceptName(localRow.newConceptName);
            }
            if (!StringUtils.isEmpty(localRow.getPreferredLabel())) {
              concept.setConceptLabel(localRow.getPreferredLabel());
            }
          }
        }
        if (StringUtils.isEmpty(concept.getConceptCode())) {
          concept.setConceptCode(++this.conceptCodeCounter);
        }

        // The concept is registered under the name it was requested by, even when renamed, so
        // later lookups with the template's name find it.
        this.conceptsByName.put(conceptName, concept);
        this.concepts.add(concept);

        if (concept.getConceptLabel() != null) {
          String label = concept.getConceptLabel();
          this.conceptsByLabel.put(label, concept);

          // Storing the label without its marker lets headings match concepts whose label carries
          // [abstract] or [tuple]; Cash flow [abstract], for example, is also stored as Cash flow.
          if (label.endsWith("[abstract]")) {
            label = StringUtils.replace(label, "[abstract]", "").trim();
            this.conceptsByLabel.put(label, concept);
          }

          if (label.endsWith("[tuple]")) {
            label = StringUtils.replace(label, "[tuple]", "").trim();
            this.conceptsByLabel.put(label, concept);
          }
        }
      }

      // 以新元素名另外映射一次
      if (concept != null && !this.conceptsByName.containsKey(concept.getConceptName())) {
        // A renamed concept is also reachable by its new name, unless that name is already taken.
        this.conceptsByName.put(concept.getConceptName(), concept);
      }
    }

    return concept;
  }

  /**
   * Maps label text to generated element names; it is preloaded from label-concept.json and
   * written back at the end of process.
   */
  private Map<String, String> translatedNames = new HashMap<>();

  /**
   * Heading rows of the current document's catalogue sheet, in output order; assignRoleCodes reads
   * them.
   */
  private List<SectionRow> sectionRows = new ArrayList<>();

}
