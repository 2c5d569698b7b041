/*
 * Binds the fragment_schedules layout, rooted at a NestedScrollView, to four typed child views.
 * The inflate overloads inflate the layout and defer to bind. bind resolves each id in turn and
 * returns a binding only when all four are present; otherwise it throws, naming the first missing
 * id.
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

public final class FragmentSchedulesBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnNewSchedule;

  @NonNull
  public final LinearLayout schedulesContainer;

  @NonNull
  public final TextView tvExactWarning;

  @NonNull
  public final TextView tvSchedulesEmpty;

  /**
   * The constructor is private and fed only by bind, so every field it sets is non-null.
   */
  private FragmentSchedulesBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnNewSchedule, @NonNull LinearLayout schedulesContainer,
      @NonNull TextView tvExactWarning, @NonNull TextView tvSchedulesEmpty) {
    this.rootView = rootView;
    this.btnNewSchedule = btnNewSchedule;
    this.schedulesContainer = schedulesContainer;
    this.tvExactWarning = tvExactWarning;
    this.tvSchedulesEmpty = tvSchedulesEmpty;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSchedulesBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with a null parent and no attachment, so the root has no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSchedulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself. Parent is passed so the root gets matching layout
    // params, and is attached below only when asked. That step requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_schedules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSchedulesBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Lookups run from btnNewSchedule to tvSchedulesEmpty and stop at the first null. For example,
    // a layout without tvExactWarning fails there even if tvSchedulesEmpty is also absent.
    missingId: {
      id = R.id.btnNewSchedule;
      MaterialButton btnNewSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnNewSchedule == null) {
        break missingId;
      }

      id = R.id.schedulesContainer;
      LinearLayout schedulesContainer = ViewBindings.findChildViewById(rootView, id);
      if (schedulesContainer == null) {
        break missingId;
      }

      id = R.id.tvExactWarning;
      TextView tvExactWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvExactWarning == null) {
        break missingId;
      }

      id = R.id.tvSchedulesEmpty;
      TextView tvSchedulesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSchedulesEmpty == null) {
        break missingId;
      }

      // The cast to NestedScrollView happens only after all four lookups succeed. A root of
      // another type throws ClassCastException here.
      return new FragmentSchedulesBinding((NestedScrollView) rootView, btnNewSchedule,
          schedulesContainer, tvExactWarning, tvSchedulesEmpty);
    }
    // The numeric id is turned into its resource name so the thrown message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
