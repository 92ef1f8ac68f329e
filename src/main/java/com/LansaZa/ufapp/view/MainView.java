/*
 * Hosts the camera preview and the barcode-scan status message. The caller creates and destroys
 * the SurfaceView inside its container, and reads the holder, the preview size and the crop
 * rectangle from the border drawer. notifyBadBarCode shakes the popup, shows the rejected code and
 * schedules a Handler message that restores the default message after the given timeout.
 * notifyBarCodeFound brings the default message back at once. The popup button forwards to
 * MainViewListener.goToCatalog.
 */
package com.LansaZa.ufapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.ClickTimeController;
import com.LansaZa.ufapp.widget.BorderDrawer;

public class MainView extends RelativeLayout {
    /**
     * The "what" value of the delayed message that restores the default message.
     */
    private static final int BAD_BAR_CODE_MESSAGE = 0;

    private SurfaceView surfaceView;
    private BorderDrawer borderDrawer;
    private ViewGroup surfaceViewContainer;

    private View notificationViewLayout;

    private ViewGroup noBarCodeFoundLayout;
    private TextView tvBadBarcodeMessage;
    private ViewGroup defaultMessageLayout;

    private MainViewListener viewListener;

    public MainView(Context context) {
        super(context);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        surfaceViewContainer = findViewById(R.id.surfaceContainer);
        borderDrawer = findViewById(R.id.borderDrawer);

        notificationViewLayout = findViewById(R.id.popup_window);
        noBarCodeFoundLayout = notificationViewLayout.findViewById(R.id.noBarCodeFoundLayout);
        tvBadBarcodeMessage = noBarCodeFoundLayout.findViewById(R.id.message);
        notificationViewLayout.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a listener is set. ClickTimeController must allow the
                // click, and the click is recorded only when it runs.
                if (viewListener != null) {
                    if(ClickTimeController.canPerfomClick()) {
                        viewListener.goToCatalog();
                        ClickTimeController.clickPerformed();
                    }
                }
            }
        });
        defaultMessageLayout = findViewById(R.id.defaultMessageLayout);
    }

    public void setViewListener(MainViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void createSurfaceView() {
        surfaceView = new SurfaceView(getContext());
        // getSurfaceHolder and getPreviewSize need this to have run since the last
        // destroySurfaceView. Until then the field is null and both calls throw
        // NullPointerException.
        surfaceViewContainer.addView(surfaceView);
    }

    public void destroySurfaceView() {
        surfaceView = null;
        surfaceViewContainer.removeAllViews();
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceView.getHolder();
    }

    public Point getPreviewSize() {
        // Read from the view's current layout, so the size is 0x0 before the first layout pass.
        return new Point(surfaceView.getWidth(), surfaceView.getHeight());
    }

    public Rect getCropRect() {
        return borderDrawer.getBorderRect();
    }

    public void notifyBadBarCode(String barCode, long timeout) {
        // The shake starts first, then the text is shown and the revert timer starts.
        animateBadBarCodeMessage();
        showBadBarCodeMessage(barCode, timeout);
    }

    private void showBadBarCodeMessage(String barCode) {
        tvBadBarcodeMessage.setText(barCode);
        noBarCodeFoundLayout.setVisibility(VISIBLE);
        defaultMessageLayout.setVisibility(GONE);
    }

    private void showDefaultMessage() {
        noBarCodeFoundLayout.setVisibility(GONE);
        defaultMessageLayout.setVisibility(VISIBLE);
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == BAD_BAR_CODE_MESSAGE){
                showDefaultMessage();
            }
        }
    };

    private synchronized void showBadBarCodeMessage(String barcode, long timeout) {
        showBadBarCodeMessage(barcode);

        // Removing the pending message first restarts the countdown. With a timeout of 3000 ms and
        // a second bad code at 2000 ms, the default message returns at 5000 ms, not 3000 ms.
        messageHandler.removeMessages(BAD_BAR_CODE_MESSAGE);
        messageHandler.sendEmptyMessageDelayed(BAD_BAR_CODE_MESSAGE, timeout);
    }

    private void animateBadBarCodeMessage() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_message);
        notificationViewLayout.startAnimation(animation);
    }

    public void notifyBarCodeFound() {
        // The pending revert message is not removed. When it fires it shows the default message
        // again, which changes nothing on screen.
        notificationViewLayout.clearAnimation();
        showDefaultMessage();
    }

    public void addNewPossibleResultPoint(Point point) {
        borderDrawer.addPoint(point);
    }

    public interface MainViewListener {
        void goToCatalog();
    }
}
