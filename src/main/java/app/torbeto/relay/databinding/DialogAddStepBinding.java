/*
 * Binds the five views of the add-step layout, whose root is a LinearLayout. inflate inflates
 * R.layout.dialog_add_step and passes the root to bind. bind looks up stepAction, stepDelay,
 * stepDevice, stepOff and stepOn in that order, and either returns a fully populated binding or
 * throws naming the first missing id.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

public final class DialogAddStepBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButtonToggleGroup stepAction;

  /**
   * A plain EditText, not a Material text field, so callers read and write its text directly.
   */
  @NonNull
  public final EditText stepDelay;

  @NonNull
  public final Spinner stepDevice;

  @NonNull
  public final MaterialButton stepOff;

  @NonNull
  public final MaterialButton stepOn;

  /**
   * Reached only through bind, with every view already checked non-null.
   */
  private DialogAddStepBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButtonToggleGroup stepAction, @NonNull EditText stepDelay,
      @NonNull Spinner stepDevice, @NonNull MaterialButton stepOff, @NonNull MaterialButton stepOn) {
    this.rootView = rootView;
    this.stepAction = stepAction;
    this.stepDelay = stepDelay;
    this.stepDevice = stepDevice;
    this.stepOff = stepOff;
    this.stepOn = stepOn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddStepBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddStepBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes inflate return the layout's own root. Attaching to parent, when requested, is a
    // separate addView that requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_add_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddStepBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search so that, after a break, it names the missing view. For example,
    // if stepDevice is absent, stepOff and stepOn are never looked up.
    missingId: {
      id = R.id.stepAction;
      MaterialButtonToggleGroup stepAction = ViewBindings.findChildViewById(rootView, id);
      if (stepAction == null) {
        break missingId;
      }

      id = R.id.stepDelay;
      EditText stepDelay = ViewBindings.findChildViewById(rootView, id);
      if (stepDelay == null) {
        break missingId;
      }

      id = R.id.stepDevice;
      Spinner stepDevice = ViewBindings.findChildViewById(rootView, id);
      if (stepDevice == null) {
        break missingId;
      }

      id = R.id.stepOff;
      MaterialButton stepOff = ViewBindings.findChildViewById(rootView, id);
      if (stepOff == null) {
        break missingId;
      }

      id = R.id.stepOn;
      MaterialButton stepOn = ViewBindings.findChildViewById(rootView, id);
      if (stepOn == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a LinearLayout.
      return new DialogAddStepBinding((LinearLayout) rootView, stepAction, stepDelay, stepDevice,
          stepOff, stepOn);
    }
    // Produces the <package>:id/<entry> name used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
