/*
 * Serves lookups (industry codes, report types, currencies, rule and config URIs) from in-memory
 * tables loaded through TableLoader, and translates Chinese text and paths using pairs from
 * /xbrl-config.xml. The constructor loads the industry, bulletin-type and currency tables first,
 * then the translation pairs. The rule-set, version-control, XDB-config and rule-level caches are
 * built on first use; clearCache(CacheType) drops or reloads them so the next call sees fresh
 * data. Uploaded zip packages are extracted under a home directory, then the template and help
 * files found are passed to the TemplateInstaller, which must be set beforehand or that step is
 * skipped.
 */
package org.dalvibex.word.common.db;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordServerBase;
import org.dalvibex.word.common.cache.CacheInfo;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.db.impl.CurrencyCenter;
import org.dalvibex.word.common.db.impl.ReportTypeCenter;
import org.dalvibex.word.common.db.impl.RuleLevelCenter;
import org.dalvibex.word.common.db.impl.TableLoader;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.PinyinHelper;

import system.io.FastByteArrayInputStream;
import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.io.compression.ZipEntry;
import system.io.compression.ZipInputStream;
import system.io.compression.ZipStream;
import system.qizx.api.util.time.DateTime;
import system.qizx.util.basic.PathUtil;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;

public class NormalRepository implements Repository {
    private ServerContext serverContext;
    /**
     * Static, so every instance shares and adds to the same zh-to-en pairs; entries are only added
     * or overwritten, never removed.
     */
    private static final Map<String, String> translationMap = new ConcurrentHashMap<>();
    /**
     * Maps each Chinese industry name to its code; loadIndustries replaces the whole map rather
     * than mutating it.
     */
    private Map<String, String> industryCodeMap = new ConcurrentHashMap<>();
    private ReportTypeCenter reportTypeCenter = new ReportTypeCenter();
    private CurrencyCenter currencyCenter = new CurrencyCenter();
    private RuleSetCache globalRuleLoader;
    private VersionControlCache versionControlLoader;
    private ConfigSetCache xdbConfigLoader;
    /**
     * Re-read from the running params in unzipToSSEReportHome and translatePath, so a config
     * change takes effect on the next call.
     */
    private boolean pathTranslateEnabled;
    private TemplateInstaller templateInstaller;
    private RuleLevelCenter ruleLevelCenter;

    // region Construct

    public NormalRepository(ServerContext serverContext) {
        this.serverContext = serverContext;
        // Tables are loaded before the translation pairs; translatePath and translate rely on both
        // maps being filled.
        loadAllTables();
        pathTranslateEnabled = serverContext.getRunningParams().isPathTranslateEnabled();
        loadTranslations();
    }

