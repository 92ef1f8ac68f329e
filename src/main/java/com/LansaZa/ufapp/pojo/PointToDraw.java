/*
 * Screen point copied from a Point, with the time it was created stored alongside its x and y.
 */
package com.LansaZa.ufapp.pojo;

import android.graphics.Point;

public class PointToDraw extends Point {

    private long timePointCreated = 0;

    public PointToDraw(Point src, long timePointCreated) {
        super(src);
        this.timePointCreated = timePointCreated;
    }

    public long getTimePointCreated() { return timePointCreated; }
}
