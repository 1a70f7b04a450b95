/*
 * A slide-in panel of paint controls. It inflates the panel_paint layout into itself and forwards
 * clicks on pencil, eraser, undo and redo to an OnPaintButtonListener, and clicks on OK and cancel
 * to an IOkCancelListener, each only when that listener is set. showPanel and hidePanel animate
 * the panel, register it with the PanelManager and report to an OnStateListener. Two sources of
 * panel data coexist: the PanelInfo given to setPanelInfo answers getAction, getPriority and
 * getActionGroup, while getPanelInfo searches the Structure by panel name to unlock by product id.
 * setPanelManager must be called before showPanel.
 */
package com.zentenia.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrivio.face.aging.R;
import com.zentenia.panels.okcancel.IOkCancel;
import com.zentenia.panels.okcancel.IOkCancelListener;

import java.util.List;

public class PaintPanel extends RelativeLayout implements IPanel, IOkCancel {

    private View btnPencil;
    private View btnEraser;
    private View btnUndo;
    private View btnRedo;
    private IPanel RootPanel;
    private Context context;
    public ButtonPanel.OnStateListener onStateListener;
    private Structure structure;
    private PanelInfo panelInfo;
    /**
     * Reported by isViewsEnabled; enableViews and disableViews flip only this flag and do not
     * change the buttons' enabled state.
     */
    private boolean enableViews = true;
    private OnPaintButtonListener onPaintButtonListener;
    /**
     * Sent to the OK listener through onLocked; unlockAll clears it, and unlockByProductId clears
     * it when the given id is listed for this panel.
     */
    private boolean locked = false;
    private IOkCancelListener listener;
    private String panelName;
    private PanelManager manager;

    public PaintPanel(Context context) {
        super(context);
        this.context = context;
        // Inflation must come before findViews, because findViews looks up the buttons among the
        // children just added; each constructor repeats this pair.
        LayoutInflater.from(context).inflate(R.layout.panel_paint, this);
        findViews();
    }

