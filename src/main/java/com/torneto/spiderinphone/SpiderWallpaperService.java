package com.torneto.spiderinphone;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Live wallpaper that draws one background image, scaled to the surface size.
 */
public class SpiderWallpaperService extends WallpaperService {

	private class WallpaperEngine extends Engine {
		private Bitmap wallpaperBitmap;
		/**
		 * Guards wallpaperBitmap between loading it and drawing it.
		 */
		private Object bitmapLock = new Object();
		private int surfaceWidth;
		private int surfaceHeight;

        public WallpaperEngine() {
        }

        /**
         * lockCanvas may return null when the surface is not ready. The finally block posts the
         * canvas only if it was locked, even when drawing throws.
         */
        private void drawFrame() 
        {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try 
            {
                canvas = holder.lockCanvas();
                synchronized (bitmapLock) 
                {
                    if (canvas != null && wallpaperBitmap != null) 
                    {
                        canvas.drawBitmap(wallpaperBitmap, 0, 0, null);
                    }
                }
            } 
            finally 
            {
                if (canvas != null) 
                {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, 
                int width, int height) 
        {
            // The new size is stored only when both width and height differ from the stored ones.
            // A bitmap is loaded only if none is held yet.
            if (width > 0 && height > 0 && surfaceWidth != width 
                    && surfaceHeight != height) 
            {
                surfaceWidth = width;
                surfaceHeight = height;
                if (wallpaperBitmap == null)
                {
                	loadBitmap();
                }
            }
            super.onSurfaceChanged(holder, format, width, height);
        }

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
			super.onSurfaceDestroyed(holder);
			// Null out the bitmap when we're not using it, and forget its size, so the next
			// surface loads it again even at the same size.
			wallpaperBitmap = null;
			surfaceWidth = 0;
			surfaceHeight = 0;
            System.gc();
		}
		
        @Override
        public void onVisibilityChanged(boolean visible) 
        {
            if (visible) 
            {
                drawFrame();
            }
        }

        private void loadBitmap() 
        {
            synchronized (bitmapLock) 
            {
                wallpaperBitmap = loadScaledBitmap(getResources(), 
                        R.drawable.background, surfaceWidth, surfaceHeight);
            }
            drawFrame();
        }
        
    }
	
    /**
     * Decodes a bitmap from a resource with sampling to help reduce memory usage.
     * 
     * @param res The Resources.
     * @param resId The resource Id for the bitmap.
     * @param reqWidth The requested width.
     * @param reqHeight The requested height.
     * @return The decoded Bitmap.
     */
    private static Bitmap decodeSampledBitmap(Resources res, int resId, 
            int reqWidth, int reqHeight) 
    {


        // First pass: with inJustDecodeBounds set, only outWidth and outHeight are read and no
        // pixels are allocated.
        final BitmapFactory.Options bOptions = new BitmapFactory.Options();
        bOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, bOptions);

        bOptions.inSampleSize = calculateInSampleSize(bOptions, reqWidth,
                reqHeight);

        bOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, bOptions);

    }

    /**
     * Creates a scaled bitmap.
     * 
     * @param res The Resources.
     * @param resId The resource Id for the bitmap.
     * @param reqWidth The requested width.
     * @param reqHeight The requested height.
     * @return The decoded bitmap.
     */
    public static Bitmap loadScaledBitmap(Resources res, int resId, 
            int reqWidth, int reqHeight) {

        // The sampled bitmap is stretched to exactly reqWidth x reqHeight, so the aspect ratio is
        // not kept.
        return Bitmap.createScaledBitmap(
                decodeSampledBitmap(res, resId, reqWidth, reqHeight),
                reqWidth, reqHeight, true);

    }

    /**
     * Calculates a sampling size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {

        // Example: a 4000x3000 image with a 1000x1000 request is wider than tall, so the result is
        // round(3000/1000) = 3. The smaller dimension sets the ratio. A result of 0 can occur, and
        // BitmapFactory treats values below 1 as 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Round for the best possible size to use
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        
        return inSampleSize;
    }
    
    @Override
	public Engine onCreateEngine() 
    {
		return new WallpaperEngine();
	}
}
