/*
 * Holds an image file extension and its signature as a hex string, keeping a byte array parsed
 * from that string in step whenever the signature is set.
 */
package org.dalvibex.word.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描图片的指纹签名。
 * 
 */
public class ImageSignature {
    
    private String imgExt;
    
    private String imgSignature;
    
    public ImageSignature(){}
    
    public ImageSignature(String ext, String sig) {
        this.setImgExt(ext);
        this.setImgSignature(sig);
    }

    /**
     * Null until setImgSignature runs, e.g. after the no-argument constructor.
     */
    private byte[] signature;

    public byte[] getSignature() {
        return signature;
    }
    
    //文件的后缀。
    public String getImgExt() {
        return imgExt;
    }

    public void setImgExt(String imgExt) {
        this.imgExt = imgExt;
    }

    public String getImgSignature() {
        return imgSignature;
    }

    
    public void setImgSignature(String imgSignature) {
        this.imgSignature = imgSignature;
        // Spaces are removed and each pair of hex digits becomes one byte, so "0A 1B" gives {0x0A,
        // 0x1B}; an odd trailing digit is dropped because len rounds down. Null or empty input
        // gives an empty array.
        if (!StringUtils.isEmpty(imgSignature)) {
            String cc = StringUtils.remove(imgSignature, " ");
            int len = cc.length() / 2;
            signature = new byte[len];
            for(int k = 0; k < len; k ++) {
                String c = cc.substring(k* 2, k * 2 + 2);
                int i = Integer.valueOf(c, 16);
                signature[k] = (byte)i;
            }
            
        }else
            this.signature = new byte[0];
    }
    
    
}
