/*
 * A collage tool panel built on OKCancelPanel. setStructure inflates the panel_collage_edit
 * layout, finds the move, flip and rotate buttons and wires each to pass a TOOL_ code to the
 * inherited listener's onChange. The move button also toggles a framing flag and its icon, and
 * showPanel resets both to off and then calls the listener's onShow. showPanel relies on
 * btnToolMove, which findViews assigns.
 */
package com.zentenia.panels.okcancel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.belrivio.face.aging.R;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.Structure;

public class CollageEditPanel extends OKCancelPanel {

    /**
     * True while the move tool is toggled on; clicks on btnToolMove flip it and every showPanel
     * resets it to false.
     */
    private boolean framing = false;

    /**
     * Codes passed to listener.onChange to name the tool whose button was clicked.
     */
    public final static int TOOL_MOVE = 0;
    public final static int TOOL_FLIP_HORIZONTAL = 1;
    public final static int TOOL_FLIP_VERTICAL = 2;
    public final static int TOOL_ROTATE = 3;

    private ImageButton btnToolMove;
    private ImageButton btnToolFlipHorizontal;
    private ImageButton btnToolFlipVertical;
    private ImageButton btnToolRotate;

    public CollageEditPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CollageEditPanel(Context context) {
        this(context, null, 0);
    }

    public CollageEditPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void findViews() {
        // The parent's views are looked up first, then the four tool buttons from the collage
        // layout.
        super.findViews();

        btnToolMove = (ImageButton) findViewById(R.id.btnToolMove);
        btnToolFlipHorizontal = (ImageButton) findViewById(R.id.btnToolFlipHorizontal);
        btnToolFlipVertical = (ImageButton) findViewById(R.id.btnToolFlipVertical);
        btnToolRotate = (ImageButton) findViewById(R.id.btnToolRotate);
    }

    @Override
    public void showPanel(IPanel currPanel) {
        super.showPanel(currPanel);
        btnToolMove.setImageResource(R.drawable.tool_move_off_narrow);
        framing = false;
        if (listener != null)
            listener.onShow();
        invalidate();
    }

    @Override
    public void hidePanel() {
        super.hidePanel();
    }

    @Override
    public void setStructure(Structure structure) {
        // The inherited structure field is set directly, without calling the parent's
        // setStructure; a null Structure inflates nothing and wires no buttons.
        this.structure = structure;
        if (structure != null) {
            // Inflation must come before findViews, since the tool buttons exist only once this
            // layout has been added.
            LayoutInflater.from(context).inflate(R.layout.panel_collage_edit, this);
            findViews();
            btnToolMove.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Each click flips framing and picks the matching icon; onChange receives
                    // TOOL_MOVE in both directions, so the listener is not told which one.
                    framing = !framing;
                    if (framing) {
                        btnToolMove.setImageResource(R.drawable.tool_move_on_narrow);
                    } else {
                        btnToolMove.setImageResource(R.drawable.tool_move_off_narrow);
                    }
                    if (listener != null)
                        listener.onChange(TOOL_MOVE);
                }
            });

            btnToolFlipHorizontal.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (listener != null)
                        listener.onChange(TOOL_FLIP_HORIZONTAL);
                }
            });

            btnToolFlipVertical.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (listener != null)
                        listener.onChange(TOOL_FLIP_VERTICAL);
                }
            });

            btnToolRotate.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (listener != null)
                        listener.onChange(TOOL_ROTATE);
                }
            });
        }
    }

    public void setToDefaultValues() {

    }
}
