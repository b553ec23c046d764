/*
 * Builds a one-list screen of grouped rows. The fragment owns a GroupedTableAdapter and wires up
 * the list, pull-to-refresh, a tappable side index and a loading spinner. It asks an injected
 * builder to fill the adapter once the view exists, and again on every rebuild. Rows are TableItem
 * subclasses: each one makes its own view holder from its own layout and binds it, and its type
 * key decides which recycled views it may reuse. Form rows derive from FieldTableItem; their
 * widgets report edits through a holder callback that stores the value and then tells the
 * adapter-installed watcher and the row's handler. Static helpers bucket objects by first letter
 * or by month, and the adapter turns those buckets into a header row followed by the bucket's
 * rows.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrovik.manager.service.Alert;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.smartimage.SmartImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class GroupedTableFragment extends BaseFragment implements BuildableFragment {
    private static final String TAG = "Torrovik::"+GroupedTableFragment.class.getSimpleName();

    /**
     * Supplied by the owner before the view is created. Its build() fills the adapter at the end
     * of onViewCreated and again on each rebuild, so without a builder the list shows only rows
     * added by other calls.
     */
    private BuildableFragment.Builder mBuilder;

    private GroupedTableAdapter mAdapter;
    private GroupedTableListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
    private ProgressBar mProgressBar;
    private LinearLayout mIndexLayout;
    /**
     * These flags keep values that were set before the view existed so they can be applied later:
     * separators in onStart, swipe enabling and loading visibility in onViewCreated. mShowIndex is
     * only stored and read back in the code shown here.
     */
    private boolean mSeparatorsEnabled = false;
    private boolean mSwipeRefreshEnabled = false;
    private boolean mShowIndex = false;
    private boolean mLoading = false;

    public void setBuilder(BuildableFragment.Builder builder) { mBuilder = builder; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before any view exists, so callers can add rows or
        // configure it between onCreate and onViewCreated. onViewCreated only attaches it to the
        // list.
        mAdapter = new GroupedTableAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold R.id.list as a GroupedTableListView, because onViewCreated and
        // onStart use it without a null check. The refresh layout, the index column and the
        // android.R.id.empty progress bar are optional and are null-checked.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    /**
     * The list's click listener calls this with the row at the tapped position. The row's
     * selected() forwards it to the row's handler, if it has one. A position with no row gives
     * null from getItem, which is ignored here, so overriding code should expect a null item.
     */
    public void onItemClicked(GroupedTableAdapter.TableItem item, View view, int position) {
        Log.d(TAG, "onItemClicked: "+item+" pos:"+position);
        if(item != null) item.selected();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressBar)view.findViewById(android.R.id.empty);

        if(mProgressBar != null) {
            // Applies a setLoading call that was made before the view existed, since setLoading
            // only stores the flag when there is no view.
            mProgressBar.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        }

        mListView = (GroupedTableListView)view.findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(getGroupedTableAdapter().getItem(position), view, position);
            }
        });
        mListView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);

        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The gesture goes through the overridable onRefresh, so the case with no
                    // registered listener still stops the spinner instead of leaving it running.
                    GroupedTableFragment.this.onRefresh();
                }
            });

            mSwipeRefreshLayout.setColorSchemeResources(R.color.TorrovikGreen,
                    R.color.TorrovikGreenDark,
                    R.color.TorrovikGreen,
                    R.color.TorrovikGreenDark);

            // Applies any setSwipeRefreshEnabled call made before this layout was found; later
            // calls update the layout directly.
            mSwipeRefreshLayout.setEnabled(mSwipeRefreshEnabled);
        }

        mIndexLayout = (LinearLayout)view.findViewById(R.id.list_index);
        if(mIndexLayout != null) {
            mIndexLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    float y = event.getY();

                    // Every touch event, moves included, jumps the list, so dragging a finger
                    // along the index scrolls through the sections. Returning true consumes the
                    // down event, so the rest of the gesture keeps arriving here.
                    jumpToSectionForIndexAtY(y);

                    return true;
                }
            });
        }

        // Building runs last, after the adapter is attached and the optional views are looked up,
        // so the builder can also call buildIndex, setLoading or endRefresh safely.
        if(mBuilder != null) mBuilder.build();
    }

    private void jumpToSectionForIndexAtY(float y) {
        // Every index label whose top edge lies above the touch point sets the selection in turn,
        // so the last such label wins. With labels whose tops are at 0, 40, 80 and 120 px, a touch
        // at y=95 ends on the label at 80 and selects the list position stored in its tag. A touch
        // above the first label's top selects nothing. The tags are the header positions written
        // by buildIndex.
        for(int i = 0; i < mIndexLayout.getChildCount(); i++) {
            View child = mIndexLayout.getChildAt(i);

            if(child.getTop() < y) {
                mListView.setSelection((Integer) child.getTag());
            }
        }
    }

    public ListView getTable() {
        return mListView;
    }

    public boolean getShowIndex() { return mShowIndex; }

    /**
     * Only records the flag. buildIndex is not called from here, so the index column changes only
     * when buildIndex runs.
     */
    public void setShowIndex(boolean showIndex) {
        mShowIndex = showIndex;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() { return mSwipeRefreshLayout; }

    public void setSwipeRefreshEnabled(Boolean swipeRefreshEnabled) {
        // The value is kept so that onViewCreated can apply it when the refresh layout does not
        // exist yet; once it exists, the change takes effect at once.
        mSwipeRefreshEnabled = swipeRefreshEnabled;

        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(mSwipeRefreshEnabled);
        }
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public Boolean isSwipeRefreshEnabled() {
        return mSwipeRefreshEnabled;
    }

    /**
     * With no listener the spinner is stopped at once, because nothing else would stop it. A
     * registered listener has to stop it itself, through endRefresh or setLoading(false).
     */
    public void onRefresh() {
        if(mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        }else{
            endRefresh();
        }
    }

    public void endRefresh() {
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Dividers are removed here rather than in onViewCreated, so setSeparatorsEnabled only
        // takes effect if it is called before the fragment starts.
        if(!mSeparatorsEnabled) {
            mListView.setDividerHeight(0);
            mListView.setDivider(null);
        }

        mListView.setDrawSelectorOnTop(true);
    }

    public void buildIndex() {
        // The index is built from the adapter's current rows, so call it after they are added.
        // Label heights come from the column's current height, which is 0 before the first layout;
        // weight 1 then shares the space out evenly anyway.
        if(mIndexLayout == null) return;

        mIndexLayout.removeAllViews();

        List<GroupedTableAdapter.TableItem> allItems = getGroupedTableAdapter().getAllItems();

        // One label is made per SectionItem, in display order, so the index lists the headers top
        // to bottom in the same order as the list.
        for(GroupedTableAdapter.TableItem item : allItems) {
            if (GroupedTableAdapter.SectionItem.class.isAssignableFrom(item.getClass())) {
                TextView indexText = new TextView(getActivity());
                indexText.setText(item.text);
                indexText.setGravity(Gravity.CENTER);
                indexText.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Caption);
                // The tag is the header's position in the full row list, which
                // jumpToSectionForIndexAtY passes to setSelection. indexOf uses equals, which
                // TableItem does not override, so it finds this exact header object.
                indexText.setTag(allItems.indexOf(item));
                // Each label's starting height is the column height divided by the total row
                // count, not by the header count. With 600 px and 30 rows each label starts at 20
                // px, and weight 1 then shares out the space left over.
                indexText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mIndexLayout.getHeight() / allItems.size(), 1));

                mIndexLayout.addView(indexText);
            }
        }

        // The column is hidden when there are no headers, which also covers an empty list.
        if(mIndexLayout.getChildCount() > 0) {
            mIndexLayout.setVisibility(View.VISIBLE);
        }else{
            mIndexLayout.setVisibility(View.GONE);
        }
    }

    public void setLoading(boolean loading) {
        mLoading = loading;

        // The flag is stored first so that a call made before onCreateView can be replayed by
        // onViewCreated. Without a view nothing else is touched.
        if(getView() == null) return;

        // INVISIBLE keeps the list's space in the layout, so the page does not jump when loading
        // ends.
        mListView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        if(loading) {
            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }else{
            // Finishing a load also stops any pull-to-refresh spinner, so a refresh listener can
            // end its work with setLoading(false) alone.
            endRefresh();

            if(mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    public boolean getLoading() {
        return mLoading;
    }

    public GroupedTableAdapter getGroupedTableAdapter() {
        return mAdapter;
    }

    public void setSeparatorsEnabled(boolean enabled) {
        mSeparatorsEnabled = enabled;
    }

    public Boolean getNotificationsEnabled() {
        return getGroupedTableAdapter().getNotificationsEnabled();
    }

    /**
     * While this is false, addItem and the no-argument removeAllItems skip notifyDataSetChanged.
     * Many changes can then be grouped behind one explicit notifyDataSetChanged, as rebuild does.
     */
    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        getGroupedTableAdapter().setNotificationsEnabled(notificationsEnabled);
    }

    public GroupedTableAdapter.TableItem addItem(GroupedTableAdapter.TableItem item) {
        return getGroupedTableAdapter().addItem(item);
    }

    public void addSectionHeaderItem(String item) {
        getGroupedTableAdapter().addItem(new GroupedTableAdapter.SectionItem(item));
    }

    public GroupedTableAdapter.FieldTableItem getFieldItemForIdentifier(String identifier) {
        return getGroupedTableAdapter().getFieldItemForIdentifier(identifier);
    }

    public <T extends GroupedTableAdapter.FieldTableItem> T getFieldItemForIdentifier(String identifier, Class<T> type) {
        // The cast is unchecked. A field of a different type is returned as it is and only fails
        // with ClassCastException where the caller assigns or uses it. An unknown identifier gives
        // null.
        return (T)getGroupedTableAdapter().getFieldItemForIdentifier(identifier);
    }

    public void notifyDataSetChanged() {
        getGroupedTableAdapter().notifyDataSetChanged();
    }

    public void addKeyedObjects(HashMap keyedObjects, GroupedTableAdapter.KeyedObjectCallbacks callback, GroupedTableAdapter.TableItemHandler handler) {
        getGroupedTableAdapter().addKeyedObjects(keyedObjects, callback, handler);
    }

    public void addMonthDatedKeyedObjects(HashMap monthDatedKeyedObjects, GroupedTableAdapter.KeyedObjectCallbacks callback, GroupedTableAdapter.TableItemHandler handler) {
        getGroupedTableAdapter().addMonthDatedKeyedObjects(monthDatedKeyedObjects, callback, handler);
    }

    public List<GroupedTableAdapter.TableItem> getAllItems() {
        return getGroupedTableAdapter().getAllItems();
    }

    public void removeAllItems() {
        // The adapter call notifies only when notifications are enabled; the explicit notify after
        // it runs in either case, so removeAllItems always refreshes the list.
        getGroupedTableAdapter().removeAllItems();
        getGroupedTableAdapter().notifyDataSetChanged();
    }

    @Override
    public void rebuild() {
        if(mBuilder != null) {
            // Notifications are turned off while clearing and rebuilding, so the list is told once
            // at the end instead of once for every row added. Without a builder the current rows
            // stay as they are.
            setNotificationsEnabled(false);
            removeAllItems();
            mBuilder.build();
            setNotificationsEnabled(true);
            notifyDataSetChanged();
        }
    }

    /**
     * A nested builder contract of the same shape. The fragment itself stores and calls a
     * BuildableFragment.Builder, not this type.
     */
    public interface Builder {
        void build();
    }

    /**
     * Holds the rows in display order and serves them to a ListView. View types are keyed by each
     * row's typeGuid in the order they are first seen, and a recycled view is reused only for a
     * row with the same guid. It also keeps per-field validators and watchers, a set of checked
     * positions, and the errors from the last validate call.
     */
    public static class GroupedTableAdapter extends BaseAdapter {
        private static final String TAG = "Torrovik::"+GroupedTableAdapter.class.getSimpleName();

        /**
         * Picks the default text and separator colours used during binding. With any value other
         * than these two, binding sets no default colour, and a recycled view keeps the colours it
         * already had.
         */
        public static final int BACKGROUND_LIGHT = 0;
        public static final int BACKGROUND_DARK = 1;

        public int background = 0;

        private Boolean mNotificationsEnabled = true;

        /**
         * mItemTypes gives each distinct typeGuid its view-type number, which is its list index.
         * mItemTypeInfos holds the same keys by guid, and its size is the reported view-type
         * count. The two are filled and cleared together.
         */
        private ArrayList<TableItem> mItems = new ArrayList<>();
        private ArrayList<String> mItemTypes = new ArrayList<>();
        private HashMap<String, TypeInfo> mItemTypeInfos = new HashMap<>();

        /**
         * These are positions, not rows, so they stay where they are when rows are added, removed
         * or cleared.
         */
        private ArrayList<Integer> mCheckedPositions = new ArrayList<>();

        /**
         * Keyed by the field object itself. FieldTableItem does not override equals or hashCode,
         * so lookups match by identity and two fields with the same identifier keep separate
         * entries.
         */
        private HashMap<FieldTableItem, ArrayList<Validator>> mValidators = new HashMap<>();
        private HashMap<FieldTableItem, ArrayList<Watcher>> mWatchers = new HashMap<>();
        private ArrayList<Error> mErrors = new ArrayList<>();

        public Boolean getNotificationsEnabled() { return mNotificationsEnabled; }
        public void setNotificationsEnabled(Boolean notificationsEnabled) { mNotificationsEnabled = notificationsEnabled; }

        public void setItemChecked(Integer position, boolean checked) {
            // position is a boxed Integer, so contains and remove use List.remove(Object) and
            // remove that value rather than the element at that index. Setting a state the
            // position already has does nothing, so the list never holds duplicates.
            if(mCheckedPositions.contains(position) && !checked) mCheckedPositions.remove(position);
            if(!mCheckedPositions.contains(position) && checked) mCheckedPositions.add(position);
        }

        public void clearCheckedItems() {
            mCheckedPositions.clear();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the index of the row's guid in mItemTypes. addItem registered that guid, so
            // the index always lies below getViewTypeCount.
            return mItemTypes.indexOf(mItems.get(position).typeGuid());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TableItem item = getItem(position);
            TypeInfo typeInfo = mItemTypeInfos.get(item.typeGuid());

            TableItem.ViewHolder holder;

            // A recycled view is reused only when its holder's guid equals this row's guid;
            // otherwise a new holder is made. Field rows never recycle, so their guids are unique
            // and a field only ever reuses a view that was created for it.
            if(convertView == null || !((TableItem.ViewHolder)convertView.getTag()).typeGuid().equals(item.typeGuid())) {
                holder = item.createViewHolder(this, parent);
                // didCreateViewHolder runs before the first bind, so a row can attach widget
                // listeners once per view instead of on every bind.
                item.didCreateViewHolder(holder);
                if(holder != null) {
                    convertView = holder.itemView;
                    convertView.setTag(holder);
                }
            } else {
                holder = (TableItem.ViewHolder)convertView.getTag();
            }

            // Binding runs for new and reused views alike, so each bindViewHolder has to reset
            // everything it shows.
            item.bindViewHolder(holder, this);

            // Item views that expose setChecked reflect the checked state
            try {
                Method checkedMethod = holder.itemView.getClass().getMethod("setChecked", boolean.class);
                // A row counts as checked if its position was marked with setItemChecked or if its
                // own checked flag is set.
                Boolean checked = mCheckedPositions.contains(position) || item.checked;
                checkedMethod.invoke(holder.itemView, checked);
            } catch (Exception ex) { }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from each row's random stableId, which stays fixed for the row's lifetime.
            // The list can therefore keep selection and check state tied to the same row across
            // data changes.
            return true;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs at least one view type, so an adapter with no rows still reports 1.
            return mItemTypeInfos.size() > 0 ? mItemTypeInfos.size() : 1;
        }

        public <V extends TableItem>V addItem(V item) {
            // The type is registered before the row is stored and takes the next index. A first
            // Default TableItem gets type 0, a SectionItem added after it gets 1, and a later
            // Default TableItem with the same guid reuses 0.
            String guid = item.typeGuid();

            if(!mItemTypes.contains(guid)) {
                mItemTypes.add(guid);
                mItemTypeInfos.put(guid, new TypeInfo(mItemTypes.size()-1, guid, item.getClass(), item.instantiationParams()));
            }

            mItems.add(item);

            if(mNotificationsEnabled) {
                notifyDataSetChanged();
            }

            if(GroupedTableAdapter.FieldTableItem.class.isAssignableFrom(item.getClass())) {
                final FieldTableItem fieldTableItem = (FieldTableItem)item;

                // Every field row gets a watcher that hands its changes to the watchers registered
                // for it with addWatcher. Any watcher set on the row before it was added is
                // replaced.
                fieldTableItem.watcher = new Watcher() {
                    @Override
                    public void valueChanged(Object newValue) {
                        fieldValueChanged(fieldTableItem, newValue);
                    }
                };
            }

            return item;
        }

        public List<TableItem> getAllItems() {
            // Returns the live list, not a copy, so callers see later additions and a later
            // removeAllItems.
            return mItems;
        }

        public void removeAllItems() {
            removeAllItems(mNotificationsEnabled);
        }

        public void removeAllItems(Boolean notify) {
            // Clears the rows and the type registrations only. Validators, watchers, checked
            // positions and errors stay, keyed by the old field objects or positions.
            mItems.clear();
            mItemTypes.clear();
            mItemTypeInfos.clear();

            if(notify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public TableItem getItem(int position) {
            // A position with no row returns null instead of throwing; getItemId and onItemClicked
            // both handle that null.
            if(position >= 0 && mItems.size() > position) {
                return mItems.get(position);
            }

            return null;
        }

        public FieldTableItem getFieldItemForIdentifier(String identifier) {
            // Scans in display order and returns the first field row with a matching identifier,
            // so when identifiers repeat the later rows cannot be found this way.
            for(final TableItem item : mItems) {
                if(GroupedTableAdapter.FieldTableItem.class.isAssignableFrom(item.getClass())) {
                    final FieldTableItem fieldTableItem = (FieldTableItem)item;

                    if(fieldTableItem.identifier.equals(identifier)) {
                        return fieldTableItem;
                    }
                }
            }

            return null;
        }

        public <T extends FieldTableItem>T getFieldItemForIdentifier(String identifier, Class<T> type) {
            return (T)getFieldItemForIdentifier(identifier);
        }

        @Override
        public long getItemId(int position) {
            TableItem item = getItem(position);

            // The position is used as the id only when no row exists there.
            if(item != null) return item.stableId;

            return position;
        }

        protected void fieldValueChanged(FieldTableItem item, Object newValue) {
            // Reached through the watcher that addItem installs on each field. Only watchers
            // registered with addWatcher for this exact field object are told, in the order they
            // were added.
            ArrayList<Watcher> watchers = mWatchers.get(item);

            if(watchers != null) {
                for(Watcher watcher : watchers) {
                    watcher.valueChanged(newValue);
                }
            }
        }

        /**
         * Validators for a field run in the order they were added, and each one can add its own
         * error.
         */
        public void addValidator(FieldTableItem item, Validator validator) {
            ArrayList<Validator> itemValidators = mValidators.get(item);

            if(itemValidators == null) {
                itemValidators = new ArrayList<>();
                mValidators.put(item, itemValidators);
            }

            itemValidators.add(validator);
        }

        public void addWatcher(FieldTableItem item, Watcher watcher) {
            ArrayList<Watcher> watchers = mWatchers.get(item);

            if(watchers == null) {
                watchers = new ArrayList<>();
                mWatchers.put(item, watchers);
            }

            watchers.add(watcher);
        }

        public void addError(Error error) {
            mErrors.add(error);
        }

        public Boolean validate() {
            Boolean valid = true;

            // Errors from an earlier run are dropped first, so mErrors describes only this call.
            mErrors.clear();

            // Every failing validator adds its own Error holding one message and passes that
            // message to the field's setError. With two failing validators on one field, two
            // Errors are recorded and the field shows the second message. Fields without
            // validators always pass.
            for(TableItem item : mItems) {
                if(GroupedTableAdapter.FieldTableItem.class.isAssignableFrom(item.getClass())) {
                    FieldTableItem fieldTableItem = (FieldTableItem)item;
                    ArrayList<Validator> itemValidators = mValidators.get(fieldTableItem);

                    if(itemValidators != null) {
                        for(Validator validator : itemValidators) {
                            Boolean create = false;
                            Error error = new Error();

                            error.field = fieldTableItem;

                            // getErrorMessage is called twice for each failure, once for the
                            // recorded Error and once for the field, so it should give the same
                            // text both times.
                            if(!validator.validate(fieldTableItem)) {
                                create = true;
                                valid = false;
                                error.messages.add(validator.getErrorMessage(fieldTableItem));

                                fieldTableItem.setError(validator.getErrorMessage(fieldTableItem));

                            }

                            if(create) {
                                addError(error);
                            }
                        }
                    }
                }
            }

            return valid;
        }

        public void showValidationErrorDialog(Context context) {
            // Joins every message of every recorded Error into one dialog, each followed by a
            // newline. It shows whatever the last validate call left, so validate has to run
            // first.
            String errorMessage = "";

            for(Error error : mErrors) {
                for(String message : error.messages) {
                    errorMessage += message + "\n";
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            // The dialog cannot be cancelled, so only the OK button, whose handler adds nothing to
            // the default dismissal, closes it.
            builder.setTitle("Error")
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog dialog = builder.create();

            dialog.show();
        }

        public void addKeyedObjects(HashMap keyedObjects, KeyedObjectCallbacks callback, TableItemHandler handler) {
            // Keys must be Strings, as keyedArrayWithObjects produces them, and each value must be
            // an ArrayList. Sorting uses natural String order, so "#" comes before the letters
            // because its character code is lower: keys B, # and A give the sections #, A, B.
            Object[] keyedKeys = keyedObjects.keySet().toArray();

            Arrays.sort(keyedKeys);

            for (Object sectionIndexKey : Arrays.asList(keyedKeys)) {
                String sectionKey = (String) sectionIndexKey;

                // Each header is added before its rows are built, so it stays even if every row in
                // the section fails to build.
                addItem(new GroupedTableAdapter.SectionItem(sectionKey));

                for (Object keyedObject : (ArrayList) keyedObjects.get(sectionIndexKey)) {
                    GroupedTableAdapter.TableItem item = null;

                    // A row whose callback throws is logged and skipped, and a null result is
                    // skipped too, so the section keeps its other rows.
                    try {
                        item = callback.getTableItem(keyedObject, handler);
                    } catch (Exception ex) {
                        Log.w(TAG, "getTableItem failed", ex);
                    }

                    if (item != null) addItem(item);

                }
            }
        }

        public void addMonthDatedKeyedObjects(HashMap monthDatedKeyedObjects, KeyedObjectCallbacks callback, TableItemHandler handler) {
            Object[] datedKeys = monthDatedKeyedObjects.keySet().toArray();

            // Keys must be Dates, as monthDatedArrayWithObjects produces them. Reverse order puts
            // the newest month first.
            Arrays.sort(datedKeys, Collections.reverseOrder());

            // Headers show the full month name, a comma and the four-digit year, formatted in the
            // device's default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM, yyyy");

            for (Object dateObject : Arrays.asList(datedKeys)) {
                Date sectionKey = (Date) dateObject;

                addItem(new GroupedTableAdapter.SectionItem(formatter.format(sectionKey)));

                // The month's list is reversed in place, inside the caller's map, so rows appear
                // in the opposite of their stored order. Calling again with the same map reverses
                // them back.
                Collections.reverse((ArrayList) monthDatedKeyedObjects.get(sectionKey));

                for (Object keyedObject : (ArrayList) monthDatedKeyedObjects.get(sectionKey)) {
                    GroupedTableAdapter.TableItem item = null;

                    try {
                        item = callback.getTableItem(keyedObject, handler);
                    } catch (Exception ex) {
                        Log.w(TAG, "getTableItem failed", ex);
                    }

                    if (item != null) addItem(item);
                }
            }
        }

        /**
         * The type parameter is the element type of the map's lists. The adapter calls it through
         * raw types, so an object of the wrong type fails with ClassCastException inside the try,
         * is logged and is skipped.
         */
        public interface KeyedObjectCallbacks<T> {
            TableItem getTableItem(T keyedObject, GroupedTableAdapter.TableItemHandler handler);
        }

        /**
         * Groups objects by the first character of a String field read through reflection, so
         * keyField must be accessible. For example "alice" goes under A, "3M" goes under # because
         * a digit parses as a number, and "" goes under # unless skipEmptyValues drops it. An
         * object whose field is null or cannot be read throws inside the try and is left out
         * without a message.
         */
        public static <Type> HashMap<String, ArrayList<Type>> keyedArrayWithObjects(ArrayList<Type> objects, Field keyField, boolean skipEmptyValues) {
            HashMap<String, ArrayList<Type>> keyedObjects = new HashMap<>();

            for (Type object : objects) {
                try {
                    String rawKey = (String) keyField.get(object);

                    if (skipEmptyValues && rawKey.length() == 0) continue;

                    String key = rawKey.length() > 0 ? rawKey.substring(0, 1) : "#";

                    if (GroupedTableAdapter.isNumeric(key)) {
                        key = "#";
                    }

                    // Upper-casing puts "a" and "A" into one section.
                    key = key.toUpperCase();

                    if (!keyedObjects.containsKey(key)) {
                        keyedObjects.put(key, new ArrayList<Type>());
                    }

                    keyedObjects.get(key).add(object);
                } catch (Exception ex) {
                }
            }

            return keyedObjects;
        }

        /**
         * Moves every date to the first day of its GMT month at 01:01:01.001, so all dates in one
         * month give equal keys: the 3rd and the 28th of the same month both map to one Date.
         * Objects whose field is null or cannot be read are left out.
         */
        public static <Type> HashMap<Date, ArrayList<Type>> monthDatedArrayWithObjects(ArrayList<Type> objects, Field keyField) {
            HashMap<Date, ArrayList<Type>> datedObjects = new HashMap<>();

            for (Type object : objects) {
                try {
                    Date rawKey = (Date) keyField.get(object);

                    // A fresh GMT calendar for each object keeps month boundaries the same
                    // whatever the device's time zone.
                    Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
                    calendar.setTime(rawKey);

                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 1);
                    calendar.set(Calendar.MINUTE, 1);
                    calendar.set(Calendar.SECOND, 1);
                    calendar.set(Calendar.MILLISECOND, 1);

                    Date key = calendar.getTime();

                    if (!datedObjects.containsKey(key)) {
                        datedObjects.put(key, new ArrayList<Type>());
                    }

                    datedObjects.get(key).add(object);
                } catch (Exception ex) {
                }
            }

            return datedObjects;
        }

        /**
         * Uses Double.parseDouble, so among the single characters passed in here only digits count
         * as numeric.
         */
        private static boolean isNumeric(String str) {
            try {
                double d = Double.parseDouble(str);
            } catch (NumberFormatException nfe) {
                return false;
            }
            return true;
        }

        /**
         * Receives taps on rows. FieldItemHandler extends it with value-change reports.
         */
        public static abstract class TableItemHandler {
            public abstract void onSelected(TableItem item);
        }

        /**
         * Base row holding text, colour resource ids, labels, a check flag and a tap handler. The
         * type parameter is the holder type its subclass binds. Each instance draws a random id
         * when constructed; it is used for getItemId and, for rows that do not recycle, for the
         * type key.
         */
        public static class TableItem<T> {
            public static enum Style {
                Default,
                Value1,
                Value2,
                Subtitle;
            }

            static private SecureRandom random = new SecureRandom();

            public String imageUrl;
            public Drawable drawable;

            public String text;
            public String detailText;
            public String rightText;

            /**
             * These are colour resource ids resolved through GraphicsUtils.getColor, not colour
             * values. 0 means the adapter background decides the colour.
             */
            public int textColor;
            public int detailTextColor;

            /**
             * Shows the row's check mark during binding and, through the adapter, also drives
             * setChecked on item views that have that method.
             */
            public Boolean checked = false;
            /**
             * Turned into views again on every bind, so labels added later show at the next bind.
             */
            public ArrayList<Label> labels = new ArrayList<>();

            private long stableId;

            /**
             * The holder most recently created or bound for this row. For recycling rows that view
             * may since have been bound to another row of the same type.
             */
            public T mViewHolder;

            public ViewHolder getViewHolder() { return (ViewHolder) mViewHolder; }

            public Style style;

            public TableItemHandler handler;
            /**
             * Free slot. The domain rows store their source object here.
             */
            public Object userInfo;

            public TableItem(Style style, String text, String detailText, String imageUrl, Object userInfo, TableItemHandler handler) {
                this.text = text;
                this.detailText = detailText;

                textColor = 0;
                detailTextColor = 0;

                this.style = style;
                this.handler = handler;
                this.imageUrl = imageUrl;
                this.userInfo = userInfo;

                // 130 random bits: their base-32 string becomes the uuid used in the type key of
                // rows that do not recycle, and their low 64 bits become stableId. Two rows are
                // very unlikely to share either value.
                BigInteger id = new BigInteger(130, random);
                uuid = id.toString(32);
                stableId = id.longValue();
            }

            public Class getViewHolderClass() {
                try {
                    // Reads the first actual type argument of the direct superclass, such as
                    // SaleItem.ViewHolder for SaleItem. When that superclass is not parameterized
                    // the cast throws and the base ViewHolder class is returned.
                    return (Class)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                } catch(Exception ex) {
                    return ViewHolder.class;
                }
            }

            public TableItem(Style style, String text) {
                // Java resolves this null to the String imageUrl overload, the more specific of
                // the two five-argument constructors.
                this(style, text, null, null, null);
            }

            public TableItem(Style style, String text, String detailText) {
                this(style, text, detailText, null, null);
            }

            public TableItem(Style style, String text, TableItemHandler handler) {
                this(style, text, null, null, handler);
            }

            public TableItem(Style style, String text, String detailText, TableItemHandler handler) {
                this(style, text, detailText, null, handler);
            }

            public TableItem(Style style, String text, String detailText, Object userInfo, TableItemHandler handler) {
                this(style, text, detailText, null, userInfo, handler);
            }

            public TableItem(Style style, String text, String detailText, String imageUrl, TableItemHandler handler) {
                this(style, text, detailText, imageUrl, null, handler);
            }

            public void addLabel(Label label) {
                labels.add(label);
            }

            public void addLabel(String title) {
                addLabel(title, 0);
            }

            public void addLabel(String title, int color) {
                // Colour 0 as an ARGB value is fully transparent, so such a label has no visible
                // background. It also has no click handler.
                addLabel(title, color, null);
            }

            public void addLabel(String title, int color, Runnable handler) {
                addLabel(new Label(title, color, handler));
            }

            private String uuid;

            // Non-recycling items get a unique type per instance
            public String typeGuid() {
                Map<String, Object> instantiationParams = instantiationParams();

                // Two rows share a type key only when they are the same class, their instantiation
                // parameters have equal hash codes, and both recycle. A Default and a Subtitle
                // TableItem therefore get different types. A row that does not recycle appends its
                // uuid, so its key is unique.
                return getClass().toString() + (instantiationParams != null ? instantiationParams.hashCode() : "") + (shouldRecycle() ? "" : uuid);
            }

            public Map<String, Object> instantiationParams() {
                // Only the style is recorded, because it alone picks the layout in
                // createViewHolder.
                HashMap<String, Object> params = new HashMap<String, Object>();

                params.put("style", style);

                return params;
            }

            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                Map<String, Object> instantiationParams = instantiationParams();

                TableItem.Style style = (TableItem.Style)instantiationParams.get("style");

                // A missing style falls back to Default.
                if (style == null) style = TableItem.Style.Default;

                int listItemLayoutId = R.layout.list_item_default;

                switch (style) {
                    case Default:
                        listItemLayoutId = R.layout.list_item_default;
                        break;
                    case Value1:
                        listItemLayoutId = R.layout.list_item_value_1;
                        break;
                    case Value2:
                        listItemLayoutId = R.layout.list_item_value_2;
                        break;
                    case Subtitle:
                        listItemLayoutId = R.layout.list_item_subtitle;
                        break;
                    default:
                        listItemLayoutId = R.layout.list_item_default;
                        break;
                }

                View view = LayoutInflater.from(parent.getContext()).inflate(listItemLayoutId, parent, false);

                // The holder keeps the type key so getView can tell whether a recycled view fits
                // another row.
                return new ViewHolder(view, typeGuid());
            }

            public void didCreateViewHolder(T viewHolder) {
                mViewHolder = viewHolder;
            }

            public Boolean shouldRecycle() {
                // Plain rows share views with other rows of the same class and style.
                return true;
            }

            public void bindViewHolder(T viewHolder, GroupedTableAdapter adapter) {
                // Resets every view it manages on each call, because the holder may have been
                // bound to another row before: hidden views are shown again, colours are set
                // again, and labels are cleared before being added.
                mViewHolder = viewHolder;
                ViewHolder holder = (ViewHolder) viewHolder;

                if(holder.textView != null) {
                    // Both null and empty text hide the view, so its space collapses.
                    if (text != null && text.length() > 0) {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setText(text);
                    } else {
                        holder.textView.setVisibility(View.GONE);
                    }

                    // textColor is a resource id. With 0 the colour follows the adapter
                    // background: BACKGROUND_LIGHT gives primary text, BACKGROUND_DARK gives
                    // white.
                    if (textColor > 0) {
                        holder.textView.setTextColor(GraphicsUtils.getColor(textColor));
                    } else if (adapter.background == GroupedTableAdapter.BACKGROUND_LIGHT) {
                        holder.textView.setTextColor(GraphicsUtils.getColor(R.color.abc_primary_text_material_light));
                    } else if (adapter.background == GroupedTableAdapter.BACKGROUND_DARK) {
                        holder.textView.setTextColor(GraphicsUtils.getColor(R.color.white));
                    }
                }

                if(holder.detailTextView != null) {
                    if (detailText != null && detailText.length() > 0) {
                        holder.detailTextView.setVisibility(View.VISIBLE);
                        holder.detailTextView.setText(detailText);
                    } else {
                        holder.detailTextView.setVisibility(View.GONE);
                    }

                    if (detailTextColor > 0) {
                        holder.detailTextView.setTextColor(GraphicsUtils.getColor(detailTextColor));
                    } else if (adapter.background == GroupedTableAdapter.BACKGROUND_LIGHT) {
                        holder.detailTextView.setTextColor(GraphicsUtils.getColor(R.color.abc_primary_text_material_light));
                    } else if (adapter.background == GroupedTableAdapter.BACKGROUND_DARK) {
                        holder.detailTextView.setTextColor(GraphicsUtils.getColor(R.color.white));
                    }
                }

                if(holder.rightTextView != null) {
                    if (rightText != null && rightText.length() > 0) {
                        holder.rightTextView.setVisibility(View.VISIBLE);
                        holder.rightTextView.setText(rightText);
                    } else {
                        holder.rightTextView.setVisibility(View.GONE);
                    }

                    // The right-hand text has no per-row colour and always follows the adapter
                    // background.
                    if (adapter.background == GroupedTableAdapter.BACKGROUND_LIGHT) {
                        holder.rightTextView.setTextColor(GraphicsUtils.getColor(R.color.abc_primary_text_material_light));
                    } else if (adapter.background == GroupedTableAdapter.BACKGROUND_DARK) {
                        holder.rightTextView.setTextColor(GraphicsUtils.getColor(R.color.white));
                    }
                }

                LinearLayout labelsView = (LinearLayout) holder.itemView.findViewById(R.id.label_container);
                if (labelsView != null) {
                    // Old labels are removed first; otherwise a recycled view would keep the
                    // previous row's labels.
                    labelsView.removeAllViews();

                    if (labels.size() > 0) {
                        labelsView.setVisibility(View.VISIBLE);

                        for (Label label : labels) {
                            labelsView.addView(label.getView(labelsView.getContext()));
                        }
                    } else {
                        labelsView.setVisibility(View.GONE);
                    }
                }

                View checkButton = holder.itemView.findViewById(R.id.checked);

                // Layouts without R.id.checked simply show no check mark.
                if (checkButton != null)
                    checkButton.setVisibility(checked ? View.VISIBLE : View.GONE);
            }

            public void selected() {
                // Rows without a handler ignore taps.
                if (handler != null) handler.onSelected(this);
            }

            /**
             * A small coloured tag shown in the row's label container. color is a colour value
             * passed straight to setBackgroundColor, not a resource id.
             */
            public static class Label {
                public String title;

                public int color;
                public Runnable handler;

                public Label(String title, int color, Runnable handler) {
                    this.title = title;
                    this.color = color;
                    this.handler = handler;
                }

                public View getView(Context context) {
                    TextView label = new TextView(context);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 2 dp of margin around each label and 3 dp of padding inside it, converted to
                    // pixels for the device.
                    int pad = GraphicsUtils.dpToPx(2);
                    int innerPad = GraphicsUtils.dpToPx(3);

                    lp.setMargins(pad, pad, pad, pad);

                    label.setLayoutParams(lp);
                    label.setBackgroundColor(color);
                    label.setPadding(innerPad, innerPad, innerPad, innerPad);
                    label.setTextAppearance(context, R.style.TextAppearance_AppCompat_Caption);
                    label.setTextColor(GraphicsUtils.getColor(R.color.white));

                    label.setText(title);

                    label.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (handler != null) handler.run();
                        }
                    });

                    return label;
                }
            }

            /**
             * Extends RecyclerView.ViewHolder to use its itemView field; for the ListView it is
             * stored as the view's tag. The text views are looked up once and are null when a
             * layout lacks them, which binding checks for.
             */
            public static class ViewHolder extends RecyclerView.ViewHolder {
                private String typeGuid;

                public String typeGuid() {
                    return typeGuid;
                }

                public TextView textView;
                public TextView detailTextView;
                public TextView rightTextView;

                public ViewHolder(View view, String typeGuid) {
                    super(view);

                    textView = (TextView) view.findViewById(R.id.text);
                    detailTextView = (TextView) view.findViewById(R.id.detailText);
                    rightTextView = (TextView) view.findViewById(R.id.rightText);

                    this.typeGuid = typeGuid;
                }
            }
        }

        /**
         * Record of a registered view type: its index in mItemTypes, its key, the row class and
         * the parameters that produced the key.
         */
        public static class TypeInfo {
            public int type;
            public String guid;
            public Class itemClass;
            public Map<String, Object> params;

            public TypeInfo(int type, String guid, Class itemClass, Map<String, Object> params) {
                this.type = type;
                this.guid = guid;
                this.itemClass = itemClass;
                this.params = params;
            }
        }

        /**
         * Order row with its own layout. Its text stays null, so the base text views are hidden
         * and the customer, date and price views carry the content.
         */
        public static class SaleItem extends TableItem<SaleItem.ViewHolder> {
            private Order mOrder;

            public SaleItem(Order order, TableItemHandler handler) {
                super(TableItem.Style.Default, null, null, handler);

                this.userInfo = order;
                mOrder = order;

                // An open order that is already paid gets both labels, Open and then Paid.
                if (!order.closed) {
                    addLabel("Open", GraphicsUtils.getColor(R.color.bootstrapWarning));
                }

                if (order.isPaid) {
                    addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
                }
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sale, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // Price colour in order of priority: closed orders are black whether paid or not,
                // then paid, then unpaid. An open paid order's price therefore uses the paid
                // colour.
                if (mOrder.closed) {
                    holder.priceView.setTextColor(Color.BLACK);
                } else if (mOrder.isPaid) {
                    holder.priceView.setTextColor(GraphicsUtils.getColor(R.color.paid));
                } else {
                    holder.priceView.setTextColor(GraphicsUtils.getColor(R.color.unpaid));
                }

                holder.customerView.setText(mOrder.customer.displayName);
                holder.dateView.setText(mOrder.dateLabel);
                holder.priceView.setText(mOrder.priceLabel);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public TextView customerView;
                public TextView dateView;
                public TextView priceView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    customerView = (TextView) view.findViewById(R.id.customer);
                    dateView = (TextView) view.findViewById(R.id.date);
                    priceView = (TextView) view.findViewById(R.id.price);
                }
            }
        }

        public static class GiftCardItem extends TableItem<TableItem.ViewHolder> {
            private GiftCard mGiftCard;

            public GiftCardItem(GiftCard giftCard, TableItemHandler handler) {
                // A card with no customer gets an empty subtitle, which the base binding hides.
                super(TableItem.Style.Subtitle, giftCard.displayNumber(), giftCard.customer != null ? giftCard.customer.displayName : "", handler);

                this.rightText = giftCard.balanceLabel;

                mGiftCard = giftCard;

                this.userInfo = mGiftCard;

                // Paid and Expired are checked separately, so a paid card that is no longer valid
                // shows both.
                if (mGiftCard.isPaid) addLabel("Paid", GraphicsUtils.getColor(R.color.bootstrapSuccess));
                if (!mGiftCard.isValid)
                    addLabel("Expired", GraphicsUtils.getColor(R.color.bootstrapDanger));
            }
        }

        public static class CustomerPassItem extends TableItem<TableItem.ViewHolder> {
            private CustomerPass mCustomerPass;

            public CustomerPassItem(CustomerPass customerPass, TableItemHandler handler) {
                // Value1 style shows the pass name and its info label in the Value1 layout.
                super(TableItem.Style.Value1, customerPass.pass.name, customerPass.infoLabel, handler);

                mCustomerPass = customerPass;
                this.userInfo = mCustomerPass;

                if (mCustomerPass.isPaid) addLabel("Paid", GraphicsUtils.getColor(R.color.bootstrapSuccess));
                if (!mCustomerPass.isValid)
                    addLabel("Expired", GraphicsUtils.getColor(R.color.bootstrapDanger));
            }
        }

        public static class ReservationItem extends TableItem<ReservationItem.ViewHolder> {
            private Reservation mReservation;

            public ReservationItem(Reservation reservation, TableItemHandler handler) {
                super(Style.Default, null, null, handler);

                mReservation = reservation;

                this.userInfo = mReservation;

                // When a reservation customer is attached, its payment, attendance and status
                // decide the labels; otherwise the reservation's own fields do. Only the customer
                // branch null-checks checkedIn and noShow before unboxing them.
                if (reservation.reservationCustomer != null) {
                    if (reservation.reservationCustomer.isPaid)
                        addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
                    if (reservation.reservationCustomer.checkedIn != null && reservation.reservationCustomer.checkedIn)
                        addLabel("Checked-in", GraphicsUtils.getColor(R.color.reservation_checked_in));
                    if (reservation.reservationCustomer.noShow != null && reservation.reservationCustomer.noShow)
                        addLabel("No-show", GraphicsUtils.getColor(R.color.reservation_no_show));

                    // Status 0 adds Unconfirmed and 2 adds Cancelled. Status 1 adds the status
                    // type's short name in its colour, plus Confirmed when the customer confirmed.
                    // Any other value adds no status label.
                    if (reservation.reservationCustomer.status.intValue() == 0) {
                        addLabel("Unconfirmed", GraphicsUtils.getColor(R.color.reservation_status_unconfirmed));
                    } else if (reservation.reservationCustomer.status.intValue() == 2) {
                        addLabel("Cancelled", GraphicsUtils.getColor(R.color.reservation_status_cancelled));
                    } else if (reservation.reservationCustomer.status.intValue() == 1) {
                        // The stored hex colour gets a leading # because Color.parseColor expects
                        // one.
                        if (reservation.reservationCustomer.statusType != null)
                            addLabel(reservation.reservationCustomer.statusType.shortName, Color.parseColor("#" + reservation.reservationCustomer.statusType.hexColour));
                        if (reservation.reservationCustomer.customerConfirmed)
                            addLabel("Confirmed", GraphicsUtils.getColor(R.color.reservation_status_confirmed));
                    }
                } else {
                    if (reservation.isPaid) addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
                    if (reservation.checkedIn)
                        addLabel("Checked-in", GraphicsUtils.getColor(R.color.reservation_checked_in));
                    if (reservation.noShow)
                        addLabel("No-show", GraphicsUtils.getColor(R.color.reservation_no_show));

                    if (reservation.status.intValue() == 0)
                        addLabel("Unconfirmed", GraphicsUtils.getColor(R.color.reservation_status_unconfirmed));
                    else if (reservation.status.intValue() == 2)
                        addLabel("Cancelled", GraphicsUtils.getColor(R.color.reservation_status_cancelled));
                    else if (reservation.status.intValue() == 1) {
                        if (reservation.statusType != null)
                            addLabel(reservation.statusType.shortName, Color.parseColor("#" + reservation.statusType.hexColour));
                        if (reservation.customerConfirmed)
                            addLabel("Confirmed", GraphicsUtils.getColor(R.color.reservation_status_confirmed));
                    }
                }
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reservation, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                holder.reservationCustomerView.setText(mReservation.servicesLabel);
                holder.reservationDateView.setText(mReservation.dateLabel);

                // The price comes from the reservation customer when one is attached, the same
                // source the labels used.
                if (mReservation.reservationCustomer != null) {
                    holder.reservationPriceView.setText(mReservation.reservationCustomer.priceLabel);
                } else {
                    holder.reservationPriceView.setText(mReservation.priceLabel);
                }
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public TextView reservationCustomerView;
                public TextView reservationDateView;
                public TextView reservationPriceView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    reservationCustomerView = (TextView) view.findViewById(R.id.info);
                    reservationDateView = (TextView) view.findViewById(R.id.date);
                    reservationPriceView = (TextView) view.findViewById(R.id.price);
                }
            }
        }

        public static class AlertItem extends TableItem<TableItem.ViewHolder> {
            private Alert mAlert;

            public AlertItem(Alert alert, TableItemHandler handler) {
                super(Style.Subtitle, alert.infoLabel, alert.dateLabel, handler);

                mAlert = alert;

                this.userInfo = mAlert;

                if (!mAlert.readForCurrentUser) {
                    addLabel("New", GraphicsUtils.getColor(R.color.bootstrapWarning));
                }
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                float alpha = 1.0f;

                // Read alerts are drawn at half opacity. Alpha is set on every bind, so a recycled
                // view never keeps another alert's fading.
                if(mAlert.readForCurrentUser) {
                    alpha = 0.5f;
                }

                holder.textView.setAlpha(alpha);
                holder.detailTextView.setAlpha(alpha);
            }
        }

        public static class CustomerFormItem extends TableItem<TableItem.ViewHolder> {
            private CustomerForm mCustomerForm;

            public CustomerFormItem(CustomerForm customerForm, TableItemHandler handler) {
                super(Style.Subtitle, customerForm.form.title, customerForm.createdLabel, handler);

                mCustomerForm = customerForm;

                this.userInfo = mCustomerForm;

                // requestState 1 shows Requested and 2 shows Completed; any other state shows no
                // label.
                if (mCustomerForm.requestState == 1) {
                    addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
                }

                if (mCustomerForm.requestState == 2) {
                    addLabel("Completed", GraphicsUtils.getColor(R.color.bootstrapSuccess));
                }
            }
        }

        public static class ReservationCustomerItem extends TableItem<TableItem.ViewHolder> {
            private ReservationCustomer mReservationCustomer;

            public ReservationCustomerItem(ReservationCustomer reservationCustomer, TableItemHandler handler) {
                // The detail text combines resources and notes. Resources Room: A and Coach: B
                // with notes "late" give "(Room: A, Coach: B) - late". With no resources, the
                // notes alone are used, and with neither the text is empty, which hides the
                // subtitle.
                super(Style.Subtitle, reservationCustomer.customer.displayName, null, handler);

                if (reservationCustomer.resources != null) {
                    ArrayList<String> resourceNames = new ArrayList<>();

                    for (ReservationCustomer.ReservationResource resource : reservationCustomer.resources) {
                        resourceNames.add(resource.serviceResource.name + ": " + resource.resource.displayName);
                    }

                    if (resourceNames.size() > 0) {
                        detailText = "(" + StringUtils.componentsJoinedByString(resourceNames, ", ") + ")";

                        // After resources, empty notes are dropped. Without resources, an empty
                        // notes string is used as it is and so also hides the subtitle.
                        if (reservationCustomer.notes != null && reservationCustomer.notes.length() > 0) {
                            detailText += " - " + reservationCustomer.notes;
                        }
                    } else if (reservationCustomer.notes != null) {
                        detailText = reservationCustomer.notes;
                    } else {
                        detailText = "";
                    }
                } else if (reservationCustomer.notes != null) {
                    detailText = reservationCustomer.notes;
                } else {
                    detailText = "";
                }

                mReservationCustomer = reservationCustomer;

                rightText = reservationCustomer.priceLabel;

                this.userInfo = mReservationCustomer;

                // A pass takes the place of Paid, so a row never shows both labels.
                if (reservationCustomer.customerPass != null) {
                    addLabel("Pass", GraphicsUtils.getColor(R.color.paid));
                } else if (reservationCustomer.isPaid) {
                    addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
                }

                if (reservationCustomer.checkedIn != null && reservationCustomer.checkedIn) {
                    addLabel("Checked-in", GraphicsUtils.getColor(R.color.reservation_checked_in));
                }

                if (reservationCustomer.noShow != null && reservationCustomer.noShow) {
                    addLabel("No-show", GraphicsUtils.getColor(R.color.reservation_no_show));
                }

                // Same status mapping as ReservationItem, but with no Confirmed label.
                if (reservationCustomer.status.intValue() == 0) {
                    addLabel("Unconfirmed", GraphicsUtils.getColor(R.color.reservation_status_unconfirmed));
                } else if (reservationCustomer.status.intValue() == 2) {
                    addLabel("Cancelled", GraphicsUtils.getColor(R.color.reservation_status_cancelled));
                } else if (reservationCustomer.status.intValue() == 1) {
                    if (reservationCustomer.statusType != null)
                        addLabel(reservationCustomer.statusType.shortName, Color.parseColor("#" + reservationCustomer.statusType.hexColour));
                }
            }
        }

        public static class CustomerItem extends TableItem<CustomerItem.ViewHolder> {
            private Customer mCustomer;

            public CustomerItem(Customer customer, TableItemHandler handler) {
                super(Style.Default, null, null, handler);

                mCustomer = customer;

                this.userInfo = mCustomer;

                // Stats may be missing, and each flag is a nullable Boolean, so both are checked
                // before reading.
                if(mCustomer.stats != null) {
                    if(mCustomer.stats.cancellationRateIsHigh != null && mCustomer.stats.cancellationRateIsHigh) {
                        addLabel("High cancellation rate", GraphicsUtils.getColor(R.color.bootstrapDanger));
                    }

                    if(mCustomer.stats.noShowRateIsHigh != null && mCustomer.stats.noShowRateIsHigh) {
                        addLabel("High no-show rate", GraphicsUtils.getColor(R.color.bootstrapDanger));
                    }
                }
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                holder.nameView.setText(mCustomer.displayName);
                holder.companyView.setText(mCustomer.company);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                TextView nameView;
                TextView companyView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    nameView = (TextView) view.findViewById(R.id.displayName);
                    companyView = (TextView) view.findViewById(R.id.company);
                }
            }
        }

        public static class TitleItem extends TableItem<TitleItem.ViewHolder> {
            public TitleItem(String text) {
                // Goes through the two-argument constructor, so the detail text is null and
                // hidden.
                this(text, null);
            }

            public TitleItem(String text, String detailText, TableItemHandler handler) {
                super(Style.Default, text, detailText, handler);
            }

            public TitleItem(String text, String detailText) {
                super(Style.Default, text, detailText);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_title, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // Unlike the base binding, only null hides these views; an empty string keeps them
                // visible.
                if (text != null) {
                    holder.textView.setVisibility(View.VISIBLE);
                } else {
                    holder.textView.setVisibility(View.GONE);
                }

                if (detailText != null) {
                    holder.detailTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.detailTextView.setVisibility(View.GONE);
                }

                holder.textView.setText(text);
                holder.detailTextView.setText(detailText);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);
                }
            }
        }

        /**
         * Section header row. buildIndex finds headers by this class, and the keyed adders put one
         * before each group.
         */
        public static class SectionItem extends TableItem<SectionItem.ViewHolder> {
            public SectionItem(String text) {
                this(text, null);
            }

            public SectionItem(String text, String detailText) {
                super(Style.Default, text, detailText);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                if (text != null) {
                    holder.textView.setVisibility(View.VISIBLE);
                } else {
                    holder.textView.setVisibility(View.GONE);
                }

                holder.textView.setText(text);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);
                }
            }
        }

        /**
         * A row with no text and no handler; its layout provides the empty space at the end of a
         * list.
         */
        public static class BottomSpacerItem extends TableItem<BottomSpacerItem.ViewHolder> {
            public BottomSpacerItem() {
                super(Style.Default, null, null, null);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_bottom_spacer, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);
                }
            }
        }

        public static class ImageItem extends TableItem<ImageItem.ViewHolder> {
            public ImageItem(String text, String imageUrl) {
                super(Style.Default, text, null, null);

                this.imageUrl = imageUrl;
            }

            public ImageItem(String text, Drawable imageDrawable) {
                super(Style.Default, text, null, null);

                this.drawable = imageDrawable;
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                holder.textView.setVisibility(text != null ? View.VISIBLE : View.GONE);
                holder.textView.setText(text);

                if(holder.imageView != null) {
                    // A URL takes precedence over a drawable. With neither, the image is hidden,
                    // so a recycled view never shows another row's picture.
                    if (imageUrl != null && imageUrl.length() > 0) {
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.imageView.setImageUrl(imageUrl);
                    } else if (drawable != null) {
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.imageView.setImageDrawable(drawable);
                    } else {
                        holder.imageView.setVisibility(View.GONE);
                    }
                }
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public SmartImageView imageView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    imageView = (SmartImageView)view.findViewById(R.id.image);
                }
            }
        }

        public static class ButtonItem extends TableItem<ButtonItem.ViewHolder> {
            private int mColor;

            public ButtonItem(String title, int color, TableItemHandler handler) {
                super(Style.Default, title, null, handler);

                // color is a colour value applied directly, unlike the resource ids held in
                // textColor.
                mColor = color;
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_default, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // Set after the base binding so it replaces the colour the background would give.
                holder.textView.setTextColor(mColor);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);
                }
            }
        }

        public static class NavigationItem extends TableItem<NavigationItem.ViewHolder> {
            /**
             * Row using the navigation layout; it adds no binding of its own.
             */
            public NavigationItem(String title, String detailText, TableItemHandler handler) {
                super(Style.Default, title, detailText, handler);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_navigation, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);
                }
            }
        }

        public static class SeparatorItem extends TableItem<SeparatorItem.ViewHolder> {
            public SeparatorItem() {
                super(Style.Default, null, null, null);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                // The separator is a plain View built in code with no layout. The base binding
                // finds none of its text, label or check views and leaves it as it is.
                View view = new View(inflater.getContext());

                // 1 dp tall, with 10 dp of margin above and below.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GraphicsUtils.dpToPx(1));

                lp.setMargins(0, GraphicsUtils.dpToPx(10), 0, GraphicsUtils.dpToPx(10));

                view.setLayoutParams(lp);

                view.setBackgroundColor(GraphicsUtils.getColor(R.color.separator));

                // The light colour set just above acts as the default; a dark background replaces
                // it.
                if (adapter.background == GroupedTableAdapter.BACKGROUND_LIGHT) {
                    view.setBackgroundColor(GraphicsUtils.getColor(R.color.separator));
                } else if (adapter.background == GroupedTableAdapter.BACKGROUND_DARK) {
                    view.setBackgroundColor(GraphicsUtils.getColor(R.color.separatorDark));
                }

                return new ViewHolder(view, typeGuid());
            }

            public static class ViewHolder extends TableItem.ViewHolder {
                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);
                }
            }
        }

        /**
         * Base for form rows holding a value of type V. Its handler field points at the same
         * object as the inherited TableItem handler, typed so it can receive value changes. Edits
         * flow from the widget into the holder's callback, which stores the value and then tells
         * the adapter watcher and the handler. setValue runs the other way: it stores the value
         * and, in subclasses, updates the widget when a holder is bound.
         */
        public static class FieldTableItem<V, VH extends FieldTableItem.ViewHolder> extends TableItem<VH> {
            public FieldItemHandler<V> handler;
            protected V mValue;
            /**
             * Installed by the adapter's addItem; any earlier value is replaced there.
             */
            public Watcher watcher;
            /**
             * The key getFieldItemForIdentifier searches for.
             */
            public String identifier;

            public static class ViewHolder<V> extends TableItem.ViewHolder {
                public static abstract class Callback<V> {
                    public abstract void onValueChanged(V newValue);
                }

                /**
                 * Installed by didCreateViewHolder. Subclass holders call it from their widget
                 * listeners.
                 */
                public Callback<V> callback;

                protected TextView mLabelView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    // Null when the field layout has no label view; binding checks for that.
                    mLabelView = (TextView)view.findViewById(R.id.label_text);
                }
            }

            public FieldTableItem(String label, String identifier, V value, FieldItemHandler<V> handler) {
                super(Style.Value1, label, null, handler);

                this.identifier = identifier;
                this.handler = handler;

                // setValue here runs the subclass override before the subclass's own fields are
                // set, so overrides must cope with missing fields and no holder. A null value is
                // not passed on, so the stored value stays null.
                if(value != null) {
                    setValue(value);
                }
            }

            @Override
            public VH createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                // Each concrete field supplies its own holder; this base has no layout.
                return null;
            }

            @Override
            public void didCreateViewHolder(VH viewHolder) {
                super.didCreateViewHolder(viewHolder);

                // The callback captures this row, so a widget's edits always reach the row that
                // created it. Field rows do not recycle for this reason.
                viewHolder.callback = new ViewHolder.Callback<V>() {
                    @Override
                    public void onValueChanged(V newValue) {
                        Log.d(TAG, "FieldTableItem("+identifier+")::mViewHolder.callback: "+newValue);
                        // The value is stored before the watcher and handler run, so both can read
                        // it back with getValue.
                        mValue = newValue;
                        if(watcher != null) watcher.valueChanged(newValue);
                        if (handler != null) handler.onValueChanged(newValue);
                    }
                };
            }

            /**
             * Returns the typed holder so subclasses can reach their widgets without casts. It is
             * null until the row's view has been created.
             */
            @Override
            public VH getViewHolder() { return mViewHolder; }

            public V getValue() {
                return mValue;
            }

            public void setValue(V newValue) {
                Log.d(TAG, "FieldTableItem("+identifier+")::setValue: "+newValue);
                mValue = newValue;
            }

            public void setValue(V newValue, Boolean notify) {
                mValue = newValue;
            }

            /**
             * validate calls this with a failure message; fields without a place to show errors
             * ignore it.
             */
            public void setError(String error) {

            }

            @Override
            public void bindViewHolder(VH holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                if(holder.mLabelView != null) {
                    holder.mLabelView.setText(text);
                    holder.mLabelView.setVisibility(text != null ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public Boolean shouldRecycle() {
                // Gives each field a unique type key, so a view and its listeners are never bound
                // to another field.
                return false;
            }

            /**
             * Both methods do nothing by default, so subclasses override only the events they
             * need.
             */
            public static class FieldItemHandler<V> extends TableItemHandler {
                @Override
                public void onSelected(TableItem item) {

                }

                public void onValueChanged(V newValue) {

                }
            }
        }

        public static interface Watcher {
            void valueChanged(Object newValue);
        }

        /**
         * The result of one failed validator: the field and its message. validate puts exactly one
         * message into each Error.
         */
        public static class Error {
            public ArrayList<String> messages = new ArrayList<>();

            public FieldTableItem field;
        }

        /**
         * The base validator passes every field; subclasses override validate and getErrorMessage.
         */
        public static class Validator {
            private String error;

            public String getErrorMessage(FieldTableItem item) {
                return error;
            }

            public boolean validate(FieldTableItem item) {
                return true;
            }
        }

        public static class CheckboxFieldTableItem extends FieldTableItem<Boolean, CheckboxFieldTableItem.ViewHolder> {
            public CheckboxFieldTableItem(String label, String identifier, Boolean value, FieldItemHandler<Boolean> handler) {
                super(label, identifier, value, handler);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_checkbox, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // A null value shows as unchecked.
                holder.checkBox.setChecked(mValue != null && mValue);
            }

            @Override
            public void setValue(Boolean newValue) {
                super.setValue(newValue);

                // Changing the box fires its change listener, so the new value also goes through
                // the holder callback to the watcher and handler.
                if(getViewHolder() != null) {
                    getViewHolder().checkBox.setChecked(newValue);
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public CheckBox checkBox;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    checkBox = (CheckBox) view.findViewById(R.id.edit);
                    // The listener is attached once per holder, and setChecked fires it only when
                    // the state actually changes.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (callback != null) callback.onValueChanged(isChecked);
                        }
                    });
                }
            }
        }

        public static class RequiredValidator extends Validator {
            @Override
            public boolean validate(FieldTableItem item) {
                // A null value fails, and so does an empty String. Values of other types pass,
                // including false and 0. A field labelled Name holding "" gives the message "Name
                // is required.".
                if(item.getValue() == null) return false;
                if(item.getValue().getClass() == String.class && ((String)item.getValue()).length() == 0) return false;

                return true;
            }

            @Override
            public String getErrorMessage(FieldTableItem item) {
                return item.text + " is required.";
            }
        }

        public static class NumberFieldTableItem extends BaseTextFieldTableItem {
            /**
             * The number is stored as text. The wrapping handler turns each edit into a Double for
             * the caller, so "12.5" reports 12.5, while "" or "-" report null.
             */
            public NumberFieldTableItem(String label, String identifier, final Double value, final FieldItemHandler<Double> callback) {
                super(label, identifier, null, new FieldItemHandler<String>() {
                    @Override
                    public void onSelected(TableItem item) {
                        if (callback != null) callback.onSelected(item);
                    }

                    @Override
                    public void onValueChanged(String newValue) {
                        if (callback != null) {
                            try {
                                Double numberValue = Double.parseDouble(newValue);

                                callback.onValueChanged(numberValue);
                            } catch (Exception ex) {
                                callback.onValueChanged(null);
                            }
                        }
                    }
                });

                // Set after the super call, because the text conversion lives in this class;
                // passing null to super skipped the base setValue.
                setDoubleValue(value);
            }

            @Override
            public BaseTextFieldTableItem.ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_text, parent, false);

                BaseTextFieldTableItem.ViewHolder viewHolder = new BaseTextFieldTableItem.ViewHolder(view, typeGuid());

                // Number input is set once here. Binding leaves it alone because mInputType stays
                // TYPE_CLASS_TEXT for this row, and unlike the base holder this one is not made
                // single-line.
                viewHolder.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                return viewHolder;
            }

            public void setDoubleValue(Double value) {
                if (value != null) {
                    // Whole numbers drop the decimal part: 5.0 becomes "5", 2.5 stays "2.5", and
                    // null becomes "".
                    if (value.doubleValue() == value.longValue()) {
                        setValue(String.format("%d", value.longValue()));
                    } else {
                        setValue(String.format("%s", value));
                    }
                } else {
                    setValue("");
                }
            }

            public Double getDoubleValue() {
                Double doubleValue;

                try {
                    // Text that cannot be parsed, such as "", gives 0.0 after the integer attempt
                    // also fails.
                    doubleValue = Double.parseDouble(getValue());
                } catch (Exception ex) {
                    try {
                        doubleValue = Integer.valueOf(Integer.parseInt(getValue())).doubleValue();
                    } catch (Exception ex2) {
                        doubleValue = 0.00;
                    }
                }

                return doubleValue;
            }
        }

        /**
         * Text field row that edits a String through an EditText. Subclasses change only the
         * layout and the line settings.
         */
        public static class BaseTextFieldTableItem extends FieldTableItem<String, BaseTextFieldTableItem.ViewHolder> {
            private int mInputType = InputType.TYPE_CLASS_TEXT;

            public BaseTextFieldTableItem(String label, String identifier, String value, FieldItemHandler<String> handler, int inputType) {
                super(label, identifier, value, handler);
                Log.d(TAG, "BaseTextFieldTableItem("+identifier+")::contructor val: "+value);
                Log.d(TAG, "BaseTextFieldTableItem("+identifier+")::contructor mValue: "+mValue);

                // Stored after the super call, so the constructor's setValue ran while the input
                // type was still the default.
                mInputType = inputType;
            }

            public BaseTextFieldTableItem(String label, String identifier, String value, FieldItemHandler<String> handler) {
                this(label, identifier, value, handler, InputType.TYPE_CLASS_TEXT);
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                GroupedTableFragment.GroupedTableAdapter.BaseTextFieldTableItem.ViewHolder viewHolder;

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_text, parent, false);

                viewHolder = new ViewHolder(view, typeGuid());

                viewHolder.editText.setSingleLine(true);

                return viewHolder;
            }

            @Override
            public void didCreateViewHolder(final ViewHolder viewHolder) {
                super.didCreateViewHolder(viewHolder);

                // The TextWatcher is attached once per holder and reports every change through the
                // holder callback, including changes made by setText in code.
                viewHolder.editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d(TAG, "BaseTextFieldTableItem::onTextChanged");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        Log.d(TAG, "BaseTextFieldTableItem::afterTextChanged");
                        if (viewHolder.callback != null)
                            viewHolder.callback.onValueChanged(editable.toString());
                    }
                });

                // The watcher is already attached, so this first setText sends the initial value
                // back through the callback to the watcher and handler.
                viewHolder.editText.setText(mValue);
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // Only a non-default input type is applied, which leaves the number type set by
                // NumberFieldTableItem's holder in place.
                if (mInputType != InputType.TYPE_CLASS_TEXT) holder.editText.setInputType(mInputType);

                // Text is replaced only when it differs, so binding while the user types neither
                // rewrites the field nor fires the TextWatcher again.
                if (!holder.editText.getText().toString().equals(mValue)) {
                    Log.d(TAG, "BaseTextFieldTableItem("+identifier+")::bindViewHolder setting text to: "+mValue);
                    holder.editText.setText(mValue);
                    // Toggling visibility forces the field to redraw
                    holder.editText.setVisibility(View.GONE);
                    holder.editText.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "BaseTextFieldTableItem("+identifier+")::bindViewHolder mValue: "+mValue);
            }

            @Override
            public void setError(String error) {
                // The message is shown only when the field has a bound holder; before that it is
                // dropped.
                if(getViewHolder() != null) {
                    getViewHolder().editText.setError(error);
                }
            }

            @Override
            public void setValue(String newValue) {
                super.setValue(newValue);

                Log.d(TAG, "1: "+newValue);

                if(getViewHolder() != null) {
                    Log.d(TAG, "2");

                    // The same compare-first rule as binding. When the text is replaced, the
                    // TextWatcher fires and the value comes back through the callback.
                    if (!getViewHolder().editText.getText().toString().equals(newValue)) {
                        Log.d(TAG, "3");
                        getViewHolder().editText.setText(newValue);
                        getViewHolder().editText.setVisibility(View.GONE);
                        getViewHolder().editText.setVisibility(View.VISIBLE);
                    }
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public EditText editText;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    editText = (EditText) view.findViewById(R.id.edit);
                }
            }
        }

        /**
         * Multi-line text entry with the text aligned to the top.
         */
        public static class TextFieldTableItem extends BaseTextFieldTableItem {
            public TextFieldTableItem(String label, String identifier, String value, FieldItemHandler<String> handler) {
                super(label, identifier, value, handler);
            }


            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                ViewHolder viewHolder;

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_text, parent, false);

                viewHolder = new ViewHolder(view, typeGuid());

                viewHolder.editText.setSingleLine(false);
                viewHolder.editText.setGravity(Gravity.TOP);

                return viewHolder;
            }
        }

        /**
         * Multi-line, top-aligned entry that uses the horizontal text-field layout.
         */
        public static class HorizontalTextFieldTableItem extends BaseTextFieldTableItem {
            public HorizontalTextFieldTableItem(String label, String identifier, String value, FieldItemHandler<String> handler) {
                super(label, identifier, value, handler);
            }


            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                ViewHolder viewHolder;

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_text_horizontal, parent, false);

                viewHolder = new ViewHolder(view, typeGuid());

                viewHolder.editText.setSingleLine(false);
                viewHolder.editText.setGravity(Gravity.TOP);

                return viewHolder;
            }
        }

        /**
         * Multi-line, top-aligned entry with the same settings and layout as TextFieldTableItem.
         */
        public static class LongTextFieldTableItem extends BaseTextFieldTableItem {
            public LongTextFieldTableItem(String label, String identifier, String value, FieldItemHandler<String> handler) {
                super(label, identifier, value, handler);
            }


            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                ViewHolder viewHolder;

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_text, parent, false);

                viewHolder = new ViewHolder(view, typeGuid());

                viewHolder.editText.setSingleLine(false);
                viewHolder.editText.setGravity(Gravity.TOP);

                return viewHolder;
            }
        }

        /**
         * Single choice from a spinner of Items. The value is the chosen Item's value object, and
         * matching uses equals.
         */
        public static class MultiSelectFieldTableItem extends FieldTableItem<Object, MultiSelectFieldTableItem.ViewHolder> {
            private ArrayList<Item> mItems;

            public static class Item {
                public String label;
                public Object value;

                public Item(String label, Object value) {
                    this.label = label;
                    this.value = value;
                }
            }

            /**
             * Items are shown by their label in both the closed spinner and its drop-down, which
             * reuses getView.
             */
            public static class ItemAdapter extends ArrayAdapter<Item> {
                public ItemAdapter(Context context, ArrayList<Item> items) {
                    super(context, R.layout.list_item_field_multi_item, items);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The item layout's root must be a TextView for this cast.
                    View view = super.getView(position, convertView, parent);

                    Item item = getItem(position);

                    ((TextView) view).setText(item.label);

                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return getView(position, convertView, parent);
                }
            }


            public MultiSelectFieldTableItem(String label, String identifier, Object value, ArrayList<Item> items, FieldItemHandler<Object> handler) {
                super(label, identifier, value, handler);

                mItems = items;

                // The super constructor has already stored value; this second setValue runs with
                // mItems set. With no value and items A and B, the value becomes A's value.
                if (value != null) {
                    setValue(value);
                } else if (mItems != null && mItems.size() > 0) {
                    setValue(mItems.get(0).value);
                }
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_multi, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // A new adapter and listener are set on every bind and replace the previous ones.
                holder.spinnerView.setAdapter(new ItemAdapter(holder.spinnerView.getContext(), mItems));
                holder.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "mValue: " + mValue + " mItems.get(i).value" + mItems.get(position).value);

                        Object oldValue = mValue;

                        mValue = mItems.get(position).value;

                        if (handler != null) {
                            // Only real changes are reported, so the spinner's own callback for
                            // the value just set with setSelection stays silent. If the value
                            // matched no item, selection falls back to index 0 and that item's
                            // value is reported.
                            if (!mValue.equals(oldValue)) handler.onValueChanged(mValue);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if (handler != null) {
                            // The loss of a value is reported once; when there is already no value
                            // nothing is reported.
                            if (mValue != null) handler.onValueChanged(null);
                        }
                    }
                });

                int selectedIndex = 0;

                // The last matching item wins, and with no match the index stays 0.
                for (MultiSelectFieldTableItem.Item item : mItems) {
                    if (item.value.equals(mValue)) {
                        selectedIndex = mItems.indexOf(item);
                    }
                }

                holder.spinnerView.setSelection(selectedIndex);
            }

            @Override
            public void setValue(Object newValue) {
                super.setValue(newValue);

                // Before a holder exists, which includes the constructor calls, only the value is
                // stored.
                if(getViewHolder() != null) {
                    int selectedIndex = 0;

                    for (MultiSelectFieldTableItem.Item item : mItems) {
                        if (item.value.equals(mValue)) {
                            selectedIndex = mItems.indexOf(item);
                        }
                    }

                    getViewHolder().spinnerView.setSelection(selectedIndex);
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public Spinner spinnerView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    spinnerView = (Spinner) view.findViewById(R.id.select);
                }
            }
        }

        /**
         * Single choice from a horizontally scrolling RecyclerView; each Item keeps its own
         * selected flag.
         */
        public static class HorizontalMultiSelectFieldTableItem extends FieldTableItem<Object, HorizontalMultiSelectFieldTableItem.ViewHolder> {
            private ArrayList<Item> mItems;

            public static class Item {
                public String textLabel;
                public String detailTextLabel;
                public Object value;
                public Boolean selected = false;

                public Item(String textLabel, String detailTextLabel, Object value) {
                    this.textLabel = textLabel;
                    this.detailTextLabel = detailTextLabel;
                    this.value = value;
                }
            }

            public static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
                private ArrayList<Item> mItems;

                public ItemAdapter(ArrayList<Item> items) {
                    mItems = items;
                }

                @Override
                public int getItemCount() {
                    return mItems.size();
                }

                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_horizontal_multi_item, parent, false);

                    return new ViewHolder(view);
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                    // Only the two labels are bound; this adapter does not draw the selected flag.
                    Item item = mItems.get(position);

                    holder.textView.setText(item.textLabel);
                    holder.detailTextView.setText(item.detailTextLabel);
                }

                public static class ViewHolder extends RecyclerView.ViewHolder {
                    public TextView textView;
                    public TextView detailTextView;

                    public ViewHolder(View view) {
                        super(view);

                        textView = (TextView) view.findViewById(R.id.label_text);
                        detailTextView = (TextView) view.findViewById(R.id.label_detail_text);
                    }
                }
            }

            public HorizontalMultiSelectFieldTableItem(String label, String identifier, Object value, ArrayList<Item> items, FieldItemHandler<Object> handler) {
                super(label, identifier, value, handler);

                // Unlike the other choice fields, no default is picked, so a null value stays
                // null.
                mItems = items;
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_horizontal_multi, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(final ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                // A new horizontal layout manager and adapter over the same mItems are set on
                // every bind.
                LinearLayoutManager layoutManager = new LinearLayoutManager(holder.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);

                holder.recyclerView.setLayoutManager(layoutManager);
                holder.recyclerView.setAdapter(new HorizontalMultiSelectFieldTableItem.ItemAdapter(mItems));
                holder.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(holder.recyclerView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View childView, int position) {
                        // Taps that land outside the items arrive as invalid positions and are
                        // ignored.
                        if (position < 0 || mItems.size() <= position) return;

                        HorizontalMultiSelectFieldTableItem.Item selectedItem = mItems.get(position);

                        // Exactly one item ends up selected.
                        selectedItem.selected = true;

                        for (HorizontalMultiSelectFieldTableItem.Item item : mItems) {
                            if (item != selectedItem) item.selected = false;
                        }

                        holder.recyclerView.getAdapter().notifyDataSetChanged();

                        // The value is stored directly, then the watcher and after it the handler
                        // are told.
                        mValue = selectedItem.value;
                        if (watcher != null) watcher.valueChanged(mValue);

                        if (handler != null) {
                            handler.onValueChanged(selectedItem.value);
                        }
                    }
                }));
            }

            @Override
            public void setValue(Object newValue) {
                super.setValue(newValue);

                // Marks the matching item, redraws and scrolls it into view. With no match nothing
                // is selected and the list scrolls to the start.
                if(getViewHolder() != null) {
                    int selectedIndex = 0;

                    for (HorizontalMultiSelectFieldTableItem.Item item : mItems) {
                        if (item.value.equals(mValue)) {
                            selectedIndex = mItems.indexOf(item);

                            item.selected = true;
                        } else {
                            item.selected = false;
                        }
                    }

                    getViewHolder().recyclerView.getAdapter().notifyDataSetChanged();
                    getViewHolder().recyclerView.scrollToPosition(selectedIndex);
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public RecyclerView recyclerView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    recyclerView = (RecyclerView) view.findViewById(R.id.select);
                }
            }
        }

        /**
         * Single choice drawn as a row of segments. Unlike the horizontal variant, its item
         * adapter draws the selected flag.
         */
        public static class SegmentedFieldTableItem extends FieldTableItem<Object, SegmentedFieldTableItem.ViewHolder> {
            private ArrayList<Item> mItems;

            public static class Item {
                public String textLabel;
                public Object value;
                public Boolean selected = false;

                public Item(String textLabel, Object value) {
                    this.textLabel = textLabel;
                    this.value = value;
                }
            }

            public static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
                private ArrayList<Item> mItems;

                public ItemAdapter(ArrayList<Item> items) {
                    mItems = items;
                }

                @Override
                public int getItemCount() {
                    return mItems.size();
                }

                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_segment_item, parent, false);

                    return new ViewHolder(view);
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                    Item item = mItems.get(position);

                    holder.textView.setText(item.textLabel);

                    Log.d(TAG, "onBindViewHolder: "+position+" selected: "+item.selected);

                    // Selected segments use the success colour at full opacity with white text.
                    // The others use white at alpha 26 of 255, about 10 percent, with black text.
                    if (item.selected) {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.bootstrapSuccess));
                        holder.itemView.getBackground().setAlpha(255);
                        holder.textView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                    } else {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
                        holder.itemView.getBackground().setAlpha(26);
                        holder.textView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
                    }
                }

                public static class ViewHolder extends RecyclerView.ViewHolder {
                    public TextView textView;

                    public ViewHolder(View view) {
                        super(view);

                        textView = (TextView) view.findViewById(R.id.label_text);
                    }
                }
            }


            public SegmentedFieldTableItem(String label, String identifier, Object value, ArrayList<Item> items, FieldItemHandler<Object> handler) {
                super(label, identifier, value, handler);

                mItems = items;

                // As with the spinner field, a missing value defaults to the first item's value.
                if (value != null) {
                    setValue(value);
                } else if (mItems != null && mItems.size() > 0) {
                    setValue(mItems.get(0).value);
                }
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_segment, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(final ViewHolder holder, GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                LinearLayoutManager layoutManager = new LinearLayoutManager(holder.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);

                holder.recyclerView.setLayoutManager(layoutManager);
                holder.recyclerView.setAdapter(new SegmentedFieldTableItem.ItemAdapter(mItems));
                holder.recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(holder.recyclerView.getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View childView, int position) {
                        if (position < 0 || mItems.size() <= position) return;

                        SegmentedFieldTableItem.Item selectedItem = mItems.get(position);

                        selectedItem.selected = true;

                        for (SegmentedFieldTableItem.Item item : mItems) {
                            if (item != selectedItem) item.selected = false;
                        }

                        // Redrawing once the flags are set shows the new choice at once; setValue
                        // then stores the value and sets the same flags again.
                        holder.recyclerView.getAdapter().notifyDataSetChanged();

                        // Goes through setValue, which stores the value and marks the matching
                        // items, and then the handler is told; the adapter watcher is not called
                        // on this path.
                        setValue(selectedItem.value);

                        if (handler != null) {
                            handler.onValueChanged(selectedItem.value);
                        }
                    }
                }));
            }

            @Override
            public void setValue(Object newValue) {
                super.setValue(newValue);

                // mItems is still null while the FieldTableItem constructor runs this override, so
                // that first call only stores the value.
                if(mItems != null) {
                    for (SegmentedFieldTableItem.Item item : mItems) {
                        if (item.value.equals(mValue)) {
                            item.selected = true;
                        } else {
                            item.selected = false;
                        }
                    }
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public RecyclerView recyclerView;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    recyclerView = (RecyclerView) view.findViewById(R.id.select);
                }
            }
        }

        /**
         * Date field with a picker; the button text is the date in the default date style,
         * formatted in UTC.
         */
        public static class DateFieldTableItem extends FieldTableItem<Date, DateFieldTableItem.ViewHolder> {

            private DateFormat mDateFormatter = DateFormat.getDateInstance();

            public DateFieldTableItem(String label, String identifier, Date value, FieldItemHandler<Date> handler) {
                super(label, identifier, value, handler);

                // Set after the super constructor's setValue, which ran with no holder and so
                // never used the formatter.
                mDateFormatter.setTimeZone(DateUtils.getUTCTimeZone());
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_date, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(final ViewHolder holder, final GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                if (mValue != null) {
                    holder.selectButton.setText(mDateFormatter.format(mValue));
                } else {
                    holder.selectButton.setText("");
                }

                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no value the picker opens on the current date, and that date is
                        // stored even if the dialog is dismissed.
                        if (mValue == null) mValue = new Date();

                        int[] dateParts = DateUtils.dateToDateParts(mValue);

                        final DatePickerDialog dialog = new DatePickerDialog(
                                holder.itemView.getContext(),
                                new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);

                                        calendar.setTimeZone(DateUtils.getUTCTimeZone());

                                        mValue = calendar.getTime();

                                        if (mValue != null) {
                                            if (mValue.getClass().isAssignableFrom(Date.class)) {
                                                holder.selectButton.setText(mDateFormatter.format(mValue));
                                            }
                                        }

                                        // Watcher first and then handler, the same order as the
                                        // holder callback.
                                        if (watcher != null) watcher.valueChanged(mValue);

                                        if (handler != null) {
                                            handler.onValueChanged(mValue);
                                        }
                                    }
                                },
                                dateParts[0],
                                dateParts[1],
                                dateParts[2]
                        );

                        dialog.show();
                    }
                });

                holder.clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing reports null to the handler only and updates the button text
                        // directly.
                        mValue = null;
                        holder.selectButton.setText("");


                        if (handler != null) {
                            handler.onValueChanged(mValue);
                        }
                    }

                });
            }

            @Override
            public void setValue(Date newValue) {
                super.setValue(newValue);

                if(getViewHolder() != null) {
                    if (mValue != null) {
                        getViewHolder().selectButton.setText(mDateFormatter.format(mValue));
                    } else {
                        getViewHolder().selectButton.setText("");
                    }
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public Button selectButton;
                public Button clearButton;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    selectButton = (Button) view.findViewById(R.id.date_select);
                    clearButton = (Button) view.findViewById(R.id.date_clear);
                    // This empty listener is replaced in bindViewHolder, because a view keeps only
                    // one click listener.
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
            }
        }

        /**
         * Time field that reuses the date field's layout and shows the time in the default time
         * style, formatted in UTC.
         */
        public static class TimeFieldTableItem extends FieldTableItem<Date, TimeFieldTableItem.ViewHolder> {
            private DateFormat mDateFormatter = DateFormat.getTimeInstance();

            public TimeFieldTableItem(String label, String identifier, Date value, FieldItemHandler<Date> handler) {
                super(label, identifier, value, handler);

                mDateFormatter.setTimeZone(DateUtils.getUTCTimeZone());
            }

            @Override
            public ViewHolder createViewHolder(GroupedTableAdapter adapter, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_field_date, parent, false);

                return new ViewHolder(view, typeGuid());
            }

            @Override
            public void bindViewHolder(final ViewHolder holder, final GroupedTableAdapter adapter) {
                super.bindViewHolder(holder, adapter);

                if (mValue != null) {
                    holder.selectButton.setText(mDateFormatter.format(mValue));
                } else {
                    holder.selectButton.setText("");
                }

                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mValue == null) mValue = new Date();

                        // Hour and minute are read from the stored value, or from now when there
                        // was none.
                        int[] timeParts = DateUtils.dateToTimeParts(mValue);

                        // The last argument, false, opens the dialog in 12-hour mode.
                        final TimePickerDialog dialog = new TimePickerDialog(
                                holder.itemView.getContext(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker arg0, int hourOfDay, int minute) {
                                        // The chosen time is packed as minutes since midnight, so
                                        // 14:30 gives 870, and DateUtils turns that into a Date.
                                        mValue = DateUtils.dateFromMinuteTime((hourOfDay * 60) + minute);

                                        if (mValue != null) {
                                            if (mValue.getClass().isAssignableFrom(Date.class)) {
                                                holder.selectButton.setText(mDateFormatter.format(mValue));
                                            }
                                        }

                                        // Only the handler is told; the time picker does not call
                                        // the watcher.
                                        if (handler != null) handler.onValueChanged(mValue);
                                    }
                                },
                                timeParts[0],
                                timeParts[1],
                                false

                        );

                        dialog.show();
                    }
                });

                holder.clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mValue = null;
                        holder.selectButton.setText("");

                        if (handler != null) handler.onValueChanged(mValue);
                    }

                });

            }

            @Override
            public void setValue(Date newValue) {
                super.setValue(newValue);

                if(getViewHolder() != null) {
                    if (mValue != null) {
                        getViewHolder().selectButton.setText(mDateFormatter.format(mValue));
                    } else {
                        getViewHolder().selectButton.setText("");
                    }
                }
            }

            public static class ViewHolder extends FieldTableItem.ViewHolder {
                public Button selectButton;
                public Button clearButton;

                public ViewHolder(View view, String typeGuid) {
                    super(view, typeGuid);

                    selectButton = (Button) view.findViewById(R.id.date_select);
                    clearButton = (Button) view.findViewById(R.id.date_clear);
                    // As in the date field, this empty listener is replaced when the row is bound.
                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
            }
        }
    }
}
