/*
 * Callbacks an OK/Cancel panel sends to its owner: the OK result with its lock state, Cancel,
 * showing, and tool presses.
 */
package com.zentenia.panels.okcancel;

public interface IOkCancelListener {

    /**
     * OK was pressed; locked tells whether the panel is still locked.
     */
    void onLocked(boolean locked);

    void onCancel();

    void onShow();

    /**
     * A tool of the panel was pressed, e.g. CollageEditPanel.TOOL_ROTATE.
     */
    void onChange(int tool);
}
