/*
 * Binds the fragment_sequences layout, whose root is a LinearLayout, to five typed views, one of
 * which is itself a NestedScrollView. The inflate overloads inflate the layout and hand the root
 * to bind. bind resolves every id against the root and builds the binding only when all five
 * exist; otherwise it throws. The returned fields are final, so a binding keeps pointing at the
 * views found when bind ran.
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

public final class FragmentSequencesBinding implements ViewBinding {
  /**
   * The root here is a LinearLayout, while seqScroll is a separate child field and not the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnNewSequence;

  @NonNull
  public final LinearLayout seqContainer;

  @NonNull
  public final TextView seqEmpty;

  @NonNull
  public final TextView seqNotSignedIn;

  @NonNull
  public final NestedScrollView seqScroll;

  /**
   * The constructor is private and called only from bind with five views that were all found.
   */
  private FragmentSequencesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnNewSequence, @NonNull LinearLayout seqContainer,
      @NonNull TextView seqEmpty, @NonNull TextView seqNotSignedIn,
      @NonNull NestedScrollView seqScroll) {
    this.rootView = rootView;
    this.btnNewSequence = btnNewSequence;
    this.seqContainer = seqContainer;
    this.seqEmpty = seqEmpty;
    this.seqNotSignedIn = seqNotSignedIn;
    this.seqScroll = seqScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSequencesBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSequencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false at inflation, so parent only supplies layout params. The addView
    // below does the attaching and needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_sequences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSequencesBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Every lookup, including seqContainer, searches from rootView rather than from seqScroll. A
    // view is therefore found wherever it sits under the root. The first id that fails in this
    // order is the one reported.
    missingId: {
      id = R.id.btnNewSequence;
      MaterialButton btnNewSequence = ViewBindings.findChildViewById(rootView, id);
      if (btnNewSequence == null) {
        break missingId;
      }

      id = R.id.seqContainer;
      LinearLayout seqContainer = ViewBindings.findChildViewById(rootView, id);
      if (seqContainer == null) {
        break missingId;
      }

      id = R.id.seqEmpty;
      TextView seqEmpty = ViewBindings.findChildViewById(rootView, id);
      if (seqEmpty == null) {
        break missingId;
      }

      id = R.id.seqNotSignedIn;
      TextView seqNotSignedIn = ViewBindings.findChildViewById(rootView, id);
      if (seqNotSignedIn == null) {
        break missingId;
      }

      id = R.id.seqScroll;
      NestedScrollView seqScroll = ViewBindings.findChildViewById(rootView, id);
      if (seqScroll == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. Any other root type throws ClassCastException after
      // the lookups succeed.
      return new FragmentSequencesBinding((LinearLayout) rootView, btnNewSequence, seqContainer,
          seqEmpty, seqNotSignedIn, seqScroll);
    }
    // This line is reached only from a break. It turns the failing id into its resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
