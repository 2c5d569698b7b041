/*
 * Binds the child views of the activity_automations layout to typed fields. inflate builds the
 * tree from the layout and hands its root to bind. bind finds each required child by id and either
 * throws on the first one absent or passes all three to the private constructor. The instance only
 * keeps these references for getRoot and the public fields.
 */
package app.torbeto.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.torbeto.relay.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class ActivityAutomationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout automationHost;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final TabLayout tabs;

  private ActivityAutomationsBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout automationHost, @NonNull MaterialButton btnBack,
      @NonNull TabLayout tabs) {
    this.rootView = rootView;
    this.automationHost = automationHost;
    this.btnBack = btnBack;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAutomationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAutomationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater derive layout params from parent
    // without adding the view. The addView below does the attaching, so attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_automations, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAutomationsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // A failed lookup breaks out of this labelled block with id still naming that view. The
    // success path returns inside the block, so the lines after it run only when a view is
    // missing.
    missingId: {
      id = R.id.automationHost;
      FrameLayout automationHost = ViewBindings.findChildViewById(rootView, id);
      if (automationHost == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      return new ActivityAutomationsBinding((LinearLayout) rootView, automationHost, btnBack, tabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
