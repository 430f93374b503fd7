/*
 * Shows favorite and frequently contacted entries in a two-group expandable list, with a search
 * box and a menu in the action bar. onCreateView builds the views and schedules refresh flag 0
 * through mStatus. The base class then calls refreshData, which reloads both lists from
 * ContactManager. Each new search string is stored lower-case and triggers the same reload, so the
 * list follows the current filter.
 */
package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.adapter.FavoriteGroupAdapter;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.controls.SearchWidget;
import com.elvefen.calllog.manager.ContactManager;

public class FavoritesFragment extends BaseFragment
    implements ActionBarCustom.OnActionBarListener, SearchWidget.OnActionSerachListener {
    
    private ActionBarCustom mActionBar;

    private SearchWidget mSearchWidget; 

    private ExpandableListView mList;

    private FavoriteGroupAdapter mListAdapter;

    /**
     * Empty means no filtering. onSearch keeps it non-null so it can be passed straight to
     * ContactManager and compared with equalsIgnoreCase.
     */
    private String mSearchFilter = "";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_favorites,
                container, false);

        // search item
        mActionBar = (ActionBarCustom) view.findViewById(R.id.actionBarSearch);
        // Item id 2 is the menu button; onActionBarItemClick matches the same id to open the
        // favorites popup.
        mActionBar.addRightItem(2, R.drawable.ic_menu, 0);
        mActionBar.getContentContiner().setPadding(AppContext.getResDimension(R.dimen.margin_large), 0, 0, 0); 
        mActionBar.setOnActionBarListener(this);
        
        mSearchWidget = mActionBar.addSearchWidget();
        mSearchWidget.setOnActionSerachListener(this);
        mSearchWidget.setQueryHint(R.string.query_hint_contact_number);

        // A long swipe on a row calls that row's number. A null action is reported as unhandled by
        // returning false.
        super.mActionListener = new IActionListener(getBaseActivity(), 0,
                3, 0) {

            @Override
            public boolean onSwipeLongClick(ActionData action) { 
                if (action != null) { 
                    CustomActions.actionCall(FavoritesFragment.this.getBaseActivity(), action.mNumber);
                    return true;
                }
                
                return false;
            }
        };

        mListAdapter = new FavoriteGroupAdapter(inflater, mActionListener);

        mList = (ExpandableListView) view.findViewById(R.id.expandableListFavorite);
        mList.setAdapter(mListAdapter);
        
        // Marks flag 0 as pending so refreshData loads both lists through updateResult.
        mStatus.onDataRefresh(0); 

        return view;
    } 

    @Override
    protected void refreshData(int refreshFlag) { 
        // Only a pending flag is acted on, and refreshDone is reported for every pending flag,
        // including ones this fragment does not handle.
        if (mStatus.isRefresh(refreshFlag)) { 
            if (refreshFlag == 0) {
                updateResult();
            }

            mStatus.refreshDone(refreshFlag);
        }
    }

    private void updateResult() {  
        mListAdapter.updateResult(ContactManager.instance().getFavoriteList(mSearchFilter),
                ContactManager.instance().getFrequentlyList(mSearchFilter), mSearchFilter);
        
        // Group 0 is expanded on every reload; group 1 is expanded only when the adapter reports a
        // second group.
        mList.expandGroup(0);
        if (mListAdapter.getGroupCount() > 1) {
            mList.expandGroup(1); 
        }

        mListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearch(String filter) {
        // A change that only differs in case does not reload. A null filter never equals the
        // stored string, so it passes and ends up as empty, clearing the search.
        if (!mSearchFilter.equalsIgnoreCase(filter)) {
            // Stored lower-case, as the name tokens it is matched against are.
            mSearchFilter = filter != null ? filter.toLowerCase() : null;

            if (mSearchFilter == null)
                mSearchFilter = "";

            updateResult();
        }
    }

    @Override
    public boolean onActionBarItemClick(int itemId, View view) { 
        if (itemId == 2) {
            getBaseActivity().showPopupMenu(PopupMenuView.newPopupFavoritesMain(getBaseActivity()), view, this);
            return true;
        }
        return false;
    }

    @Override
    public PopupMenuView getOptionsMenu() { 
        return PopupMenuView.newPopupFavoritesMain(getBaseActivity()); 
    }

}
