/*
 * Runs one camera or gallery request and turns the result into a local file. The chained setters
 * choose a source and processing options. build() then attaches a headless TakePhotoFragment that
 * holds the request and callback, launches the intent and receives onActivityResult. On RESULT_OK
 * the fragment copies the picture into the takephoto cache directory on a worker thread,
 * optionally rotates it by EXIF and compresses it. It then posts back to the main looper, where it
 * removes itself before reporting. build() first removes any earlier fragment under the same tag.
 */
package com.jalnevio.takephoto.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalnevio.takephoto.compress.CompressConfig;
import com.jalnevio.takephoto.crop.CropOptions;
import com.jalnevio.takephoto.exception.TakeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照（MediaStore.ACTION_IMAGE_CAPTURE）或从相册选图（ACTION_PICK，没有相册时ACTION_GET_CONTENT）.
 * 用法：UTakePhoto.with(activity).openCamera().setCompressConfig(...).build(callback)。
 * 结果由加到activity上的一个无界面Fragment接收，调用方的onActivityResult不用转发。
 * 图片先复制到应用缓存下专用的takephoto目录（按设置纠正旋转、压缩），再以file:// Uri交给回调，
 * 所以调用方可以直接用getPath()读取，也可以清空那个目录.
 */
public class UTakePhoto {
    /**
     * Tag under which build() finds and replaces the fragment of a previous request.
     */
    private static final String FRAGMENT_TAG = "UTakePhotoFragment";
    /**
     * Only these two request codes are handled in onActivityResult; results with any other code
     * are left alone.
     */
    private static final int REQUEST_CAMERA = 0x5101;
    private static final int REQUEST_ALBUM = 0x5102;
    /** 压缩时长边的最大像素 */
    private static final int MAX_SIDE = 2048;

    private final FragmentActivity mActivity;
    /**
     * The camera is the source unless openAlbum is called.
     */
    private boolean mFromCamera = true;
    private CropOptions mCropOptions;
    private boolean mCameraPhotoRotate;
    private CompressConfig mCompressConfig;

    private UTakePhoto(FragmentActivity activity) {
        this.mActivity = activity;
    }

    public static UTakePhoto with(FragmentActivity activity) {
        return new UTakePhoto(activity);
    }

    public UTakePhoto openCamera() {
        mFromCamera = true;
        return this;
    }

    public UTakePhoto openAlbum() {
        mFromCamera = false;
        return this;
    }

    /** 裁剪参数只保存，不裁剪（见CropOptions） */
    public UTakePhoto setCrop(CropOptions cropOptions) {
        this.mCropOptions = cropOptions;
        return this;
    }

    /** true时按照片的EXIF方向把拍出的照片转正 */
    public UTakePhoto setCameraPhotoRotate(boolean rotate) {
        this.mCameraPhotoRotate = rotate;
        return this;
    }

    /** null表示不压缩 */
    public UTakePhoto setCompressConfig(CompressConfig compressConfig) {
        this.mCompressConfig = compressConfig;
        return this;
    }

    /**
     * 打开相机或相册，结果交给callback.
     */
    public void build(ITakePhotoResult callback) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        Fragment old = fm.findFragmentByTag(FRAGMENT_TAG);
        if (old != null) {
            // commitNow runs the removal at once, so the add below never leaves two fragments
            // under one tag.
            fm.beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
        TakePhotoFragment fragment = new TakePhotoFragment();
        fragment.request = this;
        fragment.callback = callback;
        // commitNow attaches the fragment before launch(), which needs requireContext() and an
        // added fragment for startActivityForResult. The AllowingStateLoss variant avoids an
        // exception when the activity has already saved its state.
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        fragment.launch();
    }

