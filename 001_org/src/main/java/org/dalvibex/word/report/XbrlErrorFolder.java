/*
 * Groups child XbrlError entries under one folder node and turns the levels of its children into a
 * short Chinese summary. A folder with no level, or with the Debug level, is a category folder:
 * its description is the translated catalog title plus a count summary, built once and then
 * cached. A folder with any other level counts its children by level on every call and reports
 * only the count for its own level. The "cat" JSON property reads and writes the inherited
 * catalog.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class XbrlErrorFolder extends XbrlError {

  @JsonIgnore
  public boolean isShow;

  private String summary;

  @Override
  public String getType() {
    return "foler";
  }

  private String translateCatalog() {
    return getCatalogTitle(getCatalog());
  }

  @JsonProperty("cat")
  public String getCategory() {
    return super.getCatalog();
  }

  public void setCategory(String value) {
    super.setCatalog(value);
  }

  private String buildSummary() {
    // Category-folder branch, taken when the folder has no level or has the Debug level.
    if (getLevel() == null || getLevel() == MsgLevel.Debug) {
      // The summary is built once and kept, so children added after the first call do not change
      // it.
      if (StringUtils.isEmpty(summary)) {
        int error = 0;
        int warning = 0;
        int note = 0;
        for (XbrlError child : this.getChildren()) {
          switch (child.getLevel()) {
            case Fatal:
            case Error:
              error++;
              break;
            // In this branch OK is counted as a note; in the level branch below, OK falls into the
            // other count.
            case OK:
            case Note:
              note++;
              break;
            case Warning:
              warning++;
              break;
            default:
              break;
          }
        }
        String cat = translateCatalog();
        // Some catalog titles get their own wording: "空白表段" shows the total count, with "以上" added
        // from 10 on, so 12 children give "12个以上".
        if ("空白表段".equals(cat)) {
          int sum = error + warning + note;
          summary = sum + "个";
          if (sum >= 10) {
            summary += "以上";
          }
        } else if ("数据核对".equals(cat)) {
          int sum = error + warning + note;
          summary = sum + "处数据不一致";
          // From 20 on the count is dropped, so 25 mismatches give "多处数据不一致" instead of
          // "25处数据不一致".
          if (sum >= 20) {
            summary = "多处数据不一致";
          }
        } else {
          summary = error + "个错误，" + warning + "个警告，" + note + "个提示信息。";
        }
      }
      return summary;
    } else {
      // Level-folder branch: nothing is cached here, so the counts are rebuilt on every call.
      int error = 0;
      int warning = 0;
      int note = 0;
      int other = 0;
      for (XbrlError child : this.getChildren()) {
        switch (child.getLevel()) {
          case Fatal:
          case Error:
            error++;
            break;
          case Note:
            note++;
            break;
          case Warning:
            warning++;
            break;
          default:
            other++;
            break;
        }
      }
      StringBuilder sb = new StringBuilder();
      // Only the count that matches the folder's own level is shown, so a Warning folder with 3
      // warning children gives "警告3条".
      switch (getLevel()) {
        case Note:
          sb.append("提示信息").append(note).append("条");
          break;
        case Warning:
          sb.append("警告").append(warning).append("条");
          break;
        case Error:
        case Fatal:
          sb.append("错误").append(error).append("条");
          break;
        default:
          sb.append("其他").append(other).append("条");
          break;
      }
      return sb.toString();
    }
  }

  @Override
  public String getDescription() {
    // Level folders show only the count; category folders put the catalog title in front of the
    // summary.
    if (getLevel() != null && getLevel() != MsgLevel.Debug) {
      return buildSummary();
    } else {
      return translateCatalog() + "： " + buildSummary();
    }
  }
}