    @SuppressWarnings("unchecked")
    private void loadTranslations() {
        // When the resource is absent the shared map is left as it was and no error is raised.
        InputStream is = serverContext.getResourceResolver().resolveAsStream("/xbrl-config.xml");
        if (is != null) {
            try {
                final XdmDocument xdmDoc = new XdmDocument();
                xdmDoc.load(is);
                final XdmElement rootElem = xdmDoc.getDocumentElement();
                final XdmElement transElem = rootElem.element(IQName.get("translations"));
                if (transElem != null) {
                    for (final XdmElement e : transElem.elements()) {
                        if ("pair".equals(e.getLocalName())) {
                            String zh = e.getAttributeValue("zh");
                            String en = e.getAttributeValue("en");
                            // Pairs missing either attribute are skipped; a repeated zh key keeps
                            // the last en value read.
                            if (!StringUtils.isEmpty(zh) && !StringUtils.isEmpty(en)) {
                                translationMap.put(zh, en);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A parse failure is only logged; pairs added before the failure stay in the map.
                ex.printStackTrace();
            } finally {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // endregion

    // region Organization And Bulletin Type

    /**
     * 加载所有行业代码映射表
     */
    private void loadIndustries() {
        // Built in a fresh map and swapped in at the end, so readers keep the old map until the
        // new one is complete.
        Map<String, String> map = new ConcurrentHashMap<>();
        TableLoader tableLoader = new TableLoader(this, serverContext);
        // The version counter is not used here.
        XdbTable table = tableLoader.loadXml("XDB_INDUSTRY", new MutableInt());
        if (table != null) {
            for (IRow row : table.getRows()) {
                IIndustry industry = (IIndustry) row;
                String code = industry.getIndustryCode();
                if (code != null) {
                    code = code.trim();
                }
                if (StringUtils.isEmpty(code)) {
                    continue;
                }
                String zhCn = industry.getIndZhCn();
                if (StringUtils.isEmpty(zhCn)) {
                    continue;
                }
                // Example: zhCn "A;B" with code "X" splits on any of the listed separator
                // characters and yields A→X and B→X.
                String[] inds = StringUtils.split(zhCn, "；;、");
                for (String ind : inds) {
                    if (!StringUtils.isEmpty(ind.trim())) {
                        // When two rows list the same name, the row read later wins.
                        map.put(ind.trim(), code);
                    }
                }
            }
        }
        industryCodeMap = map;
    }

    /**
     * 加载所有公告类型信息
     */
    private void loadBulletinTypes() {
        try {
            List<IBulletinType> organizationTypes = new ArrayList<>();
            List<IBulletinTypeMap> bulletinTypeMaps = new ArrayList<>();
            List<IBulletinType> bulletinTypes = new ArrayList<>();
            TableLoader loader = new TableLoader(this, serverContext);
            // The same counter is passed to both table loads.
            MutableInt ver = new MutableInt();
            XdbTable table = loader.loadXml("XDB_BULLETIN_TYPES", ver);
            if (table != null) {
                for (IRow row : table.getRows()) {
                    bulletinTypes.add((IBulletinType) row);
                }
            }

            table = loader.loadXml("XDB_BULLETIN_TYPE_MAP", ver);
            if (table != null) {
                for (IRow row : table.getRows()) {
                    bulletinTypeMaps.add((IBulletinTypeMap) row);
                }
            }

            // If an exception occurs before this call, reportTypeCenter keeps its previously
            // loaded data.
            reportTypeCenter.load(bulletinTypes, bulletinTypeMaps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    // region Currency Table
    private void loadCurrencies() {
        try {
            List<ICurrency> currencies = new ArrayList<>();
            TableLoader loader = new TableLoader(this, serverContext);
            MutableInt ver = new MutableInt();
            XdbTable table = loader.loadXml("XDB_CURRENCY", ver);
            if (table != null) {
                for (IRow row : table.getRows()) {
                    currencies.add((ICurrency) row);
                }
            }

            // A missing table gives an empty list, which is still passed to load.
            currencyCenter.load(currencies);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region Load & Reload All Tables

    private void loadAllTables() {
        loadIndustries();
        loadBulletinTypes();
        loadCurrencies();
    }

    private void reloadCache(RepositroyType type) {
        // Rule and None have no case here, so clearCache(RepositroyType) with those values does
        // nothing.
        switch (type) {
            case All:
                loadIndustries();
                loadBulletinTypes();
                loadCurrencies();
                break;
            case Industry:
                loadIndustries();
                break;
            case ReportType:
                loadBulletinTypes();
                break;
            case Currency:
                loadCurrencies();
                break;
        }
    }

    public ServerContext getServerContext() {
        return serverContext;
    }

    // endregion

    // region RuleLoader & VerionControl

    private RuleSetCache getGlobalRuleLoader() {
        // Created on first use and again after clearCache(CacheType.Rule) sets it to null.
        if (globalRuleLoader == null) {
            globalRuleLoader = new RuleSetCache(this, serverContext);
        }
        return globalRuleLoader;
    }

    private VersionControlCache getVersionControlLoader() {
        if (versionControlLoader == null) {
            versionControlLoader = new VersionControlCache(this, serverContext);
        }
        return versionControlLoader;
    }

    @SuppressWarnings("static-method")
    private ConfigSetCache getXdbConfigLoader() {
        if (xdbConfigLoader == null) {
            xdbConfigLoader = new ConfigSetCache(this, serverContext);
        }
        return xdbConfigLoader;
    }

    /**
     * 取得行业特定的全局规则
     */
    @Override
    public String[] getGlobalRules(String reportType, String typeBookmark, String industry) {
        // Rule URIs come from the lazily built RuleSetCache for the given report type, bookmark
        // and industry.
        return getGlobalRuleLoader().getRuleUris(reportType, typeBookmark, industry);
    }

    @Override
    public IVersionControl getVersionControl(String reportType, String typeBookmark, String industry) {
        return getVersionControlLoader().getVersionControl(reportType, typeBookmark, industry);
    }

    @Override
    public String[] getXdbConfigInfos(String reportType, String typeBookmark, String industry) {
        // Passes a null version, the same as calling the four-argument overload with null.
        return getXdbConfigLoader().getConfigUris(reportType, typeBookmark, industry, null);
    }

    @Override
    public String[] getXdbConfigInfos(String reportType, String typeBookmark, String industry, String version) {
        return getXdbConfigLoader().getConfigUris(reportType, typeBookmark, industry, version);
    }

    //endregion

    // region Currency & Industry

    @Override
    public String getIndustryCode(String industry) {
        // Example: null becomes "", which is never a map key because loadIndustries skips empty
        // names, matches no fixed rule, and so "" is returned.
        if (industry == null) {
            industry = "";
        } else {
            industry = industry.trim();
        }

        // Table entries take precedence over the fixed rules below.
        String code = industryCodeMap.get(industry);
        if (!StringUtils.isEmpty(code)) {
            return code;
        }

        // Fallbacks: two exact names give CI, then keyword checks in order give SC, BAN or INS;
        // the first keyword found wins, and an unmatched name is returned as it came in, trimmed.
        if ("一般企业".equals(industry) || "一般工商业".equals(industry)) {
            return "CI";
        }

        if (industry.contains("证券")) {
            return "SC";
        }

        if (industry.contains("银行")) {
            return "BAN";
        }

        if (industry.contains("保险")) {
            return "INS";
        }

        return industry;
    }

    @Override
    public void clearCache(RepositroyType type) {
        // Delegates to reloadCache, which reloads only the tables named by the type.
        reloadCache(type);
    }

    @Override
    public String[] getReportTypes(String typeCode) {
        if (reportTypeCenter != null) {
            return reportTypeCenter.getReportTypes(typeCode);
        }

        return null;
    }

    @Override
    public String getCurrencyCode(String text, String date) {
        return currencyCenter.getCurrencyCode(text, date);
    }

    @Override
    public boolean isValidCurrency(String code) {
        return currencyCenter.isValidCurrency(code);
    }

    @Override
    public boolean isValidCurrencyCode(String code) {
        return currencyCenter.isValidCurrencyCode(code);
    }

    //endregion

    //region Unzip Home Path

    @Override
    public boolean unzipToXbrlCacheHome(byte[] data) throws ServerException {
        // The resolver is used only to learn the cache base directory and is closed before
        // extraction.
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        String cacheHome = resolver.getCacheBase();

        try {
            resolver.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Files in the XBRL cache are written without path translation.
        return unzipToHome(cacheHome, data, false);
    }

    @Override
    public boolean unzipToSSEReportHome(byte[] data) throws ServerException {
        // Refreshes the flag so the current setting decides whether paths are translated.
        pathTranslateEnabled = serverContext.getRunningParams().isPathTranslateEnabled();
        return unzipToHome(serverContext.getReportHome(), data, pathTranslateEnabled);
    }

    @SuppressWarnings("nls")
    private boolean unzipToHome(String reportHome, byte[] data, boolean pathTranslated) throws ServerException {
        // Null or empty data returns true without extracting or installing anything.
        if (data == null || data.length < 1)
            return true;

        ZipStream zipStream = null;
        try {
            int count = 0;
            // ZipStream only supplies the encoding for the ZipInputStream below and is closed in
            // the outer finally.
            zipStream = new ZipStream(data, "GBK");
            List<String> installedPaths = new ArrayList<>();
            Map<String, String> installedHelpes = new HashMap<>();
            FastByteArrayOutputStream temps = new FastByteArrayOutputStream();
            byte[] buff = new byte[1024];

            File homeDir = new File(StringUtils.defaultString(reportHome));

            FastByteArrayInputStream ms = new FastByteArrayInputStream(data);
            ZipInputStream zis = new ZipInputStream(ms, zipStream.getEncoding());
            try {
                ZipEntry entry = zis.getNextEntry();
                while (entry != null) {
                    String path = entry.getName();
                    // Directory entries and mapping.his files are skipped and not counted.
                    if (path.endsWith("/") || path.endsWith("mapping.his")) {
                        entry = zis.getNextEntry();
                        continue;
                    }

                    // One buffer is reused for every entry, so it is reset before each entry's
                    // bytes are copied in.
                    temps.reset();
                    count++;
                    int rlen;
                    while ((rlen = zis.read(buff)) > 0) {
                        temps.write(buff, 0, rlen);
                    }

                    InputStream inStream = temps.getInputStream();
                    if (inStream != null) {
                        String fullPath = PathUtil.makePath(reportHome, path);
                        // The check uses the untranslated path; e.g. entry "../x.docx" resolves
                        // outside the home directory and aborts the whole extraction.
                        if (!isInsideDirectory(homeDir, new File(fullPath))) {
                            throw new ServerException("ZIP文件条目路径无效：" + path);
                        }
                        if (pathTranslated) {
                            fullPath = translatePath(fullPath);
                        }

                        File file = new File(fullPath);
                        // An existing file is deleted before the new content is saved.
                        if (file.exists()) {
                            file.delete();
                        }

                        IOHelper.saveAsFile(inStream, file.getCanonicalPath());

                        // Normal.docx and Internal.docx go to the front of the list so the
                        // installer receives them before any Template.xlsx entries.
                        if (StringUtils.endsWithIgnoreCase(fullPath, "Normal.docx")
                            || StringUtils.endsWithIgnoreCase(fullPath, "Internal.docx")) {
                            installedPaths.add(0, fullPath);
                        } else if (StringUtils.endsWithIgnoreCase(fullPath, "Template.xlsx")) {
                            installedPaths.add(fullPath);
                        } else if (StringUtils.endsWith(fullPath, "help.zip")) {
                            installedHelpes.put(fullPath, path);
                        }
                    }

                    entry = zis.getNextEntry();
                }
            }
            finally {
                if (zis != null) {
                    zis.close();
                }
            }

            // Installation starts only after every entry has been written; an installTemplates
            // exception is rethrown below as a ServerException.
            installTemplates(installedPaths);
            installHelpFiles(installedHelpes);

            // Example: a zip holding only folders and mapping.his gives count 0 and throws, after
            // the empty install steps ran.
            if (count == 0) {
                throw new ServerException("ZIP文件已损坏，共解压0个文件。");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A ServerException is rethrown as is; any other exception is wrapped with its
            // message.
            if (e instanceof ServerException) {
                throw (ServerException) e;
            } else {
                throw new ServerException(e.getMessage(), e);
            }
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // The trailing separator stops a sibling such as /home/report2/x from matching base
        // /home/report.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    //endregion

    // region SaveTable

    @SuppressWarnings("nls")
    @Override
    public boolean saveXmlTable(String tableName, List<IRow> rows) {
        // Returns false for an empty name or null rows; an empty row list still writes an empty
        // TABLE element.
        if (StringUtils.isEmpty(tableName) || rows == null) {
            return false;
        }

        // Example: "currency" is saved as CURRENCY.xml plus CURRENCY.snap under db-cache in the
        // report home.
        tableName = tableName.toUpperCase();
        String dir = StorageGate.makePath(serverContext.getReportHome(), "db-cache");
        WstxOutputFactory outputFactory = new WstxOutputFactory();
        FastByteArrayOutputStream ms = new FastByteArrayOutputStream();
        try {
            XMLStreamWriter writer = outputFactory.createXMLStreamWriter(ms);
            writer.writeStartDocument("UTF-8", "1.0");

            writer.writeStartElement("TABLE");
            writer.writeAttribute("TABLE_NAME", tableName);

            for (IRow row : rows) {
                row.writeTo(writer);
            }

            writer.writeEndElement();

            writer.writeEndDocument();
            writer.flush();

            String path = PathUtil.makePath(dir, tableName + ".xml");
            IOHelper.saveAsFile(ms.toByteArray(), path);

            path = PathUtil.makePath(dir, tableName + ".snap");
            // The .snap file holds only the time of this save, written as UTF-8 bytes.
            String timeStamp = new DateTime(new Date(), 0).toString();
            IOHelper.saveAsFile(timeStamp.getBytes(WordServerBase.UTF8Charset), path);
        } catch (XMLStreamException e1) {
            e1.printStackTrace();
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        return true;
    }

    //endregion

    //region 缓存管理

    @Override
    public CacheInfo getCacheInfo(CacheType type) {
        switch (type) {
            case Industries: {
                CacheInfo cacheInfo = new CacheInfo();
                cacheInfo.setName("行业");
                // Reports the number of industry names, not the number of distinct codes.
                cacheInfo.setCount(industryCodeMap.size());

                return cacheInfo;
            }
            case Currencies: {
                return currencyCenter.getCacheInfo();
            }
            case BulletinType: {
                // With no center, control falls through to default and null is returned.
                if (reportTypeCenter != null) {
                    return reportTypeCenter.getCacheInfo();
                }
            }
            default:
                break;
        }

        return null;
    }

    @Override
    public void clearCache(CacheType type) {
        switch (type) {
            case Industries:
                loadIndustries();
                break;
            case Currencies:
                loadCurrencies();
                break;
            case BulletinType:
                loadBulletinTypes();
                break;
            case Rule:
                // Both are set to null, so the next rule or version-control query builds new
                // caches.
                globalRuleLoader = null;
                versionControlLoader = null;
                break;
            case None:
                break;
            case Xbrl2DbMapping:
                // Dropped here and rebuilt by getXdbConfigLoader on the next config query.
                xdbConfigLoader = null;
                break;
            case VersionControl:
                versionControlLoader = null;
                break;
        }
    }

    //endregion

    //region 中文翻译英文

    @SuppressWarnings("nls")
    @Override
    public String translatePath(String path) {
        // 重新从配置中读取
        pathTranslateEnabled = serverContext.getRunningParams().isPathTranslateEnabled();

        // Empty or null input returns "", whatever the flag.
        if (StringUtils.isEmpty(path)) {
            return "";
        }

        if (pathTranslateEnabled) {
            // Pairs are applied as plain substring replacements; with ConcurrentHashMap the order
            // is unspecified, so overlapping keys can give different results.
            for (Map.Entry<String, String> entry : translationMap.entrySet()) {
                path = StringUtils.replace(path, entry.getKey(), entry.getValue());
            }

            // Industry names left after the pair step are replaced by their codes before the
            // pinyin conversion.
            for (Map.Entry<String, String> entry : industryCodeMap.entrySet()) {
                path = StringUtils.replace(path, entry.getKey(), entry.getValue());
            }

            // 转换为汉语拼音
            path = PinyinHelper.translatePath(path);

        }
        return path;
    }

    @Override
    public String translate(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }

        String trans = translationMap.get(text);
        // A translation equal to the input counts as missing, so the industry map is tried next;
        // the input itself is returned when neither map helps.
        if (!StringUtils.isEmpty(trans) && !StringUtils.equals(text, trans)) {
            return trans;
        }

        trans = industryCodeMap.get(text);
        if (!StringUtils.isEmpty(trans) && !StringUtils.equals(text, trans)) {
            return trans;
        }

        return text;
    }

    //endregion

    @Override
    public void setTemplateInstaller(TemplateInstaller installer) {
        this.templateInstaller = installer;
    }

    private void installTemplates(List<String> installedPaths) throws Exception {
        // Does nothing without an installer or with no collected paths.
        if (templateInstaller == null || installedPaths == null || installedPaths.size() == 0){
            return;
        }

        templateInstaller.install(installedPaths, this);
    }

    private void installHelpFiles(Map<String, String> installedPaths) throws Exception {
        if (templateInstaller == null || installedPaths == null || installedPaths.size() == 0){
            return;
        }
        for(Map.Entry<String, String> entry : installedPaths.entrySet()){
            // Each help package is installed on its own; a failure is logged and the loop
            // continues.
            try{
                templateInstaller.installHelp(entry.getKey(),entry.getValue(), this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

	@Override
	public RuleLevelCenter getRuleLevelCenter() {	
		try{
			// Construction errors are logged and null is returned; the next call tries again.
			if(this.ruleLevelCenter == null){
				this.ruleLevelCenter = new RuleLevelCenter(this, this.serverContext);
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return this.ruleLevelCenter;
	}

	@Override
	public void setRuleLevelCenter(RuleLevelCenter ruleLevelCenter) {
		// Clears the cached center so the next getRuleLevelCenter call constructs a new one.
		this.ruleLevelCenter = null;
	}

	@Override
	public boolean getRequiredBondCode(String code){
		// Answered by reportTypeCenter from the loaded bulletin-type tables.
		return this.reportTypeCenter.getRequiredBondCode(code);
	}

	@Override
	public boolean getNeedCallBack(String code){
		return this.reportTypeCenter.getNeedCallBack(code);
	}

	@Override
	public String[] getGlobalRules(String reportType, String typeBookmark, String industry, String typeCode) {
		// Same as the three-argument form with an extra type code passed through to RuleSetCache.
		return getGlobalRuleLoader().getRuleUris(reportType, typeBookmark, industry, typeCode);
	}

	@Override
	public String[] getXdbConfigInfos(String reportType, String typeBookmark, String industry, String version, String typeCode) {
		return getXdbConfigLoader().getConfigUris(reportType, typeBookmark, industry, version, typeCode);
	}

	@Override
	public boolean getRequiredBondCode(String code, String deptCode){
		return this.reportTypeCenter.getRequiredBondCode(code, deptCode);
	}
	
	@Override
	public boolean getNeedCallBack(String code, String deptCode){
		return this.reportTypeCenter.getNeedCallBack(code, deptCode);
	}

	@Override
	public String []getReportTypes(String code,String deptCode){
		// Returns null only when reportTypeCenter is null.
		if(this.reportTypeCenter != null){
			return this.reportTypeCenter.getReportTypes(code,deptCode);
		}

		return null;
	}

	@Override
	public IVersionControl getVersionControl(String reportType, String typeBookmark, String industry,
			String typeCode) {
		// Passes the extra type code through to the lazily built VersionControlCache.
		return getVersionControlLoader().getVersionControl(reportType, typeBookmark, industry,typeCode);
	}
}
