/*
 * Builds a scrolling, vertical form at run time and keeps each input's value, validators and
 * watchers together. Callers add headers, notes and `Field` objects. Each `Field` builds its own
 * Android input view from its type and current value, and writes user edits back into `value`.
 * `addField` points the field's single watcher slot at `fieldValueChanged`, which passes each
 * change to the watchers registered with `addWatcher`. `validate` runs the registered validators
 * over the added fields in order and collects failures for `showValidationErrorDialog`. Lookups by
 * key or tag return the first matching added field.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A `ScrollView` may hold only one direct child, so every header, note and field row is stacked
 * inside the single vertical `mContainer`, in the order the add methods are called.
 */
public class FormView extends ScrollView implements FormInterface {
    private static final String TAG = "Torrovik::" + FormView.class.getSimpleName();

    /**
     * Passed to each field's `getEditView`; signature fields use it to show their drawing dialog.
     */
    private FragmentManager mFragmentManager;
    public FragmentManager getFragmentManager() { return mFragmentManager; }

    /**
     * Fields in insertion order. This order drives `validate`, and it decides which field
     * `getField` and `getFieldWithTag` return when several match.
     */
    private ArrayList<Field> mFields;
    /**
     * Validators per field, keyed by the `Field` object itself. Lists are created on first use and
     * are not removed by `removeField`.
     */
    private HashMap<Field, ArrayList<Field.Validator>> mValidators;
    /**
     * Extra watchers per field. A field holds only one watcher slot, which `addField` points at
     * `fieldValueChanged`, so this list is where several listeners can attach.
     */
    private HashMap<Field, ArrayList<Field.Watcher>> mWatchers;
    /**
     * Failures from the latest `validate` run, plus any added with `addError` after it;
     * `showValidationErrorDialog` reads these.
     */
    private ArrayList<Field.Error> mErrors;

    private LinearLayout mContainer;

