/*
 * Callback that a conformance run uses to post text messages and to ask for its view to be
 * refreshed.
 */
package org.dalvibex.word.conformance.api;

/**
 * 一致性测试控制台。
 */
public interface ConformanceConsole {
  void message(String message);

  void updateView();
}
