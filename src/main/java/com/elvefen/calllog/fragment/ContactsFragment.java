/*
 * Lists contacts with an action-bar search box and a letter index scroller. If the hosting
 * activity implements OnContactSelectListener, the fragment works as a picker: it shows a back
 * button, reports a tapped row as the chosen contact, and reports back as a cancel. Otherwise a
 * menu button opens the contacts popup. Search text is lowercased into mSearchFilter, and
 * ContactManager's filtered list is passed with it to the adapter. Refresh message 0 does the
 * same. Dragging the index shows a letter overlay and jumps to that letter's row.
 */
package com.elvefen.calllog.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.adapter.ContactListAdapter;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.controls.SearchWidget;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.view.IndexScroll;

public class ContactsFragment extends BaseFragment implements ActionBarCustom.OnActionBarListener, SearchWidget.OnActionSerachListener, IndexScroll.OnIndexScrollListener
{
	// callback
	public interface OnContactSelectListener
	{
		public void onContactSelect(ContactInfo contact);
		public void onContactCancel();
	}
	
	// init
	private String mSearchFilter = "";
	/**
	 * Fixed in onCreateView from the activity's type. It decides the action bar layout, whether
	 * rows are clickable, and how action bar clicks are handled.
	 */
	private boolean mUseSelect = false;
	
    // layout
	private ActionBarCustom mActionBar;
	private SearchWidget mSearchWidget;
	private ContactListAdapter mListAdapter;
	private ListView mList;
	private TextView mScrollLetter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_contacts, container, false);
        
		mUseSelect = getActivity() instanceof OnContactSelectListener;
		
		// action bar
		mActionBar = (ActionBarCustom)root.findViewById(R.id.actionBarSearch);
		if (mUseSelect)
		{
			mActionBar.setShowBackButton(true);
			mActionBar.setShowTitleIcon(true);
			mActionBar.updateView();
			// Picker mode pads the right side of the content and menu mode the left, keeping it
			// clear of the back button or the right-hand menu item.
			mActionBar.getContentContiner().setPadding(0, 0, AppContext.getResDimension(R.dimen.margin_large), 0);
		}
		else
		{
			mActionBar.addRightItem(2, R.drawable.ic_menu, 0);
			mActionBar.getContentContiner().setPadding(AppContext.getResDimension(R.dimen.margin_large), 0, 0, 0);
		}
		mActionBar.setOnActionBarListener(this);
		
		// widget
		mSearchWidget = mActionBar.addSearchWidget();
		mSearchWidget.setOnActionSerachListener(this);
		mSearchWidget.setQueryHint(R.string.query_hint_contact_number);

		// add action data
		mActionListener = new IActionListener(getBaseActivity(), 2, 2, 2);
		
		// list adapter
		mListAdapter = new ContactListAdapter(inflater, mActionListener, mUseSelect);
		
		// list
		mList = (ListView)root.findViewById(R.id.listContactResult);
		mList.setAdapter(mListAdapter);
		// The adapter also listens to list scrolling, so it sees both the data and the scroll
		// state.
		mList.setOnScrollListener(mListAdapter);
		if (mUseSelect)
		{
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					// getItem may yield null, and such taps are ignored.
					ContactInfo contact = mListAdapter.getItem(position);
					if (contact != null)
						((OnContactSelectListener)getActivity()).onContactSelect(contact);
				}
			});
		}
		
		// scroll
		IndexScroll listScroll = (IndexScroll)root.findViewById(R.id.listContactScroll);
		listScroll.setOnIndexScrollListener(this);
		mScrollLetter = (TextView)root.findViewById(R.id.listContactLetter);
		
		ColorDrawable color = new ColorDrawable(ThemeUtils.instance().getColorAttribute(mScrollLetter.getContext(), R.attr.color_main));
		// An alpha of 217 out of 255 makes the letter overlay about 85% opaque over the theme's
		// main colour.
		color.setAlpha(217);
		ThemeUtils.instance().setViewBackground(mScrollLetter, color);
		// Stays hidden until onShowLetter reveals it.
		mScrollLetter.setVisibility(View.GONE);
		
    	// update data
    	mStatus.onDataRefresh(0);

        return root;
    }
    
    @Override
    protected void refreshData(int message)
    {
    	if (mStatus.isRefresh(message))
    	{
	    	if (message == 0)
	    		updateResult();
	    	
	    	mStatus.refreshDone(message);
    	}
    }
    
    private void updateResult()
	{
    	// The filter is passed along with the list so the adapter gets both.
    	mListAdapter.updateResult(ContactManager.instance().getContactList(mSearchFilter), mSearchFilter);
    	refreshView();
	}
    
    // list view
    @Override
	public final void refreshView()
    {
    	if (mListAdapter != null)
    	{
    		mListAdapter.notifyDataSetChanged();
    	}
    }
	
	@SuppressLint("DefaultLocale")
	@Override 
	public void onSearch(String queryText)
	{
		// The case-insensitive compare skips a reload when only case changes, for example from
		// "Ann" to "ann". A null query never compares equal, so it always resets the filter to
		// empty and reloads.
		if (!mSearchFilter.equalsIgnoreCase(queryText))
		{
			if (queryText == null)
				mSearchFilter = "";
			else
				mSearchFilter = queryText.toLowerCase();
				
			updateResult();
		}
	}
	
	// option menu
	@Override
	public boolean onActionBarItemClick(int itembar, View itemView)
	{
		if (mUseSelect)
		{
			// In picker mode only item 1 does anything, and the method still returns false.
			if (itembar == 1)	// back
				((OnContactSelectListener)getActivity()).onContactCancel();
		}
		else
		{
			if (itembar == 2)		// menu
			{
				// Returning true marks the menu click as consumed; any other item falls through to
				// false.
				getBaseActivity().showPopupMenu(PopupMenuView.newPopupContactsMain(getBaseActivity()), itemView, this);
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public PopupMenuView getOptionsMenu()
	{
		return PopupMenuView.newPopupContactsMain(getBaseActivity());
	}
	
    // scroller
	@Override
	public void onShowLetter(char letter) {
		mScrollLetter.setText(String.valueOf(letter));
		// Checks visibility first so repeated letters during one drag do not reset it.
		if (!mScrollLetter.isShown())
			mScrollLetter.setVisibility(View.VISIBLE);
		
		int position = mListAdapter.getPositionFromLetter(letter);
		// -1 means the adapter has no row for that letter, so the list stays where it is.
		if (position != -1)
			mList.setSelection(position);
	}
	
	@Override
	public void onHideLetter() {
		mScrollLetter.setVisibility(View.GONE);
	}
}
