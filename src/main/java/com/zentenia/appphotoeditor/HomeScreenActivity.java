/*
 * Runs the start screen: the photo, gallery and settings buttons rise in with staggered
 * animations, the whole layout slides left to reveal a settings panel, and the user is routed to
 * the camera screen or an image picker. When ads are not hidden and the interstitial load
 * callbacks have set the matching gallery or camera flag, either route first detours through
 * LoadingAdsActivity, and onActivityResult resumes it. A picked image goes through ImageLoader
 * with this activity as listener, and onBitmapReady passes its path to FacialFeatureActivity and
 * finishes. IsAdsHidden gates every ad step.
 */
package com.zentenia.appphotoeditor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;
import com.quadalor.lib.YandexAd;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.Utils;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.gallery.ImageLoader;
import com.zentenia.ui.BaseActivity;
import com.zentenia.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenActivity extends BaseActivity implements ImageLoadTask.OnCompleteListener {
    /**
     * Request code for the permission flow whose grant opens the image picker in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_BUTTON_PHOTO = 100;
    /**
     * Request code that proceedToCamera uses for the camera permission; its grant handler opens
     * CameraPreviewActivity.
     */
    public static final int REQUEST_BUTTON_GALLERY = 110;
    /**
     * Request codes for returning from LoadingAdsActivity; each one resumes the gallery or camera
     * route in onActivityResult.
     */
    private static final int REQUEST_ADS_GALLERY = 200;
    private static final int REQUEST_ADS_CAMERA = 210;
    
    private ImageButton btnLoadFromGallery;
    private ImageButton BtnTakePhoto;
    
    private ImageView imgTouchScreen;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private RelativeLayout full_screen;
    /**
     * Offset in pixels at which a forwarded touch is placed, so it lands inside the settings
     * button's own bounds.
     */
    private static final int touchPos = 5;
    private View settingsPanel;
    private ImageButton btnSettings;
    private CheckBox btnSettingsHd;
    private CheckBox btnSettingsSave;
    private CheckBox btnSettingsSquare;
    private TextView tvSettingsFramesNumber;
    private CheckBox btnSettingsGenerateMovie;
    private SeekBar sbSettingsFramesNumber;
    
    private Context mContext;
    /**
     * Request code for the image picker started by selectPhoto.
     */
    private static final int SELECT_PHOTO = 1;
    /**
     * Collects picked image URIs until startNextActivity passes them on and clears the list.
     */
    private List<Uri> selectedImages = new ArrayList<Uri>();
    private static Uri outputFileUri;
    
    /**
     * True while the layout is slid left and the settings panel is shown; it switches both the
     * overlay's touch routing and what the settings button does.
     */
    private boolean settingsOpenned = false;
    /**
     * Horizontal slide distance in pixels when the settings panel opens, three quarters of the
     * screen width.
     */
    private int settingsDiv = 0;
    private ImageView btnPrivacyPolicy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The load callbacks set the gallery and camera flags that decide whether the buttons
        // detour through LoadingAdsActivity; a failed load clears both, so the buttons go straight
        // to their routes.
        if (!IsAdsHidden()) {
            YandexAd.loadInterstitial(this, getString(R.string.adUnitIdInterstitial), new YandexAd.AdLoadCallback() {
                @Override
                public void onAdLoaded() {
                    SettingsHelper.setBoolean(HomeScreenActivity.this, "gallery", true);
                    SettingsHelper.setBoolean(HomeScreenActivity.this, "camera", true);
                }
                @Override
                public void onAdFailedToLoad() {
                    SettingsHelper.setBoolean(HomeScreenActivity.this, "gallery", false);
                    SettingsHelper.setBoolean(HomeScreenActivity.this, "camera", false);
                }
            });
        }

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
        
        imgTouchScreen = (ImageView) findViewById(R.id.imgTouchScreen);
        btnPrivacyPolicy = (ImageView) findViewById(R.id.btnPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
				startActivity(browserIntent);			
			}
		});
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Example: a 1080-pixel-wide screen gives 1080 * 3 / 4 = 810 pixels of slide.
        settingsDiv = displaymetrics.widthPixels * 3 / 4;
        
        sbSettingsFramesNumber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The bar is offset by two: progress 0 shows 2 frames and progress 3 shows 5. The
				// same offset is applied when the setting is saved and loaded.
				tvSettingsFramesNumber.setText("Max. frames " + (progress + 2));
			}
		});
        
        // The photo button starts one parent height below its place and rises over 500 ms;
        // fill-after keeps it at the end position.
        TranslateAnimation animTakePhoto = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);                
        animTakePhoto.setDuration(500);
        animTakePhoto.setFillAfter( true );
        
        TranslateAnimation animGalleryButton = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);                
        animGalleryButton.setDuration(500);
        // Start offsets stagger the entrance: the gallery button moves after 500 ms and the
        // settings button after 1500 ms.
        animGalleryButton.setStartOffset(500);
        animGalleryButton.setFillAfter( true );
        
        TranslateAnimation animSettingsFromDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);                
        animSettingsFromDown.setDuration(500);
        animSettingsFromDown.setStartOffset(1000);
        animSettingsFromDown.setFillAfter( true );
        
        // The settings button starts two of its own heights lower and takes 300 ms.
        TranslateAnimation animSettingsButton = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);                
        animSettingsButton.setDuration(300);
        animSettingsButton.setStartOffset(1500);
        animSettingsButton.setFillAfter( true );
        
        TranslateAnimation animSettingsPanelFromDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        		Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);                
        animSettingsPanelFromDown.setDuration(300);
        animSettingsPanelFromDown.setStartOffset(1500);
        animSettingsPanelFromDown.setFillAfter( true );
               
        BtnTakePhoto.startAnimation(animTakePhoto);
        btnLoadFromGallery.startAnimation(animGalleryButton);
        btnSettings.startAnimation(animSettingsButton);
        
        imgTouchScreen.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					// The layout is slid left by settingsDiv, so adding settingsDiv to the touch X
					// converts it to the settings button's unshifted layout coordinates. For
					// example, with settingsDiv 810 a touch at X 100 is tested as 910.
					if (settingsOpenned) {
						
						if (event.getX() + settingsDiv > btnSettings.getLeft() && event.getY() > btnSettings.getTop() && 
								event.getX() + settingsDiv < btnSettings.getLeft() + btnSettings.getWidth()&& event.getY() < btnSettings.getTop() + btnSettings.getHeight())	
						{
							
							// A hit is moved to (5, 5), inside the button's own coordinates, and
							// fed to its onTouchEvent so the button reacts as if touched directly.
							// Any other touch goes to the settings panel.
							event.setLocation(touchPos, touchPos);
							btnSettings.onTouchEvent(event);
						}
						else
							settingsPanel.dispatchTouchEvent(event);
					}
					// Returns false in every path, so the overlay never reports the touch as
					// consumed.
					return false;
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		});
        
        mContext = this;
		
		btnSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closing: slide back to 0, then write every control's state to AppSettings and
				// hide the overlay.
				if (settingsOpenned)
				{
					ObjectAnimator animX = ObjectAnimator.ofFloat(full_screen, "translationX", 0);
			        animX.setInterpolator(new OvershootInterpolator(0.9f));
			        animX.start();
			        
			        // Checked HD stores resolution 2; unchecked stores 1.
			        if (btnSettingsHd.isChecked())
			        	AppSettings.setResolution(getApplicationContext(), 2);
			        else
			        	AppSettings.setResolution(getApplicationContext(), 1);
			        
			        AppSettings.setSaveOriginal(getApplicationContext(), btnSettingsSave.isChecked());
			        
			        AppSettings.setDoSquarePhoto(getApplicationContext(), btnSettingsSquare.isChecked());
			        
			        AppSettings.setDoGenerateMovie(getApplicationContext(), btnSettingsGenerateMovie.isChecked());
			        
			        // The stored frame count is progress + 2, the inverse of the offset used when
			        // opening.
			        AppSettings.setFramesNumber(getApplicationContext(), sbSettingsFramesNumber.getProgress() + 2);
			        
			        settingsOpenned = false;
			        imgTouchScreen.setVisibility(View.INVISIBLE);
				}
				else
				{
					// Opening: the overlay is shown first, the controls are filled from
					// AppSettings, then the layout slides left.
					imgTouchScreen.setVisibility(View.VISIBLE);
					// Stored resolutions 0 and 1 both leave HD unchecked; any other value checks
					// it.
					if (AppSettings.getResolution(getApplicationContext()) == 0 || AppSettings.getResolution(getApplicationContext()) == 1)
			        	btnSettingsHd.setChecked(false);
			        else
			        	btnSettingsHd.setChecked(true);
					
					if (AppSettings.isSaveOriginal(getApplicationContext()))
						btnSettingsSave.setChecked(true);
					else
						btnSettingsSave.setChecked(false);
					
					if (AppSettings.isDoSquarePhoto(getApplicationContext()))
						btnSettingsSquare.setChecked(true);
					else
						btnSettingsSquare.setChecked(false);
					
					if (AppSettings.isDoGenerateMovie(getApplicationContext()))
						btnSettingsGenerateMovie.setChecked(true);
					else
						btnSettingsGenerateMovie.setChecked(false);
					
					// Example: a stored frame count of 5 sets progress 3.
					sbSettingsFramesNumber.setProgress(AppSettings.getFramesNumber(getApplicationContext()) - 2);
					
					ObjectAnimator animX = ObjectAnimator.ofFloat(full_screen, "translationX", -settingsDiv);
			        animX.setInterpolator(new OvershootInterpolator(0.9f));
			        animX.start();
			        
			        settingsOpenned = true;
				}				
			}
		});
		
		ImageButton imgBtn = (ImageButton) findViewById(R.id.btnLoadFromGallery);
		
		// The gallery click handler is attached only when the workflow string lacks
		// uselocalgallery; otherwise this button gets no listener here.
		if (!getResources().getString(R.string.workflow).contains("uselocalgallery")) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// With ads shown and the gallery flag true, the picker opens only after
						// LoadingAdsActivity returns under REQUEST_ADS_GALLERY.
						if (!IsAdsHidden() && SettingsHelper.getBoolean(HomeScreenActivity.this, "gallery", false)) {
							Intent intent = new Intent(HomeScreenActivity.this, LoadingAdsActivity.class);
							intent.putExtra("interstitialId", "gallery");
							startActivityForResult(intent, REQUEST_ADS_GALLERY);
						} else {
							selectPhoto();
						}
					} catch (Throwable e) {}
				}
			});
		}
	}

    @Override
    public void onStart() {
        View bannerView = findViewById(R.id.adView);
        // The layout may lack an adView; the banner is only hidden here, never shown.
        if (bannerView != null) {
            if (IsAdsHidden())
                bannerView.setVisibility(View.GONE);
        }
        super.onStart();
    }
    
    private void selectPhoto(){
    	try {
			Intent intent;
			// The system photo picker action is used when isPhotoPickerAvailable allows it;
			// otherwise the older pick action is used.
			if (!isPhotoPickerAvailable()) {
				intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			} else {
				intent = new Intent(MediaStore.ACTION_PICK_IMAGES,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}

			intent.setType("image/*");
			// Nothing starts if no installed activity handles the intent, and the user gets no
			// message.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, SELECT_PHOTO);
			}
			} catch(Exception ex) {
				ex.printStackTrace();
			}        
    }
    
	public static String[] cameraPermissions(){
		return new String[]{Manifest.permission.CAMERA};
	}

    public void onTakePhotoClick(View sender){
    	
    	// Same detour as the gallery button: with ads shown and the camera flag true, the camera
    	// opens only after LoadingAdsActivity returns.
    	if (!IsAdsHidden() && SettingsHelper.getBoolean(this, "camera", false)) {
			Intent intent = new Intent(this, LoadingAdsActivity.class);
			intent.putExtra("interstitialId", "camera");
			startActivityForResult(intent, REQUEST_ADS_CAMERA);
		} else {
			proceedToCamera();
		}
    }

	private void proceedToCamera() {
		// The runnable opens CameraPreviewActivity and finishes this activity. The same request
		// code is matched in onRequestPermissionsResult, which does the same when a grant arrives
		// there.
		PermissionUtils.askPermission(this, cameraPermissions(), REQUEST_BUTTON_GALLERY, new Runnable() {
			@Override
			public void run() {
				try {
					startActivity(new Intent(HomeScreenActivity.this, CameraPreviewActivity.class));
					finish();

				} catch (Throwable e) {}
			}
		});
	}

    public void onDownloadClick(View v) {
    	Intent browserIntent=new Intent(Intent.ACTION_VIEW);
    	String url = getString(R.string.full_app_link);
		// An empty link string leaves the click with no effect.
		if(url!=null && url.length()>0) {
    		browserIntent.setData(Uri.parse(url));
    		startActivity(browserIntent);
    	}
    }

	@Override
	public int getRootLayout() {
		return R.layout.activity_home_screen;
	}
	
    public String getPath(){
    	return Utils.getFolderPath(this, getApplicationContext().getString(R.string.photoFolder));
    }
    
	/**
	 * The URIs are copied into an array before the list is cleared, and the activity finishes so
	 * the next screen replaces it.
	 */
	protected void startNextActivity() {
		Intent intent = new Intent(getApplicationContext(), FacialFeatureActivity.class);
		intent.putExtra("uris", selectedImages.toArray(new Uri[selectedImages.size()]));
		startActivity(intent);
		selectedImages.clear();
		finish();
	}

	protected void addSelectedImage(Uri uri) {
		selectedImages.add(uri);
	}

	/**
	 * Returns null when the chosen button is GONE; which button is chosen depends on whether the
	 * workflow string contains uselocalgallery.
	 */
	protected View getTakeFromGalleryButton() {
		View v;
		if (getResources().getString(R.string.workflow).contains("uselocalgallery"))
		{
			v = findViewById(R.id.btnLoadFromGallery);
		}
		else
		{
			v = findViewById(R.id.BtnGallerySplash);
		}
		if (v.getVisibility() == View.GONE)
		{
			return null;
		}
		else
		{
			return v;
		}
	}

	
	 /**
	  * Ads are hidden whenever the show_ads flag is false. Otherwise any one unlock hides them: a
	  * package name containing full, a stored remove_ads purchase flag, an installed promo app, a
	  * saved facebook_posted flag, or at least one stored product id.
	  */
	 public boolean IsAdsHidden() {
	    	if (!getResources().getBoolean(R.bool.show_ads))
	    		return true;
	    	else
	    		return isFullVersion() || 
	    				isItemPurchased(this, "remove_ads") ||
	    				isPromoAppInstalled() ||  
	    				isFacebookPosted() ||
	    				getProductIds().size() > 0;
	    }
	 
	    public static boolean isItemPurchased(Context c, String sku){
		  	return SettingsHelper.getBoolean(c, sku, false);		  	
	    }
	    @Override
	    protected boolean isFullVersion()
		{
			if (getPackageName().contains("full"))
				return true;
			else
				return false;
		}
	    public boolean isFacebookPosted(){
	    	SharedPreferences prefs = getSharedPreferences("facebook", Context.MODE_PRIVATE);
	    	boolean isSavePosted = prefs.getBoolean("facebook_posted", false);
	    	Log.d("facebook", "facebook_posted = " + isSavePosted);
	    	return isSavePosted;
	    }

	    public List<String> getProductIds() {
	    	SharedPreferences prefs = getSharedPreferences("productIds", Context.MODE_PRIVATE);
	    	List<String> list = new ArrayList<String>();
			// Product ids are stored as a count plus the entries productId0 to productId(count-1).
			// A missing count gives an empty list, and a missing entry is added as an empty
			// string.
			int mSize = prefs.getInt("ProductIdsCount", 0);
			for(int i = 0; i< mSize; i++)
			{
				String productId = prefs.getString("productId" + i, "");			
				list.add(productId);
			}
			return list;
		}
	    
    //Проверка, есть ли промо приложение на девайсе
	public boolean isPromoAppInstalled(){

		//Если уже было проверено, что приложение установлено, возвращаем true
		if (isPromoAppAlreadyChecked())
		{
			return true;
		}

		//Считывание реса с package name промо приложения
		int stringId = getResources().getIdentifier("promo_app_packagename", "string",
				getPackageName());

		//Если ресурс не был найден
		if (stringId==0)
		{
			return false;
		}

		//Чтение имени пакета промо приложения из соответствующего ресурса
		String mPromoAppPackageNameIntent = getResources().getString(stringId);

		//Если строка пустая или не существует
		if (mPromoAppPackageNameIntent == null || mPromoAppPackageNameIntent.equals(""))
		{
			return false;
		}

		boolean isAppInstalled;

		//Проверка на наличие приложения на девайсе
		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(mPromoAppPackageNameIntent);
		if (LaunchIntent!=null)
		{
			isAppInstalled = true;
		}
		else
		{
			isAppInstalled = false;
		}

		//Если приложение найдено, записываем полученной значение в SharedPreferences
		if (isAppInstalled)
		{
			// Only a positive result is cached, so a promo app that is not installed is checked
			// again on every call.
			SharedPreferences.Editor editor = getSharedPreferences
					("promo_app", Context.MODE_PRIVATE).edit();
			editor.putBoolean("promo_app_installed", true);
			editor.commit();
		}

		return isAppInstalled;
	}

	//Получение значения из SharedPreferences
	public boolean isPromoAppAlreadyChecked()
	{
		SharedPreferences prefs = getSharedPreferences
				("promo_app", Context.MODE_PRIVATE);
		//Если ранее было сохранено, что промо приложение установлено
		if (prefs.getBoolean("promo_app_installed", false))
		{
			return true;
		}
		//Иначе
		else
		{
			return false;
		}
	}

	@Override
	protected int getPortraitLayout() {
		return R.layout.activity_home_screen;
	}

	@Override
	protected int getLandscapeLayout() {
		return R.layout.activity_home_screen;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SELECT_PHOTO: {
			// A cancelled pick, or any result other than OK, is ignored silently.
			if (resultCode == RESULT_OK) {
				if (data != null && data.getData() != null) {
					final Uri uri = data.getData();
					// The ImageLoader is built with the folder path from getPath and given this
					// activity as its completion listener.
					ImageLoader loader = new ImageLoader( this.getPath() );
					loader.load(this, uri, this);
				} else {
					// A missing result URI is reported through the same error callback, which
					// shows the load_failed toast.
					this.onBitmapLoadError(null, false, "Returned inten is null");
				}
			}
		}
		break;
		case REQUEST_ADS_GALLERY:
		{
			// The picker opens whatever result LoadingAdsActivity returned, and a new interstitial
			// load is started.
			selectPhoto();
			reloadYandexAds();
			break;
		}
		case REQUEST_ADS_CAMERA:
		{
			proceedToCamera();
			reloadYandexAds();
			break;
		}
		}
	}

	@Override
	public void onStartLoad() {
	}

	@Override
	public void onBitmapReady( final String path ) {
		// The loaded path is added and the next screen starts at once, carrying it in the uris
		// extra.
		addSelectedImage(Uri.parse(path));
		startNextActivity();
	}

	@Override
	public void onBitmapLoadError( final String path, final boolean originalException, final String message ) {
		// The path, flag and message arguments are ignored; the user sees only a generic toast.
		Toast.makeText(this, getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
	}

	private boolean isPhotoPickerAvailable() {
		// The picker counts as available on API 33 and above, or on API 30 and above when the R
		// SDK extension is at least version 2.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) {
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each call gets a flag telling whether this result belongs to its request code, plus one
		// runnable for a grant and one for a denial. A denial shows the permission dialog and a
		// toast.
		PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_PHOTO, grantResults,
				new Runnable() {
					@Override
					public void run() {
						try  {selectPhoto();} catch (Throwable e) {}
					}
				}, new Runnable() {
					@Override
					public void run() {
						PermissionUtils.showPermissionDialog(HomeScreenActivity.this);
						Toast.makeText(HomeScreenActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
					}
				});
		// A grant for REQUEST_BUTTON_GALLERY opens the camera screen and finishes this activity,
		// matching proceedToCamera.
		PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_GALLERY, grantResults,
				new Runnable() {
					@Override
					public void run() {
						try  {
							startActivity(new Intent(HomeScreenActivity.this, CameraPreviewActivity.class));
							finish();
						} catch (Throwable e) {}
					}
				}, new Runnable() {
					@Override
					public void run() {
						PermissionUtils.showPermissionDialog(HomeScreenActivity.this);
						Toast.makeText(HomeScreenActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void reloadYandexAds() {
		// Unlike the load in onCreate, a failed reload leaves the gallery and camera flags as they
		// were.
		if (!IsAdsHidden()) {
			YandexAd.loadInterstitial(this, getString(R.string.adUnitIdInterstitial), new YandexAd.AdLoadCallback() {
				@Override
				public void onAdLoaded() {
					SettingsHelper.setBoolean(HomeScreenActivity.this, "gallery", true);
					SettingsHelper.setBoolean(HomeScreenActivity.this, "camera", true);
				}
				@Override
				public void onAdFailedToLoad() {

				}
			});
		}
	}
}
