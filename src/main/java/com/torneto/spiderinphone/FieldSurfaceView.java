/*
 * Animates a spider bitmap across a transparent surface drawn above the window. A thread started
 * in surfaceCreated and joined in surfaceDestroyed locks the canvas roughly every 30 ms and hands
 * it to drawFrame. drawFrame clears the canvas and, after appearTime, moves the spider along its
 * heading, turns it now and then, bounces it off the edges and draws it through one reused matrix.
 * setDelay and setSpiderSize only change fields that the next frame reads, while stop() blanks
 * every later frame and keeps a new surface from starting a thread.
 */
package com.torneto.spiderinphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

/**
 * Transparent surface of the spider overlay. The spider shows once the chosen delay has passed and
 * then crawls about, turned the way it walks and kept on the screen. A drawing thread runs while
 * the surface exists, until stop() ends it for good.
 */
public class FieldSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Delay in ms for the delay indexes 0 (immediately) and 1 (10 sec); index 2 is the custom delay.
     */
    private static final long[] fixedDelays = {0, 10000};
    /**
     * Sleep between frames in ms, so at most about 33 frames a second, and fewer when drawing
     * itself takes time.
     */
    private static final long frameTime = 30;
    private static final float speedDpPerSecond = 60;

    private final Bitmap spider;
    private final Matrix matrix = new Matrix();
    private final Random random = new Random();
    private final float speed;
    /**
     * Uptime in ms before which frames stay blank; the constructor sets it to now, so without
     * setDelay the spider shows at once.
     */
    private long appearTime;
    private float scale = 1;
    private Thread drawThread;
    /**
     * running keeps the loop going, while stopped is final and outlasts a recreated surface; both
     * are volatile because the UI thread writes them while the drawing thread reads them.
     */
    private volatile boolean running = false;
    private volatile boolean stopped = false;

    /**
     * Motion state, touched only in drawFrame; placed false means the spider still needs a random
     * start on the next visible frame.
     */
    private boolean placed = false;
    private float x, y;
    private float heading;
    private long lastFrameTime;
    private long nextTurnTime;

    public FieldSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spider = BitmapFactory.decodeResource(getResources(), R.drawable.spider);
        // At density 2 the 60 dp/s become 120 px/s, about 3.6 px per 30 ms frame.
        speed = speedDpPerSecond * getResources().getDisplayMetrics().density;
        // A transparent format with the surface ordered on top lets everything the cleared pixels
        // do not cover show through, with only the spider painted over it.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
        setZOrderOnTop(true);
        appearTime = SystemClock.uptimeMillis();
    }

    /**
     * The delay counts from this call. delayTime is the custom delay in seconds.
     */
    public void setDelay(int delayIndex, int delayTime) {
        // Index 2 or above falls through to delayTime seconds, so setDelay(2, 15) gives 15000 ms;
        // the long literal keeps a large delayTime from overflowing int.
        long delay = delayIndex < fixedDelays.length ? fixedDelays[delayIndex] : delayTime * 1000L;
        // Uptime stops while the device is in deep sleep, so time spent asleep does not count
        // toward the delay.
        appearTime = SystemClock.uptimeMillis() + delay;
    }

    /**
     * The spider is drawn at 1 + size / 100 times its art, as the settings preview shows it.
     */
    public void setSpiderSize(int size) {
        // The float divisor avoids integer division: size 50 gives 1.5 and size 0 gives 1.
        scale = 1 + size / 100.0f;
    }

    public void stop() {
        stopped = true;
        // The loop ends after its current pass, and the interrupt below cuts its 30 ms sleep
        // short.
        running = false;
        if (drawThread != null) {
            drawThread.interrupt();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // After stop() a recreated surface gets no new thread.
        if (!stopped) {
            running = true;
            drawThread = new Thread(this, "spider");
            drawThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        if (drawThread != null) {
            drawThread.interrupt();
            try {
                // Joining waits for the loop to leave, so no canvas is locked once the surface is
                // gone; the InterruptedException is dropped and the field cleared either way.
                drawThread.join();
            } catch (InterruptedException e) {
            }
            drawThread = null;
        }
    }

    @Override
    public void run() {
        SurfaceHolder holder = getHolder();
        while (running) {
            // lockCanvas can return null while the surface is not ready; that pass skips drawing
            // and only sleeps.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    drawFrame(canvas);
                } finally {
                    // Posting in finally keeps the surface from staying locked when drawFrame
                    // throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                // An interrupt only ends the sleep early; the while test then decides whether the
                // loop goes on.
                Thread.sleep(frameTime);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Clears the canvas and, once the delay has passed, moves the spider on and draws it.
     */
    void drawFrame(Canvas canvas) {
        // CLEAR mode makes every pixel fully transparent; drawing TRANSPARENT with normal blending
        // would leave the last frame's spider in place.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        long now = SystemClock.uptimeMillis();
        // Before appearTime, or once stop() has run, the frame stays blank.
        if (stopped || now < appearTime) {
            return;
        }
        float halfWidth = spider.getWidth() * scale / 2;
        float halfHeight = spider.getHeight() * scale / 2;
        // When the canvas is narrower than the scaled spider, maxX collapses to halfWidth, so the
        // spider is held there instead of getting an inverted range.
        float maxX = Math.max(halfWidth, canvas.getWidth() - halfWidth);
        float maxY = Math.max(halfHeight, canvas.getHeight() - halfHeight);
        if (!placed) {
            // The start point is uniform within the bounds that keep the whole scaled spider on
            // the screen.
            x = halfWidth + random.nextFloat() * (maxX - halfWidth);
            y = halfHeight + random.nextFloat() * (maxY - halfHeight);
            heading = random.nextFloat() * 360;
            // Setting lastFrameTime to now gives zero distance on the first frame, and
            // nextTurnTime = now makes it turn at once.
            lastFrameTime = now;
            nextTurnTime = now;
            placed = true;
        }
        if (now >= nextTurnTime) {
            // Turns by -60 to +60 degrees, then holds course for 1000 to 2999 ms, since
            // nextInt(2000) gives 0 to 1999.
            heading += random.nextFloat() * 120 - 60;
            nextTurnTime = now + 1000 + random.nextInt(2000);
        }
        // Distance follows elapsed time, not frame count: at 120 px/s a 45 ms frame moves the
        // spider 5.4 px.
        float distance = speed * (now - lastFrameTime) / 1000f;
        lastFrameTime = now;
        x += distance * (float) Math.cos(Math.toRadians(heading));
        y += distance * (float) Math.sin(Math.toRadians(heading));
        // at an edge it turns back into the screen
        if (x < halfWidth || x > maxX) {
            // 180 - heading flips the cos part and keeps the sin part, mirroring off a side edge
            // so 30 becomes 150; -heading does the same for top and bottom, so 30 becomes -30.
            heading = 180 - heading;
            // Clamping puts the spider back inside at once, so the next frame does not start
            // beyond the edge and flip the heading again.
            x = Math.min(Math.max(x, halfWidth), maxX);
        }
        if (y < halfHeight || y > maxY) {
            heading = -heading;
            y = Math.min(Math.max(y, halfHeight), maxY);
        }
        // the art faces up, heading 0 walks to the right
        matrix.setTranslate(-spider.getWidth() / 2f, -spider.getHeight() / 2f);
        // Order matters: the art's centre is moved to the origin first, so scaling and rotation
        // happen about the centre before the final move to x, y.
        matrix.postScale(scale, scale);
        matrix.postRotate(heading + 90);
        matrix.postTranslate(x, y);
        canvas.drawBitmap(spider, matrix, null);
    }
}
