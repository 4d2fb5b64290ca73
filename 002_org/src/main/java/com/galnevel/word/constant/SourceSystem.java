/*
 * Holds string codes for source systems, with each constant's value identical to its own name.
 */
package com.galnevel.word.constant;

public class SourceSystem {
   
    public static final String SELF = "SELF";
    
    public static final String FIRSS = "FIRSS";

    public static final String BMS = "BMS";
    
    public static final String CBM = "CBM";
    
    public static final String CBMBASEDATA = "CBMBASEDATA";
    
    public static final String CCDC = "CCDC";
    
}
