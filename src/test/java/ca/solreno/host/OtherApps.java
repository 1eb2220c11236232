package ca.solreno.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part for the other apps on the phone that the app hands work to: a browser (http,
 * https), a dialer (tel) and a camera app (ACTION_IMAGE_CAPTURE), so that the app's
 * resolveActivity checks find them; and the camera app's work itself.
 */
public final class OtherApps {

    /** Installs the browser, dialer and camera apps and gives the phone a camera. */
    public static void install() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        add(pm, "browser", Intent.ACTION_VIEW, "http", "https");
        add(pm, "dialer", Intent.ACTION_DIAL, "tel");
        add(pm, "camera", MediaStore.ACTION_IMAGE_CAPTURE);
    }

    private static void add(PackageManager pm, String app, String action, String... schemes) {
        ComponentName component = new ComponentName("example." + app, "example." + app + ".Main");
        shadowOf(pm).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    /**
     * Plays the camera app for the capture the app has just asked for: the app's screen goes to
     * the background, the camera writes a small JPEG, upright in its EXIF orientation as cameras
     * record it, into the file behind EXTRA_OUTPUT and returns RESULT_OK, and the app's screen
     * comes back. The uri is the app's FileProvider uri, whose "pictures" root is the app's
     * external Pictures folder (res/xml/file_paths.xml); the file is written there directly, as
     * Robolectric on Java 17 cannot close a provider's file descriptor without --add-opens
     * java.base/java.io.
     */
    public static void takePicture(ActivityController<? extends Activity> app) throws Exception {
        Activity activity = app.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new AssertionError("the app did not ask the camera for a picture");
        }
        app.pause().stop();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = image.createGraphics();
        paint.setColor(Color.ORANGE);
        paint.fillRect(8, 8, 32, 24);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (!"ca.solreno.fileprovider".equals(output.getAuthority()) || !output.getPath().startsWith("/pictures/")) {
            throw new AssertionError("the camera cannot write to " + output);
        }
        File picture = new File(activity.getExternalFilesDir(null), "Pictures" + output.getPath().substring("/pictures".length()));
        ImageIO.write(image, "jpg", picture);
        ExifInterface exif = new ExifInterface(picture);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        app.restart();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        app.resume();
    }
}
