/*
 * The start: runs MainActivity in its host, Robolectric, as a person meets it. It launches the
 * activity on a device online, with a VIEW intent whose data is the -Dlink property (none: a plain
 * launch intent), runs the main looper past the 3.5 s fallback and prints what shows. Each call in -Dcall
 * (name(args) with JSON arguments, several separated by ';') then runs on the object registered as
 * PelroBexAndroid, as the page would call it, and what came back is printed: the return value, the
 * script evaluated on the WebView, started intents and toasts. README.md gives the command.
 */
package net.pelrobex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Prints its findings instead of asserting anything, so it passes unless launch or a call throws.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // An empty or absent link property gives a plain MAIN launch.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Without the internet capability, the offline overlay would cover the page at launch.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Four seconds runs every launch timer, so what is printed is the settled screen.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("loading overlay: " + shown(activity.loadingOverlay) + ", offline overlay: " + shown(activity.offlineOverlay));
        // Reads ShadowWebView's private map, so every registered interface name is listed, not
        // only PelroBexAndroid.
        Map<String, Object> bridges = ReflectionHelpers.getField(web, "javascriptInterfaces");
        System.out.println("JS interfaces: " + bridges.keySet());
        Object bridge = web.getJavascriptInterface("PelroBexAndroid");
        // Calls are split on every ';', including any inside a quoted argument. Blank pieces are
        // skipped.
        for (String call : System.getProperty("call", "").split(";")) {
            if (call.trim().isEmpty()) {
                continue;
            }
            int open = call.indexOf('(');
            String name = (open < 0 ? call : call.substring(0, open)).trim();
            // The text between the first '(' and the last ')' becomes a JSON array. For example,
            // haptic(30) gives name haptic and [30], and isAndroidApp with no parentheses gives an
            // empty array.
            JSONArray args = new JSONArray("[" + (open < 0 ? "" : call.substring(open + 1, call.lastIndexOf(')'))) + "]");
            // Cleared so that only a script evaluated by this call is printed.
            ReflectionHelpers.setField(web, "lastEvaluatedJavascript", null);
            int toasts = ShadowToast.shownToastCount();
            System.out.println("> " + call.trim() + " returned: " + invoke(bridge, name, args));
            // Runs the tasks the call posted, which is where scripts, intents and toasts come
            // from.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (web.getLastEvaluatedJavascript() != null) {
                System.out.println("  script evaluated: " + web.getLastEvaluatedJavascript());
            }
            // Drains every intent started since the previous call.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  started: " + started + " extras " + started.getExtras());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static Object invoke(Object bridge, String name, JSONArray args) throws Exception {
        // Matches on name and argument count only. Among overloads with the same count, the first
        // one getMethods returns is used.
        for (Method method : bridge.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object value = args.get(i);
                // A JSON null becomes a Java null for any parameter.
                if (value == JSONObject.NULL) {
                    values[i] = null;
                } else if (types[i] == int.class) {
                    values[i] = args.getInt(i);
                } else if (types[i] == long.class) {
                    values[i] = args.getLong(i);
                } else if (types[i] == double.class) {
                    values[i] = args.getDouble(i);
                } else if (types[i] == boolean.class) {
                    values[i] = args.getBoolean(i);
                } else {
                    // Any other parameter receives the argument as text, so 42 arrives as "42".
                    values[i] = String.valueOf(value);
                }
            }
            return method.invoke(bridge, values);
        }
        // Reached when no public method has that name and arity.
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }
}
