/*
 * Shows an upgrade prompt from a fixed layout, with Upgrade and Cancel buttons and no title. When
 * the dialog is created for a feature, the layout's title and subtitle are replaced with
 * feature-specific text.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;

public final class ProVersionDlg extends DialogBase
{
	protected boolean		mForFeature = false;

	public ProVersionDlg() { }

	public static ProVersionDlg newInstance(boolean forFeature)
	{
		ProVersionDlg dlg = new ProVersionDlg();
		dlg.mForFeature = forFeature;
		dlg.setPositiveText(R.string.dialog_upgrade);
		dlg.setNegativeText(R.string.dialog_cancel);
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		View view = createView(inflater, container);
		LinearLayout contentView = getContentView(view);
		// With attach set to true, inflate returns contentView itself, which is why the cast to
		// ViewGroup holds.
		ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.view_pro_version, contentView, true);

		if(mForFeature)
		{
			((TextView)itemView.findViewById(R.id.proVersionTitle)).setText(R.string.upgrade_topro_title);
			((TextView)itemView.findViewById(R.id.proVersionSubtitle)).setText(R.string.proversion_feature_upgrade);
		}

		// Clears the padding of the scroll container so the inflated layout fills it edge to edge.
		view.findViewById(R.id.dialogContentScroll).setPadding(0, 0, 0, 0);
		return view;
	}
 }
