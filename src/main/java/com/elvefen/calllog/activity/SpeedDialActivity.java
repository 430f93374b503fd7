/*
 * Shows nine speed-dial slots and lets the user assign, replace or remove the number behind each.
 * Every resume redraws all slots from the stored numbers. Key 1 is a fixed voicemail slot with no
 * click handler. Tapping an empty slot starts contact selection. Tapping a filled slot opens an
 * action dialog whose handler removes the number or starts selection again. A selection comes back
 * through onActivityResult, is saved under its key and triggers a full redraw.
 */
package com.elvefen.calllog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.dialog.ActionDlg;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.util.ThemeUtils;

public class SpeedDialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_dial);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on every resume picks up numbers saved while another screen was in front.
        updateData();
    }

    protected void updateData() {
        // Each slot view id is paired with its key number, and the key is both the label and the
        // preference index.
        updateItem(findViewById(R.id.speedDial1), 1);
        updateItem(findViewById(R.id.speedDial2), 2);
        updateItem(findViewById(R.id.speedDial3), 3);
        updateItem(findViewById(R.id.speedDial4), 4);
        updateItem(findViewById(R.id.speedDial5), 5);
        updateItem(findViewById(R.id.speedDial6), 6);
        updateItem(findViewById(R.id.speedDial7), 7);
        updateItem(findViewById(R.id.speedDial8), 8);
        updateItem(findViewById(R.id.speedDial9), 9);
    }

    protected void updateItem(View itemView, final int dialKey) {
        // A missing slot view is skipped rather than failing.
        if (itemView != null) {
            ThemeUtils.instance().setPressedBackgroundTrans(itemView);

            // speed dial key
            TextView speedDialKey = (TextView) itemView.findViewById(R.id.speedDialKey);
            // speed dial image
            ImageView speedDialImage = (ImageView) itemView.findViewById(R.id.speedDialImage);
            // speed dial name
            TextView speedDialName = (TextView) itemView.findViewById(R.id.speedDialName);
            // speed dial number
            TextView speedDialNumber = (TextView) itemView.findViewById(R.id.speedDialNumber);

            speedDialKey.setText(String.valueOf(dialKey));

            // Key 1 gets the voicemail icon and label but no click listener, so tapping it does
            // nothing here.
            if (dialKey == 1) {
                // voicemail key 1
                speedDialImage.setImageResource(R.drawable.ic_speed_voice);
                speedDialImage.setColorFilter(ThemeUtils.instance().getColorAttribute(itemView.getContext(), R.attr.color_backstrong));
                speedDialImage.setBackgroundColor(ThemeUtils.instance().getColorAttribute(itemView.getContext(), R.attr.color_frontweak));

                speedDialName.setText(R.string.speed_dial_voicemail);
                speedDialNumber.setText("");

            } else {
                //  get speed dial number (if exists)
                String number = AppPrefereces.getSpeedDialNumber(dialKey);
                // An empty or null stored number shows the add placeholder with the theme tint.
                if (TextUtils.isEmpty(number)) {
                    // contact not exists, show 'Add'
                    speedDialImage.setImageResource(R.drawable.ic_speed_add);
                    speedDialImage.setColorFilter(ThemeUtils.instance().getColorAttribute(itemView.getContext(), R.attr.color_backstrong));
                    speedDialImage.setBackgroundColor(ThemeUtils.instance().getColorAttribute(itemView.getContext(), R.attr.color_frontweak));

                    speedDialName.setText(R.string.speed_dial_addcontact);
                    speedDialNumber.setText("");
                } else {

                    // The color filter is cleared so the contact photo is not tinted like the
                    // placeholder icons.
                    speedDialImage.clearColorFilter();
                    ContactInfo contactInfo = ContactManager.instance().getContactInfo(number);
                    speedDialImage.setImageDrawable(ContactImageManager.instance().getContactImage(itemView.getContext(), contactInfo.mPhotoId, true));

                    speedDialName.setText(contactInfo.mContactName);
                    speedDialNumber.setText(number);
                }
                // Re-registering on every redraw replaces the previous listener, because a view
                // holds only one click listener.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickItem(dialKey);

                    }
                });
            }
        }
    }

    /**
     * Reads the number again at tap time instead of using what was drawn. Empty opens selection
     * for this key; otherwise action dialog type 4 opens for the number.
     */
    private void onClickItem(final int dialKey) {
        // get speed dial number (if exists)
        String number = AppPrefereces.getSpeedDialNumber(dialKey);
        if (TextUtils.isEmpty(number)) {
            startActivitySpeeddialSelect(dialKey);
        } else {
            // 4 = speed dial action dialog
            ActionDlg speedDialDlg = ActionDlg.newActionDlgType(4, ActionData.fromNumber(number));
            speedDialDlg.setActionListener( new IActionListener(this) {
                @Override
                public boolean onDoAction(int actionId, ActionData actionData, boolean isSwipe) {
                    boolean isActionDone = true;
                    // The base listener handles shared actions first. Only when it returns false
                    // are actions 31 (remove) and 30 (select another) handled here. Any other
                    // action reports false.
                    if ( !super.onDoAction(actionId, actionData, isSwipe) ) {
                        if ( actionId == 31 ) {
                            // remove speed dial number
                            AppPrefereces.setSpeedDialNumber(dialKey, null);
                            updateData();
                        } else if (actionId == 30 ) {
                            // select another contact
                            startActivitySpeeddialSelect(dialKey);
                        } else {
                            isActionDone = false;
                        }
                    }
                    return isActionDone;
                }
            } );
            speedDialDlg.show(getFragmentManager(), "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                String contactNumber = data.getStringExtra("elvefen.RES_PHONE_NUMBER");
                int dialKey = data.getIntExtra("elvefen.RES_EXTRA_INT", -1);
                // The number must be non-empty and the key at least 0. The default of -1 rejects a
                // result that carries no key.
                if (!TextUtils.isEmpty(contactNumber) && dialKey >= 0) {
                    AppPrefereces.setSpeedDialNumber(dialKey, contactNumber);
                    updateData();
                }
            }
        }
    }
}
