/*
 * Mutable holder pairing an upload reply with a local-only flag that starts false.
 */
package org.dalvibex.eureka.dto;

public class ResponseContext {
    public ResponseUploadFile responseUploadFile;
    public boolean onlySaveLocal;

    public ResponseContext(){
        this.onlySaveLocal = false;
    }

}
