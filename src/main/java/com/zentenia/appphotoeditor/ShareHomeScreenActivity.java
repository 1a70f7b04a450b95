/*
 * Start screen of the photo workflow: it fills six promo tiles from resource arrays, hosts a
 * slide-out settings panel and lets the user pick a gallery image that is then handed to
 * FacialFeatureActivity. A pick flows through selectPhoto, onActivityResult and ImageLoader, then
 * back through the ImageLoadTask callbacks onStartLoad, onBitmapReady or onBitmapLoadError;
 * selectedImages collects URIs until startNextActivity passes them on. The settings panel is
 * driven by settingsOpenned: a btnSettings click slides the root layout left by settingsDiv and
 * loads AppSettings into the controls, and the next click slides it back and writes the controls
 * to AppSettings. IsAdsHidden combines a resource switch with purchase, promo-app, share and
 * product-id checks kept in SharedPreferences.
 */
package com.zentenia.appphotoeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.belrivio.face.aging.R;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.Utils;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.gallery.ImageLoader;
import com.zentenia.ui.BaseActivity;
import com.zentenia.util.PermissionUtils;
import com.zentenia.util.TypefaceManager;

import java.util.ArrayList;
import java.util.List;

public class ShareHomeScreenActivity extends BaseActivity implements ImageLoadTask.OnCompleteListener {
    /**
     * URIs ready to be passed on; filled by addSelectedImage and emptied by startNextActivity
     * after it sends them as the "uris" extra.
     */
    private List<Uri> selectedImages = new ArrayList<Uri>();
	
	/**
	 * Request code for the gallery pick; onActivityResult ignores results that arrive under any
	 * other code.
	 */
	private static final int SELECT_PHOTO = 1;
	
	private Context mContext;
	private RelativeLayout full_screen;
	private ImageButton BtnTakePhoto;
	private ImageButton btnLoadFromGallery;
	private ImageButton btnSettings;
	
	private View settingsPanel;
	private CheckBox btnSettingsHd;
	private CheckBox btnSettingsSave;
	private CheckBox btnSettingsSquare;
	private CheckBox btnSettingsGenerateMovie;
	private SeekBar sbSettingsFramesNumber;
	private TextView tvSettingsFramesNumber;
	private ImageView imgTouchScreen;
	
	private TextView tvAppTitle;
	private TextView tvAppTitle1;
	private TextView tvAppTitle2;
	private TextView tvAppTitle3;
	private TextView tvAppTitle4;
	private TextView tvAppTitle5;
	private TextView tvAppTitle6;
	private ImageView ivAppIcon1;
	private ImageView ivAppIcon2;
	private ImageView ivAppIcon3;
	private ImageView ivAppIcon4;
	private ImageView ivAppIcon5;
	private ImageView ivAppIcon6;

    private static Uri outputFileUri;

	/**
	 * True while the settings panel is slid into view; only btnSettings clicks change it, and the
	 * touch overlay reads it.
	 */
	private boolean settingsOpenned = false;
	/**
	 * Slide distance in pixels, three quarters of the screen width; for example a 1080 px wide
	 * screen gives 810.
	 */
	private int settingsDiv = 0;
	/**
	 * Coordinate, in pixels, that a touch is moved to before it is forwarded to the settings
	 * button, so that it lands inside the button's own bounds.
	 */
	private static final int touchPos = 5;
	
	//////////////////////////////////////////////////////
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		full_screen = (RelativeLayout) findViewById(R.id.full_screen);
		
