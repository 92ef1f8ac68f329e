/*
 * Robolectric tests that drive the barcode scanner screen of MainActivity: the camera permission,
 * decoding of generated preview frames into product lookups, the not-found popup, the torch,
 * leaving for the catalogue and retrying after a failed focus. startScanner builds or resumes the
 * activity, fires the fake preview surface's callbacks and waits until the decoding thread has a
 * handler. deliver then builds an NV21 frame with bars placed under the scan area and passes it to
 * the shadow camera's preview callback. Private fields of the fragment, its model and the camera
 * manager are read by reflection, so renaming any of them breaks these tests.
 */
package com.LansaZa.ufapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.MainActivity;
import com.LansaZa.ufapp.activities.PickUserTypeActivity;
import com.LansaZa.ufapp.activities.ProductActivity;
import com.LansaZa.ufapp.fragments.CatalogFragment;
import com.LansaZa.ufapp.fragments.MainFragment;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.CameraManager;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.widget.BorderDrawer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * The Robolectric application, used for system services such as the vibrator and for shared
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Null until a test builds the activity; startScanner resumes an existing controller instead
     * of building a second one, and tearDown closes it only when it is set.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // Granted before every test so that startScanner finds an opened camera; the permission
        // test denies it again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Leaving the screen stops the decoding thread.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, so an inherited
     * field name throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private MainFragment scanner() {
        return (MainFragment) AppStartTest.shownFragment(main);
    }

    /**
     * The device's camera, as the scanner opened it.
     */
    private Camera camera() throws Exception {
        // Walks fragment, then model, then cameraManager, then mCamera; the result is null while
        // the camera has not been opened, which the permission test asserts.
        return (Camera) field(field(field(scanner(), "model"), "cameraManager"), "mCamera");
    }

    private SurfaceView surface() {
        // The first SurfaceView under surfaceContainer; get(0) throws if there is none.
        return ProductPageTest.find(main.findViewById(R.id.surfaceContainer), SurfaceView.class).get(0);
    }

    /**
     * Starts the app's main screen and lets the preview surface come up as the device does.
     */
    private void startScanner() {
        // The first call creates, sets up and shows the activity; later calls follow a pause and
        // resume the same activity, so the fragment and its model stay the same objects.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        } else {
            controller.resume();
        }
        main = controller.get();
        // Robolectric's fake holder never creates a surface by itself, so this waits until the
        // scanner has registered a callback and then calls surfaceCreated by hand.
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return !shadowOf(surface()).getFakeSurfaceHolder().getCallbacks().isEmpty();
            }
        });
        SurfaceHolder holder = surface().getHolder();
        // The callback list is copied, so a callback that adds or removes callbacks during
        // surfaceCreated cannot break the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface()).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Frames come once the decoding thread is up, as a camera's first frames come later.
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                try {
                    // holds() cannot throw checked exceptions, so reflection failures are rethrown
                    // as RuntimeException.
                    return field(field(field(scanner(), "model"), "decodeThread"), "handler") != null;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * A camera frame (NV21) showing the barcode, its bars across the scanner's frame as a user
     * holds the pack. The camera delivers frames rotated by 90 degrees against the screen.
     */
    private byte[] frame(String code) throws Exception {
        // Uses the camera's current preview size, so the buffer has the length the preview
        // callback expects.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // NV21 is a full-size Y plane plus interleaved V/U samples at a quarter resolution each,
        // so 1.5 bytes per pixel; for example 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0xFF makes every luma byte white; with a null code the frame stays blank and nothing can
        // be decoded from it.
        Arrays.fill(frame, (byte) 0xFF);
        if (code != null) {
            // The scan area in screen pixels, taken from the scanner's view.
            Rect crop = scanner().getView().findViewById(R.id.borderDrawer) == null ? null : ((com.LansaZa.ufapp.view.MainView) scanner().getView()).getCropRect();
            View view = surface();
            // Screen x maps to the frame's y (rows), scaled to the camera's size.
            int left = (int) (crop.left * (double) height / view.getWidth());
            int right = (int) (crop.right * (double) height / view.getWidth());
            // The bars take 80% of the mapped span, leaving white margins on both sides; for a
            // span from 48 to 432 that is 384 * 8 / 10 = 307.
            int barcodeWidth = (right - left) * 8 / 10;
            // Eight-digit codes are encoded as EAN-8 and all others as EAN-13; a height of 1 is
            // enough because each module is painted as a whole frame row.
            BitMatrix bars = code.length() == 8
                    ? new EAN8Writer().encode(code, BarcodeFormat.EAN_8, barcodeWidth, 1)
                    : new EAN13Writer().encode(code, BarcodeFormat.EAN_13, barcodeWidth, 1);
            // Centres the encoded bars within the mapped span of the scan area.
            int start = left + (right - left - bars.getWidth()) / 2;
            for (int i = 0; i < bars.getWidth(); i++) {
                if (bars.get(i, 0)) {
                    // Screen column start + i is frame row height - 1 - (start + i).
                    int y = height - 1 - (start + i);
                    // Blackens the whole Y row, so each bar runs the full frame width, which lies
                    // across the screen's height.
                    Arrays.fill(frame, y * width, (y + 1) * width, (byte) 0);
                }
            }
        }
        return frame;
    }

    private void deliver(String code) throws Exception {
        // Calls the preview callback the scanner registered, so decoding runs exactly as it would
        // for a real camera frame.
        shadowOf(camera()).invokePreviewCallback(frame(code));
    }

    @Test
    public void cameraOpensOnlyWithThePermissionAndThenDecodes() throws Exception {
        // With the permission denied, the activity is only set up, not made visible; it must ask
        // for CAMERA and leave the camera unopened.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertNull(camera());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Thread.sleep(1100); // the scanner opens the camera at most once a second
        // The pause lets the resume in startScanner run the scanner's start path again, now with
        // the permission granted.
        controller.pause();
        startScanner();
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        // The preview must show on the holder that surfaceCreated received.
        assertEquals(surface().getHolder(), camera.getPreviewDisplay());
        assertNotNull(field(field(field(scanner(), "model"), "decodeThread"), "handler"));
    }

    @Test
    public void aKnownBarcodeVibratesAndOpensTheProduct() throws Exception {
        startScanner();
        // With no speciality stored, a known pack first opens PickUserTypeActivity, carrying the
        // card in MedicineExtra.
        deliver("4600000000039");
        Intent opened = TestScreens.waitForStart(main);
        assertEquals(PickUserTypeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Brontaxil", ((MedicineCard) opened.getSerializableExtra("MedicineExtra")).getTitle());
        // A successful read also starts the vibrator.
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // With a speciality stored, an EAN-8 pack opens the product itself.
        context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE).edit().putString("StatisticsMedicalSpeciality", "Pharmacist").commit();
        // Back from the product, the scanner starts again.
        controller.pause();
        Thread.sleep(1100); // the scanner opens the camera at most once a second
        startScanner();
        // An eight-digit code, so frame() draws EAN-8 bars.
        deliver("46000125");
        opened = TestScreens.waitForStart(main);
        assertEquals(ProductActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Febrinol", ((MedicineCard) opened.getSerializableExtra("MedicineExtra")).getTitle());
    }

    @Test
    public void anUnknownBarcodeIsShownAndAnEmptyFrameIsSkipped() throws Exception {
        startScanner();
        // A blank frame: the decoder finds no barcode.
        deliver(null);
        // The scanner asks for the next frame: a frame with an unknown pack follows.
        Thread.sleep(300);
        // An unknown pack must show the not-found layout with the code in its message, animate the
        // popup once and start no screen.
        deliver("4006381333931");
        final View notFound = main.findViewById(R.id.noBarCodeFoundLayout);
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return notFound.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(((TextView) notFound.findViewById(R.id.message)).getText().toString().contains("4006381333931"));
        assertEquals(1, shadowOf(main.findViewById(R.id.popup_window)).getAnimations().size());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Scanning goes on: the next frame with a known pack opens it.
        Thread.sleep(300);
        // After the not-found popup, the scanner still reads frames, so a known pack opens its
        // product.
        deliver("4600000000015");
        Intent opened = TestScreens.waitForStart(main);
        assertEquals("Samplemycin", ((MedicineCard) opened.getSerializableExtra("MedicineExtra")).getTitle());
    }

    @Test
    public void flashTogglesTheTorchAndTheCatalogueOpens() throws Exception {
        startScanner();
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        // Marks the torch as supported; the menu is rebuilt and the looper idled so the flash item
        // reflects these parameters.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        main.invalidateOptionsMenu();
        shadowOf(main.getMainLooper()).idle();

        MenuItem flash = main.getToolbar().getMenu().findItem(R.id.flashSwitcher);
        assertTrue(flash.isVisible());
        assertEquals(R.drawable.flash_off, shadowOf(flash.getIcon()).getCreatedFromResId());
        // Each action switches the flash mode between off and torch, and the item's icon follows
        // the mode.
        main.getToolbar().getMenu().performIdentifierAction(R.id.flashSwitcher, 0);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on, shadowOf(flash.getIcon()).getCreatedFromResId());
        main.getToolbar().getMenu().performIdentifierAction(R.id.flashSwitcher, 0);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // The border drawer is kept before leaving, because the scanner's view goes away with the
        // fragment.
        BorderDrawer frame = (BorderDrawer) main.findViewById(R.id.borderDrawer);
        main.findViewById(R.id.button).performClick();
        assertTrue(AppStartTest.shownFragment(main) instanceof CatalogFragment);
        // The closed scanner's frame stops its redraw timer.
        try {
            ((Timer) field(frame, "timer")).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // this line means the timer is still active.
            fail("the redraw timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        // Returns to the scanner and then reaches the catalogue through the toolbar item as a
        // second route.
        main.goTo(MainFragment.class);
        main.getToolbar().getMenu().performIdentifierAction(R.id.goToCatalog, 0);
        assertTrue(AppStartTest.shownFragment(main) instanceof CatalogFragment);
    }

    @Test
    @Config(qualifiers = "h270dp")
    public void aShortWindowStillReadsTheBarcode() throws Exception {
        // In a window this short (a split screen) the scan area, read a little larger than the frame
        // drawn, reaches past the preview's bottom.
        startScanner();
        // The same known pack as in the full-size test must still be read under the h270dp
        // qualifier.
        deliver("4600000000039");
        assertEquals("Brontaxil", ((MedicineCard) TestScreens.waitForStart(main).getSerializableExtra("MedicineExtra")).getTitle());
    }

    @Test
    public void aResultThatArrivesAfterLeavingTheScannerIsStillHandled() throws Exception {
        startScanner();
        // The app's one data worker is held, so the scanner's lookup waits behind it.
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // This lookup's callback blocks the data worker until release is counted down; held.await
        // makes sure the worker is inside the callback before the frame is delivered.
        DataManager.current().getMedicineCard(context, "0", new DataManager.GetMedicineCardListener() {
            @Override
            public void runMedicineCardCallback(MedicineCard medicineCard) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        held.await();
        deliver("4006381333931");
        // Polls the executor's queue, up to 500 times 20 ms, that is 10 s, until the decoded
        // pack's lookup waits in it.
        BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) field(DataManager.current(), "threadPoolExecutor")).getQueue();
        for (int i = 0; i < 500 && queue.isEmpty(); i++) {
            Thread.sleep(20); // until the decoded pack's lookup has queued
        }
        // The user goes to the catalogue before the unknown pack's lookup ends.
        main.findViewById(R.id.button).performClick();
        // Once released, the queued lookup finishes after the scanner has been replaced; the
        // vibration shows its result was still handled, and the catalogue stays on screen.
        release.countDown();
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
            }
        });
        assertTrue(AppStartTest.shownFragment(main) instanceof CatalogFragment);
    }

    @Test
    public void aFailedFocusLeavesTheNextPhotoPossible() throws Exception {
        startScanner();
        // The manager that owns the camera, reached through the fragment's model.
        CameraManager manager = (CameraManager) field(field(scanner(), "model"), "cameraManager");
        Camera camera = camera();
        Camera.Parameters parameters = camera.getParameters();
        // Auto focus mode makes takePhoto ask for focus before the shot.
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        assertTrue(manager.takePhoto(null, null, null));
        // Reports a failed focus; takePhoto must still accept a second request and ask for focus
        // again.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertTrue(manager.takePhoto(null, null, null));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
