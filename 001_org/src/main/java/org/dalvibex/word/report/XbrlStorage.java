/*
 * Abstract store of named byte entries for an XBRL instance and its related files. createStorage
 * picks the subclass from an integer type. Subclasses list, add, remove and save the entries. The
 * base class adds path helpers, saving an IXbrlDocument into an entry, and a domain URI that is
 * never null.
 */
package org.dalvibex.word.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.gbicc.xbrl.core.IXbrlDocument;

import org.apache.commons.lang3.StringUtils;

import system.io.FastByteArrayOutputStream;
import system.io.compression.IZipStream;

/**
 * XBRL存储类.
 * 抽象XBRL实例文档的存储方式，当前支持内存和Zip文件两种。
 */
public abstract class XbrlStorage implements IZipStream {

  // 使用Zip压缩文件
  public final static int ZIP_STORAGE = 1;

  // 使用内存文件
  public final static int MEM_STORAGE = 0;

  // 使用文件存储
  public final static int FILE_STORAGE = 2;

  private String domainURI;

  public abstract List<String> getEntryNames();

  public abstract void putEntry(String name, byte[] content) throws IOException;

  public abstract void removeEntry(String name) throws IOException;

  public abstract void save(OutputStream output) throws IOException;

  public abstract void saveZip(OutputStream output) throws IOException;

  public XbrlStorage(String domainURI) {
    // A null domain URI is stored as an empty string, so getDomainURI never returns null.
    this.domainURI = (domainURI == null) ? "" : domainURI;
  }

  public static XbrlStorage createStorage(int storeType, String domainURI) {
    // FILE_STORAGE returns the same ZipStorage as ZIP_STORAGE, and any unknown type falls back to
    // MemoryZipStorage.
    switch (storeType) {
      case MEM_STORAGE: // 内存存储
        return new MemoryZipStorage(domainURI);
      case ZIP_STORAGE: // Zip存储
        return new ZipStorage(domainURI);
      case FILE_STORAGE:
        return new ZipStorage(domainURI);
      default:
        break;
    }
    return new MemoryZipStorage(domainURI);
  }


  // 父向上级目录
  public String getParent(String path) {
    // Drops one trailing separator, then looks for '/' before '\\'. So "a/b/c/" gives "a/b", and
    // "a\\b/c" gives "a\\b". A path with no separator gives an empty string.
    if (StringUtils.isEmpty(path)) {
      return "";
    }
    char last = path.charAt(path.length() - 1);
    if (last == '/' || last == '\\') {
      path = path.substring(0, path.length() - 1);
    }
    int pos = path.lastIndexOf("/");
    if (pos != -1) {
      return path.substring(0, pos);
    }
    pos = path.lastIndexOf("\\");
    if (pos != -1) {
      return path.substring(0, pos);
    }
    return "";
  }

  // 文件名
  public String getFileName(String path) {
    // Uses the same separator rules as getParent, so "a/b/c/" gives "c". A path with no separator
    // is returned whole.
    if (StringUtils.isEmpty(path)) {
      return "";
    }
    char last = path.charAt(path.length() - 1);
    if (last == '/' || last == '\\') {
      path = path.substring(0, path.length() - 1);
    }
    int pos = path.lastIndexOf("/");
    if (pos != -1) {
      return path.substring(pos + 1);
    }
    pos = path.lastIndexOf("\\");
    if (pos != -1) {
      return path.substring(pos + 1);
    }
    return path;
  }

  /**
   * 存贮XBRL文档.
   */
  public void putEntry(String path, IXbrlDocument doc) throws IOException {
    // The document is written into a memory buffer with a 512 KB start size, and the entry is
    // stored as one byte array before the buffer is closed.
    FastByteArrayOutputStream mem = new FastByteArrayOutputStream(512 * 1024);
    doc.save(mem);
    this.putEntry(path, mem.toByteArray());
    mem.close();
    mem = null;
  }
 
  public static String combine(String u1, String u2) {
    // Always inserts '/' with no trimming, so "a/" and "b" give "a//b".
    return u1 + "/" + u2;
  }

  public String getDomainURI() {
    return this.domainURI;
  }
}
