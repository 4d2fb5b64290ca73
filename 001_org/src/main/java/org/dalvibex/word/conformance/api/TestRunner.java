/*
 * Runs one conformance variation and gathers its results in a VariationOutput. test sends .docx
 * entries down one of two Word conversion paths, taking the iXBRL export path when the entry's
 * XBRL file is an IDocxFile. Other entries are loaded through XbrlLoader with the output as
 * message handler, and formula processing then runs on each instance found. The executor, console
 * and default assertion-message flag are read by test, so they are set through the setters
 * beforehand. A non-null executor turns on the parallel option and is passed to the loader and the
 * formula processor.
 */
package org.dalvibex.word.conformance.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import net.gbicc.xbrl.core.IXbrlDocument;
import net.gbicc.xbrl.core.MsgLevel;
import net.gbicc.xbrl.core.XbrlContentType;
import net.gbicc.xbrl.core.XbrlDocument;
import net.gbicc.xbrl.core.XbrlEnviroment;
import net.gbicc.xbrl.core.XbrlInstance;
import net.gbicc.xbrl.core.XbrlLoader;
import net.gbicc.xbrl.core.XbrlMessage;
import net.gbicc.xbrl.core.formula.FormulaProcessor;

import org.apache.commons.io.FilenameUtils;
import org.dalvibex.word.WordBridge;
import org.dalvibex.word.common.util.InputFile;
import org.dalvibex.word.conformance.IDocxFile;
import org.dalvibex.word.conformance.TestServerContext;
import org.dalvibex.word.conformance.XbrlFile;
import org.dalvibex.word.report.WordProcessContext;
import org.dalvibex.word.report.XbrlError;
import org.dalvibex.word.report.XbrlStorage;
import org.dalvibex.word.report.XbrlUsage;

import system.io.IOHelper;
import system.qizx.api.ItemSequence;
import system.qizx.xdm.XdmNamespaceManager;

/**
 * 测试驱动器。
 */
public class TestRunner {

  /**
   * Given to the output only on the non-Word path.
   */
  private ConformanceConsole console;
  private ExecutorService executor;
  /**
   * Used as the assertion flag by the three-argument test overload; it is false unless set.
   */
  private boolean assertionDefaultMessage;

  public void setExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  public void setConsole(ConformanceConsole console) {
    this.console = console;
  }

  public boolean isAssertionDefaultMessage() {
    return assertionDefaultMessage;
  }

  public void setAssertionDefaultMessage(boolean value) {
    this.assertionDefaultMessage = value;
  }

  public VariationOutput test(TestServerContext context, VariationInput input, String lang) {
    return test(context, input, lang, assertionDefaultMessage);
  }

