/*
 * Launches share screens from static calls: init stores the Activity and Handler, and each share
 * method posts its work to that Handler, so the intent is built and started on the Handler's
 * thread. Calling either method before init fails on the null Handler. plusShareActivity opens a
 * Google+ share for one URL, while shareChooser lets the user pick any app that accepts plain
 * text.
 */
package com.norneren.common.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.plus.PlusShare;

public class ShareInterface {
    static Activity _activity;
    static Handler _handler;
    public static void init(Activity activity, Handler handler) {
        _activity = activity;
        _handler = handler;
    }

    public static void plusShareActivity(final String url) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Intent shareIntent = new PlusShare.Builder(_activity)
                        .setType("text/plain")
                        .setText("")
                        .setContentUrl(Uri.parse(url))
                        .getIntent();
                // Request code 0 sends any result back to the stored Activity's onActivityResult.
                _activity.startActivityForResult(shareIntent, 0);
            }
        });
    }

    public static void shareChooser(final String title, final String content) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                // The chooser shows title above the apps that can handle the plain-text send
                // intent.
                Intent chooser = Intent.createChooser(intent, title);
                _activity.startActivity(chooser);
            }
        });
    }
}
