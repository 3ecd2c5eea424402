/*
 * Builds the archive search form as a dialog fragment and hands the chosen filters to an
 * ArchiveSearchListener. onCreateView fills the keyword, date and category-or-tag fields from
 * values kept by ArchiveSearchValuesController, then wires two date pickers and an auto-complete
 * that queries the category and tag content providers. A click on the search button runs validate,
 * which needs at least one filter and a from-date no later than the until-date, and then search.
 * search writes the values back through ArchiveSearchValuesController and calls onSearch, so the
 * next time the dialog opens it shows the same filters.
 */
package be.fennetia.diamondloupe.archive;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;

import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.archive.adapter.CategoryTagCursorAdapter;
import be.fennetia.diamondloupe.helper.FormDate;
import be.fennetia.diamondloupe.provider.CategoryProviderContract;
import be.fennetia.diamondloupe.provider.TagProviderContract;
import be.fennetia.diamondloupe.util.ArchiveSearchValuesController;

import java.util.Calendar;

/**
 * Archive search dialog fragment
 */
public class ArchiveSearchDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText editKeyword;

    private EditText editDateFrom;

    private DatePickerDialog fromDatePicker;

    /**
     * Holds the from date even while its field is blank. It defaults to seven days before now so
     * the picker opens there, but search only reads it when the field has text.
     */
    private FormDate fromDate;

    private EditText editDateUntil;

    private DatePickerDialog untilDatePicker;

    /**
     * Holds the until date and defaults to now. Like fromDate, it counts only when its field shows
     * text.
     */
    private FormDate untilDate;

    /**
     * Shared by both pickers. It tells them apart by comparing the DatePicker it receives with
     * each dialog's picker.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    private AutoCompleteTextView autoCompleteCategoryTag;

    /**
     * Id of the chosen category as a string. Picking a tag clears it, and a blank field at search
     * time clears it too.
     */
    private String categoryId;

    private String tagId;

    private Button btnSearch;

    /**
     * May be null. search then only hides the keyboard and neither stores values nor reports them.
     */
    private ArchiveSearchListener archiveSearchListener;

    public interface ArchiveSearchListener {
        /**
         * Each filter the user left empty arrives as null.
         */
        void onSearch(String keyword, String categoryId, String tagId, String dateFrom, String dateUntil, String offset);
    }

    public static ArchiveSearchDialogFragment newInstance() {
        return new ArchiveSearchDialogFragment();
    }

    /*
     *
     * THE CREATION PROCESS
     *
     */

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_archive_search, null);

        editKeyword = (EditText) view.findViewById(R.id.edit_keyword);

        // Refills the keyword saved by the last search. search stores an empty string when there
        // is no keyword.
        if (ArchiveSearchValuesController.getKeyword(getActivity()) != null) {
            editKeyword.setText(ArchiveSearchValuesController.getKeyword(getActivity()));
        }

        editDateFrom = (EditText) view.findViewById(R.id.edit_date_from);
        editDateFrom.setOnClickListener(this);

        editDateUntil = (EditText) view.findViewById(R.id.edit_date_until);
        editDateUntil.setOnClickListener(this);

        btnSearch = (Button) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        // Must run after both date fields are found, since it writes restored dates into them.
        setupDatePickers();

        autoCompleteCategoryTag = (AutoCompleteTextView) view.findViewById(R.id.actv_category_tag);
        // A threshold of 1 shows suggestions from the first typed character.
        autoCompleteCategoryTag.setThreshold(1);

        // Needs autoCompleteCategoryTag to be set first, because it writes the restored title or
        // name into it.
        setupCategoryTagAutoComplete();

        return view;
    }

    /*
     *
     * THE OTHER PUBLIC METHODS
     *
     */

    public void setArchiveSearchListener(ArchiveSearchListener archiveSearchListener) {
        this.archiveSearchListener = archiveSearchListener;
    }

    /*
     *
     * THE PRIVATE METHODS FOR THE CREATION PROCESS
     *
     */

    private void setupCategoryTagAutoComplete() {
        // Restores a saved category id and shows its title. The tag block runs after this one, so
        // when both ids are saved the field ends up with the tag name while both ids stay set.
        if (ArchiveSearchValuesController.getCategory(getActivity()) != null) {
            categoryId = ArchiveSearchValuesController.getCategory(getActivity());
            Cursor cursor = getActivity().getContentResolver().query(CategoryProviderContract.CONTENT_URI,
                    CategoryProviderContract.CATEGORY_PROJECTION,
                    "_id = ?",
                    new String[]{categoryId},
                    null);
            // A category deleted since leaves the field empty.
            if (cursor.moveToFirst()) {
                autoCompleteCategoryTag.setText(cursor.getString(cursor.getColumnIndex("category_title")));
            }
            cursor.close();
        }

        if (ArchiveSearchValuesController.getTag(getActivity()) != null) {
            tagId = ArchiveSearchValuesController.getTag(getActivity());
            Cursor cursor = getActivity().getContentResolver().query(TagProviderContract.CONTENT_URI,
                    TagProviderContract.TAG_PROJECTION,
                    "_id = ?",
                    new String[]{tagId},
                    null);
            if (cursor.moveToFirst()) {
                autoCompleteCategoryTag.setText(cursor.getString(cursor.getColumnIndex("tag_name")));
            }
            cursor.close();
        }

        // With nothing saved, the field is cleared so no earlier text stays.
        if (ArchiveSearchValuesController.getCategory(getActivity()) == null
                && ArchiveSearchValuesController.getTag(getActivity()) == null) {
            autoCompleteCategoryTag.setText("");
        }

        // Starts without a cursor. Rows come only from the filter query below once the user types.
        final CategoryTagCursorAdapter categoryTagCursorAdapter = new CategoryTagCursorAdapter(getActivity(), null, false);

        autoCompleteCategoryTag.setAdapter(categoryTagCursorAdapter);

        categoryTagCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                Cursor cursor;
                // A null constraint gives a null cursor, so the drop-down shows no rows.
                if (constraint == null) {
                    cursor = null;
                } else {
                    // Category and tag matches for the typed constraint, merged into one cursor.

                    Cursor categoryCursor = getCategoryCursor(constraint.toString());
                    Cursor tagCursor = getTagCursor(constraint.toString());
                    // Category rows come before tag rows. A typed "ar" shows every matching
                    // category, then every matching tag.
                    cursor = new MergeCursor(new Cursor[]{categoryCursor, tagCursor});
                }

                return cursor;
            }
        });

        autoCompleteCategoryTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int selectItem, long id) {
                // Closes the keyboard so the chosen entry and the rest of the form stay in view.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(autoCompleteCategoryTag.getWindowToken(), 0);

                // The adapter returns its cursor moved to the clicked row, so the columns read
                // below belong to that entry.
                Cursor cursor = (Cursor) categoryTagCursorAdapter.getItem(selectItem);

                // Rows come from either the category or the tag query, so the title or name column
                // tells which table the chosen row belongs to. The pick replaces an earlier one of
                // the other kind.
                if (cursor.getColumnIndex("category_title") != -1) {
                    categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                    tagId = null;
                } else if (cursor.getColumnIndex("tag_name") != -1) {
                    tagId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
                    categoryId = null;
                }
            }
        });
    }

    /**
     * Wraps the typed text in % on both sides, so a title matches when it contains the text
     * anywhere. For example "ar" becomes "%ar%".
     */
    private Cursor getCategoryCursor(String categoryFilter) {
        return getActivity().getContentResolver().query(CategoryProviderContract.CONTENT_URI,
                CategoryProviderContract.CATEGORY_PROJECTION,
                "category_title LIKE ?",
                new String[]{"%" + categoryFilter + "%"},
                null);
    }

    /**
     * Same substring match as getCategoryCursor, applied to tag names.
     */
    private Cursor getTagCursor(String tagFilter) {
        return getActivity().getContentResolver().query(TagProviderContract.CONTENT_URI,
                TagProviderContract.TAG_PROJECTION,
                "tag_name LIKE ?",
                new String[]{"%" + tagFilter + "%"},
                null);
    }

    /**
     * Builds the from and until FormDates and both picker dialogs. The dialogs are created once
     * here and reused by onClick.
     */
    private void setupDatePickers() {
        fromDate = new FormDate(getActivity());
        untilDate = new FormDate(getActivity());

        // A stored value of 0 means no from date was saved. In that case the field stays empty and
        // only the picker's starting date is set.
        if (ArchiveSearchValuesController.getFromDate(getActivity()) != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ArchiveSearchValuesController.getFromDate(getActivity()));

            fromDate = new FormDate(getActivity(), cal.getTimeInMillis());
            editDateFrom.setText(fromDate.getMediumDateFormat());
        } else {
            Calendar cal = Calendar.getInstance();
            // Example: opened on the 10th, the from picker starts on the 3rd.
            cal.add(Calendar.DAY_OF_YEAR, -7);

            fromDate = new FormDate(getActivity(), cal.getTimeInMillis());
        }

        if (ArchiveSearchValuesController.getUntilDate(getActivity()) != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ArchiveSearchValuesController.getUntilDate(getActivity()));

            untilDate = new FormDate(getActivity(), cal.getTimeInMillis());
            editDateUntil.setText(untilDate.getMediumDateFormat());
        } else {
            // With no saved until date, the picker starts at the current moment and the field
            // stays blank.
            untilDate = new FormDate(getActivity());
        }

        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if (view == fromDatePicker.getDatePicker()) {
                    fromDate.setDayMonthYear(dayOfMonth, monthOfYear, year);
                    // Showing the date in the field is what makes search and validate treat it as
                    // a filter.
                    editDateFrom.setText(fromDate.getMediumDateFormat());
                } else if (view == untilDatePicker.getDatePicker()) {
                    untilDate.setDayMonthYear(dayOfMonth, monthOfYear, year);
                    editDateUntil.setText(untilDate.getMediumDateFormat());
                }
            }
        };

        // Opens at the restored or default date. onClick later updates the picker to the latest
        // choice before each showing.
        fromDatePicker = new DatePickerDialog(getActivity(), onDateSetListener, fromDate.getYear(),
                fromDate.getMonth(), fromDate.getDay());
        // Dates after the moment the picker was built can't be chosen, for either field.
        fromDatePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

        untilDatePicker = new DatePickerDialog(getActivity(), onDateSetListener, untilDate.getYear(),
                untilDate.getMonth(), untilDate.getDay());
        untilDatePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
    }

    /*
     *
     * THE OTHER METHODS
     *
     */

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth);
        // Masking with 0xFFFFFF drops the alpha byte and %06X keeps leading zeros. For example
        // 0xFF0033CC becomes "#0033CC" for the font tag.
        String colorTitle = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.dialog_title_text)));

        final String styledText = "<font color='" + colorTitle + "'>" + getResources().getString(R.string.archive_title) + "</font>";
        dialog.setTitle(Html.fromHtml(styledText));
        dialog.show();

        // Looks up the platform's title divider by name. If no view with that id is found in the
        // dialog, findViewById returns null and the default colour stays.
        int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(R.color.dialog_line_bg));
        }

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v == editDateFrom) {
            // Moves the picker to the date last set in fromDate, so it reopens on the previous
            // choice and not the one it was built with.
            fromDatePicker.getDatePicker().updateDate(fromDate.getYear(), fromDate.getMonth(), fromDate.getDay());
            fromDatePicker.show();
        } else if (v == editDateUntil) {
            untilDatePicker.getDatePicker().updateDate(untilDate.getYear(), untilDate.getMonth(), untilDate.getDay());
            untilDatePicker.show();
        } else if (v == btnSearch) {
            if (validate()) {
                search();
            }
        }
    }

    /**
     * Returns false and shows feedback when the form can't be searched. Only a true result lets
     * onClick call search.
     */
    private boolean validate() {
        boolean valid = true;

        // Blank means empty after trimming, so a field holding only spaces doesn't count as a
        // filter.
        if (editKeyword.getText().toString().trim().equals("")
                && editDateFrom.getText().toString().trim().equals("")
                && editDateUntil.getText().toString().trim().equals("")
                && autoCompleteCategoryTag.getText().toString().trim().equals("")) {
            valid = false;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.archive_search_form_error_filter));
            // The OK button does nothing beyond closing the alert. The form stays open for
            // correction.
            builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The order check runs only when a from-date is filled in; a blank until-date stands for
        // now.
        if (valid && !editDateFrom.getText().toString().trim().equals("")
                && fromDate.getCalendar().after(untilDate.getCalendar())) {
            valid = false;
            // An empty error message still shows the field's error marker.
            editDateUntil.setError("");
        }

        return valid;
    }

    /**
     * Collects the non-blank fields and nulls the rest. It stores the values through
     * ArchiveSearchValuesController, then passes the same values to the listener.
     */
    private void search() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(btnSearch.getWindowToken(), 0);

        if (archiveSearchListener != null) {
            // Callback
            String keyword = null;
            if (!editKeyword.getText().toString().trim().equals("")) {
                // The keyword is passed untrimmed. Trimming is used only to decide whether it is
                // blank.
                keyword = editKeyword.getText().toString();
            }

            String dateFrom = null;
            if (!editDateFrom.getText().toString().trim().equals("")) {
                // From dates are formatted with the flag false and until dates with true.
                dateFrom = fromDate.getWsDateFormat(false);
            }

            String dateUntil = null;
            if (!editDateUntil.getText().toString().trim().equals("")) {
                dateUntil = untilDate.getWsDateFormat(true);
            }

            // Clearing the text drops any earlier pick, even though categoryId or tagId were set
            // when the item was chosen.
            if (autoCompleteCategoryTag.getText().toString().trim().equals("")) {
                tagId = null;
                categoryId = null;
            }

            if (keyword != null) {
                ArchiveSearchValuesController.storeKeyword(getActivity(), keyword);
            } else {
                // An empty string is stored when there is no keyword, so onCreateView finds a
                // non-null value and fills the field with nothing.
                ArchiveSearchValuesController.storeKeyword(getActivity(), "");
            }

            if (categoryId != null) {
                ArchiveSearchValuesController.storeCategory(getActivity(), categoryId);
            }
            if (tagId != null) {
                ArchiveSearchValuesController.storeTag(getActivity(), tagId);
            }
            // Only when neither id is set are both stored values cleared with null. After one kind
            // of pick, only that kind is written.
            if (categoryId == null && tagId == null) {
                ArchiveSearchValuesController.storeCategory(getActivity(), null);
                ArchiveSearchValuesController.storeTag(getActivity(), null);
            }
            if (dateFrom != null) {
                // The millisecond value is stored, not the formatted string, because
                // setupDatePickers reads it back through setTimeInMillis.
                ArchiveSearchValuesController.storeFromDate(getActivity(), fromDate.getCalendar().getTimeInMillis());
            }
            if (dateUntil != null) {
                ArchiveSearchValuesController.storeUntilDate(getActivity(), untilDate.getCalendar().getTimeInMillis());
            }

            // A search from this dialog starts at the first page, so it passes no offset.
            archiveSearchListener.onSearch(keyword, categoryId, tagId, dateFrom, dateUntil, null);
        }
    }
}
