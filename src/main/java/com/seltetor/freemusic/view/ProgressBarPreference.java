/*
 * A preference row that carries a ProgressBar on the settings screen. Each bind stores the row's
 * bar and then calls the optional listener, so callers can set up the bar or summary once a view
 * exists. getProgressBar returns null until the first bind and afterwards refers to the most
 * recently bound row.
 */
package com.seltetor.freemusic.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.seltetor.freemusic.R;
import com.seltetor.freemusic.util.ICompleteListener;

/**
 * A preference whose row shows a ProgressBar. The bar exists once the row's view is bound.
 */
public class ProgressBarPreference extends Preference {
    private ProgressBar _progressBar;
    private ICompleteListener _onBindListener;

    public ProgressBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_progressbar);
    }

    public ProgressBar getProgressBar() {
        return _progressBar;
    }

    public void setOnBindListener(ICompleteListener listener) {
        _onBindListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        // The listener runs before super binds the title and summary, so a summary it sets shows
        // on this bind.
        _progressBar = (ProgressBar) view.findViewById(R.id.pref_progress_bar);
        // The bar is stored before the listener runs, so the listener can already reach it through
        // getProgressBar.
        if (_onBindListener != null) {
            _onBindListener.complete();
        }
        super.onBindView(view);
    }
}