  /**
   * Converts a Word entry file through WordBridge. A conversion failure becomes a Fatal message.
   * The validation result and instance are then read from context1 as it was before the call.
   */
  private VariationOutput testWordDocument(TestServerContext context, VariationInput input, String lang,
      boolean allowAssertionDefaultMessage) {
    if (input == null) {
      return null;
    }
    VariationOutput output = new VariationOutput(input);
    output.setDefaultLang(lang);
    output.getOptions().setParallelEnabled(executor != null);
    output.getOptions().setRaiseDefaultAssertionMessage(allowAssertionDefaultMessage);


    String entryFile = input.getEntryFile();
    if (entryFile != null) {
      InputFile input1 = new InputFile();
      input1.setFileTitle(FilenameUtils.getBaseName(entryFile));
      input1.setSystemId(entryFile);
      input1.setByteStream(IOHelper.toInputStream(new File(entryFile)));

      WordProcessContext context1 = new WordProcessContext();
      context1.setServerContext(context);
      context1.setValidateInstance(true);
      // Variation actions are passed on only when the input has a variation.
      if (input.getVariation() != null) {
        context1.setActions(input.getVariation().getActions());
      }
      WordBridge bridge = new WordBridge();
      try {
        context1 = bridge.fromWord(input1, context1);
        // The Word document is recorded only when the conversion returned normally.
        output.setWordDocument(bridge.getActiveDocument());
      } catch (Throwable e) {
        e.printStackTrace();
        output.sendMessage(new XbrlMessage("APP", e.toString(), MsgLevel.Fatal, null));
      }
      if (context1.getValidateResult() != null) {
        output.setValidateResult(context1.getValidateResult());
        // Each error's inner message is forwarded when it has one; otherwise a new message is
        // built from its catalog, description and level.
        for (XbrlError err : context1.getValidateResult().getErrors(true)) {
          if (err.getInnerMessage() != null) {
            output.sendMessage(err.getInnerMessage());
          } else {
            output.sendMessage(new XbrlMessage(err.getCatalog(), err.getDescription(), err.getLevel(), null));
          }
        }
      }

      XbrlInstance instance = context1.getInstance();
      if (instance != null) {
        try {
          output.setOutputInstance(instance);
          // The output instance is set before this save, so a failed save leaves the output
          // complete; the extra copy is written only when the fixed temporary directory exists.
          if (new File("D:\\tmp").exists()) {
            instance.getOwnerDocument().save("D:\\tmp\\1.xml");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return output;
  }

  /**
   * Picks the first entry whose file name starts with "CN" and ends with ".xml", so "CN01.xml"
   * gives "CN01.zip". Returns null when there is no storage or no entry matches.
   */
  private String storageArchiveName(XbrlStorage storage) {
    if (storage == null) {
      return null;
    }
    // Entries are checked in the order the storage lists them. Because the name ends in ".xml",
    // the last dot is the one before "xml", so "CN.a.xml" gives "CN.a.zip".
    for (String fp : storage.getEntryNames()) {
      String name = IOHelper.getFileName(fp);
      if (name.endsWith(".xml") && name.startsWith("CN")) {
        return name.substring(0, name.lastIndexOf(".")) + ".zip";
      }
    }
    return null;
  }

  /**
   * Follows the same steps as testWordDocument but with the iXBRL export usage, no variation
   * actions, and no Word document or validation result stored in the output. It also saves the
   * storage archive into a fixed directory.
   */
  private VariationOutput testIxbrlExport(TestServerContext context, VariationInput input, String lang,
      boolean allowAssertionDefaultMessage) {
    if (input == null) {
      return null;
    }
    VariationOutput output = new VariationOutput(input);
    output.setDefaultLang(lang);
    output.getOptions().setParallelEnabled(executor != null);
    output.getOptions().setRaiseDefaultAssertionMessage(allowAssertionDefaultMessage);

    String entryFile = input.getEntryFile();
    if (entryFile != null) {
      InputFile input1 = new InputFile();
      input1.setFileTitle(FilenameUtils.getBaseName(entryFile));
      input1.setSystemId(entryFile);
      input1.setByteStream(IOHelper.toInputStream(new File(entryFile)));

      WordProcessContext context1 = new WordProcessContext();
      context1.setServerContext(context);
      context1.setValidateInstance(true);
      context1.setXbrlUsage(XbrlUsage.ExportIXBRLValidate);
      WordBridge bridge = new WordBridge();
      try {
        context1 = bridge.fromWord(input1, context1);
      } catch (Throwable e) {
        e.printStackTrace();
        output.sendMessage(new XbrlMessage("APP", e.toString(), MsgLevel.Fatal, null));
      }

      FileOutputStream fos = null;
      try {
        String archiveName = storageArchiveName(context1.getStorage());
        if (archiveName != null) {
          // If the fixed directory is missing, opening the stream throws FileNotFoundException,
          // which is caught below and only printed.
          fos = new FileOutputStream("D:\\tmp\\" + archiveName);
          context1.getStorage().save(fos);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // The stream is closed in the finally block, so a failing save does not leave it open.
        if (fos != null)
          try {
            fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }

      XbrlInstance instance = context1.getInstance();
      if (instance != null) {
        try {
          output.setOutputInstance(instance);
          // Unlike the Word path, this save does not check first whether the directory exists; a
          // failure is only printed.
          instance.getOwnerDocument().save("D:\\tmp\\1.xml");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return output;
  }

  /**
   * 执行一致性测试驱动。
   * 
   * @param input
   *          测试输入。
   * @param lang
   *          检测时使用的语言。
   * @return 返回测试输出对象。
   */
  public VariationOutput test(TestServerContext context, VariationInput input, String lang, boolean allowAssertionDefaultMessage) {
    if (input == null) {
      return null;
    }
    // For .docx entries this output is discarded, because each Word path builds its own.
    VariationOutput output = new VariationOutput(input);
    output.setDefaultLang(lang);
    output.getOptions().setParallelEnabled(executor != null);
    output.getOptions().setRaiseDefaultAssertionMessage(allowAssertionDefaultMessage);

    String testEntryFile = input.getEntryFile();
    if (testEntryFile != null) {
      // docx的一致性测试。
      if (testEntryFile.endsWith(".docx")) {
        XbrlFile xfile = input.getEntryXbrlFile();
        if (xfile != null && xfile instanceof IDocxFile) {
          return testIxbrlExport(context, input, lang, allowAssertionDefaultMessage);
        } else {
          return this.testWordDocument(context, input, lang, allowAssertionDefaultMessage);
        }
      }

      // The entry file, console and conformance option are set only on this non-Word path.
      output.setEntryFile(testEntryFile);
      output.setConsole(this.console);
      output.getOptions().setRunConformance(true);

      // 1. 将测试案例转换为xbrlDocument
      XbrlLoader loader = new XbrlLoader();
      // With the output as handler context, messages raised during loading are collected in the
      // output.
      loader.setHandlerContext(output);
      File file = new File(testEntryFile);
      String uri = file.toURI().toString();
      IXbrlDocument[] docs =
          executor != null ? loader.load(uri, executor) : loader.load(uri);
      // The active DTS is read only after loading has finished.
      output.setTaxonomySet(loader.getActiveDTS());

      // Documents that are not instances, or not XbrlDocument, are skipped, so an entry that
      // yields no instance returns an output with only the loading results.
      for (IXbrlDocument doc1 : docs) {
        if (!doc1.getContentType().contains(XbrlContentType.Instance)) {
          continue;
        }
        if (!(doc1 instanceof XbrlDocument)) {
          continue;
        }
        XbrlDocument doc2 = (XbrlDocument) doc1;
        if (doc2.getDocumentElement() instanceof XbrlInstance) {// 简单模式
          XbrlInstance instance = (XbrlInstance) doc2.getDocumentElement();
          output.setInputInstance(instance);

          // Formulas run only when formula support is enabled globally and the instance's DTS has
          // formulas.
          if (XbrlEnviroment.SupportFormula) {
            FormulaProcessor processor =
                new FormulaProcessor(instance.getOwnerDTS().getProcessContext());
            if (instance.getOwnerDTS().hasFormula()) {
              processor.setExecutor(executor);
              processor.process(instance, input.getFormulaParams());
            }
          }
        } else {// 带变体模式.
          // When the root is not an instance, every descendant xbrl element in the instance
          // namespace is processed as its own instance. Any exception stops this document's loop,
          // but the remaining documents are still processed.
          XdmNamespaceManager nsm = new XdmNamespaceManager(doc2.getNameTable());
          nsm.addMapping("xbrli", "http://www.dalvibex.org/2003/instance");
          try {
            ItemSequence itemSequence = doc2.selectItems(".//xbrli:xbrl", nsm);
            while (itemSequence.moveToNextItem()) {
              XbrlInstance instance = (XbrlInstance) itemSequence.getCurrentItem().getNode();
              output.setInputInstance(instance);
              // 开始公式计算
              if (XbrlEnviroment.SupportFormula) {
                FormulaProcessor processor =
                    new FormulaProcessor(instance.getOwnerDTS().getProcessContext());
                if (instance.getOwnerDTS().hasFormula()) {
                  processor.setExecutor(executor);
                  processor.process(instance, input.getFormulaParams());
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      return output;
    }
    return output;
  }
}
