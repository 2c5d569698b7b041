/*
 * Wraps an item_room_card tree whose only bound view is its LinearLayout root, exposed both
 * through getRoot() and through roomCard. The inflate overloads inflate the layout and pass it to
 * bind, which does no id lookups.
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

public final class ItemRoomCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * roomCard is the same object as rootView, not a child view.
   */
  @NonNull
  public final LinearLayout roomCard;

  private ItemRoomCardBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout roomCard) {
    this.rootView = rootView;
    this.roomCard = roomCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRoomCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRoomCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params, and attachment is done by hand below; attachToParent
    // true requires a non-null parent.
    View root = inflater.inflate(R.layout.item_room_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRoomCardBinding bind(@NonNull View rootView) {
    // This check still throws when null is passed, because the @NonNull annotation is not enforced
    // at runtime.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a LinearLayout; both fields then hold
    // this one view.
    LinearLayout roomCard = (LinearLayout) rootView;

    return new ItemRoomCardBinding((LinearLayout) rootView, roomCard);
  }
}
