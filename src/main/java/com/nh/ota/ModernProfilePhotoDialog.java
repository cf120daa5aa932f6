/*
 * Shows a full-screen, dimmed dialog in which the user drags and zooms a bitmap behind a circular
 * guide, then hands a 128×128 square crop to the caller. show wraps an Editor view group in a
 * Dialog. The Editor sizes and places a header, the CropView, a scrolling column of zoom, reset
 * and error controls, and two footer buttons inside a rounded panel. The zoom seek bar and reset
 * button write CropView's zoom and offset fields directly. "Use photo" passes CropView.export to
 * Listener.save, and every dismissal recycles the source bitmap once before reporting closed.
 */
package com.nh.ota;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class ModernProfilePhotoDialog {
    /**
     * save returns null to accept the bitmap and close the dialog, or a message that is translated
     * and shown under the controls. cancelled comes from the Cancel button, from a dialog cancel
     * such as back, or from the early exit in show. closed follows every dismissal.
     */
    interface Listener {
        String save(Bitmap source);
        void cancelled();
        void closed();
    }

    /**
     * The dialog takes ownership of source and recycles it. If the activity is already finishing
     * or destroyed, the bitmap is recycled at once and the caller still gets cancelled and then
     * closed, the same pair it would get from a shown dialog.
     */
    static void show(Activity activity, Bitmap source, Listener listener) {
        if (activity.isFinishing() || activity.isDestroyed()) { source.recycle(); listener.cancelled(); listener.closed(); return; }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Editor editor = new Editor(activity, source, dialog, listener);
        dialog.setContentView(editor);
        dialog.setCanceledOnTouchOutside(false);
        // Dialog.dismiss does not fire the cancel listener, so the Cancel button calls
        // listener.cancelled itself and each path reports cancelled once.
        dialog.setOnCancelListener(value -> listener.cancelled());
        // Runs after a successful save as well as after cancel, so release and closed happen on
        // every exit.
        dialog.setOnDismissListener(value -> { editor.release(); listener.closed(); });
        dialog.show();
        // The window is stretched to full size with a transparent background so that only the
        // Editor's own drawn panel shows over the 0.72 dim.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .72F;
            window.setAttributes(params);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Pads the editor on each side by the larger of the system window inset and the display
        // cutout's safe inset, so onMeasure centres the panel clear of bars and notches. For
        // example, a top inset of 24 px and a cutout safe top of 80 px give 80 px of top padding.
        editor.setOnApplyWindowInsetsListener((view, insets) -> {
            int l = insets.getSystemWindowInsetLeft(), t = insets.getSystemWindowInsetTop();
            int r = insets.getSystemWindowInsetRight(), b = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                DisplayCutout c = insets.getDisplayCutout();
                l = Math.max(l, c.getSafeInsetLeft()); t = Math.max(t, c.getSafeInsetTop());
                r = Math.max(r, c.getSafeInsetRight()); b = Math.max(b, c.getSafeInsetBottom());
            }
            view.setPadding(l, t, r, b); return insets;
        });
        // The listener is attached after the window is shown, so insets are requested again to run
        // it now.
        editor.requestApplyInsets();
    }

    private static final int GOLD = Color.rgb(237, 199, 117), WHITE = Color.rgb(250, 244, 225), MUTED = Color.rgb(160, 181, 203);

    /**
     * Root view of the dialog: it lays out every child by hand and paints the panel background
     * itself.
     */
    private static final class Editor extends ViewGroup {
        final Dialog dialog; final Listener listener; final Bitmap source; final float density; final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF panel = new RectF(); final TextView title, subtitle, zoomLabel, hint, error; final CropView crop; final SeekBar zoom;
        final Button reset, cancel, use; final LinearLayout controls; final ScrollView controlsViewport; boolean released;
        /**
         * Pixel geometry written by onMeasure and read by onLayout, so layout depends on a measure
         * pass having run first.
         */
        int headerH, footerY, buttonH, buttonW, innerW, cropSide, cropX, cropY, controlsX, controlsY, controlsW, controlsH, titleX, titleY, bodyY, bodyH;

        Editor(Activity context, Bitmap source, Dialog dialog, Listener listener) {
            // setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and the
            // panel is painted there.
            super(context); this.source = source; this.dialog = dialog; this.listener = listener; density = getResources().getDisplayMetrics().density; setWillNotDraw(false);
            title = text("Profile photo", 24, WHITE, true); subtitle = text("Make it yours. Drag to adjust your photo.", 13, MUTED, false);
            addView(title); addView(subtitle); crop = new CropView(context, source); crop.setContentDescription(NativeTranslation.text(getContext(), "Profile photo preview. Drag to reposition.")); addView(crop);
            controls = new LinearLayout(context); controls.setOrientation(LinearLayout.VERTICAL); controls.setGravity(Gravity.CENTER_VERTICAL);
            controlsViewport = new ScrollView(context); controlsViewport.setFillViewport(true); controlsViewport.setVerticalScrollBarEnabled(false); controlsViewport.addView(controls, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); addView(controlsViewport);
            // Progress 0..200 maps to a zoom factor of 1.0..3.0.
            zoomLabel = text("Zoom  1.0×", 15, WHITE, true); controls.addView(zoomLabel); zoom = new SeekBar(context); zoom.setMax(200);
            zoom.setProgressTintList(ColorStateList.valueOf(GOLD)); zoom.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(53, 76, 100))); zoom.setThumbTintList(ColorStateList.valueOf(GOLD)); zoom.setContentDescription(NativeTranslation.text(getContext(), "Photo zoom")); controls.addView(zoom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(42)));
            zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar value) {}
                public void onStopTrackingTouch(SeekBar value) {}
                // For example, progress 150 gives zoom 2.5 and the label "Zoom  2.5×". Locale.US
                // keeps the decimal separator a dot in every locale.
                public void onProgressChanged(SeekBar value, int amount, boolean user) { crop.zoom = 1F + amount / 100F; crop.invalidate(); zoomLabel.setText("Zoom  " + String.format(Locale.US, "%.1f", crop.zoom) + "×"); }
            });
            hint = text("Keep your face inside the circle.", 13, MUTED, false); controls.addView(hint); reset = button("Reset position", false); reset.setTextSize(13); reset.setMinimumHeight(0);
            LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(38)); resetParams.topMargin = dp(8); controls.addView(reset, resetParams);
            // Setting progress to 0 goes through onProgressChanged, which resets zoom to 1 and the
            // label. If progress is already 0 the listener is not called, but zoom is then already
            // 1.
            reset.setOnClickListener(value -> { crop.dx = 0; crop.dy = 0; zoom.setProgress(0); crop.invalidate(); });
            // The error text starts GONE. Portrait layout reserves a taller control area (160 dp
            // instead of 138 dp) once it becomes visible.
            error = text("", 12, Color.rgb(255, 180, 170), false); error.setVisibility(GONE); controls.addView(error); cancel = button("Cancel", false); use = button("Use photo", true);
            addView(cancel); addView(use); cancel.setOnClickListener(value -> { listener.cancelled(); dialog.dismiss(); });
            // A non-null failure keeps the dialog open and calls requestLayout so the visible
            // error gets room. An exception, including export's IllegalStateException when the
            // crop view is unsized or released, shows a generic message instead.
            use.setOnClickListener(value -> {
                try {
                    String failure = listener.save(crop.export());
                    if (failure == null) dialog.dismiss();
                    else { error.setText(NativeTranslation.text(getContext(), failure)); error.setVisibility(VISIBLE); requestLayout(); }
                } catch (Exception ignored) { error.setText(NativeTranslation.text(getContext(), "Could not prepare this photo. Please try again.")); error.setVisibility(VISIBLE); requestLayout(); }
            });
        }

        /**
         * Converts dp to pixels, rounding. At density 2.75, 18 dp becomes 49.5 and rounds to 50
         * px.
         */
        int dp(float value) { return Math.round(value * density); }
        /**
         * Sizes are in sp. Font padding is turned off so the fixed-height rows set in onMeasure
         * fit the glyphs.
         */
        TextView text(String value, int size, int color, boolean bold) { TextView view = new TextView(getContext()); view.setText(NativeTranslation.text(getContext(), value)); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); view.setIncludeFontPadding(false); return view; }
        /**
         * Primary buttons get a gold gradient with dark text, and secondary ones get navy with
         * white text. The ripple has no mask, so it is bounded by the rounded shape.
         */
        Button button(String value, boolean primary) { Context context = getContext(); Button button = new Button(context); button.setText(NativeTranslation.text(getContext(), value)); button.setTextSize(16); button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); button.setAllCaps(false); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(12), 0, dp(12), 0); button.setTextColor(primary ? Color.rgb(43, 30, 13) : WHITE); button.setElevation(0); GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, primary ? new int[]{0xffffdfa0, 0xffd6a347} : new int[]{0xff18314b, 0xff12263c}); shape.setCornerRadius(dp(10)); shape.setStroke(dp(1), primary ? 0xffffe4ae : 0xff49657b); button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x335e3900 : 0x33ffffff), shape, null)); return button; }

        /**
         * Fills the whole measure spec. Wide mode, with crop and controls side by side, applies
         * only when the padded width is at least 600 dp and exceeds the height.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec); setMeasuredDimension(width, height);
            int availableW = Math.max(1, width - getPaddingLeft() - getPaddingRight()), availableH = Math.max(1, height - getPaddingTop() - getPaddingBottom());
            // The panel is capped at 820×520 dp in wide mode or 480×680 dp otherwise, and always
            // keeps a 12 dp margin. A 400×800 dp portrait area gives a 376×680 dp panel.
            boolean wide = availableW >= dp(600) && availableW > availableH; int pad = dp(18), margin = dp(12); int panelW = Math.max(1, Math.min(dp(wide ? 820 : 480), availableW - margin * 2)), panelH = Math.max(1, Math.min(dp(wide ? 520 : 680), availableH - margin * 2));
            int panelX = getPaddingLeft() + (availableW - panelW) / 2, panelY = getPaddingTop() + (availableH - panelH) / 2; panel.set(panelX, panelY, panelX + panelW, panelY + panelH);
            // Continuing that example, innerW = 376 − 36 = 340, buttonW = (340 − 12) / 2 = 164,
            // body top = panel top + 75, footer = panel top + 616, and bodyH = 616 − 16 − 75 =
            // 525.
            titleX = panelX + pad; titleY = panelY + pad; innerW = Math.max(1, panelW - pad * 2); headerH = dp(57); buttonH = dp(46); footerY = panelY + panelH - pad - buttonH; bodyY = titleY + headerH; bodyH = Math.max(1, footerY - dp(16) - bodyY); buttonW = Math.max(1, (innerW - dp(12)) / 2);
            // Wide mode gives the crop a column of 47% of innerW and centres a square in it,
            // limited by the body height, with controls after a 24 dp gap. Portrait mode first
            // reserves controlsH to size the crop, then recomputes controlsH to fill down to 12 dp
            // above the footer. In the example, cropSide = min(340, 525 − 138 − 12) = 340 and the
            // controls get 616 − 12 − 427 = 177 dp.
            if (wide) { int targetCropW = Math.max(1, Math.round(innerW * 0.47F)); cropSide = Math.max(1, Math.min(targetCropW, bodyH)); int controlW = innerW - targetCropW - dp(24); cropX = titleX + (targetCropW - cropSide) / 2; cropY = bodyY + (bodyH - cropSide) / 2; controlsX = titleX + targetCropW + dp(24); controlsY = bodyY; controlsW = Math.max(1, controlW); controlsH = bodyH; }
            else { controlsH = dp(error.getVisibility() == VISIBLE ? 160 : 138); cropSide = Math.max(1, Math.min(innerW, bodyH - controlsH - dp(12))); cropX = titleX + (innerW - cropSide) / 2; cropY = bodyY; controlsX = titleX; controlsY = bodyY + cropSide + dp(12); controlsW = innerW; controlsH = Math.max(1, footerY - dp(12) - controlsY); }
            exact(title, innerW, dp(30)); exact(subtitle, innerW, dp(22)); exact(crop, cropSide, cropSide); exact(controlsViewport, controlsW, controlsH); exact(cancel, buttonW, buttonH); exact(use, buttonW, buttonH);
        }
        /**
         * Forces an exact size of at least 1 px, so a collapsed area never produces a zero or
         * negative spec.
         */
        void exact(View view, int w, int h) { view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, w), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, h), MeasureSpec.EXACTLY)); }
        /**
         * Ignores the given bounds and places children from the fields computed in onMeasure. The
         * subtitle sits 4 dp below the title row, and "Use photo" is right-aligned in the footer.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            title.layout(titleX, titleY, titleX + innerW, titleY + dp(30)); subtitle.layout(titleX, titleY + dp(34), titleX + innerW, titleY + dp(56)); crop.layout(cropX, cropY, cropX + cropSide, cropY + cropSide);
            controlsViewport.layout(controlsX, controlsY, controlsX + controlsW, controlsY + controlsH); cancel.layout(titleX, footerY, titleX + buttonW, footerY + buttonH); use.layout(titleX + innerW - buttonW, footerY, titleX + innerW, footerY + buttonH);
        }
        /**
         * Fills the panel with a vertical gradient, then strokes a 1 dp border. Children are drawn
         * after onDraw, so they appear on top of the panel.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); panelPaint.setStyle(Paint.Style.FILL); panelPaint.setShader(new LinearGradient(0, panel.top, 0, panel.bottom, 0xff173754, 0xff091a2d, Shader.TileMode.CLAMP)); canvas.drawRoundRect(panel, dp(18), dp(18), panelPaint); panelPaint.setShader(null); panelPaint.setColor(0xffb9995a); panelPaint.setStrokeWidth(dp(1)); panelPaint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(panel, dp(18), dp(18), panelPaint); }
        /**
         * Guarded by released so the bitmap is recycled once. The crop view is flagged first, so
         * it stops drawing, exporting and taking touches on the shared bitmap.
         */
        void release() { if (!released) { released = true; crop.released = true; if (!source.isRecycled()) source.recycle(); } }
    }

    /**
     * Draws the bitmap scaled to cover the square, offset by dx and dy, under a circular guide. It
     * also renders the same framing into the exported bitmap.
     */
    private static final class CropView extends View {
        /**
         * zoom multiplies the cover scale. dx and dy move the image centre away from the view
         * centre, in view pixels. x and y hold the last touch point.
         */
        final Bitmap bitmap; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float zoom = 1F, dx, dy, x, y; boolean dragging, released;
        CropView(Context context, Bitmap bitmap) { super(context); this.bitmap = bitmap; setFocusable(true); }
        /**
         * The cover scale is the larger of the two view-to-bitmap ratios, so the image always
         * fills the view. Offsets are clamped and written back, so dragging past an edge does not
         * build up. For a 1000×500 bitmap in a 300 px view, scale = max(0.3, 0.6) = 0.6, giving a
         * 600×300 image, dx within ±150, and dy fixed at 0.
         */
        void paintPhoto(Canvas canvas) { if (released || bitmap.isRecycled()) return; float scale = Math.max((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * zoom; float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale; dx = Math.max(-(w - getWidth()) / 2F, Math.min((w - getWidth()) / 2F, dx)); dy = Math.max(-(h - getHeight()) / 2F, Math.min((h - getHeight()) / 2F, dy)); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE); canvas.drawBitmap(bitmap, null, new RectF((getWidth() - w) / 2F + dx, (getHeight() - h) / 2F + dy, (getWidth() + w) / 2F + dx, (getHeight() + h) / 2F + dy), paint); }
        /**
         * Scales the canvas by 128/width and 128/height so the view-sized drawing lands in
         * 128×128. The dim mask and ring are not drawn, so the output is the whole square, not
         * just the circle.
         */
        Bitmap export() { if (released || getWidth() == 0 || getHeight() == 0) throw new IllegalStateException(); Bitmap output = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(output); canvas.scale(128F / getWidth(), 128F / getHeight()); paintPhoto(canvas); return output; }
        /**
         * The even-odd path of the full rect plus the circle dims only the area outside the
         * circle. The radius is 49% of the smaller side, and a rule-of-thirds grid is shown while
         * dragging.
         */
        @Override protected void onDraw(Canvas canvas) { paintPhoto(canvas); if (released) return; float radius = Math.min(getWidth(), getHeight()) * .49F, centerX = getWidth() / 2F, centerY = getHeight() / 2F; Path mask = new Path(); mask.setFillType(Path.FillType.EVEN_ODD); mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW); mask.addCircle(centerX, centerY, radius, Path.Direction.CW); paint.setStyle(Paint.Style.FILL); paint.setColor(0xb3091a2d); canvas.drawPath(mask, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2F * getResources().getDisplayMetrics().density); paint.setColor(GOLD); canvas.drawCircle(centerX, centerY, radius, paint); if (dragging) { paint.setColor(0x88ffffff); paint.setStrokeWidth(1F); for (int i = 1; i < 3; i++) { canvas.drawLine(getWidth() * i / 3F, 0, getWidth() * i / 3F, getHeight(), paint); canvas.drawLine(0, getHeight() * i / 3F, getWidth(), getHeight() * i / 3F, paint); } } }
        @Override public boolean performClick() { super.performClick(); return true; }
        /**
         * On down, the view stops the parent (including the controls scroll view's ancestors) from
         * intercepting the drag. Each move adds the finger's delta to the offsets, which
         * paintPhoto then clamps. Up and cancel hand interception back.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (released) return false; switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: x = event.getX(); y = event.getY(); dragging = true; getParent().requestDisallowInterceptTouchEvent(true); invalidate(); return true; case MotionEvent.ACTION_MOVE: dx += event.getX() - x; dy += event.getY() - y; x = event.getX(); y = event.getY(); invalidate(); return true; case MotionEvent.ACTION_UP: dragging = false; getParent().requestDisallowInterceptTouchEvent(false); invalidate(); performClick(); return true; case MotionEvent.ACTION_CANCEL: dragging = false; getParent().requestDisallowInterceptTouchEvent(false); invalidate(); return true; } return true; }
    }
}
