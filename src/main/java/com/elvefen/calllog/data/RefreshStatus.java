/*
 * Tracks four refresh slots indexed 0 to 3: whether each has a pending refresh and whether it
 * listens for refreshes, along with a visibility flag and a theme id. onDataRefresh marks a
 * registered slot pending and returns true only while visible; refreshDone clears the slot. All
 * slots start registered except slot 2, and out-of-range ids are ignored or read as false.
 */
package com.elvefen.calllog.data;

import java.util.Arrays;

public final class RefreshStatus {

	private boolean mVisible;
	private final boolean[] mRefresh; 
	private final boolean[] mRegisterForRefresh;
	
	private int mThemeId;
	
	public RefreshStatus() {
		mVisible = false;
		mRefresh = new boolean[4];
		mRegisterForRefresh = new boolean[4];
		mThemeId = 0;
		
		mVisible = false;
		Arrays.fill(mRefresh, false);
		Arrays.fill(mRegisterForRefresh, true);
		
		mRegisterForRefresh[2] = false;
	}
	
	public final boolean getIsVisible(){
		return mVisible;
	}
	
	public final void setIsVisible(boolean visible) {
		mVisible = visible;
	}
	
	public final boolean onDataRefresh(int refreshId) {
		boolean refresh = false;
		// An unregistered slot is not marked pending and returns false even when visible.
		if(refreshId >= 0 && refreshId < 4 && mRegisterForRefresh[refreshId]) {
			mRefresh[refreshId] = true;
			refresh = mVisible;
		}
		return refresh;
	}
	
	public final void refreshDone(int refreshId) {
		if(refreshId >= 0 && refreshId < 4) {
			mRefresh[refreshId] = false;
		}
	}
	
	public final boolean isRefresh(int refreshId){
		return refreshId >= 0 && refreshId < 4 ? mRefresh[refreshId] : false;
	}

	public int getThemeId() {
		return mThemeId;
	}
	
	public void setThemeId(int themeId) {
		mThemeId = themeId;
	}
	
	public void setRegisterForRefresh(int refreshId, boolean refresh) {
		if(refreshId >= 0 && refreshId < 4) {
			mRegisterForRefresh[refreshId] = refresh;
		}
	}
	
	public boolean isRegisterForRefresh(int refreshId){
		return refreshId >= 0 && refreshId < 4 ? mRegisterForRefresh[refreshId] : false;
	}

}
