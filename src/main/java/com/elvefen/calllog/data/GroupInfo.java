/*
 * Models one group in a grouped list of log entries: a key plus an insertion-ordered list of
 * LogInfo children, with each concrete subclass choosing the group title, an optional image and
 * the layout resources for its group row, header and child rows. The date, contact and direction
 * groups derive their title and image from the first child only, so they return null until
 * addChild has been called at least once. The none and unlimited groups take their titles from
 * string resources and ignore the children. GroupCheck holds three int check-state values.
 */
package com.elvefen.calllog.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.ArrayList;

public abstract class GroupInfo {
	
	public static final class GroupCheck {
		public final static int UNCHECKED = 0;
		public final static int CHECKED = 1;
		public final static int MIXED = 2;
	}
	
	/**
	 * Title is a fixed string resource and there is no image; getGroupHeaderResLayout is not
	 * overridden, so the header layout stays 0 while the group row reuses the date group layout.
	 */
	public static final class GroupNoneInfo extends GroupInfo {
		public GroupNoneInfo(final String key){
			super(key);
		}
		
		@Override
		public String getTitle() {
			return AppContext.getResString(R.string.groupby_none_title);
		}
		
		@Override
		public Drawable getImage(Context context){
			return null;
		}
		
		@Override
		public int getGroupResLayout() {
			return R.layout.list_group_date;
		}
		
		@Override
		public int getChildResLayout(boolean pinned) {
			return R.layout.list_child_image;
		}
	}
	
	public static final class GroupDateInfo extends GroupInfo {
		public GroupDateInfo(final String key){
			super(key);
		}

		/**
		 * toUpperCase() without a Locale uses the default locale, which is the lint warning
		 * suppressed here.
		 */
		@SuppressLint("DefaultLocale")
		@Override
		public String getTitle() {
			// Only the first child's date is formatted, so the title shows the date of whichever
			// entry was added first.
			LogInfo child = getFirstChild();
			return child == null ? null : DateTimeUtil.getDateFormat(child.mDate).toUpperCase();
		}
		
		@Override
		public Drawable getImage(Context context){
			return null;
		}
		
		@Override
		public int getGroupResLayout() {
			return R.layout.list_group_date;
		}
		
		@Override
		public int getChildResLayout(boolean pinned) {
			// Pinned rows get the lite image layout; unpinned rows get the full image layout.
			return pinned ? R.layout.list_child_image_lite : R.layout.list_child_image;
		}
		
		@Override
		public int getGroupHeaderResLayout() {
			return R.layout.list_group_date;
		}
	}
	
	public static final class GroupContactInfo extends GroupInfo {
		public GroupContactInfo(final String key){
			super(key);
		}
		
		@Override
		public String getTitle() {
			LogInfo child = getFirstChild();
			return child == null ? null : GUIWrapperUtil.getContactName(child);
		}
		
		@Override
		public Drawable getImage(Context context){
			// The photo is looked up by the first child's contact photo id, which goes through
			// getContactInfo and may trigger a ContactManager lookup.
			LogInfo child = getFirstChild();
			return child == null ? null : ContactImageManager.instance().getContactImage(context, child.getContactInfo().mPhotoId);
		}
		
		@Override
		public int getGroupResLayout() {
			return R.layout.list_group_contact;
		}
		
		@Override
		public int getChildResLayout(boolean pinned) {
			return R.layout.list_child_noimage;
		}
		
		@Override
		public int getGroupHeaderResLayout() {
			return R.layout.list_group_contact;
		}
	}
	
	public static final class GroupDirectionInfo extends GroupInfo {
		public GroupDirectionInfo(final String key){
			super(key);
		}
		
		@Override
		public String getTitle() {
			// Title and image both come from the first child's direction value, through
			// GUIWrapperUtil and ThemeUtils respectively.
			LogInfo child = getFirstChild();
			return child == null ? null : GUIWrapperUtil.getCallDirectionName(child.mDirection);
		}
		
		@Override
		public Drawable getImage(Context context){
			LogInfo child = getFirstChild();
			return child == null ? null : ThemeUtils.instance().getCallDirection(context, child.mDirection);
		}
		
		@Override
		public int getGroupResLayout() {
			return R.layout.list_group_direction;
		}
		
		@Override
		public int getChildResLayout(boolean pinned) {
			return R.layout.list_child_image;
		}
		
		@Override
		public int getGroupHeaderResLayout() {
			return R.layout.list_group_direction;
		}
	}
	
	/**
	 * The group row uses the pro-version view, and the child layout is 0, meaning no child layout
	 * resource is given.
	 */
	public static final class GroupUnlimitedInfo extends GroupInfo{
		public GroupUnlimitedInfo(final String id) {
			super(id);
		}
		
		@Override
		public String getTitle() {
			return AppContext.getResString(R.string.proversion_infinite_title); 
		}
		
		@Override
		public Drawable getImage(Context context){
			return null;
		}
		
		@Override
		public int getGroupResLayout() {
			return R.layout.view_pro_version;
		}
		
		@Override
		public int getChildResLayout(boolean pinned) {
			return 0;
		}
	}

	/**
	 * Children keep the order they were added; addChild neither sorts nor removes duplicates.
	 */
	protected final ArrayList<LogInfo> mChilds = new ArrayList<LogInfo>();
	
	protected final String mKey;
	
	public String getKey() {
		return mKey;
	}
	
	public GroupInfo(final String key){
		mKey = key;
	}
	
	abstract public String getTitle();
	abstract public Drawable getImage(Context context);
	abstract public int getGroupResLayout();
	abstract public int getChildResLayout(boolean pinned);
	/**
	 * Default of 0 for groups without a header layout; GroupNoneInfo and GroupUnlimitedInfo keep
	 * this value.
	 */
	public int getGroupHeaderResLayout() {
		return 0;
	}
	
	public final void addChild(LogInfo child) {
		mChilds.add(child);
	}
	
	public final LogInfo getChild(int index){
		// Out-of-range indices yield null instead of throwing, e.g. index 3 with three children
		// returns null.
		return  index >= 0 && index < mChilds.size() ? mChilds.get(index) : null;
	}
	
	public final LogInfo getFirstChild() {
		// Returns null for an empty group, which the subclasses' getTitle and getImage rely on.
		return mChilds.size() == 0 ? null : getChild(0); 
	}
	
	public final int getChildCount(){
		return mChilds.size();
	}
}
