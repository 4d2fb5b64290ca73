/*
 * Lists five database column data types as named constants.
 */
package org.dalvibex.word.template;

public enum DBDataType {
    
    VARCHAR2,
    
    DATE,
    
    NUMBER,

    INTEGER,

    TIMESTAMP;
}
