/*
 * Binds the fifteen required child views of the activity_device_detail layout, plus its
 * NestedScrollView root, to typed fields. Either inflate overload builds the tree from the layout
 * and passes the root to bind, which can also be called on a tree inflated elsewhere. bind looks
 * the children up one at a time in a fixed order and throws on the first one absent, so an
 * instance exists only when every field is non-null. The constructor just stores the references,
 * and getRoot returns the root.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivityDeviceDetailBinding implements ViewBinding {
  /**
   * The root is typed as NestedScrollView because bind casts the view it is given to that class.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout brightnessSection;

  @NonNull
  public final Slider brightnessSlider;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final ImageView btnEditName;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView heroState;

  @NonNull
  public final SwitchMaterial heroSwitch;

  @NonNull
  public final LinearLayout rowHouse;

  /**
   * Typed as plain View, so the lookup accepts whatever view class carries this id in the layout.
   */
  @NonNull
  public final View rowHouseDivider;

  @NonNull
  public final TextView rowHouseValue;

  @NonNull
  public final LinearLayout rowName;

  @NonNull
  public final TextView rowNameValue;

  @NonNull
  public final LinearLayout rowRoom;

  @NonNull
  public final TextView rowRoomValue;

  @NonNull
  public final LinearLayout rowSchedule;

  private ActivityDeviceDetailBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout brightnessSection, @NonNull Slider brightnessSlider,
      @NonNull MaterialButton btnBack, @NonNull ImageView btnEditName,
      @NonNull TextView deviceName, @NonNull TextView heroState,
      @NonNull SwitchMaterial heroSwitch, @NonNull LinearLayout rowHouse,
      @NonNull View rowHouseDivider, @NonNull TextView rowHouseValue,
      @NonNull LinearLayout rowName, @NonNull TextView rowNameValue,
      @NonNull LinearLayout rowRoom, @NonNull TextView rowRoomValue,
      @NonNull LinearLayout rowSchedule) {
    this.rootView = rootView;
    this.brightnessSection = brightnessSection;
    this.brightnessSlider = brightnessSlider;
    this.btnBack = btnBack;
    this.btnEditName = btnEditName;
    this.deviceName = deviceName;
    this.heroState = heroState;
    this.heroSwitch = heroSwitch;
    this.rowHouse = rowHouse;
    this.rowHouseDivider = rowHouseDivider;
    this.rowHouseValue = rowHouseValue;
    this.rowName = rowName;
    this.rowNameValue = rowNameValue;
    this.rowRoom = rowRoom;
    this.rowRoomValue = rowRoomValue;
    this.rowSchedule = rowSchedule;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to generate layout params from, so the root
    // comes back detached and without them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached even when attaching is requested. addView then attaches it,
    // which requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_device_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceDetailBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Worked case: if btnBack is absent, the lookups pass brightnessSection and brightnessSlider,
    // set id to R.id.btnBack, find null and break here, so the message names btnBack. When several
    // views are missing, only the first in this written order is reported.
    missingId: {
      id = R.id.brightnessSection;
      LinearLayout brightnessSection = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSection == null) {
        break missingId;
      }

      id = R.id.brightnessSlider;
      // findChildViewById is generic and takes its type from this assignment. A view with this id
      // that is not a Slider therefore throws ClassCastException here instead of being reported as
      // missing.
      Slider brightnessSlider = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlider == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnEditName;
      ImageView btnEditName = ViewBindings.findChildViewById(rootView, id);
      if (btnEditName == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.heroState;
      TextView heroState = ViewBindings.findChildViewById(rootView, id);
      if (heroState == null) {
        break missingId;
      }

      id = R.id.heroSwitch;
      SwitchMaterial heroSwitch = ViewBindings.findChildViewById(rootView, id);
      if (heroSwitch == null) {
        break missingId;
      }

      id = R.id.rowHouse;
      LinearLayout rowHouse = ViewBindings.findChildViewById(rootView, id);
      if (rowHouse == null) {
        break missingId;
      }

      id = R.id.rowHouseDivider;
      View rowHouseDivider = ViewBindings.findChildViewById(rootView, id);
      if (rowHouseDivider == null) {
        break missingId;
      }

      id = R.id.rowHouseValue;
      TextView rowHouseValue = ViewBindings.findChildViewById(rootView, id);
      if (rowHouseValue == null) {
        break missingId;
      }

      id = R.id.rowName;
      LinearLayout rowName = ViewBindings.findChildViewById(rootView, id);
      if (rowName == null) {
        break missingId;
      }

      id = R.id.rowNameValue;
      TextView rowNameValue = ViewBindings.findChildViewById(rootView, id);
      if (rowNameValue == null) {
        break missingId;
      }

      id = R.id.rowRoom;
      LinearLayout rowRoom = ViewBindings.findChildViewById(rootView, id);
      if (rowRoom == null) {
        break missingId;
      }

      id = R.id.rowRoomValue;
      TextView rowRoomValue = ViewBindings.findChildViewById(rootView, id);
      if (rowRoomValue == null) {
        break missingId;
      }

      id = R.id.rowSchedule;
      LinearLayout rowSchedule = ViewBindings.findChildViewById(rootView, id);
      if (rowSchedule == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a NestedScrollView,
      // even when all fifteen children were found.
      return new ActivityDeviceDetailBinding((NestedScrollView) rootView, brightnessSection,
          brightnessSlider, btnBack, btnEditName, deviceName, heroState, heroSwitch, rowHouse,
          rowHouseDivider, rowHouseValue, rowName, rowNameValue, rowRoom, rowRoomValue, rowSchedule
          );
    }
    // getResourceName maps the numeric id back to a name of the form package:id/entry for the
    // message. It throws Resources.NotFoundException if the id is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
