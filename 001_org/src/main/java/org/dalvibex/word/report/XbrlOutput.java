/*
 * Pairs an XBRL instance with the storage it is written to; a plain holder with getters and
 * setters and no logic.
 */
package org.dalvibex.word.report;

import net.gbicc.xbrl.core.XbrlInstance;

public class XbrlOutput {

  private XbrlStorage storage;
  private XbrlInstance instance;

  public XbrlStorage getStorage() {
    return storage;
  }

  public void setStorage(XbrlStorage storage) {
    this.storage = storage;
  }

  public XbrlInstance getInstance() {
    return instance;
  }

  public void setInstance(XbrlInstance instance) {
    this.instance = instance;
  }
}
