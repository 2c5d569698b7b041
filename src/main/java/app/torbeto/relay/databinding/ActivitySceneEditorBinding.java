/*
 * Binds the activity_scene_editor layout, rooted in a NestedScrollView, to two buttons, a device
 * container, a title, a name input and an empty-state text. inflate creates the tree and delegates
 * to bind. bind resolves the six ids in order and constructs the binding only if every one is
 * present, so all fields are non-null once an instance exists.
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
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySceneEditorBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnSaveScene;

  /**
   * Only the container is bound; views added to it at runtime are not reachable through this
   * binding.
   */
  @NonNull
  public final LinearLayout deviceContainer;

  @NonNull
  public final TextView editorTitle;

  @NonNull
  public final TextInputEditText sceneNameInput;

  @NonNull
  public final TextView tvNoDevices;

  /**
   * Private: instances come only from bind, after all six lookups have returned non-null views.
   */
  private ActivitySceneEditorBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnSaveScene,
      @NonNull LinearLayout deviceContainer, @NonNull TextView editorTitle,
      @NonNull TextInputEditText sceneNameInput, @NonNull TextView tvNoDevices) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSaveScene = btnSaveScene;
    this.deviceContainer = deviceContainer;
    this.editorTitle = editorTitle;
    this.sceneNameInput = sceneNameInput;
    this.tvNoDevices = tvNoDevices;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySceneEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySceneEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that root is the NestedScrollView itself; when attachToParent is
    // true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_scene_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySceneEditorBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnBack;
      // Lookups search only beneath this rootView, so btnBack and tvNoDevices resolve to this
      // layout's views even though the parental lock layout uses the same id names.
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSaveScene;
      MaterialButton btnSaveScene = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveScene == null) {
        break missingId;
      }

      id = R.id.deviceContainer;
      LinearLayout deviceContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceContainer == null) {
        break missingId;
      }

      id = R.id.editorTitle;
      TextView editorTitle = ViewBindings.findChildViewById(rootView, id);
      if (editorTitle == null) {
        break missingId;
      }

      id = R.id.sceneNameInput;
      TextInputEditText sceneNameInput = ViewBindings.findChildViewById(rootView, id);
      if (sceneNameInput == null) {
        break missingId;
      }

      id = R.id.tvNoDevices;
      TextView tvNoDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDevices == null) {
        break missingId;
      }

      // The cast requires the root to be a NestedScrollView; any other root type throws
      // ClassCastException after all lookups succeed.
      return new ActivitySceneEditorBinding((NestedScrollView) rootView, btnBack, btnSaveScene,
          deviceContainer, editorTitle, sceneNameInput, tvNoDevices);
    }
    // The id still holds the first failed lookup. For example, a missing sceneNameInput yields
    // "Missing required view with ID: app.torbeto.relay:id/sceneNameInput".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
