/*
 * Drives HomeScreenActivity under Robolectric from its buttons to the screens it starts. The
 * gallery and camera paths both pass through LoadingAdsActivity and must end in
 * FacialFeatureActivity with a photo file in the app's photo folder. The tests also cover
 * permission answers, the sliding settings panel, the link buttons and the remove-ads flag. setUp
 * clears static state left by earlier tests and registers a photo picker before the activity is
 * built. The helpers step past the ad screen, poll the looper for late starts, and write or read
 * the settings panel.
 */
package com.zentenia.appphotoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;
import com.quadalor.lib.YandexAd;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {
    /**
     * The gallery test expects the editor's copy to be a JPEG 256 pixels wide, and the camera test
     * compares byte lengths against this file, so replacing it affects both.
     */
    private static final File FACE = new File("src/test/resources/astronaut.png");
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots in a static, and each test has its own files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // A load left in flight by an earlier test never answers: its looper was cleared.
        ReflectionHelpers.setStaticField(YandexAd.class, "mIsLoading", false);
        // The host's part: a system photo picker.
        ComponentName picker = new ComponentName("com.android.photopicker", "PhotoPicker");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_PICK_IMAGES);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(picker, filter);
        // setup() runs create, start and resume, so the activity is built only after the static
        // resets and the picker are in place.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
    }

    @Test
    public void galleryGoesThroughTheAdAndThePickerToTheFaceEditor() throws Exception {
        home.findViewById(R.id.btnLoadFromGallery).performClick();
        // The first start is the ad screen, not the picker. Its intent is replayed into a real
        // LoadingAdsActivity so that the ad screen's own result code is used.
        Intent ad = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingAdsActivity.class.getName(), ad.getComponent().getClassName());
        Activity ads = Robolectric.buildActivity(LoadingAdsActivity.class, ad).setup().get();
        // Four seconds of looper time let the ad screen finish. With an ad loaded, which the
        // remove-ads test shows is the state after setUp, it answers 102.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(102, shadowOf(ads).getResultCode());
        // Robolectric does not pass a result between separately built activities, so it is
        // delivered to home by hand.
        shadowOf(home).receiveResult(ad, shadowOf(ads).getResultCode(), null);

        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        // The picker's answer points at the fixture file. The editor start can come later, so
        // waitForStart polls for it.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FACE)));
        File photo = editorPhoto(waitForStart(home));
        assertEquals(photoFolder(), photo.getParent());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        // With inJustDecodeBounds only the header is read, which is enough to see the format and
        // width of the copy.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(256, options.outWidth);
        // Home finishes once it has handed the photo to the editor.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aPickWithoutDataOrOfNoImageShowsLoadFailedAndStaysHome() throws Exception {
        // A RESULT_OK that carries no data intent must fail at once with the load_failed toast.
        shadowOf(home).receiveResult(openPicker(), Activity.RESULT_OK, null);
        assertEquals(home.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A file that exists but holds text must be refused too, through the same toast.
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        shadowOf(home).receiveResult(openPicker(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        // waitForStart stops on the first toast as well as on a start, so it returns null here as
        // soon as the failure is reported.
        assertNull(waitForStart(home));
        assertEquals(home.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The photo folder starts empty in each test, so a count of 0 shows that the failed load
        // left no file behind.
        assertEquals(0, new File(photoFolder()).list().length);
    }

    @Test
    public void cameraGrantedTakesThePhotoIntoTheFaceEditor() throws Exception {
        home.findViewById(R.id.BtnTakePhoto).performClick();
        // passAd answers the camera's ad screen with 101, so the permission request comes next.
        passAd();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric records the request but never answers it. The answer is fed back with the
        // same request code, and the grant above makes the permission check agree with it.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(home.isFinishing());

        // CameraPreviewActivity starts the system capture intent itself and passes an EXTRA_OUTPUT
        // uri for the photo.
        Activity camera = start(shadowOf(home).getNextStartedActivity(), CameraPreviewActivity.class);
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The host's part: the camera app writes the photo to the uri it was given.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The fixture's bytes are written to that uri, as a camera app would write its photo.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Files.copy(FACE.toPath(), out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        File photo = editorPhoto(shadowOf(camera).getNextStartedActivity());
        assertEquals(photoFolder(), photo.getParent());
        // Equal lengths show that the captured file goes to the editor unchanged, whereas the
        // gallery path re-encodes its image.
        assertEquals(FACE.length(), photo.length());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void cameraRefusedShowsThePermissionDialogAndTheToast() {
        home.findViewById(R.id.BtnTakePhoto).performClick();
        passAd();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_not_granted), shadowOf(dialog).getMessage().toString());
        // The toast text is a literal here, not a resource, so any change to its wording in the
        // activity must be matched here.
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // The dialog offers the app's page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog handles its button click through a posted message, so the looper is idled
        // before the settings intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the package uri of this app, which opens its own page in the system
        // settings.
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
    }

    @Test
    public void cameraAlreadyAllowedOpensAtOnceAndACancelledCaptureGoesBackHome() {
        // Because the permission is granted before the click, the activity must skip the request
        // and go straight to the camera screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.BtnTakePhoto).performClick();
        Intent toCamera = passAd();
        assertNull(shadowOf(home).getLastRequestedPermission());

        Activity camera = start(toCamera, CameraPreviewActivity.class);
        // A cancelled capture sends the camera screen back to HomeScreenActivity instead of the
        // editor, and the camera screen finishes.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(HomeScreenActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aPermissionAnswerToAnotherRequestDoesNothing() {
        // 42 is just a request code that the activity did not issue. The answer must be ignored:
        // no dialog, no toast and no start.
        home.onRequestPermissionsResult(42, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void settingsShowWhatWasStoredAfterReopeningAndRestart() {
        View gear = home.findViewById(R.id.btnSettings);
        View touch = home.findViewById(R.id.imgTouchScreen);
        // The gear's word shows at the Privacy button's scale on both home screens.
        float privacy = scale(home.findViewById(R.id.btnPrivacyPolicy));
        // Each button's image scale is compared within 0.01, on this screen and on a freshly built
        // ShareHomeScreenActivity.
        assertEquals(privacy, scale(gear), 0.01);
        assertEquals(privacy, scale(Robolectric.buildActivity(ShareHomeScreenActivity.class).setup().get()
                .findViewById(R.id.btnSettings)), 0.01);
        gear.performClick();
        // One second of looper time lets the panel's slide finish before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, touch.getVisibility());
        // When the panel is open, the home content is shifted left by three quarters of the screen
        // width, with 1 pixel of slack. For example, 1080 pixels gives -810.
        assertEquals(-home.getResources().getDisplayMetrics().widthPixels * 3 / 4,
                home.findViewById(R.id.full_screen).getTranslationX(), 1);
        // The gear that closes the panel stays whole in the quarter left on screen.
        assertTrue(gear.getLeft() + home.findViewById(R.id.full_screen).getTranslationX() >= 0);
        // The panel starts at its defaults: all four boxes off and 2 frames.
        assertPanel(home, false, false, false, false, 2);

        // Closing the panel with these values stores them. With HD on, the stored resolution reads
        // 2, and the restart below turns HD off and reads 1.
        setPanel(home, true, true, true, true, 7);
        gear.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, touch.getVisibility());
        assertEquals(0, home.findViewById(R.id.full_screen).getTranslationX(), 1);
        assertEquals(2, AppSettings.getResolution(app));

        // Edits made while the panel is closed are not kept.
        setPanel(home, false, false, false, false, 2);
        gear.performClick();
        // Reopening the panel shows the stored values, not the edits made while it was closed.
        assertPanel(home, true, true, true, true, 7);

        // A new activity shows the same values, so they are read back from stored settings and not
        // from the earlier activity.
        HomeScreenActivity restarted = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        restarted.findViewById(R.id.btnSettings).performClick();
        assertPanel(restarted, true, true, true, true, 7);
        setPanel(restarted, false, true, true, true, 7);
        restarted.findViewById(R.id.btnSettings).performClick();
        assertEquals(1, AppSettings.getResolution(app));
    }

    @Test
    public void privacyPolicyAndDownloadOpenTheirPages() {
        home.findViewById(R.id.btnPrivacyPolicy).performClick();
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(home.getString(R.string.privacy_policy_url), privacy.getDataString());

        // btnDownload is found by name through getIdentifier. If the name were missing the id
        // would be 0, findViewById would return null, and the click would throw.
        home.findViewById(home.getResources().getIdentifier("btnDownload", "id", home.getPackageName())).performClick();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(home.getString(R.string.full_app_link), download.getDataString());
    }

    @Test
    public void adsShowUntilTheRemoveAdsPurchaseIsRecorded() {
        // The remove_ads flag, stored through SettingsHelper, is what switches IsAdsHidden.
        assertFalse(home.IsAdsHidden());
        SettingsHelper.setBoolean(home, "remove_ads", true);
        assertTrue(home.IsAdsHidden());
        // With ads hidden the gallery skips the ad even though one is loaded.
        assertTrue(YandexAd.isLoaded());
        home.findViewById(R.id.btnLoadFromGallery).performClick();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(home).getNextStartedActivity().getAction());
    }

    private String photoFolder() {
        // Both success tests compare the editor photo's parent folder with this path.
        return Utils.getFolderPath(app, app.getString(R.string.photoFolder));
    }

    /**
     * Returns the picker intent, with the ad screen already answered if it appeared.
     */
    private Intent openPicker() {
        home.findViewById(R.id.btnLoadFromGallery).performClick();
        return passAd();
    }

    /** The next start of the home screen; when that is the ad screen, it answers "no ad" (101) first. */
    private Intent passAd() {
        Intent next = shadowOf(home).getNextStartedActivity();
        // Any other start comes back as it is, and next may be null when nothing was started.
        if (next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(LoadingAdsActivity.class.getName())) {
            shadowOf(home).receiveResult(next, 101, null);
            // Idling runs any work the activity posted while handling the ad result, before the
            // following start is read.
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(home).getNextStartedActivity();
        }
        return next;
    }

    private static Activity start(Intent intent, Class<? extends Activity> expected) {
        // Checks that the intent targets the expected class before building that activity from it,
        // so that a wrong target fails with a clear message.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static File editorPhoto(Intent editor) {
        assertEquals(FacialFeatureActivity.class.getName(), editor.getComponent().getClassName());
        // The "uris" extra is an array of Uri, and only the first is checked. Its path is read as
        // a file path, so it must be a file uri pointing at a real file.
        File photo = new File(((Uri) editor.getParcelableArrayExtra("uris")[0]).getPath());
        assertTrue(photo.isFile());
        return photo;
    }

    /** Runs the main looper until the activity starts another one, or a few seconds pass. */
    private static Intent waitForStart(Activity from) throws InterruptedException {
        // 50 rounds of 100 ms give about five seconds before giving up with null.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Stopping on a toast lets the failure paths return at once instead of waiting out the
            // loop.
            if (intent != null || ShadowToast.shownToastCount() > 0) return intent;
            Thread.sleep(100);
        }
        return null;
    }

    /** The scale at which an image button draws its picture. */
    private static float scale(View button) {
        float[] m = new float[9];
        ((ImageView) button).getImageMatrix().getValues(m);
        // The image matrix is read into its 9 values, and MSCALE_Y is the vertical scale applied
        // to the drawable.
        return m[Matrix.MSCALE_Y];
    }

    private static void setPanel(Activity a, boolean hd, boolean save, boolean square, boolean movie, int frames) {
        ((CheckBox) a.findViewById(R.id.btnSettingsHd)).setChecked(hd);
        ((CheckBox) a.findViewById(R.id.btnSettingsSave)).setChecked(save);
        ((CheckBox) a.findViewById(R.id.btnSettingsSquare)).setChecked(square);
        ((CheckBox) a.findViewById(R.id.btnSettingsGenerateMovie)).setChecked(movie);
        ((SeekBar) a.findViewById(R.id.sbSettingsFramesNumber)).setProgress(frames - 2);
    }

    private static void assertPanel(Activity a, boolean hd, boolean save, boolean square, boolean movie, int frames) {
        assertEquals(hd, ((CheckBox) a.findViewById(R.id.btnSettingsHd)).isChecked());
        assertEquals(save, ((CheckBox) a.findViewById(R.id.btnSettingsSave)).isChecked());
        assertEquals(square, ((CheckBox) a.findViewById(R.id.btnSettingsSquare)).isChecked());
        assertEquals(movie, ((CheckBox) a.findViewById(R.id.btnSettingsGenerateMovie)).isChecked());
        assertEquals(frames - 2, ((SeekBar) a.findViewById(R.id.sbSettingsFramesNumber)).getProgress());
        // The label must follow the frame count, for example "Max. frames 7" at progress 5.
        assertEquals("Max. frames " + frames, ((TextView) a.findViewById(R.id.tvSettingsFramesNumber)).getText().toString());
    }
}
