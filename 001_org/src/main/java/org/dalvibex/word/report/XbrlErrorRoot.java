/*
 * Root node of a validation error tree. A ValidateResult supplies the totals, the show flag and
 * the stop message. Each appended error goes into an XbrlErrorFolder child, grouped by level when
 * levelGroup is set and by catalog otherwise. The root also holds a map of error pages and a map
 * of intermediate results collected during processing. fromJson parses the tree with Jackson, then
 * passes the root and its result to rebuildResult.
 */
package org.dalvibex.word.report;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.dalvibex.word.utils.JSonHelper;

import system.io.IOHelper;

public class XbrlErrorRoot extends XbrlError {

  /**
   * Package-private and read on every call, so all totals, messages and the show flag follow
   * whatever result is set here.
   */
  ValidateResult result;
  private Map<String, Set<String>> errorPages;
  private boolean levelGroup;
  private Map<String, Object> processResults;

  /**
   * The no-argument form starts with an empty result; this is the constructor a parse into
   * XbrlErrorRoot.class can use.
   */
  public XbrlErrorRoot() {
    this.result = new ValidateResult();
  }

  public XbrlErrorRoot(ValidateResult vResult) {
    this.result = vResult;
  }

  public Map<String, Set<String>> getErrorPages() {
    return errorPages;
  }

  public void setErrorPages(Map<String, Set<String>> errorPages) {
    this.errorPages = errorPages;
  }

  /**
   * Reads the result on every call, so the counts follow later changes to it; the error count
   * of the result already holds the fatal errors.
   */
  public class Total {
    public int getErrorCount() {
      return result.errorCount;
    }

    public int getWarningCount() {
      return result.warningCount;
    }
    public int getInfoCount() {
      return result.noteCount;
    }
  }

  /**
   * A new Total is returned each time, but every instance reads the same shared result.
   */
  public Total getTotal() {
    return new Total();
  }

  @Override
  public String getType() {
    return "root";
  }

  /**
   * 是否按错误级别分组，如果否，则按分类分组。
   */
  public boolean isLevelGroup() {
    return levelGroup;
  }

  /**
   * The Error, Warning and Note folders are created up front only when there are no children yet,
   * which fixes their order. If children already exist, nothing is added, and folders for other
   * levels are created later as errors arrive.
   */
  public void setLevelGroup(boolean levelGroup) {
    this.levelGroup = levelGroup;
    if (this.levelGroup && this.getChildren().size() == 0) {
      XbrlErrorFolder level6 = new XbrlErrorFolder();
      level6.setLevel(MsgLevel.Error);
      this.getChildren().add(level6);

      XbrlErrorFolder level4 = new XbrlErrorFolder();
      level4.setLevel(MsgLevel.Warning);
      this.getChildren().add(level4);

      XbrlErrorFolder level3 = new XbrlErrorFolder();
      level3.setLevel(MsgLevel.Note);
      this.getChildren().add(level3);
    }
  }

  @Override
  public void appendChild(XbrlError error) {
    // Level grouping matches folders by enum identity. A folder created here also gets its catalog
    // set to the level name, while the folders made in setLevelGroup have no catalog.
    if (levelGroup) {
      XbrlErrorFolder folder = null;
      MsgLevel level = error.getLevel();
      for (XbrlError item : this.getChildren()) {
        XbrlErrorFolder f = (item instanceof XbrlErrorFolder) ? (XbrlErrorFolder) item : null;
        if (f != null && level == f.getLevel()) {
          folder = f;
          break;
        }
      }
      if (folder == null) {
        folder = new XbrlErrorFolder();
        folder.setLevel(level);
        folder.setCatalog(level.toString());
        // The show flag is copied only when the folder is created, so later changes to the result
        // do not reach it.
        folder.isShow = this.isShow();
        this.getChildren().add(folder);
      }
      folder.appendChild(error);
    } else {
      XbrlErrorFolder folder = null;
      String catalog = error.getCatalog();
      for (XbrlError item : this.getChildren()) {
        XbrlErrorFolder f = (item instanceof XbrlErrorFolder) ? (XbrlErrorFolder) item : null;
        // StringUtils.equals treats two nulls as equal, so all errors without a catalog share one
        // folder.
        if (f != null && StringUtils.equals(f.getCatalog(), catalog)) {
          folder = f;
          break;
        }
      }
      if (folder == null) {
        folder = new XbrlErrorFolder();
        folder.setCatalog(catalog);
        folder.isShow = this.isShow();
        this.getChildren().add(folder);
      }
      folder.appendChild(error);
    }
  }

  @Override
  public void removeChild(XbrlError error) {
    // The folder is matched by catalog only, in both grouping modes.
    String catalog = error.getCatalog();
    XbrlErrorFolder folder = null;
    // Scans from the end, so removing index i leaves the rest of the scan intact. The last
    // matching folder is the one used, and the method returns after the first match. A folder left
    // with no children is removed from the root.
    for (int i = this.getChildren().size() - 1; i > -1;i--) {
      XbrlError item = this.getChildren().get(i);
      XbrlErrorFolder f = (item instanceof XbrlErrorFolder) ? (XbrlErrorFolder) item : null;
      if (f != null && StringUtils.equals(f.getCatalog(), catalog)) {
        folder = f;
        folder.removeChild(error);
        if (folder.getChildren() == null || folder.getChildren().size() == 0) {
          this.getChildren().remove(i);
        }
        return;
      }
    }
  }

  @JsonIgnore
  public boolean isShow() {
    return result.isShow();
  }

  @Override
  @JsonIgnore
  public String getDescription() {
    return result.getTotalMessage();
  }

  @JsonProperty("description")
  public String getTotalMessage() {
    // A non-empty stop message wins. Otherwise counts of 2, 1 and 0 give "发现：2个错误，1个警告，0个提示信息。"
    if (!StringUtils.isEmpty(result.getStopMessage())) {
      return result.getStopMessage();
    }
    StringBuilder sb = new StringBuilder("发现：");
    sb.append(result.errorCount).append("个错误，").append(result.warningCount).append("个警告，")
        .append(result.noteCount).append("个提示信息。");
    return sb.toString();
  }

  public static void main(String[] args) {
    // Reads one fixed local file, parses it and prints the tree; it does nothing if the file is
    // absent.
    File file = new File("D:\\usr\\files\\xbrl\\report\\data\\600816\\1112\\html\\xbrl_validate.json");
    if (file.exists()) {
      String json = IOHelper.readAllUtf8(file.getAbsolutePath());
      XbrlErrorRoot error = (XbrlErrorRoot) JSonHelper.parseWithJackson(json, XbrlErrorRoot.class);
      System.out.println(error.toString());
    }
  }

  /**
   * 获取处理过程中产生的各种中间结果.
   */
  public Map<String, Object> getProcessResults() {
    return processResults;
  }

  /**
   * 增加一个处理结果.
   */
  public void addProcessResult(String tag, Object data) {
    // The map is created on first use even when the tag is null. Null tags are dropped, and a
    // repeated tag replaces the earlier data.
    if (processResults == null) {
      processResults = new HashMap<>();
    }
    if (tag != null) {
      processResults.put(tag, data);
    }
  }

  public void setProcessResults(Map<String, Object> processResults) {
    this.processResults = processResults;
  }

  public static XbrlErrorRoot fromJson(String json) {
    XbrlErrorRoot er = (XbrlErrorRoot) JSonHelper.parseWithJackson(json, XbrlErrorRoot.class);
    // Called right after parsing so that the result is rebuilt from the parsed tree.
    er.rebuildResult(er, er.result);
    return er;
  }
}
