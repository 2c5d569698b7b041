/*
 * Binds an item_scene_device row: a LinearLayout root holding a MaterialCheckBox, name and state
 * text views, and a SwitchMaterial, so each row carries two separate toggles. Both inflate
 * overloads inflate the layout and pass it to bind. bind looks up includeCheck, pickName,
 * pickState and pickSwitch in that order. It returns a binding only when all four exist and the
 * root is a LinearLayout; otherwise it throws naming the first absent id.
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

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemSceneDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * includeCheck and pickSwitch are separate controls, so each has its own checked state and
   * listener.
   */
  @NonNull
  public final MaterialCheckBox includeCheck;

  @NonNull
  public final TextView pickName;

  @NonNull
  public final TextView pickState;

  @NonNull
  public final SwitchMaterial pickSwitch;

  private ItemSceneDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox includeCheck, @NonNull TextView pickName,
      @NonNull TextView pickState, @NonNull SwitchMaterial pickSwitch) {
    this.rootView = rootView;
    this.includeCheck = includeCheck;
    this.pickName = pickName;
    this.pickState = pickState;
    this.pickSwitch = pickSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSceneDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSceneDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attachment is done by hand below, so bind
    // receives the inflated root in both cases.
    View root = inflater.inflate(R.layout.item_scene_device, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, because addView is called on it unchecked.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSceneDeviceBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id always holds the last id tried. If includeCheck, pickName and pickState are found but
      // pickSwitch is not, the message names pickSwitch.
      id = R.id.includeCheck;
      MaterialCheckBox includeCheck = ViewBindings.findChildViewById(rootView, id);
      if (includeCheck == null) {
        break missingId;
      }

      id = R.id.pickName;
      TextView pickName = ViewBindings.findChildViewById(rootView, id);
      if (pickName == null) {
        break missingId;
      }

      id = R.id.pickState;
      TextView pickState = ViewBindings.findChildViewById(rootView, id);
      if (pickState == null) {
        break missingId;
      }

      id = R.id.pickSwitch;
      SwitchMaterial pickSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pickSwitch == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new ItemSceneDeviceBinding((LinearLayout) rootView, includeCheck, pickName, pickState,
          pickSwitch);
    }
    // getResourceName turns the failing id into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
