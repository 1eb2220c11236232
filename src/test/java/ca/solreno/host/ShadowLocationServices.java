/*
 * Replaces the static LocationServices factories with dynamic proxies, so the app's location code
 * runs without Play services. The proxies share static state. requestLocationUpdates adds its
 * callback to sCallbacks and posts one delivery of sFix to a Handler. getLastLocation reads sFix.
 * removeLocationUpdates drops the callback, which also cancels a delivery still waiting in the
 * queue.
 */
package ca.solreno.host;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part, a stand-in for Google Play services' location, which the Robolectric phone lacks: the
 * location settings are always satisfied, and the fused location gives the fix that the host set
 * with Host.setLocation (none until then).
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    /**
     * Null means no fix: a posted update then sends nothing, and getLastLocation completes with
     * null.
     */
    static Location sFix;
    /**
     * A set, so a callback requested twice is live only once and one removal ends it.
     */
    private static final Set<LocationCallback> sCallbacks = new HashSet<>();

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        // Each SettingsClient method, whatever its arguments, returns a task already completed
        // successfully with null.
        return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(), new Class<?>[]{SettingsClient.class},
                (proxy, method, args) -> Tasks.forResult(null));
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "requestLocationUpdates":
                            // Expects the (request, callback, looper) overload: args[1] is the
                            // callback and args[2] the looper, and a null looper posts to the main
                            // looper.
                            LocationCallback callback = (LocationCallback) args[1];
                            sCallbacks.add(callback);
                            // Gives one update per request, not a stream. The check runs when the
                            // handler runs, so removing the callback before the looper runs sends
                            // nothing.
                            new Handler(args[2] != null ? (Looper) args[2] : Looper.getMainLooper()).post(() -> {
                                if (sFix != null && sCallbacks.contains(callback)) {
                                    callback.onLocationResult(LocationResult.create(List.of(sFix)));
                                }
                            });
                            return Tasks.forResult(null);
                        case "getLastLocation":
                            return Tasks.forResult(sFix);
                        case "removeLocationUpdates":
                            sCallbacks.remove(args[0]);
                            return Tasks.forResult(null);
                        default:
                            // Any other client method fails at once with the method's name.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** How many location update requests are live (made and not removed). */
    static int updatesRequested() {
        return sCallbacks.size();
    }

    /**
     * Robolectric calls this between tests, so no fix or callback carries into the next test.
     */
    @Resetter
    public static void reset() {
        sFix = null;
        sCallbacks.clear();
    }
}