    public FormView(Context context, FragmentManager fragmentManager) {
        super(context);

        mFragmentManager = fragmentManager;
        mFields = new ArrayList<Field>();
        mValidators = new HashMap<Field, ArrayList<Field.Validator>>();
        mWatchers = new HashMap<Field, ArrayList<Field.Watcher>>();
        mErrors = new ArrayList<Field.Error>();

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mContainer);
    }

    /**
     * Converts density-independent pixels to pixels for the current screen; at a density of 2.0,
     * 42 dp becomes 84 px.
     */
    protected float scaledValue(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
    /**
     * Same conversion, truncated toward zero: 5 dp at density 1.5 gives 7.5, returned as 7.
     */
    protected int scaledValue(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Appends a section heading; the 42 dp top margin separates it from the rows above.
     */
    public void addHeader(String heading) {
        TextView headerView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(scaledValue(5), scaledValue(42), 0, scaledValue(8));
        headerView.setLayoutParams(params);
        headerView.setText(heading);
        headerView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Body1);
        headerView.setTextColor(0xFF666666);
        mContainer.addView(headerView);
    }

    /**
     * Appends a caption-style note with a small top margin, for explanatory text between fields.
     */
    public void addText(String text) {
        TextView headerView = new TextView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(scaledValue(5), scaledValue(5), 0, scaledValue(8));
        headerView.setLayoutParams(params);
        headerView.setText(text);
        headerView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Caption);
        headerView.setTextColor(0xFF666666);
        mContainer.addView(headerView);
    }

    /**
     * Registers the field, then builds its row: an optional name label, the field's input view and
     * an optional information caption. The row is handed to the field through `setContainer`,
     * which `setVisible` and `removeField` both rely on. `setVisible` can only work after this
     * call.
     */
    public void addField(Field field) {
        mFields.add(field);

        LinearLayout container = new LinearLayout(getContext());
        container.setBackgroundColor(0xFFFFFFFF);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(0, scaledValue(10), 0, scaledValue(5));

        if (field.name != null) {
            TextView nameView = new TextView(getContext());
            nameView.setBackgroundColor(0xFFFFFFFF);
            nameView.setTextColor(0xFF666666);
            nameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            nameView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Caption);
            nameView.setText(field.name);
            nameView.setPadding(scaledValue(5), 0, 0, 0);
            container.addView(nameView);
        }

        // `getEditView` caches the view, so it is built once, from the field's value at this
        // moment.
        View editView = field.getEditView(getContext(), getFragmentManager());
        container.addView(editView);

        if (field.information != null) {
            TextView informationView = new TextView(getContext());
            informationView.setBackgroundColor(0xFFFFFFFF);
            informationView.setTextColor(Color.parseColor("#CCCCCC"));
            informationView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Caption);
            informationView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            informationView.setText(field.information);
            informationView.setPadding(scaledValue(5), 0, 0, 0);
            container.addView(informationView);
        }

        // Replaces whatever the field's watcher slot held. From now on every user edit in the
        // input view reaches `fieldValueChanged` and, from there, all watchers added with
        // `addWatcher`.
        field.watcher = new Field.Watcher() {
            @Override
            public void valueChanged(Object value) {
                fieldValueChanged(field, value);
            }
        };
        field.setContainer(container);
        mContainer.addView(container);
    }

    /**
     * Calls each watcher registered for this field, in registration order, with the new value; a
     * field with no registered watchers is a no-op.
     */
    protected void fieldValueChanged(Field field, Object value) {
        ArrayList<Field.Watcher> watchers = mWatchers.get(field);
        if (watchers != null) {
            for (Field.Watcher watcher : watchers) {
                watcher.valueChanged(value);
            }
        }
    }

    /**
     * Looks up the field by key and silently does nothing when no added field matches, so the
     * field must be added before validators are attached this way.
     */
    public void addValidator(String key, Field.Validator validator) {
        Field field = getField(key);
        if (field != null)
            addValidator(field, validator);
    }

    /**
     * Tag-based variant with the same rule: an unmatched tag is ignored.
     */
    public void addValidator(Object type, Field.Validator validator) {
        Field field = getFieldWithTag(type);
        if (field != null)
            addValidator(field, validator);
    }

    /**
     * Creates the list on first use. Adding the same validator twice makes it run, and report,
     * twice.
     */
    public void addValidator(Field field, Field.Validator validator) {
        ArrayList<Field.Validator> fieldValidators = mValidators.get(field);
        if (fieldValidators == null) {
            fieldValidators = new ArrayList<Field.Validator>();
            mValidators.put(field, fieldValidators);
        }
        fieldValidators.add(validator);
    }

    /**
     * Same lookup rules as `addValidator`: an unknown key does nothing, so add the field first.
     */
    public void addWatcher(String key, Field.Watcher watcher) {
        Field field = getField(key);
        if (field != null)
            addWatcher(field, watcher);
    }

    public void addWatcher(Object type, Field.Watcher watcher) {
        Field field = getFieldWithTag(type);
        if (field != null)
            addWatcher(field, watcher);
    }

    /**
     * Watchers attach to the map, not to the field, so several can listen to one field without
     * replacing the slot set in `addField`.
     */
    public void addWatcher(Field field, Field.Watcher watcher) {
        ArrayList<Field.Watcher> fieldWatchers = mWatchers.get(field);
        if (fieldWatchers == null) {
            fieldWatchers = new ArrayList<Field.Watcher>();
            mWatchers.put(field, fieldWatchers);
        }
        fieldWatchers.add(watcher);
    }

    /**
     * Anything added here is discarded by the next `validate`, which starts by clearing the list.
     */
    public void addError(Field.Error error) {
        mErrors.add(error);
    }

    /**
     * Runs every validator of every added field, in field order and then registration order. Each
     * failing validator creates its own `Error` holding one message, sets that message as the
     * field's inline error, and makes the result false. For example, a field with two failing
     * validators yields two `Error` entries. A validator that passes does not clear an inline
     * error left by an earlier run.
     */
    public Boolean validate() {
        Boolean result = true;
        // Clearing first keeps the error dialog limited to this run's failures.
        mErrors.clear();
        for (Field field : mFields) {
            ArrayList<Field.Validator> fieldValidators = mValidators.get(field);
            if (fieldValidators != null) {
                for (Field.Validator validator : fieldValidators) {
                    Boolean isValid = true;
                    Field.Error error = new Field.Error();
                    error.field = field;

                    if (!validator.validate(field)) {
                        result = false;
                        isValid = false;
                        error.messages.add(validator.getErrorMessage(field));
                        // `setError` only shows on text, long text and number fields; other types
                        // appear only in the dialog.
                        field.setError(validator.getErrorMessage(field));
                    }
                    if (!isValid) {
                        addError(error);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Joins every collected message, each followed by a newline: "A is required." and "B is
     * required." become "A is required.\nB is required.\n". With no errors collected, the message
     * is empty.
     */
    public void showValidationErrorDialog() {
        String errorMessage = "";
        for (Field.Error error : mErrors) {
            for (String message : error.messages) {
                errorMessage += message;
                errorMessage += "\n";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so the user must tap OK; the empty handler is enough because an
        // `AlertDialog` button dismisses the dialog on its own.
        builder.setTitle("Error")
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Drops the field from lookups and validation and removes its row view. Its validator and
     * watcher lists stay in the maps, but `validate` no longer reaches them. A field that was
     * never added has no container, so only the list removal takes place.
     */
    public void removeField(Field field) {
        mFields.remove(field);
        LinearLayout containerView = (LinearLayout) field.mContainer;
        if (containerView != null)
            mContainer.removeView(containerView);
    }

    /**
     * Empties fields, validators, watchers and every view, including headers and notes. `mErrors`
     * stays until the next `validate`.
     */
    public void clearAll() {
        mFields.clear();
        mValidators.clear();
        mWatchers.clear();
        mContainer.removeAllViews();
    }

    /**
     * Linear scan that returns the first field whose key equals the argument, or null. Every added
     * field needs a non-null key for this comparison to run.
     */
    public Field getField(String key) {
        for (Field field : mFields) {
            if (field.key.equals(key))
                return field;
        }
        return null;
    }

    /**
     * Matches on the field's tag and returns the first field with that tag.
     */
    public Field getFieldWithTag(Object type) {
        // `equals` is called on the argument, so `type` must not be null. Fields whose tag is null
        // never match.
        for (Field field : mFields) {
            if (type.equals(field.tag))
                return field;
        }
        return null;
    }

    /**
     * Expects the key to name an added field; the lookup result is passed on unchecked.
     */
    public void setFieldValue(String key, Object value) {
        Field field = getField(key);
        setFieldValue(field, value);
    }

    public void setFieldValue(Object type, Object value) {
        Field field = getFieldWithTag(type);
        setFieldValue(field, value);
    }

    /**
     * Finds the input view through its tag, which `createEditView` sets to the field itself. For
     * text types, setting the text fires the field's text listener. That listener rewrites `value`
     * from the text and notifies the watchers, so programmatic updates reach watchers too.
     */
    public void setFieldValue(Field field, Object value) {
        View view = mContainer.findViewWithTag(field);
        field.updateEditView(view, value);
    }

    @SuppressWarnings("unchecked")
    public void setFieldValues(String key, ArrayList newValues) {
        Field field = getField(key);
        setFieldValues(field, newValues);
    }

    @SuppressWarnings("unchecked")
    public void setFieldValues(Object type, ArrayList newValues) {
        Field field = getFieldWithTag(type);
        setFieldValues(field, newValues);
    }

    /**
     * Only multiple-choice fields react. The spinner gets a new adapter over `newValues` and
     * reselects the field's current value when a matching option exists.
     */
    @SuppressWarnings("unchecked")
    public void setFieldValues(Field field, ArrayList newValues) {
        View view = mContainer.findViewWithTag(field);
        field.updateEditViewValues(view, newValues);
    }

    public void setFieldVisible(String key, Boolean visible) {
        Field field = getField(key);
        setFieldVisible(field, visible);
    }

    public void setFieldVisible(Object type, Boolean visible) {
        Field field = getFieldWithTag(type);
        setFieldVisible(field, visible);
    }

    /**
     * Hides the row with `GONE`, so it takes no space. It needs the container set by `addField`.
     */
    public void setFieldVisible(Field field, Boolean visible) {
        field.setVisible(visible);
    }

    public void setFieldError(String key, String error) {
        Field field = getField(key);
        setFieldError(field, error);
    }

    public void setFieldError(Object type, String error) {
        Field field = getFieldWithTag(type);
        setFieldError(field, error);
    }

    /**
     * Only text, long text and number fields display the message; a null error clears it from the
     * `EditText`.
     */
    public void setFieldError(Field field, String error) {
        field.setError(error);
    }

    /**
     * One form input: its definition, its current value and the Android view it builds for itself.
     * The view's listeners write user edits back into `value` and call the single `watcher`.
     */
    public static class Field {
        /**
         * Type codes are boxed `Integer`s, and most type checks compare them with `equals`.
         */
        public static final Integer TYPE_TEXT = 0;
        public static final Integer TYPE_LONGTEXT = 1;
        public static final Integer TYPE_MULTIPLE = 2;
        public static final Integer TYPE_BOOL = 3;
        public static final Integer TYPE_NUMBER = 4;
        public static final Integer TYPE_DATE = 5;
        public static final Integer TYPE_TIME = 6;
        public static final Integer TYPE_SIGNATURE = 7;
        public static final Integer TYPE_YES_NO = 8;

        /**
         * `getField` matches on `key`; `tag` is an alternative lookup compared with `equals`;
         * `name` is the label and is also used in the default required message.
         */
        public String key;
        public Object tag;
        public String name;
        public String information;
        public Integer type;
        /**
         * After user edits this holds a `String` for text, a `Double` or null for number, a
         * `Boolean` for bool and yes/no, a `Date` for date and time, JSON text for signature, and
         * for multiple the selected option's underlying value.
         */
        private Object value;
        /**
         * Options for multiple-choice fields, either plain objects or `MultiDisplayValue`s; they
         * are read when the spinner is first built.
         */
        public ArrayList values;
        public Watcher watcher;
        /**
         * The row set by `FormView.addField`, the cached input view, and named subviews; the
         * "button" entry is how `updateEditView` reaches a date or time button.
         */
        private View mContainer;
        private View mEditView;
        private HashMap<String, View> mViewHolder;

        public interface Watcher {
            void valueChanged(Object value);
        }

        /**
         * Base constructor; the others chain to it and add information text or option values.
         */
        public Field(String key, Object tag, String name, Integer type, Object value) {
            mViewHolder = new HashMap<String, View>();

            this.key = key;
            this.tag = tag;
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Field(String key, Object tag, String name, Integer type, Object value, String information) {
            this(key, tag, name, type, value);
            this.information = information;
        }

        public Field(String key, Object tag, String name, Integer type, Object value, ArrayList values) {
            this(key, tag, name, type, value);
            this.values = values;
        }

        public Field(String key, Object tag, String name, Integer type, Object value, ArrayList values, String information) {
            this(key, tag, name, type, value, values);
            this.information = information;
        }

        public Object getValue() { return value; }

        public String getStringValue() {
            if (value == null)
                return null;
            return value.toString();
        }

        /**
         * Tries a double parse, then an int parse, and falls back to 0.0: "3" gives 3.0 and "abc"
         * gives 0.0. A null value returns null, not 0.0.
         */
        public Double getDoubleValue() {
            if (value == null)
                return null;
            try {
                return Double.parseDouble(getStringValue());
            }
            catch (Exception ex) {}
            try {
                return (double)(Integer.parseInt(getStringValue()));
            }
            catch (Exception ex) {}
            return 0.0;
        }

        /**
         * Tries an int parse first, then a double parse truncated toward zero: "2.7" gives 2,
         * "-2.7" gives -2, and "abc" gives 0. A `Double` 5.0 prints as "5.0", so it takes the
         * second path and gives 5.
         */
        public Integer getIntegerValue() {
            if (value == null)
                return null;
            try {
                return Integer.parseInt(getStringValue());
            }
            catch (Exception ex) {}
            try {
                return (int)(Double.parseDouble(getStringValue()));
            }
            catch (Exception ex) {}
            return 0;
        }

        /**
         * Plain casts: null returns null, and a value of another type throws `ClassCastException`.
         */
        public Boolean getBooleanValue() { return (Boolean)value; }

        public Date getDateValue() { return (Date)value; }

        public void setContainer(View container) { mContainer = container; }

        /**
         * Needs `mContainer` from `setContainer`.
         */
        public void setVisible(boolean visible) { mContainer.setVisibility(visible ? View.VISIBLE : View.GONE); }

        /**
         * Only `EditText`-backed types take an error, and nothing happens before the input view
         * has been built.
         */
        public void setError(String error) {
            if (type.equals(TYPE_TEXT) || type.equals(TYPE_LONGTEXT) || type.equals(TYPE_NUMBER)) {
                if (mEditView != null)
                    ((EditText)mEditView).setError(error);
            }
        }

        /**
         * For text types, stores `newValue` and shows its `toString`, or empty text for null. For
         * date and time, stores the value and, when it is a `Date`, writes it on the cached button
         * with the default date format in UTC; null leaves the old button text. Other types ignore
         * the call and keep their value.
         */
        public void updateEditView (View view, Object newValue)
        {
            if (type.equals(TYPE_TEXT) || type.equals(TYPE_LONGTEXT) || type.equals(TYPE_NUMBER)) {
                // `setText` below fires the text listener, which then replaces this value with the
                // string or the parsed number and notifies the watcher.
                value = newValue;
                if (value != null)
                    ((EditText)view).setText(value.toString());
                else
                    ((EditText)view).setText("");
            }
            else if (type.equals(TYPE_DATE) || type.equals(TYPE_TIME)) {
                Button input = (Button)mViewHolder.get("button");
                value = newValue;
                // The check passes only when the runtime class is `Date` itself or a superclass of
                // it. A subclass such as `java.sql.Date` fails and leaves the text unchanged.
                if (value != null && value.getClass().isAssignableFrom(Date.class))
                {
                    DateFormat df = DateFormat.getDateInstance();
                    df.setTimeZone(DateUtils.getUTCTimeZone());
                    input.setText(df.format((Date)value));
                }
            }
        }

        /**
         * Replaces the spinner's options. The `values` field is not changed, so a later
         * `createEditView` would still use the old list.
         */
        public void updateEditViewValues(View view, ArrayList newValues)
        {
            if (type.equals(TYPE_MULTIPLE))
            {
                Spinner input = (Spinner)view;
                input.setAdapter(new SpinnerColorAdapter(input.getContext(), R.layout.simple_spinner_item, newValues));
                Object selectedValue = null;
                if (newValues != null)
                {
                    for (Object val : newValues)
                    {
                        // Options whose class is `MultiDisplayValue` are matched on their inner
                        // value; any other option is compared directly with the field's value. The
                        // first match wins.
                        if (val.getClass().isAssignableFrom(MultiDisplayValue.class))
                        {
                            if (((MultiDisplayValue)val).value != null && ((MultiDisplayValue)val).value.equals(value))
                            {
                                selectedValue = val;
                                break;
                            }
                        }
                        else
                        {
                            if (val.equals(value))
                            {
                                selectedValue = val;
                                break;
                            }
                        }
                    }
                }
                // `indexOf` returns the first equal element, so duplicate options resolve to the
                // earliest one. With no match, the new adapter's default position stays.
                if (selectedValue != null)
                    input.setSelection(newValues.indexOf(selectedValue));
            }
        }

        /**
         * The first call builds the view from the current value, and later calls return the same
         * instance. `createEditView` alone always builds a fresh view that is not stored.
         */
        public View getEditView(Context context, FragmentManager fragmentManager)
        {
            if (mEditView == null)
                mEditView = createEditView(context, fragmentManager);
            return mEditView;
        }

        public View createEditView(Context context, FragmentManager fragmentManager)
        {
            // Text, long text and number share one `EditText`; flags and listeners below tailor it
            // per type.
            if (type.equals(TYPE_TEXT) || type.equals(TYPE_LONGTEXT) || type.equals(TYPE_NUMBER))
            {
                EditText input = new EditText(context);
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                // The tag is this field, which `FormView.setFieldValue` relies on to find the view
                // with `findViewWithTag`.
                input.setTag(this);
                if (type.equals(TYPE_TEXT) || type.equals(TYPE_NUMBER))
                    input.setSingleLine(true);
                if (value != null) {
                    // Number values must be `Double`s here. A whole number prints without
                    // decimals: 5.0 becomes "5", while 5.25 stays "5.25".
                    if (type.equals(TYPE_NUMBER)) {
                        // whole numbers are shown without a decimal part
                        if (((double) value) == (long) (double) value)
                            input.setText(String.format("%d", (long)(double)((Double)value)));
                        else
                            input.setText(String.format("%s", value));
                    }
                    else {
                        input.setText(value.toString());
                    }
                }

                input.addTextChangedListener(new TextWatcher(){
                    public void afterTextChanged(Editable s) { }
                    public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
                    // Every edit re-reads the whole text. For numbers, "12" gives 12.0, and "" or
                    // "12a" gives null. Other types store the raw string, which may be empty. The
                    // watcher fires on each keystroke.
                    public void onTextChanged(CharSequence s, int start,int before, int count) {
                        if (type.equals(TYPE_NUMBER)) {
                            try {
                                value = Double.parseDouble(s.toString());
                            }
                            catch (Exception ex) {
                                value = null;
                            }
                        }
                        else {
                            value = s.toString();
                        }
                        if (watcher != null)
                            watcher.valueChanged(value);
                    }
                });
                if (type.equals(TYPE_LONGTEXT))
                {
                    input.setLines(4);
                    input.setGravity(Gravity.TOP);
                }
                if (type.equals(TYPE_NUMBER))
                {
                    // The phone input class brings up a keypad with digits and symbols; the text
                    // is still parsed as a double, so non-numeric entries become null.
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                return input;
            }
            else if (type.equals(TYPE_BOOL))
            {
                SwitchCompat input = new SwitchCompat(context);
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A null value shows the switch off, without storing false.
                input.setChecked(value != null ? (Boolean)value : false);
                input.setTag(this);
                // Each toggle stores a boxed `Boolean` and notifies the watcher.
                input.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        value = isChecked;
                        if (watcher != null) watcher.valueChanged(value);
                    }
                });
                return input;
            }
            else if (type == TYPE_YES_NO) {
                // Yes/no uses two `RadioButton`s in a plain `LinearLayout` with no `RadioGroup`,
                // so each click handler checks its own button and unchecks the other itself. The
                // tag sits on the outer container.
                LinearLayout container = new LinearLayout(context);
                container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.setTag(this);

                RadioButton yesButton = new RadioButton(context);
                RadioButton noButton = new RadioButton(context);

                yesButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        value = Boolean.valueOf(true);
                        yesButton.setChecked(true);
                        noButton.setChecked(false);
                        if (watcher != null) watcher.valueChanged(value);
                    }
                });
                yesButton.setText("Yes");

                noButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        value = Boolean.valueOf(false);
                        yesButton.setChecked(false);
                        noButton.setChecked(true);
                        if (watcher != null) watcher.valueChanged(value);
                    }
                });
                noButton.setText("No");

                mViewHolder.put("yesButton", yesButton);
                mViewHolder.put("noButton", noButton);

                Log.d(TAG, "value: " + value);

                // A null value leaves both buttons unchecked. `RequiredValidator` treats both null
                // and "No" (false) as missing.
                if (value != null) {
                    if ((Boolean)value) {
                        yesButton.setChecked(true);
                        noButton.setChecked(false);
                    }
                    else {
                        yesButton.setChecked(false);
                        noButton.setChecked(true);
                    }
                }
                else {
                    yesButton.setChecked(false);
                    noButton.setChecked(false);
                }
                container.addView(yesButton);
                container.addView(noButton);

                return container;
            }
            else if (type.equals(TYPE_MULTIPLE))
            {
                // Builds the spinner from `values`, then preselects the option matching the
                // current value before attaching the listener.
                Spinner input = new Spinner(context);
                input.setTag(this);
                input.setAdapter(new SpinnerColorAdapter(context, R.layout.simple_spinner_item, values));
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                Object selectedValue = null;
                if (values != null)
                {
                    for (Object val : values)
                    {
                        if (val.getClass().isAssignableFrom(MultiDisplayValue.class))
                        {
                            // When an option's inner value and the field value are both null, the
                            // search stops without a selection, and the spinner stays at its
                            // default position.
                            if (((MultiDisplayValue)val).value == null && value == null)
                                break;
                            if (((MultiDisplayValue)val).value != null && value != null && ((MultiDisplayValue)val).value.equals(value))
                            {
                                selectedValue = val;
                                break;
                            }
                        }
                        else
                        {
                            if (val.equals(value))
                            {
                                selectedValue = val;
                                break;
                            }
                        }
                    }
                }
                if (selectedValue != null)
                    input.setSelection(values.indexOf(selectedValue));
                // Stores the chosen item, unwrapped when it is a `MultiDisplayValue`: choosing
                // `MultiDisplayValue("High", 3)` stores 3. `onNothingSelected` clears the value
                // without notifying the watcher.
                input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        value = parent.getAdapter().getItem(position);
                        if (value.getClass().isAssignableFrom(MultiDisplayValue.class)) {
                            MultiDisplayValue multiDisplayValue = (MultiDisplayValue) value;
                            value = multiDisplayValue.value;
                        }
                        if (watcher != null) watcher.valueChanged(value);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        value = null;
                    }
                });
                return input;
            }
            else if (type.equals(TYPE_DATE))
            {
                LinearLayout container = new LinearLayout(context);
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                container.setOrientation(LinearLayout.HORIZONTAL);

                // A button styled like a spinner shows the chosen date and opens the picker; an
                // "X" button next to it clears the value.
                final Button input = new Button(context, null, android.R.attr.spinnerStyle);
                input.setTag(this);
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                input.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the picker with no value stores the current date before the
                        // dialog appears, without notifying the watcher, even if the dialog is
                        // then dismissed.
                        if (value == null)
                            value = new Date();
                        // The parts are passed as year, month and day, in the order the
                        // `DatePickerDialog` constructor takes them.
                        int[] valueParts = DateUtils.dateToDateParts(((Date)value));
                        Log.d(TAG, "valueParts: " + valueParts);
                        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // The calendar is built from the picked fields, and its zone is
                                // set to UTC before `getTime`, the same zone the formatter below
                                // uses.
                                GregorianCalendar calendar = new GregorianCalendar(year, month, day);
                                calendar.setTimeZone(DateUtils.getUTCTimeZone());
                                value = calendar.getTime();

                                if (value != null && value.getClass().isAssignableFrom(Date.class))
                                {
                                    DateFormat df = DateFormat.getDateInstance();
                                    df.setTimeZone(DateUtils.getUTCTimeZone());
                                    input.setText(df.format((Date)value));
                                }
                                if (watcher != null) watcher.valueChanged(value);
                            }
                        }, valueParts[0], valueParts[1], valueParts[2]);
                        dialog.show();
                    }
                });

                // Stored so `updateEditView` can reach this button later.
                mViewHolder.put("button", input);

                // Shows the initial value with the same UTC date format used after picking.
                if (value != null && value.getClass().isAssignableFrom(Date.class))
                {
                    DateFormat df = DateFormat.getDateInstance();
                    df.setTimeZone(DateUtils.getUTCTimeZone());
                    input.setText(df.format((Date)value));
                }

                // Clearing sets the value to null, blanks the button text and notifies the
                // watcher; `RequiredValidator` then fails.
                Button clearInput = new Button(context);
                clearInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                clearInput.setText("X");
                clearInput.setTextColor(0xFF666666);
                clearInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        value = null;
                        input.setText(null);
                        if (watcher != null) watcher.valueChanged(value);
                    }
                });

                container.addView(input);
                container.addView(clearInput);
                return container;
            }
            else if (type.equals(TYPE_TIME))
            {
                LinearLayout container = new LinearLayout(context);
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                container.setOrientation(LinearLayout.HORIZONTAL);

                // Same layout as the date field; the button opens a time picker instead.
                final Button input = new Button(context, null, android.R.attr.spinnerStyle);
                input.setTag(this);
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                input.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (value == null)
                            value = new Date();
                        // The parts are hour then minute; the final `false` asks for a 12-hour
                        // picker.
                        int[] valueParts = DateUtils.dateToTimeParts((Date)value);
                        TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                // Converts the picked time to minutes since midnight before
                                // building the `Date`: 14:30 gives 60 × 14 + 30 = 870.
                                value = DateUtils.dateFromMinuteTime(60 * hour + minute);

                                if (value != null && value.getClass().isAssignableFrom(Date.class))
                                {
                                    input.setText(DateUtils.formatTime((Date)value));
                                }
                                if (watcher != null) watcher.valueChanged(value);
                            }
                        }, valueParts[0], valueParts[1], false);
                        dialog.show();
                    }
                });

                if (value != null && value.getClass().isAssignableFrom(Date.class))
                {
                    input.setText(DateUtils.formatTime((Date)value));
                }

                Button clearInput = new Button(context);
                clearInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                clearInput.setText("X");
                clearInput.setTextColor(0xFF666666);
                clearInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        value = null;
                        input.setText(null);
                        if (watcher != null) watcher.valueChanged(value);
                    }
                });

                container.addView(input);
                container.addView(clearInput);
                return container;
            }
            else if (type == TYPE_SIGNATURE) {
                // Signature row: a tap anywhere on the container opens `SignatureDialog` through
                // the fragment manager; an "X" button clears the drawing.
                LinearLayout container = new LinearLayout(context);
                container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                container.setOrientation(LinearLayout.HORIZONTAL);

                final ImageView input = new ImageView(context);
                input.setTag(this);
                input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SignatureDialog dialog = new SignatureDialog();
                        dialog.setCallback(new SignatureDialog.Callback() {
                            @Override
                            public void completed(Bitmap bitmap, SignaturePath path) {
                                // A non-null bitmap means a drawing came back. The value becomes
                                // the path's JSON text and the watcher is notified. The preview is
                                // redrawn from `path` at 200 × 50 dp.
                                if (bitmap != null) {
                                    value = path.JSONObject().toString();
                                    if (watcher != null) watcher.valueChanged(value);
                                }
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(((String) value));
                                }
                                catch (Exception ex) { }
                                SignaturePath.fromJSONObject(jsonObject);

                                if (path != null) {
                                    input.setImageBitmap(path.getBitmap(GraphicsUtils.dpToPx(200.0f), GraphicsUtils.dpToPx(50.0f)));
                                }
                            }
                        });
                        dialog.show(fragmentManager, "SignatureDialog");
                    }
                });

                // Restores the preview from stored JSON text. Unparsable text leaves `jsonObject`
                // null, which is passed to `fromJSONObject`, and an image is set only when a path
                // results.
                if (value != null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject((String)value);
                    }
                    catch (Exception ex) { jsonObject = null; }
                    SignaturePath path = SignaturePath.fromJSONObject(jsonObject);
                    if (path != null) {
                        input.setImageBitmap(path.getBitmap(GraphicsUtils.dpToPx(200.0f), GraphicsUtils.dpToPx(50.0f)));
                    }
                }

                Button clearInput = new Button(context);
                clearInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                clearInput.setText("X");
                clearInput.setTextColor(0xFF666666);
                clearInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        value = null;
                        input.setImageBitmap(null);
                        if (watcher != null) watcher.valueChanged(value);
                    }
                });

                container.addView(input);
                container.addView(clearInput);
                return container;
            }
            // A type code that matches none of the branches yields no view.
            return null;
        }

        /**
         * One failure record; `validate` fills each with exactly one message for its field.
         */
        public static class Error {
            public Field field;
            public ArrayList<String> messages;

            public Error() {
                messages = new ArrayList<String>();
            }
        }

        /**
         * Base validator: always passes and reports the message given at construction, which is
         * null by default. Subclasses override `validate` and may override `getErrorMessage`.
         */
        public static class Validator {
            protected String error;

            public Validator() { }
            public Validator(String error) {
                this.error = error;
            }

            public String getErrorMessage(Field field) {
                return error;
            }

            public boolean validate(Field field) {
                return true;
            }
        }

        /**
         * Fails on null, on an empty `String` and on `Boolean` false. Anything else passes,
         * including 0.0 and a string holding a single space.
         */
        public static class RequiredValidator extends Validator {
            public RequiredValidator() { super(); }
            public RequiredValidator(String error) { super(error); }

            @Override
            public boolean validate(Field field) {
                if (field.value == null)
                    return false;

                if (field.value.getClass() == String.class && ((String)field.value).length() == 0)
                    return false;

                if (field.value.getClass() == Boolean.class) {
                    if (!(Boolean)field.value)
                        return false;
                }

                return true;
            }

            @Override
            public String getErrorMessage(Field field) {
                // A custom message wins; otherwise the field name is used, so a field named
                // "Email" reports "Email is required.".
                if (error != null)
                    return error;
                return field.name + " is required.";
            }
        }

        /**
         * Spinner option that pairs a shown label with a stored value and a row color. `toString`
         * returns the label, so `ArrayAdapter` displays it while the field stores `value`.
         */
        public static class MultiDisplayValue<Type> {
            public String display;
            public Type value;
            public int color;

            public MultiDisplayValue(String display, Type value) {
                this.value = value;
                this.display = display;
                // Rows default to opaque white.
                color = 0xFFFFFFFF;
            }

            public MultiDisplayValue(String display, Type value, int color) {
                this(display, value);
                this.color = color;
            }

            @Override
            public String toString() {
                return display;
            }
        }

        /**
         * `ArrayAdapter` that paints each row with its option's color and can replace the row text
         * through a `Stringifier`.
         */
        public static class SpinnerColorAdapter<Type> extends ArrayAdapter<Type> {
            private Stringifier<Type> mStringifier = null;

            public SpinnerColorAdapter(Context context, int resource, List<Type> objects) {
                super(context, resource, objects);
            }

            public SpinnerColorAdapter(Context context, int resource, List<Type> objects, Stringifier<Type> stringifier) {
                super(context, resource, objects);
                mStringifier = stringifier;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Type val = getItem(position);
                // Only `MultiDisplayValue` items set a background; other items keep whatever the
                // inflated or reused view has.
                if (val.getClass().isAssignableFrom(MultiDisplayValue.class))
                {
                    view.setBackgroundColor(((MultiDisplayValue)val).color);
                }
                // A `Stringifier` replaces the label text, so the row's root view must be a
                // `TextView`; any other layout raises `IllegalStateException`.
                if (mStringifier != null) {
                    TextView textView = null;
                    try {
                        textView = (TextView)view;
                    }
                    catch (ClassCastException e) {
                        Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                        throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
                    }
                    textView.setText(mStringifier.getString(val));
                }
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getView(position,convertView,parent);
            }

            public interface Stringifier<Type> {
                String getString(Type value);
            }
        }
    }
}
