/*
 * Plain HashMap from a string key to a set of strings.
 */
package org.dalvibex.html;

import java.util.HashMap;
import java.util.Set;

/**
 * 网页映射的宏关键字映射情况
 *
 */
public class HtmlPageTags extends HashMap<String,Set<String>> {
    private static final long serialVersionUID = 1L;
}
