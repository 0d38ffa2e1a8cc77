// Stand-in for Kotlin Android Extensions (kotlinx.android.synthetic), whose compiler plugin does not run
// here. Looks a view up as the plugin did: a fragment without a view gives null, and the result has a
// platform type, so callers may use it with or without ?.
package kotlinx.android.synthetic;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class SyntheticViews {
    private SyntheticViews() {
    }

    public static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : view.findViewById(id);
    }
}
