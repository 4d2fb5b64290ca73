/*
 * Lists every template key action, each with a fixed int code (0 to 107 with no gaps, plus 999)
 * and a level. The level is 1 for SetValue, 2 for SetValue2 and 0 for every other constant.
 * getValue is the JSON form of a constant. value() returns the same code but is kept out of JSON.
 * valueOf(int) maps a code back to its constant.
 */
package org.dalvibex.word.template.mapping;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonValue;

public enum KeyActionType
{
    /**
     * Besides code 0, this is also what valueOf(int) returns for any code it does not list.
     */
    None(0),
    RemoveSection(1),
    RemoveRow(2),
    RemoveColumn(3),
    SelectOption(4),
    /**
     * The two-argument constructor gives this constant level 1.
     */
    SetValue(5,1),
    NotRemoveSection(6),
    NotRemoveRow(7),
    NotRemoveColumn(8),
    CompareData(9),
    SetDbValue(10), //简单SQL查询
    /**
     * Level 2 is set here; SetValue3 further down uses the one-argument constructor, so its level
     * is 0.
     */
    SetValue2(11,2),
    BindingIndustry(12),//绑定行业
    LinkToStory(13), //挂接文本
    LinkToAnnotation(14), //挂接底注
    LinkToWarnIndex(15), //挂接警告
    SetValue3(16), //用于配置表格的指标列配置
    RemoveParagraphSymbol(17),
    ExportScenario(18),
	BookmarkStart(19),
	BookmarkEnd(20),
	CheckedOption(21),
	ViewAsNull(22),
	ItemDecimals(23),
	PeriodTitle(24),
	RepeatableBookmark(25),
	RemoveControlInReport(26),
	UnlockControlInReport(27),

    SubIndustryConcept(28),//针对主项目管理
    ContentIndex(29),
    RemoveContentInReport(30),
    /**
     * Like the other constants, this has no special handling here; only its code 31 sets it apart.
     */
    Dummy(31), //用于辅助prototype对象进行强制的转换
    TrueWhenExists(32), //如果匹配的值不存在，那么不删除整个域
    EmptyParagraphBeforeTable(33), //在表格前插入一段空行（针对某些批注是插入在表格之前）
    EmptyParagraphAfterTable(34), //在表格后插入一个空段落
    SingleCheckboxGroup(35), //多个选择项只允许选择一个
    RemoveInPDF(36),
    LookupValue(37),
    IgnoreElementTypeCheck(38), //忽略指定元素当前信息域指定的传入RDF数据元素类型与底稿单元格类型的一致性判断
    IgnoreContent(39),
    SectionContentType(40), //内容块输出方式插件,决定当前内容块是按数字等级化进行输出或者按自由的勾稽输出
    ParentXPath(41), //当使用动态会计主题时，可以使用XPATH来选择是哪一行被作为父级隐藏
    ContentPriority(42), //内容块输出顺序编号（0,1,2,3,4...），决定了内容块的内容在输出时候的顺序，一般用于不能换顺序的内容块
    TrimPrefix(43), //去掉值的前缀字符
    TrimSuffix(44), //去掉值的后缀字符
    MaxLength(45), //判决最大的文本长度
    SelectMessage(46), //对于多选对象必遍,调用对话框来提示用户选择

    SectionVisibleByKeyAction(47), //内容块是否显示({true}：显示，假：隐藏)由动作来控制

    ContentType(48), //处理内容块的什么类型的内容，0=指标值、1=指标文本、2=项目维度值、3=项目维度文本、4=指标值解码
    ComplementTag(49), //当不设置正常列、正常行的时候，是否按设置的标签进行号码补位或字母补位

    TableBorderHidden(50),
    TableRowHidden(51), //表格中如果设置隐藏范围，则不隐藏范围的其他所有，其他类型正常不隐藏
    EmptyContentHidden(52),
    PromoteOutline(53), //是否将大纲级别向返回提升
    RemoveParagraphWhenSingleOutline(54),
    RemoveParagraphWhenNoContent(55),
    DefaultHidden(56),
    OutputAllItems(57), //翻译模式下，按指标原文进行输出
    ShareGridSpan(58), //可以设置包颜色的兼容大纲按钮,特殊的块表格隐藏百分比且任然显示表头
    AutoRefresh(59),
    MultiplePeriods(60),

    ChartData(61), //设置表格单元格为指定图表的单元格(当前单元格为表格形式,可选维度轴转换,可选横轴等于:合并单元格,可选竖轴等于:不合并单元格)
    Reorder(62),
    LockCell(63),
    SemanticsCheckType(64),

