/*
 * Dialog button handler that dismisses the dialog, loads spinValue (default 6) from CallConfig
 * into SimCallActivity, then starts dialing.
 */
package com.jalnevio.mvc;

import android.content.Context;
import android.content.DialogInterface;

class StartDialOnClickListener implements DialogInterface.OnClickListener{
    final SimCallActivity simCallActivity;

    StartDialOnClickListener(SimCallActivity simCallActivity){
        this.simCallActivity=simCallActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Creates the activity's preferences lazily if still unset.
        if(simCallActivity.preferences==null){
            simCallActivity.preferences=simCallActivity.getSharedPreferences("CallConfig", Context.MODE_PRIVATE);
        }
        simCallActivity.spinValue=simCallActivity.preferences.getInt("spinValue",6);
        simCallActivity.startToDial();
    }
}
