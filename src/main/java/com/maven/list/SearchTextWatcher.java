/*
 * On every text change it stores the whole box text as the shared search word, then runs the
 * search with it. The before and after callbacks do nothing.
 */
package com.maven.list;

import android.text.Editable;
import android.text.TextWatcher;

/** The search box of a list tab: each change keeps the word and lists the matching rows. */
public class SearchTextWatcher implements TextWatcher {
    private final ActivityCallbacks activity;

    public SearchTextWatcher(ActivityCallbacks activity) {
        this.activity = activity;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Stored first, so later reruns through getSearchWord (after a scan or a folder change)
        // use this same word.
        MediaUtils.setSearchWord(s.toString());
        activity.search(s);
    }

    public void afterTextChanged(Editable s) {
    }
}
