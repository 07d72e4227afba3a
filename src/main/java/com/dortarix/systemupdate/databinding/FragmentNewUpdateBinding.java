/*
 * Binds the new-update screen: a root ConstraintLayout with a progress section holding a progress
 * bar and three progress labels, plus a release-notes text view. bind looks up the six children in
 * a fixed order and stops at the first missing one, reporting its resource name in a
 * NullPointerException. inflate inflates the layout and calls bind.
 */
package com.dortarix.systemupdate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortarix.systemupdate.R;

public final class FragmentNewUpdateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, since bind fills it by casting the root rather than
   * searching for it.
   */
  @NonNull
  public final ConstraintLayout frameLayout2;

  @NonNull
  public final ConstraintLayout layoutProgress;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final TextView textProgressCenter;

  @NonNull
  public final TextView textProgressLeft;

  @NonNull
  public final TextView textProgressRight;

  @NonNull
  public final TextView textReleaseNotes;

  private FragmentNewUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout frameLayout2, @NonNull ConstraintLayout layoutProgress,
      @NonNull ProgressBar progressDownload, @NonNull TextView textProgressCenter,
      @NonNull TextView textProgressLeft, @NonNull TextView textProgressRight,
      @NonNull TextView textReleaseNotes) {
    this.rootView = rootView;
    this.frameLayout2 = frameLayout2;
    this.layoutProgress = layoutProgress;
    this.progressDownload = progressDownload;
    this.textProgressCenter = textProgressCenter;
    this.textProgressLeft = textProgressLeft;
    this.textProgressRight = textProgressRight;
    this.textReleaseNotes = textReleaseNotes;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; when attachToParent is true the parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_new_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root needs no ID lookup, so it is cast directly; this step never breaks out of the
      // block and fails only with ClassCastException when the root is not a ConstraintLayout.
      ConstraintLayout frameLayout2 = (ConstraintLayout) rootView;

      // Each lookup sets id before searching, so if a later one such as progress_download returns
      // null, id still equals R.id.progress_download when control leaves the block.
      id = R.id.layout_progress;
      ConstraintLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.progress_download;
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.text_progress_center;
      TextView textProgressCenter = ViewBindings.findChildViewById(rootView, id);
      if (textProgressCenter == null) {
        break missingId;
      }

      id = R.id.text_progress_left;
      TextView textProgressLeft = ViewBindings.findChildViewById(rootView, id);
      if (textProgressLeft == null) {
        break missingId;
      }

      id = R.id.text_progress_right;
      TextView textProgressRight = ViewBindings.findChildViewById(rootView, id);
      if (textProgressRight == null) {
        break missingId;
      }

      id = R.id.text_release_notes;
      TextView textReleaseNotes = ViewBindings.findChildViewById(rootView, id);
      if (textReleaseNotes == null) {
        break missingId;
      }

      return new FragmentNewUpdateBinding((ConstraintLayout) rootView, frameLayout2,
          layoutProgress, progressDownload, textProgressCenter, textProgressLeft, textProgressRight,
          textReleaseNotes);
    }
    // getResourceName yields the package-qualified name of the missing ID, which becomes the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
