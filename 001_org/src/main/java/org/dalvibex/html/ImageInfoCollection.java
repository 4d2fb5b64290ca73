/*
 * Plain HashMap with string keys and ImageInfo values, adding no behaviour.
 */
package org.dalvibex.html;

import java.util.HashMap;

/**
 * 图形附件的信息集合，根据pageId进行索引
 *
 */
public class ImageInfoCollection extends HashMap<String,ImageInfo> {
    private static final long serialVersionUID = 1L;
}
