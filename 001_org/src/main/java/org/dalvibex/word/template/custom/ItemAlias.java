/*
 * Maps alias label text to base label names for filling dynamic report tables, and keeps side
 * tables for option aliases, partial aliases, revised aliases, antonym/synonym configs and section
 * contexts. loadFile and loadStream parse an XML alias file, put the report or period date into
 * {yyyy}/{mm}/{dd} placeholders, and fill these tables, while loadContext reads section elements
 * into the section table. loadDefault keeps one shared instance for the whole process: it is built
 * from a classpath resource and a resolver-cached copy, the higher version wins, and it is rebuilt
 * when the cached file's modification time changes. mergeAlias combines instances, and
 * getBaseLabel and getBaseLabelWithOption answer lookups.
 */
package org.dalvibex.word.template.custom;

import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.word.template.XmtPeriodDate;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.utils.XdmHelper;

import system.lang.CLRString;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.xml.XmlBoolean;

/**
 * 用于跟报表数据匹配的别名，对于动态表，要通过别名匹配的方式进行填充。
 * 
 */
public class ItemAlias extends ConcurrentHashMap<String, String> implements
		IAntonymContainer {
	/**
	 * Log for this class
	 */
	private static final Logger logger = Logger.getLogger(ItemAlias.class);
	/**
	 * Created lazily by putOption and read only by getBaseLabelWithOption, after a miss in the
	 * main map.
	 */
	private java.util.Map<String, String> optionAlias;
	/**
	 * The base name and each of its partial aliases all map to one shared list whose first element
	 * is the base name; mergeAlias relies on get(0) being that base name.
	 */
	private java.util.Map<String, java.util.List<String>> partialAlias;
	/**
	 * Same shared-list layout as partialAlias, filled by putRevise.
	 */
	private java.util.Map<String, java.util.List<String>> reviseAlias;
	/**
	 * Kept free of duplicates by addAntonymConfig: a second config with the same name and antonym
	 * is merged into the first.
	 */
	private java.util.List<AntonymConfig> antonymConfigs;
	/**
	 * Tag-to-config lookup filled through the addAntonymKey callback and read by getAntonymConfig.
	 */
	private java.util.Map<String, AntonymConfig> atonymConfigCache;
	private static final long serialVersionUID = 1L;
	/**
	 * 当模板提供的标签不准确时，无法确认是否正确，设置不加载内置标签文件的标记，默认为加载<br/>
	 * 若设置不加载，则不影响模板商之间的合并，但不再跟内置别名文件合并。
	 */
	private boolean loadDefault = true;
	/**
	 * Taken from the root element's version attribute; loadDefault compares it to pick between the
	 * built-in file and the cached file.
	 */
	private java.math.BigDecimal version = java.math.BigDecimal.ZERO;

	private boolean defaultProcessed;
	/**
	 * Recorded by loadFile; read only by the merge log line in mergeAlias.
	 */
	private String _fileName;

	private boolean codePatch;

	/**
	 * Filled by loadSections, with one section registered under each '|'-separated tag.
	 */
	private java.util.Map<String, SectionAlias> sectionAlias;

	public boolean isCodePatch() {
		return codePatch;
	}

	public void setCodePatch(boolean codePatch) {
		this.codePatch = codePatch;
	}

	public boolean isDefaultProcessed() {
		return defaultProcessed;
	}

	public void setDefaultProcessed(boolean defaultProcessed) {
		this.defaultProcessed = defaultProcessed;
	}

	/**
	 * 载入默认内置的别名配置文件
	 * 
	 * @return
	 */
	public boolean isLoadDefault() {
		return loadDefault;
	}

	/**
	 * 设置载入默认内置的别名配置文件
	 * 
	 * @param loadDefault
	 *            载入默认内置的别名配置文件，默认为true
	 */
	public void setLoadDefault(boolean loadDefault) {
		this.loadDefault = loadDefault;
	}

	/**
	 * 获取标签文件的版本
	 * 
	 * @return
	 */
	public java.math.BigDecimal getVersion() {
		// setVersion accepts null, so callers comparing versions get ZERO instead.
		return (version == null) ? java.math.BigDecimal.ZERO : version;
	}

	public void setVersion(java.math.BigDecimal version) {
		this.version = version;
	}

	/**
	 * 根据别名获取基本标签
	 * 
	 * @param alias
	 *            标签别名
	 * @return 标签内置的基本名称
	 */
	public String getBaseLabel(String alias) {
		// Null or empty input gives null, not the input echoed back as on other misses.
		if (alias == null || alias.length() == 0) {
			return null;
		}
		String basic = this.get(alias);
		if (basic == null) {
			java.lang.StringBuilder sb;
			// Chinese-numeral conversion runs only on a miss, when the text has 年 but no 月 and
			// starts with one of the listed characters. Each of 一..十 becomes its index plus one, 到
			// becomes 至, and every other character, 零 included, is copied. Example: "三年到五年" gives
			// "3年至5年".
			if (alias.contains("年") && !alias.contains("月")) {
				String chinese = "一二三四五六七八九十零";
				boolean year = chinese
						.indexOf(alias.charAt(0)) != -1;
				if (year) {
					sb = new java.lang.StringBuilder();
					int num = 0;
					for (int i = 0; i < alias.length(); i++) {
						num = chinese.indexOf(alias.charAt(i));
						if (num == -1 || num >= 10) {
							if (alias.charAt(i) == '到') {
								sb.append('至');
							} else {
								sb.append(alias.charAt(i));
							}
						} else {
							sb.append(num + 1);
						}
					}
					// The converted text is returned without a second lookup in the map.
					return sb.toString();
				}
			}
		}
		// A miss that is not converted returns the alias unchanged, so callers can always use the
		// result as a label.
		return (basic == null) ? alias : basic;
	}

	/**
	 * 根据别名获取基本标签（也查找选项枚举）
	 * 
	 * @param alias
	 *            标签别名
	 * @return 标签的基本名差，或第一项目的显示名称
	 */
	public String getBaseLabelWithOption(String alias) {
		if (alias == null || alias.length() == 0) {
			return null;
		}
		String basic = this.get(alias);
		if (basic == null) {
			// Option aliases are consulted only after a main-map miss, and a hit there is returned
			// as is, with no conversion.
			if (optionAlias != null) {
				basic = optionAlias.get(alias);
				if (basic != null) {
					return basic;
				}
			}
			basic = alias;
			java.lang.StringBuilder sb;
			// Same numeral conversion as getBaseLabel; when it applies, the 股东 replacement below
			// is skipped.
			if (basic.contains("年") && !basic.contains("月")) {
				String chinese = "一二三四五六七八九十零";
				boolean year = chinese
						.indexOf(basic.charAt(0)) != -1;
				if (year) {
					sb = new java.lang.StringBuilder();
					int num = 0;
					for (int i = 0; i < basic.length(); i++) {
						num = chinese.indexOf(basic.charAt(i));
						if (num == -1 || num >= 10) {
							if (basic.charAt(i) == '到') {
								sb.append('至');
							} else {
								sb.append(basic.charAt(i));
							}
						} else {
							sb.append(num + 1);
						}
					}
					return sb.toString();
				}
			}
			// Only reached on a miss with no numeral conversion; every 股东 becomes 所有者, e.g.
			// "股东权益合计" gives "所有者权益合计".
			if (basic.contains("股东")) {
				basic = org.apache.commons.lang3.StringUtils.replace(basic,
						"股东", "所有者");
			}
		}
		return basic;
	}

	/**
	 * 匹配选项枚举的标签
	 * 
	 * @param optionAlias
	 *            选项标签别名
	 * @param name
	 *            基本标签名称
	 */
	public boolean putOption(String optionAlias, String name) {
		// The map is created before the null check. A repeated key is still overwritten but
		// reports false, so true means only "new key".
		if (this.optionAlias == null)
			this.optionAlias = new ConcurrentHashMap<String, String>();
		if (optionAlias == null || name == null)
			return false;
		if (this.optionAlias.put(optionAlias, name) == null)
			return true;
		return false;
	}

	/**
	 * 合并标签的部分标签
	 * 
	 * @param partialAlias
	 *            部分标签
	 * @param name
	 *            基本标签名称
	 */
	public boolean putPartial(String partialAlias, String name) {
		// Example on an empty map: putPartial("A1", "A") stores list [A] under A, appends A1 and
		// stores the same list under A1, returning true; repeating the call returns false. If A1
		// was already mapped elsewhere, that mapping is replaced and false is returned.
		if (this.partialAlias == null)
			this.partialAlias = new ConcurrentHashMap<String, java.util.List<String>>();
		if (partialAlias == null || name == null)
			return false;
		java.util.List<String> list = this.partialAlias.get(name);
		if (list == null) {
			list = new java.util.ArrayList<String>(6);
			list.add(name);
			this.partialAlias.put(name, list);
		}
		if (!list.contains(partialAlias)) {
			list.add(partialAlias);
			if (this.partialAlias.put(partialAlias, list) == null)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * 获得标签的部分匹配标签
	 * 
	 * @return 标签的部分匹配标签
	 */
	public java.util.Map<String, java.util.List<String>> getPartialAlias() {
		// Returns the live map, which is null until the first putPartial.
		return partialAlias;
	}

	/**
	 * 匹配标签修订的情况
	 * 
	 * @param revise
	 *            修订标签别名
	 * @param name
	 *            基本标签名称
	 */
	public boolean putRevise(String revise, String name) {
		// Same shared-list scheme as putPartial, applied to reviseAlias.
		if (reviseAlias == null)
			reviseAlias = new ConcurrentHashMap<String, java.util.List<String>>();
		if (revise == null || name == null)
			return false;
		java.util.List<String> list = reviseAlias.get(name);
		if (list == null) {
			list = new java.util.ArrayList<String>(6);
			list.add(name);
			reviseAlias.put(name, list);
		}
		if (!list.contains(revise)) {
			list.add(revise);
			if (reviseAlias.put(revise, list) == null)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * 获得标签修订的情况
	 * 
	 * @return 标签的修订匹配标签
	 */
	public java.util.Map<String, java.util.List<String>> getReviseAlias() {
		return reviseAlias;
	}

	/**
	 * 添加 AntonymConfig
	 */
	public boolean addAntonymConfig(AntonymConfig antonymConfig) {
		if (antonymConfig == null) {
			return false;
		}
		if (antonymConfigs == null) {
			antonymConfigs = new java.util.ArrayList<AntonymConfig>();
		}
		// The owner is set even when the config is merged away below.
		antonymConfig.setAliasConfig(this);
		// 检查反邻关系标签是否重复并进行合并
		for (AntonymConfig item : antonymConfigs) {
			// Configs match when both name and antonym are equal, with null equal to null. The
			// incoming entries are copied into the existing config, the incoming object is
			// dropped, and false is returned.
			if (StringUtils.equals(item.getName(), antonymConfig.getName())
					&& StringUtils.equals(antonymConfig.getAntonym(),
							item.getAntonym())) {
				if (antonymConfig.getAntonymMap() != null) {
					for (java.util.Map.Entry<String, String[]> entry : antonymConfig
							.getAntonymMap().entrySet()
							) {
						item.putAntonym(entry.getKey(), entry.getValue());
					}
				}
				if (antonymConfig.getSynonymMap() != null) {
					for (java.util.Map.Entry<String, String[]> entry : antonymConfig
							.getSynonymMap().entrySet()
							) {
						item.putSynonym(entry.getKey(), entry.getValue());
					}
				}
				return false;
			}
		}
		antonymConfigs.add(antonymConfig);
		return true;
	}

	@Override
	public void addAntonymKey(String tag, AntonymConfig antonymConfig) {
		// The cache is created before the null check; a later config for the same tag replaces the
		// earlier one.
		if (atonymConfigCache == null) {
			atonymConfigCache = new ConcurrentHashMap<String, AntonymConfig>();
		}
		if (tag == null || antonymConfig == null) {
			return;
		}
		atonymConfigCache.put(tag, antonymConfig);
	}

	public AntonymConfig getAntonymConfig(String tag) {

		// Null when nothing was ever registered or the tag is null.
		if (tag == null || atonymConfigCache == null) {
			return null;
		}
		return atonymConfigCache.get(tag);
	}

	/**
	 * Removes every hyphen and then accepts only 8-character strings, split 4/2/2 by position with
	 * no digit check. A 10-character yyyy-mm-dd value becomes 8 characters, and anything else
	 * yields null.
	 */
	DateParameter getDateParameter(String str) {
		if (str != null && str.indexOf("-") != -1)
			str = str.replaceAll("-", "");
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(str)
				&& str.length() == 8) {
			DateParameter p = new DateParameter();
			p.year = str.substring(0, 4);
			p.month = str.substring(4, 6);
			p.day = str.substring(6, 8);
			return p;
		}
		return null;
	}

	/**
	 * Holds the year, month and day text as cut from the date string, keeping leading zeros such
	 * as "03".
	 */
	class DateParameter {
		String year;
		String month;
		String day;
	}

	/**
	 * 载入别名文件
	 * 
	 * @param fileName
	 *            别名文件路径，文件在本地
	 * @param template
	 *            模板，可为null
	 */
	public void loadFile(String fileName,
			org.dalvibex.word.template.XmtTemplate template) {
		// Any Throwable while reading is logged and not rethrown, and the stream is always closed;
		// nothing is loaded when no stream is obtained.
		_fileName = fileName;// 文件
		java.io.File file = new java.io.File(fileName);
		java.io.InputStream is = system.io.IOHelper.toInputStream(file);
		try {
			if (is != null) {
				loadStream(is, fileName, template);
			}
		} catch (Throwable e) {
			logger.error(
					new StringBuilder("load alias exception: ")
					.append(fileName).toString(), e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	// 内置默认标签
	private static volatile ItemAlias default_instance;
	/**
	 * Time of the last rebuild; loadDefault checks the cached file for changes at most once per
	 * 5000 ms after it.
	 */
	private static volatile long default_load_time = 0;
	/**
	 * Modification time of the cached file at the last rebuild, 0 when it was absent or
	 * unreadable.
	 */
	private static volatile long default_cache_time = 0;
	/**
	 * Resolver from the last rebuild, reused by the change check in loadDefault.
	 */
	private static XbrlUrlResolver cacheResolver;

	/**
	 * Forces a full rebuild on the next loadDefault call.
	 */
	public static void clearDefault() {
		default_instance = null;
	}

	/*
	 * 获取缓存文件的版本时间
	 */
	private static long getCacheModified(XbrlUrlResolver cacheResolver,
			String originalUrl) {
		try {
			// Reassigns only the parameter; the static field is left unchanged.
			if (cacheResolver == null)
				cacheResolver = new XbrlUrlResolver();
			String subFile = XbrlUrlResolver.toLocalPath(originalUrl);
			String cachePath = cacheResolver.getEffectiveCacheBase()
					+ java.io.File.separator + subFile;
			if (cachePath.startsWith("file:")) {
				java.net.URI uri = new java.net.URI(cachePath);
				cachePath = new java.io.File(uri).getAbsolutePath();
			}
			// The effective cache base is tried first. The plain cache base is tried only when a
			// sub-home is set, and file: URIs are turned into local paths.
			java.io.File fcache = new java.io.File(cachePath);
			if (!fcache.exists()) {
				if (!org.apache.commons.lang3.StringUtils.isEmpty(cacheResolver
						.getSubHome())) {
					cachePath = cacheResolver.getCacheBase()
							+ java.io.File.separator + subFile;
					if (cachePath.startsWith("file:")) {
						java.net.URI uri = new java.net.URI(cachePath);
						cachePath = new java.io.File(uri).getAbsolutePath();
					}
					fcache = new java.io.File(cachePath);
				}
			}
			// A missing file and any error both give 0, so a file that stays missing never
			// triggers a rebuild.
			if (!fcache.exists()) {
				return 0;
			}
			return fcache.lastModified();
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}

	/*
	 * 加载缓存别名文件，与内置别名文件比较版本后选用版本较高者
	 * 
	 * @param cacheBase 设置缓存别名文件的缓存路径，该路径一般为报表的缓存目录，允许为null
	 */
	public static ItemAlias loadDefault(String cacheBase) {
		// Snapshot taken before the change check, so if the built-in resource is missing below,
		// this still holds the instance found on entry.
		ItemAlias _instance = default_instance;
		// Fixed URL of the cached standard-concepts file, used both to resolve the cached copy and
		// to check its modification time.
		String link = "http://www.galnevel.com.cn/xbrl/tagging/std_concepts.xml";
		// 检查缓存文件有改动
		if (default_instance != null
				&& System.currentTimeMillis() - default_load_time > 5000) {
			// A different modification time drops the shared instance so that the block below
			// rebuilds it.
			if (getCacheModified(cacheResolver, link) != default_cache_time) {
				default_instance = null;// 文件发生改动，立即将清空缓存
			}
		}

		if (default_instance == null) {
			synchronized (org.dalvibex.word.template.custom.ItemAlias.class) {
				// Built-in alias file from the classpath, loaded without a template so date
				// placeholders stay literal.
				java.io.InputStream is = org.dalvibex.word.template.custom.ItemAlias.class
						.getResourceAsStream("/org/dalvibex/word/report/std_concepts.xml");
				if (is != null) {
					try {
						_instance = new org.dalvibex.word.template.custom.ItemAlias();
						_instance
								.loadStream(is,
										"/org/dalvibex/word/report/std_concepts.xml",
										null);
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
				XbrlUrlResolver cacheResolver = null;
				// A fresh resolver on each rebuild, kept in a static field for later change
				// checks; a non-empty cacheBase overrides its cache base.
				cacheResolver = new XbrlUrlResolver();
				ItemAlias.cacheResolver = cacheResolver;
				// 使用出版物缓存
				if (!StringUtils.isEmpty(cacheBase))
					cacheResolver.setCacheBase(cacheBase);
				ItemAlias sub_alias = null;
				default_load_time = System.currentTimeMillis();
				is = cacheResolver.resolverLocalFile(link);
				if (is != null) {
					try {
						sub_alias = new org.dalvibex.word.template.custom.ItemAlias();
						sub_alias.loadStream(is, link, null);
						// 保存缓存文件的改动时间
						default_cache_time = getCacheModified(cacheResolver,
								link);
					} finally {
						IOUtils.closeQuietly(is);
					}
				}
				IOUtils.closeQuietly(cacheResolver);

				// If only one source loaded, it is used, and if neither did, the result is null.
				// If both loaded, the higher version wins and the built-in file wins ties: version
				// 1.2 built-in against 1.1 cached keeps the built-in one.
				if (_instance != null && sub_alias == null) {
					default_instance = _instance;
				} else if (_instance == null && sub_alias != null) {
					default_instance = sub_alias;
				} else if (_instance == null && sub_alias == null) {
					default_instance = null;
				} else {
					// 使用版本较高的别名文件
					if (_instance.getVersion().compareTo(sub_alias.getVersion()) >= 0) {
						default_instance = _instance;
					} else if (_instance.getVersion().compareTo(sub_alias.getVersion()) < 0) {
						default_instance = sub_alias;
					}
				}
			}
		}
		return default_instance;
	}

	/**
	 * 加载字符串文件流形式的别名文件
	 * 
	 * @param in
	 *            字符串文件流（XML格式）
	 * @param fileName
	 *            文件名
	 * @param template
	 *            模板，可为null
	 */
	public void loadStream(java.io.InputStream in, String fileName,
			org.dalvibex.word.template.XmtTemplate template) {
		// With no stream, the file name is opened as a local path when that file exists.
		if (in == null && !org.apache.commons.lang3.StringUtils.isEmpty(fileName)) {
			java.io.File file = new java.io.File(fileName);
			if (file.exists()) {
				in = system.io.IOHelper.toInputStream(file);
			}
		}
		if (in == null) {
			return;
		}
		XdmDocument doc = new XdmDocument();
		try {
			// Only XML stream errors are caught here. The root's loadDefault and version
			// attributes are read before any entry, and an unparsable version is logged while the
			// previous value is kept.
			doc.load(in);
			String loadDefault = doc.getDocumentElement().getAttributeValue(
					"loadDefault");
			if (!org.apache.commons.lang3.StringUtils.isEmpty(loadDefault)) {
				// Lowercased before parsing so that values like "False" are read as booleans.
				setLoadDefault(XmlBoolean.valueOf(loadDefault.toLowerCase()));
			}
			String version = doc.getDocumentElement().getAttributeValue(
					"version");
			if (!org.apache.commons.lang3.StringUtils.isEmpty(version)) {
				system.lang.Decimal d = system.lang.Decimal.parse(version);
				if (d != null) {
					setVersion(d);
				} else {
					logger.error(
							new StringBuilder("load alias file: ")
							.append(fileName).append(" @version = ")
							.append(version)
							.append(" must is a decimal.").toString());
				}
			}
		} catch (javax.xml.stream.XMLStreamException e) {
			logger.error(
					new StringBuilder("load alias file: ").append(fileName)
					.toString(), e);
			return;
		}
		// 转换日期格式为8位数字
		DateParameter dp = getDateParameter(template == null ? null : template
				.getInstance().getContexts().getReportEndDate());
		XdmElement root = doc.getDocumentElement();
		XdmElement child = XdmHelper.element(root, "table");
		// When the root has a table child, entries are read from its alias-root child, or else its
		// alias child, when present; otherwise they are read from the root itself.
		if (child != null) {
			// 兼容 <alias>命令
			child = XdmHelper.element(root, "alias-root");
			if (child == null) {
				child = XdmHelper.element(root, "alias");
			}
			if (child != null) {
				root = child;
			}
		}
		for (XdmNode temp = root.getFirstChild(); temp != null; temp = temp
				.getNextSibling()) {
			if (!(temp instanceof XdmElement))
				continue;
			XdmElement xtt = (XdmElement) temp;
			// Interned so that the == comparisons with string literals below work.
			String tag = xtt.getLocalName().intern();
			if (tag == "alias" || tag == "optionAlias"
					|| tag == "partialAlias" || tag == "reviseAlias") {
				String key = xtt.getAttributeValue("name");
				String dateRef = xtt.getAttributeValue("dateRef");
				// A dateRef cannot be resolved without a template, so the whole element is
				// skipped.
				if (org.apache.commons.lang3.StringUtils.isNotEmpty(dateRef) && template == null) {
					logger.error(
							new StringBuilder("XmtTemplate == null, dateRef = ")
							.append(dateRef).append(" @")
							.append(fileName).toString());
					continue;
				}
				XmtPeriodDate pd = (template != null && org.apache.commons.lang3.StringUtils
						.isNotEmpty(dateRef)) ? template
						.getPeriodDate(dateRef) : null;
				String dv = (pd != null) ? pd.getValue() : null;
				// The element's own dateRef date wins over the report end date; with neither,
				// placeholders stay as literal text.
				DateParameter dv2 = getDateParameter(dv);
				if (dv2 == null)
					dv2 = dp;// 设置日期是否转换为常数， 必须为8位的日期
				for (XdmNode item = xtt.getFirstChild(); item != null; item = item
						.getNextSibling()) {
					if (!(item instanceof XdmElement))
						continue;
					XdmElement alias = (XdmElement) item;
					if (alias.getLocalName().intern() == "aliasText") {
						String value = alias.getInnerText();
						if (dv2 != null)
							value = value.replace("{yyyy}", dv2.year)
							.replace("{mm}", dv2.month)
							.replace("{dd}", dv2.day);
						// The aliasText becomes the key and the element's name attribute the base
						// name; optionAlias, partialAlias and reviseAlias go to their own tables.
						if (tag == "alias")
							this.put(value, key);
						else if (tag == "optionAlias")
							this.putOption(value, key);
						else if (tag == "partialAlias")
							this.putPartial(value, key);
						else if (tag == "reviseAlias")
							this.putRevise(value, key);
						// 月、日不补零的写法也一并加入
						try {
							// Runs only when the substituted text contains 年 and the original a '{'.
							// Integer.valueOf drops leading zeros (06 to 6). A non-numeric month
							// or day throws and is logged without stopping the load.
							if (value.contains("年") && dv2 != null
									&& alias.getInnerText().contains("{")) {
								// 重新处理日期
								value = alias.getInnerText();
								// Example: with month "03" and day "09", "{mm}月{dd}日" is stored
								// both as "03月09日" and, by this pass, as "3月9日".
								if (dv2 != null)
									value = value
									.replace("{yyyy}", dv2.year)
									.replace(
											"{mm}",
											Integer.valueOf(
													dv2.month)
													.toString())
													.replace(
															"{dd}",
															Integer.valueOf(
																	dv2.day)
																	.toString());
								if (tag == "alias")
									this.put(value, key);
								else if (tag == "optionAlias")
									this.putOption(value, key);
								else if (tag == "partialAlias")
									this.putPartial(value, key);
								else if (tag == "reviseAlias")
									this.putRevise(value, key);
							}
						} catch (Throwable e) {
							// dateRef may be empty here when the date came from the report end
							// date.
							logger.error(
									new StringBuilder(
											"无效的日期：")
											.append(dateRef).toString(),
											e);
						}
					}
				}
			} else if (tag == "partialAntonym") {
				AntonymConfig antonymConfig = new AntonymConfig();
				// parseDateRef gives null when a dateRef has no template, which leaves the
				// placeholders unreplaced.
				DateParameter dp2 = parseDateRef(template, xtt
						.getAttributeValue("dateRef"), dp, fileName);
				String name = replacePeriodRef(xtt.getAttributeValue("name"),
						dp2);
				String antonym = replacePeriodRef(xtt
						.getAttributeValue("antonym"), dp2);
				antonymConfig.setMatchType(xtt.getAttributeValue("type"));
				antonymConfig.setName(name);
				antonymConfig.setAntonym(antonym);
				antonymConfig.setAliasConfig(this);
				// 添加 synonym 等标签
				for (XdmNode item = xtt.getFirstChild(); item != null; item = item
						.getNextSibling()) {
					if (!(item instanceof XdmElement))
						continue;
					XdmElement antonymXdm = (XdmElement) item;
					tag = antonymXdm.getLocalName().intern();
					// This reuses the outer tag variable; the outer loop reads it again for each
					// sibling, so only this inner loop sees the new value.
					if (tag != "synonym" && tag != "antonym") {
						continue;
					}
					try {
						// A child's own dateRef wins, falling back to the parent's date.
						DateParameter dp3 = parseDateRef(template, antonymXdm
								.getAttributeValue("dateRef"), dp2, fileName);
						String names = replacePeriodRef(antonymXdm
								.getAttributeValue("name"), dp3);
						antonym = replacePeriodRef(CLRString
								.trim(antonymXdm.getInnerText()), dp3);
						// Every '|'-separated name gets the same feature array, and children with
						// no features add nothing.
						String[] als = org.apache.commons.lang3.StringUtils
								.split(names, '|');
						String[] features = org.apache.commons.lang3.StringUtils
								.split(antonym, '|');
						if (features.length > 0) {
							for (String s : als) {
								if (tag == "synonym") {
									antonymConfig.putSynonym(s, features);
								} else if (tag == "antonym") {
									antonymConfig.putAntonym(s, features);
								}
							}
						}
					} catch (Throwable e) {
						// A failing child is logged and the remaining children are still read.
						logger.error(
								new StringBuilder("Load Antonym：")
								.append(name).toString(),
								e);
					}
				}
				// Merged into an existing config when one has the same name and antonym.
				addAntonymConfig(antonymConfig);
			}
		}
	}

	/**
	 * Returns null only when a dateRef is given but no template exists, and that case ignores
	 * defaultDate. Otherwise it returns the period date if it parses to 8 characters, else
	 * defaultDate.
	 */
	DateParameter parseDateRef(XmtTemplate template, String dateRef,
			DateParameter defaultDate, String fileName) {
		XmtPeriodDate pd = null;
		String dv = null;
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(dateRef)) {
			if (template == null) {
				logger.error(
						new StringBuilder("XmtTemplate == null, dateRef = ")
						.append(dateRef).append(" @")
						.append(fileName).toString());
				return null;
			}
			pd = template.getPeriodDate(dateRef);
		}
		dv = (pd != null) ? pd.getValue() : null;
		DateParameter dv2 = getDateParameter(dv);
		if (dv2 == null)
			dv2 = defaultDate;
		return dv2;
	}

	/**
	 * Each placeholder is replaced everywhere it occurs; null input or no date returns the name
	 * unchanged.
	 */
	String replacePeriodRef(String name, DateParameter dv2) {
		if (name != null && dv2 != null) {
			name = name.replace("{yyyy}", dv2.year);
			name = name.replace("{mm}", dv2.month);
			name = name.replace("{dd}", dv2.day);
		}
		return name;
	}

	/**
	 * 合并标签
	 * 
	 * @param other
	 *            需要合并的外来标签
	 * @param checkPriority
	 *            是否需要检查标签是否存在
	 */
	public void mergeAlias(ItemAlias other, boolean checkPriority) {
		if (other == null)
			return;
		// With checkPriority, entries already present here win and only absent keys are added;
		// without it, other's main and option entries overwrite these.
		if (checkPriority) {
			int count = 0;
			for (java.util.Map.Entry<String, String> item : other.entrySet()) {
				// Existing keys keep their values. count only tallies keys that were absent and
				// feeds just the log line.
				count += this.putIfAbsent(item.getKey(), item.getValue()) == null ? 1
						: 0;
			}
			if (other.optionAlias != null) {
				for (java.util.Map.Entry<String, String> item : other.optionAlias
						.entrySet()) {
					// Option aliases are added only when their key is absent.
					if (this.optionAlias == null || !this.optionAlias.containsKey(item.getKey()))
						count += this.putOption(item.getKey(), item.getValue()) ? 1
								: 0;
				}
			}
			if (other.partialAlias != null) {
				for (java.util.Map.Entry<String, java.util.List<String>> item : other.partialAlias
						.entrySet()) {
					// get(0) is the base name. A shared list appears under every one of its keys
					// and is walked once per key, but the contains check makes the repeats no-ops.
					for (String alias : item.getValue()) {
						count += this.putPartial(alias, item.getValue().get(0)) ? 1 : 0;
					}
				}
			}
			if (other.reviseAlias != null) {
				for (java.util.Map.Entry<String, java.util.List<String>> item : other.reviseAlias
						.entrySet()) {
					for (String alias : item.getValue()) {
						count += this.putRevise(alias, item.getValue().get(0)) ? 1 : 0;
					}
				}
			}
			if (other.antonymConfigs != null) {
				for (AntonymConfig an : other.antonymConfigs) {
					// cloneNew(this) gives copies bound to this instance, so the source configs
					// are left untouched; duplicates are merged.
					this.addAntonymConfig(an.cloneNew(this));
				}
			}
			// 记录合并的标签数目
			if (count != 0) {
				logger.info(
						new StringBuilder("merge alias from default: ")
						.append(count).append(" @this = ")
						.append(this._fileName).toString());
			}
			return;
		}
		// Main entries are overwritten, but partial and revise lists are still merged one entry at
		// a time.
		this.putAll(other);
		if (other.optionAlias != null) {
			if (this.optionAlias == null)
				this.optionAlias = new ConcurrentHashMap<String, String>(
						other.optionAlias.size());
			this.optionAlias.putAll(other.optionAlias);
		}
		if (other.partialAlias != null) {
			for (java.util.Map.Entry<String, java.util.List<String>> item : other.partialAlias
					.entrySet()) {
				for (String alias : item.getValue()) {
					this.putPartial(alias, item.getValue().get(0));
				}
			}
		}
		if (other.reviseAlias != null) {
			for (java.util.Map.Entry<String, java.util.List<String>> item : other.reviseAlias
					.entrySet()) {
				for (String alias : item.getValue()) {
					this.putRevise(alias, item.getValue().get(0));
				}
			}
		}
		if (other.antonymConfigs != null) {
			for (AntonymConfig an : other.antonymConfigs) {
				this.addAntonymConfig(an.cloneNew(this));
			}
		}
	}

	// 注意：这里需要单独将上下文命令加入到 标签文件中
	public void loadContext(String fileName,
			org.dalvibex.word.template.XmtTemplate template) {
		// Reads a separate context file; any Throwable is logged and the stream is always closed.
		java.io.File file = new java.io.File(fileName);
		java.io.InputStream is = system.io.IOHelper.toInputStream(file);
		try {
			if (is != null) {
				loadSections(is, fileName, template);
			}
		} catch (Throwable e) {
			logger.error(new StringBuilder("load section contex alias exception: "
					).append(fileName).toString(), e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private void loadSections(java.io.InputStream in, String fileName,
			org.dalvibex.word.template.XmtTemplate template) {
		if (in == null && !org.apache.commons.lang3.StringUtils.isEmpty(fileName)) {
			java.io.File file = new java.io.File(fileName);
			if (file.exists()) {
				in = system.io.IOHelper.toInputStream(file);
			}
		}
		if (in == null) {
			return;
		}
		XdmDocument doc = new XdmDocument();
		try {
			doc.load(in);
		} catch (javax.xml.stream.XMLStreamException e) {
			logger.error(
					new StringBuilder("load alias file: ").append(fileName)
					.toString(), e);
			return;
		}

		// Sections are collected first and registered only if at least one was found.
		java.util.List<SectionAlias> sections = new java.util.ArrayList<SectionAlias>();

		// 转换日期格式为8位数字
		DateParameter dp = getDateParameter(template == null ? null : template
				.getInstance().getContexts().getReportEndDate());
		for (XdmNode temp = doc.getDocumentElement().getFirstChild(); temp != null; temp = temp
				.getNextSibling()) {
			if (!(temp instanceof XdmElement))
				continue;
			XdmElement xtt = (XdmElement) temp;
			// Only section elements count; each loads its own context using this instance, the
			// report-end date and the template.
			if (xtt.getLocalName().equals("section")) {
				SectionAlias sec = new SectionAlias();
				sec.setTag(xtt.getAttributeValue("tag"));
				sec.setTitle(xtt.getAttributeValue("title"));
				sec.loadContext(this, xtt, dp, template, fileName);
				sections.add(sec);
			}
		}
		if (!sections.isEmpty()) {
			if (sectionAlias == null) {
				sectionAlias = new ConcurrentHashMap<String, SectionAlias>();
			}
			// to register,允许多个标签
			for (SectionAlias sec : sections) {
				String tag = sec.getTag();
				// Sections without a tag are loaded but cannot be looked up.
				if (org.apache.commons.lang3.StringUtils.isEmpty(tag)) {
					continue;
				}
				String[] tags = org.apache.commons.lang3.StringUtils.split(tag,'|');
				for (String item : tags) {
					// One section registered under several tags is shared; a later section with
					// the same tag replaces an earlier one.
					sectionAlias.put(item, sec);
				}
			}
		}
	}

	/**
	 * 根据上下文ID获取上下文配置
	 * 
	 * @param id
	 *            上下文ID：report，forecast，dei，risktable, isolated...
	 * @return 上下文配置：空表示没有
	 */
	public SectionAlias getContextAlias(String id) {
		// Null when no sections were loaded, the id is empty or the id is unregistered.
		if (sectionAlias == null
				|| org.apache.commons.lang3.StringUtils.isEmpty(id)) {
			return null;
		}
		return sectionAlias.get(id);
	}
}
