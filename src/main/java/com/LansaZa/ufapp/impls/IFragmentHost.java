package com.LansaZa.ufapp.impls;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

public interface IFragmentHost {
    /**
     * Navigates to specified fragment
     * @param fragmentClass Class of the destination fragment
     */
    void goTo(Class<? extends Fragment> fragmentClass);

    /**
     * Navigates to specified activity
     * @param activityClass Class of the destination activity
     */
    void goTo(Class<? extends Activity> activityClass, Bundle bundle);

    /**
     * Set activity's title with certain string
     * @param title title as a string object
     */
    void setTitle(String title);

    /**
     * Set activity's title with certain string from resources
     * @param titleResourceId resource of the title's string
     */
    void setTitle(int titleResourceId);

    /**
     * Toolbar of the host activity, for fragments that change its contents.
     */
    Toolbar getToolbar();
}
