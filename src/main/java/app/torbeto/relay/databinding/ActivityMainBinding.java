/*
 * Wraps the activity_main layout so callers get typed, non-null references to its views instead of
 * looking each one up. Both inflate overloads build the view tree and pass its root to bind. bind
 * resolves every required id under that root in a fixed order and hands the results to the private
 * constructor. If any view is missing, bind throws before a binding object exists, so a caller
 * gets either all fields set or no binding at all.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnAddWemo;

  @NonNull
  public final MaterialButton btnLocalControl;

  @NonNull
  public final MaterialButton btnManualToggle;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final MaterialButton btnSignIn;

  @NonNull
  public final MaterialButton btnStart;

  @NonNull
  public final MaterialButton btnStop;

  /**
   * Only the container itself is bound; children added to it at runtime are not tracked by this
   * binding.
   */
  @NonNull
  public final LinearLayout devicesContainer;

  @NonNull
  public final TextInputEditText etHost;

  @NonNull
  public final TextInputEditText etRelayId;

  @NonNull
  public final LinearLayout manualPanel;

  @NonNull
  public final MaterialRadioButton rbHotspot;

  @NonNull
  public final MaterialRadioButton rbIot;

  @NonNull
  public final MaterialRadioButton rbStaAp;

  @NonNull
  public final RadioGroup rgNetwork;

  /**
   * Typed as plain View, so only base View methods are reachable without a cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final SwitchMaterial swDemo;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDevicesEmpty;

  @NonNull
  public final TextView tvRelayName;

  @NonNull
  public final TextView tvServerHost;

  @NonNull
  public final TextView tvStatusDetail;

  @NonNull
  public final TextView tvStatusTitle;

  /**
   * Private, so an instance can only come from bind (directly or through inflate), which has
   * already checked that every argument was found in the tree.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnAddWemo, @NonNull MaterialButton btnLocalControl,
      @NonNull MaterialButton btnManualToggle, @NonNull MaterialButton btnScan,
      @NonNull MaterialButton btnSignIn, @NonNull MaterialButton btnStart,
      @NonNull MaterialButton btnStop, @NonNull LinearLayout devicesContainer,
      @NonNull TextInputEditText etHost, @NonNull TextInputEditText etRelayId,
      @NonNull LinearLayout manualPanel, @NonNull MaterialRadioButton rbHotspot,
      @NonNull MaterialRadioButton rbIot, @NonNull MaterialRadioButton rbStaAp,
      @NonNull RadioGroup rgNetwork, @NonNull View statusDot, @NonNull SwitchMaterial swDemo,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvDevicesEmpty,
      @NonNull TextView tvRelayName, @NonNull TextView tvServerHost,
      @NonNull TextView tvStatusDetail, @NonNull TextView tvStatusTitle) {
    this.rootView = rootView;
    this.btnAddWemo = btnAddWemo;
    this.btnLocalControl = btnLocalControl;
    this.btnManualToggle = btnManualToggle;
    this.btnScan = btnScan;
    this.btnSignIn = btnSignIn;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.devicesContainer = devicesContainer;
    this.etHost = etHost;
    this.etRelayId = etRelayId;
    this.manualPanel = manualPanel;
    this.rbHotspot = rbHotspot;
    this.rbIot = rbIot;
    this.rbStaAp = rbStaAp;
    this.rgNetwork = rgNetwork;
    this.statusDot = statusDot;
    this.swDemo = swDemo;
    this.toolbar = toolbar;
    this.tvDevicesEmpty = tvDevicesEmpty;
    this.tvRelayName = tvRelayName;
    this.tvServerHost = tvServerHost;
    this.tvStatusDetail = tvStatusDetail;
    this.tvStatusTitle = tvStatusTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_* attributes have no parent to produce LayoutParams
    // from; use the three-argument form when the eventual parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested. The parent is then used
    // only to build LayoutParams, and the root is added by hand below. This keeps root as the
    // layout's own root view; attaching during inflation would return the parent, which bind
    // cannot use.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: parent must be non-null whenever attachToParent is true, or addView is called
    // on null and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a view is missing, the root has already been
    // added to parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labelled block to the error path below; only a pass
    // that finds all views reaches the return inside the block.
    missingId: {
      id = R.id.btnAddWemo;
      // ViewBindings.findChildViewById searches the views beneath rootView rather than rootView
      // itself, and yields null when the id is absent.
      MaterialButton btnAddWemo = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWemo == null) {
        break missingId;
      }

      id = R.id.btnLocalControl;
      MaterialButton btnLocalControl = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalControl == null) {
        break missingId;
      }

      id = R.id.btnManualToggle;
      MaterialButton btnManualToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnManualToggle == null) {
        break missingId;
      }

      id = R.id.btnScan;
      // Example: if btnScan is absent, id still holds R.id.btnScan at the break, so the message
      // names btnScan and the lookups from btnSignIn onward never run.
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnSignIn;
      MaterialButton btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.btnStart;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.devicesContainer;
      LinearLayout devicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (devicesContainer == null) {
        break missingId;
      }

      id = R.id.etHost;
      TextInputEditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.etRelayId;
      TextInputEditText etRelayId = ViewBindings.findChildViewById(rootView, id);
      if (etRelayId == null) {
        break missingId;
      }

      id = R.id.manualPanel;
      LinearLayout manualPanel = ViewBindings.findChildViewById(rootView, id);
      if (manualPanel == null) {
        break missingId;
      }

      id = R.id.rbHotspot;
      MaterialRadioButton rbHotspot = ViewBindings.findChildViewById(rootView, id);
      if (rbHotspot == null) {
        break missingId;
      }

      id = R.id.rbIot;
      MaterialRadioButton rbIot = ViewBindings.findChildViewById(rootView, id);
      if (rbIot == null) {
        break missingId;
      }

      id = R.id.rbStaAp;
      MaterialRadioButton rbStaAp = ViewBindings.findChildViewById(rootView, id);
      if (rbStaAp == null) {
        break missingId;
      }

      id = R.id.rgNetwork;
      RadioGroup rgNetwork = ViewBindings.findChildViewById(rootView, id);
      if (rgNetwork == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.swDemo;
      SwitchMaterial swDemo = ViewBindings.findChildViewById(rootView, id);
      if (swDemo == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDevicesEmpty;
      TextView tvDevicesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDevicesEmpty == null) {
        break missingId;
      }

      id = R.id.tvRelayName;
      TextView tvRelayName = ViewBindings.findChildViewById(rootView, id);
      if (tvRelayName == null) {
        break missingId;
      }

      id = R.id.tvServerHost;
      TextView tvServerHost = ViewBindings.findChildViewById(rootView, id);
      if (tvServerHost == null) {
        break missingId;
      }

      id = R.id.tvStatusDetail;
      TextView tvStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusDetail == null) {
        break missingId;
      }

      id = R.id.tvStatusTitle;
      TextView tvStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusTitle == null) {
        break missingId;
      }

      // The cast requires rootView to be a CoordinatorLayout; a root of another type passes every
      // lookup above and then fails here with ClassCastException.
      return new ActivityMainBinding((CoordinatorLayout) rootView, btnAddWemo, btnLocalControl,
          btnManualToggle, btnScan, btnSignIn, btnStart, btnStop, devicesContainer, etHost,
          etRelayId, manualPanel, rbHotspot, rbIot, rbStaAp, rgNetwork, statusDot, swDemo, toolbar,
          tvDevicesEmpty, tvRelayName, tvServerHost, tvStatusDetail, tvStatusTitle);
    }
    // getResourceName gives the full package:type/entry form, so a missing scan button yields
    // "Missing required view with ID: app.torbeto.relay:id/btnScan".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers of bind and inflate are not forced to catch it. Only
    // the first missing id in lookup order is reported, even if several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
