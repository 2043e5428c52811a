/* Small working replacement for the rating dialog library (not served): it counts launches
 * and shows an AlertDialog that asks the user to rate the app in the store. The dialog shows
 * when asked for, so the install days, launch times, remind interval and debug settings go unused. */
package hotchemi.android.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate {
    private static final String PREFS = "android_rate_pref_file";
    private static AppRate singleton;
    private Context context;
    private boolean showLaterButton;
    private OnClickButtonListener listener;

    public static AppRate with(Context context) {
        if (singleton == null) {
            singleton = new AppRate();
        }
        singleton.context = context.getApplicationContext();
        return singleton;
    }

    public AppRate setInstallDays(int installDays) {
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        return this;
    }

    public AppRate setRemindInterval(int remindInterval) {
        return this;
    }

    public AppRate setShowLaterButton(boolean showLaterButton) {
        this.showLaterButton = showLaterButton;
        return this;
    }

    public AppRate setDebug(boolean debug) {
        return this;
    }

    public AppRate setOnClickButtonListener(OnClickButtonListener listener) {
        this.listener = listener;
        return this;
    }

    public void monitor() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("install_date")) {
            editor.putLong("install_date", System.currentTimeMillis());
        }
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).apply();
    }

    public void showRateDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // None of the three buttons writes anything to the preferences, so every
                        // call to showRateDialog shows the dialog again; in the library, the
                        // positive and negative buttons record that the dialog should not appear
                        // again, and the neutral button records when to remind the user.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        }
                        if (listener != null) {
                            listener.onClickButton(which);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("Rate this app")
                        .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
                        .setPositiveButton("Rate it now", click)
                        .setNegativeButton("No, thanks", click);
                if (showLaterButton) {
                    builder.setNeutralButton("Remind me later", click);
                }
                builder.show();
            }
        });
    }
}
