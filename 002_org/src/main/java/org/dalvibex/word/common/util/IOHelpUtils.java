/*
 * Writes a byte array or an input stream to a file, creating missing parent directories first.
 */
package org.dalvibex.word.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.FastByteArrayInputStream;

/**
 * IO帮助类。
 * 
 */
public class IOHelpUtils
{
	private static final Logger logger = LoggerFactory.getLogger(IOHelpUtils.class);
	
	/**
	 * 把一个输入流保存为文件。
	 * 
	 * @param bytes 输入的数据。
	 * @param tofile 转存的文件名。
	 * @throws IOException 向文件写入数据出现错误。
	 */
	public static void saveAsFile(byte[] bytes, String tofile) throws IOException {
		// Wraps the whole array, from offset 0 to its length, in a stream and hands it to the
		// stream overload.
		saveAsFile(new FastByteArrayInputStream(bytes, bytes.length), tofile);
	}
	
	public static void saveAsFile(InputStream in, String tofile) throws IOException {
	    File file =new File(tofile);//如果文件夹不存在则创建  
	    File  dir = file.getParentFile();   
	    if  (dir != null && !dir .exists())   
	       dir.mkdirs();
	    
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(tofile);
			int len, sumlen;
			byte[] buf = new byte[256*1024];
			sumlen = 0;
			// Copies in 256 KB chunks until read returns 0 or -1; an existing file at that path is
			// overwritten.
			while ( (len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}

			out.flush();
		} 
		finally
		{
			// Both streams are closed even when writing fails, including the input stream the
			// caller passed in.
			if(out != null) {
				out.close();
			}

			in.close();
		}
	}

}
