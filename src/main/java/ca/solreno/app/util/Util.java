package ca.solreno.app.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Comparator;

import ca.solreno.app.ui.ApplicationMain;

/**
 * Static helpers shared by the screens: connectivity, bitmap sampling, photo ordering and the
 * record of uploaded photos kept in the photo upload table.
 */
public class Util {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The largest power of two that keeps the decoded image at least reqWidth by reqHeight.
     */
    public static int getInSampleSize(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight
                && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Photos are named yyyyMMdd_HHmmss.jpg, so name order is the order they were taken.
     */
    public static Comparator<File> getFileComparator() {
        return (a, b) -> a.getName().compareTo(b.getName());
    }

    /**
     * Entries that are no photo file, such as the add tile's marker, have nothing to upload.
     */
    public static boolean isPhotoUploaded(String path) {
        return !new File(path).isFile() || ApplicationMain.getPhotoUploadTable().getBoolean(path, false);
    }

    public static void markPhotoUploaded(String path) {
        ApplicationMain.getPhotoUploadTable().edit().putBoolean(path, true).apply();
    }
}
