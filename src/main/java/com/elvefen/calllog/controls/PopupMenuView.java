/*
 * Builds themed popup menus of text rows on top of PopupWindowView. Static factories create one
 * menu per screen by adding item ids in display order. Each row's label comes from MenuItemId, or
 * from the caller for items whose label depends on state. A tap on a row dismisses the popup and
 * reports the item id and anchor to the listener. Releasing the MENU key while the popup is open
 * closes it.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.ThemeUtils;

public class PopupMenuView extends PopupWindowView {

	/**
	 * May be null, in which case a row tap only dismisses the popup.
	 */
	protected OnPopupMenuListener mListener;
	
	/**
	 * The base constructor inflates view_popup_menu into mRootView, so the container can be themed
	 * right away.
	 */
	public PopupMenuView(Context context) {
		super(context, R.layout.view_popup_menu);
		ThemeUtils.instance().updateBackgroundColor(
				mRootView.findViewById(R.id.popupMenuContainer),
				R.attr.color_frontstrong, R.attr.color_backstrong);
	}
	
	/**
	 * Any exception from positioning or from the key setup is passed to ExceptionHandling instead
	 * of reaching the caller.
	 */
	@Override
	public void show(View anchor) {
		try {
			super.show(anchor);
			
			if(mWindow != null) {
                // The content must be focusable in touch mode, or the key listener below never
                // receives key events.
                mWindow.getContentView().setFocusableInTouchMode(true);
                mWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                    	// Only the release of MENU is consumed, so the same key that opened the
                    	// menu closes it; every other key returns false and passes through.
                    	if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_MENU) {
							dismiss();
							return true;
						} else {
                			return false;
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
	}
	
	public void setOnPopupMenuListener(OnPopupMenuListener listener) {
		mListener = listener;
	}

	
	/**
	 * Returning false marks the id as unhandled, and the row's click handler then shows a "Not
	 * implemented" toast.
	 */
	public interface OnPopupMenuListener {
		boolean onMenuItemClick(int menuId, View anchorview);
	}
	
	/**
	 * GROUP_BY, SORT_BY and any unknown id get an empty label from getMenuText, so those ids need
	 * the two-argument overload.
	 */
	public void addMenuItem(final int menuId) {
		addMenuItem(menuId, MenuItemId.getMenuText(menuId));
	}
	
	/**
	 * Rows are appended to popupMenuContent in call order. Nothing is added when there is no root
	 * view. The id is captured per row for the click handler.
	 */
	public void addMenuItem(final int menuId, String menuText) {
		if(mRootView != null) {
			LinearLayout parent = (LinearLayout) mRootView.findViewById(R.id.popupMenuContent);
			
			// Inflating against the parent without attaching gives the row the parent's layout
			// params; addView below attaches it.
			View popupItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_popup_item, parent, false);
			ThemeUtils.instance().setPressedBackgroundTrans(popupItem);
			
			TextView text = (TextView)popupItem.findViewById(R.id.popupItemText);
			text.setText(menuText);
			popupItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The popup closes before the listener runs. mAncorView is the view last
                	// passed to show. The toast appears only when a listener exists and returns
                	// false.
                	dismiss();
                    if (mListener != null && mListener.onMenuItemClick(menuId, mAncorView) == false) {
                    	Toast.makeText(mAncorView.getContext(), "Not implemented", Toast.LENGTH_SHORT).show();
                    }
                }
            });
			parent.addView(popupItem);
		}
	}
	
	/**
	 * The group and sort rows show the current choice through GUIWrapperUtil titles rather than
	 * fixed labels.
	 */
	static public PopupMenuView newPopupLogView(Context context, final int groupby, final int sortby) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.GROUP_BY, GUIWrapperUtil.getGroupByTitle(groupby));
		popupMenu.addMenuItem(MenuItemId.SORT_BY, GUIWrapperUtil.getSortByTitle(sortby));
		popupMenu.addMenuItem(MenuItemId.EXPAND_ALL);
		popupMenu.addMenuItem(MenuItemId.COLLAPSE_ALL);
		
		return popupMenu;
	}
	
	/**
	 * Optional rows depend on the ModulesUtil flags at the moment the menu is built, so a menu
	 * built earlier does not pick up later changes.
	 */
	static public PopupMenuView newPopupLogSearch(Context context) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.LOG_EDIT);
		popupMenu.addMenuItem(MenuItemId.LOG_FILTER);
		popupMenu.addMenuItem(MenuItemId.LOG_VIEW);

		popupMenu.addMenuItem(MenuItemId.BACKUP);
		popupMenu.addMenuItem(MenuItemId.RESTORE);
		if (ModulesUtil.instance().hasAutoDelete()) {
			popupMenu.addMenuItem(MenuItemId.AUTO_DELETE);
		}
		if (ModulesUtil.instance().hasFakeCall()) {
			popupMenu.addMenuItem(MenuItemId.FAKE_CALL);
		}
		
		popupMenu.addMenuItem(MenuItemId.EXPORT_LOG);
		popupMenu.addMenuItem(MenuItemId.STATISTICS);
		popupMenu.addMenuItem(MenuItemId.SETTINGS);		
		
		return popupMenu;
	}
	
	/**
	 * Same tail as the search menu, without the edit, filter and view rows.
	 */
	static public PopupMenuView newPopupLogMain(Context context) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.BACKUP);
		popupMenu.addMenuItem(MenuItemId.RESTORE);
		if (ModulesUtil.instance().hasAutoDelete()) {
			popupMenu.addMenuItem(MenuItemId.AUTO_DELETE);
		}
		if (ModulesUtil.instance().hasFakeCall()) {
			popupMenu.addMenuItem(MenuItemId.FAKE_CALL);
		}

		popupMenu.addMenuItem(MenuItemId.EXPORT_LOG);
		popupMenu.addMenuItem(MenuItemId.STATISTICS);
		popupMenu.addMenuItem(MenuItemId.SETTINGS);		
		
		return popupMenu;
	}
	
	
	/**
	 * Menu for the log's edit mode, offering the three selection modes.
	 */
	static public PopupMenuView newPopupLogEdit(Context context) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.SELECT_ALL);
		popupMenu.addMenuItem(MenuItemId.SELECT_NONE);
		popupMenu.addMenuItem(MenuItemId.SELECT_CRITERIA);
		
		return popupMenu;
	}
	
	static public PopupMenuView newPopupDialer(Context context) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.SPEED_DIAL);
		popupMenu.addMenuItem(MenuItemId.SETTINGS);
		popupMenu.addMenuItem(MenuItemId.ABOUT);
		
		return popupMenu;
	}
	
	static public PopupMenuView newPopupContactsMain(Context context) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.SETTINGS);
		popupMenu.addMenuItem(MenuItemId.ABOUT);
		
		return popupMenu;
	}
	/**
	 * Like the contacts menu, with an add-to-favorites row first.
	 */
	static public PopupMenuView newPopupFavoritesMain(Context context) {
		final PopupMenuView popupMenu = new PopupMenuView(context);
		
		popupMenu.addMenuItem(MenuItemId.ADD_TO_FAVORITES);
		popupMenu.addMenuItem(MenuItemId.SETTINGS);
		popupMenu.addMenuItem(MenuItemId.ABOUT);
		
		return popupMenu;
	}
	
	/**
	 * Ids run from 0 to 20 with no gaps and no duplicates; UNKNOWN has no label.
	 */
	public static final class MenuItemId {

		public final static int UNKNOWN = 0x000;
		
		public final static int SETTINGS = 0x001;
		public final static int ABOUT = 0x002;
		public final static int STATISTICS = 0x003;
		public final static int EXPORT_LOG = 0x004;

		public final static int LOG_EDIT = 0x005;
		public final static int LOG_FILTER = 0x006;
		public final static int LOG_VIEW = 0x007;
		public final static int GROUP_BY = 0x008;
		public final static int SORT_BY = 0x009;
		
		public final static int EXPAND_ALL = 0x00a;
		public final static int COLLAPSE_ALL = 0x00b;
		public final static int SPEED_DIAL = 0x00c;
		public final static int SELECT_ALL = 0x00d;
		public final static int SELECT_NONE = 0x00e;
		public final static int SELECT_CRITERIA = 0x00f;

		public final static int ADD_TO_FAVORITES = 0x010;
		
		public final static int BACKUP = 0x11;
		public final static int RESTORE = 0x12;
		
		public final static int AUTO_DELETE = 0x13;
		
		public final static int FAKE_CALL = 0x14;

		
		/**
		 * Each known id maps to one string resource through AppContext. GROUP_BY, SORT_BY, UNKNOWN
		 * and any other value fall to default and return "". For example, BACKUP on a non-pro
		 * install yields the backup label followed by a space and the pro title in parentheses.
		 */
		public static String getMenuText(int menuId) {
			String menuText = "";
			switch (menuId) {
				case MenuItemId.ABOUT:
					menuText = AppContext.getResString(R.string.title_about);
					break;
				case MenuItemId.EXPAND_ALL:
					menuText = AppContext.getResString(R.string.title_expand);
					break;
				case MenuItemId.COLLAPSE_ALL:
					menuText = AppContext.getResString(R.string.title_collapse);
					break;
				case MenuItemId.EXPORT_LOG:
					menuText = AppContext.getResString(R.string.title_export_log);
					break;
				case MenuItemId.LOG_EDIT:
					menuText = AppContext.getResString(R.string.title_edit);
					break;
				case MenuItemId.LOG_FILTER:
					menuText = AppContext.getResString(R.string.title_filter);
					break;
				case MenuItemId.LOG_VIEW:
					menuText = AppContext.getResString(R.string.title_view);
					break;
				case MenuItemId.SETTINGS:
					menuText = AppContext.getResString(R.string.title_settings);
					break;
				case MenuItemId.STATISTICS:
					menuText = AppContext.getResString(R.string.title_statistics);
					break;
				case MenuItemId.ADD_TO_FAVORITES:
					menuText = AppContext.getResString(R.string.action_addfavorite_title);
					break;
				case MenuItemId.SPEED_DIAL:
					menuText = AppContext.getResString(R.string.setting_speeddial_name);
					break;
				case MenuItemId.SELECT_ALL:
					menuText = AppContext.getResString(R.string.title_select_all);
					break;
				case MenuItemId.SELECT_NONE:
					menuText = AppContext.getResString(R.string.title_select_none);
					break;
				case MenuItemId.SELECT_CRITERIA:
					menuText = AppContext.getResString(R.string.title_select_criteria);
					break;
				case MenuItemId.BACKUP:
					menuText = AppContext.getResString(R.string.action_backup);
					// Only BACKUP and RESTORE carry the pro marker, and only while ModulesUtil
					// reports a non-pro version.
					if (ModulesUtil.instance().isProVersion() == false)
						menuText += " (" + AppContext.getResString(R.string.pro_version_title) + ")";
					break;
				case MenuItemId.RESTORE:
					menuText = AppContext.getResString(R.string.action_restore);
					if (ModulesUtil.instance().isProVersion() == false)
						menuText += " (" + AppContext.getResString(R.string.pro_version_title) + ")";
					break;
				case MenuItemId.AUTO_DELETE:
					menuText = AppContext.getResString(R.string.title_autodelete);
					break;
				case MenuItemId.FAKE_CALL:
					menuText = AppContext.getResString(R.string.title_fakecall);
					break;
				default:
					break;
			}
			return menuText;
		}
	}
}
