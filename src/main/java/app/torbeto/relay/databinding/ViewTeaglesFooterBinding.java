/*
 * Wraps the view_teagles_footer layout, whose root view is itself the footer LinearLayout. As a
 * result, rootView and teaglesFooter refer to the same object. inflate inflates the layout,
 * optionally attaches it to a parent, and passes the root to bind.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.torbeto.relay.R;

public final class ViewTeaglesFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout teaglesFooter;

  private ViewTeaglesFooterBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout teaglesFooter) {
    this.rootView = rootView;
    this.teaglesFooter = teaglesFooter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTeaglesFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTeaglesFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_teagles_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTeaglesFooterBinding bind(@NonNull View rootView) {
    // There is no child lookup that could fail, so a null root is rejected explicitly, with the
    // parameter name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is needed because the footer is the root. The cast throws ClassCastException if
    // the root is not a LinearLayout.
    LinearLayout teaglesFooter = (LinearLayout) rootView;

    return new ViewTeaglesFooterBinding((LinearLayout) rootView, teaglesFooter);
  }
}
