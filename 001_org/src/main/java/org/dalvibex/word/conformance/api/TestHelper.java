/*
 * Decides whether an actual conformance result file matches an expected one. compare loads both
 * files as ResultDocument, may copy the expected root's schemaLocation onto the actual file and
 * save it, and then picks a comparer by the expected root's local name: facts, ptvl or xbrl.
 * ResultDocument builds arc elements as ArcElement, which ArcComparer casts to and compares
 * attribute by attribute, and it also supplies the fact lists that InstanceComparer walks. Each
 * comparer checks that every entry of the expected document finds a partner in the actual one.
 * Load failures, unrecognised root names and exceptions raised by the comparers all end as false.
 */
package org.dalvibex.word.conformance.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gbicc.xbrl.core.QNameConstants;
import net.gbicc.xbrl.core.XbrlDocument;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.CompilationException;
import system.qizx.api.DataModelException;
import system.qizx.api.EvaluationException;
import system.qizx.api.Item;
import system.qizx.api.ItemSequence;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNamespaceManager;
import system.qizx.xdm.XdmNode;
import system.xml.NameTable;
import system.xml.XmlBoolean;
import system.xml.XmlNameTable;

/**
 * 比较测试结果。
 */
public class TestHelper {

  /**
   * Reads the element text as a prefixed name and resolves the prefix against the namespaces in
   * scope at the element, so "p:Assets" gives local name Assets in whatever namespace p is bound
   * to. Text without a colon takes the default namespace, and only the first colon splits. Two
   * values therefore compare equal even when they use different prefixes for the same namespace.
   */
  public static QName getQNameValue(XdmElement parent) {
    if (parent == null)
      return QName.Empty;

    XdmNamespaceManager nsManager = new XdmNamespaceManager(parent);
    String text = parent.getInnerText();
    int index = text.indexOf(":");
    String uri = "";
    String local = text;
    if (index == -1) {
      uri = nsManager.getNamespaceURI("");
    } else {
      uri = nsManager.getNamespaceURI(text.substring(0, index));
      local = text.substring(index + 1);
    }
    return IQName.create(local, uri);
  }

  /**
   * factCount is written by whichever of groupFactsByName or listFacts ran last, so it is only
   * meaningful right after one of them.
   */
  private static class ResultDocument extends XbrlDocument {
    private static final long serialVersionUID = 1L;
    private int factCount;

    public ResultDocument(String id, XmlNameTable nt) {
      super(id, nt);
    }

    @Override
    public XdmElement createElement(String px, String localName, String uri) {
      // Arcs matching the same namespace and local name that ArcComparer searches for are built as
      // ArcElement, so that ArcComparer's cast and its attribute comparison work. Every other
      // element uses the normal construction.
      if (localName.equals("arc") && "http://www.dalvibex.org/2003/ptv".equals(uri)) {
        return new ArcElement(px, localName, uri, this);
      }
      return super.createElement(px, localName, uri);
    }

    /**
     * 分组同样名称的事实
     */
    private Map<QName, List<XdmElement>> groupFactsByName() {
      // The count is reset so that it reflects only this pass.
      this.factCount = 0;
      Map<QName, List<XdmElement>> map = new HashMap<QName, List<XdmElement>>();
      // Only the direct children of the root are visited; elements nested inside a tuple are not
      // counted or grouped on their own.
      for (XdmNode subNode = this.getDocumentElement().getFirstChild(); subNode != null; subNode = subNode
          .getNextSibling()) {
        // 只处理元素节点
        if (subNode.getNodeNature() != 2)
          continue;
        XdmElement e = (XdmElement) subNode;
        QName qn = e.getNodeName();
        // References, contexts and units are skipped, so every other top-level element counts as a
        // fact.
        if (QNameConstants.arcroleRef.equals(qn) || QNameConstants.linkbaseRef.equals(qn) || QNameConstants.schemaRef.equals(qn)
            || QNameConstants.roleRef.equals(qn) || QNameConstants.context.equals(qn) || QNameConstants.unit.equals(qn)) {
          continue;
        }
        this.factCount++;
        // Facts with the same name share one list, in document order.
        List<XdmElement> list = map.get(qn);
        if (list == null) {
          list = new ArrayList<XdmElement>();
          map.put(qn, list);
        }
        list.add(e);
      }
      return map;
    }

