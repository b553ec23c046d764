/*
 * Builds an AlertDialog around a custom view holding a toolbar, a GroupedTableListView filled from
 * a fresh GroupedTableAdapter, and an optional progress bar. Subclasses fill the table in
 * loadTable and can change the layout in viewForDialog, add behaviour in onShow, and handle the
 * button hooks. Button flags and titles are read only while onCreateDialog runs, so they must be
 * set before the dialog is created. setLoading keeps a counter so overlapping loads can share one
 * progress bar.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

/**
    This class should be subclassed
 */

public class GroupedTableDialog extends BaseDialog {

    private static final String TAG = "Torrovik::" + "GroupedTableDialog";

    /**
     * Called at the end of onCreateDialog, after mAdapter is attached to the list, so overrides
     * can add items through getAdapter().
     */
    protected void loadTable() {

    }

    /**
     * onCreateDialog expects the returned view to contain R.id.toolbar and R.id.list; the progress
     * bar at android.R.id.empty may be left out.
     */
    public View viewForDialog(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.dialog_grouped_table, null);
    }

    private GroupedTableListView mListView;
    private Toolbar mToolbar;
    private GroupedTableFragment.GroupedTableAdapter mAdapter;

    private ProgressBar mProgressBar;

    /**
     * Number of loads still running; the list is hidden and the progress bar shown while it is
     * above zero.
     */
    private int mLoading = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = viewForDialog(getActivity().getLayoutInflater());

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        if (this.hasOptionsMenu()) {
            this.onCreateOptionsMenu(mToolbar.getMenu(), getActivity().getMenuInflater());
        }

        mToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

        mListView = view.findViewById(R.id.list);
        // Replaces the adapter the list view installs in its constructor; this instance is the one
        // getAdapter returns.
        mAdapter = new GroupedTableFragment.GroupedTableAdapter();
        mListView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar)view.findViewById(android.R.id.empty);

        if (mProgressBar!=null) {
            // Applies the load count as it stands when the view is built.
            mProgressBar.setVisibility(mLoading > 0 ? View.VISIBLE : View.GONE);
        }

        builder.setView(view);


        // A button is added only if its flag was set before creation. Its null listener is
        // replaced in onShow, so a click goes only to the onXxxButtonClicked hook.
        if (mShowPositiveButton) {
            builder.setPositiveButton(mPositiveButtonTitle, null);
        }

        if (mShowNegativeButton) {
            builder.setNegativeButton(mNegativeButtonTitle, null);
        }

        if (mShowNeutralButton) {
            builder.setNeutralButton(mNeutralButtonTitle, null);
        }

        // With no stored title, the toolbar keeps whatever title the layout gives it.
        if (mTitle != null) {
            mToolbar.setTitle(mTitle);
        }

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        // The DialogFragment cannot be cancelled, so back presses and outside touches do not close
        // it; only the button hooks dismiss it.
        setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // let the soft keyboard show for input fields inside the dialog
                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                AlertDialog alertDialog = ((AlertDialog) dialogInterface);

                // replace the default listeners so the dialog is only dismissed by the click handlers
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPositiveButtonClicked(alertDialog);
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNegativeButtonClicked(alertDialog);
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNeutralButtonClicked(alertDialog);
                    }
                });
                // The subclass hook runs after the button listeners are in place.
                GroupedTableDialog.this.onShow(dialogInterface);
            }
        });

        // Runs before the dialog is shown, so items added here are present at first display.
        loadTable();

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    protected void onShow(DialogInterface dialogInterface) {

    }

    public GroupedTableFragment.GroupedTableAdapter getAdapter() {
        return mAdapter;
    }


    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Returns the GroupedTableListView found at R.id.list; it is null until onCreateDialog has
     * run.
     */
    public GroupedTableListView getTableRecyclerView() {
        return mListView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Read only in onCreateDialog; changing it after the dialog exists does not add or remove the
     * button.
     */
    private boolean mShowPositiveButton = false;
    public void                    setShowPositiveButton(boolean state) {
        mShowPositiveButton = state;
    }
    public boolean                 showPositiveButton() {
        return mShowPositiveButton;
    }

    private boolean mShowNegativeButton = false;
    public void                    setShowNegativeButton(boolean state) {
        mShowNegativeButton = state;
    }

    public boolean                 showNegativeButton() {
        return mShowNegativeButton;
    }

    private boolean mShowNeutralButton = false;
    public void                    setShowNeutralButton(boolean state) {
        mShowNeutralButton = state;
    }

    public boolean                 showNeutralButton() {
        return mShowNeutralButton;
    }

    private String mPositiveButtonTitle;
    public void setPositiveButtonTitle(String positiveButtonTitle) {
        mPositiveButtonTitle = positiveButtonTitle;
    }

    public String positiveButtonTitle() {
        return mPositiveButtonTitle;
    }


    private String mNegativeButtonTitle;
    public void setNegativeButtonTitle(String negativeButtonTitle) {
        mNegativeButtonTitle = negativeButtonTitle;
    }

    public String negativeButtonTitle() {
        return mNegativeButtonTitle;
    }

    private String mNeutralButtonTitle;
    public void setNeutralButtonTitle(String neutralButtonTitle) {
        mNeutralButtonTitle = neutralButtonTitle;
    }

    public String neutralButtonTitle() {
        return mNeutralButtonTitle;
    }

    private String mTitle;
    /**
     * Updates the toolbar at once if it exists; otherwise onCreateDialog applies the stored title.
     */
    public void setTitle(String title) {
        mTitle = title;

        if (mToolbar!=null) {
            mToolbar.setTitle(title);
        }
    }

    public String title() {
        return mTitle;
    }

    /**
     * Each true must be matched by a false. For example, true, true, false leaves the count at 1
     * and the progress bar showing; a second false brings it to 0 and shows the list again.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            mLoading = mLoading + 1;
        }
        else {
            mLoading = mLoading - 1;
        }

        this.getTableRecyclerView().setVisibility(mLoading > 0 ? View.GONE : View.VISIBLE);

        if (mLoading > 0) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the adapter item at the clicked position and passes it to its handler; items with
     * no handler are ignored.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        GroupedTableFragment.GroupedTableAdapter.TableItem item = mAdapter.getItem(position);

        if (item.handler!=null) {
            item.handler.onSelected(item);
        }
    }

    /**
     * The default hooks only dismiss. Because the listeners installed in onShow replace the
     * automatic dismissal, an override that does not call dismiss keeps the dialog open, for
     * example after failed input.
     */
    public void onPositiveButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    public void onNegativeButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    public void onNeutralButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

}
