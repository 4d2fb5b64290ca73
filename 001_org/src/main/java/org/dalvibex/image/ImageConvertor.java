/*
 * Contract for converting an image file into PNG or JPG, each conversion returning a boolean. The
 * four index constants name slots 0 to 3 for width, height, horizontal resolution and vertical
 * resolution.
 */
package org.dalvibex.image;

/**
 * 图形转换，转换为PNG/JPG图形
 *
 */
public interface ImageConvertor {

	public final static int WIDTH_INDEX =0;
	public final static int HEIGHT_INDEX =1;
	public final static int HORIZONTAL_RESOLUTION_INDEX =2;
	public final static int VERTICAL_RESOLUTION_INDEX =3;
	
	/**
	 * 将图形转为png格式
	 */
	public boolean saveAsPng(String emfFile,String pngFile);
	
	
	/**
	 * 将图形转为jpg格式
	 */
	public boolean saveAsJpg(String emfFile,String jpgFile);
	
	
	public boolean isEnalbed();
	
}
