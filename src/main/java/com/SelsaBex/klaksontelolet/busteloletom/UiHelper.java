package com.SelsaBex.klaksontelolet.busteloletom;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar style of a kind of screen, as ActionBar.DISPLAY_* flags for
 * ThemeHelper.setupActionBar.
 */
final class UiHelper {

    /** Every kind of screen here (the lists are "list") shows the home icon and the title. */
    int getStyle(Context context, String screenKind) {
        return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
    }
}
