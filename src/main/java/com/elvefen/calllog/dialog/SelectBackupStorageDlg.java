/*
 * Lets the user choose a storage location for a backup operation and collects the result in
 * mSelectStorage, which the caller reads through getSelectedStorage. The operation type comes from
 * newInstance. Operation type 0 also gets a newly generated file name and a settings area showing
 * the name and location. Each storage becomes a RadioControl, and a simulated click on the last
 * used location, or on the first entry, fills in the starting selection.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.backup.BackupStorageInfo;
import com.elvefen.calllog.backup.DataStorageUtil;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.controls.RadioControl;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.ArrayList;

public class SelectBackupStorageDlg extends DialogBase
{
	/**
	 * Shared by the factory, the click handlers and getSelectedStorage; handlers write into this
	 * one object instead of replacing it.
	 */
	private RequestOpBackup.Storage	mSelectStorage = new RequestOpBackup.Storage();

	public SelectBackupStorageDlg() { }

	public static SelectBackupStorageDlg newInstance(int operType)
	{
		SelectBackupStorageDlg dlg = new SelectBackupStorageDlg();
		dlg.mSelectStorage.mOperationType = operType;
		dlg.setTitle(R.string.dlg_select_storage_title);
		dlg.setPositiveText(R.string.dialog_ok);
		dlg.setNegativeText(R.string.dialog_cancel);
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		final View view = createView(inflater, container);
		final LinearLayout contentView = getContentView(view);

		final View storageView = inflater.inflate(R.layout.dialog_storage_select, contentView, true);

		// operation type 0 is a new backup
		if(mSelectStorage.mOperationType == 0)
		{
			// Generates a new name each time the view is built.
			mSelectStorage.mStorageInfo.mFileName = BackupStorageInfo.getBackupNewFileName();
			((TextView)storageView.findViewById(R.id.storageBackupName)).setText(mSelectStorage.mStorageInfo.mFileName);
			storageView.findViewById(R.id.storageSettingsContainer).setVisibility(View.VISIBLE);
		}
		else
		{
			storageView.findViewById(R.id.storageSettingsContainer).setVisibility(View.GONE);
		}

		RadioControl defaultOption = null;
		final LinearLayout storageContainer = (LinearLayout)storageView.findViewById(R.id.storageLocationContainer);

		// Location of the last backup, defaulting to an empty string when the preference is
		// absent.
		final String lastStorage = AppPrefereces.getStringPref(
				"pref.backup.last.location",
				"");

		ArrayList<BackupStorageInfo> storageList = DataStorageUtil.getAllStorageInfo(false);

		for(final BackupStorageInfo storageInfo : storageList)
		{
			final RadioControl radioControl = new RadioControl(inflater.getContext());
			radioControl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppContext.getResDimension(R.dimen.size_medium)));

			// The first control is the fallback. A later location match overrides it, and with
			// several matches the last one wins.
			if(defaultOption == null) { defaultOption = radioControl; }
			if(lastStorage.equals(storageInfo.mLocation))
			{ defaultOption = radioControl; }

			radioControl.setMultiLineText(storageInfo.mDisplayName);
			radioControl.setImageDrawable(ThemeUtils.instance().getStorageType(getActivity(), storageInfo.mStorageType));
			radioControl.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					radioControl.uncheckOthers(storageContainer);

					// Copies fields into the existing storage info rather than replacing it, so
					// the mFileName set for a new backup is kept.
					mSelectStorage.mStorageInfo.mFilePath = storageInfo.mFilePath;
					mSelectStorage.mStorageInfo.mLocation = storageInfo.mLocation;
					mSelectStorage.mStorageInfo.mDisplayName = storageInfo.mDisplayName;
					mSelectStorage.mStorageInfo.mStorageType = storageInfo.mStorageType;

					// Only a new backup shows the chosen location in the settings area.
					if(mSelectStorage.mOperationType == 0)
					{
						((TextView)contentView.findViewById(R.id.storageBackupLocation)).setText(mSelectStorage.mStorageInfo.mLocation);
					}
				}
			});
			storageContainer.addView(radioControl);
		}

		if(defaultOption != null)
		{
			// performClick runs the listener above, so mSelectStorage holds a storage even if the
			// user never taps. With an empty list nothing is selected and only the fields set
			// earlier are filled.
			defaultOption.performClick();
		}

		return view;
	}

	public RequestOpBackup.Storage getSelectedStorage()
	{
		return mSelectStorage;
	}
}
