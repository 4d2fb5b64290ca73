/*
 * Converts EMF images to PNG or JPG files. It prefers an optional plugin converter, found by class
 * name when the class loads, and otherwise renders through FreehepEMFConvertor. The static
 * initializer records the plugin class once. Each save call creates a fresh plugin instance and
 * falls back to Freehep only when there is no plugin class or the plugin reports itself disabled.
 * getResolutionSetting follows the same plugin-first order and then reads size and pixel density
 * through ImageIO.
 */
package org.dalvibex.word.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;
import org.dalvibex.image.ImageConvertor;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

/**
 * <p>
 * {@link EMFConvertor} 类用于将EMF格式文件转为JPG或者PNG类型的图片。
 * </p>
 */
public class EMFConvertor implements ImageConvertor {
	// 插件图片转换器是否可用？
	private static Boolean convertorEnabled;
	// 图片转换器对应的类
	private static Class<?> convertorClass;

	static {
		// Runs once when the class loads. convertorClass stays null whenever the lookup fails, and
		// that null is what the conversion methods test.
		if (convertorEnabled == null) {
			convertorEnabled = false;
			try {
				// 搜索插件图片转换器
				convertorClass = Class.forName("net.moss.image.ImageConvertor");
				if (convertorClass != null) {
					convertorEnabled = true;
				}
			} catch (ClassNotFoundException e) {
				convertorEnabled = false;
			} catch (Throwable e) {
				convertorEnabled = false;
			}
		}
	}

	/**
	 * Returns null when the input is null, Freehep is unavailable, the conversion reports failure
	 * or anything is thrown. Otherwise the JPEG bytes are buffered in memory and exposed as a new
	 * stream; emfInput is not closed here.
	 */
	public static InputStream convertJPG(InputStream emfInput) {
		try {
			if (emfInput == null)
				return null;

			boolean supported = FreehepEMFConvertor.isSupportFreehep();
			if (!supported)
				return null;

			FastByteArrayOutputStream os = new FastByteArrayOutputStream();

			boolean flag = FreehepEMFConvertor.convertJPG(emfInput, os);
			if (!flag)
				return null;

			return os.getInputStream();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Same contract as convertJPG, but produces PNG bytes.
	 */
	public static InputStream convertPng(InputStream emfInput) {
		try {
			if (emfInput == null)
				return null;

			boolean supported = FreehepEMFConvertor.isSupportFreehep();
			if (!supported)
				return null;

			FastByteArrayOutputStream os = new FastByteArrayOutputStream();

			boolean flag = FreehepEMFConvertor.convertPng(emfInput, os);
			if (!flag)
				return null;

			return os.getInputStream();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public boolean saveAsPng(String srcFile, String dstFile) {
		InputStream x = null;
		try {
			// 通过插件的方式转换图片
			if (convertorClass != null) {
				// If creating or calling the plugin throws, the catch below returns false without
				// trying Freehep.
				ImageConvertor convertor = (ImageConvertor) convertorClass.newInstance();
				if (convertor.isEnalbed()) {
					return convertor.saveAsPng(srcFile, dstFile);
				}
			}

			// 通过 FREEHEP 转换图片。
			x = new FileInputStream(srcFile);
			// x is closed in the finally block whether or not the conversion succeeds.
			InputStream stream = convertPng(x);
			if (stream != null) {
				IOHelper.saveAsFile(stream, dstFile);
				return true;
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (x != null) {
					x.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	@Override
	public boolean saveAsJpg(String srcFile, String dstFile) {
		InputStream x = null;
		try {
			// 通过插件的方式转换图片
			if (convertorClass != null) {
				ImageConvertor convertor = (ImageConvertor) convertorClass.newInstance();
				if (convertor.isEnalbed()) {
					return convertor.saveAsJpg(srcFile, dstFile);
				}
			}

			// 通过 FREEHEP 转换图片。
			x = new FileInputStream(srcFile);
			InputStream stream = convertJPG(x);
			if (stream != null) {
				IOHelper.saveAsFile(stream, dstFile);
				return true;
			}
		} catch (Throwable e) {
		} finally {
			try {
				if (x != null) {
					x.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Always true, even when neither the plugin nor Freehep can be used; a failure shows up only
	 * as false from the save methods.
	 */
	@Override
	public boolean isEnalbed() {
		return true;
	}

	/**
	 * Returns {width, height, horizontal DPI, vertical DPI}. The entries stay 0 when no reader
	 * matches or the metadata lacks the density nodes.
	 */
	public double[] getResolutionSetting(InputStream image) {
		// 通过插件的方式读取分辨率
		if (convertorClass != null) {
			try {
				ImageConvertor convertor = (ImageConvertor) convertorClass.newInstance();
				if (convertor.isEnalbed()) {
					// getMethod throws instead of returning null when the plugin lacks this
					// method; the throw lands in the catch, and the code falls through to ImageIO.
					Method method = convertor.getClass().getMethod("getResolutionSetting", InputStream.class);
					if (method != null) {
						return (double[]) method.invoke(convertor, image);
					}
				}

			} catch (Throwable e) {
			}
		}

		double[] r = new double[4];
		ImageInputStream iis = null;
		ImageReader reader = null;
		// Only IOException is caught here. Other exceptions propagate after the finally block
		// releases the reader and the stream.
		try {
			iis = ImageIO.createImageInputStream(image);
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			if (!it.hasNext()) {
				System.err.println("No reader for this format");
				return r;
			}

			reader = it.next();
			reader.setInput(iis);

			int width = reader.getWidth(reader.getMinIndex());
			int height = reader.getHeight(reader.getMinIndex());

			r[0] = width;
			r[1] = height;

			IIOMetadata imageMetaData = reader.getImageMetadata(0);
			IIOMetadataNode tree = (IIOMetadataNode) imageMetaData.getAsTree("javax_imageio_1.0");
			NodeList first = tree.getElementsByTagName("HorizontalPixelSize");
			if (first.getLength() > 0) {
				// 水平分辨率
				float x = Float.parseFloat(
						((IIOMetadataNode) first.item(0)).getAttributes().item(0).getNodeValue());
				// Standard metadata gives millimetres per pixel, so 25.4 divided by that value is
				// dots per inch; 0.254 mm gives 100.
				r[2] = Math.round(25.4f / x);
			}

			NodeList secnd = tree.getElementsByTagName("VerticalPixelSize");
			if (secnd.getLength() > 0) {
				// 垂直分辨率
				float y = Float.parseFloat(
						((IIOMetadataNode) secnd.item(0)).getAttributes().item(0).getNodeValue());
				r[3] = Math.round(25.4f / y);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				reader.dispose();
			}
			try {
				if (iis != null) {
					iis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return r;
	}

	public static void main(String[] args) throws IOException {
		EMFConvertor emf = new EMFConvertor();
		double[] rx = emf.getResolutionSetting(new FileInputStream("D:\\temp\\20190620103029297.png"));
		System.out.println(java.util.Arrays.toString(rx));

	}
}
