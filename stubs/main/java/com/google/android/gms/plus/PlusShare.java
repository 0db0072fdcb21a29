// Stand-in for Google+ sharing (the play-services library is not served): the builder makes a
// plain share Intent with the text and the content URL.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {
    public static class Builder {
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);
        private String mText = "";
        private Uri mContentUrl;

        /**
         * The activity argument is ignored in this stub.
         */
        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setText(CharSequence text) {
            mText = text.toString();
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mContentUrl = uri;
            return this;
        }

        public Intent getIntent() {
            String text = mContentUrl == null ? mText : (mText + " " + mContentUrl).trim();
            return mIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
    }
}
