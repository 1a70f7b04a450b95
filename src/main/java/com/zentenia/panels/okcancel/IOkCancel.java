/*
 * Lock control for an OK/Cancel panel: listener receives the button events, and unlockAll or
 * unlockByProductId clear the lock.
 */
package com.zentenia.panels.okcancel;

/**
 * A panel confirmed with OK or dropped with Cancel. A locked panel reports its lock on OK
 * until one of its product ids unlocks it.
 */
public interface IOkCancel {

    void setListener(IOkCancelListener listener);

    void unlockAll();

    void unlockByProductId(String productId);
}
