package com.LansaZa.ufapp.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands taps on links and images to a listener instead of opening them: a tap
 * on a URLSpan reports its URL, a tap on an ImageSpan reports the image source. Everything else,
 * and any tap while no listener is set, is handled by LinkMovementMethod.
 */
public class CustomMovementMethod extends LinkMovementMethod {

    public interface MovementListener {
        void onLinkClicked(String url);

        void onImageClicked(String url);
    }

    private MovementListener listener;

    public void setListener(MovementListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Down and move events still reach LinkMovementMethod; only the release is taken over.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            int offset = getOffsetUnder(widget, event);
            if (offset != -1) {
                // A span that ends exactly at the offset also matches, so a tap just after a
                // link's last character counts as a tap on it.
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                // Links are checked first, so an image inside a link reports the link.
                if (links.length != 0) {
                    listener.onLinkClicked(links[0].getURL());
                    // Returning true keeps LinkMovementMethod from opening the URL itself.
                    return true;
                }
                ImageSpan[] images = buffer.getSpans(offset, offset, ImageSpan.class);
                if (images.length != 0) {
                    listener.onImageClicked(images[0].getSource());
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Text offset under the touch point, or -1 when the point lies beside the text of its line.
     */
    private static int getOffsetUnder(TextView widget, MotionEvent event) {
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        Layout layout = widget.getLayout();
        if (layout == null) {
            return -1;
        }
        // getLineForVertical clamps to the first or last line, so a tap below the text maps onto
        // the last line.
        int line = layout.getLineForVertical(y);
        // Without this check getOffsetForHorizontal returns the nearest offset, and a tap in the
        // empty space after a line would hit a link at its end.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return -1;
        }
        return layout.getOffsetForHorizontal(line, x);
    }
}
