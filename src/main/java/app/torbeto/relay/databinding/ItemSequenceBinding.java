/*
 * Holds typed references to the views of the item_sequence layout, whose root is a LinearLayout.
 * Both inflate overloads inflate that layout, optionally add it to a parent, and hand the root to
 * bind. bind looks up seven child views by id in a fixed order and builds the instance only when
 * every one is found. Otherwise it throws, naming the first id that was missing.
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

public final class ItemSequenceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddStep;

  @NonNull
  public final MaterialButton btnDeleteSeq;

  @NonNull
  public final MaterialButton btnPlayStop;

  @NonNull
  public final SwitchMaterial seqLoop;

  @NonNull
  public final TextView seqName;

  @NonNull
  public final TextView seqRunning;

  @NonNull
  public final LinearLayout seqSteps;

  private ItemSequenceBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAddStep,
      @NonNull MaterialButton btnDeleteSeq, @NonNull MaterialButton btnPlayStop,
      @NonNull SwitchMaterial seqLoop, @NonNull TextView seqName, @NonNull TextView seqRunning,
      @NonNull LinearLayout seqSteps) {
    this.rootView = rootView;
    this.btnAddStep = btnAddStep;
    this.btnDeleteSeq = btnDeleteSeq;
    this.btnPlayStop = btnPlayStop;
    this.seqLoop = seqLoop;
    this.seqName = seqName;
    this.seqRunning = seqRunning;
    this.seqSteps = seqSteps;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSequenceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the view is neither attached nor given layout params resolved against a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSequenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater and adding the view afterwards keeps the returned view as the
    // inflated root. Passing true would make the inflater return the parent instead.
    View root = inflater.inflate(R.layout.item_sequence, parent, false);
    if (attachToParent) {
      // Callers that pass true must also supply a non-null parent, because it is dereferenced
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSequenceBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id kept for the error message.
    int id;
    // Each step sets id before its lookup, so a null result leaves id naming that view. For
    // example, if only seqRunning is absent, the first five lookups succeed, id holds
    // R.id.seqRunning, and the break sends it to the error below.
    missingId: {
      id = R.id.btnAddStep;
      MaterialButton btnAddStep = ViewBindings.findChildViewById(rootView, id);
      if (btnAddStep == null) {
        break missingId;
      }

      id = R.id.btnDeleteSeq;
      MaterialButton btnDeleteSeq = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSeq == null) {
        break missingId;
      }

      id = R.id.btnPlayStop;
      MaterialButton btnPlayStop = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayStop == null) {
        break missingId;
      }

      id = R.id.seqLoop;
      SwitchMaterial seqLoop = ViewBindings.findChildViewById(rootView, id);
      if (seqLoop == null) {
        break missingId;
      }

      id = R.id.seqName;
      TextView seqName = ViewBindings.findChildViewById(rootView, id);
      if (seqName == null) {
        break missingId;
      }

      id = R.id.seqRunning;
      TextView seqRunning = ViewBindings.findChildViewById(rootView, id);
      if (seqRunning == null) {
        break missingId;
      }

      id = R.id.seqSteps;
      LinearLayout seqSteps = ViewBindings.findChildViewById(rootView, id);
      if (seqSteps == null) {
        break missingId;
      }

      // This is reached only after all seven lookups succeed. The cast requires the given root to
      // be a LinearLayout, and any other type throws ClassCastException.
      return new ItemSequenceBinding((LinearLayout) rootView, btnAddStep, btnDeleteSeq, btnPlayStop,
          seqLoop, seqName, seqRunning, seqSteps);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