		settingsPanel = findViewById(R.id.settingsPanel);
        BtnTakePhoto = (ImageButton) findViewById(R.id.BtnTakePhoto);
        btnLoadFromGallery = (ImageButton) findViewById(R.id.btnLoadFromGallery);
        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        btnSettingsHd = (CheckBox) findViewById(R.id.btnSettingsHd);
        btnSettingsSave = (CheckBox) findViewById(R.id.btnSettingsSave);
        btnSettingsSquare = (CheckBox) findViewById(R.id.btnSettingsSquare);
        btnSettingsGenerateMovie = (CheckBox) findViewById(R.id.btnSettingsGenerateMovie);
        sbSettingsFramesNumber = (SeekBar) findViewById(R.id.sbSettingsFramesNumber);
        tvSettingsFramesNumber = (TextView) findViewById(R.id.tvSettingsFramesNumber);
        
        tvAppTitle      = (TextView) findViewById(R.id.tvAppTitle);
        tvAppTitle1      = (TextView) findViewById(R.id.tvAppTitle1);
        tvAppTitle2      = (TextView) findViewById(R.id.tvAppTitle2);
        tvAppTitle3      = (TextView) findViewById(R.id.tvAppTitle3);
        tvAppTitle4      = (TextView) findViewById(R.id.tvAppTitle4);
        tvAppTitle5      = (TextView) findViewById(R.id.tvAppTitle5);
        tvAppTitle6      = (TextView) findViewById(R.id.tvAppTitle6);
        ivAppIcon1      = (ImageView) findViewById(R.id.ivAppIcon1);
        ivAppIcon2      = (ImageView) findViewById(R.id.ivAppIcon2);
        ivAppIcon3      = (ImageView) findViewById(R.id.ivAppIcon3);
        ivAppIcon4      = (ImageView) findViewById(R.id.ivAppIcon4);
        ivAppIcon5      = (ImageView) findViewById(R.id.ivAppIcon5);
        ivAppIcon6      = (ImageView) findViewById(R.id.ivAppIcon6);
        
        // The three arrays are read by index 0 to 5 below, so each must hold at least six entries
        // or an ArrayIndexOutOfBoundsException is thrown.
        String[] names = getResources().getStringArray(R.array.homescreen_app_captions);
        final String[] apkNames = getResources().getStringArray(R.array.homescreen_app_images);
        final String[] apkLinks = getResources().getStringArray(R.array.homescreen_app_links);
        final int[] appIcons = new int[apkNames.length];
        // Resolves each image name to a drawable id; getIdentifier yields 0 for a name that has no
        // drawable.
        for (int i = 0; i < apkNames.length; i++) {
            appIcons[i] = getResources().getIdentifier(apkNames[i], "drawable", getPackageName());
        }

        tvAppTitle.setText(getString(R.string.app_homescreen_title));
        tvAppTitle1.setText(names[0]);
        tvAppTitle2.setText(names[1]);
        tvAppTitle3.setText(names[2]);
        tvAppTitle4.setText(names[3]);
        tvAppTitle5.setText(names[4]);
        tvAppTitle6.setText(names[5]);

        AssetManager assets = getAssets();
        // One typeface loaded from the assets is shared by the title and all six captions.
        Typeface tf = TypefaceManager.createFromAsset(assets, "fonts/comfortaa_light.ttf");
        tvAppTitle.setTypeface(tf);
        tvAppTitle1.setTypeface(tf);
        tvAppTitle2.setTypeface(tf);
        tvAppTitle3.setTypeface(tf);
        tvAppTitle4.setTypeface(tf);
        tvAppTitle5.setTypeface(tf);
        tvAppTitle6.setTypeface(tf);

        ivAppIcon1.setImageResource(appIcons[0]);
        ivAppIcon2.setImageResource(appIcons[1]);
        ivAppIcon3.setImageResource(appIcons[2]);
        ivAppIcon4.setImageResource(appIcons[3]);
        ivAppIcon5.setImageResource(appIcons[4]);
        ivAppIcon6.setImageResource(appIcons[5]);

