/*
 * Binds an item_member row: a LinearLayout root holding a MaterialButton for removal plus email
 * and sub text views. Both inflate overloads inflate the layout and pass the root to bind. bind
 * looks up the three children by id in order and constructs the binding only when all are present;
 * otherwise it throws naming the first absent id.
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

import com.google.android.material.button.MaterialButton;

public final class ItemMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnRemoveMember is a MaterialButton, so its click listener is set on it directly, not on the
   * row.
   */
  @NonNull
  public final MaterialButton btnRemoveMember;

  @NonNull
  public final TextView tvMemberEmail;

  @NonNull
  public final TextView tvMemberSub;

  private ItemMemberBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnRemoveMember, @NonNull TextView tvMemberEmail,
      @NonNull TextView tvMemberSub) {
    this.rootView = rootView;
    this.btnRemoveMember = btnRemoveMember;
    this.tvMemberEmail = tvMemberEmail;
    this.tvMemberSub = tvMemberSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemberBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params, and attachment is left to the branch below, so bind
    // always receives the inflated root.
    View root = inflater.inflate(R.layout.item_member, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, because addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemberBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id keeps the last id tried. If btnRemoveMember is absent, the lookup stops at once and the
      // message names it, without the two text views being searched.
      id = R.id.btnRemoveMember;
      MaterialButton btnRemoveMember = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveMember == null) {
        break missingId;
      }

      id = R.id.tvMemberEmail;
      TextView tvMemberEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberEmail == null) {
        break missingId;
      }

      id = R.id.tvMemberSub;
      TextView tvMemberSub = ViewBindings.findChildViewById(rootView, id);
      if (tvMemberSub == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new ItemMemberBinding((LinearLayout) rootView, btnRemoveMember, tvMemberEmail,
          tvMemberSub);
    }
    // getResourceName turns the failing id into a readable package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
