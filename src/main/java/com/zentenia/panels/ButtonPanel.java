/*
 * Only a container for OnStateListener; the class itself holds no state and does nothing.
 */
package com.zentenia.panels;

/**
 * Holds the listener that panels tell when they show and hide.
 */
public class ButtonPanel {

    public interface OnStateListener {

        void onShow(IPanel panel);

        void onHide();
    }
}
