// Stand-in for the Bigo Ads SDK's BaseView: a plain view, so the Kotlin helpers in okhttp3 compile.
package sg.bigo.ads.common.view;

import android.content.Context;
import android.view.View;

public class BaseView extends View {
    public BaseView(Context context) {
        super(context);
    }
}
