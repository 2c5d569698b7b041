/*
 * Binds the activity_parental_lock layout, whose root is a LinearLayout, to typed final fields:
 * buttons, three PIN text fields, error texts, and several panel containers. inflate builds the
 * tree and delegates to bind, which looks up all fourteen child ids in a fixed order. The private
 * constructor receives them only when every lookup succeeded. On the first missing id, bind throws
 * instead of returning a partially filled binding.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityParentalLockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDisable;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final MaterialButton btnUnlock;

  @NonNull
  public final LinearLayout deviceChecklist;

  @NonNull
  public final TextView manageError;

  @NonNull
  public final LinearLayout managePanel;

  /**
   * The three PIN fields are plain EditText rather than a Material input type, so only the
   * platform EditText API is available on them.
   */
  @NonNull
  public final EditText pinConfirm;

  @NonNull
  public final EditText pinEntry;

  @NonNull
  public final TextView pinError;

  @NonNull
  public final LinearLayout pinGate;

  @NonNull
  public final EditText pinNew;

  @NonNull
  public final LinearLayout pinSetup;

  @NonNull
  public final TextView tvNoDevices;

  /**
   * Reached only from bind, after all fourteen views are known to be non-null.
   */
  private ActivityParentalLockBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnDisable,
      @NonNull MaterialButton btnPrimary, @NonNull MaterialButton btnUnlock,
      @NonNull LinearLayout deviceChecklist, @NonNull TextView manageError,
      @NonNull LinearLayout managePanel, @NonNull EditText pinConfirm, @NonNull EditText pinEntry,
      @NonNull TextView pinError, @NonNull LinearLayout pinGate, @NonNull EditText pinNew,
      @NonNull LinearLayout pinSetup, @NonNull TextView tvNoDevices) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDisable = btnDisable;
    this.btnPrimary = btnPrimary;
    this.btnUnlock = btnUnlock;
    this.deviceChecklist = deviceChecklist;
    this.manageError = manageError;
    this.managePanel = managePanel;
    this.pinConfirm = pinConfirm;
    this.pinEntry = pinEntry;
    this.pinError = pinError;
    this.pinGate = pinGate;
    this.pinNew = pinNew;
    this.pinSetup = pinSetup;
    this.tvNoDevices = tvNoDevices;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParentalLockBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root is neither attached nor given LayoutParams from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentalLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so that root stays the layout's own LinearLayout; attaching
    // during inflation would return the parent instead, which the cast in bind would reject.
    View root = inflater.inflate(R.layout.activity_parental_lock, parent, false);
    // parent must not be null when attachToParent is true; addView on a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParentalLockBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnBack;
      // btnBack and tvNoDevices share id names with the scene editor layout, but each lookup is
      // scoped to this rootView, so the two layouts do not clash.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDisable;
      MaterialButton btnDisable = ViewBindings.findChildViewById(rootView, id);
      if (btnDisable == null) {
        break missingId;
      }

      id = R.id.btnPrimary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btnUnlock;
      MaterialButton btnUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlock == null) {
        break missingId;
      }

      id = R.id.deviceChecklist;
      LinearLayout deviceChecklist = ViewBindings.findChildViewById(rootView, id);
      if (deviceChecklist == null) {
        break missingId;
      }

      id = R.id.manageError;
      TextView manageError = ViewBindings.findChildViewById(rootView, id);
      if (manageError == null) {
        break missingId;
      }

      id = R.id.managePanel;
      LinearLayout managePanel = ViewBindings.findChildViewById(rootView, id);
      if (managePanel == null) {
        break missingId;
      }

      // Example: if pinConfirm is absent, id holds R.id.pinConfirm when the block is left, so the
      // error names pinConfirm and the six later lookups are skipped.
      id = R.id.pinConfirm;
      EditText pinConfirm = ViewBindings.findChildViewById(rootView, id);
      if (pinConfirm == null) {
        break missingId;
      }

      id = R.id.pinEntry;
      EditText pinEntry = ViewBindings.findChildViewById(rootView, id);
      if (pinEntry == null) {
        break missingId;
      }

      id = R.id.pinError;
      TextView pinError = ViewBindings.findChildViewById(rootView, id);
      if (pinError == null) {
        break missingId;
      }

      id = R.id.pinGate;
      LinearLayout pinGate = ViewBindings.findChildViewById(rootView, id);
      if (pinGate == null) {
        break missingId;
      }

      id = R.id.pinNew;
      EditText pinNew = ViewBindings.findChildViewById(rootView, id);
      if (pinNew == null) {
        break missingId;
      }

      id = R.id.pinSetup;
      LinearLayout pinSetup = ViewBindings.findChildViewById(rootView, id);
      if (pinSetup == null) {
        break missingId;
      }

      id = R.id.tvNoDevices;
      TextView tvNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDevices == null) {
        break missingId;
      }

      // rootView must really be a LinearLayout; any other root type throws ClassCastException
      // here, after all lookups succeeded.
      return new ActivityParentalLockBinding((LinearLayout) rootView, btnBack, btnDisable,
          btnPrimary, btnUnlock, deviceChecklist, manageError, managePanel, pinConfirm, pinEntry,
          pinError, pinGate, pinNew, pinSetup, tvNoDevices);
    }
    // The id still holds the failing lookup's value, so the message carries its full resource
    // name, such as app.torbeto.relay:id/pinConfirm.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
