/*
 * Abstract base for loader animations that a host View draws: subclasses create their objects,
 * draw on a Canvas and run an animation. The base keeps size, color and centre, and passes redraw
 * requests to the host. invalidate() does nothing until attachToView() is called, and
 * detachFromView() stops the animation before dropping the host.
 */
package com.welrovan.smart.android.beta.theme.widget;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

public abstract class LoaderView {
    protected int width;
    protected int height;
    protected int color;

    protected int desiredWidth = 150; // Default size
    protected int desiredHeight = 150;
    protected PointF center = new PointF();
    protected View hostView;

    public void attachToView(View view) {
        this.hostView = view;
    }

    public void detachFromView() {
        stopAnimation();
        this.hostView = null;
    }

    protected void invalidate() {
        if (hostView != null) {
            hostView.invalidate();
        }
    }
    public abstract void initializeObjects();
    public abstract void draw(Canvas canvas);
    public abstract void setUpAnimation();
    public abstract void stopAnimation();
    public void setColor(int color) {
        this.color = color;
    }
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        // Centre is half of each dimension, so 150x100 gives (75, 50).
        center.set(w * 0.5f, h * 0.5f);
    }

    public int getDesiredWidth() {return desiredWidth;}
    public int getDesiredHeight() {return desiredHeight;}


}