    /**
     * Returns 0 until groupFactsByName or listFacts has run on this document.
     */
    public int getFactCount() {
      return factCount;
    }

    /**
     * Applies the same filter and counting as groupFactsByName but returns a flat list in document
     * order.
     */
    private List<XdmElement> listFacts() {
      this.factCount = 0;
      List<XdmElement> res = new ArrayList<XdmElement>();
      for (XdmNode subNode = this.getDocumentElement().getFirstChild(); subNode != null; subNode = subNode
          .getNextSibling()) {
        // 只处理元素节点
        if (subNode.getNodeNature() != 2)
          continue;
        XdmElement e = (XdmElement) subNode;
        QName qn = e.getNodeName();
        if (QNameConstants.arcroleRef.equals(qn) || QNameConstants.linkbaseRef.equals(qn) || QNameConstants.schemaRef.equals(qn)
            || QNameConstants.roleRef.equals(qn) || QNameConstants.context.equals(qn) || QNameConstants.unit.equals(qn)) {
          continue;
        }
        this.factCount++;
        res.add(e);
      }
      return res;
    }
  }

  /**
   * An arc element that can be compared with another arc by its attribute values alone.
   */
  private static class ArcElement extends XdmElement {
    private static final long serialVersionUID = 1L;

    public ArcElement(String px, String localName, String uri, XdmDocument ownerDoc) {
      super(px, localName, uri, ownerDoc);
    }

    /**
     * 测试arc的所有属性是否相同。
     */
    private boolean hasSameAttributes(Node obj) {
      // Returns true only when obj is also an ArcElement with the same number of attributes and
      // every attribute here is present there with an equal value after trimming, so " a " matches
      // "a". A non-ArcElement, a null or any Throwable during the check gives false.
      if (obj != null && obj instanceof ArcElement) {
        ArcElement e = (ArcElement) obj;
        try {
          Node[] attributes = this.getAttributes();
          Node[] attributes_e = e.getAttributes();
          // Without this count check, an arc with extra attributes would still match, because the
          // loop only looks up this arc's attributes.
          if (attributes.length != attributes_e.length) {
            return false;
          }
          for (Node attr : attributes) {
            Node other = e.getAttribute(attr.getNodeName());
            if (other == null) {
              return false;
            }
            if (!attr.getStringValue().trim().equals(other.getStringValue().trim())) {
              return false;
            }
          }
          return true;
        } catch (Throwable e2) {
          e2.printStackTrace();
        }
      }
      return false;
    }
  }

  /**
   * The four names are unqualified child element names read from each fact item.
   */
  private static class FactComparer {
    private QName pointerName = IQName.get("sPointer");
    private QName elementName = IQName.get("qnElement");
    private QName dimensionName = IQName.get("qnDimension");
    private QName defaultedName = IQName.get("bDefaulted");

