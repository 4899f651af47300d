/*
 * Robolectric tests that start MainActivity from the package's launch intent in a night, xxhdpi
 * configuration and check the WebView returned by getBridge(). They cover the URL it loads,
 * transparent system bars, and the JavaScript it evaluates to pass system bar heights to the page
 * as CSS safe-area values. A shadow ServiceWorkerController stands in for a WebView provider so
 * the activity can be created. The @Before method installs a fake WebView package and builds the
 * activity; each test then reads results from the shadow WebView, using cssPx to turn device
 * pixels into the expected CSS pixels.
 */
package com.calvavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Window;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "night-xxhdpi", shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    // A device's WebView provider has a ServiceWorkerController; Robolectric has none.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a new controller each call, whose settings getter yields null and whose client
         * setter ignores its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Set fresh before every test by launch(), so no test sees another's activity or WebView
     * state.
     */
    private Intent launch;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // The package is installed before the activity is built, because setup() runs onCreate,
        // which may query the current WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Resolving the launcher intent from the manifest lets the first test confirm which
        // activity the launcher opens.
        launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calvavex.app");
        // setup() drives the activity through create, start and resume, so the bridge and its
        // WebView exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launcherStartsMainActivityShowingTheBundledPage() throws Exception {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // open throws IOException if public/index.html is not packaged, failing the test; the
        // stream is closed at once because only its presence matters.
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void barsAreTransparentWithDarkIconsAndNoScrim() {
        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        assertTrue(controller.isAppearanceLightStatusBars());
        assertTrue(controller.isAppearanceLightNavigationBars());
        assertFalse(window.isStatusBarContrastEnforced());
        assertFalse(window.isNavigationBarContrastEnforced());
    }

    @Test
    public void everyPageGetsSystemBarHeightsAsSafeAreaFallbacks() {
        Resources res = activity.getResources();
        // Calling the client hook directly simulates a page becoming visible, which is what makes
        // the activity evaluate its safe-area script.
        webView.getWebViewClient().onPageCommitVisible(webView, "https://localhost");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The script must prefer a positive env() inset and otherwise fall back to the system
        // dimension in CSS pixels.
        assertTrue(script.contains("var top=envTop>0?envTop:"
                + cssPx(res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))) + ";"));
        assertTrue(script.contains("var bottom=envBottom>0?envBottom:"
                + cssPx(res.getDimensionPixelSize(res.getIdentifier("navigation_bar_height", "dimen", "android"))) + ";"));
    }

    @Test
    public void bottomInsetFollowsNavigationBar() {
        // A 100 px bottom inset at xxhdpi density 3.0 is expected as 33px, since 100 / 3.0 = 33.3
        // rounds to 33.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 100)).build());
        assertEquals("document.documentElement.style.setProperty('--safe-area-inset-bottom','" + cssPx(100) + "px');",
                shadowOf(webView).getLastEvaluatedJavascript());
        webView.getWebViewClient().onPageCommitVisible(webView, "https://localhost");
        // Idling the main looper runs work posted during the page commit, so the check sees the
        // last script evaluated after queued tasks.
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("document"));
    }

    @Test
    public void unknownSystemDimensionGivesZero() throws Exception {
        Method systemDimenPx = MainActivity.class.getDeclaredMethod("systemDimenPx", String.class);
        systemDimenPx.setAccessible(true);
        // invoke returns an Object, so this passes only if the method yields an Integer equal to
        // 0.
        assertEquals(0, systemDimenPx.invoke(activity, "no_such_bar_height"));
    }

    /**
     * Divides by display density and rounds to nearest, matching how the expected script values
     * are written; 100 px at density 3.0 gives 33.
     */
    private long cssPx(int px) {
        return Math.round(px / activity.getResources().getDisplayMetrics().density);
    }
}
