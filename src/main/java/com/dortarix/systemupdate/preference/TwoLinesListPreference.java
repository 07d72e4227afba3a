/*
 * A list preference whose picker dialog shows each entry with a second line of text and a radio
 * button. The constructor reads the subtitles once. Each click re-reads the entries and current
 * value, finds that value's index, and builds an AlertDialog over a row adapter that checks the
 * radio at that index. Choosing a row asks the change listener, stores the value if approved and
 * closes the dialog. Stored values of any type are read back as text so they can match an entry
 * value.
 */
package com.dortarix.systemupdate.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.dortarix.systemupdate.R;

public class TwoLinesListPreference extends ListPreference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    /**
     * Parallel to mEntries: getView reads mEntriesSubtitles[position] for every entry, so it needs
     * at least as many items as there are entries.
     */
    private CharSequence[] mEntriesSubtitles;
    /**
     * Is -1 when the current value matches no entry value; then no radio is checked and the dialog
     * preselects nothing.
     */
    private int mClickedDialogEntryIndex;
    private String mValue;

    public TwoLinesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The subtitles come from the entriesSubtitles attribute. The TypedArray must be recycled
        // once read.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TwoLinesListPreference);
        mEntries = getEntries();
        mEntryValues = getEntryValues();

        mEntriesSubtitles =array.getTextArray(R.styleable.TwoLinesListPreference_entriesSubtitles);

        array.recycle();

    }

    @Override
    protected void onClick() {
        // Entries and value are read on every click, so entries changed after construction appear
        // in the next dialog.
        mEntries = getEntries();
        mEntryValues = getEntryValues();
        mValue = getValue();
        mClickedDialogEntryIndex = getValueIndex();

        // A missing subtitles array also stops the dialog here, with the same message.
        if (mEntries == null || mEntryValues == null || mEntriesSubtitles == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                R.layout.two_lines_list_preference_row, mEntries) {
            class ViewHolder {
                TextView title;
                TextView subTitle;
                RadioButton selectedIndicator;
            }

            // One holder field is shared by all rows; every getView call reassigns it before
            // binding, so it only ever refers to the row being bound.
            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A recycled row already carries its holder in its tag, so child views are looked
                // up only when a row is first inflated.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.two_lines_list_preference_row, parent, false);
                    holder = new ViewHolder();
                    holder.title = convertView.findViewById(R.id.custom_list_view_row_text_view);
                    holder.subTitle = convertView.findViewById(R.id.custom_list_view_row_subtext_view);
                    holder.selectedIndicator = convertView.findViewById(R.id.custom_list_view_row_radio_view);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Bind the data efficiently with the holder.

                holder.title.setText(mEntries[position]);
                holder.subTitle.setText(mEntriesSubtitles[position]);

                // Both branches set the radio, because a recycled row may still show the check it
                // had at another position.
                if (position == mClickedDialogEntryIndex) {
                    holder.selectedIndicator.setChecked(true);
                } else {
                    holder.selectedIndicator.setChecked(false);
                }

                return convertView;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(getTitle())
            .setSingleChoiceItems(adapter, mClickedDialogEntryIndex, (dialog, which) -> {
                // The chosen value is saved only if callChangeListener approves it, but the dialog
                // is dismissed either way.
                mClickedDialogEntryIndex = which;
                // Clicking on an item simulates the positive button
                // click, and dismisses
                // the dialog.
                if (which >= 0 && mEntryValues != null) {
                    String value = mEntryValues[which].toString();
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                }
                dialog.dismiss();
            })
            .setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    @Override
    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            // Scans from the last entry back, so with duplicate values the higher index wins:
            // values {"a","b","a"} and "a" give 2.
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // ConfigReceiver's "int:update_mode" stores an int where the list stores its text.
        Object value = getSharedPreferences().getAll().get(getKey());
        // Any stored type comes back as its text: an Integer 2 under the key returns "2", which
        // then matches an entry value "2". A missing key returns the default.
        return value == null ? defaultReturnValue : value.toString();
    }

    /**
     * Uses mValue, which onClick assigns just before calling this.
     */
    private int getValueIndex() {
        return findIndexOfValue(mValue);
    }

    public CharSequence[] getEntriesSubtitles() {
        return mEntriesSubtitles;
    }

    /**
     * The next dialog opened uses the new array; it must line up index by index with the entries.
     */
    public void setEntriesSubtitles(CharSequence[] entriesSubtitle) {
        this.mEntriesSubtitles = entriesSubtitle;
    }
}
