/*
 * A runnable walk-through rather than a check. It builds each activity from the intent the
 * previous one started, advancing Robolectric's main looper in between, and saves screens as PNG
 * files through show. With a photo it registers a system picker so the home screen's gallery
 * button resolves, returns the file as the pick result, and reports where the face editor leads.
 * It asserts nothing, so failures show only as exceptions.
 */
package com.belrivio.face.aging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.zentenia.appphotoeditor.LoadingAdsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric (not one of the tests): runs the launcher StartActivity
 * through the splash to the home screen, prints the screen and writes target/start-home.png.
 * Given -Dphoto=FILE it plays the host's part for the system picker and goes on to the face
 * editor, printing the outcome and writing target/start-face.png.
 *
 *   mvn -q test -Dtest=StartApp [-Dphoto=/path/to/photo.jpg]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // next takes whatever StartActivity started. The two-second idle lets the splash's delayed
        // start happen before next is called on the splash.
        Activity splash = next(Robolectric.buildActivity(StartActivity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity home = next(splash);
        show(home, "start-home.png");

        String photo = System.getProperty("photo");
        // Without the photo property, the run stops after the home screen.
        if (photo == null || photo.isEmpty()) return;

        // The host's part: a system picker that answers with the given photo.
        ComponentName picker = new ComponentName("com.android.photopicker", "PhotoPicker");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_PICK_IMAGES);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(picker, filter);

        // Runs pending main-thread work so the home screen is settled before the click.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.btnLoadFromGallery).performClick();
        Intent request = shadowOf(home).getNextStartedActivity();
        // The click may first start LoadingAdsActivity. If so, it runs for four seconds of looper
        // time, its result code goes back to the home screen, and the next started intent is taken
        // as the picker request.
        if (request.getComponent() != null && request.getComponent().getClassName().equals(LoadingAdsActivity.class.getName())) {
            System.out.println("Screen: LoadingAdsActivity (interstitial)");
            Activity ads = Robolectric.buildActivity(LoadingAdsActivity.class, request).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            shadowOf(home).receiveResult(request, shadowOf(ads).getResultCode(), null);
            request = shadowOf(home).getNextStartedActivity();
        }
        // Answers the picker request as a picker would, with RESULT_OK and the file's Uri as the
        // data.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));

        // A null intent means the home screen started nothing within the wait, and the latest
        // toast, which may itself be null, tells why.
        Intent editor = waitForStart(home);
        if (editor == null) {
            System.out.println("Outcome: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Activity face = Robolectric.buildActivity(classOf(editor), editor).setup().get();
        Intent after = waitForStart(face);
        // If the editor starts another activity, the run prints the latest toast and saves both
        // the editor and the started screen; otherwise the editor stayed, which is printed as a
        // found face.
        if (after != null) {
            System.out.println("Outcome: " + ShadowToast.getTextOfLatestToast());
            show(face, "start-face.png");
            show(Robolectric.buildActivity(classOf(after), after).setup().get(), "start-processing.png");
        } else {
            System.out.println("Outcome: face found");
            show(face, "start-face.png");
        }
    }

    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws Exception {
        // The component's class name must name a class on the test classpath, or Class.forName
        // throws ClassNotFoundException.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Runs the main looper until the activity starts another one, or a few seconds pass. */
    private static Intent waitForStart(Activity from) throws InterruptedException {
        // At most 100 rounds with 100 ms sleeps, about ten seconds in all. The real sleeps give
        // other threads time to post back to the main looper, which idle alone would not wait for.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity, String png) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the idle above lets pending layout
        // and drawing run first. The file goes into target under the working directory, which must
        // already exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", png);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + file.getPath());
    }
}
