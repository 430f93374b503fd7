/*
 * Shows the dialer search matches for a filter string as a list inside the base dialog layout and
 * reports the picked number. The filter is set through newInstance, saved with the instance state
 * and restored in onCreateView, so a rebuilt dialog searches the same text again. Any tap on a row
 * closes the dialog; the listener receives the row's number only when the row has data.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.adapter.DialerResultListAdapter;
import com.elvefen.calllog.data.DialerSearchInfo;
import com.elvefen.calllog.manager.ContactManager;

public class DialerResultDlg extends DialogBase {

    public interface OnDialerResultListener {

        void onDialerSearchResultClick(String number);
    }

    private static final String STATE_FILTER = "dialer_result_filter";

    protected String mFilter = "";
    private OnDialerResultListener mListener = null;

    public static DialerResultDlg newInstance(String filter) {
        DialerResultDlg fragment = new DialerResultDlg();
        fragment.setFilter(filter);
        return fragment;
    }

    public void setOnDialerSearchResultListener(OnDialerResultListener listener) {
        mListener = listener;
    }

    protected void setFilter(String filter) {
        mFilter = filter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FILTER, mFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before createView, so that the base layout shows the list container and
        // getContentView returns it instead of the scroll area.
        mContentList = true;

        // A saved filter takes precedence over the one from newInstance, because the field set
        // there does not survive the fragment being rebuilt.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FILTER)) {
            mFilter = savedInstanceState.getString(STATE_FILTER);
        }

        View dlgView = createView(inflater, container);

        ListView listView = (ListView) inflater.inflate(R.layout.dialog_dialer_result, getContentView(dlgView), true)
                                               .findViewById(R.id.listDialerResult);
        // The adapter gets both the search results for the filter and the filter text itself; it
        // also serves as the scroll listener.
        final DialerResultListAdapter listAdapter = new DialerResultListAdapter(
                inflater, ContactManager.instance().getDialSeach(mFilter),
                mFilter);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DialerSearchInfo dialerSearchInfo = listAdapter.getItem(position);
                 // The dialog is dismissed even when the row has no data or no listener is set.
                 if (dialerSearchInfo != null && mListener != null) {
                    mListener.onDialerSearchResultClick(dialerSearchInfo.mNumber);
                }

                getDialog().dismiss();
            }
        });

        return dlgView;
    }
}
