/*
 * Holds typed references to the views of the schedule editor layout so callers can reach them
 * without their own id lookups. Either inflate overload inflates R.layout.activity_schedule_editor
 * and hands its root to bind, or a caller passes an already inflated root to bind directly. bind
 * resolves thirteen child views by id, throws at the first one it cannot find, and otherwise
 * passes every reference to the private constructor, so a returned instance has no null field. The
 * layout root must be a NestedScrollView, because bind casts it to that type.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;

public final class ActivityScheduleEditorBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which returns it as a NestedScrollView so callers
   * need no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton actionOff;

  @NonNull
  public final MaterialButton actionOn;

  @NonNull
  public final MaterialButtonToggleGroup actionToggle;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnDeleteSchedule;

  @NonNull
  public final MaterialButton btnSaveSchedule;

  @NonNull
  public final ChipGroup daysGroup;

  @NonNull
  public final TextView editorTitle;

  @NonNull
  public final LinearLayout rowAction;

  @NonNull
  public final LinearLayout rowTarget;

  @NonNull
  public final LinearLayout rowTime;

  @NonNull
  public final TextView targetValue;

  @NonNull
  public final TextView timeValue;

  /**
   * Private, so bind is the only place an instance is built. Every argument has already been
   * checked non-null there, and the final fields never change afterwards.
   */
  private ActivityScheduleEditorBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton actionOff, @NonNull MaterialButton actionOn,
      @NonNull MaterialButtonToggleGroup actionToggle, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnDeleteSchedule, @NonNull MaterialButton btnSaveSchedule,
      @NonNull ChipGroup daysGroup, @NonNull TextView editorTitle, @NonNull LinearLayout rowAction,
      @NonNull LinearLayout rowTarget, @NonNull LinearLayout rowTime,
      @NonNull TextView targetValue, @NonNull TextView timeValue) {
    this.rootView = rootView;
    this.actionOff = actionOff;
    this.actionOn = actionOn;
    this.actionToggle = actionToggle;
    this.btnBack = btnBack;
    this.btnDeleteSchedule = btnDeleteSchedule;
    this.btnSaveSchedule = btnSaveSchedule;
    this.daysGroup = daysGroup;
    this.editorTitle = editorTitle;
    this.rowAction = rowAction;
    this.rowTarget = rowTarget;
    this.rowTime = rowTime;
    this.targetValue = targetValue;
    this.timeValue = timeValue;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScheduleEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with null and false: the root gets no layout
    // params from a container and is attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScheduleEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so inflate returns the layout's own root rather than the parent, which is what
    // bind needs. A given parent only supplies layout params, and attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_schedule_editor, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true and then uses parent, so a parent must be supplied
      // in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScheduleEditorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the view that was not
    // found. Lookups run in the order written and the first miss ends the block: if actionOff and
    // actionOn resolve but actionToggle does not, the ten later ids are never searched.
    missingId: {
      id = R.id.actionOff;
      // The generic result is cast to the declared type at this assignment, so a view with this id
      // but another class raises ClassCastException instead of being reported missing.
      MaterialButton actionOff = ViewBindings.findChildViewById(rootView, id);
      if (actionOff == null) {
        break missingId;
      }

      id = R.id.actionOn;
      MaterialButton actionOn = ViewBindings.findChildViewById(rootView, id);
      if (actionOn == null) {
        break missingId;
      }

      id = R.id.actionToggle;
      MaterialButtonToggleGroup actionToggle = ViewBindings.findChildViewById(rootView, id);
      if (actionToggle == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDeleteSchedule;
      MaterialButton btnDeleteSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteSchedule == null) {
        break missingId;
      }

      id = R.id.btnSaveSchedule;
      MaterialButton btnSaveSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSchedule == null) {
        break missingId;
      }

      id = R.id.daysGroup;
      ChipGroup daysGroup = ViewBindings.findChildViewById(rootView, id);
      if (daysGroup == null) {
        break missingId;
      }

      id = R.id.editorTitle;
      TextView editorTitle = ViewBindings.findChildViewById(rootView, id);
      if (editorTitle == null) {
        break missingId;
      }

      id = R.id.rowAction;
      LinearLayout rowAction = ViewBindings.findChildViewById(rootView, id);
      if (rowAction == null) {
        break missingId;
      }

      id = R.id.rowTarget;
      LinearLayout rowTarget = ViewBindings.findChildViewById(rootView, id);
      if (rowTarget == null) {
        break missingId;
      }

      id = R.id.rowTime;
      LinearLayout rowTime = ViewBindings.findChildViewById(rootView, id);
      if (rowTime == null) {
        break missingId;
      }

      id = R.id.targetValue;
      TextView targetValue = ViewBindings.findChildViewById(rootView, id);
      if (targetValue == null) {
        break missingId;
      }

      id = R.id.timeValue;
      TextView timeValue = ViewBindings.findChildViewById(rootView, id);
      if (timeValue == null) {
        break missingId;
      }

      return new ActivityScheduleEditorBinding((NestedScrollView) rootView, actionOff, actionOn,
          actionToggle, btnBack, btnDeleteSchedule, btnSaveSchedule, daysGroup, editorTitle,
          rowAction, rowTarget, rowTime, targetValue, timeValue);
    }
    // Turns the numeric id into a name of the form <package>:id/<entry>, so the message reads, for
    // example, ...:id/actionToggle rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
