/*
 * Holds the single editing-tool controller for an activity: it wires the tool buttons, the brush
 * and speed sliders and a small mask bitmap cache, and reports each user choice to a ToolListener.
 * getInstance stores the activity and reruns initViews, which looks up the views and builds the
 * paints and a fresh MaskCache, so it must run before the other members, and setListener must
 * follow before a button is pressed. eraseAt and extractAt add or cut circles in the mask at brush
 * radius divided by scale, and drawOverlay paints the mask, the dashed selection rectangle and the
 * brush outline onto a frame. The mode field, set by onClick, decides how the brush slider is read
 * and which colour the brush icon gets.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ControlPoint;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Triangle;
import gambit.motiononpicture.cinemagraph.effect.R;

import java.text.NumberFormat;

/**
 * One instance handles clicks for every tool button, their _hover twins and the delete button.
 */
public class Tools implements View.OnClickListener {

    /**
     * Base outline width in pixels for the brush circle, the selection rectangle and the brush
     * icon; drawOverlay divides it by scale but never lets it fall below half.
     */
    private static float strokeWidth = 4;

    /**
     * Replaced by each getInstance call; initViews and the speed badge read views and resources
     * through it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;

    /**
     * Recreated by every initViews, so a mask held before another getInstance call is dropped.
     */
    private MaskCache cache;

    @SuppressLint("StaticFieldLeak")
    private static Tools instance;

    /**
     * Last point passed to extractAt or eraseAt, in bitmap coordinates; drawOverlay centres the
     * brush outline here.
     */
    private float touchX;
    private float touchY;

    /**
     * Brush radius in screen pixels before division by scale; the slider keeps it between 3 and
     * 100 (progress 0..97 plus 3).
     */
    private int brushSize = 20;
    /**
     * Length used for the sequence icon and sent to onSequenceSizeChanged; the slider keeps it
     * between MIN_BRUSH_SIZE and MAX_BRUSH_SIZE, 24 to 240.
     */
    private int sequenceSize = DEFAULT_BRUSH_SIZE;

    /**
     * Preview duration in milliseconds; TempoSeekListener sets it to 10000 minus the slider
     * progress, so the slider keeps it within 2000..10000.
     */
    private int tempoMillis = 10000;
    /**
     * Last value given to setToolsEnabled; only a change from false to true resets the sub-panels.
     */
    private boolean enabled = true;
    // 1 motion, 2 stabilize, 3 mask, 4 select, 5 sequence, 6 erase mask, 7 zoom
    private int mode = 0;
    private Paint strokePaint;
    private Paint fillPaint;

    private ToolListener listener;
    private Paint dashPaint;
    /**
     * Pushed into the overlay paint at the end of initViews; getOverlayAlpha returns the same 150
     * when there is no instance.
     */
    private int overlayAlpha = 150;

    private Tools() {}

    public boolean isPreviewRunning() {
        return previewRunning;
    }

    /**
     * Set only while the erase-mask tool is chosen; every click clears it first.
     */
    private boolean eraseActive = false;
    private boolean previewRunning = false;

    private boolean circleVisible = false;
    /**
     * Corners kept by startSelection for drawOverlay's dashed rectangle, which is drawn only while
     * selectionActive is true.
     */
    private ControlPoint selectionStart;
    private ControlPoint selectionEnd;
    private boolean selectionActive = false;


    /**
     * Creates the instance once but runs initViews on every call, so each call rebinds views from
     * the given activity, rebuilds paints and cache, and leaves the tool buttons disabled until
     * setToolsEnabled(true).
     */
    public static Tools getInstance(Activity context) {
        if (instance == null)
            instance = new Tools();

        activity = context;
        instance.initViews();

        prepare();
        return instance;
    }

    /**
     * Returns the live mask bitmap held by the cache; null before getInstance or after
     * setCacheBitmap(null).
     */
    public static Bitmap getCachedBitmap() {
        return Tools.instance != null ? instance.cache.bitmap : null;
    }

    /**
     * Requires getInstance to have run, since it reads the instance without a null check.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    public static int getOverlayAlpha() {
        return instance == null ? 150 : instance.overlayAlpha;
    }

    /**
     * After initViews the overlay paint has alpha 150, so this returns 0x96ff0000 rather than
     * opaque red.
     */
    public static int getOverlayColor() {
        return instance == null ? 0xffff0000 : instance.cache.getColor();
    }

