package com.jalravia.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.security.api.API;
import com.jalravia.security.ui.activities.login.LoginActivity;
import com.jalravia.security.ui.activities.main.SplashActivity;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.ui.activities.registration.ScanActivity;
import com.jalravia.security.utils.SpUtil;

import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.net.ConnectException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests and of the start command: the backend stand-in on the port of the
 * app's API setting, a phone whose user allows what is asked, and the main looper idled while a
 * call is in flight.
 */
public final class TestSupport {

    public static final int PORT = 8089;
    /** The seed company's RUC and the credentials of its people (stubs/server/seed.json). */
    public static final String RUC = "20123456789";
    public static final String GUARD = "45678912";
    public static final String SUPERVISOR = "40123456";
    public static final String OTHER_GUARD = "47894561";
    /** Inside the Guard's site zone. */
    public static final double LAT = -12.0975;
    public static final double LON = -77.0365;

    private TestSupport() {
    }

    /** Starts the backend stand-in once per JVM and gives it its seed state again. */
    public static BackendServer server() {
        // The phone's clock is held near midday local time, so the seed's windows around "now"
        // never cross midnight, whenever the tests run.
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - hour)));
        BackendServer server = BackendServer.startShared(PORT);
        server.reset();
        return server;
    }

    /**
     * Runtime permissions granted and a location fix on the GPS provider; shared storage whose
     * Pictures folder lies under the storage root, as on a phone.
     */
    public static void phone(double latitude, double longitude) {
        java.nio.file.Path storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        try {
            // FileProvider keeps the roots of the first test's storage in a static cache.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        location(latitude, longitude);
    }

    /** Location switched on, with a fix on the GPS provider. */
    public static void location(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    /** Idles the main looper until the condition holds, while HTTP calls run on their threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The activity that the given one started last, created and resumed; null if none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Every visible text of the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Runs the splash as a phone whose user allows each step it asks for: the runtime
     * permissions, each settings screen (which answers RESULT_CANCELED, as they do) and the
     * dialogs before them. Returns the app screen it routes to, or null if it closes.
     */
    public static Activity throughSplash(boolean print) {
        Application app = RuntimeEnvironment.getApplication();
        Uri pkg = Uri.parse("package:" + app.getPackageName());
        for (Intent settings : new Intent[]{new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)}) {
            installed(settings, "com.android.settings", settings.getAction());
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        if (print) {
            show(splash);
        }
        ShadowActivity.PermissionsRequest handled = null;
        for (int step = 0; step < 30 && !splash.isFinishing(); step++) {
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            ShadowActivity shadow = shadowOf(splash);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != handled) {
                handled = request;
                if (print) {
                    System.out.println("== permissions asked (allowed): " + String.join(", ", request.requestedPermissions));
                }
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getAction() != null && forResult.intent.getAction().startsWith("android.settings.")) {
                String action = forResult.intent.getAction();
                if (print) {
                    System.out.println("== settings screen: " + action + " (allowed)");
                }
                if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(action)) {
                    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
                } else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
                    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
                }
                shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                if (print) {
                    System.out.println("== dialog: " + String.join(" | ", texts(dialog.getWindow().getDecorView())));
                }
                Button button = first(dialog.getWindow().getDecorView(), Button.class);
                if (button != null) {
                    button.performClick();
                }
            }
        }
        Intent intent;
        while ((intent = shadowOf(splash).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                Activity next = start(intent);
                if (print) {
                    show(next);
                }
                return next;
            }
        }
        return null;
    }

    /**
     * Registers the company and a device and logs the person in with a photo, through the app's
     * own screens as a user goes through them; returns the home screen.
     */
    public static ProfileActivity loginAs(String credential) {
        phone(LAT, LON);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ((EditText) scan.findViewById(R.id.edt_ruc)).setText(RUC);
        scan.findViewById(R.id.btn_next).performClick();
        Activity number = nextWhenStarted(scan);
        ((EditText) number.findViewById(R.id.edt_number)).setText("987000111");
        number.findViewById(R.id.btn_next).performClick();
        LoginActivity login = (LoginActivity) nextWhenStarted(number);
        return (ProfileActivity) logIn(login, credential);
    }

    /** Types the credential, takes the photo and continues; returns the screen that opens. */
    public static Activity logIn(Activity login, String credential) {
        ((EditText) login.findViewById(R.id.edt_credencial)).setText(credential);
        login.findViewById(R.id.btn_next).performClick();
        waitFor(() -> login.findViewById(R.id.take_picture_image_view).getVisibility() == View.VISIBLE);
        takePhoto(login, login.findViewById(R.id.take_picture_image_view));
        waitFor(() -> prefs().getBoolean("is_login_photo"));
        login.findViewById(R.id.ly_continuar).performClick();
        return nextWhenStarted(login);
    }

    /** An app of the phone (package and activity) answers this intent. */
    public static void installed(Intent intent, String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Taps the view that opens the camera and answers as the camera app does: a picture at the
     * file the app asked for, RESULT_OK.
     */
    public static void takePhoto(Activity activity, View trigger) {
        installed(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.android.camera", "Camera");
        trigger.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        if (asked == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            throw new AssertionError("the camera was not asked for");
        }
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(prefs().getString("user_url_photo_temp"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the activity starts another one, then creates and resumes that one. */
    public static Activity nextWhenStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Taps the home tile with this label in the given menu list and returns the screen it opens. */
    public static Activity tile(ProfileActivity profile, int menu, String label) {
        RecyclerView list = profile.findViewById(menu);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            int position = p;
            list.scrollToPosition(position);
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            View item = list.findViewHolderForAdapterPosition(position).itemView;
            if (label.contentEquals(((TextView) item.findViewById(R.id.text)).getText())) {
                while (shadowOf(profile).getNextStartedActivity() != null) {
                }
                item.findViewById(R.id.linear_category).performClick();
                return next(profile);
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Every call fails to connect, as on a phone without network; on again, the app's own client. */
    public static void network(boolean on) {
        network(on ? null : new ConnectException("Failed to connect to /127.0.0.1:" + PORT));
    }

    /** Every call fails with this error (a timeout without a message, say); null: the app's own client. */
    public static void network(IOException failure) {
        try {
            java.lang.reflect.Field retrofit = API.class.getDeclaredField("retrofit");
            retrofit.setAccessible(true);
            retrofit.set(null, null);
            java.lang.reflect.Field client = API.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, failure == null ? null : new OkHttpClient.Builder().addInterceptor(chain -> {
                throw failure;
            }).build());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Prints the screen's name and its visible texts. */
    public static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }

    private static <T extends View> T first(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static SpUtil prefs() {
        return SpUtil.getInstance();
    }
}
