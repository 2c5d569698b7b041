/*
 * Holds the views of an item_home_device row: a LinearLayout root, an icon and a name as text, a
 * sub line, a SwitchMaterial and a signal image, each looked up once. Both inflate overloads build
 * the tree from the layout and pass it to bind. bind collects the children in a fixed order and
 * constructs the binding, or throws naming the first id it could not find. deviceRow is not a
 * looked-up child but the root itself, so deviceRow and getRoot() return the same LinearLayout.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemHomeDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * deviceIcon is a TextView, not an ImageView, so the icon is shown as text.
   */
  @NonNull
  public final TextView deviceIcon;

  @NonNull
  public final TextView deviceName;

  /**
   * This is the same object as rootView; bind sets it from the root rather than by an id lookup.
   */
  @NonNull
  public final LinearLayout deviceRow;

  @NonNull
  public final TextView deviceSub;

  @NonNull
  public final SwitchMaterial deviceSwitch;

  @NonNull
  public final ImageView signalIcon;

  private ItemHomeDeviceBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceIcon,
      @NonNull TextView deviceName, @NonNull LinearLayout deviceRow, @NonNull TextView deviceSub,
      @NonNull SwitchMaterial deviceSwitch, @NonNull ImageView signalIcon) {
    this.rootView = rootView;
    this.deviceIcon = deviceIcon;
    this.deviceName = deviceName;
    this.deviceRow = deviceRow;
    this.deviceSub = deviceSub;
    this.deviceSwitch = deviceSwitch;
    this.signalIcon = signalIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attachment is never done by the inflater. The
    // manual addView below keeps the returned root the inflated row in both cases.
    View root = inflater.inflate(R.layout.item_home_device, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, because addView is called on it unchecked.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeDeviceBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id always holds the last id tried. If deviceIcon and deviceName are found but deviceSub is
      // not, the message names deviceSub, and deviceSwitch and signalIcon are never searched.
      id = R.id.deviceIcon;
      TextView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // This step has no lookup and no null check. The root is cast here, which throws
      // ClassCastException if it is not a LinearLayout, before deviceSub, deviceSwitch and
      // signalIcon are searched.
      LinearLayout deviceRow = (LinearLayout) rootView;

      id = R.id.deviceSub;
      TextView deviceSub = ViewBindings.findChildViewById(rootView, id);
      if (deviceSub == null) {
        break missingId;
      }

      id = R.id.deviceSwitch;
      SwitchMaterial deviceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (deviceSwitch == null) {
        break missingId;
      }

      id = R.id.signalIcon;
      ImageView signalIcon = ViewBindings.findChildViewById(rootView, id);
      if (signalIcon == null) {
        break missingId;
      }

      return new ItemHomeDeviceBinding((LinearLayout) rootView, deviceIcon, deviceName, deviceRow,
          deviceSub, deviceSwitch, signalIcon);
    }
    // getResourceName maps the failing id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