    /**
     * Draws a horizontal gizmo 5 pixels in from each end; for sequenceSize 64 the bitmap is 74 by
     * 10 and the line runs from x 5 to x 69.
     */
    private Bitmap buildSequenceIcon() {
        Bitmap bitmap = Bitmap.createBitmap(sequenceSize + 10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);


        ControlPoint seqGizmo = new ControlPoint(5, 5, sequenceSize + 5, 5);
        seqGizmo.drawPath(canvas, 255, 1);
        seqGizmo.draw(canvas, 255, 1);

        return bitmap;
    }

    /**
     * The side is twice the radius plus twice the stroke width, so the outline, which reaches half
     * its width past the radius, fits: radius 20 and stroke 4 give a 48 by 48 bitmap with the
     * circle centred at 24,24.
     */
    private Bitmap buildBrushIcon() {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(getBrushSize() * 2 + (strokeWidth * 2)),
                Math.round(getBrushSize() * 2 + (strokeWidth * 2)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        strokePaint.setStrokeWidth(strokeWidth);

        // Red for mask mode 3, green otherwise, which covers erase mode 6; setColor also makes the
        // fill opaque.
        if (mode == 3)
            fillPaint.setColor(0xffff0000);
        else
            fillPaint.setColor(0xff00ff00);

        canvas.drawCircle(Math.round(bitmap.getWidth() / 2f), Math.round(bitmap.getHeight() / 2f), getBrushSize(), fillPaint);
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2f), Math.round(bitmap.getHeight() / 2f), getBrushSize(), strokePaint);
        return bitmap;
    }

    /**
     * Stores the point for the brush outline before delegating; returns null while no mask bitmap
     * exists.
     */
    public Bitmap extractAt(float x, float y, float scale) {
        this.touchX = x;
        this.touchY = y;
        return cache.extractAt(x, y, scale);
    }

    /**
     * The blur radius is a tenth of the scaled brush radius; null when no cache has been built.
     */
    public BlurMaskFilter getBlurMask(float scale) {
        return cache != null ? this.cache.createBlurMask(scale) : null;
    }

    /**
     * Moves the speed slider to match tempo. Each setProgress that changes the value runs
     * TempoSeekListener with fromUser false, which rewrites tempoMillis from the progress, so the
     * value kept is 10000 minus the clamped final progress: tempo 6000 gives progress 4000 and
     * back 6000, while tempo 1000 is clamped to progress 8000 and ends as 2000.
     */
    public void setTempo(int tempo) {
        tempoMillis = tempo;
        seekTempoVelocidade.setProgress(1);
        seekTempoVelocidade.setProgress(2);
        seekTempoVelocidade.setProgress(10000 - tempo);
    }

    /**
     * Keeps one mutable ARGB mask bitmap with its canvas; eraseAt paints brush circles into it and
     * extractAt cuts them out, each returning a full-size bitmap holding roughly the pixels that
     * changed.
     */
    private class MaskCache {
        final Tools owner;
        /**
         * The base filter below uses this as its radius, and createBlurMask multiplies the scaled
         * brush radius by it.
         */
        float blurRadius = .1f;
        BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);

        /**
         * Null until setBitmap or the first eraseAt; eraseAt rebuilds both bitmap and canvas when
         * it is null.
         */
        private Bitmap bitmap;
        private Canvas canvas;
        private Paint eraserPaint, overlayPaint;

        protected MaskCache(Tools tools) {
            this.owner = tools;
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setAlpha(150);
            // setColor replaces the alpha set just above with the colour's 0xff, so the overlay
            // stays opaque until setAlpha runs; initViews does that.
            overlayPaint.setColor(0xffff0000);
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // Both paints start with the fixed 0.1 blur; eraseAt and extractAt replace only the
            // eraser's.
            overlayPaint.setMaskFilter(blurFilter);

            eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            eraserPaint.setStyle(Paint.Style.FILL);
            eraserPaint.setFilterBitmap(true);
            eraserPaint.setColor(0xffff0000);
            eraserPaint.setMaskFilter(blurFilter);
        }

        public int getColor() {
            return overlayPaint.getColor();
        }

        /**
         * Lazily sizes the mask to Anim's scaled dimensions. The result gets the brush circle with
         * the existing mask knocked out by DST_OUT, leaving only the newly covered area, and then
         * the same circle is painted into the mask itself; in the reverse order the result would
         * come out empty.
         */
        public Bitmap eraseAt(float x, float y, float scale) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(Anim.getScaledWidth(), Anim.getScaledHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }

            // The blur follows the brush: brush 20 at scale 2 draws a radius 10 circle blurred by
            // 1.
            eraserPaint.setMaskFilter(createBlurMask(scale));

            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);

            eraserPaint.setXfermode(null);
            c.drawCircle(x, y, getBrushSize() * (1f / scale), eraserPaint);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c.drawBitmap(bitmap, 0, 0, eraserPaint);

            // With no transfer mode the circle is painted normally into the mask, and the paint is
            // left without a mode for the next caller.
            eraserPaint.setXfermode(null);
            canvas.drawCircle(x, y, getBrushSize() * (1f / scale), eraserPaint);
            return result;
        }

        /**
         * Radius is brush / scale * blurRadius, e.g. 64 / 2 * 0.1 = 3.2.
         */
        public BlurMaskFilter createBlurMask(float scale) {
            return new BlurMaskFilter(getBrushSize() * (1f / scale) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha) {
            this.overlayPaint.setAlpha(alpha);
        }

        /**
         * Copies into a mutable ARGB_8888 bitmap so the canvas can draw into it without altering
         * the caller's bitmap.
         */
        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas = new Canvas(this.bitmap);
        }

        public int getAlpha() {
            return overlayPaint.getAlpha();
        }

        /**
         * Returns the part of the mask under the circle, since DST_IN keeps the mask only where
         * the circle is drawn, and then clears that circle from the mask with CLEAR; null when
         * there is no mask.
         */
        public Bitmap extractAt(float x, float y, float scale) {
            if (bitmap ==  null)
                return null;

            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);

            eraserPaint.setMaskFilter(createBlurMask(scale));

            // The xfermode is reset here because the previous call left CLEAR on this shared paint.
            eraserPaint.setXfermode(null);
            c.drawCircle(x, y, getBrushSize() * (1f / scale), eraserPaint);

            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            c.drawBitmap(bitmap, 0, 0, eraserPaint);

            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(x, y, getBrushSize() * (1f / scale), eraserPaint);
            return result;
        }

        /**
         * Composites the mask at 0,0 with the overlay paint's alpha and blur; does nothing when
         * the mask is empty. The target must be mutable to take a Canvas.
         */
        public void drawOn(Bitmap bitmap) {
            if (this.bitmap != null) {
                Canvas c = new Canvas(bitmap);
                c.drawBitmap(this.bitmap, 0, 0, overlayPaint);
            }
        }

        /**
         * Only the bitmap is dropped; the next eraseAt allocates a new bitmap and canvas.
         */
        public void clear() {
            bitmap = null;
        }
    }

    /**
     * Null empties the mask; otherwise the mask becomes a mutable copy of source.
     */
    public void setCacheBitmap(Bitmap source) {
        if (source == null)
            this.cache.clear();
        else
            this.cache.setBitmap(source);
    }

    /**
     * Paints onto a mutable frame in three layers: the mask through the overlay paint, the dashed
     * selection rectangle when both corners are set and selectionActive is on, and the brush
     * outline when circleVisible is on.
     */
    public void drawOverlay(Bitmap bitmap, float scale) {
        this.cache.drawOn(bitmap);

        Canvas c = new Canvas(bitmap);

        // max(4 / scale, 2): scale 1 gives 4 and scale 4 gives 2 rather than 1, so outlines thin
        // as scale grows but stop at half width.
        float strokeWidth = Math.max(Tools.strokeWidth / scale, Tools.strokeWidth / 2);

        if (selectionStart != null && selectionEnd != null && selectionActive) {
            // Dash and gap lengths are divided by scale like the stroke, with the gap twice the
            // dash.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{Triangle.DASH_LENGTH / scale, Triangle.DASH_LENGTH * 2 / scale}, 0));
            dashPaint.setStrokeWidth(strokeWidth);
            c.drawRect(selectionStart.getAnchorX(), selectionStart.getAnchorY(), selectionEnd.getAnchorX(), selectionEnd.getAnchorY(), dashPaint);
            Log.w("-----tamStroke", "" + strokeWidth);
        }

        if (circleVisible) {
            strokePaint.setStrokeWidth(strokeWidth);
            // Radius is the brush size divided by scale, matching the circles eraseAt and
            // extractAt work with.
            c.drawCircle(touchX, touchY, getBrushSize() / scale, strokePaint);
        }
    }

    /**
     * Marks items whose anchor lies in the rectangle spanned by start and end and deselects the
     * rest; a short drag also selects items near start.
     */
    public void startSelection(ControlPoint start, ControlPoint end, final float scale) {
        this.selectionStart = start;
        this.selectionEnd = end;

        // Takes the min and max of each axis, so dragging in any direction gives a valid
        // rectangle: start 100,50 and end 40,80 give 40,50 to 100,80.
        final Rect rect = new Rect(
                Math.round(end.getAnchorX() < start.getAnchorX() ? end.getAnchorX() : start.getAnchorX()),
                Math.round(end.getAnchorY() < start.getAnchorY() ? end.getAnchorY() : start.getAnchorY()),
                Math.round(end.getAnchorX() > start.getAnchorX() ? end.getAnchorX() : start.getAnchorX()),
                Math.round(end.getAnchorY() > start.getAnchorY() ? end.getAnchorY() : start.getAnchorY())
        );

        selectionActive = true;
        Anim.getInstance().forEachItem(new Anim.ItemConsumer() {
            @Override
            public void accept(ControlPoint fig) {
                // Rect.contains excludes the right and bottom edges, so an anchor lying exactly on
                // them is not selected.
                fig.setSelected(rect.contains(Math.round(fig.getAnchorX()), Math.round(fig.getAnchorY())));
            }
        });

        // Runs only when start.distanceTo(end) is at most 20 * scale. Items matched by isNear with
        // the same bound are marked selected on top of the rectangle result, and only this pass
        // shows the delete button.
        if (start.distanceTo(end) <= 20 * (double) scale) {
            Anim.getInstance().forEachItem(new Anim.ItemConsumer() {
                @Override
                public void accept(ControlPoint fig) {
                    if (fig.isNear(start, 20d * scale)) {
                        fig.setSelected(true);
                        btDelete.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Must be set before any tool click, since onClick and the slider listeners call it without a
     * null check; only the preview methods check for null.
     */
    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    public void setSelectionActive(boolean active) {
        this.selectionActive = active;
    }

    /**
     * Stores the touch point and paints a brush circle into the mask; the returned bitmap holds
     * only the newly covered area.
     */
    public Bitmap eraseAt(float x, float y, float scale) {
        this.touchX = x;
        this.touchY = y;
        return this.cache.eraseAt(x, y, scale);
    }

    /**
     * Deselects every item and hides the delete button.
     */
    public void resetSelection() {
        Anim.getInstance().forEachItem(new ClearSelectionCallback(this));
        btDelete.setVisibility(View.INVISIBLE);
    }

    public void setCircleVisible(boolean visible) {
        this.circleVisible = visible;
    }

    /**
     * Deselects each item it is given.
     */
    static class ClearSelectionCallback implements Anim.ItemConsumer {

        final Tools tool;

        ClearSelectionCallback(Tools tool) {
            this.tool = tool;
        }

        @Override
        public void accept(ControlPoint fig) {
            fig.setSelected(false);
        }
    }

    /**
     * Restores the normal icon on each main button; the _hover buttons are left as they are.
     */
    public void resetButtons() {
        btMovimento.setImageResource(R.drawable.motion);
        btMovSequence.setImageResource(R.drawable.sequence);
        btSelect.setImageResource(R.drawable.select);
        btZoom.setImageResource(R.drawable.zoom);
        btEstabilizar.setImageResource(R.drawable.stabilize);
        btMask.setImageResource(R.drawable.mask);
        btApagarMascara.setImageResource(R.drawable.eraser);
    }

    public void setDeleteVisible(boolean visible) {
        btDelete.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public int getSequenceSize() {
        return sequenceSize;
    }


    /**
     * Receives each tool change; preview bitmaps come from buildBrushIcon or buildSequenceIcon,
     * and onSequenceSizeChanged also receives null when a brush-slider drag ends.
     */
    public interface ToolListener {
        void onBrushChanged(int tamPincel, Bitmap preview);

        void onEraseSelected();

        void onMaskSelected();

        void onSequenceSelected();

        void onMotionSelected();

        void onSelectSelected();

        void onZoomSelected();

        void onStabilizeSelected();

        void onSequenceSizeChanged(int size, Bitmap preview);

        void onDeleteSelected();

        void onSpeedChanged(int speed);

        void onSpeedCommitted(int speed);

        void onPreviewStart();

        void onPreviewStop();
    }

    /**
     * Each main tool button has a _hover twin with the highlighted icon; onClick shows one of each
     * pair and hides the other with GONE.
     */
    private ImageView detalhesTopo,
            btMovimento, btMovimento_hover,
            btMovSequence, btMovSequence_hover,
            btSelect, btSelect_hover,
            btZoom, btZoom_hover,
            btEstabilizar, btEstabilizar_hover,
            btMask, btMask_hover,
            btApagarMascara, btApagarMascara_hover,
            btDelete;
    /**
     * Brush-size and speed sub-panels; onClick hides both before deciding which to show.
     */
    private RelativeLayout subToolTamMascara, subToolVelocidadePreview;
    private SeekBar seekTamanhoPincel, seekTempoVelocidade;

    /**
     * Bounds of the sequence-size slider: its max is their difference, 216, and progress is added
     * to 24.
     */
    public static final int MAX_BRUSH_SIZE = 240,
            MIN_BRUSH_SIZE = 24;

    private static final int DEFAULT_BRUSH_SIZE = 64;

    /**
     * Builds the paints and a fresh cache, then looks up every view from the stored activity, so
     * activity must be set first. Tool buttons start disabled, and the delete button, badge and
     * sub-panels start hidden.
     */
    public void initViews() {
        this.cache = new MaskCache(this);

        detalhesTopo = activity.findViewById(R.id.detalhesTopo);
        detalhesTopo.setVisibility(View.INVISIBLE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(0xffffffff);
        dashPaint.setStrokeWidth(strokeWidth);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // The setColor call below replaces this alpha with the colour's own, which is 0xff at this
        // point because the cache's setAlpha has not run yet.
        fillPaint.setAlpha(cache.getAlpha());
        fillPaint.setColor(cache.getColor());

        //################## Tool Buttons

        btMovimento = activity.findViewById(R.id.btMovimento);
        btMovimento.setEnabled(false);
        btMovimento.setOnClickListener(this);

        btMovimento_hover = activity.findViewById(R.id.btMovimento_hover);
        btMovimento_hover.setEnabled(false);
        btMovimento_hover.setOnClickListener(this);

        btMovSequence = activity.findViewById(R.id.btMovSequence);
        btMovSequence.setEnabled(false);
        btMovSequence.setOnClickListener(this);

        btMovSequence_hover = activity.findViewById(R.id.btMovSequence_hover);
        btMovSequence_hover.setEnabled(false);
        btMovSequence_hover.setOnClickListener(this);

        btSelect = activity.findViewById(R.id.btSelect);
        btSelect.setEnabled(false);
        btSelect.setOnClickListener(this);

        btSelect_hover = activity.findViewById(R.id.btSelect_hover);
        btSelect_hover.setEnabled(false);
        btSelect_hover.setOnClickListener(this);

        btZoom = activity.findViewById(R.id.btZoom);
        btZoom.setEnabled(false);
        btZoom.setOnClickListener(this);

        btZoom_hover = activity.findViewById(R.id.btZoom_hover);
        btZoom_hover.setEnabled(false);
        btZoom_hover.setOnClickListener(this);


        btEstabilizar = activity.findViewById(R.id.btEstabilizar);
        btEstabilizar.setEnabled(false);
        btEstabilizar.setOnClickListener(this);

        btEstabilizar_hover = activity.findViewById(R.id.btEstabilizar_hover);
        btEstabilizar_hover.setEnabled(false);
        btEstabilizar_hover.setOnClickListener(this);

        btMask = activity.findViewById(R.id.btMask);
        btMask.setEnabled(false);
        btMask.setOnClickListener(this);

        btMask_hover = activity.findViewById(R.id.btMask_hover);
        btMask_hover.setEnabled(false);
        btMask_hover.setOnClickListener(this);

        btApagarMascara = activity.findViewById(R.id.btApagarMascara);
        btApagarMascara.setEnabled(false);
        btApagarMascara.setOnClickListener(this);

        btApagarMascara_hover = activity.findViewById(R.id.btApagarMascara_hover);
        btApagarMascara_hover.setEnabled(false);
        btApagarMascara_hover.setOnClickListener(this);

        btDelete = activity.findViewById(R.id.btDelete);
        btDelete.setVisibility(View.INVISIBLE);
        btDelete.setOnClickListener(this);
        //################## SeekBars
        seekTamanhoPincel = activity.findViewById(R.id.seekTamanhoPincel);
        seekTamanhoPincel.setOnSeekBarChangeListener(new BrushSizeSeekListener(this));

        seekTempoVelocidade = activity.findViewById(R.id.seekTempoVelocidade);
        // A max of 8000 lets progress map one-to-one onto milliseconds subtracted from 10000.
        seekTempoVelocidade.setMax(8000);
        seekTempoVelocidade.setOnSeekBarChangeListener(new TempoSeekListener(this));

        //################## Views
        subToolTamMascara = activity.findViewById(R.id.subToolTamMascara);
        subToolTamMascara.setVisibility(View.INVISIBLE);
        subToolVelocidadePreview = activity.findViewById(R.id.subToolVelocidadePreview);
        subToolVelocidadePreview.setVisibility(View.INVISIBLE);

        // ************** Set Attributes
        cache.clear();
        // The constructor's setColor overrode its earlier setAlpha, so this call is what leaves
        // the overlay at alpha 150.
        cache.setAlpha(overlayAlpha);

        previewRunning = false;
    }

    /**
     * Hides both sub-panels and the delete button and clears eraseActive before every action, so
     * each case re-shows only what it needs. Clicks from the _hover twins, which share this
     * listener, match no case and set mode to 0.
     */
    @Override
    public void onClick(View v) {
        subToolTamMascara.setVisibility(View.INVISIBLE);
        subToolVelocidadePreview.setVisibility(View.INVISIBLE);
        btDelete.setVisibility(View.INVISIBLE);
        eraseActive = false;

        switch (v.getId()) {
            case R.id.btMask: {
                btMask_hover.setImageResource(R.drawable.mask_overhad);
                btMask.setVisibility(View.GONE);

                btMask_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);

                resetSelection();
                stopPreview();
                // mode is set before buildBrushIcon so the icon comes out red.
                mode = 3;
                subToolTamMascara.setVisibility(View.VISIBLE);
                // 97 plus the offset 3 caps the brush at 100; brushSize 20 puts the thumb at 17.
                // This setProgress is not from the user, so BrushSizeSeekListener ignores it.
                seekTamanhoPincel.setMax(97);
                seekTamanhoPincel.setProgress(brushSize - 3);

                listener.onMaskSelected();
                listener.onBrushChanged(getBrushSize(), buildBrushIcon());
                break;
            }
            case R.id.btMovimento: {
                btMovimento_hover.setImageResource(R.drawable.motion_overhad);
                resetSelection();
                btMovimento.setVisibility(View.GONE);

                btMovimento_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                stopPreview();
                mode = 1;
                listener.onMotionSelected();
                break;
            }
            case R.id.btMovSequence: {
                btMovSequence_hover.setImageResource(R.drawable.sequence_overhad);
                resetSelection();
                btMovSequence.setVisibility(View.GONE);

                btMovSequence_hover.setVisibility(View.VISIBLE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                stopPreview();
                mode = 5;
                subToolTamMascara.setVisibility(View.VISIBLE);
                // Range 0..216 maps to 24..240; the default 64 sets progress 40.
                seekTamanhoPincel.setMax(MAX_BRUSH_SIZE - MIN_BRUSH_SIZE);
                seekTamanhoPincel.setProgress(sequenceSize - MIN_BRUSH_SIZE);

                listener.onSequenceSelected();
                listener.onSequenceSizeChanged(sequenceSize, buildSequenceIcon());
                break;
            }
            case R.id.btSelect: {
                btSelect_hover.setImageResource(R.drawable.select_overhad);
                btSelect.setVisibility(View.GONE);

                btSelect_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                resetSelection();
                stopPreview();
                mode = 4;
                listener.onSelectSelected();
                break;
            }
            // Unlike the other tools, zoom keeps the current selection.
            case R.id.btZoom: {
                btZoom_hover.setImageResource(R.drawable.zoom_overhad);
                btZoom.setVisibility(View.GONE);

                btZoom_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);

                stopPreview();
                mode = 7;
                listener.onZoomSelected();
                break;
            }
            case R.id.btEstabilizar: {
                btEstabilizar_hover.setImageResource(R.drawable.stabilize_overhad);
                resetSelection();
                btEstabilizar.setVisibility(View.GONE);

                btEstabilizar_hover.setVisibility(View.VISIBLE);
                btApagarMascara_hover.setVisibility(View.GONE);
                btApagarMascara.setVisibility(View.VISIBLE);
                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);
                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);
                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);
                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);
                stopPreview();
                mode = 2;
                listener.onStabilizeSelected();
                break;
            }
            case R.id.btApagarMascara: {

                btApagarMascara_hover.setImageResource(R.drawable.erase_overhad);
                btApagarMascara_hover.setVisibility(View.VISIBLE);
                btApagarMascara.setVisibility(View.GONE);

                btMask.setVisibility(View.VISIBLE);
                btMask_hover.setVisibility(View.GONE);

                btMovimento.setVisibility(View.VISIBLE);
                btMovimento_hover.setVisibility(View.GONE);

                btMovSequence.setVisibility(View.VISIBLE);
                btMovSequence_hover.setVisibility(View.GONE);
                btEstabilizar.setVisibility(View.VISIBLE);
                btEstabilizar_hover.setVisibility(View.GONE);

                btSelect.setVisibility(View.VISIBLE);
                btSelect_hover.setVisibility(View.GONE);

                btZoom.setVisibility(View.VISIBLE);
                btZoom_hover.setVisibility(View.GONE);

                resetSelection();
                stopPreview();

                eraseActive = true;
                // Mode 6 makes buildBrushIcon green and routes the slider to brushSize, which the
                // mask tool shares.
                mode = 6;
                subToolTamMascara.setVisibility(View.VISIBLE);
                seekTamanhoPincel.setMax(97);
                seekTamanhoPincel.setProgress(brushSize - 3);
                listener.onEraseSelected();
                listener.onBrushChanged(getBrushSize(), buildBrushIcon());
                break;
            }
            // Keeps the current mode; the button was already hidden at the top of onClick.
            case R.id.btDelete: {
                stopPreview();
                listener.onDeleteSelected();
                break;
            }
            default: {
                mode = 0;
                break;
            }
        }
    }

    class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Tools tool;

        TempoSeekListener(Tools tools) {
            this.tool = tools;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With max 8000 this is 10000 minus progress: progress 2000 gives 8000 ms, and the
            // slider ends give 10000 and 2000. This line also runs for changes made in code, so
            // setTempo's calls pass through it.
            tool.tempoMillis = 10000 - Math.round((float) progress / seekBar.getMax() * 8000f);
            if (fromUser) {
                NumberFormat fmt = NumberFormat.getInstance();
                // At most one fraction digit in the default locale's format: 7500 ms shows as
                // 7.5s.
                fmt.setMaximumFractionDigits(1);


                // Draw the speed badge shown in the top image while dragging
                Bitmap bitmap = Bitmap.createBitmap(tool.detalhesTopo.getWidth(), tool.detalhesTopo.getHeight(), Bitmap.Config.ARGB_8888);
                // The bitmap takes detalhesTopo's current size, so the view must already have been
                // laid out; createBitmap rejects a zero width or height.
                Canvas canvas = new Canvas(bitmap);
                Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                circlePaint.setFilterBitmap(true);
                circlePaint.setColor(ResourcesCompat.getColor(Tools.activity.getResources(), R.color.colorAccent, null));
                circlePaint.setStyle(Paint.Style.FILL);
                int x = bitmap.getWidth() / 2;
                int y = bitmap.getHeight() / 2;
                // Radius is half the height minus 2 so the 4-pixel white ring drawn next reaches
                // exactly the bitmap edge.
                canvas.drawCircle(x, y, (canvas.getHeight() / 2) - 2, circlePaint);
                circlePaint.setColor(0xffffffff);
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(4);
                canvas.drawCircle(x, y, (canvas.getHeight() / 2) - 2, circlePaint);

                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(0xffffffff);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(60);
                textPaint.setFakeBoldText(true);
                // The baseline moves down by half of descent plus ascent, which is negative, so
                // the text's vertical middle sits on the centre line.
                canvas.drawText(fmt.format(tool.tempoMillis / 1000f) + "s",
                        Math.round(canvas.getWidth() / 2f),
                        Math.round(canvas.getHeight() / 2f - ((textPaint.descent() + textPaint.ascent()) / 2f)),
                        textPaint);
                tool.detalhesTopo.setImageBitmap(bitmap);
                // Only user drags report speed changes here; the final value goes out from
                // onStopTrackingTouch.
                tool.listener.onSpeedChanged(tool.tempoMillis);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tool.detalhesTopo.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tool.detalhesTopo.setVisibility(View.INVISIBLE);
            tool.listener.onSpeedCommitted(tool.tempoMillis);
        }
    }

    /**
     * Routes user drags by mode: 5 updates sequenceSize, 3 and 6 update brushSize, and other modes
     * ignore the slider.
     */
    class BrushSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
        final Tools tool;

        BrushSizeSeekListener(Tools tools) {
            this.tool = tools;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                switch (mode) {
                    case 5:
                        sequenceSize = MIN_BRUSH_SIZE + progress;
                        listener.onSequenceSizeChanged(sequenceSize, buildSequenceIcon());
                        Log.e("ProgressSequ", "yes");
                        break;
                    case 6:
                        brushSize = progress + 3;
                        listener.onBrushChanged(brushSize, buildBrushIcon());
                        break;
                    case 3:
                        brushSize = progress + 3;
                        listener.onBrushChanged(brushSize, buildBrushIcon());
                        break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Fires at the end of every drag, in any mode, with a null preview.
            listener.onSequenceSizeChanged(sequenceSize, null);
            Log.e("Stop", "yes");
        }
    }

    public void setBrushSubtoolVisible(boolean brush) {
        subToolTamMascara.setVisibility(brush ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSpeedSubtoolVisible(boolean speed) {
        subToolVelocidadePreview.setVisibility(speed ? View.VISIBLE : View.INVISIBLE);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only a change from disabled to enabled clears previewRunning, without calling onPreviewStop,
     * and hides the sub-panels and delete button. The _hover buttons are not enabled or disabled
     * here.
     */
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            previewRunning = false;
            subToolTamMascara.setVisibility(View.INVISIBLE);
            subToolVelocidadePreview.setVisibility(View.INVISIBLE);
            btDelete.setVisibility(View.INVISIBLE);
        }
        this.enabled = enabled;
        this.btEstabilizar.setEnabled(enabled);
        this.btMovimento.setEnabled(enabled);
        this.btMovSequence.setEnabled(enabled);
        this.btMask.setEnabled(enabled);
        this.btApagarMascara.setEnabled(enabled);
        this.btSelect.setEnabled(enabled);
        this.btZoom.setEnabled(enabled);
    }

    /**
     * Also called by most tool clicks; it checks listener for null, unlike the other callbacks.
     */
    public void stopPreview() {
        previewRunning = false;
        subToolVelocidadePreview.setVisibility(View.INVISIBLE);
        if (listener != null)
            listener.onPreviewStop();
    }

    public void startPreview() {
        previewRunning = true;
        subToolVelocidadePreview.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onPreviewStart();
    }

    public static void prepare() {

    }
}
