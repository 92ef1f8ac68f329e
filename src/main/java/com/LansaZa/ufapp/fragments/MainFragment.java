/*
 * Runs the barcode scanner screen. On resume it checks the camera permission. If it is granted, it
 * opens the camera through the model and, after the next layout, starts scanning into the view's
 * surface using the measured preview size and crop rectangle. The model reports results to
 * modelListener, which moves to the UI thread, drops repeats, vibrates, logs analytics, and either
 * shows a bad-code notice or navigates through the host. onPause turns the flash off, stops
 * scanning and closes the camera. onDestroyView releases the view and onDestroy releases the
 * model, so the view may be gone while the model still calls back.
 */
package com.LansaZa.ufapp.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.activities.PickUserTypeActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.model.MainFragmentModel;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.view.MainView;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class MainFragment extends ScreenFragment {

    /**
     * Vibration timings in milliseconds, used by runShortVibrate and runLongDoubleVibrate.
     */
    private static final int VIBRATE_PAUSE = 75;
    private static final int VIBRATE_TIME = 100;
    private static final int VIBRATE_TIME_LONG = 150;
    /**
     * Wall-clock time of the last camera open, used to throttle cameraActions. It is reset to 0 in
     * onPause so the next open is never throttled.
     */
    long cameraLastOpenedTime;
    private MainView mainView;
    private MainFragmentModel model;
    final long cameraOpenDelay = 1000;

    /**
     * Model callbacks are posted to the UI thread with runOnUiThread, and SYNC_OBJECT serialises
     * them around the shared prevScan and prevScanTime state.
     */
    private MainFragmentModel.MainModelListener modelListener = new MainFragmentModel.MainModelListener() {

        private final Object SYNC_OBJECT = new Object();
        private final long IGNORE_TIME = 3000;
        private long prevScanTime = 0;
        // A null prevScan disables duplicate suppression, so the next barcode is always handled.
        private String prevScan = null;


        @Override
        public void barcodeScanResult(final MedicineCard mc, final String barcode) {
            if (attachedActivity != null) {
                attachedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SYNC_OBJECT) {
                            // A repeat of the same barcode inside the window is dropped. For
                            // example, code X read at t=1000 sets the window to 4000, so a second
                            // X at t=2500 returns here, while X at t=4200 or a different code at
                            // any time goes through.
                            if (prevScan != null && barcode.equals(prevScan) && (System.currentTimeMillis() < prevScanTime + IGNORE_TIME))
                                return;

                            prevScanTime = System.currentTimeMillis();
                            prevScan = barcode;


                            // A null card means the barcode was read but not recognised; the
                            // bad-code notice is shown for the same 3000 ms window. mainView is
                            // null once onDestroyView has run, so the notices are skipped then.
                            if (mc == null) {
                                runLongDoubleVibrate();
                                Analytics.logEvent(Analytics.Event.CameraScannerFailed, barcode);
                                if (mainView != null)
                                    mainView.notifyBadBarCode(barcode, IGNORE_TIME);
                            } else {
                                Analytics.logEvent(Analytics.Event.CameraScannedCode, barcode);
                                runShortVibrate();
                                if (mainView != null)
                                    mainView.notifyBarCodeFound();
                                // Without a host the scan is still logged and signalled, but no
                                // screen is opened.
                                if (fragmentHost != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("MedicineExtra", mc);
                                    // The card built from the scan is passed as is, with the flag
                                    // telling the product screen not to request full product data.
                                    bundle.putBoolean("RequestFullProductData", false);

                                    SharedPreferences sp = attachedActivity.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
                                    String statisticsSpeciality = sp.getString("StatisticsMedicalSpeciality", null);

                                    // With no stored medical speciality, the user is sent to pick
                                    // a user type first instead of straight to the product.
                                    if(statisticsSpeciality == null) {
                                        fragmentHost.goTo(PickUserTypeActivity.class, bundle);
                                    } else {
                                        fragmentHost.goTo(ProductActivity.class, bundle);
                                    }
                                }

                                // Clearing prevScan after a successful read means only
                                // unrecognised codes are suppressed for the 3000 ms window. The
                                // same valid code read again is handled at once.
                                prevScan = null;
                            }
                        }
                    }
                });
            }
        }


        @Override
        public void addPossibleResultPoint(final Point point) {
            if (attachedActivity != null) {
                attachedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SYNC_OBJECT) {
                            // Result points can still arrive after onDestroyView has nulled
                            // mainView, so they are dropped then.
                            if (mainView != null){
                                mainView.addNewPossibleResultPoint(point);
                            }
                        }
                    }
                });
            }
        }
    };
    private MainView.MainViewListener viewListener = new MainView.MainViewListener() {
        @Override
        public void goToCatalog() {
            if (fragmentHost != null) {
                Analytics.logEvent(Analytics.Event.CameraManualSearch);
                fragmentHost.goTo(CatalogFragment.class);
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is created once per fragment and lives until onDestroy, outliving each view
        // created in onCreateView.
        model = new MainFragmentModel(attachedActivity, modelListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        //Set the title on the host's toolbar
        if (fragmentHost != null) {
            fragmentHost.setTitle(R.string.scanner_str);
        }
        mainView = (MainView) inflater.inflate(R.layout.fragment_main, container, false);
        mainView.setViewListener(viewListener);
        return mainView;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes menu items added by other fragments before this screen's own menu
        // is inflated.
        menu.clear();
        //Inflate main actionbar menu
        inflater.inflate(R.menu.actionbar_main, menu);
        MenuItem menuItem = menu.findItem(R.id.flashSwitcher);
        // On devices without a flash the toggle is hidden instead of showing an icon that cannot
        // work.
        if (!model.hasFlash()) {
            menuItem.setVisible(false);
        } else {
            setFlashIcon(menuItem);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
        if (rxPermissions.isGranted(Manifest.permission.CAMERA)) {
            cameraActions();
        } else {
            rxPermissions.request(Manifest.permission.CAMERA)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean isGranted) {

                        }
                    });
        }
        // Rebuilds the menu so the flash icon matches the model again, because onPause switched
        // the flash off.
        attachedActivity.invalidateOptionsMenu();
    }

    private void cameraActions() {
        // Opens are throttled to one per cameraOpenDelay (1000 ms); e.g. a resume 400 ms after the
        // last open is ignored, unless onPause has closed the camera since.
        if (System.currentTimeMillis() - cameraLastOpenedTime < cameraOpenDelay) {
            return;
        } else {
            cameraLastOpenedTime = System.currentTimeMillis();
        }

        model.openCamera();
        // The surface view is recreated on every open so the model gets a fresh SurfaceHolder.
        mainView.destroySurfaceView();
        mainView.createSurfaceView();
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so runCamera runs once per open,
                // after layout, when the preview size and crop rectangle are measured.
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Point previewSize = mainView.getPreviewSize();
                Rect cropRect = mainView.getCropRect();
                model.runCamera(mainView.getSurfaceHolder(), previewSize.x, previewSize.y,
                        cropRect.left, cropRect.top, cropRect.width(), cropRect.height());

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns the flash off before the camera closes, so the torch does not stay on while the
        // screen is hidden.
        model.setFlashState(false);
        model.stopBarcodeScan();
        model.closeCamera();
        // The camera is closed, so the next resume must open it again however soon it comes.
        cameraLastOpenedTime = 0;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mainView.notifyBarCodeFound();
        setHasOptionsMenu(false);
        mainView.setViewListener(null);
        mainView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        model.recycle();
        model = null;
    }

    private void runLongDoubleVibrate() {
        if (attachedActivity != null) {
            Vibrator v = (Vibrator) attachedActivity.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern is 0 ms delay, 150 ms on, 75 ms pause and 150 ms on, which gives two
            // pulses over 375 ms. The -1 means the pattern does not repeat.
            v.vibrate(new long[]{0, VIBRATE_TIME_LONG, VIBRATE_PAUSE, VIBRATE_TIME_LONG}, -1);
        }
    }

    private void runShortVibrate() {
        if (attachedActivity != null) {
            Vibrator v = (Vibrator) attachedActivity.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(VIBRATE_TIME);
        }
    }


    private void setFlashIcon(MenuItem item) {
        int resid;
        if (model.getFlashState()) {
            resid = R.drawable.flash_on;
        } else {
            resid = R.drawable.flash_off;
        }

        item.setIcon(resid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goToCatalog: {
                fragmentHost.goTo(CatalogFragment.class);
                break;
            }

            case R.id.flashSwitcher: {
                // Toggles the flash from the model's current state and then reads it back, so the
                // icon and the analytics follow what the model reports.
                model.setFlashState(!model.getFlashState());

                if (model.getFlashState()) {
                    // Only switching the torch on is logged.
                    Analytics.logEvent(Analytics.Event.CameraTurnTorchOn);

                }
                setFlashIcon(item);
                break;
            }
            default: {
                // Returning false lets the activity or other fragments handle menu items this
                // screen does not own.
                result = false;
            }
        }
        return result;
    }
}
