/*
 * Completes a template's DocumentMapping by merging mapping data from files in its report
 * directory: a Normal, Summary or Internal .docx, versioned "<type>.map.<version>" files, an
 * index.ini naming the target version, and a mapping.his version history. completeMapping is the
 * entry point; it resolves reportPath, looks for key-info.xml, then calls completeFromHistory,
 * which either walks history versions through syncToVersion or falls back to completeFromIndex or
 * syncWithIndex. Mappings, ini readers and history tables are cached in the server context's cache
 * manager, keyed by file path. initPaths fills shared path and version fields once per instance
 * and relies on the mapping, template and reportPath stored by completeMapping. mergeMapping
 * records each source it merges, so one helper merges a given source only once.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dalvibex.slide.tagging.SlideDocument;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.util.IniReader;
import org.dalvibex.word.tagging.WdOpenOption;
import org.dalvibex.word.template.XmtTemplate;
import org.dalvibex.word.template.mapping.DocumentMapping;
import org.dalvibex.word.template.mapping.IConditionContainer;
import org.dalvibex.word.template.mapping.IExtendRegion;
import org.dalvibex.word.template.mapping.IMapInfo;
import org.dalvibex.word.template.mapping.MapInfo;
import org.dalvibex.word.template.mapping.MapItemType;
import org.dalvibex.word.template.mapping.MapSection;
import org.dalvibex.word.template.mapping.MapTuple;
import org.dalvibex.word.template.mapping.Precondition;
import org.dalvibex.word.template.mapping.RowModel;
import org.dalvibex.word.template.mapping.SyncType;
import org.dalvibex.word.utils.Decimal;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.DataModelException;
import system.qizx.xdm.XdmDocument;

public class SlideTemplateHelper
{

   /**
    * When non-null, used to test whether a section or rule label exists as a content control; when
    * null, every label is treated as present.
    */
   private SlideDocument activeDocument;

   private static final Logger logger = Logger.getLogger(SlideTemplateHelper.class);

   /**
    * Stays null until initPaths parses a usable version from index.ini; syncToVersion compares
    * against it to decide whether the .docx may be consulted.
    */
   private BigDecimal normalVersion;

   private org.dalvibex.word.template.mapping.DocumentMapping mapping;
   private org.dalvibex.word.template.XmtTemplate template;

   private String keyRuleFile;

   /**
    * Static, so it is shared by every instance: only the first exception caught in completeMapping
    * is sent to the database write service.
    */
   private static boolean errorReported;

   private org.dalvibex.word.common.ServerContext serverContext;

   /**
    * Paths whose read failed with an IOException in readMapping; each such path is reported only
    * on its first failure.
    */
   private java.util.List<String> failedPaths = new ArrayList<String>();
   /**
    * Sources already merged by mergeMapping; membership uses DocumentMapping's equals and
    * hashCode.
    */
   private HashSet<DocumentMapping> visitedMapping = new HashSet<DocumentMapping>();

   private String reportPath;

   public SlideTemplateHelper(ServerContext context, SlideDocument document)
   {
	  this.serverContext = context;
	  this.activeDocument = document;
   }

   public BigDecimal getNormalVersion()
   {
	  return this.normalVersion;
   }

   /** 
	  加载DocumentMapping
	 
	 @param mappingPath DocumentMapping的路径
   */
   org.dalvibex.word.template.mapping.DocumentMapping openMapping(String mappingPath)
   {
	  org.dalvibex.word.template.mapping.DocumentMapping mapping = null;
	  // A cache hit on the .docx path returns at once, without opening the file.
	  Object __tempVar0 = this.serverContext.getCacheManager().getCache(CacheType.Mapping, mappingPath);
	  mapping = (__tempVar0 instanceof org.dalvibex.word.template.mapping.DocumentMapping) ? (org.dalvibex.word.template.mapping.DocumentMapping)__tempVar0 : null;
	  if (mapping != null)
	  {
		 return mapping;
	  }

	  try
	  {
		 InputSource source = new InputSource();
		 source.setByteStream(IOHelper.toInputStream(new File(mappingPath)));
		 source.setSystemId(mappingPath);
		 SlideDocument document = new SlideDocument().open(source, WdOpenOption.Mapping);
		 try
		 {
			//AutoSaveBeforeClose 设为false
			document.setAutoSaveBeforeClose(false);

			mapping = document.getMapping();
			if (mapping != null)
			{
			   // Cached under the .docx path before saving, so it stays cached even if the save
			   // below throws and this method returns null.
			   this.serverContext.getCacheManager().cache(CacheType.Mapping, mappingPath, mapping);
			   FastByteArrayOutputStream ms = new FastByteArrayOutputStream();
			   mapping.save(ms);
			   // Strips only a trailing ".docx" (case-insensitive), e.g. "r/Normal.docx" with
			   // version 15.5 becomes "r/Normal.map.15.5"; the mapping is then cached under this
			   // path as well.
			   mappingPath = StringUtils.removeEndIgnoreCase(mappingPath, ".docx") + ".map." + mapping.getVersion().toPlainString();
			   IOHelper.saveAsFile(ms.getInputStream(), mappingPath);
			   this.serverContext.getCacheManager().cache(CacheType.Mapping, mappingPath, mapping);
			}
		 }
		 finally
		 {
			if (document != null)
			{
			   document.close();
			}
		 }
	  }
	  catch (Exception e)
	  {
		 // Any failure while opening, saving or caching ends here, and the caller receives null.
		 logger.error(e);
		 return null;
	  }

	  return mapping;
   }

   public void completeMapping(org.dalvibex.word.template.mapping.DocumentMapping mapping, XmtTemplate template)
   {
	  try
	  {
		 this.mapping = mapping;
		 this.template = template;
		 // Read before the context checks, so with no context or running params the template keeps
		 // its old full path and no key rule file is looked up.
		 reportPath = template.getReportTemplatePath();
		 if (serverContext == null || serverContext.getRunningParams() == null)
		 {
			return;
		 }

		 if (serverContext.getRunningParams() != null && serverContext.getRunningParams().isPathTranslateEnabled())
		 {
			reportPath = serverContext.getRepository().translatePath(reportPath);
		 }
		 if (!StringUtils.isEmpty(reportPath))
		 {
			// A non-empty path is resolved against the report home; an empty one stops processing
			// at the next check.
			reportPath = StorageGate.makePath(serverContext.getReportHome(), reportPath);
		 }
		 if (StringUtils.isEmpty(reportPath))
		 {
			return;
		 }

		 // Backslashes from Windows-style template paths are turned into forward slashes on Linux.
		 if (serverContext.isLinux())
		 {
			reportPath = StringUtils.replaceChars(reportPath, '\\', '/');
		 }
		 // The full path and the key rule file are settled before the history merge, which builds
		 // its file paths from reportPath.
		 template.setTemplateFullPath(reportPath);
		 this.findKeyRuleFile();

		 this.completeFromHistory(mapping, template);
	  }
	  catch (Exception ex)
	  {
		 // Every exception is logged, but only the first one in the process is reported, because
		 // errorReported is static.
		 logger.error(ex);
		 if (!errorReported)
		 {
			errorReported = true;
			serverContext.getDbWriteService().occurException("completeMappig", ex);
		 }
	  }
   }

   public String getKeyRuleFile()
   {
	  return this.keyRuleFile;
   }
   public void setKeyRuleFile(String value)
   {
	  this.keyRuleFile = value;
   }

   private void findKeyRuleFile()
   {

	  // keyRuleFile changes only when key-info.xml exists in the report directory; otherwise it
	  // keeps any value given through setKeyRuleFile.
	  String path = StorageGate.makePath(reportPath, "key-info.xml");
	  File file = new File(path);
	  if (file.exists())
	  {
		 try {
			 this.keyRuleFile = file.getCanonicalPath();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	  }
   }

   private IniReader loadIniReader(String iniPath, ServerContext server)
   {
	  IniReader ini = null;
	  // Readers are cached under CacheType.WordTemplate, keyed by the ini path.
	  Object __tempVar2 = server.getCacheManager().getCache(CacheType.WordTemplate, iniPath);
	  ini = (__tempVar2 instanceof IniReader) ? (IniReader)__tempVar2 : null;
	  if (ini != null)
	  {
		 return ini;
	  }

	  try
	  {
		 ini = new IniReader(iniPath);
		 server.getCacheManager().cache(CacheType.WordTemplate, iniPath, ini);
	  }
	  catch (IOException e)
	  {
		 // On a read failure, a reader built from an empty path is returned and not cached, so the
		 // next call tries the real file again; if that fallback also throws, null is returned.
		 e.printStackTrace();
		 try {
			 ini = new IniReader("");
		 } catch (IOException e1) {
			 e1.printStackTrace();
		 }
	  }
	  return ini;
   }

   private void saveMapping(DocumentMapping mapping, String mappingPath, boolean saveToFile)
   {
	  if (mapping != null)
	  {
		 //按映射文件路径缓存DocumentMapping
		 serverContext.getCacheManager().cache(CacheType.Mapping, mappingPath, mapping);

		 if (saveToFile)
		 {
			try
			{
			   // With no path given, the file name comes from the document type and version, e.g.
			   // a Summary mapping at version 16.2 is saved as reportPath/Summary.map.16.2.
			   if (StringUtils.isEmpty(mappingPath) && mapping != null)
			   {
				  String postfix = mapping.getVersion().toPlainString();
				  switch (template.getDocType())
				  {
					 case Summary:
						mappingPath = StorageGate.makePath(reportPath, "Summary.map." + postfix);
						break;
					 case Internal:
						mappingPath = StorageGate.makePath(reportPath, "Internal.map." + postfix);
						break;
					 default:
						mappingPath = StorageGate.makePath(reportPath, "Normal.map." + postfix);
						break;
				  }
			   }
			   mapping.save(mappingPath);
			}
			catch (java.io.IOException e)
			{
			   // A failed save is only printed; the mapping stays cached.
			   e.printStackTrace();
			}
		 }
	  }
   }


   /** 
	 加载DocumentMapping
	 
	 @param mappingPath DocumentMapping的路径
   */
   private DocumentMapping readMapping(String mappingPath)
   {
	  DocumentMapping mapping = null;
	  // A cache hit on the exact path skips every file check.
	  Object cache = serverContext.getCacheManager().getCache(CacheType.Mapping, mappingPath);
	  if (cache instanceof DocumentMapping)
	  {
		 mapping = (DocumentMapping)cache;
		 return mapping;
	  }

	  try
	  {
		 // versionValue is set by initPaths; if initPaths has not run it is null and this check is
		 // skipped, leaving only the existence test below.
		 if (!StringUtils.isEmpty(versionValue) && !mappingPath.endsWith(versionValue) && !new File(mappingPath).exists())
		 {
			//对于不是指定版本的其他版本的路径，且该路径的文件实际不存在，则不查找，例如*.map.15.5.1
			return null;
		 }

		 if (!new File(mappingPath).exists())
		 {
			return null;
		 }

		 // Parsed through an XdmDocument and cached under its path, so later reads of the same
		 // path reuse the object.
		 mapping = new DocumentMapping();
		 XdmDocument document = new XdmDocument();
		 document.load(mappingPath);
		 mapping.load(document);
		 serverContext.getCacheManager().cache(CacheType.Mapping, mappingPath, mapping);
		 return mapping;
	  }
	  catch (java.io.IOException e)
	  {
		 // IO failures are reported once per path, while data model errors below are reported
		 // every time.
		 if (!failedPaths.contains(mappingPath))
		 {
			failedPaths.add(mappingPath);
			e.printStackTrace();
			serverContext.getDbWriteService().occurException("TemplateHelper.getMapping", e);
		 }
	  }
	  catch (system.qizx.api.DataModelException e)
	  {
		 e.printStackTrace();
		 serverContext.getDbWriteService().occurException("TemplateHelper.getMapping", e);
	  }

	  return null;
   }

   private VersionTable loadHistory(String path)
   {
	  VersionTable history = null;
	  // A miss builds a VersionTable for the path and caches it under CacheType.WordTemplate, so
	  // later calls share the same table.
	  Object historyObj = serverContext.getCacheManager().getCache(CacheType.WordTemplate, path);
	  if (historyObj != null && historyObj instanceof VersionTable)
	  {
		 return (VersionTable)historyObj;
	  }
	  else
	  {
		 history = new VersionTable(path);
		 serverContext.getCacheManager().cache(CacheType.WordTemplate, path, history);
	  }
	  return history;
   }

   /**
    * Returns false only for a null source; an already visited source returns true without being
    * merged again.
    */
   private boolean mergeMapping(DocumentMapping dest, DocumentMapping source, boolean overrideSection)
   {
	  boolean success = false;
	  if (source == null)
	  {
		 return success;
	  }

	  if (visitedMapping.contains(source))
	  {
		 success = true;
		 return success;
	  }
	  visitedMapping.add(source);

	  // Only items already in dest are considered, matched by name; source items missing from dest
	  // are ignored.
	  for (IMapInfo mapInfo : dest.getMapItems())
	  {
		 IMapInfo sourceMap = source.getMapping(mapInfo.getName());
		 if (sourceMap == null)
		 {
			continue;
		 }

		 // For a section not yet extended with a table, an empty dest section receives clones of
		 // the source children, while a dest section with children is synced only when
		 // overrideSection is set.
		 if (mapInfo instanceof MapSection)
		 {
			//isExtended()表示目标的MapSection已经扩展了Table，此时不会用source的子节点覆盖
			MapSection section = (MapSection)((mapInfo instanceof MapSection) ? mapInfo : null);
			if (!section.isExtended())
			{
			   MapSection sourceMapSection = (MapSection)((sourceMap instanceof MapSection) ? sourceMap : null);
			   if (sourceMapSection != null && sourceMapSection.getChildren().size() > 0)
			   {
				  try
				  {
					 if (section.getChildren().size() == 0)
					 {
						for (IMapInfo child : sourceMapSection.getChildren())
						{
						   IMapInfo cloned = child.clone();
						   // Each clone is given dest as owner document and registered in dest's
						   // cache, so later lookups by name find it; null clones are skipped.
						   if (cloned != null)
						   {
							  cloned.setOwnerDocument(dest);
							  section.appendChild(cloned);
							  dest.cacheMap(cloned);
						   }
						}
						section.syncFrom(sourceMapSection, SyncType.Mapping, false);

					 }
					 else if (overrideSection)
					 {
						section.syncFrom(sourceMapSection, SyncType.AllSyncChildren, false);

					 }
				  }

				  catch (Exception e)
				  {
					 e.printStackTrace();
					 serverContext.getDbWriteService().occurException("completeMapping", e);
				  }

			   }
			   // Unextended sections stop here, so the override sync below applies only to
			   // extended sections.
			   continue;
			}

			if (overrideSection)
			{
			   MapSection sourceMapSection = null;
			   IMapInfo __tempVar8 = source.getMapping(mapInfo.getName());
			   sourceMapSection = (__tempVar8 instanceof MapSection) ? (MapSection)__tempVar8 : null;
			   if (sourceMapSection != null)
			   {
				  section.syncFrom(sourceMapSection, SyncType.AllSyncChildren, false);
			   }
			}

		 }
		 else if (overrideSection)
		 {
			MapInfo mapObj = (MapInfo)((mapInfo instanceof MapInfo) ? mapInfo : null);
			if (mapObj != null)
			{
			   mapObj.syncFrom(sourceMap, SyncType.AllSyncChildren, false);
			}
		 }
	  }

	  IConditionContainer targetContainer = dest;
	  IConditionContainer sourceContainer = source;
	  // Preconditions are matched by id: a match in dest is synced from the source, otherwise a
	  // clone is added. The map is not updated on add, so two source entries sharing a new id are
	  // both added.
	  Map<String, Precondition> preconditionMap = new HashMap<String, Precondition>();
	  if (targetContainer.getPreconditions() != null)
	  {
		 for (Precondition item : targetContainer.getPreconditions())
		 {
			preconditionMap.put(item.getId(), item);
		 }
	  }
	  if (sourceContainer.getPreconditions() != null)
	  {
		 for (Precondition item : sourceContainer.getPreconditions())
		 {
			Precondition imported = null;
			imported = preconditionMap.get(item.getId());
			if (imported != null)
			{
			   imported.syncFrom(item);
			}
			else
			{
			   Precondition p = item.clone();
			   targetContainer.addPrecondition(p);
			}
		 }
	  }

	  // The version update and the completed flag below act on this.mapping, not on dest.
	  updateVersionFrom(source);

	  this.mapping.setCompleted(true);
	  success = true;
	  return success;
   }

   /**
    * True only when both files exist and filePath was modified strictly later than source; equal
    * times give false, e.g. 1000 vs 900 gives true.
    */
   static boolean isSourceNewer(String filePath, String source)
   {
	  boolean b = false;
	  try
	  {
		 File f1 = new File(filePath);
		 File f2 = new File(source);
		 if (!f1.exists() || !f2.exists())
		 {
			return b;
		 }
		 b = (f1.lastModified() > f2.lastModified());
	  }
	  catch (Exception e)
	  {
		 logger.error(e);
	  }
	  return b;
   }

   private void syncWithIndex(DocumentMapping mapping, XmtTemplate template)
   {
	  // initPaths supplies targetMapPath and normalDocPath.
	  initPaths();
	  DocumentMapping index = null;
	  // A map file newer than the .docx is read directly; otherwise the .docx is reopened and a
	  // map file named after its version is written next to it.
	  if (isSourceNewer(targetMapPath, normalDocPath))
	  {
		 index = readMapping(targetMapPath);
	  }
	  else if (new File(normalDocPath).exists())
	  {
		 index = openMapping(normalDocPath);
		 saveMapping(index, null, true);
	  }

	  // Runs only when the index is newer: the version is raised first, then all content is
	  // synchronized and patch regions rewritten.
	  if (index != null && mapping.getVersion().compareTo(index.getVersion()) < 0)
	  {
		 updateVersionFrom(index);
		 MappingSynchronizer synchronizer = new MappingSynchronizer(mapping);
		 synchronizer.synchronize(index, SyncType.All, false);
		 patchRegions(mapping, index);
	  }
   }

   /** 
	 把当前mapping的版本号更新为source的版本号。
	 如果有章的版本低于source中对应章的版本（且该章在文档中存在、未被忽略），则不更新版本号。
   */
   private void updateVersionFrom(DocumentMapping source)
   {
	  if (source == null || mapping == null)
	  {
		 return;
	  }

	  {
		 // Never lowers the version; an equal version also returns.
		 if (mapping.getVersion().compareTo(source.getVersion()) >= 0)
		 {
			return;
		 }

		 //遍历每一章，只要有一章的版本低于source且未被忽略，则不更新
		 for (IMapInfo item : mapping.getMapItems())
		 {
			if (!(item instanceof MapSection))
			{
			   continue;
			}

			MapSection section = (MapSection)item;
			MapSection sourceSection = null;
			IMapInfo __tempVar9 = source.getMapping(item.getName());
			sourceSection = (__tempVar9 instanceof MapSection) ? (MapSection)__tempVar9 : null;
			if (sourceSection == null)
			{
			   continue;
			}

			// A section blocks the update when it is older than the source section, is present in
			// the active document (or there is none), and the source version text is not found as
			// a substring of its ignore list.
			if (section.getVersion().compareTo(sourceSection.getVersion()) < 0
			&& (activeDocument == null || activeDocument.getContentControlFromName(item.getName()) != null) && (section.getIgnoreVersions() == null || !section.getIgnoreVersions().contains(sourceSection.getVersionAsString())))
			{
			   return;
			}
		 }
		 mapping.setVersion(source.getVersion());
	  }
   }

   private void patchRegions(DocumentMapping lowVersion, DocumentMapping currentVersion)
   {
	  // Walks every mapping of the newer version, handling only extend regions whose row model is
	  // marked as a patch.
	  java.util.Iterator<IMapInfo> __enumerator10 = currentVersion.getAllMapping().values().iterator();
	  IMapInfo item;
	  while (__enumerator10.hasNext())
	  {
		  item = __enumerator10.next();
		 if (!(item instanceof IExtendRegion))
		 {
			continue;
		 }

		 IExtendRegion region = (IExtendRegion)item;
		 RowModel model = region.getRowModel();
		 if (model == null || !model.isPatch())
		 {
			continue;
		 }

		 // The newer region's label and location concepts become the targets for tuples of the
		 // same-named region in the older mapping.
		 String label = model.LabelConcept;
		 String value = model.LocationConcept;

		 //把mapping中labelConcept和valueConcept，使用Region的labelConcept或valueConcept替换！
		 try
		 {
			IMapInfo info = lowVersion.getMapping(region.getName());
			IExtendRegion lowRegion = (IExtendRegion)((info instanceof IExtendRegion) ? info : null);
			if (lowRegion != null)
			{
			   patchTuples(lowRegion, label, value);
			}
		 }
		 catch (Exception e)
		 {
			// A failure on one region is printed and the loop moves on to the next.
			e.printStackTrace();
		 }
	  }
   }

   private String stripPrefix(String concept)
   {
	  // Returns the text after the first colon, e.g. "ns:Revenue" gives "Revenue" and "a:b:c"
	  // gives "b:c"; an empty string or one with no colon gives null.
	  if (StringUtils.isEmpty(concept))
	  {
		 return null;
	  }

	  String localName = null;
	  int index = concept.indexOf(':');
	  if (index == -1)
	  {
		 return null;
	  }
	  localName = concept.substring(index + 1);
	  return localName;
   }

   private void patchTuples(IExtendRegion region, String itemLabelConcept, String itemValueConcept)
   {
	  String labelName = this.stripPrefix(itemLabelConcept);
	  String valueName = this.stripPrefix(itemValueConcept);
	  java.util.Iterator<IMapInfo> __enumerator11 = region.getChildren().iterator();
	  IMapInfo tuple;
	  while (__enumerator11.hasNext())
	  {
		  tuple = __enumerator11.next();
		 if (!(tuple instanceof MapTuple))
		 {
			continue;
		 }
		 MapTuple mapTuple = (MapTuple)tuple;
		 // Only tuples of xtype "item" with no concept of their own are patched.
		 if (!"item".equals(mapTuple.getXtype()) || !StringUtils.isEmpty(mapTuple.getConcept()))
		 {
			continue;
		 }

		 java.util.Iterator<IMapInfo> __enumerator12 = tuple.getChildren().iterator();
		 IMapInfo mapInfo;
		 while (__enumerator12.hasNext())
		 {
			  mapInfo = __enumerator12.next();
			 if (!(mapInfo instanceof MapItemType))
			 {
				continue;
			 }
			 MapItemType item = (MapItemType)mapInfo;

			 // Items carrying an extend concept are left as they are.
			 if (item.getExtendConcept() != null)
			 {
				continue;
			 }

			 //mapping中的概念为空，或已经是目标概念，不做修补计算
			 if (StringUtils.isEmpty(item.getConcept()) || StringUtils.equals(item.getConcept(), itemLabelConcept) || StringUtils.equals(item.getConcept(), itemValueConcept))
			 {
				continue;
			 }

			 // The label concept is checked first, so when both local names match, the label
			 // concept wins; e.g. label "new:Name" turns item concept "old:Name" into "new:Name".
			 if (StringUtils.equals(stripPrefix(item.getConcept()), labelName))
			 {
				item.setConcept(itemLabelConcept); //如果概念相连，修改概念
			 }
			 else if (StringUtils.equals(stripPrefix(item.getConcept()), valueName))
			 {
				item.setConcept(itemValueConcept);
			 }
		 }
	  }
   }

   /**
	 根据mapping.his中记录的版本，获取和合并mapping文件
   */
   private void completeFromHistory(DocumentMapping mapping, XmtTemplate template) throws system.qizx.api.DataModelException, IOException
   {
	  if (template == null)
	  {
		 return;
	  }

	  // A non-optimized mapping is marked completed and synced only against the .docx and
	  // index.ini, without the history file.
	  if (!mapping.isOptimized())
	  {
		 //optimized==false，虽然不是优化版本，但是也需要synchornize
		 mapping.setCompleted(true);
		 syncWithIndex(mapping, template);
		 return;
	  }
	  if (mapping.isOptimized() == false || template == null)
	  {
		 return;
	  }
	  initPaths();
	  String historyPath = StorageGate.makePath(reportPath, "mapping.his");
	  history = loadHistory(historyPath);
	  String type = template.getDocType().toString();
	  // Versions recorded in mapping.his for this document type; when there are none, the
	  // index.ini path is used instead.
	  BigDecimal[] versions = history.getVersions(type);
	  if (versions == null || versions.length == 0)
	  {
		 completeFromIndex(mapping, template);
		 return;
	  }
	  List<BigDecimal> versionList = new ArrayList<BigDecimal>(Arrays.asList(versions));

	  //判断history文件中的版本，是否在mapping文件中都存在
	  //因为mapping文件一旦生成后，是独立的，与history文件脱钩。所以两者需要校验！
	  for (int k = versionList.size() - 2; k > -1; k--)
	  {
		 String filePath = null;
		 String version = versionList.get(k).toPlainString();
		 switch (template.getDocType())
		 {
			case Summary:
			   filePath = StorageGate.makePath(reportPath, "Summary.map." + version);
			   break;
			case Internal:
			   filePath = StorageGate.makePath(reportPath, "Internal.map." + version);
			   break;
			default:
			   filePath = StorageGate.makePath(reportPath, "Normal.map." + version);
			   break;
		 }
		 File f = new File(filePath);
		 if (!f.exists())
		 {
			versionList.remove(k);
		 }
	  }
	  versions = versionList.toArray(new BigDecimal[versionList.size()]);

	  //按照历史简单规则版本同步
	  //如果只有一个版本，则直接更新
	  syncToVersion(mapping, template, versions[0], true); //首先把版本修正一下，可能章版本有变化了

	  // With two versions, the second is synced and applied; with one, the history rules are
	  // applied at versions[0].
	  if (versions.length == 1)
	  {
		 applyHistoryVersion(mapping, versions[0], history.getSection(type));
		 return;
	  }
	  else if (versions.length == 2)
	  {
		 syncToVersion(mapping, template, versions[1], true);
		 applyHistoryVersion(mapping, versions[1], history.getSection(type));
		 return;
	  }

	  //收集版本号不为0的章
	  List<MapSection> sectionList = new ArrayList<MapSection>();
	  for (IMapInfo info : mapping.getMapItems())
	  {
		 if (info instanceof MapSection)
		 {
			MapSection section = (MapSection)info;
			if (!BigDecimal.ZERO.equals(section.getVersion()))
			{
			   sectionList.add(section);
			}
		 }
	  }

	  //根据history文件中每个MapSection设定的版本，和当前mapping中MapSection的版本号，推导出
	  //需要更新的版本号
	  VersionTable.VersionSection historySection = history.getSection(type);
	  List<BigDecimal> needUpdateVersions = new ArrayList<BigDecimal>();
	  // The last history entry is the main version and is always synced.
	  BigDecimal mainVersion = versions[versions.length - 1];

	  needUpdateVersions.add(mainVersion); //最大版本一定要实施

	  // Sections that history covers at the main version need no intermediate step.
	  for (int i = sectionList.size() - 1; i > -1; i--)
	  {
		 MapSection item = sectionList.get(i);
		 if (historySection.hasRule(item.getName(), item.getVersion(), mainVersion))
		 {
			sectionList.remove(i);
		 }
	  }
	  if (sectionList.size() > 0)
	  {
		 // Index 0 is excluded because it was synced above. Matching versions are inserted at the
		 // front, e.g. with [1.0,1.1,1.2,2.0], where section A has a rule at 2.0 and section B one
		 // at 1.1, the list becomes [1.1,2.0].
		 for (int i = versions.length - 2; i > 0; i--)
		 {
			BigDecimal vo = versions[i];
			boolean added = false;
			for (int j = sectionList.size() - 1; j > -1; j--)
			{
			   MapSection item = sectionList.get(j);
			   if (historySection.hasRule(item.getName(), item.getVersion(), vo))
			   {
				  sectionList.remove(j);
				  added = true;
			   }
			}
			if (added)
			{
			   needUpdateVersions.add(0, vo);
			}
			if (sectionList.size() == 0)
			{
			   break;
			}
		 }
	  }
	  // Each version is merged in list order, and history rules are applied only after the last
	  // one.
	  int updateCount = needUpdateVersions.size();
	  for (int i = 0; i < updateCount; i++)
	  {
		 BigDecimal vo = needUpdateVersions.get(i);
		 boolean isMain = (i == updateCount - 1); //最后一个版本为主版本！
		 syncToVersion(mapping, template, vo, true);
		 if (isMain)
		 {
			applyHistoryVersion(mapping, vo, history.getSection(type));
		 }
	  }
   }

   private boolean syncToVersion(DocumentMapping mapping, XmtTemplate template, BigDecimal version, boolean flag)
   {
	  String word = null;
	  String mapFile = null;
	  // toString is used here, while the other file-name builders use toPlainString.
	  String stringValue = version.toString();
	  switch (template.getDocType())
	  {
		 case Summary:
			word = StorageGate.makePath(reportPath, "Summary.docx");
			mapFile = StorageGate.makePath(reportPath, "Summary.map." + stringValue);
			break;
		 case Internal:
			word = StorageGate.makePath(reportPath, "Internal.docx");
			mapFile = StorageGate.makePath(reportPath, "Internal.map." + stringValue);
			break;
		 default:
			word = StorageGate.makePath(reportPath, "Normal.docx");
			mapFile = StorageGate.makePath(reportPath, "Normal.map." + stringValue);
			break;
	  }

	  DocumentMapping mapInfo = null;
	  // Only the index.ini version may be taken from the .docx: its map file is used when newer
	  // than the .docx, otherwise the .docx is reopened and discarded if its version differs.
	  if (version.equals(this.getNormalVersion()))
	  {
		 if (isSourceNewer(mapFile, word))
		 {
			mapInfo = readMapping(mapFile);
			if (mapInfo != null)
			{
			   mapInfo.setName(mapFile);
			}
		 }
		 else
		 {
			mapInfo = openMapping(word);
			if (mapInfo != null && !mapInfo.getVersion().equals(version))
			{
			   mapInfo = null;
			}
		 }
	  }
	  else
	  {
		 // Other versions are read only from their map files.
		 mapInfo = readMapping(mapFile);
	  }
	  if (mapInfo == null)
	  {
		 return false;
	  }
	  // Patch regions are rewritten only after a merge that reports success.
	  if (mergeMapping(mapping, mapInfo, flag))
	  {
		 patchRegions(mapping, mapInfo);
	  }
	  return false;
   }


   private VersionTable history;
   /**
    * A non-null indexIni marks that initPaths has already run.
    */
   private IniReader indexIni;

   /**
    * For a mapping at version 15.3, currentVersion is "15.3" and currentVersionText is "15", since
    * intValue truncates.
    */
   private String currentVersion, currentVersionText;
   private String normalDocPath;

   /**
    * A bare file-name prefix such as "Normal.map.15", used to scan the report directory;
    * mapPathPrefix holds the full directory path.
    */
   private String currentMapPrefix;
   private String mapPathPrefix;
   private String versionKey;
   private String versionValue;
   private String currentMapPath;
   private String targetMapPath;
   private BigDecimal targetVersion = BigDecimal.ZERO;

   /**
	* 根据文档类型计算docx和mapping文件的路径，并从index.ini读取目标版本号（只执行一次）
	*/
   private void initPaths()
   {
	  // Runs once per instance; later calls reuse the fields even if the mapping's version has
	  // since changed.
	  if (indexIni != null)
	  {
		 return;
	  }
	  versionKey = "mapVersion";
	  currentVersion = mapping.getVersion().toString();
	  currentVersionText = Integer.toString(mapping.getVersion().intValue());

	  normalDocPath = StorageGate.makePath(reportPath, "Normal.docx");
	  currentMapPath = StorageGate.makePath(reportPath, "Normal.map." + currentVersion);
	  mapPathPrefix = StorageGate.makePath(reportPath, "Normal.map.");
	  currentMapPrefix = "Normal.map." + currentVersionText;
	  // Document types other than Summary and Internal keep the Normal defaults set above.
	  switch (template.getDocType())
	  {
		 case Summary:
			normalDocPath = StorageGate.makePath(reportPath, "Summary.docx");
			currentMapPath = StorageGate.makePath(reportPath, "Summary.map." + currentVersion);

			versionKey = "summaryMapVersion";
			currentMapPrefix = "Summary.map." + currentVersionText;
			mapPathPrefix = StorageGate.makePath(reportPath, "Summary.map.");
			break;
		 case Internal:
			normalDocPath = StorageGate.makePath(reportPath, "Internal.docx");
			currentMapPath = StorageGate.makePath(reportPath, "Internal.map." + currentVersion);

			versionKey = "internalMapVersion";
			mapPathPrefix = StorageGate.makePath(reportPath, "Internal.map.");
			currentMapPrefix = "Internal.map." + currentVersionText;
			break;
	  }

	  indexIni = loadIniReader(StorageGate.makePath(reportPath, "index.ini"), serverContext);
	  // The version is read from the "common" section under a key chosen by document type.
	  versionValue = indexIni.getValue("common", versionKey);
	  targetVersion = BigDecimal.ZERO;
	  if (!StringUtils.isEmpty(versionValue))
	  {
		 // An unparseable value leaves targetVersion at zero and normalVersion unset.
		 targetVersion = Decimal.parse(versionValue);
		 if (targetVersion == null)
		 {
			targetVersion = BigDecimal.ZERO;
		 }
		 else
		 {
			this.normalVersion = targetVersion;
		 }
	  }
	  // Built from the raw ini text, so "15.50" stays "15.50" rather than being normalized.
	  targetMapPath = StorageGate.makePath(reportPath, "Normal.map." + versionValue);
	  switch (template.getDocType())
	  {
		 case Summary:
			targetMapPath = StorageGate.makePath(reportPath, "Summary.map." + versionValue);
			break;
		 case Internal:
			targetMapPath = StorageGate.makePath(reportPath, "Internal.map." + versionValue);
			break;
	  }
   }

   /** 
	 根据docx和index.ini文件，获取和合并mapping文件
   */
   private void completeFromIndex(DocumentMapping mapping, XmtTemplate template) throws IOException, DataModelException
   {
	  // Non-optimized mappings only sync with the .docx, as in the history path.
	  if (!mapping.isOptimized())
	  {
		 syncWithIndex(mapping, template);
		 return;
	  }
	  initPaths();
	  DocumentMapping currentMap = null;
	  DocumentMapping targetMap = null;
	  // When the current version matches index.ini, the current and target maps are the same
	  // object, taken from the map file if it is newer than the .docx, otherwise from the reopened
	  // and re-saved .docx.
	  if (StringUtils.equals(currentVersion, versionValue))
	  {
		 if (isSourceNewer(currentMapPath, normalDocPath))
		 {
			targetMap = currentMap = readMapping(currentMapPath);
		 }
		 else
		 {
			targetMap = openMapping(normalDocPath);
			saveMapping(targetMap, null, true);
			currentMap = targetMap;
		 }
	  }
	  else if (new File(currentMapPath).exists())
	  {
		 currentMap = readMapping(currentMapPath);
	  }

	  DocumentMapping baseMap = null;

	  //在报告目录中查找当前主版本下小版本号最大的mapping文件
	  String systemMapping = null;
	  int maxMinor = 0;
	  File reportDir = new File(reportPath);
	  if (reportDir.exists())
	  {
		 MutableInteger minor = new MutableInteger();
		 for (File file : reportDir.listFiles())
		 {
			String name = file.getName();
			if (!name.startsWith(currentMapPrefix))
			{
			   continue;
			}
			if (Int32.tryParse(name.substring(name.lastIndexOf('.') + 1), minor))
			{
			   if (minor.intValue() > maxMinor)
			   {
				  maxMinor = minor.intValue();
				  systemMapping = name;
			   }
			}
		 }
	  }
	  // With a mapping at 15.3 and maxMinor 10 this parses "15.10"; compareTo ignores scale when
	  // matching versions.
	  BigDecimal systemVersion = Decimal.parse(mapping.getVersion().intValue() + "." + maxMinor);
	  //1.版本差异
	  if (targetMap != null && targetMap.getVersion().compareTo(systemVersion) == 0)
	  {
		 baseMap = targetMap;
	  }
	  else if (!StringUtils.isEmpty(systemMapping) && mapping.getVersion().compareTo(systemVersion) != 0)
	  {
		 XdmDocument systemDoc = new XdmDocument();
		 systemDoc.load(StorageGate.makePath(reportPath, systemMapping));
		 baseMap = new DocumentMapping();
		 baseMap.load(systemDoc);
	  }

	  // The current map is merged with override so its section content replaces the existing
	  // content.
	  if (currentMap != null)
	  {
		 mergeMapping(mapping, currentMap, true);
	  }

	  // Moves up only when the mapping is older than a nonzero target, no base map is already at
	  // that target, and any target map differs from both the current and base maps.
	  if (mapping.getVersion().compareTo(targetVersion) < 0 && targetVersion.compareTo(BigDecimal.ZERO) != 0 && ((baseMap == null || targetVersion.compareTo(baseMap.getVersion()) != 0) && (targetMap == null || (targetMap != currentMap && targetMap != baseMap))))
	  {
		 if (targetMap == null)
		 {
			// Tries the versioned map file first; failing that, the .docx is reopened without
			// writing a map file.
			String mapFile = mapPathPrefix + targetVersion.toString();
			if (new File(mapFile).exists())
			{
			   targetMap = readMapping(mapFile);
			}
			else
			{
			   //map文件不存在时，重新加载docx文件，不保存map文件
			   targetMap = openMapping(normalDocPath);
			}
		 }
		 if (targetMap != null)
		 {
			// A merge without override, then a full synchronization, after which the version is
			// forced to the target.
			mergeMapping(mapping, targetMap, false);
			MappingSynchronizer synchronizer = new MappingSynchronizer(mapping);
			synchronizer.synchronize(targetMap, SyncType.All, true);
			mapping.setVersion(targetVersion);
		 }
	  }
   }

   private void applyHistoryVersion(DocumentMapping indexMap, BigDecimal targetVersion, VersionTable.VersionSection section)
   {
	  try
	  {
		 if (indexMap == null || targetVersion == null || section == null)
		 {
			return;
		 }
		 // Never lowers the version; an equal version also returns.
		 if (indexMap.getVersion().compareTo(targetVersion) >= 0)
		 {
			return;
		 }

		 BigDecimal before = indexMap.getVersion();
		 // Every rule under every label must pass. A rule passes when it lists the target version
		 // and the section sits at rule.value, when the section's ignore list matches it, or when
		 // the label is missing from the active document.
		 for (VersionTable.VersionRule[] rules : section.getRules().values())
		 {
			for (VersionTable.VersionRule rule : rules)
			{
			   IMapInfo info = indexMap.getMapping(rule.label);
			   MapSection ms = (MapSection)((info instanceof MapSection) ? info : null);
			   String ignoreVersions = (ms != null) ? ms.getIgnoreVersions() : "";
			   if ((ArrayUtils.contains(rule.values, targetVersion) && ms != null && ms.getVersion().compareTo(rule.value) == 0) || ignoreVersions != null && rule.matches(ignoreVersions) || (activeDocument != null && activeDocument.getContentControlFromName(rule.label) == null))
			   {
			   }
			   else
			   {
				  // The first failing rule is logged and the method returns with the version
				  // unchanged.
				  logger.error("通过比较mapping.his " + rule.label + "@" + (ms != null ? ms.getVersion() : "") + "当前Word和模板的版本不一致。");
				  return;
			   }
			}
		 }
		 indexMap.setVersion(targetVersion);
	  }

	  catch (Exception ex)
	  {
		 // On an exception the version stays unchanged, since setVersion is the last step.
		 ex.printStackTrace();
	  }
   }


}
