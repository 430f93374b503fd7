/*
 * Shows the statistics of a ContactDetailsInfo in an inflated table of call and message rows. Data
 * comes in through setData, which only stores the reference. Nothing is drawn until refreshLogData
 * runs, and onResume calls it on each resume, so data set before resume appears then, while data
 * set later needs an explicit refreshLogData call. Each refresh reads one Statistics snapshot,
 * formats counts through GUIWrapperUtil and dates and durations through DateTimeUtil, and shows or
 * hides the optional rows.
 */
package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.adapter.ContactDetailsInfo;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.DeviceInfo;
import com.elvefen.calllog.util.GUIWrapperUtil;

public final class LogStatisticsFragment extends Fragment {
	
	/**
	 * Null until setData is called; while null, refreshLogData does nothing and the layout keeps
	 * its inflated defaults.
	 */
	private ContactDetailsInfo 		 mContactDetails;
	/**
	 * Only inflates the layout; values are bound later, on resume, once the view exists.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_contact_statistics, container, false);
        
        // Return it
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on every resume makes the table reflect any changes to the details object
		// made while the fragment was paused.
		refreshLogData();
	}
	
	/**
	 * Sets the contact details associated to the activity
	 * @param contactDetails The contact details
	 */
	public final void setData(ContactDetailsInfo contactDetails) {
		// Stores the reference without redrawing; call refreshLogData afterwards if the fragment
		// is already resumed.
		mContactDetails = contactDetails;
	}

