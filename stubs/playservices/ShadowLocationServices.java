/*
 * Stand-in for Google Play services' fused location provider, which Robolectric's device lacks.
 * This Robolectric shadow of LocationServices hands out a client that passes the fixes of the
 * device's GPS provider, at the interval and on the looper of each request, to the app's
 * LocationCallback as a LocationResult, until removeLocationUpdates.
 */
package playservices;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return getFusedLocationProviderClient((Context) activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates")) {
                        LocationCallback callback = (LocationCallback) args[1];
                        LocationListener listener = location -> callback.onLocationResult(
                                LocationResult.create(Collections.singletonList(location)));
                        listeners.put(callback, listener);
                        // Only the overload taking a callback and a Looper works here, and it uses
                        // just the request's interval on the GPS provider. The Play services
                        // client also honours priority and the other request fields, and accepts
                        // Executor and PendingIntent forms.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                ((LocationRequest) args[0]).getIntervalMillis(), 0f, listener, (Looper) args[2]);
                    } else if (method.getName().equals("removeLocationUpdates")) {
                        LocationListener listener = listeners.remove((LocationCallback) args[0]);
                        if (listener != null) {
                            locationManager.removeUpdates(listener);
                        }
                    } else {
                        // Any other client method, such as getLastLocation, throws here, whereas
                        // the Play services client supports it.
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return Tasks.forResult(null);
                });
    }
}
