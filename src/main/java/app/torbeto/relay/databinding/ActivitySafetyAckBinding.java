/*
 * Binds the activity_safety_ack layout, rooted in a ScrollView, to a button, two checkboxes and
 * two text views. inflate creates the tree and calls bind. bind checks the five ids in order and
 * builds the binding only when all are found; otherwise it throws with the name of the first
 * missing view.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

public final class ActivitySafetyAckBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAgree;

  @NonNull
  public final CheckBox cbAsIs;

  @NonNull
  public final CheckBox cbNotLifeSafety;

  @NonNull
  public final TextView tvAckReadDisclaimer;

  @NonNull
  public final TextView tvAckTitle;

  private ActivitySafetyAckBinding(@NonNull ScrollView rootView, @NonNull Button btnAgree,
      @NonNull CheckBox cbAsIs, @NonNull CheckBox cbNotLifeSafety,
      @NonNull TextView tvAckReadDisclaimer, @NonNull TextView tvAckTitle) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.cbAsIs = cbAsIs;
    this.cbNotLifeSafety = cbNotLifeSafety;
    this.tvAckReadDisclaimer = tvAckReadDisclaimer;
    this.tvAckTitle = tvAckTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySafetyAckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySafetyAckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is the ScrollView itself; when attaching is requested,
    // the root is added to parent manually, and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_safety_ack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySafetyAckBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnAgree;
      // The lookup is scoped to rootView's descendants; null sends control to the error path with
      // id still set to R.id.btnAgree.
      Button btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.cbAsIs;
      CheckBox cbAsIs = ViewBindings.findChildViewById(rootView, id);
      if (cbAsIs == null) {
        break missingId;
      }

      id = R.id.cbNotLifeSafety;
      CheckBox cbNotLifeSafety = ViewBindings.findChildViewById(rootView, id);
      if (cbNotLifeSafety == null) {
        break missingId;
      }

      id = R.id.tvAckReadDisclaimer;
      TextView tvAckReadDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvAckReadDisclaimer == null) {
        break missingId;
      }

      id = R.id.tvAckTitle;
      TextView tvAckTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAckTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a ScrollView, even when all five views were
      // found.
      return new ActivitySafetyAckBinding((ScrollView) rootView, btnAgree, cbAsIs, cbNotLifeSafety,
          tvAckReadDisclaimer, tvAckTitle);
    }
    // Example: a missing cbAsIs gives "Missing required view with ID:
    // app.torbeto.relay:id/cbAsIs".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
