/*
 * Turns a still picture into a looping animation edited on one screen. An image arrives from the
 * gallery or from a share intent. Gallery picks pass through UCrop. loadImage downsamples and
 * rotates the image, stores it as a new Project and hands it to openProject. openProject connects
 * the project to the shared Tools and Anim objects. From then on TouchHandler maps touches into
 * image coordinates and turns them into control points, mask edits or selections, chosen by
 * tools.getMode(). Most changes end in refreshPreview, which renders a frame, lets tools draw
 * their overlay and shows the result; imageLoaded gates both rendering and touch handling.
 */
package gambit.motiononpicture.cinemagraph.effect.Gambit_activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.yalantis.ucrop.UCrop;

import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ControlPoint;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Project;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.ProjectStore;
import gambit.motiononpicture.cinemagraph.effect.Gambit_Utils.Util;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Anim;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Do;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Hist;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Tools;
import gambit.motiononpicture.cinemagraph.effect.Gambit_draw.Utils;
import gambit.motiononpicture.cinemagraph.effect.Gambit_zoomview.LupaView;
import gambit.motiononpicture.cinemagraph.effect.Gambit_zoomview.ZoomView;
import gambit.motiononpicture.cinemagraph.effect.R;
import gambit.motiononpicture.cinemagraph.effect.gambit_splash.LoadingDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class Gambit_EditActivity extends AppCompatActivity {
    /**
     * Captured in each onCreate and kept as a public static field, so code outside the activity
     * can read it; it is null until the first onCreate runs.
     */
    public static DisplayMetrics motioninpicture_displayMetrics;
    /**
     * When true, a return from the resolution screen (request code 100) also finishes this
     * activity with RESULT_OK; nothing in this class assigns it.
     */
    public static boolean ishome;
    /**
     * Set to the newest instance in each onCreate.
     */
    public static Gambit_EditActivity motioninpicture_editactivity;
    static { AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); }

    /**
     * Built by openProject from the opened project and null before that, so the touch and tool
     * callbacks that use it assume a project is already open.
     */
    private Anim anim;
    /**
     * Point being built by the current gesture: created on ACTION_DOWN, extended on move and
     * completed on ACTION_UP, so move and up handling depends on a down having come first.
     */
    private ControlPoint currentPoint;
    private ImageView detailImage;

    /**
     * Copy of the cached mask taken on ACTION_DOWN in the mask-editing modes; on ACTION_UP it is
     * stored in history together with the mask as it stands after the stroke.
     */
    private Bitmap backupBitmap;
    private RelativeLayout.LayoutParams lupaParams;
    private Menu menu;
    private Hist history;
    private Uri imageUri;
    private ImageView backButton;
    private LupaView lupaView;
    /**
     * Passed to anim.render; nothing here reassigns it, so rendering always uses false.
     */
    private boolean fullSize = false;
    /**
     * True only while a project is open; refreshPreview, the touch handler and the frame callback
     * all do nothing while it is false.
     */
    private boolean imageLoaded = false;
    ImageView imageArea;

    ImageView chooseImageButton;
    RelativeLayout mainLayout;
    RelativeLayout emptyLayout;
    RelativeLayout toolbar;
    RelativeLayout rootLayout;
    private ImageView previewButton;
    /**
     * Points laid down by one mode-5 drag. It is replaced with a new list on each ACTION_DOWN in
     * that mode and handed to history as one batch on ACTION_UP.
     */
    private List<ControlPoint> pointList = new CopyOnWriteArrayList<>();
    /**
     * Last frame produced by refreshPreview; the brush and sequence previews size their overlay
     * bitmaps from it, so a frame must have been rendered before those callbacks run.
     */
    private Bitmap renderedBitmap;
    private ResetListener resetListener;
    private ImageView saveButton;
    private Tools tools;

    /**
     * Image-space position of the last ACTION_DOWN, used as the start of new control points.
     */
    private float touchX;
    private float touchY;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; a move that arrives without a down is consumed
     * and ignored.
     */
    private boolean touchActive = false;
    private HorizontalScrollView toolsScroll;
    private Project project;
    /**
     * Obtained during field initialisation, before onCreate runs, with the activity passed in as
     * the context.
     */
    private ProjectStore store = ProjectStore.getInstance(this);
    private ZoomView zoomView;

    /**
     * Callback given to the permission request; the one implementation here, ResetCallback,
     * returns the screen to the image picker.
     */
    public interface ResetListener {
        void onReset();
    }

    /**
     * Builds the layout, installs every listener and then either loads an image shared through
     * ACTION_SEND or asks for storage permission. The editor starts hidden behind the empty picker
     * layout; refreshPreview swaps the two once an image is loaded. The listeners exist before any
     * project does, so each one relies on imageLoaded or on openProject having run before it
     * touches project or anim.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Motion In Photo");
        motioninpicture_displayMetrics = getResources().getDisplayMetrics();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.activity_edit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        motioninpicture_editactivity = this;
        Do.init(this);
        rootLayout = findViewById(R.id.drawer_layout);
        zoomView = findViewById(R.id.imageView);
        detailImage = findViewById(R.id.imageDetalhesTools);
        saveButton = findViewById(R.id.ic_save);
        previewButton = findViewById(R.id.ic_preview);
        backButton = findViewById(R.id.edit_back);
        emptyLayout = findViewById(R.id.sp_ext);
        mainLayout = findViewById(R.id.main_layout);
        toolbar = findViewById(R.id.toolbar);
        imageArea = findViewById(R.id.imageee);
        chooseImageButton = findViewById(R.id.chooseimg);
        toolsScroll = findViewById(R.id.horizontal_scroll);
        lupaView = findViewById(R.id.imageZoom);

        // Fades the choose button from opaque to transparent over 500 ms and back, repeating
        // without end.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        chooseImageButton.startAnimation(alphaAnimation);

        detailImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        emptyLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        imageLoaded = false;

        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));

        // Opens the gallery only while nothing is loaded, so taps on an open project don't start
        // the picker again.
        imageArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!imageLoaded) {
                    EasyImage.openGallery(Gambit_EditActivity.this, 0);
                }
            }
        }
        );
        chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyImage.openGallery(Gambit_EditActivity.this, 0);
            }
        }
        );
        // The tools strip and the detail overlay stay hidden until openProject shows them; the
        // magnifier appears only during strokes in the modes that use it.
        toolsScroll.setVisibility(View.INVISIBLE);
        detailImage.setVisibility(View.INVISIBLE);
        lupaView.setVisibility(View.INVISIBLE);
        zoomView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        history = Hist.getInstance();
        tools = Tools.getInstance(this);
        // tools reports tool choices, speed and brush changes, and preview start and stop back
        // through ToolsCallback.
        tools.setListener(new ToolsCallback(this));
        // A pinch re-renders the frame so the overlay and magnifier follow the new zoom scale.
        zoomView.setScaleListener(new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                refreshPreview();
                return super.onScale(scaleGestureDetector);
            }
        });
        zoomView.setOnTouchListener(new TouchHandler(this));
        // Zoom is enabled at start only if the tool mode is already 7; after that, the tool
        // callbacks switch it on and off.
        if (tools.getMode() == 7) {
            zoomView.setZoomAtivado(true);
        } else {
            zoomView.setZoomAtivado(false);
        }
        // Clears the selection, stops the preview and resets zoom before passing the project to
        // the resolution screen; its result comes back with request code 100.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools.resetSelection();
                tools.stopPreview();
                zoomView.resetZoom();
                Intent intent = new Intent(Gambit_EditActivity.this, Gambit_SetResolutionActivity.class);
                intent.putExtra(Gambit_SetResolutionActivity.EXTRA_PROJECT, project);
                startActivityForResult(intent, 100);
            }
        }
        );
        // Clears any selection, then toggles the preview through tools depending on whether it is
        // already running.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools.resetSelection();
                if (tools.isPreviewRunning()) {
                    tools.stopPreview();
                } else {
                    tools.startPreview();
                }
            }
        }
        );
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        }
        );
        // A share is handled only on a fresh start, so recreating the activity doesn't import the
        // same shared image again.
        if (savedInstanceState == null) {
            Intent receivedIntent = getIntent();
            String action = receivedIntent.getAction();
            String type = receivedIntent.getType();
            // Accepts only ACTION_SEND with an image MIME type; the EXTRA_STREAM URI is cleared
            // from history and loaded as a new project.
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
                history.clear();
                loadImage(receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                // This early return skips the permission request for shared images.
                return;
            }
        }
        // Request code 2 here is the one onRequestPermissionsResult checks.
        resetListener = new ResetCallback(this);
        Utils.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                getResources().getText(R.string.read_write).toString(), getResources().getText(R.string.permission_text).toString(), 2, resetListener);
    }

    /**
     * Handles the results of the picker, the cropper and the resolution screen in one pass. A
     * successful crop goes through the interstitial ad first. Other OK results go to EasyImage,
     * which passes picked files on to the cropper. Afterwards, separate checks run in turn.
     * Request 100 with ishome set finishes the activity; an idProjeto extra reopens a stored
     * project; request 1 loads the returned URI directly. If the open project is gone from the
     * store, the screen falls back to the picker. The checks are independent, so one result can
     * trigger several of them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                loadAdmobAdsforCropResult(data);
            } else {
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                    @Override
                    public void onImagePickerError(Exception e, EasyImage.ImageSource imageSource, int i) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                        Gambit_EditActivity.this.onPhotosReturned(imageFiles);
                    }

                    @Override
                    public void onCanceled(EasyImage.ImageSource source, int type) {
                        if (source == EasyImage.ImageSource.CAMERA) {
                            File photoFile = EasyImage.lastlyTakenButCanceledPhoto(Gambit_EditActivity.this);
                            if (photoFile != null) {
                                photoFile.delete();
                            }
                        }
                    }
                });
            }
        }
        if (requestCode == 100 && ishome) {
            setResult(RESULT_OK);
            finish();
        }
        if (data != null) {
            // A returning screen can name a stored project by id; the default of -1 is only a
            // fallback, since hasExtra has already confirmed the extra is there.
            if (data.hasExtra("idProjeto")) {
                history.clear();
                openProject(store.getProject(data.getLongExtra("idProjeto", -1)));
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    history.clear();
                    loadImage(data.getData());
                    rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
                }

            }

        }
        // The open project was removed from storage: go back to the picker
        if (project != null && store.getProject(project.getId()) == null) {
            history.clear();
            resetToPicker();
        }
        // UCrop.RESULT_ERROR is not RESULT_OK, so crop errors never reach the first branch and are
        // handled here instead.
        if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }

    }

    /**
     * Only the first picked file is cropped. The output always goes to the same file name in the
     * cache directory, so each crop replaces the one before.
     */
    private void onPhotosReturned(List<File> imageFiles) {
        UCrop uCrop = UCrop.of(Uri.fromFile(imageFiles.get(0)), Uri.fromFile(new File(getCacheDir(), Util.CROPPED_IMAGE_NAME)));
        basisConfig(uCrop);
        advancedConfig(uCrop);
        uCrop.start(Gambit_EditActivity.this);
    }

    /**
     * Keeps the source aspect ratio and caps the cropped result at 1440 pixels on each side.
     */
    private UCrop basisConfig(@NonNull UCrop uCrop) {
        return uCrop.useSourceImageAspectRatio().withMaxResultSize(1440, 1440);
    }

    /**
     * Writes the cropped result as JPEG.
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        return uCrop.withOptions(options);
    }

    /**
     * A null output URI is ignored and the current editor state is left as it is.
     */
    private void handleCropResult(@NonNull Intent result) {
        Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            imageUri = resultUri;
            loadImage(imageUri);
        }
    }

    private void handleCropError(@NonNull Intent result) {
        Log.i("Photos to Collage", UCrop.getError(result).getMessage());
    }

    @Override
    protected void onDestroy() {
        EasyImage.clearConfiguration(this);
        super.onDestroy();
    }

    // Moves the magnifier to the opposite side when the touch gets close to it
    @SuppressLint({"NewApi"})
    private void adjustLupaPosition(float targetX, float targetY) {
        // Measures a zone one and a half magnifier widths from each top corner. Example: a zoom
        // view 1000 wide and a magnifier 200 wide give half = 100. A touch near the top at x = 750
        // (above 1000 − 200 − 100 = 700) moves the magnifier to the start edge. A touch at x = 250
        // (below 300) moves it back to the end edge.
        int lupaHalf = lupaView.getWidth() / 2;
        if (targetX > zoomView.getWidth() - lupaView.getWidth() - lupaHalf && targetY < zoomView.getY() + lupaView.getHeight() + lupaHalf) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lupaView.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            lupaView.setLayoutParams(layoutParams);
        }
        if (targetX < lupaView.getWidth() + lupaHalf && targetY < zoomView.getY() + lupaView.getHeight() + lupaHalf) {
            lupaParams = (RelativeLayout.LayoutParams) lupaView.getLayoutParams();
            lupaParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lupaParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            lupaView.setLayoutParams(lupaParams);
        }
    }

    /**
     * Stores the edited mask in the project at project.getScale() times its size, then saves on a
     * background task. Example: a 2000×1000 mask with scale 0.5 is stored as 1000×500. A null
     * bitmap skips both steps.
     */
    private void applyScaledBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            project.setMask(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * project.getScale()), Math.round(bitmap.getHeight() * project.getScale()), true));
            new SaveProjectTask(this).execute();
        }
    }

    /**
     * Does nothing when no menu is set; otherwise it retints the save and preview icons and shows
     * them only while a project is open.
     */
    private void updateMenuIcons(Menu menu) {
        if (menu != null) {
            MenuItem actionSave = menu.findItem(R.id.action_save);
            actionSave.setIcon(Utils.getTintedDrawable(this, R.drawable.btn_save, Color.WHITE));
            actionSave.setVisible(project != null);
            MenuItem actionPreview = menu.findItem(R.id.action_preview);
            actionPreview.setIcon(Utils.getTintedDrawable(this, R.drawable.play, Color.WHITE));
            actionPreview.setVisible(project != null);
        }
    }

    /**
     * Stops any running animation and makes sure the project's images are in memory. If that
     * works, it enables the tools, restores the mask into the tools cache, builds a fresh Anim and
     * renders. If the bitmap is missing and loadImages fails, the project is deleted from the
     * store. The editor then stays in the disabled state that stopAnimation left, with imageLoaded
     * false.
     */
    private void openProject(Project project) {
        stopAnimation();
        if (project.getBitmap() == null && !project.loadImages(this, store)) {
            project.delete(store);
            return;
        }
        detailImage.setClickable(false);
        this.project = project;
        imageLoaded = true;
        tools.setToolsEnabled(true);
        if (project.getMask() != null) {
            // Reverses the scaling that applyScaledBitmap applies. With scale 0.5, a stored
            // 1000×500 mask is enlarged by 1/0.5 to 2000×1000 for editing.
            tools.setCacheBitmap(Bitmap.createScaledBitmap(project.getMask(), Math.round(project.getMask().getWidth() * (1.0f / project.getScale())), Math.round(project.getMask().getHeight() * (1.0f / project.getScale())), true));
        }
        toolsScroll.setVisibility(View.VISIBLE);
        detailImage.setVisibility(View.VISIBLE);
        updateMenuIcons(menu);
        anim = Anim.initialize(project);
        // While a preview runs, frames produced by anim reach the zoom view through AnimCallback.
        anim.setFrameListener(new AnimCallback(this));
        refreshPreview();
    }

    /**
     * Shows the picker layout and hides the editor; it does not clear project or anim.
     */
    private void resetToPicker() {
        emptyLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
        detailImage.setClickable(true);
    }

    /**
     * Halts playback when there is an animation, then always resets the tools to their disabled
     * initial state and resets the zoom. It clears imageLoaded, so rendering and touches stop
     * until openProject sets it again.
     */
    private void stopAnimation() {
        if (anim != null) {
            anim.stop(this);
            tools.stopPreview();
        }
        imageLoaded = false;
        tools.initViews();
        tools.setToolsEnabled(false);
        zoomView.resetZoom();
    }

    /**
     * Decodes the URI in two passes. The first pass reads only the bounds. The second decodes with
     * a sample size chosen for the longer side, capped at MAX_RESOLUTION. The stream is opened
     * twice because the first decode consumes it. A failure in either pass shows the same toast
     * and leaves imageLoaded false.
     */
    public void loadImage(Uri uri) {
        imageLoaded = false;
        history.clear();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // Example: a 3000×4000 image gives a longer side of 4000, which drops to
            // MAX_RESOLUTION if that is smaller. The same number later becomes the project's
            // resolution.
            int longerSide = options.outWidth > options.outHeight ? options.outWidth : options.outHeight;
            if (longerSide > Gambit_SetResolutionActivity.MAX_RESOLUTION) {
                longerSide = Gambit_SetResolutionActivity.MAX_RESOLUTION;
            }
            options.inSampleSize = Utils.calculateInSampleSize(options, longerSide, longerSide);
            options.inJustDecodeBounds = false;
            // Full ARGB colour with density scaling off, so the decoded size depends only on
            // inSampleSize.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = false;
            options.inScaled = false;
            try {
                Bitmap opaqueBitmap;
                InputStream bmpInputStream = getContentResolver().openInputStream(uri);
                Bitmap originalBitmap = BitmapFactory.decodeStream(bmpInputStream, null, options);
                bmpInputStream.close();
                // The project name is the localized base name plus an underscore and a random
                // whole number from 0 to 999999.
                String projectName = getResources().getString(R.string.project_name) + "_" + ((int) (Math.random() * 1000000));
                int rotationDegrees = Utils.getRotation(uri, this);
                // Only positive rotations are applied; for 90 or 270 degrees the rotated bitmap
                // has width and height swapped.
                if (rotationDegrees > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotationDegrees);
                    opaqueBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                } else {
                    opaqueBitmap = originalBitmap;
                }
                // The project keeps a mutable ARGB copy for editing, while the rotated bitmap
                // itself goes to Utils.saveImage under the project name.
                Project newProject = new Project(projectName, opaqueBitmap.copy(Bitmap.Config.ARGB_8888, true), Utils.saveImage(this, opaqueBitmap, projectName));
                newProject.setResolution(longerSide);
                newProject.insert(store);
                openProject(newProject);
            } catch (Exception e) {
                Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e2) {
            Toast.makeText(this, getResources().getText(R.string.load_image_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders the current frame at the zoom scale, lets tools paint their overlay on it and shows
     * it in the zoom view. In modes 2, 3 and 6 the magnifier gets the same frame. Nothing happens
     * until a project is open. Each call also makes the editor layout visible in place of the
     * picker.
     */
    public void refreshPreview() {
        if (imageLoaded) {
            emptyLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            renderedBitmap = anim.render(fullSize, zoomView.getZoomScale());
            tools.drawOverlay(renderedBitmap, zoomView.getZoomScale());
            if (tools.getMode() == 3 || tools.getMode() == 6 || tools.getMode() == 2) {
                lupaView.setImage(renderedBitmap, zoomView.getZoomScale());
            }
            zoomView.setImageBitmap(renderedBitmap);
            zoomView.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onLowMemory() {
        Runtime.getRuntime().gc();
        super.onLowMemory();
    }

    @Override
    public boolean onMenuOpened(int i, Menu openedMenu) {
        return super.onMenuOpened(i, openedMenu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Toast.makeText(this, "NEW INTENT", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        tools.stopPreview();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            int i = 0;
            int length = grantResults.length;
            while (true) {
                if (i >= length) {
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    i++;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Turns touches on the zoom view into edits, but only while a project is open and no preview
     * is playing. Each event is mapped through the inverse image matrix into bitmap coordinates.
     * Down, move and up are then handled per tool mode. Modes 1 and 5 create control points; mode
     * 2 shows a temporary point and stores it on release. Modes 3 and 6 edit the cached mask; mode
     * 4 drags a selection from the down point.
     */
    class TouchHandler implements View.OnTouchListener {
        final Gambit_EditActivity gambitEditActivity;

        TouchHandler(Gambit_EditActivity gambitEditActivity) {
            this.gambitEditActivity = gambitEditActivity;
        }

        /**
         * Returns true for a handled down, move or up; any other action, or any touch while
         * nothing is loaded or a preview runs, returns false.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (gambitEditActivity.imageLoaded) {
                Rect bounds = gambitEditActivity.zoomView.getDrawable().getBounds();
                int imageLeft = (gambitEditActivity.zoomView.getWidth() - bounds.right) / 2;
                int imageTop = (gambitEditActivity.zoomView.getHeight() - bounds.bottom) / 2;
                if (!gambitEditActivity.tools.isPreviewRunning()) {
                    // Map the touch from view coordinates to image coordinates
                    int pointerIndex = event.getActionIndex();
                    // Reads the pointer that caused this event, not always the first finger.
                    float[] transformedPoint = new float[]{event.getX(pointerIndex), event.getY(pointerIndex)};
                    Matrix inverseMatrix = new Matrix();
                    gambitEditActivity.zoomView.getImageMatrix().invert(inverseMatrix);
                    // Example: with an image matrix that scales by 2, a touch at (200, 100) maps
                    // to (100, 50) before the view's scroll offset is added.
                    inverseMatrix.postTranslate(gambitEditActivity.zoomView.getScrollX(), gambitEditActivity.zoomView.getScrollY());
                    inverseMatrix.mapPoints(transformedPoint);
                    float pointX = transformedPoint[0];
                    float pointY = transformedPoint[1];
                    // Marks where the finger is now; during a move it is the far end of the
                    // gesture, compared against currentPoint.
                    final ControlPoint overlayPoint = new ControlPoint(pointX, pointY, true);

                    // Any touch that gets this far hides the brush and speed sub-tool panels.
                    gambitEditActivity.tools.setBrushSubtoolVisible(false);
                    gambitEditActivity.tools.setSpeedSubtoolVisible(false);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setFilterBitmap(true);
                    paint.setColor(Color.RED);
                    paint.setMaskFilter(gambitEditActivity.tools.getBlurMask(gambitEditActivity.zoomView.getZoomScale()));
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchActive = true;
                        touchX = pointX;
                        touchY = pointY;
                        currentPoint = new ControlPoint(touchX, touchY, true);
                        switch (gambitEditActivity.tools.getMode()) {
                            // A point is stored in the project and added to anim only when anim
                            // does not already contain an equal one.
                            case 1:
                                currentPoint = new ControlPoint(touchX, touchY, false);
                                if (!gambitEditActivity.anim.contains(currentPoint)) {
                                    gambitEditActivity.project.insertPoint(gambitEditActivity.store, currentPoint);
                                    gambitEditActivity.anim.addItem(currentPoint);
                                    break;
                                }
                                break;
                            case 2:
                                // Mode 2 shows the magnifier and a temporary overlay point;
                                // nothing is stored until the finger lifts.
                                adjustLupaPosition(touchX, touchY);
                                gambitEditActivity.refreshPreview();
                                lupaView.setPoint(pointX, pointY);
                                lupaView.setVisibility(View.VISIBLE);
                                gambitEditActivity.anim.setOverlay(overlayPoint);
                                break;
                            case 3:
                                adjustLupaPosition(pointX, pointY);
                                gambitEditActivity.tools.setCircleVisible(true);
                                // The mask is copied before the stroke's first edit, so history
                                // can later hold the state before and after.
                                gambitEditActivity.backupBitmap = Tools.getCachedBitmap();
                                if (gambitEditActivity.backupBitmap != null) {
                                    gambitEditActivity.backupBitmap = gambitEditActivity.backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                gambitEditActivity.tools.eraseAt(touchX, touchY, gambitEditActivity.zoomView.getZoomScale());
                                gambitEditActivity.refreshPreview();
                                lupaView.setPoint(pointX, pointY);
                                lupaView.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                gambitEditActivity.tools.resetSelection();
                                break;
                            case 5:
                                currentPoint = new ControlPoint(touchX, touchY, false);
                                if (!gambitEditActivity.anim.contains(currentPoint)) {
                                    gambitEditActivity.project.insertPoint(gambitEditActivity.store, currentPoint);
                                    gambitEditActivity.anim.addItem(currentPoint);
                                    // Each drag starts a fresh list, so history receives only this
                                    // stroke's points.
                                    pointList = new CopyOnWriteArrayList<>();
                                    pointList.add(currentPoint);
                                    break;
                                }
                                break;
                            case 6:
                                adjustLupaPosition(pointX, pointY);
                                gambitEditActivity.tools.setCircleVisible(true);
                                gambitEditActivity.backupBitmap = Tools.getCachedBitmap();
                                if (gambitEditActivity.backupBitmap != null) {
                                    gambitEditActivity.backupBitmap = gambitEditActivity.backupBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                gambitEditActivity.tools.extractAt(touchX, touchY, gambitEditActivity.zoomView.getZoomScale());
                                gambitEditActivity.refreshPreview();
                                lupaView.setPoint(pointX, pointY);
                                lupaView.setVisibility(View.VISIBLE);
                                break;
                        }
                        gambitEditActivity.refreshPreview();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (!touchActive) {
                            return true;
                        }
                        switch (gambitEditActivity.tools.getMode()) {
                            case 1:
                                currentPoint.setEnd(pointX, pointY);
                                break;
                            case 2:
                                adjustLupaPosition(event.getX(), event.getY());
                                gambitEditActivity.refreshPreview();
                                lupaView.setPoint(pointX, pointY);
                                gambitEditActivity.anim.setOverlay(overlayPoint);
                                break;
                            case 3:
                                adjustLupaPosition(event.getX(), event.getY());
                                gambitEditActivity.tools.eraseAt(pointX, pointY, gambitEditActivity.zoomView.getZoomScale());
                                gambitEditActivity.refreshPreview();
                                lupaView.setPoint(pointX, pointY);
                                break;
                            case 4:
                                // The selection runs from the down point to the finger. The last
                                // argument converts screen size to image size at the current zoom;
                                // for example, zoom 2 gives 0.5.
                                gambitEditActivity.tools.startSelection(currentPoint, overlayPoint, 1.0f / gambitEditActivity.zoomView.getZoomScale());
                                if (!gambitEditActivity.anim.hasSelected()) {
                                    gambitEditActivity.tools.setDeleteVisible(false);
                                    break;
                                } else {
                                    gambitEditActivity.tools.setDeleteVisible(true);
                                    break;
                                }
                            case 5:
                                currentPoint.setEnd(pointX, pointY);
                                // Start a new segment once the drag is longer than the sequence size
                                if (currentPoint.distanceTo(overlayPoint) >= gambitEditActivity.tools.getSequenceSize() / gambitEditActivity.zoomView.getZoomScale()) {
                                    // Saves the finished segment and starts a new one at the
                                    // finger, so a long drag leaves a chain of linked points.
                                    // Example: sequence size 60 at zoom scale 2 gives a threshold
                                    // of 30 image pixels.
                                    gambitEditActivity.project.updatePoint(gambitEditActivity.store, currentPoint);
                                    currentPoint = new ControlPoint(pointX, pointY, false);
                                    gambitEditActivity.project.insertPoint(gambitEditActivity.store, currentPoint);
                                    gambitEditActivity.anim.addItem(currentPoint);
                                    pointList.add(currentPoint);
                                    break;
                                }
                                break;
                            case 6:
                                adjustLupaPosition(event.getX(), event.getY());
                                gambitEditActivity.tools.extractAt(pointX, pointY, gambitEditActivity.zoomView.getZoomScale());
                                gambitEditActivity.refreshPreview();
                                lupaView.setPoint(pointX, pointY);
                                break;
                        }
                        gambitEditActivity.refreshPreview();
                        return true;
                    } else if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    } else {
                        // Lifting the finger always ends the gesture and hides the magnifier,
                        // whatever the mode.
                        touchActive = false;
                        lupaView.setVisibility(View.INVISIBLE);
                        switch (gambitEditActivity.tools.getMode()) {
                            case 1:
                                currentPoint.setEnd(pointX, pointY);
                                gambitEditActivity.project.updatePoint(gambitEditActivity.store, currentPoint);
                                history.addPoint(currentPoint, true);
                                break;
                            case 2:
                                // The mode-2 point is stored and animated only on release, and the
                                // temporary overlay is then removed.
                                gambitEditActivity.project.insertPoint(gambitEditActivity.store, overlayPoint);
                                gambitEditActivity.anim.addItem(overlayPoint);
                                history.addPoint(overlayPoint, true);
                                gambitEditActivity.anim.setOverlay(null);
                                break;
                            case 3:
                                gambitEditActivity.tools.setCircleVisible(false);
                                // The mask after the stroke is saved to the project at the stored
                                // scale and recorded in history against the copy taken on
                                // ACTION_DOWN.
                                Bitmap newBitmap = Tools.getCachedBitmap();
                                gambitEditActivity.applyScaledBitmap(newBitmap);
                                history.addMaskChange(gambitEditActivity.backupBitmap, newBitmap, true);
                                break;
                            case 4:
                                gambitEditActivity.tools.startSelection(currentPoint, overlayPoint, 1.0f / gambitEditActivity.zoomView.getZoomScale());
                                gambitEditActivity.tools.setSelectionActive(false);
                                break;
                            case 5:
                                currentPoint.setEnd(pointX, pointY);
                                gambitEditActivity.project.updatePoint(gambitEditActivity.store, currentPoint);
                                // All segments of this drag go to history together as one entry.
                                history.addPoints(pointList, true);
                                break;
                            case 6:
                                gambitEditActivity.tools.setCircleVisible(false);
                                Bitmap currentBitmap = Tools.getCachedBitmap();
                                gambitEditActivity.applyScaledBitmap(currentBitmap);
                                try {
                                    history.addMaskChange(gambitEditActivity.backupBitmap, currentBitmap, false);
                                    break;
                                } catch (Exception e) {
                                    break;
                                }
                        }
                        gambitEditActivity.refreshPreview();
                        gambitEditActivity.updateMenuIcons(gambitEditActivity.menu);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Applies tool events to zoom, animation and project. Most tool choices just turn zoom off and
     * re-render; onZoomSelected is the one that turns it on. Starting the preview reloads the
     * project first, so playback uses the stored points and duration.
     */
    class ToolsCallback implements Tools.ToolListener {
        final Gambit_EditActivity activity;

        ToolsCallback(Gambit_EditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPreviewStart() {
            activity.zoomView.resetZoom();
            if (activity.tools.getMode() == 7) {
                activity.zoomView.setZoomAtivado(false);
            }
            // Reloads from the store and copies the stored duration to both tools and anim before
            // playback starts.
            activity.project.reload(activity.store);
            activity.tools.setTempo(activity.project.getDuration());
            activity.anim.setDuration(activity.project.getDuration());
            activity.anim.startAnimation();
            if (activity.menu != null) {
                activity.menu.findItem(R.id.action_preview).setIcon(Utils.getTintedDrawable(activity, R.drawable.pause, Color.WHITE));
            }
        }

        @Override
        public void onPreviewStop() {
            // Mode 7 disabled zoom when the preview started; it is turned back on here.
            if (activity.tools.getMode() == 7) {
                activity.zoomView.setZoomAtivado(true);
            }
            if (activity.anim != null) {
                activity.anim.stop(activity);
            }
            if (activity.menu != null) {
                activity.menu.findItem(R.id.action_preview).setIcon(Utils.getTintedDrawable(activity, R.drawable.play, Color.WHITE));
            }
            activity.refreshPreview();
        }

        /**
         * Live changes only set the playback speed; onSpeedCommitted also stores it in the
         * project.
         */
        @Override
        public void onSpeedChanged(int duration) {
            activity.anim.setDuration(duration);
        }

        /**
         * With a brush preview, it builds a strip 50 pixels high, as wide as the last rendered
         * frame and tinted with the overlay alpha. The brush preview is centred horizontally and
         * drawn from the strip's middle row. The strip is shown in the detail view for one second.
         * Without a preview, it turns zoom off and re-renders.
         */
        @Override
        public void onSequenceSizeChanged(int sequenceSize, Bitmap brushPreview) {
            if (brushPreview != null) {
                Bitmap resBitmap = Bitmap.createBitmap(activity.renderedBitmap.getWidth(), 50, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resBitmap);
                canvas.drawColor(Color.argb(Tools.getOverlayAlpha(), 0, 0, 0));
                canvas.drawBitmap(brushPreview, (resBitmap.getWidth() / 2) - (brushPreview.getWidth() / 2), resBitmap.getHeight() / 2, null);
                Log.e("Se Image ","1111====="+brushPreview);
                activity.detailImage.setImageBitmap(resBitmap);
                // The Handler posts to the calling thread's looper. A preview shown within that
                // second is also cleared by this timer.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.detailImage.setImageBitmap(null);
                    }
                }, 1000);
            } else {
                activity.zoomView.setZoomAtivado(false);
                activity.refreshPreview();
            }
        }

        /**
         * Applies the final duration to anim, then stores it in the project and saves it.
         */
        @Override
        public void onSpeedCommitted(int duration) {
            activity.anim.setDuration(duration);
            activity.project.setDuration(duration);
            activity.project.save(activity.store);
        }

        /**
         * Centres the brush preview on a transparent bitmap the size of the last frame, at the
         * overlay alpha, and clears it after one second. Example: a 1080×1920 frame and a 100×100
         * preview give dx 490 and dy 910.
         */
        @Override
        public void onBrushChanged(int brushSize, Bitmap brushPreview) {

            if (brushPreview != null) {
                Bitmap resBitmap = Bitmap.createBitmap(activity.renderedBitmap.getWidth(), activity.renderedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resBitmap);
                float dx = resBitmap.getWidth() / 2.0f - brushPreview.getWidth() / 2.0f;
                float dy = resBitmap.getHeight() / 2.0f - brushPreview.getHeight() / 2.0f;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                paint.setAlpha(Tools.getOverlayAlpha());
                canvas.drawBitmap(brushPreview, dx, dy, paint);
                Log.e("Se Image ","33333====="+brushPreview);
                activity.detailImage.setImageBitmap(resBitmap);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.detailImage.setImageBitmap(null);
                    }
                }, 1000);
            }
        }

        /**
         * This handler and the selection handlers after it turn pinch zoom off and re-render,
         * except onZoomSelected, which turns it on.
         */
        @Override
        public void onStabilizeSelected() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onSelectSelected() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onZoomSelected() {
            activity.zoomView.setZoomAtivado(true);
            activity.refreshPreview();
        }

        @Override
        public void onMotionSelected() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onSequenceSelected() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onMaskSelected() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        @Override
        public void onEraseSelected() {
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
        }

        /**
         * Removes the selected points from the project, refreshes anim's selection and records the
         * removal in history with false, where additions pass true. With an empty or null
         * selection it only hides the delete control, turns zoom off, re-renders and updates the
         * menu.
         */
        @Override
        public void onDeleteSelected() {
            List<ControlPoint> selectedItems = activity.anim.getSelectedItems();
            if (selectedItems != null && !selectedItems.isEmpty()) {
                activity.project.deletePoints(activity.store, selectedItems);
                activity.anim.refreshSelection();
                activity.history.addPoints(selectedItems, false);
            }
            activity.tools.setDeleteVisible(false);
            activity.zoomView.setZoomAtivado(false);
            activity.refreshPreview();
            activity.updateMenuIcons(activity.menu);
        }
    }

    /**
     * Saves activity.project on a background thread; applyScaledBitmap starts one after each mask
     * edit.
     */
    class SaveProjectTask extends AsyncTask {
        final Gambit_EditActivity activity;

        SaveProjectTask(Gambit_EditActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            activity.project.save(activity.store);
            return null;
        }
    }

    /**
     * Shows animation frames only while a project is open and the preview is running, so a frame
     * that arrives after stop doesn't replace the edited view.
     */
    class AnimCallback implements Anim.FrameListener {
        final Gambit_EditActivity activity;

        AnimCallback(Gambit_EditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onFrame(Bitmap bitmap) {
            if (activity.imageLoaded && activity.tools.isPreviewRunning()) {
                activity.zoomView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Sends the screen back to the picker when the permission helper calls onReset.
     */
    class ResetCallback implements ResetListener {
        final Gambit_EditActivity activity;

        ResetCallback(Gambit_EditActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReset() {
            activity.resetToPicker();
        }
    }

    /**
     * Shows a loading dialog while an interstitial ad loads, then goes on with the crop result. If
     * the ad fails to load, the dialog closes and the crop is handled at once. If it loads, the ad
     * is shown and the crop is handled when the ad closes.
     */
    public void loadAdmobAdsforCropResult(final Intent data){


        final LoadingDialog loadingDialog = new LoadingDialog();
        // The dialog can't be cancelled, so it stays up until onAdLoaded or onAdFailedToLoad
        // dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show(getFragmentManager(),"");


        final InterstitialAd mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
                loadingDialog.dismiss();
                Log.e("admob AdLoaded", ":-");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                loadingDialog.dismiss();
                Log.e("admob Fail to load", ":-" + i);

                handleCropResult(data);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                handleCropResult(data);
            }

            @Override
            public void onAdClicked() {
            }


        });



    }
}
