/*
 * Binds the layout shown when no update is available: the root ConstraintLayout, a release-notes
 * button and a text view. bind checks the two children by ID in order and throws a
 * NullPointerException naming the first missing one. The inflate overloads inflate the layout and
 * hand the result to bind.
 */
package com.dortarix.systemupdate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortarix.systemupdate.R;

public final class FragmentNoUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonReleaseNotes;

  /**
   * Same object as rootView; bind casts the root into this field instead of looking it up.
   */
  @NonNull
  public final ConstraintLayout frameLayout;

  @NonNull
  public final TextView textView;

  private FragmentNoUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonReleaseNotes, @NonNull ConstraintLayout frameLayout,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.buttonReleaseNotes = buttonReleaseNotes;
    this.frameLayout = frameLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNoUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNoUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the addView call below, so a true attachToParent requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_no_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.button_release_notes;
      Button buttonReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (buttonReleaseNotes == null) {
        break missingId;
      }

      // Taking the root by cast needs no ID, so this step never breaks out; it throws
      // ClassCastException only when the root is not a ConstraintLayout.
      ConstraintLayout frameLayout = (ConstraintLayout) rootView;

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      return new FragmentNoUpdateBinding((ConstraintLayout) rootView, buttonReleaseNotes,
          frameLayout, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
