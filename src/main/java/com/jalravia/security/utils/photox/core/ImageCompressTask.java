package com.jalravia.security.utils.photox.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.jalravia.security.utils.photox.listener.IImageCompressTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Compresses one photo on the thread that runs it: the image is decoded at a reduced size, turned
 * upright from its EXIF orientation and written as a JPEG into Pictures/Tracker. The original file
 * is kept. The listener is called on the main thread with a one-element list, or with the error.
 */
public class ImageCompressTask implements Runnable {

    private static final String OUTPUT_DIR = "Tracker";
    private static final int MAX_SIZE = 1280;
    private static final int QUALITY = 70;

    private String mPath;
    private IImageCompressTaskListener mIImageCompressTaskListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageCompressTask(Context context, String path, IImageCompressTaskListener compressTaskListener) {
        this.mPath = path;
        this.mIImageCompressTaskListener = compressTaskListener;
    }

    @Override
    public void run() {
        try {
            final List<File> result = new ArrayList<>();
            result.add(compress(mPath));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIImageCompressTaskListener.onComplete(result);
                }
            });
        } catch (final Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIImageCompressTaskListener.onError(e);
                }
            });
        }
    }

    private File compress(String path) throws IOException {
        File original = new File(path);

        // First pass reads only the size, to pick a power-of-two sample size under MAX_SIZE.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(original.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= MAX_SIZE || options.outHeight / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(original.getPath(), options);
        if (bitmap == null) {
            throw new IOException("No se pudo leer la imagen " + path);
        }

        // Re-encoding drops the EXIF data, so the rotation it asks for is applied to the pixels.
        int degrees = 0;
        int orientation = new ExifInterface(original.getPath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), OUTPUT_DIR);
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File destination = new File(dir, "IMG_" + timeStamp + ".jpg");

        FileOutputStream out = new FileOutputStream(destination);
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        out.close();
        bitmap.recycle();
        return destination;
    }
}
