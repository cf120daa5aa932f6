/*
 * Shows the drawable resource named tans_wordmark, decoded at a quarter of its width and height,
 * or nothing if no such resource exists. On each size change it scales the image to 1.6 times the
 * largest fit and centers it. An image larger than the view is cropped at its edges.
 */
package com.nh.ota;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class StudioWordmarkView extends ImageView {
    private final Matrix placement = new Matrix();

    StudioWordmarkView(Activity activity) {
        super(activity);
        setScaleType(ScaleType.MATRIX);
        setContentDescription("Example Studio");
        // getIdentifier returns 0 when no resource has that name, which leaves the view empty.
        int drawable = activity.getResources().getIdentifier(
                "tans_wordmark",
                "drawable",
                activity.getPackageName());
        if (drawable != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one quarter of the width and height, so the intrinsic size used below is
            // the reduced one.
            options.inSampleSize = 4;
            setImageBitmap(BitmapFactory.decodeResource(
                    activity.getResources(), drawable, options
            ));
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        Drawable drawable = getDrawable();
        // Nothing is placed without an image or with no intrinsic size.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Fit inside the view, then enlarge and keep centered
        float scale = Math.min(
                width / (float) drawable.getIntrinsicWidth(),
                height / (float) drawable.getIntrinsicHeight()
        ) * 1.6f;
        // setScale resets the matrix, so translations from earlier size changes do not add up.
        placement.setScale(scale, scale);
        // For a 400x200 view and a 100x100 image, scale = min(4, 2) × 1.6 = 3.2, giving 320x320 at
        // offset (40, -60), so the top and bottom are cropped.
        placement.postTranslate(
                (width - drawable.getIntrinsicWidth() * scale) / 2f,
                (height - drawable.getIntrinsicHeight() * scale) / 2f
        );
        setImageMatrix(placement);
    }
}
