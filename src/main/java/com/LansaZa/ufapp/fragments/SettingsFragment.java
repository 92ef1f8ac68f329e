/*
 * Shows the settings screen, where a switch turns push notifications on or off and a row opens
 * PickSizeActivity to choose the text size. The switch state is read from and saved to private
 * shared preferences under PushNotificationEnabled. Turning push on asks
 * UfappInstanceIDListenerService to send the token and subscribe. Turning it off logs an analytics
 * event, deletes the Firebase instance ID on a background thread and stops both push services.
 * onCreateView caches the views in fields that onResume later restyles and refills, so it must run
 * before onResume.
 */
package com.LansaZa.ufapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.PickSizeActivity;
import com.LansaZa.ufapp.services.PushListenerService;
import com.LansaZa.ufapp.services.UfappInstanceIDListenerService;
import com.LansaZa.ufapp.utils.SPConstants;
import com.LansaZa.ufapp.widget.TypeFaceTextView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingsFragment extends ScreenFragment {
    /**
     * Kept so updateTextViews can look up the text size row again on each resume.
     */
    View rootView;

    /**
     * The four labels whose style is reapplied on every resume, so a newly picked text size shows
     * without rebuilding the view.
     */
    TypeFaceTextView pushTitleTextView, pushDescriptionTextView, textSizeTextView, textSizeDescriptionTextView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set only when a host is attached; with no host the screen keeps whatever
        // title is already shown.
        if (fragmentHost != null)
            fragmentHost.setTitle(R.string.settings_str);
        final SharedPreferences sp = attachedActivity.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // A missing key reads as true, so on first launch the switch starts on.
        final boolean pushEnabled = sp.getBoolean("PushNotificationEnabled", true);

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        pushTitleTextView = (TypeFaceTextView) rootView.findViewById(R.id.pushTitleTextView);
        pushDescriptionTextView = (TypeFaceTextView) rootView.findViewById(R.id.pushDescriptionTextView);
        textSizeTextView = (TypeFaceTextView) rootView.findViewById(R.id.textSizeTextView);
        textSizeDescriptionTextView = (TypeFaceTextView) rootView.findViewById(R.id.textSizeDescriptionTextView);

        SwitchCompat enablePushNotificationsSwitch = (SwitchCompat) rootView.findViewById(R.id.enablePushNotificationsSwitch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // register, unregister or log an analytics event.
        enablePushNotificationsSwitch.setChecked(pushEnabled);
        enablePushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The flag is saved right after the call, without waiting on any outcome of
                    // it; the same holds in the off branch, where the deletion finishes later on a
                    // background thread.
                    registerForPushNotifications(true);
                    sp.edit().putBoolean("PushNotificationEnabled", true).apply();
                } else {
                    Analytics.logEvent(Analytics.Event.SettingsDisableNotifications);
                    registerForPushNotifications(false);
                    sp.edit().putBoolean("PushNotificationEnabled", false).apply();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from PickSizeActivity shows the new size name and
        // style.
        updateTextViews();
    }

    private void updateTextViews(){
        pushTitleTextView.updateTextStyle(getContext());
        pushDescriptionTextView.updateTextStyle(getContext());
        textSizeTextView.updateTextStyle(getContext());
        textSizeDescriptionTextView.updateTextStyle(getContext());

        View pickSizeLayout = rootView.findViewById(R.id.pickSizeLayout);
        final TextView textSizeTextView = (TextView) rootView.findViewById(R.id.textSizeTextView);
        // The size name is picked by the enum ordinal, so font_size_names must list names in enum
        // order. For example, ordinal 2 takes the third entry, and an array shorter than the enum
        // throws ArrayIndexOutOfBoundsException.
        textSizeTextView.setText(String.format(getString(R.string.text_size),
                getResources().getStringArray(R.array.font_size_names)[SPConstants.getCurrentFontSize(getContext()).ordinal()]));
        // Set again on each resume; the new listener replaces the previous one.
        pickSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(PickSizeActivity.newInstance(getContext()));
            }
        });
    }

    /**
     * With true, delegates token sending and subscribing to UfappInstanceIDListenerService. With
     * false, starts the asynchronous instance ID deletion and then stops both push services.
     */
    private void registerForPushNotifications(final boolean pushEnabled) {
        if (pushEnabled) {
            UfappInstanceIDListenerService.sendPushTokenAndSubscribe(getContext());
        } else {
            // Emits a single null item and completes on success, or signals the caught
            // IOException; both results are only logged.
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    try {
                        // deleteInstanceId blocks on network I/O, hence Schedulers.io(). The
                        // subscriber hears of the success or of an IOException.
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        // The success action receives this null item and just logs it.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        Log.d("SettingsFragment", "Unsubscribe error catch");
                        e.printStackTrace();
                        // Passing the exception to onError routes it to the failure action instead
                        // of leaving it unhandled.
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            Log.d("SettingsFragment", "Unsubscribe successful");
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.d("SettingsFragment", "Unsubscribe failed");
                        }
                    });

            // The services are stopped right after subscribing, without waiting for the instance
            // ID deletion to finish.
            Intent intent = new Intent(attachedActivity, PushListenerService.class);
            attachedActivity.stopService(intent);
            intent = new Intent(attachedActivity, UfappInstanceIDListenerService.class);
            attachedActivity.stopService(intent);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu, so this screen shows no options menu items.
        menu.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the fragment from taking part in the options menu once its view is gone.
        setHasOptionsMenu(false);
    }
}