    /**
     * For each /facts/item in doc1, finds the doc2 item with the same sPointer text and requires
     * an equal qnElement QName. Then, for each member of the doc1 item, it requires a doc2 member
     * with the same qnDimension and an equal bDefaulted flag. Extra items or members in doc2 do
     * not cause a failure, and a doc1 with no items gives true.
     */
    private boolean matchFacts(net.gbicc.xbrl.core.XbrlDocument doc1, net.gbicc.xbrl.core.XbrlDocument doc2)
        throws CompilationException, EvaluationException, DataModelException {
      if (doc1 != null && doc2 != null) {
        ItemSequence seq = doc1.selectItems("/facts/item");
        while (seq.moveToNextItem()) {
          XdmElement e = (XdmElement) seq.getNode();
          Node pointer = e.element(pointerName);
          if (pointer == null) {
            return false;
          }

          String factPointer = pointer.getStringValue();
          // The pointer text is placed between single quotes inside the XPath expression.
          Item singleItem = doc2.selectSingleItem("/facts/item[sPointer = '" + factPointer + "']");
          if (singleItem == null) {
            return false;
          }
          Node node = singleItem.getNode();
          if (node == null) {
            return false;
          }

          XdmElement e2 = (XdmElement) node;
          XdmElement elem1 = e.element(elementName);
          XdmElement elem2 = e2.element(elementName);
          if (elem1 == null || elem2 == null) {
            return false;
          }
          if (!getQNameValue(elem1).equals(getQNameValue(elem2))) {
            return false;
          }

          // Children are matched by local name "member" only, whatever their namespace.
          for (XdmElement m : e.elements()) {
            if (!m.getLocalName().equals("member")) {
              continue;
            }

            XdmElement dim1 = m.element(dimensionName);
            if (dim1 == null) {
              return false;
            }
            QName qn1 = getQNameValue(dim1);
            XdmElement maxElement = null;

            // The first doc2 member with the same dimension is the one used; later members with
            // that dimension are never looked at.
            for (XdmElement element2 : e2.elements()) {
              if (!element2.getLocalName().equals("member")) {
                continue;
              }
              XdmElement dim2 = element2.element(dimensionName);
              if (dim2 == null) {
                continue;
              }
              if (qn1.equals(getQNameValue(dim2))) {
                maxElement = element2;
                break;
              }
            }

            if (maxElement == null) {
              return false;
            }
            XdmElement dft1 = m.element(defaultedName);
            XdmElement dft2 = maxElement.element(defaultedName);
            if (dft1 == null || dft2 == null) {
              return false;
            }
            // The bDefaulted texts are each parsed with XmlBoolean.valueOf before the two results
            // are compared.
            if (XmlBoolean.valueOf(dft1.getInnerText()) != XmlBoolean.valueOf(dft2.getInnerText())) {
              return false;
            }
          }
        }
        return true;
      }
      return false;
    }
  }

  private static class ArcComparer {
    private QName arcName = IQName.get("http://www.dalvibex.org/2003/ptv", "arc");

    /**
     * Requires equal arc counts and that each doc1 arc has an attribute-identical arc in doc2. A
     * doc2 arc may serve as the partner for several doc1 arcs, so doc1 {A, A} against doc2 {A, B}
     * gives true.
     */
    private boolean matchArcs(net.gbicc.xbrl.core.XbrlDocument doc1, net.gbicc.xbrl.core.XbrlDocument doc2) {
      if (doc1 != null && doc2 != null) {
        List<? extends Node> arcs1 = doc1.getDocumentElement().elements(arcName);
        List<? extends Node> arcs2 = doc2.getDocumentElement().elements(arcName);
        if (arcs1.size() != arcs2.size()) {
          return false;
        }
        for (Node arc1 : arcs1) {
          // The cast depends on ResultDocument having created every matched arc as an ArcElement.
          ArcElement e1 = (ArcElement) arc1;
          boolean ok = false;
          for (Node arc2 : arcs2) {
            if (e1.hasSameAttributes(arc2)) {
              ok = true;
              break;
            }
          }
          if (!ok) {
            return false;
          }
        }
        return true;
      }
      return false;
    }
  }

  private static class InstanceComparer {

    private QName balanceName = IQName.get("http://www.dalvibex.org/2003/ptv", "balance");
    private QName periodTypeName = IQName.get("http://www.dalvibex.org/2003/ptv", "periodType");

