/*
 * Binds the fragment_you layout, rooted at a LinearLayout, to twelve typed views: six
 * MaterialButtons, five TextViews and one SwitchMaterial. Both inflate overloads inflate the
 * layout and pass the root to bind. bind checks each id in declaration order and returns a binding
 * only when every view is present; otherwise it throws with the first missing id's name. Because
 * the fields are final and non-null, code using the binding can touch any view directly.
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
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class FragmentYouBinding implements ViewBinding {
  /**
   * This is the root of the inflated layout. It is reached through getRoot, which returns it as a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCheckUpdates;

  @NonNull
  public final MaterialButton btnDeleteAccount;

  @NonNull
  public final MaterialButton btnFamily;

  @NonNull
  public final MaterialButton btnParentalLock;

  @NonNull
  public final MaterialButton btnSignIn;

  @NonNull
  public final TextView identityLine;

  @NonNull
  public final MaterialButton phoneNamePicker;

  @NonNull
  public final TextView statusLine;

  @NonNull
  public final SwitchMaterial switchAutoUpdate;

  @NonNull
  public final TextView teaglesCredit;

  @NonNull
  public final TextView tvLegalLinks;

  @NonNull
  public final TextView tvUpdateStatus;

  /**
   * The constructor is private and invoked only by bind. It stores the twelve views exactly as
   * found.
   */
  private FragmentYouBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCheckUpdates, @NonNull MaterialButton btnDeleteAccount,
      @NonNull MaterialButton btnFamily, @NonNull MaterialButton btnParentalLock,
      @NonNull MaterialButton btnSignIn, @NonNull TextView identityLine,
      @NonNull MaterialButton phoneNamePicker, @NonNull TextView statusLine,
      @NonNull SwitchMaterial switchAutoUpdate, @NonNull TextView teaglesCredit,
      @NonNull TextView tvLegalLinks, @NonNull TextView tvUpdateStatus) {
    this.rootView = rootView;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnFamily = btnFamily;
    this.btnParentalLock = btnParentalLock;
    this.btnSignIn = btnSignIn;
    this.identityLine = identityLine;
    this.phoneNamePicker = phoneNamePicker;
    this.statusLine = statusLine;
    this.switchAutoUpdate = switchAutoUpdate;
    this.teaglesCredit = teaglesCredit;
    this.tvLegalLinks = tvLegalLinks;
    this.tvUpdateStatus = tvUpdateStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYouBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent and no attachment, leaving placement of getRoot() to
    // the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYouBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent but never attached at this step, so layout params fit
    // parent. Attachment is the separate branch below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_you, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYouBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Each step assigns id before looking it up, so when the block is left early, id names the
    // failing view. For example, a layout missing both phoneNamePicker and switchAutoUpdate
    // reports phoneNamePicker, because it is checked first.
    missingId: {
      id = R.id.btnCheckUpdates;
      MaterialButton btnCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      MaterialButton btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnFamily;
      MaterialButton btnFamily = ViewBindings.findChildViewById(rootView, id);
      if (btnFamily == null) {
        break missingId;
      }

      id = R.id.btnParentalLock;
      MaterialButton btnParentalLock = ViewBindings.findChildViewById(rootView, id);
      if (btnParentalLock == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      MaterialButton btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.identityLine;
      TextView identityLine = ViewBindings.findChildViewById(rootView, id);
      if (identityLine == null) {
        break missingId;
      }

      id = R.id.phoneNamePicker;
      MaterialButton phoneNamePicker = ViewBindings.findChildViewById(rootView, id);
      if (phoneNamePicker == null) {
        break missingId;
      }

      id = R.id.statusLine;
      TextView statusLine = ViewBindings.findChildViewById(rootView, id);
      if (statusLine == null) {
        break missingId;
      }

      id = R.id.switchAutoUpdate;
      // findChildViewById returns the found view typed to the declared variable. An id attached to
      // a view of another class would fail with ClassCastException, not with the missing-view
      // error.
      SwitchMaterial switchAutoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoUpdate == null) {
        break missingId;
      }

      id = R.id.teaglesCredit;
      TextView teaglesCredit = ViewBindings.findChildViewById(rootView, id);
      if (teaglesCredit == null) {
        break missingId;
      }

      id = R.id.tvLegalLinks;
      TextView tvLegalLinks = ViewBindings.findChildViewById(rootView, id);
      if (tvLegalLinks == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all twelve lookups succeed. A differently
      // typed root throws ClassCastException here.
      return new FragmentYouBinding((LinearLayout) rootView, btnCheckUpdates, btnDeleteAccount,
          btnFamily, btnParentalLock, btnSignIn, identityLine, phoneNamePicker, statusLine,
          switchAutoUpdate, teaglesCredit, tvLegalLinks, tvUpdateStatus);
    }
    // getResourceName maps the numeric id to its resource name, so the NullPointerException text
    // says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
