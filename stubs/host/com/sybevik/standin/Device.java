package com.sybevik.standin;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Stand-in for the rest of the device: puts the other apps that the app talks to in place on the
 * Robolectric host, before the application is created (runs with @LazyApplication(ON)).
 */
public final class Device {
    public static final ComponentName PROFILE_SERVICE =
            new ComponentName("com.sybevik.contentprofile", "com.sybevik.contentprofile.ProfileService");
    static final ComponentName BILLING_SERVICE =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

    private Device() {
    }

    public static File data(String name) {
        return new File(new File(System.getProperty("stubs.dir", "stubs"), "data"), name);
    }

    /**
     * The URL-manager provider answering the stand-in server's URLs, the time-controls provider,
     * the billing service (none when billing is null) and, as an Epic device, the profile service;
     * as a phone the profile service bind fails.
     */
    public static void install(StandInServer server, boolean epic, IBinder billing) throws Exception {
        if (epic) {
            ShadowBuild.setProduct("epic");
        }
        ShadowContentResolver.registerProviderInternal("com.sybevik.urlmanager.provider", new UrlManagerProvider(server));
        ShadowContentResolver.registerProviderInternal("com.sybevik.timecontrols",
                new TimeControlsProvider(data("timecontrols.json")));
        Object instrumentation = Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        if (billing != null) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            call(instrumentation, "setComponentNameAndServiceForBindServiceForIntent", bind, BILLING_SERVICE, billing);
        } else {
            call(instrumentation, "declareActionUnbindable", "com.android.vending.billing.InAppBillingService.BIND");
        }
        if (epic) {
            call(instrumentation, "setComponentNameAndServiceForBindService", PROFILE_SERVICE,
                    new ProfileServiceStandIn(data("profile.json")));
        } else {
            call(instrumentation, "declareComponentUnbindable", PROFILE_SERVICE);
        }
    }

    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
