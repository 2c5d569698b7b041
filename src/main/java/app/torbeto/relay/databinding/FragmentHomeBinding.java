/*
 * Binds the fragment_home layout, whose root is a LinearLayout, to twelve typed view fields.
 * Either inflate overload inflates the layout and delegates to bind. bind resolves each child id
 * in a fixed order and either returns a fully populated binding or throws. A caller holding an
 * instance can therefore read every field without null checks. The class keeps no state beyond the
 * views it references.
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

import com.google.android.material.button.MaterialButton;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * This is the root of the inflated layout. It is exposed only through getRoot, which returns it
   * as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout automationsCard;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final ImageView familyButton;

  @NonNull
  public final TextView homeName;

  @NonNull
  public final TextView presenceIndicator;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final LinearLayout roomsContainer;

  @NonNull
  public final TextView statusPill;

  @NonNull
  public final TextView tvBatteryWarning;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvManagedElsewhere;

  @NonNull
  public final LinearLayout unlockBar;

  /**
   * The constructor is reached only from bind after all twelve lookups have returned non-null
   * views. The arguments are stored as given, with no checks of their own.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout automationsCard, @NonNull MaterialButton btnScan,
      @NonNull ImageView familyButton, @NonNull TextView homeName,
      @NonNull TextView presenceIndicator, @NonNull LinearLayout progressRow,
      @NonNull LinearLayout roomsContainer, @NonNull TextView statusPill,
      @NonNull TextView tvBatteryWarning, @NonNull TextView tvEmpty,
      @NonNull TextView tvManagedElsewhere, @NonNull LinearLayout unlockBar) {
    this.rootView = rootView;
    this.automationsCard = automationsCard;
    this.btnScan = btnScan;
    this.familyButton = familyButton;
    this.homeName = homeName;
    this.presenceIndicator = presenceIndicator;
    this.progressRow = progressRow;
    this.roomsContainer = roomsContainer;
    this.statusPill = statusPill;
    this.tvBatteryWarning = tvBatteryWarning;
    this.tvEmpty = tvEmpty;
    this.tvManagedElsewhere = tvManagedElsewhere;
    this.unlockBar = unlockBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment. The caller is left to place
    // getRoot() into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes attach as false, and attachment happens in the branch below. Giving
    // the inflater parent still lets it create layout params that match parent. A true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Each lookup overwrites id before testing, so on exit id is the first view in this order that
    // could not be found. For example, tvBatteryWarning is checked before tvEmpty, so a layout
    // lacking both reports tvBatteryWarning.
    missingId: {
      id = R.id.automationsCard;
      LinearLayout automationsCard = ViewBindings.findChildViewById(rootView, id);
      if (automationsCard == null) {
        break missingId;
      }

      id = R.id.btnScan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.familyButton;
      ImageView familyButton = ViewBindings.findChildViewById(rootView, id);
      if (familyButton == null) {
        break missingId;
      }

      id = R.id.homeName;
      TextView homeName = ViewBindings.findChildViewById(rootView, id);
      if (homeName == null) {
        break missingId;
      }

      id = R.id.presenceIndicator;
      TextView presenceIndicator = ViewBindings.findChildViewById(rootView, id);
      if (presenceIndicator == null) {
        break missingId;
      }

      id = R.id.progressRow;
      LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.roomsContainer;
      LinearLayout roomsContainer = ViewBindings.findChildViewById(rootView, id);
      if (roomsContainer == null) {
        break missingId;
      }

      id = R.id.statusPill;
      TextView statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      id = R.id.tvBatteryWarning;
      TextView tvBatteryWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryWarning == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvManagedElsewhere;
      TextView tvManagedElsewhere = ViewBindings.findChildViewById(rootView, id);
      if (tvManagedElsewhere == null) {
        break missingId;
      }

      id = R.id.unlockBar;
      LinearLayout unlockBar = ViewBindings.findChildViewById(rootView, id);
      if (unlockBar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only once every child is found. A root of another type
      // throws ClassCastException at this point.
      return new FragmentHomeBinding((LinearLayout) rootView, automationsCard, btnScan,
          familyButton, homeName, presenceIndicator, progressRow, roomsContainer, statusPill,
          tvBatteryWarning, tvEmpty, tvManagedElsewhere, unlockBar);
    }
    // This line is reached only by breaking out of the block. It converts the failing id to its
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
