/*
 * Binds one row layout with a radio button and two text views under a TableRow root. bind looks up
 * the radio button, the subtext view and the main text view by ID and fails with a
 * NullPointerException naming the first one absent. It takes the TableRow field straight from the
 * root, and both inflate overloads finish in bind.
 */
package com.dortarix.systemupdate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dortarix.systemupdate.R;

public final class TwoLinesListPreferenceRowBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final RadioButton customListViewRowRadioView;

  @NonNull
  public final TextView customListViewRowSubtextView;

  /**
   * The same object as rootView, filled by casting the root in bind.
   */
  @NonNull
  public final TableRow customListViewRowTableRow;

  @NonNull
  public final TextView customListViewRowTextView;

  private TwoLinesListPreferenceRowBinding(@NonNull TableRow rootView,
      @NonNull RadioButton customListViewRowRadioView,
      @NonNull TextView customListViewRowSubtextView,
      @NonNull TableRow customListViewRowTableRow, @NonNull TextView customListViewRowTextView) {
    this.rootView = rootView;
    this.customListViewRowRadioView = customListViewRowRadioView;
    this.customListViewRowSubtextView = customListViewRowSubtextView;
    this.customListViewRowTableRow = customListViewRowTableRow;
    this.customListViewRowTextView = customListViewRowTextView;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoLinesListPreferenceRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TwoLinesListPreferenceRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false yields a row with that parent's layout parameters
    // but not added to it; true adds it and needs a non-null parent.
    View root = inflater.inflate(R.layout.two_lines_list_preference_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoLinesListPreferenceRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order radio, subtext, text; if only the text view were missing, id would
    // be R.id.custom_list_view_row_text_view when the block exits, and the message would name it.
    missingId: {
      id = R.id.custom_list_view_row_radio_view;
      RadioButton customListViewRowRadioView = ViewBindings.findChildViewById(rootView, id);
      if (customListViewRowRadioView == null) {
        break missingId;
      }

      id = R.id.custom_list_view_row_subtext_view;
      TextView customListViewRowSubtextView = ViewBindings.findChildViewById(rootView, id);
      if (customListViewRowSubtextView == null) {
        break missingId;
      }

      // The root needs no ID lookup; the cast throws ClassCastException if the layout root is not
      // a TableRow, and this field and rootView end up as one object.
      TableRow customListViewRowTableRow = (TableRow) rootView;

      id = R.id.custom_list_view_row_text_view;
      TextView customListViewRowTextView = ViewBindings.findChildViewById(rootView, id);
      if (customListViewRowTextView == null) {
        break missingId;
      }

      return new TwoLinesListPreferenceRowBinding((TableRow) rootView,
          customListViewRowRadioView, customListViewRowSubtextView, customListViewRowTableRow,
          customListViewRowTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
