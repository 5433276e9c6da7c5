/*
 * All theme lookups come back to the single index 0 and the app_name string. setupActionBar
 * applies the display flags, and either theme method then sets the title from that string.
 * handleMenuItem turns the about item into showDialog(0), so each screen builds the dialog itself
 * in its onCreateDialog for id 0.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' theme and action bar. The app has one theme, index 0, named after the app: its
 * name is the action bar's title and the fallback for the share text.
 */
final class ThemeHelper {

    static int getThemeIndex(Context context) {
        // Always 0, whatever the context.
        return 0;
    }

    static String getThemeName(Context context, int themeIndex) {
        // The index is not used; every index gives the app_name string.
        return context.getString(R.string.app_name);
    }

    /**
     * displayOptions are ActionBar.DISPLAY_* flags, as UiHelper.getStyle gives them; homeAsUp
     * adds the up arrow to the home icon.
     */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, int displayOptions) {
        actionBar.setDisplayOptions(displayOptions);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyActionBarTheme(Activity activity, ActionBar actionBar, int themeIndex) {
        actionBar.setTitle(getThemeName(activity, themeIndex));
    }

    static void setActionBarTheme(ActionBar actionBar, int themeIndex) {
        // The action bar's themed context resolves the same app_name string, so both theme methods
        // set the same title.
        actionBar.setTitle(getThemeName(actionBar.getThemedContext(), themeIndex));
    }

    /**
     * The about item of default_options_menu shows the About dialog (the screens' dialog 0).
     * Any other item is left to the caller: false.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // showDialog(0) leads to the activity's onCreateDialog with id 0, so each screen must
            // create the About dialog for that id.
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
