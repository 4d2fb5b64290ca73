/*
 * Renders EMF streams to JPEG or PNG through the FreeHEP library when it is on the classpath. The
 * static probe sets freehepAvailable, and callers check isSupportFreehep before converting, as
 * EMFConvertor does. Both converters read the EMF header for the size, paint onto a white RGB
 * canvas and write the encoded image to the caller's stream.
 */
package org.dalvibex.word.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFRenderer;

public class FreehepEMFConvertor {
    private static boolean freehepAvailable = false;
    static {
        // Catching Throwable also covers linkage errors, so a missing or broken library leaves the
        // flag false instead of failing class loading.
        try {
            Class<?> cls = Class.forName("org.freehep.graphicsio.emf.EMFInputStream");
            if (cls != null) {
                freehepAvailable = true;
            }

        } catch (Throwable e) {
            freehepAvailable = false;
        }

    }

    public static void main(String[] args) throws FileNotFoundException {
        FileInputStream is = new FileInputStream("D:/image5.emf");
        FileOutputStream os = new FileOutputStream("D:/t.jpg");

        boolean result = FreehepEMFConvertor.convertJPG(is, os);
        System.out.println(result);
    }

    /**
     * 判断是否支持FreeHep转换emf图片
     */
    public static boolean isSupportFreehep() {
        return freehepAvailable;
    }

    public static boolean convertJPG(InputStream emfInput, OutputStream output) {
        try {
            EMFInputStream emf = new EMFInputStream(emfInput, EMFInputStream.DEFAULT_VERSION);
            EMFRenderer emfRenderer = new EMFRenderer(emf);
            // 读取EMF文件获取相应的长和宽
            int _width = (int) emf.readHeader().getBounds().getWidth();
            int _height = (int) emf.readHeader().getBounds().getHeight();
            BufferedImage image = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
            Graphics2D screenGraphics = image.createGraphics();
            // TYPE_INT_RGB has no alpha, so the canvas is cleared to white before painting, which
            // gives uncovered areas a defined colour.
            screenGraphics.setBackground(Color.WHITE);
            screenGraphics.clearRect(0, 0, _width, _height);
            emfRenderer.paint(screenGraphics);
            // Neither stream is closed or flushed; both stay with the caller.
            ImageIO.write(image, "jpg", output);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    public static boolean convertPng(InputStream emfInput, OutputStream output) {
        try {
            EMFInputStream emf = new EMFInputStream(emfInput, EMFInputStream.DEFAULT_VERSION);
            EMFRenderer emfRenderer = new EMFRenderer(emf);
            // 读取EMF文件获取相应的长和宽
            int _width = (int) emf.readHeader().getBounds().getWidth();
            int _height = (int) emf.readHeader().getBounds().getHeight();
            BufferedImage image = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
            Graphics2D screenGraphics = image.createGraphics();
            screenGraphics.setBackground(Color.WHITE);
            screenGraphics.clearRect(0, 0, _width, _height);
            emfRenderer.paint(screenGraphics);
            ImageIO.write(image, "png", output);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }
}