    /**
     * Requires the same element name and the same contextRef value. When the context is non-empty,
     * precision, balance and periodType must also be equal. When the context is empty, the
     * children must be equal in number and each child of e1 must match some child of e2 through
     * this same method, recursively. Any exception gives false.
     */
    private boolean matchItems(XdmElement e1, XdmElement e2) {
      try {
        // 1. 测试标签是否相同。
        // 2. 测试contextRef是否相同
        // 3. 测试precision等属性是否相同
        // 4. 测试子节点类型等
        if (!e1.getNodeName().equals(e2.getNodeName())) {
          return false;
        }
        String ctx1 = e1.getAttributeValue(QNameConstants.contextRef);
        String ctx2 = e2.getAttributeValue(QNameConstants.contextRef);
        if (!ctx1.equals(ctx2)) {
          return false;
        }
        // An empty contextRef sends the element to the child-by-child branch below.
        if (!StringUtils.isEmpty(ctx1)) {
          String pre1 = e1.getAttributeValue(QNameConstants.precision);
          String pre2 = e2.getAttributeValue(QNameConstants.precision);
          if (!pre1.equals(pre2)) {
            // The local name of the mismatched element is printed to standard error before the
            // method returns false.
            System.err.println("@precision != " + e1.getLocalName());
            return false;
          }
          pre1 = e1.getAttributeValue(balanceName);
          pre2 = e2.getAttributeValue(balanceName);
          if (!pre1.equals(pre2)) {
            return false;
          }
          pre1 = e1.getAttributeValue(periodTypeName);
          pre2 = e2.getAttributeValue(periodTypeName);
          if (!pre1.equals(pre2)) {
            return false;
          }
        } else {
          // 检测子事实是否相同。
          XdmElement[] elements1 = e1.elements();
          XdmElement[] elements2 = e2.elements();
          if (elements1.length != elements2.length) {
            return false;
          }
          try {
            for (XdmElement xe1 : elements1) {
              boolean ok = false;
              for (XdmElement xe2 : elements2) {
                if (this.matchItems(xe1, xe2)) {
                  ok = true;
                  break;
                }
              }
              if (!ok) {
                return false;
              }
            }
            return true;
          } catch (Exception e) {
            e.printStackTrace();
            return false;
          }
        }
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }

    /**
     * doc1's facts are listed flat and doc2's are grouped by name. The total counts must be equal,
     * and each doc1 fact must match at least one doc2 fact with the same name. As with arcs, one
     * doc2 fact may serve as the partner for several doc1 facts.
     */
    private boolean matchInstances(ResultDocument doc1, ResultDocument doc2) {
      if (doc1 == null || doc2 == null) {
        return false;
      }
      List<XdmElement> list1 = doc1.listFacts();
      Map<QName, List<XdmElement>> catFacts = doc2.groupFactsByName();
      // doc2's count is only valid here because groupFactsByName ran on doc2 just above.
      if (list1.size() != doc2.getFactCount()) {
        return false;
      }

      try {
        for (XdmElement e1 : list1) {
          boolean ok = false;
          List<XdmElement> otherFacts = catFacts.get(e1.getNodeName());
          if (otherFacts == null) {
            return false;
          }
          for (XdmElement e2 : otherFacts) {
            if (matchItems(e1, e2)) {
              ok = true;
              break;
            }
          }
          if (!ok) {
            return false;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }
  }

  /**
   * The file path serves both as the document id and as the load location, and each document gets
   * its own name table. An IOException gives null.
   */
  private static ResultDocument loadDocument(String file) {
    ResultDocument res = new ResultDocument(file, new NameTable());
    try {
      res.load(file);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
    return res;
  }

  /**
   * 比较两个文件内容是否相同。
   * 
   * @param expectFile
   *          期望的结果文件。
   * @param resultFile
   *          实际的结果文件。
   */
  public static boolean compare(String expectFile, String resultFile) {
    // A file that fails to load makes the comparison false, before anything is written.
    ResultDocument doc1 = loadDocument(expectFile);
    ResultDocument doc2 = loadDocument(resultFile);
    if (doc1 == null || doc2 == null) {
      return false;
    }
    // When the expected root has a schemaLocation, it is copied together with an xsi namespace
    // declaration onto the actual root, and the actual file on disk is overwritten. A failed save
    // is only printed, and the comparison still goes on with the document held in memory.
    String schemaLocation = doc1.getDocumentElement().getAttributeValue(QNameConstants.schemaLocation);
    if (!StringUtils.isEmpty(schemaLocation)) {
      XdmElement rootInstance2 = doc2.getDocumentElement();
      rootInstance2.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      rootInstance2.setAttribute(QNameConstants.schemaLocation, schemaLocation);
      try {
        doc2.save(resultFile);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // The comparer is chosen from the expected root alone; the actual root's name is never
    // checked.
    String localName = doc1.getDocumentElement().getLocalName();
    if (localName.equals("facts")) {
      FactComparer c = new FactComparer();
      try {
        return c.matchFacts(doc1, doc2);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if ("ptvl".equals(localName)) {
      ArcComparer c = new ArcComparer();
      try {
        return c.matchArcs(doc1, doc2);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if ("xbrl".equals(localName)) {
      InstanceComparer c = new InstanceComparer();
      try {
        return c.matchInstances(doc1, doc2);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }
}
