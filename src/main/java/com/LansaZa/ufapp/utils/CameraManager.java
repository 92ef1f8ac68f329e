/*
 * Wraps the legacy android.hardware.Camera so that a SurfaceHolder shows a portrait preview and
 * can take photos. Callers call openCamera and then initHolder, which picks preview and picture
 * sizes and a focus mode and registers as the holder's callback. The surfaceCreated callback then
 * applies those choices and the remembered torch state, starts the preview and notifies the
 * listener; surfaceDestroyed releases the camera. The previewIsRunning, surfaceCreated and
 * cameraHasParameters flags gate myStartPreview, takePhoto, focusCamera and
 * setOneShotPreviewCallback. takePhoto leaves the preview stopped until myStartPreview is called.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;

public class CameraManager implements SurfaceHolder.Callback {
    
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set true when startPreview is issued in surfaceCreated or myStartPreview, and cleared by
     * releaseCamera, myStopPreview and takePhoto; capture, focus and frame requests are ignored
     * while it is false.
     */
    private boolean previewIsRunning = false;
    /**
     * True only between a successful surfaceCreated callback and surfaceDestroyed, so a preview
     * can be restarted only while the surface exists.
     */
    private boolean surfaceCreated = false;
    /**
     * Decided by initHolder: false when there is no camera or it has no parameters, which blocks
     * every preview and capture path.
     */
    private boolean cameraHasParameters = true;
    /**
     * These three are computed once in initHolder and reapplied on every preview start; null means
     * the camera keeps its own setting.
     */
    private Camera.Size previewOptimalSize = null;
    private Camera.Size pictureOptimalSize = null;
    private String optimalFocusMode = null;
    /**
     * Last requested torch state, kept even with no camera open so that surfaceCreated and
     * myStartPreview can reapply it.
     */
    private boolean flashState = false;
    
    private CameraManagerListener managerListener;
    private Context context;
    
    public CameraManager(CameraManagerListener managerListener, Context context) {
        this.managerListener = managerListener;
        this.context = context;
    }
    
    /**
     * Returns true whenever Camera.open does not throw, and a second call reuses the camera
     * already held; any exception, for example a camera busy elsewhere, gives false.
     */
    public boolean openCamera() {
        boolean result;
        try {
            if(mCamera == null) mCamera = Camera.open();
            result = true;
        } catch(Exception ex) {
            result = false;
        }
        return result;
    }
    
    /**
     * Removes the holder callback first so later surface events no longer reach this manager. Both
     * steps are null-checked, so repeated calls are harmless. The surfaceCreated flag is left as
     * it is.
     */
    public synchronized void releaseCamera() {
        
        if(mHolder != null) {
            mHolder.removeCallback(this);
        }
        
        if(mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            this.previewIsRunning = false;
        }
    }
    
    /**
     * Must follow openCamera. With no camera it releases everything and returns false, leaving
     * cameraHasParameters false, so the later surfaceCreated callback does nothing. The holder is
     * stored even on failure.
     */
    public boolean initHolder(SurfaceHolder mHolder, int previewWidth, int previewHeight) {
        
        boolean result = true;
        this.mHolder = mHolder;
        
        if(mCamera == null || mCamera.getParameters() == null) {
            cameraHasParameters = false;
            releaseCamera();
            result = false;
        } else {
            cameraHasParameters = true;
            
            if(mCamera.getParameters().getSupportedPreviewSizes().size() != 0) {
                // Height and width are passed swapped, so the target ratio is
                // previewHeight/previewWidth and heights are compared to previewWidth; for a
                // 1080x1920 view that gives ratio 1.778 and target height 1080, so a 1920x1080
                // size wins.
                previewOptimalSize = getOptimalPreviewSize(mCamera.getParameters().getSupportedPreviewSizes(), previewHeight, previewWidth);
                if(mCamera.getParameters().getSupportedPictureSizes().size() != 0) {
                    // The picture size is matched to the chosen preview's ratio and height, so the
                    // photo keeps the preview's framing; it is searched only when preview sizes
                    // exist.
                    pictureOptimalSize = getOptimalPreviewSize(mCamera.getParameters().getSupportedPictureSizes(), previewOptimalSize.width, previewOptimalSize.height);
                }
            }
            
            optimalFocusMode = getOptimalFocusMode(mCamera.getParameters().getSupportedFocusModes());
            
            if(mHolder != null) {
                mHolder.setKeepScreenOn(true);
                mHolder.setSizeFromLayout();
                mHolder.addCallback(this);
            }
        }
        
        return result;
    }
    
    @Override
    synchronized public void surfaceCreated(SurfaceHolder holder) {
        
        // Does nothing when initHolder failed, so no preview starts and the listener is not told.
        if(mCamera != null && cameraHasParameters) {
            try {
                // Preview orientation and the JPEG rotation tag are both fixed at 90 degrees
                // rather than derived from the display.
                mCamera.setDisplayOrientation(90);
                Camera.Parameters params = mCamera.getParameters();
                params.setRotation(90);
                if(optimalFocusMode != null) params.setFocusMode(optimalFocusMode);
                if(previewOptimalSize != null) params.setPreviewSize(previewOptimalSize.width, previewOptimalSize.height);
                if(pictureOptimalSize != null) params.setPictureSize(pictureOptimalSize.width, pictureOptimalSize.height);
                mCamera.setParameters(params);
                // Writes flash to the camera directly, after params read earlier (which still hold
                // the previous flash mode) have been applied.
                setFlashState(flashState);
                // Uses the holder stored by initHolder, not the holder argument.
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
                surfaceCreated = true;
                previewIsRunning = true;
                
                // The listener is notified only on success; an exception is printed and leaves
                // both flags false.
                if(managerListener != null) managerListener.surfaceCreated();
                
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
    }
    
    @Override
    synchronized public void surfaceChanged(SurfaceHolder mHholder, int format, int width, int height) {
    }
    
    @Override
    synchronized public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before the release, so takePhoto returns false from now on; after this,
        // openCamera and initHolder must run again because mCamera is null.
        surfaceCreated = false;
        releaseCamera();
        
        if(managerListener != null) managerListener.surfaceDestroyed();
    }
    
    /**
     * Restarts only a preview that was stopped while the surface still exists, for example after
     * takePhoto or myStopPreview. It reapplies the same parameters as surfaceCreated but reuses
     * the preview display already set there.
     */
    synchronized public void myStartPreview() {
        try {
            if(!previewIsRunning && surfaceCreated && mCamera != null && cameraHasParameters) {
                Camera.Parameters params = mCamera.getParameters();
                params.setRotation(90);
                if(optimalFocusMode != null) params.setFocusMode(optimalFocusMode);
                if(previewOptimalSize != null) params.setPreviewSize(previewOptimalSize.width, previewOptimalSize.height);
                if(pictureOptimalSize != null) params.setPictureSize(pictureOptimalSize.width, pictureOptimalSize.height);
                mCamera.setParameters(params);
                setFlashState(flashState);
                mCamera.setDisplayOrientation(90);
                mCamera.startPreview();
                previewIsRunning = true;
                // Runs after previewIsRunning is set, because cancelAutoFocus checks that flag.
                cancelAutoFocus();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Keeps the camera open and surfaceCreated true, so myStartPreview can resume later.
     */
    synchronized public void myStopPreview() {
        if(mCamera != null) {
            mCamera.stopPreview();
            previewIsRunning = false;
        }
    }
    
    /**
     * Two passes: first among sizes whose ratio is within 0.05 of w/h, keep the one whose height
     * is closest to h; if none qualifies, take the closest height of all. The strict comparison
     * keeps the first listed on ties. For w=1920 and h=1080, 1440x1080 (ratio 1.333) is skipped
     * and 1920x1080 (diff 0) beats 1280x720 (diff 360). Returns null for a null or empty list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) w / h;
        if(sizes == null) return null;
        
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        
        int targetHeight = h;
        
        // Try to find an size match aspect ratio and size
        for(Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if(Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        
        // Cannot find the one match the aspect ratio, ignore the requirement
        if(optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for(Camera.Size size : sizes) {
                if(Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
    
    /**
     * Preference order is continuous picture, then macro, then auto; null makes callers skip
     * setFocusMode and keep the camera's default.
     */
    private String getOptimalFocusMode(List<String> availableFocusModes) {
        if(availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        else if(availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
            return Camera.Parameters.FOCUS_MODE_MACRO;
        else if(availableFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            return Camera.Parameters.FOCUS_MODE_AUTO;
        else
            return null;
    }
    
    /**
     * With continuous-picture focus, an autoFocus then cancelAutoFocus pair resumes continuous
     * focusing after preview restarts. The setFocusMode below acts on a fresh parameters
     * copy that is never applied.
     */
    private void cancelAutoFocus() {
        // Reads the mode from the camera's live parameters, so it acts only when
        // continuous-picture focus was actually applied.
        if(mCamera != null && previewIsRunning && surfaceCreated && (mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))) {
            mCamera.autoFocus(null);
            mCamera.cancelAutoFocus();
            mCamera.getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }
    
    /**
     * Reports the camera's current setting, unlike getPreviewSize, which prefers the cached
     * choice.
     */
    public Camera.Size getPictureSize() {
        return (mCamera != null && mCamera.getParameters() != null) ? mCamera.getParameters().getPictureSize() : null;
    }
    
    public Camera.Size getPreviewSize() {
        // Returns the computed size even before it is applied or after the camera is released.
        if(previewOptimalSize != null) {
            return previewOptimalSize;
        } else {
            return (mCamera != null && mCamera.getParameters() != null) ? mCamera.getParameters().getPreviewSize() : null;
        }
    }
    
    /**
     * True only when the camera reports a current flash mode and lists torch among its supported
     * modes, since torch is the mode setFlashState uses; a flash with only on or auto counts as
     * none here.
     */
    public boolean hasFlash() {
        boolean result = false;
        if(mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if(parameters.getFlashMode() != null) {
                List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if(supportedFlashModes != null && !supportedFlashModes.isEmpty()) {
                    if(supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Reads the camera, not the flashState field, so any mode other than off (on, auto, torch)
     * counts as on, and it returns false with no camera even if a torch was requested.
     */
    public boolean getFlashState() {
        boolean flashOn = false;
        if(mCamera != null) {
            String flashMode = mCamera.getParameters().getFlashMode();
            if(flashMode != null && !flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                flashOn = true;
            }
        }
        return flashOn;
    }
    
    /**
     * Records the request even with no camera or no torch support, and applies it at once through
     * a full read and write of the parameters.
     */
    public void setFlashState(boolean on) {
        flashState = on;
        if(mCamera != null && hasFlash()) {
            String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }
    
    public boolean isPreviewRunning() {
        return previewIsRunning;
    }
    
    /**
     * In auto or macro focus mode, the photo is taken only if focusing succeeds; a failed focus
     * takes no picture but still returns true, and marks preview as running again, since it was
     * never stopped. When the surface exists but other conditions fail, it also returns true
     * without taking a photo. previewIsRunning is cleared because takePicture stops preview, and
     * myStartPreview must be called to resume.
     */
    public boolean takePhoto(final Camera.ShutterCallback shutterCallback, final Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        try {
            if(mCamera != null && previewIsRunning && surfaceCreated && cameraHasParameters) {
                if(mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)
                        || mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    
                    // autoFocus returns at once and the capture happens in this callback, so the
                    // shutter and picture callbacks fire after takePhoto has returned.
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            if(success) mCamera.takePicture(shutterCallback, raw, jpeg);
                            else previewIsRunning = true;
                        }
                    });
                    
                } else {
                    mCamera.takePicture(shutterCallback, raw, jpeg);
                }
            } else if(!surfaceCreated) {
                // False only when the surface is gone; the other failed conditions fall through to
                // the true return.
                return false;
            }
        } catch(Exception ex) {
            return false;
        }
        previewIsRunning = false;
        return true;
    }
    
    public void focusCamera() {
        
        // Acts only in auto or macro mode, because in the continuous modes the camera focuses by
        // itself.
        if(mCamera != null && previewIsRunning && surfaceCreated && cameraHasParameters && (mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO))) {
            // Cancels any focus cycle in progress so that a new one starts; its result is ignored.
            mCamera.cancelAutoFocus();
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }
    }
    
    synchronized public void setOneShotPreviewCallback(Camera.PreviewCallback previewCallBack) {
        
        // Delivers only the next preview frame to the callback; the request is dropped silently
        // when no preview is running.
        if(mCamera != null && previewIsRunning && surfaceCreated && cameraHasParameters) {
            mCamera.setOneShotPreviewCallback(previewCallBack);
        }
    }
    
    /**
     * Определяет поворот камеры
     * @param context контекст
     * @param camera объект {@link Camera}
     */
    private void fixCameraOrientation(Context context, Camera camera) {
        // Reads the info for camera id 0 whatever camera mCamera holds, and applies the computed
        // angle to the camera passed in.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        
        int rotation = windowManager.getDefaultDisplay().getRotation();
        
        int degrees = 0; // в градусах
        
        switch(rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        
        // Back camera with sensor orientation 90 and display rotation 0: (90-0+360)%360 = 90.
        // Front camera at 270 with rotation 90: (270+90)%360 = 0, and mirror compensation gives
        // (360-0)%360 = 0.
        int result;
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
    
    /**
     * surfaceCreated fires after the preview has started; surfaceDestroyed fires after the camera
     * has been released.
     */
    public interface CameraManagerListener {
        void surfaceCreated();
        
        void surfaceDestroyed();
    }
}
