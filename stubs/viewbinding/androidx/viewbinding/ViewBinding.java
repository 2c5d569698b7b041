// Stand-in for androidx.databinding:viewbinding, which the registry does not serve: same API.
package androidx.viewbinding;

import android.view.View;
import androidx.annotation.NonNull;

/** Stand-in for androidx.databinding:viewbinding (not served by the registry). Same API. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
