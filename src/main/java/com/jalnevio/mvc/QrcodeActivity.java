/*
 * Gets an image for QR decoding, either as the camera's thumbnail or as a downsampled album
 * picture, decodes it with zxing and returns the outcome to the caller. onActivityResult picks the
 * bitmap by request code, loadBitmap limits its size, and decodeBitmap tries a hybrid binarizer
 * and then a global-histogram one. A cancelled pick returns nothing and leaves the screen open;
 * any other handled pick finishes with RESULT_OK, even when decoding failed.
 */
package com.jalnevio.mvc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.jalnevio.mvc.util.Common;
import com.jalnevio.mvc.util.Toasty;

import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：拍一张二维码照片或从相册选一张图片，用 zxing 识别。
 * 以 RESULT_OK 返回 "result_type"（1 识别成功，2 识别失败）和 "result_string"（识别出的文字）。
 */
public class QrcodeActivity extends AppCompatActivity {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    /**
     * Request codes that tell onActivityResult which source the returned Intent came from.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_ALBUM = 2;
    /**
     * 相册图片缩小到的最大边长，够识别二维码，又不会占太多内存
     */
    private static final int MAX_SIDE = 1600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("扫一扫");

        findViewById(R.id.layLeft).setOnClickListener(v -> finish());
        findViewById(R.id.btnCamera).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                // Without EXTRA_OUTPUT the camera app returns only a small thumbnail in the data
                // extra, which is what onActivityResult reads.
                open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            }
        });
        findViewById(R.id.btnAlbum).setOnClickListener(v -> {
            if (Common.isNotFastDoubleClick()) {
                open(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM);
            }
        });
    }

    private void open(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Starting an Intent that no app can handle throws, so the user gets a warning instead
            // of a crash.
            Toasty.warning(this, requestCode == REQUEST_CAMERA ? "未找到相机应用！" : "未找到相册应用！", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 取消拍照或选图时留在本页
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            // 未指定输出文件时，相机在 "data" 中返回照片
            Bundle extras = data.getExtras();
            if (extras != null && extras.get("data") instanceof Bitmap) {
                bitmap = (Bitmap) extras.get("data");
            }
        } else if (requestCode == REQUEST_ALBUM && data.getData() != null) {
            bitmap = loadBitmap(this, data.getData(), MAX_SIDE);
        } else {
            // An unknown request code leaves the screen open without setting a result.
            return;
        }
        String text = bitmap == null ? null : decodeBitmap(bitmap);

        Intent result = new Intent();
        // A failure still returns RESULT_OK, so callers must check RESULT_TYPE; RESULT_STRING is
        // then empty rather than null.
        result.putExtra(RESULT_TYPE, text == null ? RESULT_FAILED : RESULT_SUCCESS);
        result.putExtra(RESULT_STRING, text == null ? "" : text);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * 读入相册图片，缩小到最长边不超过 maxSide（按2的倍数缩小），失败返回 null
     */
    static Bitmap loadBitmap(Context ctx, Uri uri, int maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image size; the stream is opened again because that
            // pass consumes it.
            options.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Halves until the longest side fits. For a 4000 x 3000 picture with maxSide 1600, the
            // check sees 4000 > 1600, then 2000 > 1600, then 1000, so sample is 4 and the decoded
            // bitmap is about 1000 x 750.
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
                sample *= 2;
            }
            // Fresh options, so inJustDecodeBounds is off and real pixels are decoded.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 识别图片中的二维码，失败返回 null
     */
    public static String decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: for example, 1000 x 750 needs 750000 ints, which is why album images
        // are downsampled first.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting to QR_CODE and enabling TRY_HARDER trades speed for accuracy on a single
        // format.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (Exception e) {
            // 光照不均的照片换一种二值化再试一次
            try {
                return reader.decodeWithState(new BinaryBitmap(new GlobalHistogramBinarizer(source))).getText();
            } catch (Exception e2) {
                return null;
            } finally {
                // reset runs after the fallback attempt whether it succeeds or not.
                reader.reset();
            }
        }
    }
}