    NoEmptyCell(65), //空单元格移除行
    NoAllowRepeat(66), //值重复的单元格移除行
    PlaceholderText(67),

    PrimarySerialItem(68), //设置我的主行项
    ChildTupleRow(69), //设置子行元组停靠行（表后插入，顺延第一个单元格填列）
    CaptionItemRef(70), //设置标题指标

    RemoveBookmarkRange(71),

    ChildTupleCol(72), //设置子列元组停靠列（表后插入，顺延第一个单元格填列）

    ReplaceTextAsBlankBeforeControl(73), //用几个空格代替传入的文本，这里的空格数，看书签中控件的左值
    DefaultRemove(74), //默认移除，填写数字则使用默认值，填写非数字则直接使用写的字符
    TargetConcept(75),

    PeriodControl(76), //决定哪个期间再进行操作
    PreferredPeriod(77),

    BookmarkTuple(78),
    OutputSample(79),

    OutputRangeValue(80), //用于显示范围的实际值, true:百分比范围值显示为百分比

    DefaultText(81), //默认值填入单元格，如该单元格被书签包覆，则引擎识别为需要方案填入的空缺属性值

    ApiLength(82),
    HeaderRow(83),
    StarContent(84),

    SyncContent(85),

    IgnoreCheck(86), //忽略出错信息（如果需要为另一单元格赋值，则同时另一单元格也将忽略值）
    OutputPercentSign(87), //如果是百分比数据，则输出百分比符号

    SignSwitch(88), //数字转置标记，对于有些元素，按一般语义其值应为正，但可能作为某项的减项呈现（即其符号需要转置），如果传入了该数据，并标记为转置标记，将把该数据的符号转置
    SignRefStatement(89), //符号参照报表。对于带有「符号转置」标记的数字，将以其后面的报表，根据另外1个参照元素值进行符号判定，其符号与本单元格相反。示意格式：报表代码=xxx,项目代码=xxx （只能是参照自己内部的报表）
    AntonymTable(90),
    LockSign(91),
    OptionalTable(92),
    OptionalRow(93),
    OptionalCol(94),

    DeleteRange(95), //删除选定的区域
    IntervalCalc(96), //区间值算法{可选项0,1}，0=对于RDF数据元素存在下线在算出中间值，1=如果传入了最大值，则用最大值，否则用最小值
    SplitItemValues(97),
    SelectedIndex(98), //选择对象选择第几个

    SetReportProperty(99), //用于设置PlaceHolder中关于EDIBLEFORMAT元素的信息，该信息被PlaceHolderFormat函数用于控制表格是否强制整列填写，以及控制它的具体方式
    
    VLookup(100),

    Formula(101),
    PickValueExpr(102),//绑定行业的表达式选取特定值
    CellRequired(103),//单元格是否必填
    FixValue(104),//两个单元格做校验时，修正值
    RemoveTable(105),//"表格可以根据条件删除。区别于区域，可以根据列、行、维度等条件配置。"
    TableBody(106),//"维度是列和行,表头和表体的概念,支持在表头或者表体通过元组扩展小数点"
    MaxValueItem(107),//"表格数据空间类型配置：最大值指标"
	 
   /**
    * 999 stands apart from the run 0 to 107, so codes 108 to 998 have no constant and valueOf maps
    * them to None.
    */
   Reserved(999);     // = 999


    /**
     * Used by every constant except SetValue and SetValue2, so their level is 0.
     */
    KeyActionType(int value){
        this._value=value;
        this.level=0;
    }

    KeyActionType(int value, int level){
    	this._value=value;
    	this.level=level;
    }
    
    /**
     * Codes are unique across all constants, which valueOf relies on to map each code back to
     * exactly one constant.
     */
    private int _value;
    /**
     * Returned by getValueLevel; only the two-argument constructor sets it to anything but 0.
     */
    private int level;
    
    public int getValueLevel() {
        return this.level;
    }

    @JsonValue
    public int getValue() {
        return _value;
    }
    
	@JsonIgnore
	public int value(){
		return _value;
	}
	