	/**
	 * Refreshes the statistics shown in the view
	 */
	public final void refreshLogData() {
		// Only when the contact details are set
		if (mContactDetails != null) {
	        // This is the view returned by onCreateView, so refreshLogData must run only while
	        // that view exists, between onCreateView and the view's destruction.
	        final View view = this.getView();
	        
			// Select the statistics
	    	ContactDetailsInfo.Statistics statistics = mContactDetails.getStatistics();

	        // Show the statistics per incoming phone
	        ((TextView)view.findViewById(R.id.stat_phone_incoming_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesIncoming));
	        ((TextView)view.findViewById(R.id.stat_phone_incoming_time  )).setText(DateTimeUtil.getDuration(statistics.mDurationPhonesIncoming));
	        
	        // Show the statistics per outgoing phone
	        ((TextView)view.findViewById(R.id.stat_phone_outgoing_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesOutgoing));
	        ((TextView)view.findViewById(R.id.stat_phone_outgoing_time  )).setText(DateTimeUtil.getDuration(statistics.mDurationPhonesOutgoing));
	        
	        // Show the statistics per missed phone
	        ((TextView)view.findViewById(R.id.stat_phone_missed_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesMissed));
	        ((TextView)view.findViewById(R.id.stat_phone_missed_time  )).setText(DateTimeUtil.getDuration(0));

	        // Show the statistics per rejected phone
	        if (statistics.mNumberPhonesRejected > 0) {
		        // The rejected row appears only for a positive count: with 0 rejected calls the
		        // whole row is hidden, and with 3 it shows a count of 3.
		        view.findViewById(R.id.stat_phone_rejected_row).setVisibility(View.VISIBLE);
		        ((TextView)view.findViewById(R.id.stat_phone_rejected_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhonesRejected));
		        ((TextView)view.findViewById(R.id.stat_phone_rejected_time  )).setText(DateTimeUtil.getDuration(0));
	        } else {
		        // GONE is set explicitly because an earlier refresh with other data may have made
		        // the row visible.
		        view.findViewById(R.id.stat_phone_rejected_row).setVisibility(View.GONE);
	        }
	
	        // Show the total statistics of phones
	        ((TextView)view.findViewById(R.id.stat_phone_total_number)).setText(GUIWrapperUtil.getCallsNumber(statistics.mNumberPhones));
	        ((TextView)view.findViewById(R.id.stat_phone_total_time)).setText(DateTimeUtil.getDuration(statistics.mDurationPhones));
	        
	        // Show the statistics per message if they are supported
	        if (DeviceInfo.getDeviceManufacturer() == 2) {
	        	// The message table is shown only when DeviceInfo.getDeviceManufacturer returns 2;
	        	// any other value hides it.
	        	view.findViewById(R.id.stat_message_table).setVisibility(View.VISIBLE);

	        	// Set the statistics data
		        ((TextView)view.findViewById(R.id.stat_message_incoming  )).setText(GUIWrapperUtil.getMessagesNumber(statistics.mNumberMessagesIncoming));
		        ((TextView)view.findViewById(R.id.stat_message_outgoing  )).setText(GUIWrapperUtil.getMessagesNumber(statistics.mNumberMessagesOutgoing));
		        ((TextView)view.findViewById(R.id.stat_message_total     )).setText(GUIWrapperUtil.getMessagesNumber(statistics.mNumberMessages));
	        } else {
	        	// Hidden explicitly for the same reason as the rejected row, since a previous
	        	// refresh could have shown it.
	        	view.findViewById(R.id.stat_message_table).setVisibility(View.GONE);
	        }
	        
	        // Set the longerincoming data
	        if (statistics.mLongerIncomingDurationDate > 0) {
		        ((TextView)view.findViewById(R.id.stat_phone_longerincoming_date)).setText(DateTimeUtil.getDateTimeFormat(statistics.mLongerIncomingDurationDate));
		        ((TextView)view.findViewById(R.id.stat_phone_longerincoming_time)).setText(DateTimeUtil.getDuration(statistics.mLongerIncomingDurationTime));
		        ((TextView)view.findViewById(R.id.stat_phone_longerincoming_name)).setText(statistics.mLongerIncomingDurationName);
	        } else {
		        ((TextView)view.findViewById(R.id.stat_phone_longerincoming_date)).setText("");
		        ((TextView)view.findViewById(R.id.stat_phone_longerincoming_time)).setText(DateTimeUtil.getDuration(0));
		        ((TextView)view.findViewById(R.id.stat_phone_longerincoming_name)).setText("");
	        }
	        
	        // Set the longeroutgoing data
	        if (statistics.mLongerOutgoingDurationDate > 0) {
		        ((TextView)view.findViewById(R.id.stat_phone_longeroutgoing_date)).setText(DateTimeUtil.getDateTimeFormat(statistics.mLongerOutgoingDurationDate));
		        ((TextView)view.findViewById(R.id.stat_phone_longeroutgoing_time)).setText(DateTimeUtil.getDuration(statistics.mLongerOutgoingDurationTime));
		        ((TextView)view.findViewById(R.id.stat_phone_longeroutgoing_name)).setText(statistics.mLongerOutgoingDurationName);
	        } else {
		        ((TextView)view.findViewById(R.id.stat_phone_longeroutgoing_date)).setText("");
		        ((TextView)view.findViewById(R.id.stat_phone_longeroutgoing_time)).setText(DateTimeUtil.getDuration(0));
		        ((TextView)view.findViewById(R.id.stat_phone_longeroutgoing_name)).setText("");
	        }
	        
	        // Do not show the name, if the statistics are for a single contact
	        if (mContactDetails.getStatisticsForContact()) {
		        // The name text was already set above, so only its visibility changes here; a
		        // later refresh with aggregate details shows the value already written.
		        view.findViewById(R.id.stat_phone_longerincoming_name).setVisibility(View.GONE);
		        view.findViewById(R.id.stat_phone_longeroutgoing_name).setVisibility(View.GONE);
	        } else {
		        // Both branches set visibility so the outcome never depends on what an earlier
		        // refresh left in place.
		        view.findViewById(R.id.stat_phone_longerincoming_name).setVisibility(View.VISIBLE);
		        view.findViewById(R.id.stat_phone_longeroutgoing_name).setVisibility(View.VISIBLE);
	        }
		}
	}
}
