/*
 * Binds an item_scene row: a LinearLayout root holding a MaterialButton to apply the scene plus
 * name and sub text views. Both inflate overloads inflate the layout and pass the root to bind.
 * bind looks up btnApply, sceneName and sceneSub in that order and returns a binding only when all
 * three exist; otherwise it throws naming the first missing id.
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

public final class ItemSceneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnApply is a MaterialButton inside the row, so it takes its own click listener separate from
   * the root.
   */
  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final TextView sceneName;

  @NonNull
  public final TextView sceneSub;

  private ItemSceneBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnApply,
      @NonNull TextView sceneName, @NonNull TextView sceneSub) {
    this.rootView = rootView;
    this.btnApply = btnApply;
    this.sceneName = sceneName;
    this.sceneSub = sceneSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSceneBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params, and attachment happens below, so bind always gets
    // the inflated root.
    View root = inflater.inflate(R.layout.item_scene, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, as addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSceneBinding bind(@NonNull View rootView) {
    // On a missing child view, break out with its id for the error below.
    int id;
    missingId: {
      // id keeps the last id tried. If btnApply and sceneName are found but sceneSub is not, the
      // message names sceneSub.
      id = R.id.btnApply;
      MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.sceneName;
      TextView sceneName = ViewBindings.findChildViewById(rootView, id);
      if (sceneName == null) {
        break missingId;
      }

      id = R.id.sceneSub;
      TextView sceneSub = ViewBindings.findChildViewById(rootView, id);
      if (sceneSub == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new ItemSceneBinding((LinearLayout) rootView, btnApply, sceneName, sceneSub);
    }
    // getResourceName gives the package:type/entry name of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
