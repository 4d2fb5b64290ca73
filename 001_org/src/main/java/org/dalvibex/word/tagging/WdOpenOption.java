package org.dalvibex.word.tagging;

/**
 * Parts of a package to load on open, as bit flags; options combine with getWdOpenOption, for
 * example Default | ReadOnly.
 */
public final class WdOpenOption {

	/**
	 * 主文档。
	 */
	public static final WdOpenOption MainDocument = new WdOpenOption(0x01);
	/**
	 * 只读打开。
	 */
	public static final WdOpenOption ReadOnly = new WdOpenOption(0x02);
	/**
	 * 词汇表（占位符文本）。
	 */
	public static final WdOpenOption GlossaryDocument = new WdOpenOption(0x04);
	/**
	 * 编号定义。
	 */
	public static final WdOpenOption Numbering = new WdOpenOption(0x08);
	/**
	 * 样式定义。
	 */
	public static final WdOpenOption Sytles = new WdOpenOption(0x10);
	/**
	 * 自定义章节内容。
	 */
	public static final WdOpenOption CustomizeContent = new WdOpenOption(0x20);
	/**
	 * 映射（及数据绑定）。
	 */
	public static final WdOpenOption Mapping = new WdOpenOption(0x40);
	/**
	 * 模板。
	 */
	public static final WdOpenOption Template = new WdOpenOption(0x80);
	public static final WdOpenOption MappingAndTemplate = new WdOpenOption(Mapping.option() | Template.option());
	/**
	 * 文档内容：主文档及编号。
	 */
	public static final WdOpenOption DocumentContent = new WdOpenOption(MainDocument.option() | Numbering.option());
	/**
	 * 文档内容及样式。
	 */
	public static final WdOpenOption ContentWithStyle = new WdOpenOption(DocumentContent.option() | Sytles.option());
	/**
	 * 除词汇表和自定义章节外的全部部件。
	 */
	public static final WdOpenOption Default = new WdOpenOption(ContentWithStyle.option() | MappingAndTemplate.option());
	/**
	 * 全部部件（可写）。
	 */
	public static final WdOpenOption All = new WdOpenOption(Default.option() | GlossaryDocument.option()
			| CustomizeContent.option());

	private static final WdOpenOption[] named = { MainDocument, ReadOnly, GlossaryDocument, Numbering, Sytles,
			CustomizeContent, Mapping, Template, MappingAndTemplate, DocumentContent, ContentWithStyle, Default, All };

	private final int _option;

	private WdOpenOption(int option) {
		_option = option;
	}

	public int option() {
		return _option;
	}

	/**
	 * A combination equal to a named option returns that option; any other gets a new instance.
	 */
	public static WdOpenOption getWdOpenOption(int option) {
		for (WdOpenOption o : named) {
			if (o._option == option)
				return o;
		}
		return new WdOpenOption(option);
	}

	/**
	 * True only when every bit of option is set here.
	 */
	public boolean contains(WdOpenOption option) {
		return (_option & option._option) == option._option;
	}

	/**
	 * Custom XML parts hold the mapping, the template, the binding data and customized sections.
	 */
	public boolean isLoadCustomXml() {
		return (_option & (Mapping._option | Template._option | CustomizeContent._option)) != 0;
	}
}
