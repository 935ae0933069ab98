/*
 * Scales the whole view by one zoom on both axes about its pivot, so setZoom(1.5f) shows the art
 * half again as large.
 */
package com.torneto.spiderinphone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Settings preview of the spider's art at the zoom that FieldSurfaceView draws it with.
 */
public class AnimalZoomPreview extends ImageView {

    public AnimalZoomPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoom(float zoom) {
        setScaleX(zoom);
        setScaleY(zoom);
    }
}
