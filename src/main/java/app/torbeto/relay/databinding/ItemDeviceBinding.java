/*
 * Wraps a view tree built from the item_device layout, keeping its LinearLayout root and three
 * child views so callers reach them without repeated lookups. Both inflate overloads build the
 * tree and pass it to bind. bind can also be called directly on a tree inflated elsewhere; it
 * finds each child by id and builds the instance. A missing child, or a root that is not a
 * LinearLayout, makes bind throw rather than return a partial binding.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View deviceDot;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceState;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull View deviceDot,
      @NonNull TextView deviceName, @NonNull TextView deviceState) {
    this.rootView = rootView;
    this.deviceDot = deviceDot;
    this.deviceName = deviceName;
    this.deviceState = deviceState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to supply layout params, and attachment is always off here.
    // Attaching is done by hand below, so bind receives the inflated root itself in both cases.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true requires a non-null parent, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id always holds the last id tried, which is the one named on failure. For example, if
      // deviceDot and deviceName are found but deviceState is not, the message names deviceState.
      id = R.id.deviceDot;
      View deviceDot = ViewBindings.findChildViewById(rootView, id);
      if (deviceDot == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.deviceState;
      TextView deviceState = ViewBindings.findChildViewById(rootView, id);
      if (deviceState == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root view is not a LinearLayout.
      return new ItemDeviceBinding((LinearLayout) rootView, deviceDot, deviceName, deviceState);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
