/*
 * Decodes the first "uris" entry into a ProcessingView and builds a PaintPanel and a
 * CollageEditPanel. Both panels share one PanelManager and start hidden, and this activity listens
 * to both. Opening a panel clears unconfirmed strokes and sets the view's paint and move modes.
 * Confirming the paint panel (onLocked with false) applies its strokes. Cancelling the edit panel
 * restores the bitmap and translation that onShow saved. Save writes the view's current bitmap to
 * a new time-stamped JPEG.
 */
package com.zentenia.appphotoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belrivio.face.aging.R;
import com.zentenia.core.Utils;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.PaintPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.Structure;
import com.zentenia.panels.okcancel.CollageEditPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.views.ProcessingView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the photo given in "uris" with a paint panel and an edit panel (move, flip, rotate),
 * one at a time, and saves the result as a JPEG. The buttons call the on...Click methods from
 * the layout.
 */
public class ChooseProcessingActivity extends Activity implements PaintPanel.OnPaintButtonListener, IOkCancelListener {

	private ProcessingView photoView;
	private PaintPanel paintPanel;
	private CollageEditPanel editPanel;
	/**
	 * Holds the panel on show, or null when none is shown; openPanel, closePanel and the listener
	 * callbacks all branch on it.
	 */
	private final PanelManager manager = new PanelManager();
	/**
	 * This snapshot and the two offsets are set in onShow and read back only by onCancel.
	 */
	private Bitmap photoBeforeEdit;
	private float xBeforeEdit;
	private float yBeforeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_processing_portrait);

		// The paths come from Uri.parse on a plain file path, so getPath is that path.
		Uri uri = (Uri) getIntent().getParcelableArrayExtra(FacialFeatureActivity.INTENT_PARAM_URIS)[0];
		// A file that cannot be decoded gives null. The return after finish keeps the panels from
		// being built for a screen that has no photo.
		Bitmap photo = BitmapFactory.decodeFile(uri.getPath());
		if (photo == null) {
			Toast.makeText(this, "Cannot open the photo", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		photoView = (ProcessingView) findViewById(R.id.image);
		photoView.setPhoto(photo);

		paintPanel = new PaintPanel(this);
		paintPanel.setPanelManager(manager);
		paintPanel.setOnPaintButtonListener(this);
		paintPanel.setListener(this);
		editPanel = new CollageEditPanel(this);
		editPanel.setPanelManager(manager);
		editPanel.setStructure(new Structure(this));
		editPanel.setListener(this);
		ViewGroup panels = (ViewGroup) findViewById(R.id.bot_overlay_frame);
		panels.addView(paintPanel);
		panels.addView(editPanel);
		// Both panels start hidden and are only revealed through showPanel.
		paintPanel.setVisibility(View.GONE);
		editPanel.setVisibility(View.GONE);
	}

	public void onPaintClick(View v) {
		openPanel(paintPanel);
	}

	public void onEditClick(View v) {
		openPanel(editPanel);
	}

	public void onBackClick(View v) {
		finish();
	}

	public void onSaveClick(View v) {
		// Each save gets a new name, so saving twice leaves two separate files.
		String path = Utils.getFullFileName(this, getString(R.string.photoFolder), "jpg");
		try (FileOutputStream out = new FileOutputStream(path)) {
			photoView.getPhoto().compress(Bitmap.CompressFormat.JPEG, 95, out);
			Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A panel replaces the one shown; strokes not confirmed are dropped.
	 */
	private void openPanel(IPanel panel) {
		// Tapping the button of the panel already shown does nothing, so its strokes survive.
		if (manager.getCurrPanel() == panel)
			return;
		photoView.clearStrokes();
		photoView.setMoving(false);
		photoView.setPainting(panel == paintPanel);
		// showPanel is given the panel now on show, which is null when none is shown.
		panel.showPanel(manager.getCurrPanel());
	}

	private void closePanel() {
		// This assumes a panel is current; getCurrPanel would be null otherwise.
		manager.getCurrPanel().hidePanel();
		manager.setCurrPanel(null);
		photoView.clearStrokes();
		photoView.setPainting(false);
		photoView.setMoving(false);
	}

	@Override
	public void onPencil() {
		photoView.setErasing(false);
	}

	@Override
	public void onEraser() {
		photoView.setErasing(true);
	}

	@Override
	public void onUndo() {
		photoView.undo();
	}

	@Override
	public void onRedo() {
		photoView.redo();
	}

	@Override
	public void onLocked(boolean locked) {
		// A locked panel keeps its changes back; nothing in this app locks one.
		if (locked)
			return;
		if (manager.getCurrPanel() == paintPanel)
			photoView.applyStrokes();
		closePanel();
	}

	@Override
	public void onCancel() {
		if (manager.getCurrPanel() == editPanel) {
			// Restoring the saved bitmap undoes every flip and turn since onShow in one step.
			photoView.setPhoto(photoBeforeEdit);
			photoView.setTranslationX(xBeforeEdit);
			photoView.setTranslationY(yBeforeEdit);
		}
		closePanel();
	}

	/**
	 * Only the edit panel reports its show. Flips and turns make new bitmaps, so the photo
	 * itself is the copy that Cancel goes back to.
	 */
	@Override
	public void onShow() {
		photoBeforeEdit = photoView.getPhoto();
		xBeforeEdit = photoView.getTranslationX();
		yBeforeEdit = photoView.getTranslationY();
	}

	@Override
	public void onChange(int tool) {
		if (tool == CollageEditPanel.TOOL_MOVE) {
			// Move is a toggle: each press switches dragging on or off.
			photoView.setMoving(!photoView.isMoving());
			return;
		}
		Matrix m = new Matrix();
		if (tool == CollageEditPanel.TOOL_FLIP_HORIZONTAL)
			m.setScale(-1, 1);
		else if (tool == CollageEditPanel.TOOL_FLIP_VERTICAL)
			m.setScale(1, -1);
		else
			m.setRotate(90);
		Bitmap photo = photoView.getPhoto();
		// createBitmap returns a new bitmap, so the one saved for Cancel is left untouched. A turn
		// swaps the sides, so 400x300 becomes 300x400, and the filter flag smooths the resampling.
		photoView.setPhoto(Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true));
	}
}
