/*
 * Plain HashMap with string keys and PageInfo values, adding no behaviour.
 */
package org.dalvibex.html;

import java.util.HashMap;

/**
 * 基于网页名称映射的PageInfo
 *
 */
public class HtmlPages extends HashMap<String,PageInfo> {
    private static final long serialVersionUID = 1L;
}
