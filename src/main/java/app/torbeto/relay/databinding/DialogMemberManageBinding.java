/*
 * Holds typed references to the views of the dialog_member_manage layout, whose root is a
 * ScrollView. Both inflate overloads inflate that layout and then hand the root to bind. bind can
 * also be called directly on a view that was inflated elsewhere. bind looks up each of the eight
 * child views by id and builds an instance only when every one is found. The private constructor
 * sets every field once, so a binding never changes which views it points at.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class DialogMemberManageBinding implements ViewBinding {
  /**
   * This field is private and returned through getRoot, which narrows the ViewBinding return type
   * to the concrete ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout manageDevices;

  @NonNull
  public final MaterialButton manageExpiry;

  @NonNull
  public final LinearLayout manageRestrictedBox;

  @NonNull
  public final MaterialButtonToggleGroup manageRole;

  @NonNull
  public final MaterialButton manageRoleAdmin;

  @NonNull
  public final TextView manageRoleDesc;

  @NonNull
  public final MaterialButton manageRoleRestricted;

  @NonNull
  public final MaterialButton manageRoleUser;

  /**
   * The constructor is private, so instances come only from bind, which passes it a non-null view
   * for every argument.
   */
  private DialogMemberManageBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout manageDevices, @NonNull MaterialButton manageExpiry,
      @NonNull LinearLayout manageRestrictedBox, @NonNull MaterialButtonToggleGroup manageRole,
      @NonNull MaterialButton manageRoleAdmin, @NonNull TextView manageRoleDesc,
      @NonNull MaterialButton manageRoleRestricted, @NonNull MaterialButton manageRoleUser) {
    this.rootView = rootView;
    this.manageDevices = manageDevices;
    this.manageExpiry = manageExpiry;
    this.manageRestrictedBox = manageRestrictedBox;
    this.manageRole = manageRole;
    this.manageRoleAdmin = manageRoleAdmin;
    this.manageRoleDesc = manageRoleDesc;
    this.manageRoleRestricted = manageRoleRestricted;
    this.manageRoleUser = manageRoleUser;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMemberManageBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent and no attachment. The root gets no layout params from
    // a container, and the caller must add getRoot() somewhere itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMemberManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while always attaching false lets the inflater build the root's layout params
    // for parent. The attach step is then done by hand just below. When attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.dialog_member_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMemberManageBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Lookups run in field order and the block is left at the first failure, so id holds the first
    // missing id. For example, if both manageExpiry and manageRole are absent, the error names
    // manageExpiry.
    missingId: {
      id = R.id.manageDevices;
      LinearLayout manageDevices = ViewBindings.findChildViewById(rootView, id);
      if (manageDevices == null) {
        break missingId;
      }

      id = R.id.manageExpiry;
      MaterialButton manageExpiry = ViewBindings.findChildViewById(rootView, id);
      if (manageExpiry == null) {
        break missingId;
      }

      id = R.id.manageRestrictedBox;
      LinearLayout manageRestrictedBox = ViewBindings.findChildViewById(rootView, id);
      if (manageRestrictedBox == null) {
        break missingId;
      }

      id = R.id.manageRole;
      MaterialButtonToggleGroup manageRole = ViewBindings.findChildViewById(rootView, id);
      if (manageRole == null) {
        break missingId;
      }

      id = R.id.manageRoleAdmin;
      MaterialButton manageRoleAdmin = ViewBindings.findChildViewById(rootView, id);
      if (manageRoleAdmin == null) {
        break missingId;
      }

      id = R.id.manageRoleDesc;
      TextView manageRoleDesc = ViewBindings.findChildViewById(rootView, id);
      if (manageRoleDesc == null) {
        break missingId;
      }

      id = R.id.manageRoleRestricted;
      MaterialButton manageRoleRestricted = ViewBindings.findChildViewById(rootView, id);
      if (manageRoleRestricted == null) {
        break missingId;
      }

      id = R.id.manageRoleUser;
      MaterialButton manageRoleUser = ViewBindings.findChildViewById(rootView, id);
      if (manageRoleUser == null) {
        break missingId;
      }

      // The cast runs only after all eight lookups succeed. A root that is not a ScrollView fails
      // here with ClassCastException, not with the missing-view error.
      return new DialogMemberManageBinding((ScrollView) rootView, manageDevices, manageExpiry,
          manageRestrictedBox, manageRole, manageRoleAdmin, manageRoleDesc, manageRoleRestricted,
          manageRoleUser);
    }
    // getResourceName turns the numeric id into its resource name, so the message identifies the
    // view by name rather than by an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
