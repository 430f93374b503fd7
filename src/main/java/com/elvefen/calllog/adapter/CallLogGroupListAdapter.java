/*
 * Renders call-log groups and their call entries in an expandable list, reading both from a
 * GroupDataSet that the adapter creates and that callers fill through getDataSet. getGroupView
 * chooses between a pro-version view, an empty header view and the group's own layout.
 * getChildView uses the layout the group picks for its children and reuses recycled rows through
 * view holders kept in each view's tag. Edit mode, filter text, scroll state and the header-group
 * flag are plain fields that are read on every bind, so a change shows only when rows are bound
 * again. Taps on checkboxes, images, swipe rows and the pro view are passed to the
 * IActionListener, and each tap is skipped when that listener is null.
 */
package com.elvefen.calllog.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.controls.CheckBoxButton;
import com.elvefen.calllog.controls.SwipeViewGroup;
import com.elvefen.calllog.data.GroupDataSet;
import com.elvefen.calllog.data.GroupInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

public class CallLogGroupListAdapter extends BaseExpandableListAdapter {

	protected final LayoutInflater mInflater;
	protected final GroupDataSet mDataSet;
	protected final IActionListener mActionListener;
	/**
	 * When true, groups and children show their checkbox and hide the no-check placeholder, and
	 * check state comes from the data set.
	 */
	protected boolean mEditMode;
	/**
	 * Lowercased query used to highlight the contact name and subname of children.
	 */
	protected String mFilterText;
	/**
	 * True only when the lowercased query is non-empty; this gates all highlighting.
	 */
	protected boolean mHasFilterText;
	/**
	 * While true, child contact images come from getContactImageCached instead of getContactImage.
	 */
	protected boolean mInScroll;
	/**
	 * When true, group 0 is drawn with the empty layout, and getChildResLayout(true) picks the
	 * child layouts.
	 */
	protected boolean mHasHeaderGroup;

	public CallLogGroupListAdapter(final LayoutInflater inflater, final IActionListener actionListener) {
		mInflater = inflater;
		mActionListener = actionListener;
		mDataSet = new GroupDataSet();
		mEditMode = false;
		mHasFilterText = false;
		mInScroll = false;
		mHasHeaderGroup = false;
	}

	public final GroupDataSet getDataSet() {
		return mDataSet;
	}

	public final void setInScroll(final boolean inScroll) {
		mInScroll = inScroll;
	}

	public final void setHeaderGroup(final boolean hasHeaderGroup) {
		mHasHeaderGroup = hasHeaderGroup;
	}

	public final void setEditMode(final boolean editMode) {
		mEditMode = editMode;
	}

	public final boolean getEditMode() {
		return mEditMode;
	}

	@SuppressLint("DefaultLocale")
	public final void setFilterText(final String query) {
		// The query must not be null, because toLowerCase would throw; it is lowercased with the
		// default locale.
		mFilterText = query.toLowerCase();
		mHasFilterText = !TextUtils.isEmpty(mFilterText);
	}

	@Override
	public GroupInfo getGroup(final int groupPosition) {
		return mDataSet.getGroup(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mDataSet.getGroupCount();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		// Ids are plain positions, which is consistent with hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public LogInfo getChild(final int groupPosition, final int childPosition) {
		final GroupInfo group = mDataSet.getGroup(groupPosition);
		// A missing group yields a null child, and getChildView then leaves the row unbound.
		return group == null ? null : group.getChild(childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		final GroupInfo group = mDataSet.getGroup(groupPosition);
		return group == null ? 0 : group.getChildCount();
	}

	/*
	 * All child items selectable.
	 */
	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
		final GroupInfo groupInfo = getGroup(groupPosition);
		// list_group_date is used as a fallback when there is no group at this position.
		int groupResLayout = R.layout.list_group_date;
		if (groupInfo != null) {
			groupResLayout = groupInfo.getGroupResLayout();
		}

		// The pro-version row is inflated fresh on every bind and carries no holder tag, so a
		// recycled view is never reused for it.
		if (groupResLayout == R.layout.view_pro_version) {
			convertView = getUnlimitedView();
		} else if (mHasHeaderGroup && groupPosition == 0) {
			// The header row also gets no tag, so if this view later comes back as convertView for
			// a normal group, the check below sees a null tag and inflates a proper layout.
			convertView = mInflater.inflate(R.layout.list_group_empty, null);
		} else {
			// Only a recycled view that carries a GroupViewHolder is rebound; rows from the pro or
			// header layouts carry no tag and are replaced.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(groupResLayout, null);

				ThemeUtils.instance().setPressedBackgroundTrans(convertView);

				final GroupViewHolder viewHolder = new GroupViewHolder();
				viewHolder.mGroupCheck = (CheckBoxButton) convertView.findViewById(R.id.groupCheck);
				viewHolder.mGroupNoCheck = convertView.findViewById(R.id.groupNoCheck);
				viewHolder.mGroupImage = (ImageView) convertView.findViewById(R.id.groupImage);
				viewHolder.mGroupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
				viewHolder.mGroupCount = (TextView) convertView.findViewById(R.id.groupCount);
				convertView.setTag(viewHolder);
			}

			if (groupInfo != null) {
				final GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
				final Context context = convertView.getContext();

				if (mEditMode) {
					// The position is copied into a final local so the click listener can report
					// which group was toggled.
					final int groupCheckPos = groupPosition;
					holder.mGroupCheck.setVisibility(View.VISIBLE);
					holder.mGroupNoCheck.setVisibility(View.GONE);
					holder.mGroupCheck.setCheckState(mDataSet.getGroupCheck(groupPosition));
					holder.mGroupCheck.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (mActionListener != null) {
								mActionListener.onGroupCheck(groupCheckPos);
							}
						}
					});
				} else {
					holder.mGroupCheck.setVisibility(View.GONE);
					holder.mGroupNoCheck.setVisibility(View.VISIBLE);
					// Clears the checkbox on the way out of edit mode, so a reused row does not
					// keep a stale check if edit mode is turned on again.
					holder.mGroupCheck.setChecked(false);
				}

