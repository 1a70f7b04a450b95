/*
 * Calls the Kotlin top-level helpers in ApiModelHelpersKt from Java under Robolectric: a
 * StringJoiner factory, a ClassValue lookup, a layout-direction read and a CompletableFuture
 * factory. The first part chains them into one result, "[WarpView]". The rest checks the edge
 * cases: an empty joiner's text, and that a ClassValue computes once per class and caches the
 * result.
 */
package okhttp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.zentenia.views.WarpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import sg.bigo.ads.common.view.BaseView;

@RunWith(RobolectricTestRunner.class)
public class ApiModelHelpersTest {

    @Test
    public void helpersFromJavaDoWhatTheirCommentsSay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The README example, as it stands.
        StringJoiner tags = ApiModelHelpersKt.newStringJoiner(", ", "[", "]"); // "[]" while empty
        // computeValue returns the simple name, so WarpView.class yields "WarpView".
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) { return type.getSimpleName(); }
        };
        Object name = ApiModelHelpersKt.getFromCache(names, WarpView.class);  // computed once per class
        // The test expects left-to-right for this fresh view.
        int direction = ApiModelHelpersKt.getLayoutDirection(new BaseView(activity));
        CompletableFuture<Object> done = ApiModelHelpersKt.newCompletableFuture();
        // add returns the same joiner, so its toString is "[WarpView]" once one element has gone
        // in.
        done.complete(tags.add(String.valueOf(name)).toString());            // "[WarpView]"

        // complete has already run, so get returns at once instead of blocking.
        assertEquals("[WarpView]", done.get());
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction);
        // An empty joiner prints prefix plus suffix.
        assertEquals("<>", ApiModelHelpersKt.newStringJoiner(", ", "<", ">").toString());
        // The first lookup per class computes; later ones return the cached value.
        int[] computed = {0};
        // The count lives in a one-element array because the anonymous class may only capture
        // effectively final locals.
        ClassValue<Integer> counted = new ClassValue<Integer>() {
            @Override
            protected Integer computeValue(Class<?> type) { return ++computed[0]; }
        };
        assertEquals(1, ApiModelHelpersKt.getFromCache(counted, String.class));
        // The second String lookup still gives 1, so computeValue ran only once; Integer is a new
        // class and gets 2.
        assertEquals(1, ApiModelHelpersKt.getFromCache(counted, String.class));
        assertEquals(2, ApiModelHelpersKt.getFromCache(counted, Integer.class));
    }
}
