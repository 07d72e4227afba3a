/*
 * Looks up six views in a fragment's inflated layout, copies them into the fragment's fields, and
 * sets those fields to null on unbind so the fragment keeps no view references afterwards. Only
 * the caller-supplied source view is searched. Unlike the activity binding, there is no
 * constructor that falls back to a window.
 */
package com.dortarix.systemupdate.fragments;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dortarix.systemupdate.R;

public class NewUpdateFragment_ViewBinding implements Unbinder {
  private NewUpdateFragment target;

  public NewUpdateFragment_ViewBinding(NewUpdateFragment target, View source) {
    this.target = target;

    target.textReleaseNotes = Utils.findRequiredViewAsType(source, R.id.text_release_notes, "field 'textReleaseNotes'", TextView.class);
    // The field takes the view with id layout_progress and keeps it as a plain View, so no type is
    // checked for it.
    target.layoutDownload = Utils.findRequiredView(source, R.id.layout_progress, "field 'layoutDownload'");
    target.progressDownload = Utils.findRequiredViewAsType(source, R.id.progress_download, "field 'progressDownload'", ProgressBar.class);
    target.textProgressLeft = Utils.findRequiredViewAsType(source, R.id.text_progress_left, "field 'textProgressLeft'", TextView.class);
    target.textProgressCenter = Utils.findRequiredViewAsType(source, R.id.text_progress_center, "field 'textProgressCenter'", TextView.class);
    target.textProgressRight = Utils.findRequiredViewAsType(source, R.id.text_progress_right, "field 'textProgressRight'", TextView.class);
  }

  @Override
  public void unbind() {
    NewUpdateFragment target = this.target;
    // A second unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textReleaseNotes = null;
    target.layoutDownload = null;
    target.progressDownload = null;
    target.textProgressLeft = null;
    target.textProgressCenter = null;
    target.textProgressRight = null;
  }
}
