package com.LansaZa.ufapp.model;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.CameraManager;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.DecodeThread;

/**
 * Model for MainFragment
 */

public class MainFragmentModel {
    /**
     * Callbacks the fragment receives while scanning barcodes.
     */
    public interface MainModelListener {
        void addPossibleResultPoint(Point p);

        void barcodeScanResult(@Nullable MedicineCard medicineCard, String barcode);
    }

    private Context context;
    private MainModelListener mainModelListener;
    private CameraManager cameraManager;

    /*
    Camera/Barcode scanner block.
     */
    private DecodeThread decodeThread;
    /**
     * DecodeThreadListener implemented to pass result points and barcode result
     * to Fragment.
     */
    private DecodeThread.DecodeThreadListener threadListener = new DecodeThread.DecodeThreadListener() {
        @Override
        public void scanned(final String barcode) {
            // A null barcode means nothing was decoded, so another frame is requested.
            if (barcode == null) {
                runBarCodeScan();
            } else {
                // Without a listener the lookup is skipped and no further scan is scheduled.
                if (mainModelListener != null)
                    DataManager.current().getMedicineCard(context, barcode, new DataManager.GetMedicineCardListener() {
                        @Override
                        public void runMedicineCardCallback(MedicineCard mc) {
                            // The card may be null; scanning resumes only then, so a found card
                            // stops the loop until restarted. The listener is null if recycle ran
                            // while the lookup was pending.
                            if (mainModelListener != null)
                                mainModelListener.barcodeScanResult(mc, barcode);
                            if (mc == null)
                                runBarCodeScan();
                        }
                    });
            }
        }

        @Override
        public void possibleResultPoint(Point resultPoint) {
            if (mainModelListener != null)
                mainModelListener.addPossibleResultPoint(resultPoint);
        }
    };

    /**
     * CameraManagerListener implemented to run starting barcode scan and
     * stopping decoding thread
     */
    private CameraManager.CameraManagerListener cameraManagerListener = new CameraManager.CameraManagerListener() {
        @Override
        public void surfaceCreated() {
            runBarCodeScan();
        }

        @Override
        public void surfaceDestroyed() {
            // Stopping the decoder when the surface goes away keeps it from processing frames with
            // no preview behind it. It is null once stopBarcodeScan or recycle has run.
            if (decodeThread != null)
                decodeThread.interrupt();
        }
    };

    public MainFragmentModel(Context c, MainModelListener l) {
        context = c;
        mainModelListener = l;

        cameraManager = new CameraManager(cameraManagerListener, context);
    }

    /**
     * Call when the fragment is torn down; afterwards callbacks see null fields and do nothing.
     */
    public void recycle() {
        stopBarcodeScan();
        cameraManager.releaseCamera();
        mainModelListener = null;
        cameraManager = null;
        context = null;
    }

    /**
     * Check if camera is available
     *
     * @return true if available and camera object get
     * false if camera is unavailable
     */
    public boolean openCamera() {
        return cameraManager.openCamera();
    }

    /**
     * Run camera
     *
     * @param surfaceHolder holder from SurfaceView
     * @param borderX       x-coordinate of camera cropping rectangle
     * @param borderY       y-coordinate of camera cropping rectangle
     * @param borderWidth   width of camera cropping rectangle
     * @param borderHeight  height of camera cropping rectangle
     */
    public void runCamera(SurfaceHolder surfaceHolder, int viewWidth, int viewHeight, int borderX, int borderY, int borderWidth, int borderHeight) {
        boolean cameraInited = false;
        // Any exception while initialising the holder counts as failure and shows the camera error
        // toast.
        try {
            cameraInited = cameraManager.initHolder(surfaceHolder, viewWidth, viewHeight);
        } catch (Exception e) {
        }

        if (cameraInited) {
            // The decoder must exist before the crop coordinates are set on it.
            checkOCRThread();
            decodeThread.setCropCords(cameraManager.getPreviewSize(), new Point(viewWidth, viewHeight),
                    borderX, borderY, borderWidth, borderHeight);
        } else {
            Toast.makeText(context, R.string.camera_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Close camera
     */
    public void closeCamera() {
        cameraManager.releaseCamera();
    }

    public boolean hasFlash() {
        return cameraManager.hasFlash();
    }

    public boolean getFlashState() {
        return cameraManager.getFlashState();
    }

    public void setFlashState(boolean isFlashOn) {
        cameraManager.setFlashState(isFlashOn);
    }

    /**
     * Check if thread exists and if necessary creates new one
     * and starts it.
     */
    private void checkOCRThread() {
        // An interrupted thread cannot be reused, and a finished thread cannot be started again,
        // so a fresh one is made.
        if (decodeThread == null || decodeThread.isInterrupted() || decodeThread.getState() == Thread.State.TERMINATED) {
            decodeThread = new DecodeThread(threadListener);
        }

        if (!decodeThread.isAlive()) {
            decodeThread.start();
        }
    }

    /**
     * Run barcode scan if camera is available
     */
    private void runBarCodeScan() {
        // Null after recycle, when no further frame may be requested.
        if (cameraManager != null) {
            checkOCRThread();
            // A one-shot callback delivers a single frame; each failed or null decode requests the
            // next one.
            cameraManager.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] bytes, Camera camera) {
                    // Guards against frames arriving after recycle or stopBarcodeScan cleared
                    // these fields.
                    if (cameraManager != null && context != null && decodeThread != null) {
                        Camera.Size previewSize = cameraManager.getPreviewSize();
                        decodeThread.decode(bytes, previewSize.width, previewSize.height);
                    }
                }
            });
        }
    }

    /**
     * Method to stop barcode scanning
     */
    public void stopBarcodeScan() {
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
    }
}
