/*
 * Binds the onboarding layout's views to typed fields, so a screen can drive its steps through one
 * object. inflate inflates R.layout.activity_wemo_onboarding and calls bind. bind resolves sixteen
 * views, including a ViewFlipper, a step progress indicator, two progress rows and the input
 * fields. A missing id ends the lookup with an exception naming that id, and a root that is not a
 * CoordinatorLayout fails the final cast. Each field is final and set once, in the private
 * constructor.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityWemoOnboardingBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete type; the other views are reached through the public
   * fields.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnDetect;

  @NonNull
  public final MaterialButton btnDetectNext;

  @NonNull
  public final MaterialButton btnDone;

  @NonNull
  public final MaterialButton btnJoined;

  @NonNull
  public final MaterialButton btnOpenWifi;

  @NonNull
  public final LinearLayout connectProgressRow;

  @NonNull
  public final LinearLayout detectProgressRow;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etSsid;

  /**
   * Holds the flipper itself. Views inside its children are bound as separate fields below,
   * whichever child is currently shown.
   */
  @NonNull
  public final ViewFlipper flipper;

  @NonNull
  public final LinearProgressIndicator stepProgress;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDetectResult;

  @NonNull
  public final TextView tvResult;

  @NonNull
  public final TextView tvStepIndicator;

  /**
   * Only bind calls this, and only after confirming every argument is non-null.
   */
  private ActivityWemoOnboardingBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnDetect,
      @NonNull MaterialButton btnDetectNext, @NonNull MaterialButton btnDone,
      @NonNull MaterialButton btnJoined, @NonNull MaterialButton btnOpenWifi,
      @NonNull LinearLayout connectProgressRow, @NonNull LinearLayout detectProgressRow,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etSsid,
      @NonNull ViewFlipper flipper, @NonNull LinearProgressIndicator stepProgress,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvDetectResult,
      @NonNull TextView tvResult, @NonNull TextView tvStepIndicator) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.btnDetect = btnDetect;
    this.btnDetectNext = btnDetectNext;
    this.btnDone = btnDone;
    this.btnJoined = btnJoined;
    this.btnOpenWifi = btnOpenWifi;
    this.connectProgressRow = connectProgressRow;
    this.detectProgressRow = detectProgressRow;
    this.etPassword = etPassword;
    this.etSsid = etSsid;
    this.flipper = flipper;
    this.stepProgress = stepProgress;
    this.toolbar = toolbar;
    this.tvDetectResult = tvDetectResult;
    this.tvResult = tvResult;
    this.tvStepIndicator = tvStepIndicator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWemoOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so nothing is attached and no container layout params are applied to the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWemoOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which bind requires. A
    // parent passed here only shapes the layout params.
    View root = inflater.inflate(R.layout.activity_wemo_onboarding, parent, false);
    if (attachToParent) {
      // Only when attachToParent is true, and then parent is dereferenced, so it must be non-null
      // in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWemoOnboardingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The block exits early at the first lookup that returns null, and id still holds that view's
    // id at that point. With btnConnect through btnDone present but btnJoined absent, five lookups
    // succeed, the sixth breaks, and the message names btnJoined.
    missingId: {
      id = R.id.btnConnect;
      // The search runs over rootView's descendants. A found view of the wrong class raises
      // ClassCastException here instead of being treated as missing.
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDetect;
      MaterialButton btnDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnDetect == null) {
        break missingId;
      }

      id = R.id.btnDetectNext;
      MaterialButton btnDetectNext = ViewBindings.findChildViewById(rootView, id);
      if (btnDetectNext == null) {
        break missingId;
      }

      id = R.id.btnDone;
      MaterialButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnJoined;
      MaterialButton btnJoined = ViewBindings.findChildViewById(rootView, id);
      if (btnJoined == null) {
        break missingId;
      }

      id = R.id.btnOpenWifi;
      MaterialButton btnOpenWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWifi == null) {
        break missingId;
      }

      id = R.id.connectProgressRow;
      LinearLayout connectProgressRow = ViewBindings.findChildViewById(rootView, id);
      if (connectProgressRow == null) {
        break missingId;
      }

      id = R.id.detectProgressRow;
      LinearLayout detectProgressRow = ViewBindings.findChildViewById(rootView, id);
      if (detectProgressRow == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etSsid;
      TextInputEditText etSsid = ViewBindings.findChildViewById(rootView, id);
      if (etSsid == null) {
        break missingId;
      }

      // The search does not depend on visibility, so views inside the flipper's hidden children,
      // such as etSsid or tvDetectResult, are found whichever child the flipper currently shows.
      id = R.id.flipper;
      ViewFlipper flipper = ViewBindings.findChildViewById(rootView, id);
      if (flipper == null) {
        break missingId;
      }

      id = R.id.stepProgress;
      LinearProgressIndicator stepProgress = ViewBindings.findChildViewById(rootView, id);
      if (stepProgress == null) {
        break missingId;
      }

      // This id has the same name as one in the sign-in binding. The lookup stays correct because
      // it is limited to the tree under this rootView.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDetectResult;
      TextView tvDetectResult = ViewBindings.findChildViewById(rootView, id);
      if (tvDetectResult == null) {
        break missingId;
      }

      id = R.id.tvResult;
      TextView tvResult = ViewBindings.findChildViewById(rootView, id);
      if (tvResult == null) {
        break missingId;
      }

      id = R.id.tvStepIndicator;
      TextView tvStepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvStepIndicator == null) {
        break missingId;
      }

      // Runs only once all sixteen views resolved. It throws ClassCastException if the inflated
      // root is not a CoordinatorLayout.
      return new ActivityWemoOnboardingBinding((CoordinatorLayout) rootView, btnConnect, btnDetect,
          btnDetectNext, btnDone, btnJoined, btnOpenWifi, connectProgressRow, detectProgressRow,
          etPassword, etSsid, flipper, stepProgress, toolbar, tvDetectResult, tvResult,
          tvStepIndicator);
    }
    // Converts the int id into its <package>:id/<entry> name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
