/*
 * Binds five required child views of the activity_local_control layout, with its CoordinatorLayout
 * root, to typed fields. inflate builds the tree from the layout and calls bind, which resolves
 * btnScan, devicesContainer, progressRow, toolbar and tvEmpty in that order. It stops at the first
 * one missing by throwing with its resource name. A successful bind ends in the private
 * constructor, which only stores the references for the public fields and getRoot.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityLocalControlBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final LinearLayout devicesContainer;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvEmpty;

  private ActivityLocalControlBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnScan, @NonNull LinearLayout devicesContainer,
      @NonNull LinearLayout progressRow, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnScan = btnScan;
    this.devicesContainer = devicesContainer;
    this.progressRow = progressRow;
    this.toolbar = toolbar;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocalControlBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root is returned free-standing, with no
    // parent-generated layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_local_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalControlBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Lookups break out of this block with id set to the failing view. If, say, progressRow is
    // absent, btnScan and devicesContainer were already found, id is R.id.progressRow, and the
    // message names progressRow.
    missingId: {
      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.devicesContainer;
      LinearLayout devicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesContainer == null) {
        break missingId;
      }

      id = R.id.progressRow;
      LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The type comes from this assignment, so a view with this id that is not a MaterialToolbar
      // throws ClassCastException here.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // This line is reached only when all five lookups succeeded. The cast requires the bound
      // root to be a CoordinatorLayout.
      return new ActivityLocalControlBinding((CoordinatorLayout) rootView, btnScan,
          devicesContainer, progressRow, toolbar, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
