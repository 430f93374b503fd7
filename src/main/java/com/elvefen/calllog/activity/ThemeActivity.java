package com.elvefen.calllog.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.adapter.ThemeGridAdapter;
import com.elvefen.calllog.util.AppTheme;
import com.elvefen.calllog.util.ModulesUtil;

/**
 * Grid of the themes. A Pro theme asks for the Pro version first; another choice is stored and
 * the screens behind this one come back in it when they resume.
 */
public class ThemeActivity extends BaseActivity {

	private ThemeGridAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);
		initView();

		mAdapter = new ThemeGridAdapter(getLayoutInflater());
		GridView gridView = (GridView) findViewById(R.id.gridViewTheme);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int themeId = (int) id;
				if (themeId >= AppTheme.MIN_PRO_VERSION && !ModulesUtil.instance().isProVersion()) {
					showPurchaseProDlg(true);
					return;
				}
				AppTheme.instance().setThemeId(themeId);
				finish();
			}
		});
	}

	@Override
	protected void refreshData(int refreshType) {
		// a purchase made from here takes the Pro marks off the grid
		if (refreshType == 3 && mAdapter != null)
			mAdapter.notifyDataSetChanged();
		super.refreshData(refreshType);
	}
}
