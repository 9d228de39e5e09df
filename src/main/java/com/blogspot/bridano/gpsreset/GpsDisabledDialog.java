/*
 * Builds the alert shown when the GPS provider is off. It offers to open the system location
 * settings: Yes launches that screen through ACTION_LOCATION_SOURCE_SETTINGS and closes the
 * dialog, and No only closes it.
 */
package com.blogspot.bridano.gpsreset;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class GpsDisabledDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_gpsdisabled_title));
        builder.setMessage(getResources().getString(R.string.dialog_gpsdisabled_message));
        builder.setPositiveButton(getResources().getString(R.string.generic_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog does not re-check GPS afterwards; the user has to trigger the GPS
                // action again after returning.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.generic_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
