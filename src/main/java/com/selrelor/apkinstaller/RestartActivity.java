package com.selrelor.apkinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Restarts the app: kills the process whose pid is passed in the extra,
 * launches the app's launcher activity in a fresh task and then exits its
 * own process.
 */
public class RestartActivity extends Activity {

    public static final String EXTRA_PID = "main_pid";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int mainPid = getIntent().getIntExtra(EXTRA_PID, -1);
        // When the extra is absent, the default of -1 skips the kill.
        if (mainPid > 0) {
            // Kill the old process outright.
            android.os.Process.killProcess(mainPid);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TASK discards any existing task, so the launcher activity starts fresh.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
        // Make sure this process is gone too.
        Runtime.getRuntime().exit(0);
    }

    public static void restart(Activity from) {
        Intent i = new Intent(from, RestartActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The pid is captured in the caller's process. The rest of onCreate runs only if
        // RestartActivity lives in a different process from that pid.
        i.putExtra(EXTRA_PID, android.os.Process.myPid());
        from.startActivity(i);
    }
}
