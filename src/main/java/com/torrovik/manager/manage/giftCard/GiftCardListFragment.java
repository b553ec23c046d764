/*
 * Searchable list of gift cards with an add button. Each query change, submit and focus change of
 * the SearchView reloads the list. shouldIncludeItem keeps every card while the query is empty and
 * otherwise defers to GiftCard.matchesQuery. getTableItemForItem wraps each card in a GiftCardItem
 * row with no handler of its own.
 */
package com.torrovik.manager.manage.giftCard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.manage.SettingItemListActivity;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.GiftCard;
import com.shamanland.fab.FloatingActionButton;

public class GiftCardListFragment extends SettingItemListFragment<GiftCard> {

    private SearchView mSearchView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_search_add_action, container, false);
        mSearchView = (SearchView) rootView.findViewById(R.id.search);

        // Returning false from both listener methods leaves the SearchView's default handling in
        // place while the list is reloaded.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                reloadItemsList();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                reloadItemsList();
                return false;
            }

        });

        // Focus changes reload too, whether focus is gained or lost.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                reloadItemsList();
            }
        });

        // The host activity must be a SettingItemListActivity, since the click handler casts to it
        // to open the new-item dialog.
        FloatingActionButton actionB = (FloatingActionButton) rootView.findViewById(R.id.action_add);
        actionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingItemListActivity) getActivity()).openNewDialog();
            }
        });

        return rootView;
    }

    protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(GiftCard item) {
        return new GroupedTableFragment.GroupedTableAdapter.GiftCardItem(item, null);
    }

    /**
     * mSearchView is only set in onCreateView, so this must not run before the view exists; the
     * query is read fresh on every call.
     */
    protected Boolean shouldIncludeItem(GiftCard item) {
        if (mSearchView.getQuery().length() > 0) {
            return item.matchesQuery(mSearchView.getQuery().toString());
        }

        return true;
    }

}
