package org.dalvibex.word.common.util;

import java.io.IOException;

/**
 * Same as IniReader, with only constructors added.
 */
public class IniFile extends IniReader {

    public IniFile(){}
    
    /**
     * 从文件中装载INI。
     * @param filename    文件的名称。
     * @throws IOException 装载的过程中出现的错误。
     */
   public IniFile(String filename) throws IOException {
       super(filename);
   }
}
