/*
 * Robolectric tests of the home-screen widget and the live wallpaper. The widget test places a
 * widget with ShadowAppWidgetManager, clicks its image and expects LoadingActivity to start first
 * and MainActivity after it. The wallpaper test gives the engine a fake surface holder whose
 * lockCanvas draws into a new 720 by 1280 bitmap each time. It then calls the surface and
 * visibility callbacks and reads pixels to tell whether a frame, and its background, was drawn.
 */
package com.torneto.spiderinphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetWallpaperTest extends AppFixture {

    @Test
    public void aTapOnThePlacedWidgetOpensTheAppThroughTheLoadingScreen() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.appwidget);
        // Two activities are expected in order: the loading screen, then the main menu.
        widgets.getViewFor(id).findViewById(R.id.iv_widget).performClick();
        assertTrue(launchNext() instanceof LoadingActivity);
        assertTrue(launchNext() instanceof MainActivity);
    }

    @Test
    public void theWallpaperDrawsItsBackgroundScaledToTheSurfaceUntilTheSurfaceGoesAndAgainWhenItComesBack() throws Exception {
        SpiderWallpaperService service = Robolectric.buildService(SpiderWallpaperService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        final Bitmap[] screen = new Bitmap[1];
        BaseSurfaceHolder holder = new BaseSurfaceHolder() {
            public Canvas lockCanvas() {
                // A new bitmap on every lock means screen[0] always holds the latest frame, so
                // clearing it below shows whether a later call drew again.
                screen[0] = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                return new Canvas(screen[0]);
            }

            public void unlockCanvasAndPost(Canvas canvas) {
            }

            public void onUpdateSurface() {
            }

            public void onRelayoutContainer() {
            }

            public boolean onAllowLockCanvas() {
                return true;
            }

            public boolean isCreating() {
                return false;
            }

            public void setKeepScreenOn(boolean screenOn) {
            }
        };
        // the surface the system would give the engine
        Field surfaceHolder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        surfaceHolder.setAccessible(true);
        surfaceHolder.set(engine, holder);
        // The opaque background colour, checked at opposite corners of the surface.
        int background = 0xFF1E5B3A;

        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        // The bottom-right pixel shows the background is scaled to the full 720 by 1280 surface.
        assertEquals(background, screen[0].getPixel(719, 1279));
        screen[0] = null;
        // screen[0] was cleared, so a bitmap holding the background means becoming visible locked
        // and drew a new frame.
        engine.onVisibilityChanged(true);
        assertEquals(background, screen[0].getPixel(0, 0));

        engine.onSurfaceDestroyed(holder);
        engine.onVisibilityChanged(true);
        // Pixel 0 here means a new, blank bitmap: a canvas was locked again but no background was
        // drawn after the surface was destroyed.
        assertEquals(0, screen[0].getPixel(0, 0));
        // back on the home screen: the same size comes again
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
        // With the surface back at the same size, the background is drawn again.
        assertEquals(background, screen[0].getPixel(0, 0));
    }
}