    /**
     * Uses the app-specific external cache when getExternalCacheDir returns one, else the internal
     * cache. The mkdirs result is not checked; a missing directory shows up as an exception when a
     * file is written into it, which the worker thread reports as a failure.
     */
    static File getWorkDir(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "takephoto");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 接收相机/相册结果的无界面Fragment.
     */
    public static class TakePhotoFragment extends Fragment {
        /**
         * Set by build() right after construction. A fragment the system recreates runs only the
         * no-arg constructor, so both stay null; onActivityResult checks callback before it uses
         * either.
         */
        UTakePhoto request;
        ITakePhotoResult callback;
        /** 相机照片写入的MediaStore条目，用完删除 */
        private Uri cameraOutput;
        /**
         * Worker-thread results are posted through this handler, so callbacks and fragment
         * transactions happen on the main thread.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public TakePhotoFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                // Restores the MediaStore entry so a recreated fragment can still delete it when
                // the camera result arrives.
                cameraOutput = savedInstanceState.getParcelable("cameraOutput");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable("cameraOutput", cameraOutput);
        }

        void launch() {
            try {
                if (request.mFromCamera) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The MediaStore entry is created before the camera starts, and the camera app
                    // is granted read and write on it. If the insert fails, the intent goes out
                    // without EXTRA_OUTPUT and the result can only carry a thumbnail.
                    cameraOutput = createCameraOutput(requireContext());
                    if (cameraOutput != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // ACTION_PICK on the images collection is tried first. If no app handles it,
                    // GET_CONTENT with CATEGORY_OPENABLE asks for any openable image; if that also
                    // has no handler, the outer catch reports a failure.
                    try {
                        startActivityForResult(intent, REQUEST_ALBUM);
                    } catch (ActivityNotFoundException e) {
                        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
                        content.setType("image/*");
                        content.addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(content, REQUEST_ALBUM);
                    }
                }
            } catch (ActivityNotFoundException e) {
                // Drops the entry created for a camera that could not be started; on a fresh album
                // request cameraOutput is null and nothing is deleted.
                deleteCameraOutput(requireContext());
                finishWithFailure(new TakeException(request.mFromCamera ? "没有找到可用的相机" : "没有找到可用的相册", e));
            } catch (SecurityException e) {
                finishWithFailure(new TakeException("没有相机或存储权限", e));
            }
        }

        /**
         * Inserts an empty JPEG row into external images so the camera has a content Uri to write
         * to; the display name carries the current time in milliseconds. Any exception, or a null
         * from insert, leaves the request in thumbnail-only mode.
         */
        private Uri createCameraOutput(Context context) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "takephoto_" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                // 没有可写的媒体库时，相机只返回缩略图
                return null;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
                return;
            }
            final Context context = getContext();
            // A detached fragment has no context to clean up with, so the result is dropped.
            if (context == null) {
                return;
            }
            if (callback == null) {
                // 界面重建后恢复的Fragment没有回调（回调属于原来的界面），只清理媒体库条目和自己
                deleteCameraOutput(context);
                removeSelf();
                return;
            }
            // Any code other than RESULT_OK, including RESULT_CANCELED, counts as a cancel. The
            // camera entry is deleted and the fragment is removed before takeCancel is called.
            if (resultCode != Activity.RESULT_OK) {
                deleteCameraOutput(context);
                final ITakePhotoResult cb = callback;
                removeSelf();
                cb.takeCancel();
                return;
            }
            // The application context stays usable on the worker thread even if the fragment is
            // detached before the copy finishes.
            final Context appContext = context.getApplicationContext();
            final boolean fromCamera = requestCode == REQUEST_CAMERA;
            // Both are read on the main thread before the worker starts: the picked Uri for the
            // album, and the thumbnail bitmap for a camera started without EXTRA_OUTPUT.
            final Uri pickedUri = data == null ? null : data.getData();
            final Bitmap thumbnail = readThumbnail(data);
            new Thread(() -> {
                try {
                    File file = fromCamera
                            ? saveCameraPhoto(appContext, thumbnail)
                            : copyToWorkDir(appContext, pickedUri, "album_");
                    // Only camera photos are rotated; album images are copied as they are, then
                    // compressed if a config is set.
                    if (fromCamera && request.mCameraPhotoRotate) {
                        file = rotateByExif(file);
                    }
                    if (request.mCompressConfig != null) {
                        file = compress(file, request.mCompressConfig);
                    }
                    List<Uri> result = new ArrayList<>();
                    result.add(Uri.fromFile(file));
                    mainHandler.post(() -> {
                        ITakePhotoResult cb = callback;
                        removeSelf();
                        cb.takeSuccess(result);
                    });
                } catch (Exception e) {
                    // A TakeException keeps its own message; any other Exception is wrapped with
                    // its message appended to the prefix.
                    mainHandler.post(() -> finishWithFailure(e instanceof TakeException
                            ? (TakeException) e : new TakeException("图片处理失败：" + e.getMessage(), e)));
                }
            }).start();
        }

        private Bitmap readThumbnail(Intent data) {
            if (data == null) {
                return null;
            }
            Bundle extras = data.getExtras();
            if (extras == null) {
                return null;
            }
            // A camera started without EXTRA_OUTPUT returns a small bitmap under the "data" extra;
            // anything other than a Bitmap there yields null.
            Object value = extras.get("data");
            return value instanceof Bitmap ? (Bitmap) value : null;
        }

        /**
         * Prefers the full-size photo at cameraOutput; a failed copy or a zero-length file falls
         * back to the thumbnail. The finally block deletes the MediaStore row whether the copy
         * worked or not, which also sets cameraOutput to null.
         */
        private File saveCameraPhoto(Context context, Bitmap thumbnail) throws Exception {
            if (cameraOutput != null) {
                try {
                    File file = copyToWorkDir(context, cameraOutput, "camera_");
                    if (file.length() > 0) {
                        return file;
                    }
                    file.delete();
                } catch (Exception ignored) {
                    // 相机没有写到指定位置，改用返回的缩略图
                } finally {
                    deleteCameraOutput(context);
                }
            }
            if (thumbnail == null) {
                throw new TakeException("没有拿到拍摄的照片");
            }
            // Thumbnail fallback: the bitmap is re-encoded as JPEG at quality 95 into the work
            // directory.
            File file = new File(getWorkDir(context), "camera_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return file;
        }

        /**
         * A delete error is ignored, and the field is cleared either way, so later calls do
         * nothing.
         */
        private void deleteCameraOutput(Context context) {
            if (cameraOutput != null) {
                try {
                    context.getContentResolver().delete(cameraOutput, null, null);
                } catch (Exception ignored) {
                }
                cameraOutput = null;
            }
        }

        /**
         * Copies a content or file Uri in 8 KB chunks into a new file in the work directory named
         * from the prefix and the current milliseconds. The name ends in .jpg whatever the source
         * format.
         */
        private static File copyToWorkDir(Context context, Uri uri, String prefix) throws Exception {
            if (uri == null) {
                throw new TakeException("没有拿到选择的图片");
            }
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && isPrivatePath(context, uri.getPath())) {
                throw new TakeException("无法读取图片");
            }
            File file = new File(getWorkDir(context), prefix + System.currentTimeMillis() + ".jpg");
            ContentResolver resolver = context.getContentResolver();
            try (InputStream in = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                    ? new java.io.FileInputStream(uri.getPath()) : resolver.openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                // ContentResolver.openInputStream can return null; that becomes a read failure
                // instead of a NullPointerException.
                if (in == null) {
                    throw new TakeException("无法读取图片");
                }
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return file;
        }

        /**
         * Canonical paths resolve symlinks and ".." segments before the prefix test. With dataDir
         * /data/user/0/pkg, /data/user/0/pkg/files/x matches, while /data/user/0/pkgother does
         * not, because the separator is part of the prefix. A null path counts as private.
         */
        private static boolean isPrivatePath(Context context, String path) throws java.io.IOException {
            if (path == null) {
                return true;
            }
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        }

        private static File rotateByExif(File file) {
            try {
                int orientation = new ExifInterface(file.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int degrees;
                // Only the three plain rotations are handled; the normal value, flips and
                // transposes return the file untouched.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                    default:
                        return file;
                }
                // The full image is decoded without sampling, then overwritten in place as JPEG
                // 95. Bitmap.compress writes no EXIF orientation, so viewers do not rotate the
                // result a second time.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    return file;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                try (OutputStream out = new FileOutputStream(file)) {
                    rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
            } catch (Exception ignored) {
                // 读不了EXIF就保持原样
            }
            return file;
        }

        /**
         * 超过leastCompressSize（KB）时，长边缩到MAX_SIDE以内，JPEG质量80（保留透明时存PNG）。
         * 压缩失败或压完反而更大时用原图.
         */
        private static File compress(File file, CompressConfig config) {
            // The KB threshold is converted to bytes with a long multiply: the default 100 gives
            // 102400, so a 102400-byte file is kept and a 102401-byte file goes on.
            if (file.length() <= config.getLeastCompressSize() * 1024L) {
                return file;
            }
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                int longSide = Math.max(bounds.outWidth, bounds.outHeight);
                // inJustDecodeBounds reads only the header; when decoding fails, outWidth and
                // outHeight are -1, so the file is returned unchanged.
                if (longSide <= 0) {
                    return file;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the long side fits. For 5000px: 5000 > 2048 gives
                // 2, 5000 > 4096 gives 4, and 5000 > 8192 is false, so inSampleSize is 4 and the
                // decoded side is about 1250px.
                while (longSide > MAX_SIDE * options.inSampleSize) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap == null) {
                    return file;
                }
                // PNG only when alpha is requested and the decoded bitmap actually has alpha. PNG
                // ignores the quality value of 80 passed below.
                boolean png = config.isFocusAlpha() && bitmap.hasAlpha();
                File out = new File(file.getParentFile(), "compress_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
                try (OutputStream os = new FileOutputStream(out)) {
                    bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, os);
                }
                // The new file replaces the source only if it is non-empty and strictly smaller;
                // then the source is deleted, otherwise the new file is.
                if (out.length() > 0 && out.length() < file.length()) {
                    file.delete();
                    return out;
                }
                out.delete();
            } catch (Exception ignored) {
            }
            return file;
        }

        /**
         * The callback is read before removal; a fragment without a callback, such as a recreated
         * one, is removed without reporting.
         */
        private void finishWithFailure(TakeException ex) {
            ITakePhotoResult cb = callback;
            removeSelf();
            if (cb != null) {
                cb.takeFailure(ex);
            }
        }

        private void removeSelf() {
            // The removal is an asynchronous, state-loss-tolerant commit; isAdded skips it once
            // the fragment is no longer attached.
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }
}
