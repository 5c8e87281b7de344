/*
 * Shows one cached image full screen in a zoomable view. onCreate builds the layout in code,
 * checks that the stored session still has the generation passed in the intent, and resolves the
 * content URI to a file inside the app cache. It then decodes a downsampled, EXIF-corrected bitmap
 * on a single background thread and hands it to the view on the UI thread. The activity owns that
 * bitmap: onResume and onDestroy detach it and recycle it, and a volatile flag makes decode
 * results that arrive late discard themselves.
 */
package ru.calvinor.app;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.PhotoThreadFactory;
import app.chat.Session;
import app.chat.SessionStore;
import app.chat.UiUtils;
import app.chat.ZoomImageView;


public final class ImageActivity extends AppCompatActivity {
    public static final int BACKGROUND_COLOR = Color.rgb(0x15, 0x11, 0x1d);
    /**
     * After sampling, no decoded edge may exceed 2048 pixels.
     */
    private static final int MAX_EDGE = 2048;
    /**
     * 2048 × 1024 = 2,097,152 pixels, the cap on the sampled image area.
     */
    private static final long MAX_PIXELS = 2048L * 1024L;
    /**
     * One worker thread, so decoding stays off the UI thread and at most one decode runs at a
     * time; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new PhotoThreadFactory(1));
    public ZoomImageView imageView;
    /**
     * Set only on the UI thread after a successful decode, and kept so that onResume and onDestroy
     * can recycle it.
     */
    public Bitmap bitmap;
    public String sessionGeneration;
    public ProgressBar progressBar;
    public TextView errorView;
    public MaterialButton zoomOutButton;
    public MaterialButton fitButton;
    public MaterialButton zoomInButton;
    /**
     * Written in onDestroy and read by the posted decode callbacks, so a result that arrives after
     * destruction is recycled instead of shown.
     */
    public volatile boolean destroyed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The session generation this viewer was opened under. It is compared with the stored
        // session's generation.
        sessionGeneration = getIntent().getStringExtra("sessionGeneration");
        // Draws behind the system bars; the insets listener below pads the root by the bar sizes
        // so the content stays visible.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        getWindow().setStatusBarColor(BACKGROUND_COLOR);
        getWindow().setNavigationBarColor(BACKGROUND_COLOR);

        LinearLayout root = UiUtils.createVerticalLayout(this);
        root.setBackgroundColor(BACKGROUND_COLOR);
        setContentView(root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        LinearLayout header = UiUtils.createRow(this);
        UiUtils.setPaddingDp(header, 8);
        MaterialButton close = createButton("‹", () -> finish());
        close.setTextSize(28f);
        close.setContentDescription("Закрыть фото");
        header.addView(close, new LinearLayout.LayoutParams(UiUtils.dp(this, 52), UiUtils.dp(this, 52)));
        String name = getIntent().getStringExtra("imageName");
        TextView title = UiUtils.createText(this, name == null || name.isEmpty() ? "Фото" : name, 17, Color.WHITE);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        UiUtils.addStretched(header, title);
        root.addView(header);

        FrameLayout canvas = new FrameLayout(this);
        imageView = new ZoomImageView(this);
        imageView.setTag("native-image-viewer");
        imageView.setContentDescription(title.getText());
        canvas.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this);
        progressBar.setContentDescription("Загрузка фото");
        canvas.addView(progressBar, new FrameLayout.LayoutParams(UiUtils.dp(this, 44), UiUtils.dp(this, 44), Gravity.CENTER));
        errorView = UiUtils.createText(this, "", 16, Color.WHITE);
        errorView.setGravity(Gravity.CENTER);
        UiUtils.setPaddingDp(errorView, 24);
        errorView.setVisibility(View.GONE);
        errorView.setTag("native-image-error");
        canvas.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Zero height with weight 1 makes the canvas take all the height left between header and
        // toolbar.
        root.addView(canvas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout toolbar = UiUtils.createRow(this);
        toolbar.setGravity(Gravity.CENTER);
        UiUtils.setPaddingDp(toolbar, 8);
        zoomOutButton = createButton("−", () -> imageView.zoomOut());
        zoomOutButton.setContentDescription("Уменьшить фото");
        fitButton = createButton("По размеру", imageView::fitToWindow);
        fitButton.setContentDescription("Показать фото целиком");
        zoomInButton = createButton("+", () -> imageView.zoomIn());
        zoomInButton.setContentDescription("Увеличить фото");
        toolbar.addView(zoomOutButton, new LinearLayout.LayoutParams(UiUtils.dp(this, 56), UiUtils.dp(this, 48)));
        toolbar.addView(fitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiUtils.dp(this, 48)));
        toolbar.addView(zoomInButton, new LinearLayout.LayoutParams(UiUtils.dp(this, 56), UiUtils.dp(this, 48)));
        root.addView(toolbar);
        TextView hint = UiUtils.createText(this, "Масштаб — двумя пальцами или двойным нажатием", 12, Color.rgb(0xbf, 0xb4, 0xd3));
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(UiUtils.dp(this, 12), 0, UiUtils.dp(this, 12), UiUtils.dp(this, 14));
        root.addView(hint);
        // Zoom controls stay disabled until a decode succeeds; only the success callback enables
        // them.
        zoomInButton.setEnabled(false);
        zoomOutButton.setEnabled(false);
        fitButton.setEnabled(false);

