/*
 * Launcher screen. It stores the intent's startParams in the application, then on each resume
 * either shows a non-cancelable cellular-data notice or, once the notice has been accepted, opens
 * MainActivity and finishes itself.
 */
package com.sybevik.lfeshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Splash extends Activity {
    LfeApplication app;
    private AlertDialog dataMsg;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        app = (LfeApplication) getApplication();
        // Null when the intent has no extras or no startParams entry.
        app.setStartParams(getStartParams());
        Log.d("LFESTATE","Create Splash");
    }
    @Override public void onResume() {
        super.onResume();

        // Checked on every resume, so the message reappears until it is accepted; one still
        // showing is not shown again.
        if(!app.getAcceptData()) {
            if (dataMsg == null || !dataMsg.isShowing()) {
                showDataMsg();
            }
        }
        else {
            startMainActivity();
        }
    }
    private void startMainActivity() {
        Log.d("LFESTATE", "Launch Main from Splash");
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
    private void showDataMsg() {
        String msg = getResources().getString(R.string.cellular_data_msg);
        // Kept in a field so onResume can tell whether the notice is already on screen.
        AlertDialog dlg = dataMsg = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                    // Saved before navigating, so later resumes go straight to MainActivity.
                    app.setAcceptData(true);
                    startMainActivity();
                })
                .setOnCancelListener(dialog -> dialog.dismiss())
                .create();
        dlg.setCancelable(false);
        dlg.show();
    }
    private String getStartParams() {
        Bundle bundle = getIntent().getExtras();
        if(bundle == null)
            return null;
        return bundle.getString("startParams");
    }
}
