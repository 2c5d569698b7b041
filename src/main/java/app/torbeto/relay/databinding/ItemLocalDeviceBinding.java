/*
 * Binds an item_local_device row: a LinearLayout root holding a plain View dot, name and state
 * text, and a SwitchMaterial. Both inflate overloads inflate the layout and pass the result to
 * bind. bind looks up the four children in a fixed order and either returns a binding with every
 * field set or throws naming the first missing id. The root must be a LinearLayout, or the cast in
 * bind fails.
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

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemLocalDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * deviceDot is typed only as View, so only plain View properties such as background or
   * visibility are reachable without a cast.
   */
  @NonNull
  public final View deviceDot;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceState;

  @NonNull
  public final SwitchMaterial deviceSwitch;

  private ItemLocalDeviceBinding(@NonNull LinearLayout rootView, @NonNull View deviceDot,
      @NonNull TextView deviceName, @NonNull TextView deviceState,
      @NonNull SwitchMaterial deviceSwitch) {
    this.rootView = rootView;
    this.deviceDot = deviceDot;
    this.deviceName = deviceName;
    this.deviceState = deviceState;
    this.deviceSwitch = deviceSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLocalDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no parent layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLocalDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attachment stays off here. Attaching by hand
    // below keeps bind working on the inflated root in both cases.
    View root = inflater.inflate(R.layout.item_local_device, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since addView is called on it unchecked.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLocalDeviceBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id tracks the last lookup tried. If the first three children are found but deviceSwitch is
      // not, id holds deviceSwitch's id and the message names it.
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

      id = R.id.deviceSwitch;
      SwitchMaterial deviceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (deviceSwitch == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ItemLocalDeviceBinding((LinearLayout) rootView, deviceDot, deviceName, deviceState,
          deviceSwitch);
    }
    // getResourceName converts the failing id into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
