/*
 * Presents a fixed list of theme ids in a grid, in the order of mThemes. getItem and getItemId
 * both return the theme id at a position. getView shows the theme's image and name from AppTheme
 * and prefixes the name of the current theme with the theme_default string. It shows a pro badge
 * on themes with id 2 or more when the pro version is not active.
 */
package com.elvefen.calllog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.AppTheme;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.ThemeUtils;

public final class ThemeGridAdapter extends BaseAdapter {
	// theme ids in display order
	protected final int[] mThemes = new int[] { 
		0, 1, 
		3, 4, 
		2, 5, 
		6, 7, 
		8, 9, 
		10 };

	protected final LayoutInflater mInflater;

	public ThemeGridAdapter(LayoutInflater layoutInflater) {
		mInflater = layoutInflater;
	}

	@Override
	public int getCount() {
		return mThemes.length;
	}

	@Override
	public Integer getItem(int position) {
		return mThemes[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the theme id, not the position, so AdapterView click callbacks receive the
		// theme directly. For example, position 4 yields id 2.
		return mThemes[position];
	}

	static class ViewHolder {
		protected ImageView mThemeImage;
		protected ImageView mThemePro;
		protected TextView mThemeName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Integer theme = getItem(position);

		if (theme != null) {
			View view = convertView;

			if (view == null) {
				// A new cell is inflated and its three subviews are cached in the tag. A recycled
				// cell is only rebound.
				view = mInflater.inflate(R.layout.grid_theme_item, null);
				ThemeUtils.instance().setPressedBackgroundTrans(view);
				ViewHolder holder = new ViewHolder();
				holder.mThemeImage = (ImageView) view.findViewById(R.id.themeImage);
				holder.mThemePro = (ImageView) view.findViewById(R.id.themePro);
				holder.mThemeName = (TextView) view.findViewById(R.id.themeName);
				view.setTag(holder);
			}

			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.mThemeImage.setImageResource(AppTheme.getThemeImageRes(theme));
			String themeName = AppTheme.getThemeName(theme);
			// The default prefix is set per bind, so moving the current theme only needs the grid
			// redrawn.
			if (theme == AppTheme.instance().getThemeId()) {
			    themeName = AppContext.getResString(R.string.theme_default) + themeName;
			}
			holder.mThemeName.setText(themeName);
            // themes with id 2 and above need the pro version
            if (!ModulesUtil.instance().isProVersion() && theme >= 2) {
				holder.mThemePro.setVisibility(View.VISIBLE);
            } else {
				// The badge must be hidden explicitly, because a recycled cell may have shown it
				// for a pro theme.
				holder.mThemePro.setVisibility(View.GONE);			
            }
			convertView = view;
		}
		return convertView;
	}
}
