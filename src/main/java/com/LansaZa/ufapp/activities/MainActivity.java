/*
 * Hosts the app's single-activity screen: a toolbar, a left navigation drawer and a container in
 * which one fragment at a time is shown and pushed onto the back stack. onCreate builds the views,
 * picks the first screen from an intent extra or saved state, then starts push registration, a
 * background XML refresh and a geo lookup. Drawer taps and incoming extras all go through the goTo
 * overloads, which reuse cached fragment instances from fragmentMap and hand them to
 * replaceScreen. replaceScreen skips a transaction when the requested fragment is already on top
 * of the back stack, and it always closes the drawer.
 */
package com.LansaZa.ufapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.fragments.AboutCompanyFragment;
import com.LansaZa.ufapp.fragments.CatalogFragment;
import com.LansaZa.ufapp.fragments.ContactsFragment;
import com.LansaZa.ufapp.fragments.MainFragment;
import com.LansaZa.ufapp.fragments.PrivacyTextFragment;
import com.LansaZa.ufapp.fragments.SavedRecipesFragment;
import com.LansaZa.ufapp.fragments.SendFeedbackFragment;
import com.LansaZa.ufapp.fragments.SettingsFragment;
import com.LansaZa.ufapp.impls.IFragmentHost;
import com.LansaZa.ufapp.pojo.Geoinformation;
import com.LansaZa.ufapp.pojo.XmlInfo;
import com.LansaZa.ufapp.services.UfappInstanceIDListenerService;
import com.LansaZa.ufapp.utils.ClickTimeController;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.FileManager;
import com.LansaZa.ufapp.utils.ToolbarUtils;
import com.LansaZa.ufapp.widget.MenuHandler;
import com.LansaZa.ufapp.widget.TypeFaceTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements IFragmentHost {

    public static final String SEND_FEEDBACK_FRAGMENT = "SendFeedbackFragment";
    /**
     * Serves as both the intent extra key and the saved-state key, so a screen chosen by a push
     * extra is chosen again after the activity is recreated.
     */
    public static final String FRAGMENT_TO_SHOW = "PushNotificationFragmentToShow";
    public static final String CATALOG_FRAGMENT = "CatalogFragment";
    public static final String CONTACTS_FRAGMENT = "ContactsFragment";
    public static final String NEED_SHOW_NEWS_KEY = "need_show_news_key";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Holds at most one fragment per class; goTo reuses these instances instead of creating new
     * ones.
     */
    private HashMap<Class, Fragment> fragmentMap = new HashMap<>();

    private DrawerLayout drawerLayout;
    private MenuHandler drawerMenu;
    private FrameLayout fragmentContainer;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private String fragmentToShow;
    /**
     * Starts empty so the navigation-click check in onCreate fails until replaceScreen has shown a
     * first fragment.
     */
    private String currentFragmentClass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.GRAY);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerMenu = (MenuHandler) findViewById(R.id.drawerMenu);
        drawerMenu.setOnClickListener(new DrawerClickLister());

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_menu, R.string.close_menu);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged only when the main fragment is the current screen;
                // currentFragmentClass stores the simple class name, so the comparison uses the
                // simple name too.
                if (currentFragmentClass.equals(MainFragment.class.getSimpleName())) {
                    Analytics.logEvent(Analytics.Event.SegueCameraToMenu);
                }
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ToolbarUtils.setTitleTypeFace(toolbar, Typeface.DEFAULT);

        // After recreation the fragment manager already holds the restored fragments; caching them
        // here lets goTo reuse them rather than build duplicates.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragmentMap.put(fragment.getClass(), fragment);
                }
            }
        }

        // On first launch the target comes from the launching intent; on recreation it comes from
        // the value saved in onSaveInstanceState.
        fragmentToShow = savedInstanceState == null ? getIntent().getStringExtra(FRAGMENT_TO_SHOW) : savedInstanceState.getString(FRAGMENT_TO_SHOW);
        boolean needShowNews = false;
        if (getIntent() != null && getIntent().hasExtra(NEED_SHOW_NEWS_KEY)) {
            needShowNews = getIntent().getBooleanExtra(NEED_SHOW_NEWS_KEY, false);
        }
        Log.d("PUSH", "got push extra = " + fragmentToShow);
        // A null or empty target, and any unknown name through the default branch, falls back to
        // the main fragment.
        if (fragmentToShow != null && !fragmentToShow.isEmpty()) {
            switch (fragmentToShow) {
                case CONTACTS_FRAGMENT:
                    goTo(ContactsFragment.class);
                    break;

                case CATALOG_FRAGMENT:
                    // The news flag is forwarded only to the catalog screen; the other targets
                    // ignore it.
                    goTo(CatalogFragment.class, needShowNews);
                    break;

                case SEND_FEEDBACK_FRAGMENT:
                    goTo(SendFeedbackFragment.class);
                    break;

                default:
                    goTo(MainFragment.class);
                    break;
            }
        } else {
            goTo(MainFragment.class);
        }

        final SharedPreferences sp = getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // Push registration defaults to enabled when the preference has never been written.
        boolean isEnablePush = sp.getBoolean("PushNotificationEnabled", true);
        registerForPushNotifications(isEnablePush);
        tryUpdateXmlData();

        obtainGeoInformation();
    }

    private void obtainGeoInformation() {
        DataManager.current().getGeoInformation(new DataManager.GetGeoInformationListener() {
            // The suppression covers the synchronous commit below, which blocks until the two
            // statistics values are written.
            @SuppressLint("ApplySharedPref")
            @Override
            public void runGetGeoInformationCallback(@Nullable Geoinformation geoinformation) {
                // A null result leaves any previously stored country and city untouched.
                if (geoinformation != null) {
                    String city = geoinformation.getCityInfo().getNameRu();
                    String country = geoinformation.getCountryInfo().getNameRu();

                    SharedPreferences sp = MainActivity.this.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
                    sp.edit().putString("StatisticsCountry", country).putString("StatisticsCity", city).commit();
                }
            }
        });
    }

    /**
     * Runs in two steps: fetch the info that carries the XML address, then download that XML and
     * save it through FileManager.
     */
    private void tryUpdateXmlData() {
        DataManager.current().getXmlInfo(this, new DataManager.XmlInfoListener() {
            @Override
            public void runXmlInfoCallback(final @Nullable XmlInfo xmlInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the UI thread, so no second download starts once the
                        // activity is finishing; a null info result stops the chain.
                        if (xmlInfo == null || isFinishing()) return;
                        DataManager.current().getXml(xmlInfo.getXmlUrl(), new DataManager.XmlListener() {
                            @Override
                            public void runXmlCallback(@Nullable String xml) {
                                // A failed download (null) leaves the previously saved XML in
                                // place.
                                if (xml != null) {
                                    FileManager.current().saveXml(MainActivity.this, xml);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Aligns the toolbar drawer icon with the drawer's current open or closed state.
        drawerToggle.syncState();

        ((TypeFaceTextView) findViewById(R.id.catalogMenuItem)).updateTextStyle(this);
        ((TypeFaceTextView) findViewById(R.id.savedRecepiesMenuItem)).updateTextStyle(this);
        ((TypeFaceTextView) findViewById(R.id.aboutCompanyMenuItem)).updateTextStyle(this);
        ((TypeFaceTextView) findViewById(R.id.contactsMenuItem)).updateTextStyle(this);
        ((TypeFaceTextView) findViewById(R.id.writeUsMenuItem)).updateTextStyle(this);
        ((TypeFaceTextView) findViewById(R.id.settingsMenuItem)).updateTextStyle(this);
        ((TypeFaceTextView) findViewById(R.id.privacyMenuItem)).updateTextStyle(this);
    }

    @Override
    public void onBackPressed() {
        // When exactly one entry remains, popping it would leave an empty container, so the
        // activity finishes instead. Example: launch pushes MainFragment as entry 1, and Back then
        // finishes rather than showing a blank screen.
        if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value stored is the original push target, not the fragment currently shown.
        outState.putString(FRAGMENT_TO_SHOW, fragmentToShow);
    }

    private void registerForPushNotifications(boolean isEnablePush) {
        // Registration is attempted only when the user setting allows it and Play services report
        // success.
        if (isEnablePush && checkPlayServices()) {
            UfappInstanceIDListenerService.sendPushTokenAndSubscribe(getApplicationContext());
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A recoverable error shows the platform's resolution dialog; an unrecoverable one
        // finishes the activity. Both cases return false, so no token is sent.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private void replaceScreen(Fragment fragment) {
        // Updated even when no transaction follows, so it always names the last requested
        // fragment.
        currentFragmentClass = fragment.getClass().getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackSize = fragmentManager.getBackStackEntryCount();
        String fragmentClassName = fragment.getClass().getName();
        // Compares the new class name with the name of the top back stack entry. Example: tapping
        // Catalog while CatalogFragment is on top adds nothing, so repeated taps don't stack
        // copies.
        if (backStackSize == 0 || !fragmentManager.getBackStackEntryAt(backStackSize - 1).getName().equals(fragmentClassName)) {
            fragmentMap.put(fragment.getClass(), fragment);
            // The back stack entry is named with the full class name, which is what the check
            // above reads back.
            fragmentManager.beginTransaction().replace(fragmentContainer.getId(), fragment).addToBackStack(fragmentClassName).commit();
            // Runs the transaction at once, so the back stack count and top name are current for
            // the next goTo call.
            fragmentManager.executePendingTransactions();
        }
        // Closed in every case, including when the requested screen was already shown.
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        getSupportActionBar().setTitle(titleId);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void goTo(Class<? extends Activity> activity, Bundle data) {
        Intent intent = new Intent(this, activity);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }

    @Override
    public void goTo(Class fragmentClass) {
        // A cached instance is reused when one exists; otherwise one is built by reflection, which
        // needs a public no-argument constructor.
        Fragment page = fragmentMap.get(fragmentClass);
        if (page == null) {
            try {
                page = (Fragment) fragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        replaceScreen(page);
    }

    /**
     * With the flag set, the fragment is given an argument bundle carrying it before being shown;
     * without it this behaves exactly like goTo(Class).
     */
    public void goTo(Class fragmentClass, boolean needOpenNews) {
        if (needOpenNews) {
            Fragment page = fragmentMap.get(fragmentClass);
            if (page == null) {
                try {
                    page = (Fragment) fragmentClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(NEED_SHOW_NEWS_KEY, needOpenNews);
            if (page != null) {
                // The arguments replace any earlier bundle on a reused instance.
                page.setArguments(bundle);
            }
            replaceScreen(page);
        } else {
            goTo(fragmentClass);
        }
    }

    public void goToYoutubeChannel() {
        Analytics.logEvent(Analytics.Event.SegueYoutube);
        String youtubeURL = "https://youtube.com/user/ExampleVendor";
        // A plain view intent lets the system choose which installed app or browser opens the
        // address.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(youtubeURL);
        intent.setData(uri);
        startActivity(intent);
    }

    public void goToFacebookPage() {
        Analytics.logEvent(Analytics.Event.SegueFacebook);
        String facebookURL = "https://facebook.com/ExampleVendor";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(facebookURL);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item opens the drawer and returns true to consume the event; unlike the toolbar
        // navigation listener, it logs the event whatever screen is current.
        if (item.getItemId() == android.R.id.home) {
            Analytics.logEvent(Analytics.Event.SegueCameraToMenu);
            drawerLayout.openDrawer(Gravity.LEFT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class DrawerClickLister implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps are ignored unless the click-timing check passes and the drawer is fully open,
            // which blocks taps that arrive while it is closed or closing.
            if (ClickTimeController.canPerfomClick() && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                switch (v.getId()) {
                    case R.id.catalogMenuItem:
                        goTo(CatalogFragment.class);
                        break;
                    case R.id.scannerMenuItem:
                        Analytics.logEvent(Analytics.Event.SegueMenuToCamera);
                        goTo(MainFragment.class);
                        break;
                    case R.id.savedRecepiesMenuItem:
                        goTo(SavedRecipesFragment.class);
                        break;
                    case R.id.aboutCompanyMenuItem:
                        Analytics.logEvent(Analytics.Event.SegueAbout);
                        goTo(AboutCompanyFragment.class);
                        break;
                    case R.id.contactsMenuItem:
                        goTo(ContactsFragment.class);
                        break;
                    case R.id.writeUsMenuItem:
                        goTo(SendFeedbackFragment.class);
                        break;
                    case R.id.settingsMenuItem:
                        goTo(SettingsFragment.class);
                        break;
                    case R.id.privacyMenuItem:
                        goTo(PrivacyTextFragment.class);
                        break;
                    case R.id.drawerMenuFacebook:
                        goToFacebookPage();
                        break;
                    case R.id.drawerMenuYoutube:
                        goToYoutubeChannel();
                        break;
                }
                // Recorded after any handled tap, including a view id that matches no case, so the
                // timing window restarts either way.
                ClickTimeController.clickPerformed();
            }
        }
    }
}