    public PaintPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.panel_paint, this);
        findViews();
    }

    public PaintPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.panel_paint, this);
        findViews();
    }

    public void setOnPaintButtonListener(OnPaintButtonListener onPaintButtonListener) {
        this.onPaintButtonListener = onPaintButtonListener;
    }

    @Override
    public void setPanelInfo(PanelInfo panelInfo) {
        // Backs getAction, getPriority and getActionGroup, which dereference it and so need this
        // call first; it is separate from the PanelInfo that getPanelInfo finds in the Structure.
        this.panelInfo = panelInfo;
    }

    @Override
    public String getAction() {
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

    public void findViews() {
        btnPencil = findViewById(R.id.btnPencil);
        btnEraser = findViewById(R.id.btnEraser);
        btnUndo = findViewById(R.id.btnUndo);
        btnRedo = findViewById(R.id.btnRedo);

        // Pencil and eraser form a two-way choice: each click calls the listener, then turns its
        // own icon on and the other off, and the icons change even without a listener.
        btnPencil.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onPaintButtonListener != null)
                    onPaintButtonListener.onPencil();
                ((ImageView) btnPencil).setImageResource(R.drawable.pencil_on);
                ((ImageView) btnEraser).setImageResource(R.drawable.eraser_off);
            }
        });

        btnEraser.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onPaintButtonListener != null)
                    onPaintButtonListener.onEraser();
                ((ImageView) btnPencil).setImageResource(R.drawable.pencil_off);
                ((ImageView) btnEraser).setImageResource(R.drawable.eraser_on);
            }
        });

        btnUndo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onPaintButtonListener != null)
                    onPaintButtonListener.onUndo();
            }
        });

        btnRedo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (onPaintButtonListener != null)
                    onPaintButtonListener.onRedo();
            }
        });

        View btnOK = findViewById(R.id.btnOK);
        View btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
            }
        });

        btnOK.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // OK hands the current locked value to onLocked, while cancel calls onCancel with
                // no arguments.
                if (listener != null)
                    listener.onLocked(locked);
            }
        });
    }

    private void addViews() {
        loadStandartViews();
    }

    public PanelInfo getPanelInfo() {
        // Scans from the last entry backwards, so when names repeat the last match wins: for
        // entries named A, B, A and panelName A it returns index 2. A null panelName never
        // matches, giving null, and structure must be set before this runs.
        for (int i = structure.getPanelsInfo().size() - 1; i >= 0; i--) {
            PanelInfo i_panelInfo = structure.getPanelsInfo().get(i);
            if (i_panelInfo.getName().equals(panelName)) {
                return i_panelInfo;
            }
        }
        return null;
    }

    public void setPanelManager(PanelManager panelManager) {
        this.manager = panelManager;
    }

    public void setRootPanel(IPanel rootPanel) {
        this.RootPanel = rootPanel;
    }

    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
        // A null Structure is stored but skips addViews.
        if (structure != null) {
            addViews();
        }
    }

    public PanelManager getPanelManager() {
        return manager;
    }

    public IPanel getRootPanel() {
        return RootPanel;
    }

    public void setPanelName(String name) {
        this.panelName = name;
    }

    public String getPanelName() {
        return panelName;
    }

    @Override
    public void restoreOriginal() {
    }

    @Override
    public void restoreOriginal(boolean forRotate) {
    }

    @Override
    public void showPanel(IPanel currPanel) {
        Log.d("AAA", "show SliderPanel");
        // bringToFront puts the panel above its siblings in the parent before it becomes visible
        // and starts the showbar animation.
        this.bringToFront();
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.showbar);
        setVisibility(View.VISIBLE);
        startAnimation(anim);

        // The manager must already be set. Each show resets the icons to pencil on and eraser off
        // without calling onPencil, so the listener is not told of the reset.
        getPanelManager().setCurrPanel(this);
        ((ImageView) btnPencil).setImageResource(R.drawable.pencil_on);
        ((ImageView) btnEraser).setImageResource(R.drawable.eraser_off);
        // The previous panel is hidden only after this one is visible and registered; a null
        // currPanel skips that step.
        if (currPanel != null)
            currPanel.hidePanel();

        if (onStateListener != null)
            onStateListener.onShow(null);
    }

    @Override
    public void hidePanel() {
        Log.d("AAA", "hide SilderPanel");
        // The hidebar animation starts and the panel becomes GONE in the same call.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.hidebar);
        startAnimation(anim);
        setVisibility(View.GONE);

        if (onStateListener != null)
            onStateListener.onHide();
    }

    @Override
    public String getPanelType() {
        return "paint_panel";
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

    public void setProgress(int progress) {
    }

    @Override
    public void unlockAll() {
        locked = false;
    }

    @Override
    public void unlockByProductId(String productId) {
        // The result of getPanelInfo is cast to SliderPanelInfo, so the Structure entry named
        // panelName must be one. Any matching id clears locked: ids [a, b] with productId b
        // unlock, and no match leaves locked as it was.
        List<String> productIds = ((SliderPanelInfo) getPanelInfo()).getProductIds();
        for (int i = 0; i < productIds.size(); i++) {
            if (productIds.get(i).equals(productId))
                locked = false;
        }
    }

    public List<String> getProductIds() {
        return ((SliderPanelInfo) getPanelInfo()).getProductIds();
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setListener(IOkCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnStateListener(ButtonPanel.OnStateListener listener) {
        this.onStateListener = listener;
    }

    private void loadStandartViews() {

    }

    /**
     * Callbacks for the four drawing buttons; each runs on a click, takes no arguments and fires
     * only once a listener is set through setOnPaintButtonListener.
     */
    public interface OnPaintButtonListener {

        void onPencil();

        void onEraser();

        void onUndo();

        void onRedo();
    }

}
