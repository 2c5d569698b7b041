// Stand-in for androidx.databinding:viewbinding, which the registry does not serve: same API.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** Stand-in for androidx.databinding:viewbinding (not served by the registry). Same API. */
public final class ViewBindings {
    private ViewBindings() {}

    /** Like View.findViewById, but skips the root view itself (as the library does). */
    @Nullable
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0, n = group.getChildCount(); i < n; i++) {
            T view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
