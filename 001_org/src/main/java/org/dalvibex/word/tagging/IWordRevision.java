/*
 * A tracked revision: its author, revision time and owning control.
 */
package org.dalvibex.word.tagging;

import java.util.Date;

public interface IWordRevision {
    String getAuthor();

    Date getRevisionDate();

    IWordControl getOwnerControl();
}
