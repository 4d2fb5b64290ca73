/*
 * Callback interface notified before and after an instance build, each time receiving the builder.
 */
package org.dalvibex.word.report;

public interface XbrlBuildListener {
  void beforeBuild(IBuilder builder);
  void afterBuild(IBuilder builder);
}
