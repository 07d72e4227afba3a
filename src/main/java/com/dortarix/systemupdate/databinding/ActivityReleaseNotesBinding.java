/*
 * Binds the release-notes layout, exposing its root ConstraintLayout and its one release-notes
 * TextView. The inflate overloads inflate the layout and defer to bind, which throws if that text
 * view is absent.
 */
package com.dortarix.systemupdate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortarix.systemupdate.R;

public final class ActivityReleaseNotesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textReleaseNotes;

  private ActivityReleaseNotesBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textReleaseNotes) {
    this.rootView = rootView;
    this.textReleaseNotes = textReleaseNotes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReleaseNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReleaseNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachment off and adding the view afterwards keeps the parent's layout
    // parameters while leaving attachment to the caller; true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_release_notes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReleaseNotesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.text_release_notes;
      TextView textReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (textReleaseNotes == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout.
      return new ActivityReleaseNotesBinding((ConstraintLayout) rootView, textReleaseNotes);
    }
    // Reached only when the lookup above returned null; getResourceName turns the numeric ID into
    // its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