        // The session check comes before any file access, so a missing or changed generation
        // closes the viewer without reading the image.
        if (!isSessionValid()) {
            finish();
            return;
        }

        final File file;
        try {
            file = resolveImageFile(this, getIntent().getData());
        } catch (IOException error) {
            progressBar.setVisibility(View.GONE);
            errorView.setText("Фото недоступно. Откройте вложение в диалоге ещё раз.");
            errorView.setVisibility(View.VISIBLE);
            zoomInButton.setEnabled(false);
            zoomOutButton.setEnabled(false);
            fitButton.setEnabled(false);
            return;
        }
        executor.execute(() -> {
            try {
                // Runs on the executor thread; results are posted back with runOnUiThread because
                // views may only be touched on the UI thread.
                Bitmap decoded = decodeSampledBitmap(file);
                runOnUiThread(() -> {
                    // onDestroy may have run during decoding; the new bitmap then has no owner and
                    // is recycled here.
                    if (destroyed) {
                        decoded.recycle();
                        return;
                    }
                    bitmap = decoded;
                    imageView.setAnimatedBitmap(decoded);
                    progressBar.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                    zoomInButton.setEnabled(true);
                    zoomOutButton.setEnabled(true);
                    fitButton.setEnabled(true);
                });
            } catch (IOException | RuntimeException error) {
                runOnUiThread(() -> {
                    if (destroyed) return;
                    progressBar.setVisibility(View.GONE);
                    errorView.setText("Не удалось открыть фото");
                    errorView.setVisibility(View.VISIBLE);
                    zoomInButton.setEnabled(false);
                    zoomOutButton.setEnabled(false);
                    fitButton.setEnabled(false);
                });
            }
        });
    }

    /**
     * Re-checks the session each time the viewer returns to the foreground; if it no longer
     * matches, the image is detached from the view before the bitmap is recycled and the activity
     * finishes.
     */
    @Override public void onResume() {
        super.onResume();
        if (!isSessionValid()) {
            if (imageView != null) imageView.setImageDrawable(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            finish();
        }
    }

    /**
     * A new SessionStore is created and loadSession is called on every check; no session is cached
     * in the activity.
     */
    public boolean isSessionValid() {
        Session session = new SessionStore(this).loadSession();
        // A missing generation extra always fails. Otherwise the stored session must be valid and
        // still be the same generation.
        return sessionGeneration != null && session.isValid() && sessionGeneration.equals(session.generation);
    }

    public MaterialButton createButton(String text, Runnable action) {
        MaterialButton button = UiUtils.createButton(this, text, action);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        button.setMinWidth(UiUtils.dp(this, 48));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0x34, 0x28, 0x49)));
        return button;
    }

    /**
     * The flag is set before the executor stops, so a decode that still completes recycles its own
     * bitmap. The drawable is cleared before recycling so the view is not left holding a recycled
     * bitmap.
     */
    @Override public void onDestroy() {
        destroyed = true;
        executor.shutdownNow();
        if (imageView != null) imageView.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    // Accepts only existing files from the app's own "attachments" or "camera" cache directories.
    public static File resolveImageFile(ImageActivity activity, Uri uri) throws IOException {
        // The URI must be a content URI whose authority is this package name plus .files, with no
        // query or fragment.
        if (uri == null || !"content".equals(uri.getScheme()) || !(activity.getPackageName() + ".files").equals(uri.getAuthority()) || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("Untrusted image URI");
        }
        List<String> segments = uri.getPathSegments();
        // Exactly two path segments are accepted: the cache subdirectory and the file name, as in
        // attachments/photo.jpg.
        if (segments.size() != 2 || (!"attachments".equals(segments.get(0)) && !"camera".equals(segments.get(0)))) throw new IOException("Unknown cache directory");
        String name = segments.get(1);
        // Rejects names that are empty, are dot entries or contain a path separator, so the name
        // stays a single entry inside the subdirectory.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) throw new IOException("Invalid cache filename");
        // Both paths are canonicalized so the prefix test compares resolved paths; the
        // subdirectory must lie strictly inside the cache root, not equal it.
        File cacheDirectory = new File(activity.getCacheDir(), segments.get(0)).getCanonicalFile();
        File cacheRoot = activity.getCacheDir().getCanonicalFile();
        if (!cacheDirectory.getPath().startsWith(cacheRoot.getPath() + File.separator)) throw new IOException("Invalid cache root");
        File file = new File(cacheDirectory, name).getCanonicalFile();
        // After canonicalizing, the file's parent must still be the subdirectory, so a name that
        // resolves elsewhere, for instance through a symbolic link, is refused. The file must also
        // be a regular file of 1 to 20 × 1024 × 1024 = 20,971,520 bytes.
        if (!file.getParentFile().equals(cacheDirectory) || !file.isFile() || file.length() <= 0 || file.length() > 20L * 1024L * 1024L) {
            throw new IOException("Image file unavailable");
        }
        return file;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size chosen from them, and then the EXIF orientation is applied.
     */
    public static Bitmap decodeSampledBitmap(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // When the header cannot be read, the bounds are not positive and the file is rejected
        // before the full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Unsupported image");
        // Example: 4000 × 3000 fails at sample 1 (4000 > 2048) and at sample 2 (2000 × 1500 =
        // 3,000,000 > 2,097,152 pixels), then passes at sample 4 as 1000 × 750. The pixel test
        // rounds up; the edge tests round down.
        int sample = 1;
        // Double the sample size until both edges and the pixel count fit the limits.
        while (bounds.outWidth / sample > MAX_EDGE || bounds.outHeight / sample > MAX_EDGE || (long) Math.ceil(bounds.outWidth / (double) sample) * (long) Math.ceil(bounds.outHeight / (double) sample) > MAX_PIXELS) {
            // Once the sample reaches 2^28 and the dimensions still do not fit, the image is
            // reported as an error instead of doubling further.
            if (sample >= 1 << 28) throw new IOException("Invalid image dimensions");
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (result == null) throw new IOException("Image decode failed");
        try {
            // A missing orientation tag counts as normal, which leaves the bitmap unchanged.
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f);
                case ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setScale(-1f, 1f);
                    matrix.postRotate(270f);
                }
                case ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setScale(-1f, 1f);
                    matrix.postRotate(90f);
                }
                default -> { return result; }
            }
            // Transforms the whole bitmap with filtering. createBitmap can return the same object
            // when nothing changes, so the source is recycled only when a new bitmap was made.
            Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
            if (rotated != result) result.recycle();
            return rotated;
        } catch (IOException | RuntimeException ignored) {
            return result;
        }
    }
}
