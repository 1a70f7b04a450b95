/*
 * A bar view that inflates panel_ok_cancel into itself and wires its OK and Cancel buttons to the
 * IOkCancelListener. PanelInfo, PanelManager and Structure are set after construction. getAction,
 * getPriority and getActionGroup read panelInfo, and showPanel uses the manager, so both must be
 * set before those calls. showPanel records this panel in the manager and hides the panel passed
 * in, while hidePanel only hides this panel and notifies the state listener.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.belrivio.face.aging.R;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.PanelInfo;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.SliderPanelInfo;
import com.zentenia.panels.Structure;

/**
 * A panel with OK and Cancel; subclasses add their tools. OK reports the lock flag, Cancel
 * reports nothing, both through listener.
 */
public class OKCancelPanel extends RelativeLayout implements IPanel, IOkCancel {

    protected Context context;
    protected IOkCancelListener listener;
    protected Structure structure;
    private PanelManager manager;
    private PanelInfo panelInfo;
    private ButtonPanel.OnStateListener onStateListener;
    private boolean locked = false;
    private boolean enableViews = true;

    public OKCancelPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.panel_ok_cancel, this);
        // findViews runs from the constructor, before a subclass's own fields are assigned. An
        // override must call super to keep OK and Cancel wired, and it cannot yet rely on the
        // subclass's fields.
        findViews();
    }

    protected void findViews() {
        // The click handlers read the listener field when a click happens, so setListener works
        // whether it is called before or after the view is built.
        findViewById(R.id.btnOK).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // OK reports the current lock flag whether it is true or false. With no listener
                // set, the click is ignored.
                if (listener != null)
                    listener.onLocked(locked);
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
            }
        });
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    public void setPanelManager(PanelManager panelManager) {
        this.manager = panelManager;
    }

    @Override
    public void setPanelInfo(PanelInfo panelInfo) {
        this.panelInfo = panelInfo;
    }

    @Override
    public String getAction() {
        // Throws NullPointerException until setPanelInfo has been called; the same holds for
        // getPriority and getActionGroup.
        return panelInfo.getAction();
    }

    @Override
    public int getPriority() {
        return panelInfo.getPriority();
    }

    @Override
    public String getActionGroup() {
        return panelInfo.getActionGroup();
    }

    /**
     * Empty here, as are restoreOriginal(boolean) and setTargetItem; a subclass with state to undo
     * must override them.
     */
    @Override
    public void restoreOriginal() {
    }

    @Override
    public void restoreOriginal(boolean forRotate) {
    }

    @Override
    public void showPanel(IPanel currPanel) {
        // bringToFront raises this view above its siblings in the parent, so it draws on top of
        // the other panels.
        bringToFront();
        setVisibility(View.VISIBLE);
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.showbar));
        // The manager is updated before the old panel is hidden, so when that panel's onHide
        // fires, the manager already points at this panel.
        manager.setCurrPanel(this);
        // currPanel must be a different panel: passing this one hides it again right after it is
        // shown.
        if (currPanel != null)
            currPanel.hidePanel();
        if (onStateListener != null)
            onStateListener.onShow(this);
    }

    @Override
    public void hidePanel() {
        // The view goes GONE at once, and onHide fires immediately rather than when the animation
        // ends.
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.hidebar));
        setVisibility(View.GONE);
        if (onStateListener != null)
            onStateListener.onHide();
    }

    @Override
    public String getPanelType() {
        return "ok_cancel_panel";
    }

    @Override
    public void enableViews() {
        enableViews = true;
    }

    @Override
    public void disableViews() {
        enableViews = false;
    }

    @Override
    public boolean isViewsEnabled() {
        return enableViews;
    }

    @Override
    public void setTargetItem(int item) {
    }

    @Override
    public void setOnStateListener(ButtonPanel.OnStateListener listener) {
        this.onStateListener = listener;
    }

    @Override
    public void setListener(IOkCancelListener listener) {
        // Replaces any previous listener; setting null turns OK and Cancel into no-ops.
        this.listener = listener;
    }

    @Override
    public void unlockAll() {
        locked = false;
    }

    /**
     * The panel info must be a SliderPanelInfo here.
     */
    @Override
    public void unlockByProductId(String productId) {
        // For example, with product ids [a, b], "b" clears the lock and "c" leaves it as it was. A
        // panel info that is not a SliderPanelInfo throws ClassCastException, and a null one
        // throws NullPointerException.
        if (((SliderPanelInfo) panelInfo).getProductIds().contains(productId))
            locked = false;
    }
}
