/*
 * Binds an item_room_header row: a LinearLayout root that doubles as roomHeaderRow, a caret and a
 * label as text views, and a SwitchMaterial. Both inflate overloads inflate the layout and pass it
 * to bind, which finds roomCaret, roomLabel and roomSwitch by id in that order. If any is missing,
 * bind throws naming it. roomHeaderRow is taken from the root itself, so it and getRoot() are the
 * same view.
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

public final class ItemRoomHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * roomCaret is a TextView, so the caret is shown as text.
   */
  @NonNull
  public final TextView roomCaret;

  /**
   * This is the same object as rootView; bind assigns it from the root rather than by a lookup.
   */
  @NonNull
  public final LinearLayout roomHeaderRow;

  @NonNull
  public final TextView roomLabel;

  @NonNull
  public final SwitchMaterial roomSwitch;

  private ItemRoomHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView roomCaret,
      @NonNull LinearLayout roomHeaderRow, @NonNull TextView roomLabel,
      @NonNull SwitchMaterial roomSwitch) {
    this.rootView = rootView;
    this.roomCaret = roomCaret;
    this.roomHeaderRow = roomHeaderRow;
    this.roomLabel = roomLabel;
    this.roomSwitch = roomSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoomHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no parent layout params and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoomHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params, and attachment is done below, so bind receives
    // the inflated root either way.
    View root = inflater.inflate(R.layout.item_room_header, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since addView is called on it unchecked.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoomHeaderBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id always holds the last id tried. If roomCaret is found but roomLabel is not, the message
      // names roomLabel and roomSwitch is never searched.
      id = R.id.roomCaret;
      TextView roomCaret = ViewBindings.findChildViewById(rootView, id);
      if (roomCaret == null) {
        break missingId;
      }

      // This step has no lookup or null check. The cast throws ClassCastException if the root is
      // not a LinearLayout, and it runs before roomLabel and roomSwitch are searched.
      LinearLayout roomHeaderRow = (LinearLayout) rootView;

      id = R.id.roomLabel;
      TextView roomLabel = ViewBindings.findChildViewById(rootView, id);
      if (roomLabel == null) {
        break missingId;
      }

      id = R.id.roomSwitch;
      SwitchMaterial roomSwitch = ViewBindings.findChildViewById(rootView, id);
      if (roomSwitch == null) {
        break missingId;
      }

      return new ItemRoomHeaderBinding((LinearLayout) rootView, roomCaret, roomHeaderRow, roomLabel,
          roomSwitch);
    }
    // getResourceName maps the failing id to its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
