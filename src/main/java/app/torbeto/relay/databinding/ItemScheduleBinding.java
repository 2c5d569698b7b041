/*
 * Binds an item_schedule row: a LinearLayout root holding a delete image, an enable
 * SwitchMaterial, sub and time text views, and a separate inner LinearLayout named scheduleTap.
 * Both inflate overloads inflate the layout and pass the root to bind. bind looks up all five
 * children by id in a fixed order and returns a binding only when every one is found and the root
 * is a LinearLayout. Otherwise it throws naming the first missing id.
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

public final class ItemScheduleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnDelete is an ImageView, not a Button, so any click handling is set on the image view
   * itself.
   */
  @NonNull
  public final ImageView btnDelete;

  @NonNull
  public final SwitchMaterial scheduleEnabled;

  @NonNull
  public final TextView scheduleSub;

  /**
   * scheduleTap is a child LinearLayout found by id, not the root, so a listener on it covers only
   * that inner area, not the switch or delete image outside it.
   */
  @NonNull
  public final LinearLayout scheduleTap;

  @NonNull
  public final TextView scheduleTime;

  private ItemScheduleBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDelete,
      @NonNull SwitchMaterial scheduleEnabled, @NonNull TextView scheduleSub,
      @NonNull LinearLayout scheduleTap, @NonNull TextView scheduleTime) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.scheduleEnabled = scheduleEnabled;
    this.scheduleSub = scheduleSub;
    this.scheduleTap = scheduleTap;
    this.scheduleTime = scheduleTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params, and attachment happens below, so bind always gets
    // the inflated root.
    View root = inflater.inflate(R.layout.item_schedule, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemScheduleBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id keeps the last id tried. If btnDelete, scheduleEnabled and scheduleSub are found but
      // scheduleTap is not, the message names scheduleTap and scheduleTime is never searched.
      id = R.id.btnDelete;
      ImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.scheduleEnabled;
      SwitchMaterial scheduleEnabled = ViewBindings.findChildViewById(rootView, id);
      if (scheduleEnabled == null) {
        break missingId;
      }

      id = R.id.scheduleSub;
      TextView scheduleSub = ViewBindings.findChildViewById(rootView, id);
      if (scheduleSub == null) {
        break missingId;
      }

      id = R.id.scheduleTap;
      // A lookup result is not checked against LinearLayout; a view with this id of another type
      // would fail the assignment with ClassCastException rather than take the null path.
      LinearLayout scheduleTap = ViewBindings.findChildViewById(rootView, id);
      if (scheduleTap == null) {
        break missingId;
      }

      id = R.id.scheduleTime;
      TextView scheduleTime = ViewBindings.findChildViewById(rootView, id);
      if (scheduleTime == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ItemScheduleBinding((LinearLayout) rootView, btnDelete, scheduleEnabled,
          scheduleSub, scheduleTap, scheduleTime);
    }
    // getResourceName maps the failing id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