	/**
	 * This overloads the implicit valueOf(String) that every enum has, so valueOf("RemoveRow")
	 * still looks up by name and valueOf(2) looks up by code.
	 */
	public static KeyActionType valueOf(int value) {
		// The cases are written out by hand, so a new constant also needs a case here; without one
		// its code would come back as None.
		switch (value) {
		case  0 : return None;
		case  1 : return RemoveSection;
		case  2 : return RemoveRow;
		case  3 : return RemoveColumn;
		case  4 : return SelectOption;
		case  5 : return SetValue;
		case  6 : return NotRemoveSection;
		case  7 : return NotRemoveRow;
		case  8 : return NotRemoveColumn;
		case  9 : return CompareData;
		case  10 : return SetDbValue;
		case  11 : return SetValue2;
		case  12 : return BindingIndustry;
		case  13 : return LinkToStory;
		case  14 : return LinkToAnnotation;
		case  15 : return LinkToWarnIndex;
		case  16 : return SetValue3;
		case  17 : return RemoveParagraphSymbol;
		case  18 : return ExportScenario;
		case  19 : return BookmarkStart;
		case  20 : return BookmarkEnd;
		case  21 : return CheckedOption;
		case  22 : return ViewAsNull;
		case  23 : return ItemDecimals;
		case  24 : return PeriodTitle;
		case  25 : return RepeatableBookmark;
		case  26 : return RemoveControlInReport;
		case  27 : return UnlockControlInReport;
		case  28 : return SubIndustryConcept;
		case  29 : return ContentIndex;
		case  30 : return RemoveContentInReport;
		case  31 : return Dummy;
		case  32 : return TrueWhenExists;
		case  33 : return EmptyParagraphBeforeTable;
		case  34 : return EmptyParagraphAfterTable;
		case  35 : return SingleCheckboxGroup;
		case  36 : return RemoveInPDF;
		case  37 : return LookupValue;
		case  38 : return IgnoreElementTypeCheck;
		case  39 : return IgnoreContent;
		case  40 : return SectionContentType;
		case  41 : return ParentXPath;
		case  42 : return ContentPriority;
		case  43 : return TrimPrefix;
		case  44 : return TrimSuffix;
		case  45 : return MaxLength;
		case  46 : return SelectMessage;
		case  47 : return SectionVisibleByKeyAction;
		case  48 : return ContentType;
		case  49 : return ComplementTag;
		case  50 : return TableBorderHidden;
		case  51 : return TableRowHidden;
		case  52 : return EmptyContentHidden;
		case  53 : return PromoteOutline;
		case  54 : return RemoveParagraphWhenSingleOutline;
		case  55 : return RemoveParagraphWhenNoContent;
		case  56 : return DefaultHidden;
		case  57 : return OutputAllItems;
		case  58 : return ShareGridSpan;
		case  59 : return AutoRefresh;
		case  60 : return MultiplePeriods;
		case  61 : return ChartData;
		case  62 : return Reorder;
		case  63 : return LockCell;
		case  64 : return SemanticsCheckType;
		case  65 : return NoEmptyCell;
		case  66 : return NoAllowRepeat;
		case  67 : return PlaceholderText;
		case  68 : return PrimarySerialItem;
		case  69 : return ChildTupleRow;
		case  70 : return CaptionItemRef;
		case  71 : return RemoveBookmarkRange;
		case  72 : return ChildTupleCol;
		case  73 : return ReplaceTextAsBlankBeforeControl;
		case  74 : return DefaultRemove;
		case  75 : return TargetConcept;
		case  76 : return PeriodControl;
		case  77 : return PreferredPeriod;
		case  78 : return BookmarkTuple;
		case  79 : return OutputSample;
		case  80 : return OutputRangeValue;
		case  81 : return DefaultText;
		case  82 : return ApiLength;
		case  83 : return HeaderRow;
		case  84 : return StarContent;
		case  85 : return SyncContent;
		case  86 : return IgnoreCheck;
		case  87 : return OutputPercentSign;
		case  88 : return SignSwitch;
		case  89 : return SignRefStatement;
		case  90 : return AntonymTable;
		case  91 : return LockSign;
		case  92 : return OptionalTable;
		case  93 : return OptionalRow;
		case  94 : return OptionalCol;
		case  95 : return DeleteRange;
		case  96 : return IntervalCalc;
		case  97 : return SplitItemValues;
		case  98 : return SelectedIndex;
		case  99 : return SetReportProperty;
		case  100 : return VLookup;
		case  101 : return Formula;
		case  102 : return PickValueExpr;
		case  103 : return CellRequired;
		case  104 : return FixValue;
		case  105 : return RemoveTable;
		case  106 : return TableBody;
		case  107 : return MaxValueItem;
		// Reserved gets its own case because 999 lies outside the consecutive codes above.
		case 999 : return Reserved;
		}
		// Any code with no case falls through to here, so valueOf(108) and valueOf(-1) both give
		// None and never throw.
		return None;
	}
}
