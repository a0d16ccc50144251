/*
 * Rewrites download requests and download-provider checks so that downloads are not held back by
 * network type, metering or roaming. install always applies the three request-side hooks, and adds
 * the provider-side hooks only when the process name is the Downloads provider. The request hooks
 * act at three points: the setters ignore their argument and store permissive values, enqueue
 * rewrites the request's fields before the real call runs, and toContentValues overrides keys
 * after the real call has built them. Each hook is installed in its own try block, so a missing
 * class or method logs a warning and leaves the other hooks in place.
 */
package com.beltavik.enhance.xposed;

import android.content.ContentValues;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Lift network restrictions on downloads and prevent paused-for-Wi-Fi states.
 */
final class NetworkFixHooks {

    private static final String TAG = "BeltaVikEnhance";

    private static final String DM = "com.xiaomi.android.app.downloadmanager.MiuiDownloadManager";

    private static final String REQ = DM + "$Request";

    private static final String SETTINGS_PROXY = "com.android.providers.downloads.remote.service.DownloadSettingsProviderProxy";

    /**
     * As an allowed-network-types mask, -1 has every bit set, so it admits every network type.
     */
    private static final int ALL_NETWORKS = -1;

    private NetworkFixHooks() {}

    static void install(final XposedInterface xi, final ClassLoader cl, final String processName) {
        hookRequestToContentValues(xi, cl);
        hookRestrictiveSetters(xi, cl);
        hookEnqueueForceUnrestricted(xi, cl);

        if ("com.android.providers.downloads".equals(processName)) {
            hookProviderNetworkChecks(xi, cl);
        }
        Log.i(TAG, "NetworkFixHooks installed for " + processName);
    }

    private static void hookRequestToContentValues(final XposedInterface xi, final ClassLoader cl) {
        try {
            // Loading with initialize set to false keeps the class's static initializers from
            // running at hook time.
            final Class<?> req = Class.forName(REQ, false, cl);
            final Method m = req.getDeclaredMethod("toContentValues", String.class);
            xi.hook(m).intercept(chain -> {
                // The original method runs first with unchanged arguments, and the forced keys are
                // written afterwards so they overwrite whatever it stored.
                Object result = chain.proceed(chain.getArgs().toArray());
                if (result instanceof ContentValues) {
                    ContentValues cv = (ContentValues) result;
                    cv.put("allow_metered", Boolean.TRUE);
                    cv.put("allowed_network_types", ALL_NETWORKS);
                    // allow_roaming is added only when it is absent, so an explicit value written
                    // by the original method is kept.
                    if (!cv.containsKey("allow_roaming")) {
                        cv.put("allow_roaming", Boolean.TRUE);
                    }
                    Log.i(TAG, "toContentValues forced unrestricted network");
                }
                return result;
            });
        } catch (Throwable t) {
            Log.w(TAG, "hook toContentValues failed", t);
        }
    }

    private static void hookRestrictiveSetters(final XposedInterface xi, final ClassLoader cl) {
        // Hook Request.setAllowedNetworkTypes(int)
        try {
            final Class<?> req = Class.forName(REQ, false, cl);
            final Method set = req.getDeclaredMethod("setAllowedNetworkTypes", int.class);
            // The original setter is never called. The field is set to ALL_NETWORKS whatever int
            // was passed, and the request itself is returned so chained builder calls keep
            // working.
            xi.hook(set).intercept(chain -> {
                Object self = chain.getThisObject();
                // The field is looked up again on every call, against the Request class loaded
                // above.
                Field f = req.getDeclaredField("mAllowedNetworkTypes");
                f.setAccessible(true);
                f.setInt(self, ALL_NETWORKS);
                return self;
            });
        } catch (Throwable t) {
            Log.w(TAG, "hook setAllowedNetworkTypes failed", t);
        }

        // Hook Request.setAllowedOverMetered(boolean)
        try {
            final Class<?> req = Class.forName(REQ, false, cl);
            Method set = req.getDeclaredMethod("setAllowedOverMetered", boolean.class);
            // The boolean argument is ignored: mMeteredAllowed becomes true even when a caller
            // passes false.
            xi.hook(set).intercept(chain -> {
                Object self = chain.getThisObject();
                Field f = req.getDeclaredField("mMeteredAllowed");
                f.setAccessible(true);
                f.setBoolean(self, true);
                return self;
            });
        } catch (Throwable t) {
            Log.w(TAG, "hook setAllowedOverMetered failed", t);
        }
    }

