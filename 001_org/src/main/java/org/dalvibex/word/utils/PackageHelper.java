/*
 * Finds unused names inside an OPC package: the next free relationship id of a part, and a part
 * URI whose number is raised until no part with that name exists.
 */
package org.dalvibex.word.utils;

import java.net.URI;
import java.util.Iterator;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;

import system.lang.Int32;

/**
 * 获取包帮助
 */
public class PackageHelper {
    public PackageHelper() {
    }

    /**
     * 获取新的关系ID
     */
    public static String getNewRelationshipID(PackagePart part) {
        // Takes the largest number after an rId prefix and adds one, so rId1, rId3 and rIdX give
        // rId4, and a part without such ids gives rId1; returns null if the relationships can't be
        // read.
        try {
            int max = 0;
            Iterator<PackageRelationship> it = part.getRelationships().iterator();
            while (it.hasNext()) {
                PackageRelationship ship = it.next();
                String id = ship.getId();
                if (id != null && id.startsWith("rId")) {
                    int num = Int32.parse(id.substring(3), -1);
                    if (num != -1) {
                        if (num > max) max = num;
                    }
                }
            }
            return "rId" + (max + 1);
        } catch (InvalidFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取新的文档资源目标地址
     */
    public static URI getNewTargetURI(OPCPackage pkg, URI targetURI) {
        try {
            String full = targetURI.toString();
            // 是否有后缀
            int index = full.lastIndexOf(".");
            // With an extension, the digits just before the last dot are the current number, so
            // /media/image12.png tries image13.png, then image14.png, and /media/image.png starts
            // at image1.png.
            if (index != -1) {
                int x = 0;
                int startX = -1;
                int num = 0;
                for (x = index - 1; x > -1; x--) {
                    char ch = full.charAt(x);
                    if (!Character.isDigit(ch)) {
                        startX = x + 1;
                        String value = full.substring(x + 1, index);
                        if (value.length() > 0) {
                            int parsed = Int32.parse(value, -1);
                            if (parsed != -1) num = parsed;
                        }
                        break;
                    }
                }

                String end = full.substring(index);
                // If every character before the dot is a digit, startX stays -1 and the whole stem
                // is kept, so 12.png tries 121.png.
                String start = startX != -1 ? full.substring(0, startX) : full.substring(0, index);
                int next = num + 1;
                while (true) {
                    URI indexUrl = new URI(start + next + end);
                    if (pkg.getPart(PackagingURIHelper.createPartName(indexUrl)) == null) {
                        return indexUrl;
                    }
                    next++;
                }
            } else {  // 无后缀
                // Without an extension, the numbers 1, 2 and so on are appended to the whole URI
                // until a free name is found.
                int next = 1;
                while (true) {
                    URI indexUrl = new URI(full + next);
                    if (pkg.getPart(PackagingURIHelper.createPartName(indexUrl)) == null) {
                        return indexUrl;
                    }
                    next++;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
