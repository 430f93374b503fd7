/*
 * Shows a contact's photo and three doughnut charts for incoming, outgoing and missed activity.
 * setData supplies the ContactDetailsInfo, and refreshData then draws the photo on message 0 and
 * the statistics on messages 1 and 3. The statistics path also loads the photo while
 * mContactImageSet is still false. mContactImageSet records whether refreshContact reached the
 * image view. Tapping the photo opens a quick action built from the contact's number.
 */
package com.elvefen.calllog.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.data.ContactDetailsInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.view.DoughnutView;

public final class ContactInfoFragment extends BaseFragment
{
	// init
	private ContactDetailsInfo mContactDetails = null;
	/**
	 * Set by refreshContact once the image view was found and given a drawable; this class never
	 * resets it.
	 */
	private boolean mContactImageSet = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_contact_info, container, false);
		
		// action listener
		mActionListener = new IActionListener(getBaseActivity(), 1, 0, 0);
	    
		// contact image click
		ImageView contactImage = (ImageView)root.findViewById(R.id.contactInfoImage);
		if (contactImage != null)
			contactImage.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// Taps that arrive before setData are ignored.
					if (mContactDetails != null)
					{
						ActionData data = ActionData.fromNumber(mContactDetails.getNumber());
						mActionListener.onQuickAction(v, data);
					}
				}
			});
		
		return root;
	}
    
	@Override
    protected void refreshData(int message)
    {
    	if (mStatus.isRefresh(message))
		{
    		switch (message)
    		{
    			case 0:
    				refreshContact();
    				break;
    				
				case 1:
    			case 3:
    				refreshStatistics();
    				// Covers statistics arriving before the photo has been drawn, so message 1 or
    				// 3 alone still shows the image.
    				if (!mContactImageSet)
    					refreshContact();
    				break;
    				
    			default:
    				break;
    		}
    		
    		mStatus.refreshDone(message);
    	}
    }
	
	// contact data
	private void refreshContact()
	{
		// init
		View root = getView();
		// getView() is null before onCreateView returns or after the view is destroyed, so this
		// guard protects the lookup below.
		if (mContactDetails == null || root == null)
			return;
		
		// contact image
		ImageView contactImage = (ImageView)root.findViewById(R.id.contactInfoImage);
		if (contactImage != null)
		{
			// The photo id comes from the contact info held by the details, so photo and
			// statistics always describe the same contact.
			Drawable image = ContactImageManager.instance().getContactImage(root.getContext(), mContactDetails.getContactInfo().mPhotoId, true);	
			ThemeUtils.instance().setViewBackground(contactImage, image);
			mContactImageSet = true;
		}
	}
	
	// statistics information
	private void refreshStatistics()
	{
		// init
		if (mContactDetails == null)
			return;
		
		View root = getView();
		ContactDetailsInfo.Statistics stats = mContactDetails.getStatistics();
			
		// incoming
		View incoming = root.findViewById(R.id.doughnut_incoming);
		// Each chart gets a total and a shown number. For incoming, the number is phones plus
		// messages; for example, 6 calls and 2 messages show 8.
		updateDoughnutView(incoming, stats.mTotalIncoming, stats.mNumberPhonesIncoming + stats.mNumberMessagesIncoming, R.attr.color_callin, R.string.calldirection_incoming);
				
		// outgoing
		View outgoing = root.findViewById(R.id.doughnut_outgoing);
		updateDoughnutView(outgoing, stats.mTotalOutgoing, stats.mNumberPhonesOutgoing + stats.mNumberMessagesOutgoing, R.attr.color_callout, R.string.calldirection_outgoing);
		
		// missed
		View missed = root.findViewById(R.id.doughnut_missed);
		// Missed merges missed and rejected: the total adds both totals, while the shown number
		// adds only the phone counts for the two, with no messages. For example, 3 missed and 1
		// rejected phone calls show 4.
		updateDoughnutView(missed, stats.mTotalMissed + stats.mTotalRejected, stats.mNumberPhonesMissed + stats.mNumberPhonesRejected, R.attr.color_callmissed, R.string.calldirection_missed);
	}
	
	private void updateDoughnutView(View view, int total, int number, int colorAttr, int textId)
	{
		if (view != null)
		{		
			// text
			TextView title = (TextView)view.findViewById(R.id.doughnut_title);
			// The title is drawn from a string resource in upper case, so every chart heading has
			// the same casing.
			title.setText(AppContext.getResStringUpper(textId));
			
			// chart
			DoughnutView chart = (DoughnutView)view.findViewById(R.id.doughnut_view);
			// The chart receives the total, the shown number and the theme colour resolved for
			// this view's context; the text below repeats only the number.
			chart.updateDrawNumber(total, number, ThemeUtils.instance().getColorAttribute(view.getContext(), colorAttr));
			
			// number
			TextView number_text = (TextView)view.findViewById(R.id.doughnut_number);
			number_text.setText(String.valueOf(number));
		}
	}
	
	public final void setData(ContactDetailsInfo contactDetails)
	{
		mContactDetails = contactDetails;
	}
}
