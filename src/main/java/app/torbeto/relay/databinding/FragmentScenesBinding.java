/*
 * Binds the fragment_scenes layout, rooted at a NestedScrollView, to three typed child views. Both
 * inflate overloads inflate the layout and pass the root to bind. bind finds every child by id or
 * throws, naming the first one missing.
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

public final class FragmentScenesBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnNewScene;

  @NonNull
  public final LinearLayout scenesContainer;

  @NonNull
  public final TextView tvScenesEmpty;

  /**
   * The constructor is private and called only by bind once all three views are found.
   */
  private FragmentScenesBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnNewScene, @NonNull LinearLayout scenesContainer,
      @NonNull TextView tvScenesEmpty) {
    this.rootView = rootView;
    this.btnNewScene = btnNewScene;
    this.scenesContainer = scenesContainer;
    this.tvScenesEmpty = tvScenesEmpty;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScenesBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates without a parent or attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScenesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that parent can shape the layout params. Adding the root to
    // parent is a separate, optional step that needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_scenes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScenesBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Checks run in declaration order, so a layout missing both scenesContainer and tvScenesEmpty
    // reports scenesContainer.
    missingId: {
      id = R.id.btnNewScene;
      MaterialButton btnNewScene = ViewBindings.findChildViewById(rootView, id);
      if (btnNewScene == null) {
        break missingId;
      }

      id = R.id.scenesContainer;
      LinearLayout scenesContainer = ViewBindings.findChildViewById(rootView, id);
      if (scenesContainer == null) {
        break missingId;
      }

      id = R.id.tvScenesEmpty;
      TextView tvScenesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvScenesEmpty == null) {
        break missingId;
      }

      // The cast requires the root view passed to bind to be a NestedScrollView. Otherwise
      // ClassCastException is thrown after the lookups.
      return new FragmentScenesBinding((NestedScrollView) rootView, btnNewScene, scenesContainer,
          tvScenesEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