				// The image is bound only when the inflated layout leaves it visible, so layouts
				// that hide it skip the image work.
				if (holder.mGroupImage.getVisibility() == View.VISIBLE) {
					// The direction layout shows the drawable as image content; the other layouts
					// set it as the background, and a tap opens the quick action for the group's
					// first child.
					if (groupResLayout == R.layout.list_group_direction) {
						holder.mGroupImage.setImageDrawable(groupInfo.getImage(context));
					} else {
						ThemeUtils.instance().setViewBackground(holder.mGroupImage, groupInfo.getImage(context));
						holder.mGroupImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								if (mActionListener != null) {
									mActionListener.onQuickAction(v, ActionData.fromLogInfo(groupInfo.getFirstChild()));
								}
							}
						});
					}
				}

				holder.mGroupTitle.setText(groupInfo.getTitle());

				// The child count is shown in parentheses; for example, a group with 5 calls shows
				// "(5)".
				holder.mGroupCount.setText("(" + String.valueOf(groupInfo.getChildCount()) + ")");
			}
		}

		return convertView;
	}

	/**
	 * Builds a fresh pro-version row whose tap calls onUnlimited on the listener.
	 */
	protected View getUnlimitedView() {
		// unlimited view
		final View convertView = mInflater.inflate(R.layout.view_pro_version, null);
		ThemeUtils.instance().setPressedBackgroundTrans(convertView);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mActionListener != null) {
					mActionListener.onUnlimited();
				}
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		final GroupInfo groupInfo = getGroup(groupPosition);
		// list_child_image is used as a fallback when the group is missing.
		int childResLayout = R.layout.list_child_image;
		if (groupInfo != null) {
			childResLayout = groupInfo.getChildResLayout(mHasHeaderGroup);
		}

		// A recycled row is reused only if its holder was built for the same layout resource;
		// otherwise a new row is inflated, because the child layouts differ. The tag is cast
		// straight to ChildViewHolder, so every child view must come from this method.
		if (convertView == null || ((ChildViewHolder) convertView.getTag()).mResLayout != childResLayout) {
			convertView = mInflater.inflate(childResLayout, null);

			final ChildViewHolder viewHolder = new ChildViewHolder();
			viewHolder.mResLayout = childResLayout;
			viewHolder.mCallCheck = (CheckBoxButton) convertView.findViewById(R.id.callCheck);
			viewHolder.mCallNoCheck = convertView.findViewById(R.id.callNoCheck);
			viewHolder.mContactImage = (ImageView) convertView.findViewById(R.id.contactImage);
			viewHolder.mContactName = (TextView) convertView.findViewById(R.id.contactName);
			viewHolder.mContactSubname = (TextView) convertView.findViewById(R.id.contactSubname);
			viewHolder.mCallDate = (TextView) convertView.findViewById(R.id.callDate);
			viewHolder.mCallDuration = (TextView) convertView.findViewById(R.id.callDuration);
			viewHolder.mCallDirection = (ImageView) convertView.findViewById(R.id.callDirection);
			viewHolder.mCallType = (ImageView) convertView.findViewById(R.id.callType);

			convertView.setTag(viewHolder);
		}

		final LogInfo logInfo = getChild(groupPosition, childPosition);
		if (logInfo != null) {
			final ChildViewHolder holder = (ChildViewHolder) convertView.getTag();
			final Context context = convertView.getContext();

			if (mEditMode) {
				holder.mCallNoCheck.setVisibility(View.GONE);
				holder.mCallCheck.setVisibility(View.VISIBLE);
				// In edit mode, check state is looked up in the data set by the call's id, not by
				// position.
				holder.mCallCheck.setChecked(mDataSet.getIsCheck(logInfo.mId));
				final LogInfo logInfoClick = logInfo;
				holder.mCallCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (mActionListener != null) {
							mActionListener.onItemCheck(logInfoClick.mId);
						}
					}
				});
			} else {
				// The check is cleared before the checkbox is hidden, so a row reused later in
				// edit mode starts unchecked until it is set from the data set.
				holder.mCallCheck.setChecked(false);
				holder.mCallCheck.setVisibility(View.GONE);
				holder.mCallNoCheck.setVisibility(View.VISIBLE);
			}

			if (holder.mContactImage.getVisibility() == View.VISIBLE) {
				// During a fling only the cached image is fetched, and the scroll listener's
				// rebind loads full images afterwards.
				if (mInScroll) {
					ThemeUtils.instance().setViewBackground(holder.mContactImage, ContactImageManager.instance().getContactImageCached(context, logInfo.getContactInfo().mPhotoId));
				} else {
					ThemeUtils.instance().setViewBackground(holder.mContactImage, ContactImageManager.instance().getContactImage(context, logInfo.getContactInfo().mPhotoId));
				}
				final LogInfo logInfoClick = logInfo;
				holder.mContactImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (mActionListener != null) {
							mActionListener.onQuickAction(v, ActionData.fromLogInfo(logInfoClick));
						}
					}
				});
			}

			// The name is bound only if the layout shows it, and the filter is highlighted in it
			// when a query is set.
			if (holder.mContactName.getVisibility() == View.VISIBLE) {
				final String contactName = GUIWrapperUtil.getContactName(logInfo);
				if (mHasFilterText) {
					holder.mContactName.setText(Utils.getTextHighlight(context, contactName, mFilterText, false, false));
				} else {
					holder.mContactName.setText(contactName);
				}
			}

			String contactSubName = GUIWrapperUtil.getContactSubname(logInfo);
			// The no-image layout replaces the subname with the raw number, so a filter then
			// highlights digits in the number.
			if (childResLayout == R.layout.list_child_noimage) {
				contactSubName = logInfo.mNumber;
			}
			if (mHasFilterText) {
				holder.mContactSubname.setText(Utils.getTextHighlight(context, contactSubName, mFilterText, false, false));
			} else {
				holder.mContactSubname.setText(contactSubName);
			}

			// The lite layout shows only the time of the call; every other layout shows the date
			// and the time.
			if (childResLayout == R.layout.list_child_image_lite) {
				holder.mCallDate.setText(DateTimeUtil.getTimeFormat(logInfo.mDate));
			} else {
				holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(logInfo.mDate));
			}

			holder.mCallDuration.setText(DateTimeUtil.getDuration(logInfo.mDuration));

			holder.mCallDirection.setImageDrawable(ThemeUtils.instance().getCallDirection(context, logInfo.mDirection));
			holder.mCallType.setImageDrawable(ThemeUtils.instance().getCallType(context, logInfo.mType));

			// Swipe rows get the call and the listener, so swipe actions act on this entry; other
			// row types skip this step.
			if (SwipeViewGroup.class.isInstance(convertView)) {
				((SwipeViewGroup) convertView).setLogInfo(logInfo, mActionListener);
			}
		}

		return convertView;
	}

	/**
	 * Caches a group row's subviews in its tag so that rebinding avoids findViewById.
	 */
	static class GroupViewHolder {
		protected CheckBoxButton mGroupCheck;
		protected View mGroupNoCheck;
		protected ImageView mGroupImage;
		protected TextView mGroupTitle;
		protected TextView mGroupCount;
	}

	static class ChildViewHolder {
		/**
		 * The layout resource this row was inflated from, compared in getChildView to decide
		 * whether the row can be reused.
		 */
		protected int mResLayout;
		protected CheckBoxButton mCallCheck;
		protected View mCallNoCheck;
		protected ImageView mContactImage;
		protected TextView mContactName;
		protected TextView mContactSubname;
		protected TextView mCallDate;
		protected TextView mCallDuration;
		protected ImageView mCallDirection;
		protected ImageView mCallType;
	}
}
