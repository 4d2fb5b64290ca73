/*
 * Resolves a test-case file reference, taken from the href attribute or else the trimmed inner
 * text, to an absolute local path. The path is resolved relative to the owning test-case document,
 * and the first result is cached in absolutePath.
 */
package org.dalvibex.word.conformance;

import java.io.File;
import java.net.URI;

import net.gbicc.xbrl.core.XbrlUrlResolver;

import system.web.HttpUtility;

public class XbrlFile extends AbstractElement
{
	private boolean	readMeFirst;
	
	/**
	 * 绝对路径
	 */
	private	String	absolutePath;
	
	public	String	getAbsolutePath()
	{
		if (absolutePath == null)
		{
			absolutePath = getViewFile();
		}
		
		return absolutePath;
	}
	
	public boolean isReadMeFirst()
	{
		return readMeFirst;
	}
	
	public void setReadMeFirst(boolean readMeFirst)
	{
		this.readMeFirst = readMeFirst;
	}
	
	private	String	href;
	
	public  String	getFileName()
	{
		if(href!=null)
		{
			return href;
		}
		return getInnerText().trim();
	}
	
	/**
	 * Resolves ctxPath against the owning document's file URI; when the path contains "+" and no
	 * such file exists, it is URL-decoded so "+" becomes a space. Any exception yields null.
	 */
	public	String	resolvePath(String baseFile,String ctxPath)
	{
		try
		{
			String source=getDocument().getFileName();
			URI uri=new File(source).toURI();
			URI uri1=new XbrlUrlResolver().resolveUri(uri, ctxPath);
			File f=new File(uri1);
			String s=f.getAbsolutePath();

			// 路径含+号且文件不存在时，按URL编码解码
			if(s.contains("+") && !f.exists())
			{
				s = HttpUtility.urlDecode(s);
			}
			
			return s;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public	String	getViewFile()
	{
		TestCaseDocument doc=this.getDocument();
		if(doc!=null)
		{
			return resolvePath(doc.getFileName(), this.getFileName());
		}
		return	null;
	}

	@Override	protected void 	setAttribute(String Uri,String prefix,String localName,String value)
	{
		if("readMeFirst".equals(localName))
		{
			// Only the exact string "true" sets the flag.
			this.readMeFirst="true".equals(value);
		}	
		else if("href".equals(localName))
		{
			this.href=value;
		}
		else
			super.setAttribute(Uri, prefix, localName, value);
	}
}