    private static void hookEnqueueForceUnrestricted(final XposedInterface xi, final ClassLoader cl) {
        try {
            Class<?> dm = Class.forName(DM, false, cl);
            Class<?> req = Class.forName(REQ, false, cl);
            Method e = dm.getDeclaredMethod("enqueue", req);
            // The fields are rewritten before proceed runs, so enqueue sees permissive values even
            // for a request whose setter hooks failed to install. A null request is passed through
            // unchanged.
            xi.hook(e).intercept(chain -> {
                Object request = chain.getArg(0);
                if (request != null) {
                    // The fields are looked up on the argument's runtime class, not on the loaded
                    // Request class.
                    Class<?> reqCls = request.getClass();
                    Field f1 = reqCls.getDeclaredField("mAllowedNetworkTypes");
                    f1.setAccessible(true);
                    f1.setInt(request, ALL_NETWORKS);
                    Field f2 = reqCls.getDeclaredField("mMeteredAllowed");
                    f2.setAccessible(true);
                    f2.setBoolean(request, true);
                }
                return chain.proceed(chain.getArgs().toArray());
            });
        } catch (Throwable t) {
            Log.w(TAG, "hook enqueue failed", t);
        }
    }

    /**
     * Classes that cannot be loaded are skipped, and failures to hook a single method are
     * swallowed, so the scan continues over the remaining candidates.
     */
    private static void hookProviderNetworkChecks(XposedInterface xi, ClassLoader cl) {
        // Candidate classes and readiness checks in the Downloads provider
        String[] classes = new String[] {
            "com.android.providers.downloads.DownloadInfo",
            "com.android.providers.downloads.DownloadThread",
            "com.android.providers.downloads.NetworkUtils"
        };
        String[] boolMethods = new String[] {
            "isReady", "checkCanRestart", "canUseNetwork",
            "isNetworkAvailable", "networkAllowed",
            "isWifi", "isMetered"
        };

        for (String cn : classes) {
            Class<?> c;
            try {
                c = Class.forName(cn, false, cl);
            } catch (Throwable ignore) {
                continue;
            }
            // Only methods declared directly on the class, returning boolean and taking no
            // parameters, are considered. Names are compared to boolMethods with equalsIgnoreCase.
            for (Method m : c.getDeclaredMethods()) {
                Class<?> rt = m.getReturnType();
                if (rt != boolean.class) continue;
                if (m.getParameterCount() != 0) continue;
                final String name = m.getName();

                // isWifi()/isMetered() keep reporting the real network state
                if ("isWifi".equals(name) || "isMetered".equals(name)) continue;

                // Known readiness checks are forced to succeed
                boolean matched = false;
                for (String bm : boolMethods) {
                    if (name.equalsIgnoreCase(bm)) {
                        matched = true;
                        break;
                    }
                }
                // For example, a method named isPausedForWifi contains "Pause" and is not in
                // boolMethods, so it is hooked to return false without running the original. When
                // a name is both matched and suppressed, force is checked first and the method
                // returns true.
                final boolean force = matched;
                // Pause / wait-for-Wi-Fi / metered / roaming checks are reported as false
                final boolean suppress = name.contains("pause") || name.contains("Pause") ||
                        name.contains("WithoutWifi") || name.contains("WaitingForNetwork") ||
                        name.contains("QueuedForWifi") || name.contains("Metered") ||
                        name.equalsIgnoreCase("isRoaming");

                if (force || suppress) {
                    try {
                        m.setAccessible(true);
                        xi.hook(m).intercept(chain -> {
                            if (force) return true;
                            if (suppress) return false;
                            return chain.proceed();
                        });
                        Log.i(TAG, "provider check hooked: " + cn + "#" + name + " force=" + force);
                    } catch (Throwable ignore) {}
                }
            }
        }
    }
}
