/*
 * Mutable holder that lets a callee report back a flag, an XdmNode and a text message through one
 * shared object; reset clears the flag and the node but leaves the message as it was.
 */
package org.dalvibex.word.utils;

import system.qizx.xdm.XdmNode;

public class RefObject {
    private boolean setted = false;
    private XdmNode emptyP = null;
    private String message = "";

    public RefObject() {

    }

    public boolean isSetted() {
        return this.setted;
    }

    public void setSetted(boolean setted) {
        this.setted = setted;
    }

    public XdmNode getEmptyP() {
        return this.emptyP;
    }

    public void setEmptyP(XdmNode emptyP) {
        this.emptyP = emptyP;
    }

    public RefObject(boolean setted, XdmNode emptyp) {
        this.setted = setted;
        this.emptyP = emptyp;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void reset() {
        this.setted = false;
        this.emptyP = null;
    }


}
