package com.jalravia.security.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.jalravia.security.base.TrackerContants.ST_USER_URL_PHOTO_TEMP;

/**
 * Files for camera photos. They go to Pictures/com.jalravia.photos on external storage, which the
 * FileProvider "com.jalravia.security.fileprovider" shares (external path "Pictures/") and which
 * the logout deletes as a whole.
 */
public class PhotoStUtils {

    private static final String PHOTO_DIR = "com.jalravia.photos";

    public PhotoStUtils(Context context) {
    }

    /**
     * Creates an empty JPEG file for the camera to write into and stores its path in
     * "user_url_photo_temp", where the compression step and getPhotoName read it back.
     */
    public static File createImageFile() throws IOException {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PHOTO_DIR);
        storageDir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        SpUtil.getInstance().putString(ST_USER_URL_PHOTO_TEMP, image.getAbsolutePath());
        return image;
    }

    /**
     * Path of the last file made by createImageFile, or "" when none was made.
     */
    public String getPhotoName() {
        return SpUtil.getInstance().getString(ST_USER_URL_PHOTO_TEMP);
    }

    public static void deletePhoto(File file, Context context) {
        file.delete();
    }
}
