/*
 * Holds an alt code and the file names attached under it; addFile creates the list on first use,
 * so getFilelist returns null until a file has been added.
 */
package org.dalvibex.slide.report;

import java.util.ArrayList;
import java.util.List;

public class AttachedFile {
    public String getAltCode()
	{
		return altCode;
	}

	public void setAltCode(String altCode)
	{
		this.altCode = altCode;
	}

	public List<String> getFilelist()
	{
		return filelist;
	}

	  private String altCode;
     private List<String> filelist = null;

     public AttachedFile()
     {
     }

     public void addFile(String filename)
     {
        if (filelist == null)
        {
            filelist = new ArrayList<String>();
        }
        filelist.add(filename);
     }
}
