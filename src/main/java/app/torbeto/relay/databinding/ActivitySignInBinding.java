/*
 * Gives typed access to the views of the sign-in layout, built once per inflated hierarchy. Both
 * inflate overloads inflate R.layout.activity_sign_in and delegate to bind, which looks up sixteen
 * child views in a fixed order. bind either returns a binding in which every reference is set or
 * throws naming the first id it could not resolve. The layout's root view must be a
 * CoordinatorLayout, since bind casts it before constructing the binding.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivitySignInBinding implements ViewBinding {
  /**
   * Not public like the other fields; getRoot exposes it with its concrete CoordinatorLayout type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnSendCode;

  @NonNull
  public final MaterialButton btnServerToggle;

  @NonNull
  public final MaterialButton btnStartRelay;

  @NonNull
  public final MaterialButton btnVerify;

  @NonNull
  public final MaterialCardView cardStep2;

  @NonNull
  public final MaterialCardView cardSuccess;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etServer;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final TextInputLayout serverPanel;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCodeSent;

  @NonNull
  public final TextView tvConnected;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvSyncStatus;

  /**
   * Called only from bind after every lookup succeeded. Each reference is stored once in a final
   * field and is not replaced for the life of the binding.
   */
  private ActivitySignInBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnSendCode, @NonNull MaterialButton btnServerToggle,
      @NonNull MaterialButton btnStartRelay, @NonNull MaterialButton btnVerify,
      @NonNull MaterialCardView cardStep2, @NonNull MaterialCardView cardSuccess,
      @NonNull TextInputEditText etCode, @NonNull TextInputEditText etEmail,
      @NonNull TextInputEditText etServer, @NonNull LinearLayout progressRow,
      @NonNull TextInputLayout serverPanel, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCodeSent, @NonNull TextView tvConnected, @NonNull TextView tvProgress,
      @NonNull TextView tvSyncStatus) {
    this.rootView = rootView;
    this.btnSendCode = btnSendCode;
    this.btnServerToggle = btnServerToggle;
    this.btnStartRelay = btnStartRelay;
    this.btnVerify = btnVerify;
    this.cardStep2 = cardStep2;
    this.cardSuccess = cardSuccess;
    this.etCode = etCode;
    this.etEmail = etEmail;
    this.etServer = etServer;
    this.progressRow = progressRow;
    this.serverPanel = serverPanel;
    this.toolbar = toolbar;
    this.tvCodeSent = tvCodeSent;
    this.tvConnected = tvConnected;
    this.tvProgress = tvProgress;
    this.tvSyncStatus = tvSyncStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated root is neither attached nor given a
    // container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's root, not the parent;
    // attaching, when asked for, happens in the next step.
    View root = inflater.inflate(R.layout.activity_sign_in, parent, false);
    if (attachToParent) {
      // This dereferences parent, so a caller asking to attach must pass a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignInBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Because id is reassigned just before each search, breaking out leaves the id of the first
    // missing view in it. For example, if only etEmail is absent, the search stops after etCode
    // and the error names etEmail; the seven later views are not looked up.
    missingId: {
      id = R.id.btnSendCode;
      // The search covers the descendants of rootView. If a view has this id but a different
      // class, the cast at assignment throws ClassCastException instead of breaking out.
      MaterialButton btnSendCode = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCode == null) {
        break missingId;
      }

      id = R.id.btnServerToggle;
      MaterialButton btnServerToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnServerToggle == null) {
        break missingId;
      }

      id = R.id.btnStartRelay;
      MaterialButton btnStartRelay = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRelay == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.cardStep2;
      MaterialCardView cardStep2 = ViewBindings.findChildViewById(rootView, id);
      if (cardStep2 == null) {
        break missingId;
      }

      id = R.id.cardSuccess;
      MaterialCardView cardSuccess = ViewBindings.findChildViewById(rootView, id);
      if (cardSuccess == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.progressRow;
      LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.serverPanel;
      TextInputLayout serverPanel = ViewBindings.findChildViewById(rootView, id);
      if (serverPanel == null) {
        break missingId;
      }

      // R.id.toolbar is also looked up by the onboarding binding. That causes no clash because
      // each search is confined to the hierarchy under the rootView passed in.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCodeSent;
      TextView tvCodeSent = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeSent == null) {
        break missingId;
      }

      id = R.id.tvConnected;
      TextView tvConnected = ViewBindings.findChildViewById(rootView, id);
      if (tvConnected == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups found a view. The cast fails with ClassCastException
      // if the root is not a CoordinatorLayout.
      return new ActivitySignInBinding((CoordinatorLayout) rootView, btnSendCode, btnServerToggle,
          btnStartRelay, btnVerify, cardStep2, cardSuccess, etCode, etEmail, etServer, progressRow,
          serverPanel, toolbar, tvCodeSent, tvConnected, tvProgress, tvSyncStatus);
    }
    // getResourceName gives the readable <package>:id/<entry> form, which makes the exception
    // message point at the missing view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here lets bind keep its @NonNull return, so a caller never receives a partly filled
    // binding. A caller that wants to recover has to catch the exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
