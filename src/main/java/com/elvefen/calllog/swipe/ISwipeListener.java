/*
 * Callback for SwipeViewGroup: onSwipeAction reports a finished swipe's action, and
 * onSwipeClickAction reports a tap on the row.
 */
package com.elvefen.calllog.swipe;

import android.view.View;

import com.elvefen.calllog.core.ContactManager;

public interface ISwipeListener {
	void		onSwipeAction(int actionType, String number, ContactManager.ContactInfo contactInfo);
	void		onSwipeClickAction(View view, int id, String number, ContactManager.ContactInfo contactInfo, String cacheName);
}
