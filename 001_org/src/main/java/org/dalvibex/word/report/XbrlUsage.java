/*
 * Bit flags that say what an XBRL run does: validate, skip validation, export, two-phase
 * validation or iXBRL export. The combined constants are ORs of the base values; Validate2Phase,
 * for example, is 9.
 */
package org.dalvibex.word.report;

public enum XbrlUsage {

  None(0),
  /**
   * 校验。
   */
  Validate(1),
  /**
   * 不校验, 不产生验证报告.
   */
  NotValidate(2),
  /**
   * 只有导出.
   */
  Export(4),
  /**
   * 待有效性检查。
   */
  Validate2Phase(8 | Validate.value()),
  /**
   * 静默导出，不输出校验消息。
   */
  ExportSilence(Export.value() | NotValidate.value()),
  /**
   * 导出的同时执行校验。
   */
  ExportValidate(Export.value() | Validate.value()),
    
  /**
   * 同时导出ixbrl文件。
   */
  ExportIXBRL(16),

  /**
   * 同时导出ixbrl文件并同时执行校验。
   */
  ExportIXBRLValidate(ExportIXBRL.value() | Validate.value());

  private int _value;

  public int value() {
    return _value;
  }

  public boolean contains(XbrlUsage usage) {
    // True when every bit of usage is set here. ExportValidate (5) contains Validate (1) and
    // Export (4), and every value contains None (0).
    if ((this.value() & usage.value()) == usage.value()) {
      return true;
    }
    return false;
  }

  XbrlUsage(int v) {
    this._value = v;
  }
}
