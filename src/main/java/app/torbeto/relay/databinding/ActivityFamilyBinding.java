/*
 * Binds sixteen required child views of the activity_family layout, with its CoordinatorLayout
 * root, to typed public fields. inflate turns the layout into a view tree and forwards the root to
 * bind. bind walks the ids in the written order and breaks out with the current id as soon as a
 * lookup returns null, turning that id into a NullPointerException message. Only when every lookup
 * succeeds does it call the private constructor, which stores the references without further
 * checks.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityFamilyBinding implements ViewBinding {
  /**
   * bind casts the passed view to CoordinatorLayout before storing it here, and getRoot hands back
   * that same object.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnInvite;

  @NonNull
  public final MaterialButton btnInviteExpiry;

  @NonNull
  public final MaterialButton btnRoleAdmin;

  @NonNull
  public final MaterialButton btnRoleRestricted;

  @NonNull
  public final MaterialButton btnRoleUser;

  @NonNull
  public final MaterialCardView cardInvite;

  @NonNull
  public final TextInputEditText etInviteEmail;

  @NonNull
  public final LinearLayout restrictedBox;

  @NonNull
  public final LinearLayout restrictedDevices;

  @NonNull
  public final LinearLayout rosterContainer;

  @NonNull
  public final MaterialButtonToggleGroup toggleRole;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvInviteStatus;

  @NonNull
  public final TextView tvOwnerOnly;

  @NonNull
  public final TextView tvRoleDesc;

  @NonNull
  public final TextView tvRosterEmpty;

  private ActivityFamilyBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnInvite, @NonNull MaterialButton btnInviteExpiry,
      @NonNull MaterialButton btnRoleAdmin, @NonNull MaterialButton btnRoleRestricted,
      @NonNull MaterialButton btnRoleUser, @NonNull MaterialCardView cardInvite,
      @NonNull TextInputEditText etInviteEmail, @NonNull LinearLayout restrictedBox,
      @NonNull LinearLayout restrictedDevices, @NonNull LinearLayout rosterContainer,
      @NonNull MaterialButtonToggleGroup toggleRole, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvInviteStatus, @NonNull TextView tvOwnerOnly,
      @NonNull TextView tvRoleDesc, @NonNull TextView tvRosterEmpty) {
    this.rootView = rootView;
    this.btnInvite = btnInvite;
    this.btnInviteExpiry = btnInviteExpiry;
    this.btnRoleAdmin = btnRoleAdmin;
    this.btnRoleRestricted = btnRoleRestricted;
    this.btnRoleUser = btnRoleUser;
    this.cardInvite = cardInvite;
    this.etInviteEmail = etInviteEmail;
    this.restrictedBox = restrictedBox;
    this.restrictedDevices = restrictedDevices;
    this.rosterContainer = rosterContainer;
    this.toggleRole = toggleRole;
    this.toolbar = toolbar;
    this.tvInviteStatus = tvInviteStatus;
    this.tvOwnerOnly = tvOwnerOnly;
    this.tvRoleDesc = tvRoleDesc;
    this.tvRosterEmpty = tvRosterEmpty;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFamilyBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent and false, so nothing is attached and no parent
    // layout params are generated for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFamilyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached. When attachToParent is true, the root is added
    // afterwards with addView, which requires parent to be non-null in that case.
    View root = inflater.inflate(R.layout.activity_family, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFamilyBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each lookup below sets id first, then searches, then breaks if the result is null; keeping
    // the assignment before the search is what lets the failure path name the view. If
    // etInviteEmail were the first missing id, the five buttons and cardInvite before it would be
    // found, and the error would name etInviteEmail.
    missingId: {
      id = R.id.btnInvite;
      MaterialButton btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnInviteExpiry;
      MaterialButton btnInviteExpiry = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteExpiry == null) {
        break missingId;
      }

      id = R.id.btnRoleAdmin;
      MaterialButton btnRoleAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleAdmin == null) {
        break missingId;
      }

      id = R.id.btnRoleRestricted;
      MaterialButton btnRoleRestricted = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleRestricted == null) {
        break missingId;
      }

      id = R.id.btnRoleUser;
      MaterialButton btnRoleUser = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleUser == null) {
        break missingId;
      }

      id = R.id.cardInvite;
      MaterialCardView cardInvite = ViewBindings.findChildViewById(rootView, id);
      if (cardInvite == null) {
        break missingId;
      }

      id = R.id.etInviteEmail;
      // The generic lookup's type comes from this declaration. A view under this id that is only a
      // plain EditText therefore fails here with ClassCastException rather than the missing-view
      // message.
      TextInputEditText etInviteEmail = ViewBindings.findChildViewById(rootView, id);
      if (etInviteEmail == null) {
        break missingId;
      }

      id = R.id.restrictedBox;
      LinearLayout restrictedBox = ViewBindings.findChildViewById(rootView, id);
      if (restrictedBox == null) {
        break missingId;
      }

      id = R.id.restrictedDevices;
      LinearLayout restrictedDevices = ViewBindings.findChildViewById(rootView, id);
      if (restrictedDevices == null) {
        break missingId;
      }

      id = R.id.rosterContainer;
      LinearLayout rosterContainer = ViewBindings.findChildViewById(rootView, id);
      if (rosterContainer == null) {
        break missingId;
      }

      id = R.id.toggleRole;
      MaterialButtonToggleGroup toggleRole = ViewBindings.findChildViewById(rootView, id);
      if (toggleRole == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvInviteStatus;
      TextView tvInviteStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvInviteStatus == null) {
        break missingId;
      }

      id = R.id.tvOwnerOnly;
      TextView tvOwnerOnly = ViewBindings.findChildViewById(rootView, id);
      if (tvOwnerOnly == null) {
        break missingId;
      }

      id = R.id.tvRoleDesc;
      TextView tvRoleDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleDesc == null) {
        break missingId;
      }

      id = R.id.tvRosterEmpty;
      TextView tvRosterEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvRosterEmpty == null) {
        break missingId;
      }

      // All sixteen lookups have succeeded at this point. The root cast throws ClassCastException
      // if the bound view is not a CoordinatorLayout.
      return new ActivityFamilyBinding((CoordinatorLayout) rootView, btnInvite, btnInviteExpiry,
          btnRoleAdmin, btnRoleRestricted, btnRoleUser, cardInvite, etInviteEmail, restrictedBox,
          restrictedDevices, rosterContainer, toggleRole, toolbar, tvInviteStatus, tvOwnerOnly,
          tvRoleDesc, tvRosterEmpty);
    }
    // This local shares the label's spelling without conflict, because Java keeps labels and
    // variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException carrying the resource name from the
    // line above. For example, if only the last view is absent, the name ends in id/tvRosterEmpty.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
