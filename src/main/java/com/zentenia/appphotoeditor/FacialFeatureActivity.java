/*
 * Shows one photo and lets the user try makeup, hair, beard and mustache overlays on it, drawn by
 * a FaceView. onCreate reads the image path from the launching intent, copies detector data and
 * mask assets to local storage, builds thumbnail strips for each category in both woman and man
 * modes, and wires the buttons. Each resume then runs the native landmark finder in the
 * background; its result either places the current hair mask or sends the user back to photo
 * selection. Every choice goes through a perform...OnClick method that swaps thumbnail highlights,
 * updates the FaceView and records a BeatyPattern snapshot in the history lists that back undo and
 * redo. Save, share and edit render the FaceView to a JPEG on a single-thread executor, sometimes
 * after an interstitial ad screen.
 */
package com.zentenia.appphotoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;
import com.quadalor.lib.YandexAd;
import com.zentenia.core.Utils;
import com.zentenia.util.RateUs;
import com.zentenia.views.FaceView;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FacialFeatureActivity extends Activity {
	
	private static final String TAG = "FacialFeatureActivity";	
	static {
        // Loads the native library behind FindFaceLandmarks when the class is first used. A load
        // failure is only printed, so the screen still opens and the native call fails later, when
        // detection runs.
        try {
            System.loadLibrary("native_sample");
        } catch (Error e) {
        	e.printStackTrace();
        } 
	}  	

	/**
	 * These prefixes choose the category in prepareMasks and performMaskOnClick. Joined with
	 * "woman_" or "man_" they also start thumbnail drawable names, e.g. "man_beard_", and
	 * getHairPath puts PREFIX_HAIR in front of the hair file name.
	 */
	public static final String PREFIX_HAIR = "hair_";
	public static final String PREFIX_EYES = "eyes_";
	public static final String PREFIX_BLUSHES = "blushes_";
	public static final String PREFIX_BEARD = "beard_";
	public static final String PREFIX_MUSTACHE = "mustache_";
	
	private static final int CALCULATION_SUCCESSFUL = 257;
	private static final int CALCULATION_ERROR = 258;
	
	public static final String FEATUREARRAY = "featurearray";
	/**
	 * Extra key for a Parcelable array of image Uris. onCreate reads it, and this screen writes it
	 * when it hands a photo to ChooseProcessingActivity.
	 */
	public static final String INTENT_PARAM_URIS = "uris";
	public static final String IMAGEPATH = "imgpath";
	/**
	 * Static, so it outlives this activity instance. The first man or woman selection in the
	 * process applies a random beauty pattern and clears the flag, and later selections skip that
	 * step while it stays false.
	 */
	public static boolean isRandomPatternNeeded = true;
	
	private static boolean active = false;
	
	// UI
	private View back; 
	/**
	 * Set when copying a detector data file fails; onResume then skips face detection entirely.
	 */
	private boolean error;
	
	/**
	 * The four bounds sliders only feed the log line of the btnSaveBounds handler and have no
	 * effect on the picture.
	 */
	private SeekBar sbLeft;
	private SeekBar sbTop;
	private SeekBar sbRight;
	private SeekBar sbBottom;
	/**
	 * Opacity and eyebrow-erase sliders exist once per mode; setSeekBarProgress keeps both copies
	 * of each pair at the same value as the FaceView.
	 */
	private SeekBar sbLipsAlphaMan;
	private SeekBar sbLipsAlphaWoman;
	private SeekBar sbEyeBrowsEraseMan;
	private SeekBar sbEyeBrowsEraseWoman;
	
	public FaceView faceView;
	
	/**
	 * Start menu where the user picks woman or man; while it is visible, the back press opens the
	 * exit dialog.
	 */
	private View manWomanSelectMenu;
	
	private View ivManSelect;
	private View ivManEye;
	private View ivManEyeLashes;
	private View ivManEyeBrows;
	private View ivManEyeShadows;
	private View ivManLips;
	private View ivManHair;
	private View ivManHairBlondeLong;
	private View ivManBlush;
	private View ivManBeard;
	private View ivManMustache;
	private View ivManBeaty;
	
	private View ivWomanSelect;
	private View ivWomanEye;
	private View ivWomanEyeBrows;
	private View ivWomanEyeShadows;
	private View ivWomanEyeLashes;
	private View ivWomanLips;
	private View ivWomanHair;
	private View ivWomanBlush;
	private View ivWomanBeard;
	private View ivWomanBeaty;
	
	/**
	 * Each category has an outer scroll panel that is shown and hidden as a whole and, for most
	 * categories, an inner ViewGroup that receives the generated thumbnails.
	 */
	private View manScrollMenuContainer;
	private ViewGroup manMasksHair;
	private View manScrollMasksContainer;
	private View manScrollEyeLashesContainer;
	private ViewGroup manEyeLashesContainerColors;
	private ViewGroup manEyeLashesContainerShapes;
	
	private View manScrollEyeLashesContainerColors;
	private View manScrollEyeBrowsContainer;
	private ViewGroup manEyeBrowsContainer;
	private View manScrollEyeShadowsContainer;
	private ViewGroup manEyeShadowsContainer;
	private View manScrollEyesContainer;
	private ViewGroup manEyesContainer;
	private ViewGroup manLipsContainer;
	private View manScrollLipsContainer;
	private ViewGroup manBeatyContainer;
	private View manScrollBeatyContainer;
	private ViewGroup manBeardContainer;
	private View manScrollBeardContainer;
	private ViewGroup manMustacheContainer;
	private View manScrollMustacheContainer;
	private ViewGroup manBlushesContainer;
	private View manScrollBlushesContainer;
	
	private View womanScrollMenuContainer;
	private ViewGroup womanMasksHair;
	private View womanScrollMasksContainer;
	private View womanScrollEyeLashesContainer;
	private ViewGroup womanEyeLashesContainerColors;
	private ViewGroup womanEyeLashesContainerShapes;
	private View womanScrollEyeLashesContainerColors;
	private View womanScrollEyeBrowsContainer;
	private ViewGroup womanEyeBrowsContainer;
	private View womanScrollEyeShadowsContainer;
	private ViewGroup womanEyeShadowsContainer;
	private View womanScrollEyesContainer;
	private ViewGroup womanEyesContainer;
	private ViewGroup womanLipsContainer;
	private View womanScrollLipsContainer;
	private ViewGroup womanBeatyContainer;
	private View womanScrollBeatyContainer;
	private ViewGroup womanBeardContainer;
	private View womanScrollBeardContainer;
	private ViewGroup womanBlushesContainer;
	private View womanScrollBlushesContainer;
	
	/**
	 * Progress dialog shown during detection. The null check in ProcessingTask.onPreExecute keeps
	 * a second run from stacking another dialog, and onPostExecute resets it to null.
	 */
	private ProgressDialog pd = null;
	
	/**
	 * Downscaled copy of the photo decoded by Initialize. Detection runs only while it is
	 * non-null, and it is recycled in onDestroy and goBack.
	 */
	private Bitmap mImage = null;	
	
	/**
	 * Thumbnail views in strip order, filled by the prepare methods. The perform methods walk
	 * these lists and switch each view between its "on" and "off" drawable by position.
	 */
	private List<ImageView> ivWomanMasksHair;
	private List<ImageView> ivWomanMasksEyes;
	private List<ImageView> ivWomanMasksBlushes;
	private List<ImageView> ivWomanMasksEyeBrows;
	private List<ImageView> ivWomanMasksEyeShadows;
	private List<ImageView> ivWomanMasksEyeLashesShapes;
	private List<ImageView> ivWomanMasksEyeLashesColor;
	private List<ImageView> ivWomanMasksLips;
	private List<ImageView> ivWomanMasksBeaty;
	private List<ImageView> ivWomanMasksBeard;
	
	private List<ImageView> ivManMasksHair;
	private List<ImageView> ivManMasksEyes;
	private List<ImageView> ivManMasksBlushes;
	private List<ImageView> ivManMasksEyeBrows;
	private List<ImageView> ivManMasksEyeShadows;
	private List<ImageView> ivManMasksEyeLashesShapes;
	private List<ImageView> ivManMasksEyeLashesColor;
	private List<ImageView> ivManMasksLips;
	private List<ImageView> ivManMasksBeaty;
	private List<ImageView> ivManMasksBeard;
	private List<ImageView> ivManMasksMustache;
	
	/**
	 * Mask numbers taken from file names by loadMasks and sorted ascending. A list position equals
	 * the thumbnail position, so an index from a tap picks the matching name here.
	 */
	private List<String> womanHairMasks = new ArrayList<String>();
	private List<String> womanEyesMasks = new ArrayList<String>();
	private List<String> womanBlushesMasks = new ArrayList<String>();
	private List<String> womanEyelashesMasks = new ArrayList<String>();
	private List<String> womanBeardMasks = new ArrayList<String>();
	private List<String> womanMustacheMasks = new ArrayList<String>();
	private List<String> manHairMasks = new ArrayList<String>();
	private List<String> manEyesMasks = new ArrayList<String>();
	private List<String> manBlushesMasks = new ArrayList<String>();
	private List<String> manEyelashesMasks = new ArrayList<String>();
	private List<String> manBeardMasks = new ArrayList<String>();
	private List<String> manMustacheMasks = new ArrayList<String>();
	
	/**
	 * One entry per incoming Uri, in intent order; only the first one is edited.
	 */
	public List<String> originalFileNames;
	private List<Boolean> originalFileTypes;
	
	/**
	 * Path of the photo being edited. It feeds the FaceView, the native detector and every screen
	 * this one hands the photo to.
	 */
	private String imgFacePath = "";
	
	/**
	 * Starts as mask "0", so the first detection pass places hair mask 0 with the bounds
	 * getMaskBounds finds for it.
	 */
	private String hairName = "0";
	private String blushName;
	private String beardName;
	private String mustacheName;

	/**
	 * Name of the mask applied last in each category, null after a revert. While it is null or
	 * "0", the next change of that category passes the new mask's bounds to the FaceView;
	 * otherwise it passes null in place of bounds.
	 */
	private String lastHairName = null;
	private String lastBlushName = null;
	private String lastBeardName = null;
	private String lastMustacheName = null;

	/**
	 * Int array from the native detector. null, or a first pair of -1, -2 or -3, is treated as "no
	 * face" by ProcessingTask.
	 */
	private int[] facePoints;

	/**
	 * Added to sbRight's progress in the bounds log line; the bottom value gets a fixed 300
	 * instead.
	 */
	private static final int rightOffset = 200;
		
	/**
	 * Chooses between the woman and man strips, lists and asset folders. It stays false until the
	 * user taps one of the two mode buttons.
	 */
	private boolean isWomanSelected;
	
	/**
	 * Undo history, newest last; each entry is a full snapshot of the look. redoOrderList holds
	 * the entries that undo popped, newest last, and a direct tap in any category clears it.
	 */
	private List<BeatyPattern> orderList = new ArrayList<BeatyPattern>();
	private List<BeatyPattern> redoOrderList = new ArrayList<BeatyPattern>();
	
	/**
	 * True when the top history entry is the look now on screen, as set by addNewStatePattern.
	 * Undo then has to drop that entry and re-apply the one below it, so the undo button needs two
	 * entries in that state.
	 */
	private boolean isCurrentState = false;
	/**
	 * While true, replayed choices (fromUser false) write their values into the top history entry.
	 * chooseBeatyPattern clears it when a replay ends.
	 */
	private boolean isChooseFullPattern = false;

	/**
	 * One background thread, so detection and saves run one at a time in submit order. handler
	 * posts each result back to the main thread, where views may be touched.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * When false, no history entry is created and the perform methods record nothing. Redo turns
	 * it off because the entry it re-applies is already back on orderList, and chooseBeatyPattern
	 * turns it on again.
	 */
	private boolean isEnableCreatePatternOrder = true;
	/**
	 * Running number for history entries that do not reuse a pattern's own number.
	 */
	private int nextPatternNumber = 0;
	
	private View btnUndo;
	private View btnRedo;
	
	
	/**
	 * Request codes for LoadingAdsActivity. onActivityResult runs the matching deferred action for
	 * each of them.
	 */
	private static final int REQUEST_ADS_BACK  = 40;
    private static final int REQUEST_ADS_SAVE  = 50;
    private static final int REQUEST_ADS_SHARE = 30;
    private boolean adsAlreadyShow = false;    
	private View bannerView;
	
	/**
	 * Shows undo only when there is an earlier look to go back to. With isCurrentState the top
	 * entry is the look on screen, so e.g. one entry hides undo while two show it; without it one
	 * entry is enough. Redo is shown whenever redoOrderList is non-empty.
	 */
	private void checkUndoRedo() {
		if (isCurrentState) {
			if (orderList.size() > 1) {
				btnUndo.setVisibility(View.VISIBLE);
			} else {
				btnUndo.setVisibility(View.INVISIBLE);
			}
		} else {
			if (orderList.size() > 0) {
				btnUndo.setVisibility(View.VISIBLE);
			} else {
				btnUndo.setVisibility(View.INVISIBLE);
			}
		}
		
		if (redoOrderList.size() == 0) {
			
			btnRedo.setVisibility(View.INVISIBLE);
		} else {
			btnRedo.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Simulates a tap on the first thumbnail of a strip; for every strip that thumbnail maps to
	 * index 0. A null container or an empty strip is skipped, and the tap runs the normal fromUser
	 * path of that strip.
	 */
	private void callClick(ViewGroup container) {
		if (container != null) {
			View v = container.getChildAt(0);
			if (v != null) {
				v.callOnClick();
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any of the findViewById calls below.
		setContentView(R.layout.activity_facial_feature);
		
        // Caches whether an interstitial is ready in three settings flags, one per deferred
        // action. Each flag becomes true when the ad loads and false when loading fails, and the
        // back, save and share handlers read it to decide whether to go through
        // LoadingAdsActivity.
        if (!IsAdsHidden()) {    	
		YandexAd.loadInterstitial(this, getString(R.string.adUnitIdInterstitial), new YandexAd.AdLoadCallback() {                                                                        
			@Override
			public void onAdLoaded() {
				SettingsHelper.setBoolean(self(), "back", true);
				SettingsHelper.setBoolean(self(), "save", true);
				SettingsHelper.setBoolean(self(), "share", true);
			}

			@Override
			public void onAdFailedToLoad() {
				SettingsHelper.setBoolean(self(), "back", false);
				SettingsHelper.setBoolean(self(), "save", false);
				SettingsHelper.setBoolean(self(), "share", false);
			}            
        });
        initYandexBanner();
       }    
		
		sbLeft = (SeekBar) findViewById(R.id.sbLeft);
		sbTop = (SeekBar) findViewById(R.id.sbTop);
		sbRight = (SeekBar) findViewById(R.id.sbRight);
		sbBottom = (SeekBar) findViewById(R.id.sbBottom);
		
		sbLipsAlphaMan = (SeekBar) findViewById(R.id.sbLipsAlphaMan);
		sbLipsAlphaWoman = (SeekBar) findViewById(R.id.sbLipsAlphaWoman);
		
		sbEyeBrowsEraseMan = (SeekBar) findViewById(R.id.sbEyeBrowsEraseMan);
		sbEyeBrowsEraseWoman = (SeekBar) findViewById(R.id.sbEyeBrowsEraseWoman);		
		
		// ACTION_VIEW opens the single image in the intent's data Uri; any other launch passes an
		// array under INTENT_PARAM_URIS.
		Intent intent = getIntent();
		Parcelable[] uris;
		
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			uris = new Parcelable[] { intent.getData() };
		} else {
			uris = intent.getParcelableArrayExtra(INTENT_PARAM_URIS);			
		}
		
		originalFileNames = new ArrayList<String>();
		originalFileTypes = new ArrayList<Boolean>();
		if (uris != null) {
			final String[] filePathColumn = { MediaStore.Images.Media.DATA };
            for (Parcelable uri_ : uris) {
                Uri uri = (Uri) uri_;
                // When the URI resolves through MediaStore, its file path is kept and the type
                // entry is false. Otherwise, or when the provider has no file path column, the URI
                // path is used as it is and the entry is true.
                Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                int columnIndex = cursor != null ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                if (columnIndex != -1) {
	    			// Only the first row is read, since the query targets a single image Uri.
	    			cursor.moveToFirst();
	    			originalFileNames.add(cursor.getString(columnIndex));
	    			originalFileTypes.add(false);
                } else {
                	originalFileNames.add(uri.getPath());
	    			originalFileTypes.add(true);
                }
			}
		}
		
		// A launch without images leaves the list empty, and get(0) then throws
		// IndexOutOfBoundsException, so callers must pass at least one image.
		imgFacePath = originalFileNames.get(0);
		
		Log.d("BAC", imgFacePath);		
		
		// The three cascade files live in a private app directory. If any one of them is missing,
		// all three are copied again from raw resources.
		File f = getDir("stasmdata", Context.MODE_PRIVATE);
		File faceData = new File(f,"haarcascade_frontalface_alt2.xml");
		File eyeLData = new File(f,"haarcascade_mcs_lefteye.xml");
		File eyeRData = new File(f, "haarcascade_mcs_righteye.xml");
		if(!faceData.exists() || !eyeLData.exists() || !eyeRData.exists()){
			putDataFileInLocalDir(R.raw.haarcascade_frontalface_alt2, faceData);
			putDataFileInLocalDir(R.raw.haarcascade_mcs_lefteye, eyeLData);
			putDataFileInLocalDir(R.raw.haarcascade_mcs_righteye, eyeRData);
		}
		
		faceView = (FaceView) findViewById(R.id.faceView);
		
		// The masks ship in the app's assets; loadMasks lists them from the external files folder.
		Utils.copyAssets(this, "sd", new File(getExternalFilesDir(null), "assets/sd"));
		// Each list must be filled before prepareMasks builds its thumbnails from it.
		// womanBeardMasks and womanMustacheMasks are not loaded here, so the woman beard strip
		// ends up with no thumbnails.
		loadMasks(womanBlushesMasks, "woman/blushes");
		loadMasks(womanEyesMasks, "woman/eyes");
		loadMasks(womanHairMasks, "woman/masks");
		loadMasks(manBeardMasks, "man/beards");
		loadMasks(manBlushesMasks, "man/blushes");		
		loadMasks(manEyesMasks, "man/eyes");
		loadMasks(manHairMasks, "man/masks");
		loadMasks(manMustacheMasks, "man/mustaches");

		manWomanSelectMenu = findViewById(R.id.manWomanSelectMenu);

		// Containers must be bound before the prepare methods add thumbnails to them.
		findViewsForWoman();
		findViewsForMan();
		
		// Strips for both modes are built up front, so switching between woman and man later only
		// changes which menus are visible.
		prepareMasks(womanBeardContainer, PREFIX_BEARD, true);
		prepareMasks(womanMasksHair, PREFIX_HAIR, true);
		prepareMasks(womanBlushesContainer, PREFIX_BLUSHES, true);
		prepareMasks(womanEyesContainer, PREFIX_EYES, true);
		prepareLips(womanLipsContainer, true);		
		prepareEyelashesColors(womanEyeLashesContainerColors, true);		
		prepareEyeLashesShapes(womanEyeLashesContainerShapes, true);
		prepareEyeBrows(womanEyeBrowsContainer, true);
		prepareEyeShadows(womanEyeShadowsContainer, true);
		prepareBeatyPatterns(womanBeatyContainer, true);

		prepareMasks(manBeardContainer, PREFIX_BEARD, false);
		prepareMasks(manMasksHair, PREFIX_HAIR, false);
		prepareMasks(manMustacheContainer, PREFIX_MUSTACHE, false);
		prepareMasks(manBlushesContainer, PREFIX_BLUSHES, false);
		prepareMasks(manEyesContainer, PREFIX_EYES, false);
		prepareLips(manLipsContainer, false);		
		prepareEyelashesColors(manEyeLashesContainerColors, false);
		prepareEyeLashesShapes(manEyeLashesContainerShapes, false);
		prepareEyeBrows(manEyeBrowsContainer, false);
		prepareEyeShadows(manEyeShadowsContainer, false);
		prepareBeatyPatterns(manBeatyContainer, false);

		ivManSelect = findViewById(R.id.ivManSelect);
		ivWomanSelect = findViewById(R.id.ivWomanSelect);
		
		ivWomanEye = findViewById(R.id.ivWomanEye);
		ivWomanEyeBrows = findViewById(R.id.ivWomanEyeBrows);
		ivWomanEyeShadows = findViewById(R.id.ivWomanEyeShadows);
		ivWomanEyeLashes = findViewById(R.id.ivWomanEyeLashes);
		ivWomanLips = findViewById(R.id.ivWomanLips);
		ivWomanBeaty = findViewById(R.id.ivWomanBeaty);		
		ivWomanHair =findViewById(R.id.ivWomanHair);
		ivWomanBlush = findViewById(R.id.ivWomanBlush);
		ivWomanBeard = findViewById(R.id.ivWomanBeard);
		
		ivManEye = findViewById(R.id.ivManEye);
		ivManEyeBrows = findViewById(R.id.ivManEyeBrows);
		ivManEyeShadows = findViewById(R.id.ivManEyeShadows);
		ivManEyeLashes = findViewById(R.id.ivManEyeLashes);
		ivManLips = findViewById(R.id.ivManLips);
		ivManBeaty = findViewById(R.id.ivManBeaty);
		ivManHair =findViewById(R.id.ivManHair);
		ivManHairBlondeLong = findViewById(R.id.ivManHairBlondeLong);
		ivManBlush = findViewById(R.id.ivManBlush);
		ivManBeard = findViewById(R.id.ivManBeard);
		ivManMustache  = findViewById(R.id.ivManMustache);

		// Switches to man mode and shows the man menu. On the first selection in the process a
		// random stock pattern is applied: nextInt(20) + 1 yields a position from 1 to 20, e.g. a
		// draw of 0 gives position 1. isChooseFullPattern is set first so that the replay fills
		// the new history entry.
		ivManSelect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPanel(manScrollMenuContainer); 
				hidePanel(manWomanSelectMenu);
				findViewById(R.id.womanScrollMenuContainer).setVisibility(View.INVISIBLE);
				findViewById(R.id.womanMenu).setVisibility(View.INVISIBLE);
				findViewById(R.id.manMenu).setVisibility(View.VISIBLE);
				isWomanSelected = false;
				if (isRandomPatternNeeded) {
					Random r = new Random();
					isChooseFullPattern = true;
					beatyPatternsOnClick(r.nextInt(20) + 1, false, false);
					isRandomPatternNeeded = false;
				}
			}
		});
		
		// Same as the man button, but with the woman menu and strips.
		ivWomanSelect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPanel(womanScrollMenuContainer); 
				hidePanel(manWomanSelectMenu);
				findViewById(R.id.manScrollMenuContainer).setVisibility(View.INVISIBLE);
				findViewById(R.id.womanMenu).setVisibility(View.VISIBLE);
				findViewById(R.id.manMenu).setVisibility(View.INVISIBLE);
				isWomanSelected = true;
				if (isRandomPatternNeeded) {
					Random r = new Random();
					isChooseFullPattern = true;
					beatyPatternsOnClick(r.nextInt(20) + 1, false, true);
					isRandomPatternNeeded = false;
				}
			}
		});
		
		// Each category button puts the FaceView into the matching mode, syncs the sliders for
		// that mode, and swaps the mode menu for the category panel; goToTopMenu reverses these
		// steps.
		ivWomanEye.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYE);
				
				setSeekBarProgress();
				showPanel(womanScrollEyesContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});
		
		ivWomanEyeBrows.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYEBROWS);
				
				setSeekBarProgress();
				
				showPanel(womanScrollEyeBrowsContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});	
		
		ivWomanEyeShadows.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYESHADOWS);
				
				setSeekBarProgress();
				
				showPanel(womanScrollEyeShadowsContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});		
	
		ivWomanEyeLashes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYELASHES);
				
				setSeekBarProgress();
				
				showPanel(womanScrollEyeLashesContainer);				
				hidePanel(womanScrollMenuContainer);
			}
		});	
				
		ivWomanLips.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_LIPS);

				setSeekBarProgress();
				
				showPanel(womanScrollLipsContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});	
		
		ivWomanBeaty.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Beauty patterns use MODE_NONE, the same mode goToTopMenu restores.
				faceView.setMode(FaceView.MODE_NONE);
				
				setSeekBarProgress();
				
				showPanel(womanScrollBeatyContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});	
		
		ivWomanHair.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_HAIR);
				
				setSeekBarProgress();
				
				showPanel(womanScrollMasksContainer);
				womanMasksHair.setVisibility(View.VISIBLE);
				
				hidePanel(womanScrollMenuContainer);
			}
		});			
		
		ivWomanBlush.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_BLUSH);
				
				setSeekBarProgress();
				
				showPanel(womanScrollBlushesContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});		
		
		ivWomanBeard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_BEARD);
				
				setSeekBarProgress();
				
				showPanel(womanScrollBeardContainer);
				hidePanel(womanScrollMenuContainer);
			}
		});
	
		ivManEye.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYE);
				
				setSeekBarProgress();

				showPanel(manScrollEyesContainer);
				hidePanel(manScrollMenuContainer);
			}
		});
		
		ivManEyeBrows.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYEBROWS);

				setSeekBarProgress();
				
				showPanel(manScrollEyeBrowsContainer);
				hidePanel(manScrollMenuContainer);
			}
		});
		
		ivManEyeShadows.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYESHADOWS);

				setSeekBarProgress();
				
				showPanel(manScrollEyeShadowsContainer);
				hidePanel(manScrollMenuContainer);
			}
		});		
		
		ivManEyeLashes.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_EYELASHES);

				setSeekBarProgress();
				
				showPanel(manScrollEyeLashesContainer);
				hidePanel(manScrollMenuContainer);
			}
		});
		
		ivManLips.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_LIPS);

				setSeekBarProgress();
				
				showPanel(manScrollLipsContainer);
				hidePanel(manScrollMenuContainer);
			}
		});	
		
		ivManBeaty.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_NONE);

				setSeekBarProgress();
				
				showPanel(manScrollBeatyContainer);
				hidePanel(manScrollMenuContainer);
			}
		});	
		
		ivManHair.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_HAIR);
				
				setSeekBarProgress();
				
				showPanel(manScrollMasksContainer);
				manMasksHair.setVisibility(View.VISIBLE);
				
				hidePanel(manScrollMenuContainer);

			}
		});		
		
		ivManBlush.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_BLUSH);

				setSeekBarProgress();
				
				showPanel(manScrollBlushesContainer);
				hidePanel(manScrollMenuContainer);
			}
		});
		
		ivManBeard.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_BEARD);

				setSeekBarProgress();
				
				showPanel(manScrollBeardContainer);
				hidePanel(manScrollMenuContainer);
			}
		});
		
		ivManMustache.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				faceView.setMode(FaceView.MODE_MUSTACHE);

				setSeekBarProgress();
				
				showPanel(manScrollMustacheContainer);
				hidePanel(manScrollMenuContainer);
			}
		});		

		// Logs the slider values in the left;top;right;bottom form that getMaskBounds parses from
		// bounds_ strings. E.g. progress 10, 20, 30 and 40 logs "10;20;230;340", with 200 added to
		// right and 300 to bottom.
		findViewById(R.id.btnSaveBounds).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Log.d("maskBounds", "maskBounds == " + sbLeft.getProgress() + ";" + sbTop.getProgress() + ";" 
						+ (sbRight.getProgress() + rightOffset) + ";" + (sbBottom.getProgress()+  300));				
			}
		});
		
		// The opacity is applied only when the thumb is released, not on each progress step.
		sbLipsAlphaMan.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					
			public void onStopTrackingTouch(SeekBar seekBar) {
				faceView.setLipsAlpha(seekBar.getProgress());								
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		sbEyeBrowsEraseMan.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				faceView.setSkinAlpha(seekBar.getProgress());
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});		
		
		sbLipsAlphaWoman.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				faceView.setLipsAlpha(seekBar.getProgress());								
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		sbEyeBrowsEraseWoman.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				faceView.setSkinAlpha(seekBar.getProgress());
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});		
		
		findViewById(R.id.processing_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RateUs.showExitDialog(FacialFeatureActivity.this, new Runnable() {
					@Override
					public void run() {
						// Goes through the ad screen only when ads are shown and an interstitial
						// loaded; onActivityResult with REQUEST_ADS_BACK then opens the camera
						// screen. Otherwise the camera screen opens at once and this one finishes.
						if (!IsAdsHidden() && SettingsHelper.getBoolean(FacialFeatureActivity.this, "back", false)) {
							Intent intent = new Intent(FacialFeatureActivity.this, LoadingAdsActivity.class);
							intent.putExtra("interstitialId", "back");
							startActivityForResult(intent, REQUEST_ADS_BACK);	
						} else {
							Intent intent = new Intent(FacialFeatureActivity.this, CameraPreviewActivity.class);
							startActivity(intent);
							finish();
						}
					}
				});
			}
		});
		
		findViewById(R.id.imgRevert).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resets every category by tapping the first thumbnail of each strip and then
				// clears the FaceView. The last*Name fields are nulled first, so each mask change
				// that follows passes its bounds again. The taps run with fromUser true and add
				// history entries, and the last two lines hide undo and redo directly.
				orderList.clear();
				redoOrderList.clear();
				lastBlushName = null;
				lastHairName = null;
				lastBeardName = null;
				lastMustacheName = null;
				callClick(womanMasksHair);
				callClick(womanEyeShadowsContainer);
				callClick(womanEyeBrowsContainer);
				callClick(womanEyeLashesContainerColors);
				callClick(womanEyeLashesContainerShapes);
				callClick(womanEyesContainer);
				callClick(womanLipsContainer);
				callClick(womanBlushesContainer);
				callClick(womanBeardContainer);
				callClick(manMasksHair);
				callClick(manEyeShadowsContainer);
				callClick(manEyeBrowsContainer);
				callClick(manEyeLashesContainerColors);
				callClick(manEyeLashesContainerShapes);
				callClick(manEyesContainer);
				callClick(manLipsContainer);
				callClick(manBlushesContainer);
				callClick(manBeardContainer);
				callClick(manMustacheContainer);
				faceView.clear();
				goToTopMenu();
				btnUndo.setVisibility(View.INVISIBLE);
				btnRedo.setVisibility(View.INVISIBLE);
			}
		});		
		
		findViewById(R.id.btnSavePhoto).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When an interstitial is ready and ads are shown, the save waits for the ad
				// screen and runs from onActivityResult; otherwise it runs now. SaveTask's steps
				// are called by hand: onPreExecute on the main thread, doInBackground on the
				// executor thread, and onPostExecute posted back to the main thread.
				if (SettingsHelper.getBoolean(self(), "save", false) && !IsAdsHidden()) {
					Intent intent = new Intent(self(), LoadingAdsActivity.class);
					intent.putExtra("interstitialId", "save");
					startActivityForResult(intent, REQUEST_ADS_SAVE);	
				} else {
					final SaveTask task = new SaveTask(SaveTask.SAVE_MODE_SAVE);
					task.onPreExecute();
					executor.execute(new Runnable() {
						@Override
						public void run() {
							task.doInBackground();
							handler.post(new Runnable() {
								@Override
								public void run() {
									task.onPostExecute(null);
								}
							});
						}
					});
				}				
			}
		});
		
		findViewById(R.id.processing_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same gate and threading as saving, with SAVE_MODE_SHARE, so the share sheet
				// opens after the file is written.
				if (SettingsHelper.getBoolean(self(), "share", false) && !IsAdsHidden()) {
					Intent intent = new Intent(self(), LoadingAdsActivity.class);
					intent.putExtra("interstitialId", "share");
					startActivityForResult(intent, REQUEST_ADS_SHARE);	
				} else {					
					final SaveTask task = new SaveTask(SaveTask.SAVE_MODE_SHARE);
					task.onPreExecute();
					executor.execute(new Runnable() {
						@Override
						public void run() {
							task.doInBackground();
							handler.post(new Runnable() {
								@Override
								public void run() {
									task.onPostExecute(null);
								}
							});
						}
					});
				}
			}
		});
		
		findViewById(R.id.btnEdit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No ad gate: the render is saved and then reopened in the editing screen.
				final SaveTask task = new SaveTask(SaveTask.SAVE_MODE_EDIT);
				task.onPreExecute();
				executor.execute(new Runnable() {
					@Override
					public void run() {
						task.doInBackground();
						handler.post(new Runnable() {
							@Override
							public void run() {
								task.onPostExecute(null);
							}
						});
					}
				});				
			}
		});
		
		(btnUndo = findViewById(R.id.btnUndo)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (orderList.size() == 0) return;
				
				// The top entry moves to redo in every case. If it was the look on screen and an
				// older entry exists, that older entry is also removed and replayed. The replay
				// appends a fresh entry for it, because isEnableCreatePatternOrder is true here.
				BeatyPattern last = orderList.remove(orderList.size() - 1);
				redoOrderList.add(last);
				BeatyPattern pattern;
				Log.d("UndoRedo", "undo pattern " + (last.number + 1) + " flag 1");
				
				// Example: with entries A and B, B on screen, B moves to redo, A is removed and
				// replayed, and orderList ends as [A] with isCurrentState true again. With a
				// single entry that entry itself is replayed and appended again.
				if (isCurrentState && orderList.size() > 0) {
					pattern = orderList.remove(orderList.size() - 1);
					Log.d("UndoRedo", "undo pattern " + (pattern.number + 1) + " with hair " + pattern.hair + " flag 2");
					Log.d("UndoRedo", "add to redo pattern " + (pattern.number + 1) + " with hair " + pattern.hair + " flag 3");
				} else {
					pattern = last;
					Log.d("UndoRedo", "add to redo pattern " + (pattern.number + 1) + " with hair " + pattern.hair + " flag 4");
				}

				// Cleared before the replay, which sets it back through addNewStatePattern;
				// isChooseFullPattern lets the replayed choices fill the new entry.
				isCurrentState = false;
				isChooseFullPattern = true;
				
				// An entry at position -1 is replayed from its own fields. Any other position
				// reloads the stock pattern at that thumbnail position, which also re-highlights
				// that thumbnail.
				if (pattern.position == -1) {
					chooseBeatyPattern(pattern, -1, true, pattern.isWoman);
					Log.d("UndoRedo", "pattern chooseBeatyPattern(pattern, -1, true)");
				} else {
					beatyPatternsOnClick(pattern.position, true, pattern.isWoman);
					Log.d("UndoRedo", "pattern beatyPatternsOnClick(pattern.position, true)");
				}
		
				printUndoRedo();		
				checkUndoRedo();
			}
		});
		
		(btnRedo = findViewById(R.id.btnRedo)).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (redoOrderList.size() == 0) return;
				
				printUndoRedo();
				
				// The entry goes back onto orderList as it is, so history creation is switched off
				// during the replay to avoid a second copy, and with isChooseFullPattern false the
				// entry is not written to. chooseBeatyPattern switches creation back on at the
				// end.
				BeatyPattern pattern = redoOrderList.remove(redoOrderList.size() - 1);
				orderList.add(pattern);
				Log.d("UndoRedo", "redo pattern " + (pattern.number + 1) + " flag 5");

				isCurrentState = true;
				isChooseFullPattern = false;
				isEnableCreatePatternOrder = false;
				Log.d("AAA", "pattern apply with number " + (pattern.number + 1));
				if (pattern.position == -1) {
					chooseBeatyPattern(pattern, -1, true, pattern.isWoman);
				} else {
					beatyPatternsOnClick(pattern.position, true, pattern.isWoman);
				}

				printUndoRedo();
				checkUndoRedo();
			}
		});
		
		checkUndoRedo();
		IsAdsHidden();
		Initialize();
		setSeekBarProgress();
	}
	
	/**
	 * Debug log of both stacks. Each entry prints as number + 1 followed by its hair name in
	 * brackets when that name is non-empty, e.g. entries numbered 0 and 1, the second with hair
	 * "5", log "undo list pattern: 1() 2(hair 5) ".
	 */
	private void printUndoRedo() {
		String str = "undo list pattern: ";
		for (int i = 0; i < orderList.size(); i++) {
			str += (orderList.get(i).number + 1) + "(";
			if (!orderList.get(i).hair.isEmpty()) { 
				str += "hair " + orderList.get(i).hair;
			}
			str += ") ";
		}
		Log.d("UndoRedo", str);
		
		str = "redo list pattern: ";
		for (int i = 0; i < redoOrderList.size(); i++) {
			str += (redoOrderList.get(i).number + 1) + "(";
			if (!redoOrderList.get(i).hair.isEmpty()) { 
				str += "hair " + redoOrderList.get(i).hair;
			}
			str += ") ";
		}
		Log.d("UndoRedo", str);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Only the eyebrows and lips modes have sliders to sync. For eyebrows a skin alpha of -1 means
	 * unset and becomes 127, which is written back to the FaceView so that the view and both
	 * sliders agree.
	 */
	private void setSeekBarProgress() {
		if (faceView.getMode() == FaceView.MODE_EYEBROWS) {
			int value = (int) faceView.getSkinAlpha();
			if (value == -1) value = 127;
			faceView.setSkinAlpha(value);
			sbEyeBrowsEraseMan.setProgress(value);
			sbEyeBrowsEraseWoman.setProgress(value);
		} else if (faceView.getMode() == FaceView.MODE_LIPS) {
			sbLipsAlphaMan.setProgress((int)faceView.getLipsAlpha());
			sbLipsAlphaWoman.setProgress((int)faceView.getLipsAlpha());
		}
	}
	
	/**
	 * Fills the list with the last underscore-separated part of each file name after ".png" is
	 * removed, e.g. "hair_12.png" gives "12". A missing folder leaves the list empty.
	 */
	private void loadMasks(List<String> to, String folder) {
		to.clear();
		
		String path = getExternalFilesDir(null).toString() + "/assets/sd/" + folder;
		File dir = new File(path);

		if (dir.exists()) {
			File[] filelist = dir.listFiles();
			
			// listFiles gives no defined order, which is why the list is sorted below.
			for (int i = 0; i < filelist.length; i++) {
				String fName = filelist[i].getName().replace(".png", "");
				
				String[] array = fName.split("_");
				to.add(array[array.length - 1]);
			}
		}
		
		// Sorts numerically, so "2" comes before "10"; a name whose last part is not an integer
		// makes the sort throw NumberFormatException.
		Collections.sort(to, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				String[] s1 = lhs.split("_");
				String[] s2 = rhs.split("_");
				Integer i1 = Integer.valueOf(s1[s1.length - 1]);
				Integer i2 = Integer.valueOf(s2[s2.length - 1]);
				return i1.compareTo(i2);
			}
		});
	}	
	
	/**
	 * Selects mask index for a prefix. fromUser true means a direct tap: the redo list is dropped
	 * and a new history entry is appended. fromUser false is a replay from a pattern and writes
	 * into the last entry only while isChooseFullPattern is set. A prefix not matched below keeps
	 * the hair lists.
	 */
	private void performMaskOnClick(final int index, final String prefix, boolean fromUser, boolean isWoman) {
		if (fromUser) redoOrderList.clear();
		
		List<ImageView> masks = ivWomanMasksHair;
		List<String> maskNames = womanHairMasks;
		if (!isWoman) {
			masks = ivManMasksHair;
			maskNames = manHairMasks;
		}
		
		if (prefix.equals(PREFIX_HAIR)) {
			masks = ivWomanMasksHair;
			maskNames = womanHairMasks;
			if (!isWoman) {
				masks = ivManMasksHair;
				maskNames = manHairMasks;
			}
		}
		
		if (prefix.equals(PREFIX_EYES)) {
			masks = ivWomanMasksEyes;
			maskNames = womanEyesMasks;
			if (!isWoman) {
				masks = ivManMasksEyes;
				maskNames = manEyesMasks;
			}
		}
		
		if (prefix.equals(PREFIX_BLUSHES)) {
			masks = ivWomanMasksBlushes;
			maskNames = womanBlushesMasks;
			if (!isWoman) {
				masks = ivManMasksBlushes;
				maskNames = manBlushesMasks;
			}
		}

		if (prefix.equals(PREFIX_BEARD)) {
			masks = ivWomanMasksBeard;
			maskNames = womanBeardMasks;
			if (!isWoman) {
				masks = ivManMasksBeard;
				maskNames = manBeardMasks;
			}
		}
		
		// Woman mode has no mustache lists, so in that case masks and maskNames stay on the woman
		// hair lists.
		if (prefix.equals(PREFIX_MUSTACHE)) {
			if (!isWoman) {
				masks = ivManMasksMustache;
				maskNames = manMustacheMasks;
			}
		}
		
		// Gives thumbnail name prefixes such as "man_beard_" for getResourceId.
		String resourcePrefix = "woman_" + prefix;
		if (!isWoman) resourcePrefix = "man_" + prefix;
		
		// Set images
		if (masks != null){
			// masks is null only for a prefix whose thumbnails were never built; they are left as
			// they are.
			for (int i = 0; i < masks.size(); i++){
				if (i != index){
					// Thumbnails are matched by the tag set in prepareMasks, which equals their
					// position. The view at index gets its "on" image and every other view its
					// "off" image.
					int resID = getResourceId(resourcePrefix, false, Integer.parseInt(masks.get(i).getTag().toString()));
					if (resID != 0)
						masks.get(i).setImageResource(resID);
				}
				else{
					int resID = getResourceId(resourcePrefix, true, Integer.parseInt(masks.get(i).getTag().toString()));
					if (resID != 0)
						masks.get(i).setImageResource(resID);
				}
			}
		}
		
		// Hair stores the mask name, not the index, in the history entry. chooseBeatyPattern
		// parses that name back into an index, which lands on the same mask while names match
		// positions, as in the sorted list "0", "1", "2".
		if (prefix.equals(PREFIX_HAIR)) {
			hairName = maskNames.get(index);
			
			RectF r = getMaskBounds(hairName);
			
			Log.d("AAA", "lastHairName = " + lastHairName);

			// Example: going from no hair or hair "0" to hair "3" passes hair 3's bounds; going on
			// from "3" to "5" passes null.
			if (lastHairName != null && !lastHairName.equals("0")) {
				faceView.changeHair(getHairPath(hairName, prefix, isWoman), null);
			} else {
				faceView.changeHair(getHairPath(hairName, prefix, isWoman), r);
			}
			
			lastHairName = hairName;

			// A direct tap appends a new entry copied from the top one and records the hair there.
			// A replay records only into the entry chooseBeatyPattern already appended.
			if (isEnableCreatePatternOrder) {
				if (fromUser) {
					addNewStatePattern(0, false, isWoman);
					orderList.get(orderList.size() - 1).hair = hairName;
				} else if (isChooseFullPattern) {
					orderList.get(orderList.size() - 1).hair = hairName;
				}
			}
		}
		
		if (prefix.equals(PREFIX_BLUSHES)) {
			if (isWoman) {
				// With an empty list the name keeps its previous value, which is still null on a
				// first call.
				if (womanBlushesMasks.size() != 0) blushName = womanBlushesMasks.get(index);
			} else {
				if (manBlushesMasks.size() != 0) blushName = manBlushesMasks.get(index);
			}
			RectF r = getMaskBounds(blushName);
			
			
			Log.d("AAA", "lastBlushName = " + lastBlushName);
			if (lastBlushName != null && !lastBlushName.equals("0")) {
				faceView.changeBlush(getBlushPath(blushName, isWoman), null);
			} else {
				faceView.changeBlush(getBlushPath(blushName, isWoman), r);
			}
			
			lastBlushName = blushName;
			
			if (isEnableCreatePatternOrder) {
				if (fromUser) {
					addNewStatePattern(0, false, isWoman);
					orderList.get(orderList.size() - 1).blush = index;
				} else if (isChooseFullPattern) {
					orderList.get(orderList.size() - 1).blush = index;
				}
			}
		}

		if (prefix.equals(PREFIX_EYES)) {
			// Eyes pass only the index and mode to the FaceView; no file path or bounds are looked
			// up.
			faceView.changeEyePosition(index, isWoman);
			
			if (isEnableCreatePatternOrder) {
				if (fromUser) {
					addNewStatePattern(0, false, isWoman);
					orderList.get(orderList.size() - 1).eye = index;
				} else if (isChooseFullPattern) {
					orderList.get(orderList.size() - 1).eye = index;
				}
			}
		}
		
		if (prefix.equals(PREFIX_BEARD)){
			if (isWoman) {
				if (womanBeardMasks.size() != 0) beardName = womanBeardMasks.get(index);
			} else {
				if (manBeardMasks.size() != 0) beardName = manBeardMasks.get(index);
			}
			
			RectF r = getMaskBounds(beardName);
			Log.d("AAA", "lastBeardName = " + lastBeardName);

			if (lastBeardName != null && !lastBeardName.equals("0")){
				faceView.changeBeard(getBeardPath(beardName, isWoman), null);
			}
			else {
				faceView.changeBeard(getBeardPath(beardName, isWoman), r);
			}
			
			lastBeardName = beardName;
			
			if (isEnableCreatePatternOrder) {
				if (fromUser) {
					addNewStatePattern(0, false, isWoman);
					orderList.get(orderList.size() - 1).beard = index;
				} else if (isChooseFullPattern) {
					orderList.get(orderList.size() - 1).beard = index;
				}
			}
		}
		
		if (prefix.equals(PREFIX_MUSTACHE)){
			if (isWoman) {
				if (womanMustacheMasks.size() != 0) mustacheName = womanMustacheMasks.get(index);
			} else {
				if (manMustacheMasks.size() != 0) mustacheName = manMustacheMasks.get(index);
			}
			
			RectF r = getMaskBounds(mustacheName);
			
			Log.d("AAA", "lastMustacheName = " + lastMustacheName);
			
			if (lastMustacheName != null && !lastMustacheName.equals("0")){
				faceView.changeMustache(getMustachePath(mustacheName, isWoman), null);
			}
			else {
				faceView.changeMustache(getMustachePath(mustacheName, isWoman), r);
			}
			
			
			lastMustacheName = mustacheName;
			
			if (isEnableCreatePatternOrder) {
				if (fromUser) {
					addNewStatePattern(0, false, isWoman);
					orderList.get(orderList.size() - 1).mustache = index;
				} else if (isChooseFullPattern) {
					orderList.get(orderList.size() - 1).mustache = index;
				}
			}
		}

		// One redraw after the category changes, whichever branch ran.
		faceView.invalidate();
	}
	
	/**
	 * Binds a fresh view list to this category's field before the empty check, so an empty
	 * category still leaves a non-null list for performMaskOnClick to walk. Thumbnail i gets tag i
	 * and its "on" drawable for i = 0 and "off" otherwise, so the first mask starts out
	 * highlighted.
	 */
	private void prepareMasks(ViewGroup container, final String prefix, final boolean isWoman) {
		List<ImageView> masks = new ArrayList<ImageView>();
		List<String> maskNames = new ArrayList<String>();
		
		if (prefix.equals(PREFIX_HAIR)) {
			if (isWoman) {
				ivWomanMasksHair = masks;
				maskNames = womanHairMasks;
			} else {
				ivManMasksHair = masks;
				maskNames = manHairMasks;
			}
		}		
		
		if (prefix.equals(PREFIX_EYES)) {
			if (isWoman) {
				ivWomanMasksEyes = masks;
				maskNames = womanEyesMasks;
			} else {
				ivManMasksEyes = masks;
				maskNames = manEyesMasks;
			}
		}		
		
		if (prefix.equals(PREFIX_BLUSHES)) {
			if (isWoman) {
				ivWomanMasksBlushes = masks;
				maskNames = womanBlushesMasks;
			} else {
				ivManMasksBlushes = masks;
				maskNames = manBlushesMasks;
			}
		}		
		
		if (prefix.equals(PREFIX_BEARD)) {
			if (isWoman) {
				ivWomanMasksBeard = masks;
				maskNames = womanBeardMasks;
			} else {
				ivManMasksBeard = masks;
				maskNames = manBeardMasks;
			}
		}
		
		if (prefix.equals(PREFIX_MUSTACHE)) {
			if (!isWoman) {
				ivManMasksMustache = masks;
				maskNames = manMustacheMasks;
			}
		}
		
		if (maskNames.size() == 0) return;

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// One listener serves the whole strip; the tag carries the position, which is also the
		// index into the name list.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				performMaskOnClick(index, prefix, true, isWoman);				
			}
		};
		
		String p = "woman_" + prefix;
		if (!isWoman) p = "man_" + prefix;
		
		for (int i = 0; i < maskNames.size(); i++) {
			
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;
			
			if (i != 0){
				resID = getResourceId(p, false, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			else {
				resID = getResourceId(p, true, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			
			masks.add(maskView);
			maskView.setTag(i);
			maskView.setOnClickListener(listener);
			container.addView(maskView);
		}	
	}
	
	/**
	 * Pads 0 to 9 with a leading zero to match drawable names: 7 gives "07", 12 gives "12".
	 */
	private String padToTwoDigits(int i){
		String str;
		if (i < 10)
			str = "0" + i;
		else
			str = i + "";
		
		return str;
	}
		
	/**
	 * Appends a history entry. The first entry starts from a new BeatyPattern. Later entries copy
	 * lips, eyelash shape and colour, eyebrows, eye shadow, hair, eye, blush, beard and mustache
	 * from the last entry. Position keeps the value of a new BeatyPattern. With useGivenNumber
	 * the entry takes patternNumber; otherwise it takes the running counter, which then advances.
	 */
	private void addNewStatePattern(int patternNumber, boolean useGivenNumber, boolean isWoman) {
		if (orderList.size() == 0) {
			// create new pattern
			orderList.add(new BeatyPattern());
			if (useGivenNumber) {
				orderList.get(orderList.size() - 1).number = patternNumber;
			} else {
				orderList.get(orderList.size() - 1).number = nextPatternNumber++;
			}
			Log.d("UndoRedo", "add pattern f1 " + (orderList.get(orderList.size() - 1).number + 1) + "(hair " + orderList.get(orderList.size() - 1).hair + ")");
		} else {
			// create new pattern and copy from old pattern
			BeatyPattern pattern = orderList.get(orderList.size() - 1);
			BeatyPattern copy = new BeatyPattern();
			copy.lips = pattern.lips;
			copy.eyelashesShape = pattern.eyelashesShape;
			copy.eyeLashesColor = pattern.eyeLashesColor;
			copy.eyeBrows = pattern.eyeBrows;
			copy.eyeShadow = pattern.eyeShadow;
			copy.hair = pattern.hair;
			copy.eye = pattern.eye;
			copy.blush = pattern.blush;
			copy.beard = pattern.beard;
			copy.mustache = pattern.mustache;
			orderList.add(copy);
			
			if (useGivenNumber) {
				orderList.get(orderList.size() - 1).number = patternNumber;
			} else {
				orderList.get(orderList.size() - 1).number = nextPatternNumber++;
			}
			
			Log.d("UndoRedo", "add pattern f2 " + (orderList.get(orderList.size() - 1).number + 1) + "(hair " + orderList.get(orderList.size() - 1).hair + ")");
		}
		
		// Both branches tag the new entry with the mode, so undo and redo replay it in the mode it
		// was made in.
		orderList.get(orderList.size() - 1).isWoman = isWoman;
		
		// The new entry is the look now on screen; checkUndoRedo uses this to require two entries
		// for undo.
		isCurrentState = true;		
		
		checkUndoRedo();
	}	
	
	/**
	 * Highlights the thumbnail whose position equals index and replays the stock pattern for that
	 * index. Tags equal positions here, because prepareBeatyPatterns adds views in order and stops
	 * at the first gap.
	 */
	private void beatyPatternsOnClick(final int index, final boolean fromHistory, final boolean isWoman){
		List<ImageView> beatyPatterns = ivWomanMasksBeaty;
		if (!isWoman) beatyPatterns = ivManMasksBeaty;
		String prefix = "woman_beaty_pattern_";
		if (!isWoman) prefix = "man_beaty_pattern_";
		
		// Set images
		for (int i = 0; i < beatyPatterns.size(); i++){
			if (i != index){
				int resID = getShortResourceId(prefix, false, (Integer) beatyPatterns.get(i).getTag());
				if (resID != 0)
					beatyPatterns.get(i).setImageResource(resID);
			}
			else{
				int resID = getShortResourceId(prefix, true, (Integer) beatyPatterns.get(i).getTag());
				if (resID != 0)
					beatyPatterns.get(i).setImageResource(resID);
			}
		}	
		
		// The stock pattern is looked up by position and mode, so the pattern a thumbnail applies
		// depends only on its place in the strip.
		BeatyPattern pattern = BeatyPattern.getBeatyByName(index, isWoman);
		chooseBeatyPattern(pattern, index, fromHistory, isWoman);
	}
	
	/**
	 * The number of patterns is found by probing drawables rather than by a fixed count: i rises
	 * from 0 until getShortResourceId returns 0, and that last view is dropped. E.g. with
	 * thumbnails 0 to 20 the strip holds 21 views and the loop stops at 21; with no drawable for 0
	 * the strip stays empty.
	 */
	private void prepareBeatyPatterns(ViewGroup container, final boolean isWoman) {
		List<ImageView> patterns = new ArrayList<ImageView>();		
		if (isWoman) {
			ivWomanMasksBeaty = patterns;
		} else {
			ivManMasksBeaty = patterns;		
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				isChooseFullPattern = true;
				beatyPatternsOnClick(index, false, isWoman);
			}
		};
		
		int i = -1;
		
		String prefix = "woman_beaty_pattern_";
		if (!isWoman) prefix = "man_beaty_pattern_";
		
		// add pattern thumbnails until no more drawables are found
		int tmpResId = 1;
		while (tmpResId != 0){
			i++;
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;		
			
			if (i != 0){
				resID = getShortResourceId(prefix, false, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			else{
				resID = getShortResourceId(prefix, true, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			tmpResId = resID;
			if (resID != 0){
				// In man mode ivManMasksBeaty is the same list object as patterns, so both
				// branches add to this strip's list.
				if (isWoman)
					patterns.add(maskView);
				else
					ivManMasksBeaty.add(maskView);
	
				maskView.setTag(i);
				maskView.setOnClickListener(listener);
				container.addView(maskView);
			}
		}
	}
	
	/**
	 * Lips have no file-based list; thumbnails are found by tag, and the colour comes from a table
	 * in Colors.
	 */
	private void performLipsOnClick(int index, boolean fromUser, boolean isWoman) {
		if (fromUser) redoOrderList.clear();
		
		List<ImageView> masks = ivWomanMasksLips;
		if (!isWoman) masks = ivManMasksLips;
		String p = "woman_color_lips_";
		if (!isWoman) p = "man_color_lips_";
		
		// Set images
		for (int i = 0; i < masks.size(); i++){
			if (i != index){
				int resID = getResourceId(p, false, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
			else{
				int resID = getResourceId(p, true, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
		}		
		
		// Index 0 turns lip colouring off. Any other index takes the hex string at that position
		// of Colors.getLipsColors() and parses it with a "#" in front, so the table needs an entry
		// for every index up to 54 that prepareLips creates.
		if (index > 0) {
			faceView.setEnableChangeLips(true);
			int color = Color.parseColor("#" + Colors.getLipsColors().get(index));
			faceView.setLipsColor(color);
		} else {
			faceView.setEnableChangeLips(false);
		}
		
		if (isEnableCreatePatternOrder) {
			if (fromUser) {
				addNewStatePattern(0, false, isWoman);
				orderList.get(orderList.size() - 1).lips = index;
			} else if (isChooseFullPattern) {
				orderList.get(orderList.size() - 1).lips = index;
			}
		}
		
		faceView.invalidate();
	}
	
	/**
	 * Lips use a fixed count of 55 thumbnails, tags 0 to 54, instead of counting files;
	 * getResourceId's fallback to image 1 supplies a picture for any number without its own
	 * drawable.
	 */
	private void prepareLips(ViewGroup container, final boolean isWoman) {
		List<String> maskNames = new ArrayList<String>();
		String p = "woman_color_lips_";
		if (!isWoman) p = "man_color_lips_";
			
		for (int i = 0; i < 55; i++) {
			maskNames.add("" + i);
		}
		
		List<ImageView> mask = new ArrayList<ImageView>();
		if (isWoman) {
			ivWomanMasksLips = mask;
		} else {
			ivManMasksLips = mask;
		}		

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				performLipsOnClick(index, true, isWoman);				
			}
		};
		
		for (int i = 0; i < maskNames.size(); i++) {
			
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;		
			
			if (i != 0){
				resID = getResourceId(p, false, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			else{
				resID = getResourceId(p, true, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			
			mask.add(maskView);

			maskView.setTag(i);
			maskView.setOnClickListener(listener);
			container.addView(maskView);
		}		
	}
	
	/**
	 * Here index is the tag minus 1, running from 0 to 19. Position i holds tag i + 1, so index 0
	 * highlights the first thumbnail.
	 */
	private void performEyeLashesColorOnClick(int index, boolean fromUser, boolean isWoman) {
		if (fromUser) redoOrderList.clear();
		
		String p = "woman_color_eyelashes_";
		if (!isWoman) p = "man_color_eyelashes_";
		
		List<ImageView> masks = ivWomanMasksEyeLashesColor;
		if (!isWoman) masks = ivManMasksEyeLashesColor;
		
		// Set images
		for (int i = 0; i < masks.size(); i++){
			if (i != index){
				int resID = getResourceId(p, false, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
			else{
				int resID = getResourceId(p, true, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
		}	
		
		
		// Index 0 draws black lashes. Any other index takes the colour string at that position of
		// Colors.getEyeLashesColors(), e.g. index 4 uses entry 4.
		if (index > 0) {
			int color = Color.parseColor("#" + Colors.getEyeLashesColors().get(index));
			faceView.setEyelashesColor(color);
		} else {
			faceView.setEyelashesColor(Color.BLACK);
		}
		
		if (isEnableCreatePatternOrder) {
			if (fromUser) {
				addNewStatePattern(0, false, isWoman);
				orderList.get(orderList.size() - 1).eyeLashesColor = index;
			} else if (isChooseFullPattern) {
				orderList.get(orderList.size() - 1).eyeLashesColor = index;
			}
		}
		
		faceView.invalidate();
	}
	
	/**
	 * Twenty thumbnails, tagged and drawn from drawables 1 to 20. The listener subtracts 1, so
	 * stored history indices run from 0 to 19.
	 */
	private void prepareEyelashesColors(ViewGroup container, final boolean isWoman) {
		List<String> maskNames = new ArrayList<String>();
		String p = "woman_color_eyelashes_";
		if (!isWoman) p = "man_color_eyelashes_";
			
		for (int i = 0; i < 20; i++) {
			maskNames.add("" + i);
		}
		
		List<ImageView> mask = new ArrayList<ImageView>();
		if (isWoman) {
			ivWomanMasksEyeLashesColor = mask;
		} else {
			ivManMasksEyeLashesColor = mask;			
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = ((Integer) v.getTag()) - 1;
				performEyeLashesColorOnClick(index, true, isWoman);				
			}
		};
		
		for (int i = 0; i < maskNames.size(); i++) {
			
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;
			
			if (i != 0){
				resID = getResourceId(p, false, i + 1);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			else{
				resID = getResourceId(p, true, i + 1);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			
			
			mask.add(maskView);

			maskView.setTag(i + 1);
			maskView.setOnClickListener(listener);
			container.addView(maskView);
		}		
	}
	
	/**
	 * Looks up a thumbnail drawable under up to three name forms and returns 0 when none exists.
	 * For prefix "woman_beaty_pattern_", selected true and index 3 it tries
	 * "woman_beaty_pattern_on_03", then "woman_beaty_pattern_3_on", then
	 * "woman_beaty_pattern_03_on". It has no fallback to index 1, and prepareBeatyPatterns relies
	 * on getting 0 back to end its loop.
	 */
	private int getShortResourceId(String prefix, boolean selected, int index) {
		String postfix;
		if (selected) {
			postfix = "on";
		} else {
			postfix = "off";
		}
		
		int res = getResources().getIdentifier(prefix + postfix + "_" + padToTwoDigits(index), "drawable", getPackageName());
		if (res == 0) {
			res = getResources().getIdentifier(prefix + index + "_" + postfix, "drawable", getPackageName());
		}


		if (res == 0) {
			res = getResources().getIdentifier(prefix + padToTwoDigits(index) + "_" + postfix, "drawable", getPackageName());
		}

		if (res == 0) {
			res = getResources().getIdentifier(prefix + index + "_" + postfix, "drawable", getPackageName());
		}
		
		return res;
	}
	
	/**
	 * Tries the same name forms as getShortResourceId. It then falls back to the index-1 image
	 * under each form: with selected true these are "on_1", "on_01", "1_on" and "01_on". A missing
	 * thumbnail therefore shows the first image instead of staying blank, and 0 comes back only
	 * when even those are absent.
	 */
	private int getResourceId(String prefix, boolean selected, int index) {
		String postfix;
		if (selected) {
			postfix = "on";
		} else {
			postfix = "off";
		}
		
		int res = getResources().getIdentifier(prefix + postfix + "_" + padToTwoDigits(index), "drawable", getPackageName());
		if (res == 0) {
			res = getResources().getIdentifier(prefix + index + "_" + postfix, "drawable", getPackageName());
		}


		if (res == 0) {
			res = getResources().getIdentifier(prefix + padToTwoDigits(index) + "_" + postfix, "drawable", getPackageName());
		}

		if (res == 0) {
			res = getResources().getIdentifier(prefix + index + "_" + postfix, "drawable", getPackageName());
		}

		
		if (res == 0) {
			res = getResources().getIdentifier(prefix + postfix + "_" + "1", "drawable", getPackageName());
		}		
		
		if (res == 0) {
			res = getResources().getIdentifier(prefix + postfix + "_" + "01", "drawable", getPackageName());
		}

		if (res == 0) {
			res = getResources().getIdentifier(prefix + "1" + "_" + postfix, "drawable", getPackageName());
		}		
		
		if (res == 0) {
			res = getResources().getIdentifier(prefix + "01" + "_" + postfix, "drawable", getPackageName());
		}		
		
		return res;
	}	
	
	/**
	 * A shape above 0 loads left and right overlays named from the tag, e.g. tag 3 gives
	 * "woman_eyelashes_3_left" and "woman_eyelashes_3_right", and opens the colour strip. Shape 0
	 * clears both sides and collapses the colour strip to GONE.
	 */
	private void performEyeLashesShapesOnClick(int index, boolean fromUser, boolean isWoman) {
		if (fromUser) redoOrderList.clear();
		
		String p = "woman_eyelashes_";
		if (!isWoman) p = "man_eyelashes_";
		
		List<ImageView> masks = ivWomanMasksEyeLashesShapes;
		if (!isWoman) masks = ivManMasksEyeLashesShapes;
		
		// Set images
		for (int i = 0; i < masks.size(); i++){
			if (i != index){
				int resID = getResourceId(p, false, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
			else{
				int resID = getResourceId(p, true, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
		}		
		
		p = "woman_eyelashes_";
		if (!isWoman) p = "man_eyelashes_";
		
		if (index > 0) {
			// getIdentifier results are passed on as they are, so a side without a drawable
			// arrives at the FaceView as 0.
			int leftEye = getResources().getIdentifier(p + masks.get(index).getTag() + "_left", "drawable", getPackageName());
			int rightEye = getResources().getIdentifier(p + masks.get(index).getTag() + "_right", "drawable", getPackageName());
			if (isWoman) {
				expandPanel(womanScrollEyeLashesContainerColors);
			} else {
				expandPanel(manScrollEyeLashesContainerColors);
			}
			faceView.setEyelashes(leftEye, rightEye);
		} else {
			if (isWoman) {
				collapsePanel(womanScrollEyeLashesContainerColors);
			} else {
				collapsePanel(manScrollEyeLashesContainerColors);
			}
			faceView.setEyelashes(0, 0);					
		}		
		
		if (isEnableCreatePatternOrder) {
			if (fromUser) {
				addNewStatePattern(0, false, isWoman);
				orderList.get(orderList.size() - 1).eyelashesShape = index;				
			} else if (isChooseFullPattern) {
				orderList.get(orderList.size() - 1).eyelashesShape = index;
			}
		}
		
		faceView.invalidate();
	}
	
	/**
	 * 21 shapes, tags 0 to 20, where 0 clears the lashes.
	 */
	private void prepareEyeLashesShapes(ViewGroup container, final boolean isWoman) {
		List<String> maskNames = new ArrayList<String>();

		String p = "woman_eyelashes_";
		if (!isWoman) p = "man_eyelashes_";
			
		for (int i = 0; i < 21; i++) {
			maskNames.add("" + i);
		}
		
		List<ImageView> mask = new ArrayList<ImageView>();
		if (isWoman) {
			ivWomanMasksEyeLashesShapes = mask;
		} else {
			ivManMasksEyeLashesShapes = mask;
		}
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				performEyeLashesShapesOnClick(index, true, isWoman);				
			}
		};
		
		for (int i = 0; i < maskNames.size(); i++) {
			
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;		
			
			if (i != 0){
				resID = getResourceId(p, false, i);
				if (resID != 0) {
					maskView.setImageResource(resID);
				}
			}
			else{
				resID = getResourceId(p, true, i);
				if (resID != 0) {
					maskView.setImageResource(resID);
				}
			}
			
			
			mask.add(maskView);

			maskView.setTag(i);
			maskView.setOnClickListener(listener);
			container.addView(maskView);
		}		
	}
	
	/**
	 * Thumbnails use the "eyebrows_" prefix but overlays use "eyebrow_": e.g. tag 5 in man mode
	 * loads "man_eyebrow_5_left" and "man_eyebrow_5_right". Index 0 clears both sides.
	 */
	private void performEyeBrowsOnClick(int index, boolean fromUser, boolean isWoman) {
		if (fromUser) redoOrderList.clear();
		
		String p = "woman_eyebrows_";
		if (!isWoman) p = "man_eyebrows_";
		
		List<ImageView> masks = ivWomanMasksEyeBrows;
		if (!isWoman) masks = ivManMasksEyeBrows;
		
		// Set images
		for (int i = 0; i < masks.size(); i++){
			if (i != index){
				int resID = getResourceId(p, false, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
			else{
				int resID = getResourceId(p, true, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
		}		
		
		p = "woman_eyebrow_";
		if (!isWoman) p = "man_eyebrow_";

		
		if (index > 0) {
			int leftEye = getResources().getIdentifier(p + masks.get(index).getTag() + "_left", "drawable", getPackageName());
			int rightEye = getResources().getIdentifier(p + masks.get(index).getTag() + "_right", "drawable", getPackageName());
			
			faceView.setEyebrows(leftEye, rightEye);
		} else {
			faceView.setEyebrows(0, 0);
		}
				
		if (isEnableCreatePatternOrder) {
			if (fromUser) {
				addNewStatePattern(0, false, isWoman);
				orderList.get(orderList.size() - 1).eyeBrows = index;
			} else if (isChooseFullPattern) {
				orderList.get(orderList.size() - 1).eyeBrows = index;
			}
		}
				
		faceView.invalidate();
	}
	
	/**
	 * 27 eyebrow choices, tags 0 to 26, where 0 removes the overlay.
	 */
	private void prepareEyeBrows(ViewGroup container, final boolean isWoman) {
		List<String> maskNames = new ArrayList<String>();
		String p = "woman_eyebrows_";
		if (!isWoman) p = "man_eyebrows_";
			
		for (int i = 0; i < 27; i++) {
			maskNames.add("" + i);
		}
		
		List<ImageView> mask = new ArrayList<ImageView>();
		if (isWoman) {
			ivWomanMasksEyeBrows = mask;
		} else {
			ivManMasksEyeBrows = mask;
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				performEyeBrowsOnClick(index, true, isWoman);				
			}
		};
		
		for (int i = 0; i < maskNames.size(); i++) {
			
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;		
			
			if (i != 0){
				resID = getResourceId(p, false, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			else{
				resID = getResourceId(p, true, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			
			mask.add(maskView);

			maskView.setTag(i);
			maskView.setOnClickListener(listener);
			container.addView(maskView);
		}		
	}
	
	/**
	 * Thumbnails come from the "eyeshadow_stickers_" drawables, while overlays use
	 * "eyeshadow_<tag>_left" and "_right". Index 0 clears both sides.
	 */
	private void performEyeShadowsOnClick(int index, boolean fromUser, boolean isWoman) {
		if (fromUser) redoOrderList.clear();
		
		List<ImageView> masks = ivWomanMasksEyeShadows;		
		if (!isWoman) masks = ivManMasksEyeShadows;
		
		String p = "woman_eyeshadow_stickers_";
		if (!isWoman) p = "man_eyeshadow_stickers_";
		
		// Set images
		for (int i = 0; i < masks.size(); i++){
			if (i != index){
				int resID = getResourceId(p, false, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
			else{
				int resID = getResourceId(p, true, (Integer)masks.get(i).getTag());
				if (resID != 0)
					masks.get(i).setImageResource(resID);
			}
		}							
		
		p = "woman_eyeshadow_";
		if (!isWoman) p = "man_eyeshadow_";
		
		
		if (index > 0) {
			int leftEye = getResources().getIdentifier(p + masks.get(index).getTag() + "_left", "drawable", getPackageName());
			int rightEye = getResources().getIdentifier(p + masks.get(index).getTag() + "_right", "drawable", getPackageName());
	
			faceView.setEyeshadows(leftEye, rightEye);		
		} else {
			faceView.setEyeshadows(0, 0);					
		}
		
		if (isEnableCreatePatternOrder) {
			if (fromUser) {
				addNewStatePattern(0, false, isWoman);
				orderList.get(orderList.size() - 1).eyeShadow = index;
			} else if (isChooseFullPattern) {
				orderList.get(orderList.size() - 1).eyeShadow = index;
			}
		}
		
		faceView.invalidate();
	}
	
	/**
	 * 21 eye shadow choices, tags 0 to 20, where 0 removes the overlay.
	 */
	private void prepareEyeShadows(ViewGroup container, final boolean isWoman) {
		List<String> maskNames = new ArrayList<String>();
		String p = "woman_eyeshadow_stickers_";
		if (!isWoman) p = "man_eyeshadow_stickers_";
			
		for (int i = 0; i < 21; i++) {
			maskNames.add("" + i);
		}
		
		List<ImageView> mask = new ArrayList<ImageView>();
		if (isWoman) {
			ivWomanMasksEyeShadows = mask;
		} else {
			ivManMasksEyeShadows = mask;
		}

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.getTag();
				performEyeShadowsOnClick(index, true, isWoman);				
			}
		};
		
		for (int i = 0; i < maskNames.size(); i++) {
			
			ImageView maskView = new ImageView(this);
			maskView.setLayoutParams(params);
			
			int resID = 0;		
			
			if (i != 0){
				resID = getResourceId(p, false, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			else{
				resID = getResourceId(p, true, i);
				if (resID != 0)
					maskView.setImageResource(resID);
			}
			
			mask.add(maskView);

			maskView.setTag(i);
			maskView.setOnClickListener(listener);
			container.addView(maskView);
		}		
	}
	
	private void chooseBeatyPattern(BeatyPattern pattern, int pos, boolean fromHistory, boolean isWoman) {
		// The new history entry must exist before the perform calls below. Called with fromUser
		// false, they write their choice into the last entry only while isChooseFullPattern is set.
		// Passing fromHistory as useGivenNumber keeps the pattern's own number on undo and redo.
		if (isEnableCreatePatternOrder) {
			addNewStatePattern(pattern.number, fromHistory, isWoman);
		}
		
		// Each call highlights the thumbnail of its category and updates the FaceView, just as a
		// tap would, but without clearing redo.
		performLipsOnClick(pattern.lips, false, isWoman);
		performEyeLashesShapesOnClick(pattern.eyelashesShape, false, isWoman);
		performEyeLashesColorOnClick(pattern.eyeLashesColor, false, isWoman);
		performEyeBrowsOnClick(pattern.eyeBrows, false, isWoman);
		performEyeShadowsOnClick(pattern.eyeShadow, false, isWoman);	
		
		// The stored hair name is parsed as an int with an optional ".png" removed, e.g. "7.png"
		// and "7" both give 7; anything unparsable falls back to index 0.
		int hairIndex = 0;
		try {
			if (pattern.hair.endsWith(".png")) {
				hairIndex = Integer.parseInt(pattern.hair.replace(".png", ""));
			} else {
				hairIndex = Integer.parseInt(pattern.hair);
			}
		} catch (Exception e) {			
		}
		
		performMaskOnClick(hairIndex, PREFIX_HAIR, false, isWoman);
		Log.d("AAA", "pattern chooseBeatyPattern hair = " + pattern.hair);
		
		performMaskOnClick(pattern.eye, PREFIX_EYES, false, isWoman);
		performMaskOnClick(pattern.blush, PREFIX_BLUSHES, false, isWoman);
		performMaskOnClick(pattern.beard, PREFIX_BEARD, false, isWoman);
		performMaskOnClick(pattern.mustache, PREFIX_MUSTACHE, false, isWoman);
		// Undo and redo pass on the position they replayed from, so an entry keeps its position
		// across repeated replays, and -1 stays -1.
		BeatyPattern newPattern = orderList.get(orderList.size() - 1);
		newPattern.position = pos;
		Log.d("AAA", "pattern chooseBeatyPattern newPattern.hair = " + newPattern.hair);
		
		// Both flags are reset after every replay, including the one redo started with history
		// creation switched off.
		isEnableCreatePatternOrder = true;
		isChooseFullPattern = false;
		checkUndoRedo();
	}

	/**
	 * VISIBLE is set before the animation starts so that it plays. A panel that is already visible
	 * is left untouched, so repeated taps do not restart the animation.
	 */
	public void showPanel(View panel) {
		if (panel.getVisibility() != View.VISIBLE){
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.showbar);
			panel.setVisibility(View.VISIBLE);
			panel.startAnimation(animation);
		}
	}	
	
	/**
	 * The hide animation starts before the panel becomes INVISIBLE, which keeps its layout space.
	 */
	public void hidePanel(View panel) {
		if (panel.getVisibility() == View.VISIBLE){
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.hidebar);
			panel.startAnimation(animation);
			panel.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same steps as showPanel; paired with collapsePanel for the eyelash colour strip.
	 */
	public void expandPanel(View panel) {
		if (panel.getVisibility() != View.VISIBLE){
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.showbar);
			panel.setVisibility(View.VISIBLE);
			panel.startAnimation(animation);
		}
	}	
	
	/**
	 * Like hidePanel, but GONE, so the layout closes the space the strip used.
	 */
	public void collapsePanel(View panel) {
		if (panel.getVisibility() == View.VISIBLE){
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.hidebar);
			panel.startAnimation(animation);
			panel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Ads are hidden in three cases: the app-of-the-day unlock flag is set, the show_ads resource
	 * is false, or the package name contains "full".
	 */
	public boolean IsAdsHidden() {
		if (SplashActivity.getAppOfTheDayUnlocked(getApplicationContext())) return true;
		if (!getResources().getBoolean(R.bool.show_ads)) return true;
		return isFullVersion();
	}
	
	
	private boolean isFullVersion() {
		return getPackageName().contains("full");
	}		
		
	/**
	 * Copies a raw resource in 4096-byte chunks, writing only the n bytes each read returned. A
	 * failure shows a toast and sets error, which stops onResume from starting detection.
	 */
	private void putDataFileInLocalDir(int rawId, File to){
		// Both streams are closed on an error too.
		try (InputStream is = getResources().openRawResource(rawId);
				FileOutputStream fos = new FileOutputStream(to)) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) != -1)
				    fos.write(buffer, 0, n);
		} catch (IOException e) {
				Log.e(TAG, "Error on putDataFileInLocalDir: " + e.toString());
				Toast.makeText(this, "Error on read/write face-detection files!", Toast.LENGTH_LONG).show();
				error = true;
		}
	}	

	/**
	 * Frees the decoded photo and the FaceView's loaded images before teardown. The null checks
	 * cover a failed Initialize and a teardown before the views were bound.
	 */
	@Override
	protected void onDestroy() {
		if (mImage != null) {
			mImage.recycle();
			mImage = null;
		}
		if (faceView != null) {
			faceView.unloadAll();
		}
		
			
		super.onDestroy();
	}	
	
	/**
	 * Detection and the face and hair setup run on every resume, including a return from the ad or
	 * share screens; pd's null check keeps the dialog single.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		active = true;
		
		if (!error) {
			processing();
		}
		
		if (!IsAdsHidden() && !YandexAd.isLoaded()) {
			reloadYandexAds();
		}	
	}
	
	@Override
	public void onPause() {
		active = false;
		super.onPause();
	}
	
	
	/**
	 * Reads a "bounds_<name>" string resource of the form left;top;right;bottom, e.g.
	 * "10;20;230;340" gives a RectF from (10, 20) to (230, 340). Fewer than four parts returns
	 * null, and a non-numeric part throws NumberFormatException.
	 */
	private RectF getMaskBounds(String maskName) {
		int stringId = getResources().getIdentifier("bounds_" + maskName, "string", getPackageName());
		if (stringId != 0) {
			RectF r = new RectF();
			String bndStr = getString(stringId);
			String[] bnds = bndStr.split(";");	
			if (bnds.length < 4){
				return null;
			}
			float left   = Float.parseFloat(bnds[0]);
			float top    = Float.parseFloat(bnds[1]);
			float right  = Float.parseFloat(bnds[2]);
			float bottom = Float.parseFloat(bnds[3]);
			r.left = left;
			r.top = top;
			r.right = right;
			r.bottom = bottom;
			return r;
		}
		// No bounds resource for this mask: the fixed rectangle from (347, 300) to (500, 520) is
		// used.
		RectF r = new RectF();
		r.left = 347.0F;
		r.top = 300.0F;
		r.right = 500.0F;
		r.bottom = 520.0F;
		return r;
	}

	/**
	 * Returns the hair prefix whatever folder is given.
	 */
	private String getPrefixByFolder(String folder) {
		return "hair_";
	}
	
	/**
	 * For mask "3", prefix "hair_" and woman mode this builds "<external files
	 * dir>/assets/sd/woman/masks/hair_3.png", inside the tree onCreate copies the assets into.
	 */
	private String getHairPath(String maskName, String prefix, boolean isWoman) {
		String p = getExternalFilesDir(null).toString() + "/assets/sd/woman/masks/";		
		String postfix = ".png";
		String path = prefix + maskName + postfix;
		
		if (!isWoman) p = getExternalFilesDir(null).toString() + "/assets/sd/man/masks/";
		
		return p + path;
	}	
	
	/**
	 * Blush, beard and mustache paths use the bare mask name with no prefix, e.g. "<external files
	 * dir>/assets/sd/man/beards/4.png" for beard "4".
	 */
	private String getBlushPath(String maskName, boolean isWoman) {
		String p = getExternalFilesDir(null).toString() + "/assets/sd/woman/blushes/";
		String postfix = ".png";
		String path = maskName + postfix;
		
		if (!isWoman) p = getExternalFilesDir(null).toString() + "/assets/sd/man/blushes/";
		
		return p + path;
	}	
	
	private String getBeardPath(String maskName, boolean isWoman){
		String p = getExternalFilesDir(null).toString() + "/assets/sd/woman/beards/";
		String postfix = ".png";
		String path = maskName + postfix;
		
		if (!isWoman) p = getExternalFilesDir(null).toString() + "/assets/sd/man/beards/";
		
		return p + path;
	}
	
	private String getMustachePath(String maskName, boolean isWoman){
		String p = getExternalFilesDir(null).toString() + "/assets/sd/woman/mustaches/";
		String postfix = ".png";
		String path = maskName + postfix;
		
		if (!isWoman) p = getExternalFilesDir(null).toString() + "/assets/sd/man/mustaches/";
		
		return p + path;
	}
	
	/**
	 * Implemented in the native library loaded by the static block. It takes an image file path
	 * and returns the int array that ProcessingTask checks and hands to FaceView.addHair.
	 */
	public native int[] FindFaceLandmarks(String PathToImage);	

	/**
	 * Drives ProcessingTask by hand instead of through AsyncTask.execute: onPreExecute on the
	 * calling main thread, doInBackground on the executor thread, onPostExecute posted to the main
	 * looper.
	 */
	private void processing() {
		final ProcessingTask task = new ProcessingTask(); 
		task.onPreExecute();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				task.doInBackground();
				handler.post(new Runnable() {
					@Override
					public void run() {
						task.onPostExecute(null);
					}
				});
			}
		});
	}	
	
	public class ProcessingTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			if (pd == null) {
				pd = ProgressDialog.show(self(), null, getString(R.string.processing));
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Message m = new Message();
			m.what = CALCULATION_ERROR;
			
			// Detection needs the photo decoded by Initialize. Without it facePoints keeps its old
			// value, which is null on a first run, and onPostExecute then sends the user back.
			if (mImage != null) {
				facePoints = FindFaceLandmarks(imgFacePath);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// A failing dismiss, including pd already being null, is ignored so that the result
			// handling below still runs.
			try {
	            pd.dismiss();
	            pd = null;
	        } catch (Exception e) {
	        }
			
			// The four failure results lead to the same outcome: a "Face not found" toast,
			// ChooseProcessingActivity started with the photo path as a one-element Uri array, and
			// this screen finishing.
			if (facePoints == null){
				Intent intent = new Intent(self(), ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(imgFacePath));
				intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
				
				Toast.makeText(self(), "Face not found", Toast.LENGTH_SHORT).show();
	           	startActivity(intent);
	           	finish();
			}
			else if (facePoints[0] == -1 && facePoints[1] == -1){
				Intent intent = new Intent(self(), ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(imgFacePath));
				intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
				
				Toast.makeText(self(), "Face not found", Toast.LENGTH_SHORT).show();
	           	startActivity(intent);
	           	finish();
			}
			
			else if (facePoints[0] == -2 && facePoints[1] == -2){
				Intent intent = new Intent(self(), ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(imgFacePath));
				intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
				
				Toast.makeText(self(), "Face not found", Toast.LENGTH_SHORT).show();
	           	startActivity(intent);
	           	finish();
			}
			
			else if (facePoints[0] == -3 && facePoints[1] == -3){
				Intent intent = new Intent(self(), ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(imgFacePath));
				intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
				
				Toast.makeText(self(), "Face not found", Toast.LENGTH_SHORT).show();
	           	startActivity(intent);
	           	finish();
			}
			else {
				// On success the face is added again and the current hair mask, "0" on the first
				// run, is placed with the landmarks and its bounds. The folder comes from
				// isWomanSelected, which is false until a mode is picked.
				faceView.addFace(imgFacePath);

				RectF r = getMaskBounds(hairName);
				faceView.addHair(getHairPath(hairName, getPrefixByFolder(1 + ""), isWomanSelected), facePoints, r);
			}
			
			faceView.invalidate();
		}
	}
	
	/**
	 * SAVE_MODE values choose what onPostExecute does after the JPEG is written.
	 */
	public class SaveTask extends AsyncTask<Void, Integer, Void> {
		public static final int SAVE_MODE_SAVE = 0;
		public static final int SAVE_MODE_SHARE = 1;
		public static final int SAVE_MODE_EDIT = 2;
		
		private int mode;
		/**
		 * Fixed once per task, when the object is created on the main thread, and shared by both
		 * background and result steps.
		 */
		private String outputPath = Utils.getFullFileName(self(), getApplicationContext().getString(R.string.photoFolder), "jpg");
		private boolean saved = false;

		public SaveTask(int mode) {
			this.mode = mode;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// The FaceView is drawn into an ARGB_8888 bitmap of its current size, so the file
				// shows the overlays exactly as displayed.
				Bitmap bitmap = Bitmap.createBitmap(faceView.getWidth(), faceView.getHeight(), Bitmap.Config.ARGB_8888);
				bitmap = bitmap.copy(bitmap.getConfig(), true);
				Canvas canvas = new Canvas(bitmap);
				faceView.draw(canvas);
				OutputStream fOut = new FileOutputStream(outputPath);
				// Quality 100. Write errors are printed, and onPostExecute then reports that
				// nothing was saved.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
				// Set only after the stream has closed without error; onPostExecute checks it
				// before doing anything.
				saved = true;
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			// A failed write is reported, and no mode-specific action runs.
			if (!saved) {
				Toast.makeText(getApplicationContext(), "Not saved", Toast.LENGTH_SHORT).show();
				return;
			}
			// The media scanner is told about the file in every mode.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
			if (mode == SAVE_MODE_SHARE) {
				share(outputPath);
			} else if (mode == SAVE_MODE_EDIT) {
				// Hands the rendered JPEG to ChooseProcessingActivity as the new input, with the
				// two start flags and the original photo path as extras. The FaceView's images are
				// unloaded before this screen finishes.
				Intent intent = new Intent(self(), ChooseProcessingActivity.class);
				List<Uri> uris = new ArrayList<Uri>();
				uris.add(Uri.parse(outputPath));
				intent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
				intent.putExtra("start_from_camera", true);
				intent.putExtra("start_from_edit", true);
				intent.putExtra("inputfile", imgFacePath);
				faceView.unloadAll();
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();

				// From Android 10 (API 29) the JPEG is also copied into the DCIM photo folder
				// through MediaStore by copyBitmap, and that Uri is announced; a failed copy is
				// only printed. Earlier versions announce the file a second time.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					try {
						Uri uri = copyBitmap(self(), outputPath);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}else{
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPath))));
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Frees the photo bitmap and closes the screen without the exit dialog.
	 */
	public void goBack(View v) {
		if (mImage != null) {
			mImage.recycle();
			mImage = null;
		}
		finish();
	}

	/**
	 * Decodes the photo with 2000 by 2000 passed as limits and gives its path to the FaceView. If
	 * decoding fails, the error is only reported and mImage stays null, so the later detection
	 * pass skips the native call and sends the user back with "Face not found".
	 */
	void Initialize() {
		try {
			mImage = Utils.getThumbnailFromPath(imgFacePath, 2000, 2000);
			faceView.addFace(imgFacePath);
			faceView.invalidate();
		} catch (Exception e) {
			Toast.makeText(this, "Error on initialization", Toast.LENGTH_LONG).show();
			Log.e(TAG, "On Initialize:" + e.toString());
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "Not enough memory", Toast.LENGTH_LONG).show();
			Log.e(TAG, "On Initialize:" + e.toString());
		}
	}
	
	/**
	 * From the start menu the exit dialog leads to the camera screen, and from either hair panel
	 * the press returns to the mode menu. In every other state this method does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (this.manWomanSelectMenu.getVisibility() == View.VISIBLE) {
            RateUs.showExitDialog(FacialFeatureActivity.this, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(FacialFeatureActivity.this, CameraPreviewActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
			
		} else if (this.womanScrollMasksContainer.getVisibility() == View.VISIBLE)
		{
			goToTopMenu();
		} else if (this.manScrollMasksContainer.getVisibility() == View.VISIBLE)
		{
			goToTopMenu();
		}
	}
	
	/**
	 * Leaves edit mode and reopens the menu for the current mode, then closes the first open
	 * category panel in a fixed order and returns true. With no category open it returns false on
	 * the start menu; from a mode menu it hides that mode's blushes panel, shows the start menu
	 * and returns true. Only one panel is closed per call.
	 */
	private boolean goToTopMenu() {
		faceView.setMode(FaceView.MODE_NONE);

		setSeekBarProgress();
		if (this.womanScrollMenuContainer.getVisibility() != View.VISIBLE && isWomanSelected) showPanel(womanScrollMenuContainer);
		if (this.manScrollMenuContainer.getVisibility() != View.VISIBLE && !isWomanSelected) showPanel(manScrollMenuContainer);
		if (this.womanScrollEyesContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollEyesContainer);
			return true;
		} else if (this.womanScrollEyeLashesContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollEyeLashesContainer);
			return true;
		} else if (this.womanScrollEyeBrowsContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollEyeBrowsContainer);
			return true;
		} else if (this.womanScrollEyeShadowsContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollEyeShadowsContainer);
			return true;
		} else if (this.womanScrollLipsContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollLipsContainer);
			return true;
		} else if (this.womanScrollBeatyContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollBeatyContainer);
			return true;
		} else if (this.womanScrollMasksContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollMasksContainer);
			return true;
		} else if (this.womanScrollBlushesContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollBlushesContainer);
			return true;
		} else if (this.womanScrollBeardContainer.getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollBeardContainer);
			return true;
		} else if (this.manScrollEyesContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollEyesContainer);
			return true;
		} else if (this.manScrollEyeLashesContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollEyeLashesContainer);
			return true;
		} else if (this.manScrollEyeBrowsContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollEyeBrowsContainer);
			return true;
		} else if (this.manScrollEyeShadowsContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollEyeShadowsContainer);
			return true;
		} else if (this.manScrollLipsContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollLipsContainer);
			return true;
		} else if (this.manScrollBeatyContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollBeatyContainer);
			return true;
		} else if (this.manScrollMasksContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollMasksContainer);
			return true;
		} else if (this.manScrollBlushesContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollBlushesContainer);
			return true;
		} else if (this.manScrollBeardContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollBeardContainer);
			return true;
		} else if (this.manScrollMustacheContainer.getVisibility() == View.VISIBLE) {
			hidePanel(manScrollMustacheContainer);
			return true;
		} else if (this.findViewById(R.id.manWomanSelectMenu).getVisibility() == View.VISIBLE) {
			return false;
		} else if (this.findViewById(R.id.manScrollMenuContainer).getVisibility() == View.VISIBLE) {

			hidePanel(manScrollBlushesContainer);
			showPanel(manWomanSelectMenu);

			return true;
		} else if (this.findViewById(R.id.womanScrollMenuContainer).getVisibility() == View.VISIBLE) {
			hidePanel(womanScrollBlushesContainer);
			showPanel(manWomanSelectMenu);

			return true;
		}
		
		return false;
	}
	
	/**
	 * When goToTopMenu closed something, the back key is not passed to the superclass, so the
	 * default back handling does not start for that press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (goToTopMenu()) {
				return false;
			}
		}	
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Woman mode has no mustache panel; findViewsForMan binds the same set plus the mustache
	 * views.
	 */
	private void findViewsForWoman() {
		womanScrollMenuContainer = findViewById(R.id.womanScrollMenuContainer);
		womanMasksHair = (ViewGroup) findViewById(R.id.womanMasksHair);
		womanScrollMasksContainer = findViewById(R.id.womanScrollMasksContainer);
		womanEyeLashesContainerColors = (ViewGroup) findViewById(R.id.womanEyeLashesContainerColors);				
		womanEyeLashesContainerShapes = (ViewGroup) findViewById(R.id.womanEyeLashesContainerShapes);
		womanScrollEyeLashesContainerColors = findViewById(R.id.womanScrollEyeLashesContainerColors);
		womanScrollEyeLashesContainer = findViewById(R.id.womanScrollEyeLashesContainer);
		womanEyeBrowsContainer = (ViewGroup) findViewById(R.id.womanEyeBrowsContainer);
		womanScrollEyeBrowsContainer = findViewById(R.id.womanScrollEyeBrowsContainer);		
		womanEyeShadowsContainer = (ViewGroup) findViewById(R.id.womanEyeShadowsContainer);
		womanScrollEyeShadowsContainer = findViewById(R.id.womanScrollEyeShadowsContainer);
		womanEyesContainer = (ViewGroup) findViewById(R.id.womanEyesContainer);
		womanScrollEyesContainer = findViewById(R.id.womanScrollEyesContainer);
		womanLipsContainer = (ViewGroup) findViewById(R.id.womanLipsContainer);
		womanScrollLipsContainer = findViewById(R.id.womanScrollLipsContainer);
		womanBeatyContainer = (ViewGroup) findViewById(R.id.womanBeatyContainer);
		womanScrollBeatyContainer = findViewById(R.id.womanScrollBeatyContainer);
		womanBlushesContainer = (ViewGroup) findViewById(R.id.womanBlushesContainer);
		womanScrollBlushesContainer = findViewById(R.id.womanScrollBlushesContainer);
		womanBeardContainer = (ViewGroup) findViewById(R.id.womanBeardContainer);
		womanScrollBeardContainer = findViewById(R.id.womanScrollBeardContainer);
	}
	
	private void findViewsForMan() {
		manScrollMenuContainer = findViewById(R.id.manScrollMenuContainer);
		manMasksHair = (ViewGroup) findViewById(R.id.manMasksHair);
		manScrollMasksContainer = findViewById(R.id.manScrollMasksContainer);
		manEyeLashesContainerColors = (ViewGroup) findViewById(R.id.manEyeLashesContainerColors);
		manEyeLashesContainerShapes = (ViewGroup) findViewById(R.id.manEyeLashesContainerShapes);
		manScrollEyeLashesContainerColors = findViewById(R.id.manScrollEyeLashesContainerColors);
		manScrollEyeLashesContainer = findViewById(R.id.manScrollEyeLashesContainer);
		manEyeBrowsContainer = (ViewGroup) findViewById(R.id.manEyeBrowsContainer);		
		manScrollEyeBrowsContainer = findViewById(R.id.manScrollEyeBrowsContainer);		
		manEyeShadowsContainer = (ViewGroup) findViewById(R.id.manEyeShadowsContainer);
		manScrollEyeShadowsContainer = findViewById(R.id.manScrollEyeShadowsContainer);
		manEyesContainer = (ViewGroup) findViewById(R.id.manEyesContainer);
		manScrollEyesContainer = findViewById(R.id.manScrollEyesContainer);
		manLipsContainer = (ViewGroup) findViewById(R.id.manLipsContainer);
		manScrollLipsContainer = findViewById(R.id.manScrollLipsContainer);
		manBeatyContainer = (ViewGroup) findViewById(R.id.manBeatyContainer);
		manScrollBeatyContainer = findViewById(R.id.manScrollBeatyContainer);
		manBeardContainer = (ViewGroup) findViewById(R.id.manBeardContainer);
		manScrollBeardContainer = findViewById(R.id.manScrollBeardContainer);
		manMustacheContainer = (ViewGroup) findViewById(R.id.manMustacheContainer);
		manScrollMustacheContainer = findViewById(R.id.manScrollMustacheContainer);
		manBlushesContainer = (ViewGroup) findViewById(R.id.manBlushesContainer);
		manScrollBlushesContainer = findViewById(R.id.manScrollBlushesContainer);
	}

	
 	/**
 	 * Unlike the load in onCreate, a failure here leaves the three ad flags as they were.
 	 */
 	private void reloadYandexAds() {
        if (!IsAdsHidden()) {
            YandexAd.loadInterstitial(self(), getString(R.string.adUnitIdInterstitial), new YandexAd.AdLoadCallback() {
                @Override
                public void onAdLoaded() {
                    SettingsHelper.setBoolean(self(), "back", true);
                    SettingsHelper.setBoolean(self(), "save", true);
                    SettingsHelper.setBoolean(self(), "share", true);
                }

                @Override
                public void onAdFailedToLoad() {                    
                }
            });
        }    	
    } 	
    
 	/**
 	 * If the layout has ad_banner_container, adds a sticky banner as wide as the screen and
 	 * requests an ad for it. Any Throwable is swallowed, so the screen opens without a banner when
 	 * the ad SDK fails.
 	 */
 	private void initYandexBanner() {
 		try {
 			ViewGroup rootLayout = findViewById(R.id.ad_banner_container);
 			if (rootLayout != null){
 				BannerAdView yandexBannerAdView = new BannerAdView(this);
 				yandexBannerAdView.setAdUnitId(getString(R.string.adUnitId));
 				BannerAdSize adSize = BannerAdSize.stickySize(this, getResources().getDisplayMetrics().widthPixels);
 				yandexBannerAdView.setAdSize(adSize);
 			
 				yandexBannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
 				
 					@Override
 					public void onAdLoaded() {
 						bannerView = yandexBannerAdView;						
 					}
 					
 					@Override
 					public void onAdClicked() {
 										
 					}
 					
 					@Override
 					public void onAdFailedToLoad(final AdRequestError error) {
 						bannerView = null;						
 					}
 					
 					@Override
 					public void onImpression(final ImpressionData impressionData) {
 						
 					}
 					
 					@Override
 					public void onLeftApplication() {
 							
 					}
 					
 					@Override
 					public void onReturnedToApplication() {					
 					}
 				});
 				rootLayout.addView(yandexBannerAdView);
				AdRequest adRequest = new AdRequest.Builder()
                        .build();
				yandexBannerAdView.loadAd(adRequest);
 			}
 		} catch (Throwable e) {
 			
 		}
 	}
    
	/**
	 * Shares the JPEG through a FileProvider content Uri under the package's
	 * ".genericfileprovider" authority with read permission granted. It adds a text line with the
	 * store page for this package, and NEW_TASK as well.
	 */
	private void share(String outputPath) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("image/jpeg");
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		
		share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".genericfileprovider",new File(outputPath)));
		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.look_over_here) + " https://play.google.com/store/apps/details?id=" + getPackageName());
		
		startActivity(share);
	}	
	
    /**
     * Creates a MediaStore image row under DCIM/<photoFolder>, named by Utils.getDateFileName plus
     * the source extension, and copies the file bytes into it. The MIME type is image/jpeg
     * whatever the extension; the stream is closed on success and on failure.
     */
    private Uri copyBitmap(Context context, String path) throws IOException{
        var relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.photoFolder);
        // The extension is the text after the last dot, e.g. "x.jpg" gives "jpg"; a path with no
        // dot yields the whole path, since lastIndexOf returns -1 and substring then starts at 0.
        var ext = path.substring(path.lastIndexOf(".") + 1);
        var filename = Utils.getDateFileName() + "." + ext;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);

        Uri uri = null;

        final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;

        try {
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            Utils.copy(new File(path), stream);

        } catch (IOException e) {
            // Don't leave an orphan entry in the MediaStore
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
			if (stream != null) {
            	stream.close();
        	}
        }

        return uri;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each ad request code runs its deferred action whatever resultCode is, and save and share
		// then start loading the next interstitial, as back does after leaving.
		if (requestCode == REQUEST_ADS_SAVE) {
			final SaveTask task = new SaveTask(SaveTask.SAVE_MODE_SAVE);
			task.onPreExecute();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					task.doInBackground();
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.onPostExecute(null);
						}
					});
				}
			});
						
			reloadYandexAds();
		} else if (requestCode == REQUEST_ADS_SHARE) {
			final SaveTask task = new SaveTask(SaveTask.SAVE_MODE_SHARE);
			task.onPreExecute();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					task.doInBackground();
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.onPostExecute(null);
						}
					});
				}
			});
						
			reloadYandexAds();
		} else if (requestCode == REQUEST_ADS_BACK) {
			Intent intent = new Intent(FacialFeatureActivity.this, CameraPreviewActivity.class);
			startActivity(intent);
			finish();
			
			reloadYandexAds();
			
		}
	}
	
	/**
	 * Gives anonymous listeners and the inner tasks the activity as a context without writing
	 * FacialFeatureActivity.this.
	 */
	private Activity self() {
		return this;
	}
}