        // Each tile opens the link at the same index in homescreen_app_links, so captions, images
        // and links must be kept in the same order.
        ivAppIcon1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(apkLinks[0]));
                startActivity(i);
            }
        });

        ivAppIcon2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(apkLinks[1]));
                startActivity(i);
            }
        });

        ivAppIcon3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(apkLinks[2]));
                startActivity(i);
            }
        });

        ivAppIcon4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(apkLinks[3]));
                startActivity(i);
            }
        });

        ivAppIcon5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(apkLinks[4]));
                startActivity(i);
            }
        });

        ivAppIcon6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(apkLinks[5]));
                startActivity(i);
            }
        });

        imgTouchScreen = (ImageView) findViewById(R.id.imgTouchScreen);

		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Integer arithmetic, so the fraction is truncated: a width of 1081 px gives 3243 / 4 =
		// 810.
		settingsDiv = displaymetrics.widthPixels * 3 / 4;
		
		sbSettingsFramesNumber.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 stands for 2 frames; the same +2 offset is added when saving and
				// subtracted when loading the setting, so the label, the bar and the stored value
				// stay in step.
				tvSettingsFramesNumber.setText("Max. frames " + (progress + 2));
			}
			
		});
		
		// The overlay is only made visible while the panel is open, and it reroutes touches either
		// to the settings button or to the panel.
		imgTouchScreen.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (settingsOpenned) {
						final int bLeft = btnSettings.getLeft();
						final int bTop = btnSettings.getTop();
						final int bRight = btnSettings.getLeft() + btnSettings.getWidth();
						final int bBot = btnSettings.getTop() + btnSettings.getHeight();
						// The button's getLeft and getTop are layout positions that ignore the
						// translationX slide, so settingsDiv is added to the touch x before the
						// comparison.
						if (event.getX() + settingsDiv > bLeft && event.getY() > bTop &&
							event.getX() + settingsDiv < bRight && event.getY() < bBot) { // On Settings Button
							// A hit is moved to (5, 5), inside the button, and fed to its
							// onTouchEvent so the button can handle it as its own press; all other
							// touches go to the settings panel.
							event.setLocation(touchPos, touchPos);
							btnSettings.onTouchEvent(event);
						} else {
							settingsPanel.dispatchTouchEvent(event);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false leaves the event unconsumed by the overlay.
				return false;
			}
		});

		mContext = this;
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing path: slides the layout back to 0 and saves every control into
				// AppSettings.
				if (settingsOpenned) {
			        ObjectAnimator oa = ObjectAnimator.ofFloat(full_screen, "translationX",
			        		0f);
			        oa.setInterpolator(new OvershootInterpolator(0.9f));
			        oa.start();
			        // A checked HD box is stored as resolution 2, an unchecked one as 1.
			        if (btnSettingsHd.isChecked())
			        	AppSettings.setResolution(getApplicationContext(), 2);
			        else
			        	AppSettings.setResolution(getApplicationContext(), 1);
			        AppSettings.setSaveOriginal(getApplicationContext(), btnSettingsSave.isChecked());
			        AppSettings.setDoSquarePhoto(getApplicationContext(), btnSettingsSquare.isChecked());
			        AppSettings.setDoGenerateMovie(getApplicationContext(), btnSettingsGenerateMovie.isChecked());
			        AppSettings.setFramesNumber(getApplicationContext(), sbSettingsFramesNumber.getProgress() + 2);

				    settingsOpenned = false;
				    imgTouchScreen.setVisibility(View.INVISIBLE);
				} else {
					imgTouchScreen.setVisibility(View.VISIBLE);

					final int resolution = AppSettings.getResolution(getApplicationContext());
					// Opening path: a stored resolution of 0 or 1 shows the HD box unchecked, and
					// any other value shows it checked.
					if (resolution == 0 || resolution == 1) // round to max or min
						btnSettingsHd.setChecked(false);
					else
						btnSettingsHd.setChecked(true);
					btnSettingsSave.setChecked(AppSettings.isSaveOriginal(getApplicationContext()));
					btnSettingsSquare.setChecked(AppSettings.isDoSquarePhoto(getApplicationContext()));
					btnSettingsGenerateMovie.setChecked(AppSettings.isDoGenerateMovie(getApplicationContext()));
					
					sbSettingsFramesNumber.setProgress(AppSettings.getFramesNumber(getApplicationContext()) - 2);

			        // Slides the root layout left by settingsDiv to uncover the panel; the
			        // overshoot tension of 0.9 matches the closing slide.
			        ObjectAnimator oa = ObjectAnimator.ofFloat(full_screen, "translationX",
			        		-settingsDiv);
			        oa.setInterpolator(new OvershootInterpolator(0.9f));
			        oa.start();
			        settingsOpenned = true;
				}
			}
		});
		
        btnLoadFromGallery = (ImageButton)findViewById(R.id.btnLoadFromGallery);
        
        // The gallery button only gets a click handler when the "workflow" string does not contain
        // "uselocalgallery"; otherwise this screen attaches no listener to it.
        if (!getResources().getString(R.string.workflow).contains("uselocalgallery")) {
            btnLoadFromGallery.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IsAdsHidden();
                    selectPhoto();
                }
            });
        }

		// Asks for the camera permission under request code 10, the same code that
		// onRequestPermissionsResult checks.
		PermissionUtils.askPermission(this, new String[] {Manifest.permission.CAMERA}, 10, null);
	 }

    @Override
    public void onStart() {
        View mAdView = findViewById(R.id.adView);
        // Hides the ad view before super.onStart when ads are off; a layout without an adView is
        // left alone.
        if (mAdView != null && IsAdsHidden()) {
            mAdView.setVisibility(View.GONE);
        }
        super.onStart();
    }

	private void selectPhoto() {
        try {
            // Opens a picker for any image type; if starting it throws, the exception is only
            // printed and no result ever arrives.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, SELECT_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Closes this screen after starting the camera preview, so going back from the camera does not
	 * return here.
	 */
	public void onTakePhotoClick(View v) {
        Intent intent = new Intent(this, CameraPreviewActivity.class);
		startActivity(intent);
		finish();
	}

	public void onDownloadClick(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
	    String full = getString(R.string.full_app_link);
		// The full-app link is only opened when the string is not empty.
		if (full != null && full.length() > 0) {
			i.setData(Uri.parse(full));
		    startActivity(i);
		}
	}

    @Override
    public int getRootLayout() {
        return R.layout.activity_share_home_screen;
    }

	public String getPath() {
        // Folder named by the photoFolder string; ImageLoader stores the picked image there.
        return Utils.getFolderPath(this, getApplicationContext().getString(R.string.photoFolder));
	}

    public boolean isShowingAds() {
        return !IsAdsHidden();
    }
    
    /////////////////////////////////////
    protected void startNextActivity() {
        Intent intent = new Intent(getApplicationContext(), FacialFeatureActivity.class);
        // The list is copied into a Uri array for the extra before it is emptied and this screen
        // is finished.
        intent.putExtra("uris", selectedImages.toArray(new Uri[selectedImages.size()]));
        startActivity(intent);
        selectedImages.clear();
        finish();
    }
    
    protected void addSelectedImage(Uri image) {
        selectedImages.add(image);
    }
    
    protected void showProgressBar() {
        // The lock image and the progress bar are always shown together and hidden together.
        findViewById(R.id.imgLockScreen).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }
    
    protected void hideProgressBar() {
        findViewById(R.id.imgLockScreen).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    public boolean IsAdsHidden() {
        // When show_ads is false, ads stay hidden without any further check.
        if (!getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }
        // Any one condition is enough, and evaluation stops at the first true one, so
        // isPromoAppInstalled, which may write a preference, only runs when the earlier checks are
        // false.
        return isFullVersion() ||
                HomeScreenActivity.isItemPurchased(this, "remove_ads") ||
                isPromoAppInstalled() || isFacebookPosted() || getProductIds().size() > 0;
    }

    @Override
    protected boolean isFullVersion() {
        // The full version is judged only by the package name containing "full".
        return getPackageName().contains("full");
    }

    public boolean isFacebookPosted() {
        boolean facebook_posted = getSharedPreferences("facebook", 0)
                .getBoolean("facebook_posted", false);
        Log.d("facebook", "facebook_posted = " + facebook_posted);

        return facebook_posted;
    }

    public List<String> getProductIds() {
        SharedPreferences prefs = getSharedPreferences("productIds", 0);
        List<String> productIds = new ArrayList<String>();

        // Reads the count and then keys productId0 to productId(n-1); a missing key adds an empty
        // string, so the list size always equals the stored count, and a count of 0 gives an empty
        // list.
        int productIdsCount = prefs.getInt("ProductIdsCount", 0);
        for (int i = 0; i < productIdsCount; i++) {
            String productId = prefs.getString("productId"+i, "");
            productIds.add(productId);
        }
        return productIds;
    }

    public boolean isPromoAppInstalled() {
        // Only a true result is cached, so once the promo app has been seen the package query is
        // skipped for good, while a false result is checked again on each call.
        if (isPromoAppAlreadyChecked()) {
            return true;
        }
        // Get package name from config
        final int appstring = getResources().
                getIdentifier("promo_app_packagename", "string", getPackageName());
        if (appstring == 0) {
            return false;
        }
        final String promoPackageName = getResources().getString(appstring);
        if (promoPackageName == null || promoPackageName.equals("")) {
            return false;
        }
        // packageManager is used to retrieve installed applications
        PackageManager mPm = getPackageManager();
        // The app counts as installed when the package manager returns a launch intent for that
        // package.
        boolean installed = (mPm.getLaunchIntentForPackage(promoPackageName) != null);
        if (installed) {
            Editor prefs_editor = getSharedPreferences("promo_app", 0).edit();
            prefs_editor.putBoolean("promo_app_installed", true);
            // commit writes the flag synchronously, before the method returns.
            prefs_editor.commit();
        }

        return installed;
    }

    public boolean isPromoAppAlreadyChecked() {
        return getSharedPreferences("promo_app", 0)
                .getBoolean("promo_app_installed", false);
    }

    @Override
    protected int getPortraitLayout() {
        return R.layout.activity_share_home_screen;
    }

    @Override
    protected int getLandscapeLayout() {
        return R.layout.activity_share_home_screen;
    }
    //////////////////////////////////////////////////////////////////////
    /**
      * Loads the image picked from the gallery into the photo folder.
      */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result under another request code is ignored.
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            // A missing result is reported through the same error callback used by the image
            // loader.
            if (data == null || data.getData() == null) {
                onBitmapLoadError(null, false, "Returned inten is null");
                return;
            }
            // The loader stores the image in the photo folder and reports back through this
            // activity's onStartLoad, onBitmapReady and onBitmapLoadError.
            final ImageLoader loader = new ImageLoader(getPath());
            loader.load(this, data.getData(), this);
        }
    }
    
    @Override
    public void onStartLoad() {
        showProgressBar();
    }
    
    @Override
    public void onBitmapReady(String filePath) {
        // The stored file path is parsed into a Uri as is, and the next screen is started at once.
        addSelectedImage(Uri.parse(filePath));
        startNextActivity();
    }
    
    @Override
    public void onBitmapLoadError(String filePath, boolean cancelled, String errorMsg) {
        // Every failure, including an empty pick result, ends the same way: the progress display
        // is hidden and a short load_failed toast leaves the user on this screen.
        hideProgressBar();
        Toast.makeText(this, getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes whether this is the camera request (code 10) along with the grant results; the
        // Runnable shows a toast and closes this screen when PermissionUtils runs it.
        PermissionUtils.onRequestPermissionsResult(
                requestCode == 10, grantResults, null, new Runnable() {
                    @Override public void run() {
                        Toast.makeText(ShareHomeScreenActivity.this,
                                "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
}
