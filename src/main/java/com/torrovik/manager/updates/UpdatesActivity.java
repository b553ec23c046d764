/*
 * onStart shows the table's loading state and requests the update list. On a reply it clears
 * loading, replaces mUpdates and rebuilds the table through loadTable; on an error it clears
 * loading and passes the exception to ServiceException.handle. loadTable rebuilds from scratch
 * each time: a section header, one subtitle row per update with the update as its payload, then a
 * bottom spacer.
 */
package com.torrovik.manager.updates;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.Updates;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

/**
 * Lists the news about the app, newest first as the server sends them; an entry with a url opens
 * it in the browser.
 */
public class UpdatesActivity extends GroupedTableActivity {
    private static final String TAG = "Torrovik::" + UpdatesActivity.class.getSimpleName();

    /**
     * Starts empty so loadTable has a list before any reply; each reply replaces it rather than
     * adding to it.
     */
    private ArrayList<Updates> mUpdates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Updates");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the list is fetched again each time the activity comes back to
        // the foreground.
        getGroupedTableFragment().setLoading(true);
        new Updates().list(new ServiceTaskResponseHandler<ServiceListResponse<Updates>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Updates> response) {
                getGroupedTableFragment().setLoading(false);
                // A null response counts as an empty list, which gives the "No updates" header.
                mUpdates = response != null ? response.items : new ArrayList<Updates>();
                loadTable();
            }

            @Override
            public void onError(Exception e) {
                getGroupedTableFragment().setLoading(false);
                ServiceException.handle(TAG, UpdatesActivity.this, e);
            }
        });
    }

    public void loadTable() {
        // Clearing first keeps a second load, such as after a restart, from adding the rows twice.
        getGroupedTableAdapter().removeAllItems();
        // The header has a title only when there is nothing to list; otherwise its title is empty.
        getGroupedTableAdapter().addItem(new GroupedTableAdapter.SectionItem(mUpdates.isEmpty() ? "No updates" : ""));

        for (Updates update : mUpdates) {
            // The subtitle has the date and content on two lines when both exist, for example
            // "Mon" and "Fixes" give "Mon\nFixes". When one of them is null it is just the other,
            // and when both are null it is null.
            getGroupedTableAdapter().addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Subtitle,
                    update.title, update.content == null ? update.dateLabel : update.dateLabel == null ? update.content : update.dateLabel + "\n" + update.content, update,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            String url = ((Updates) item.userInfo).url;
                            // A missing or empty url makes a tap on the row do nothing.
                            if (url != null && url.length() > 0) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        }
                    }));
        }

        getGroupedTableAdapter().addItem(new GroupedTableAdapter.BottomSpacerItem());
    }
}
