package com.calvavex.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be called before super.onCreate()
        SplashScreen.installSplashScreen(this);

        // Enable edge-to-edge: let content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        super.onCreate(savedInstanceState);

        // Make the status and navigation bars transparent.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Set dark content (icons/text) for light backgrounds (white)
        WindowInsetsControllerCompat windowInsetsController =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsController.setAppearanceLightStatusBars(true);
        windowInsetsController.setAppearanceLightNavigationBars(true);

        // These setters exist only from API 29. Turning enforcement off stops the system from
        // drawing a contrast scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // Read system bar heights via Android API.
        // Divide by density here so the JS below receives CSS-pixel values directly.
        final int statusBarHeightPx  = systemDimenPx("status_bar_height");
        final int navBarHeightPx     = systemDimenPx("navigation_bar_height");
        // For example, 63 px at density 2.625 gives 24 CSS px. The %.0f format rounds the result
        // to a whole number.
        final float density          = getResources().getDisplayMetrics().density;

        // JS fallback: sets --safe-area-inset-top/bottom using computed env() values OR
        // system API values when env() reports 0.
        final String safeAreaCssJs = String.format(Locale.US,
            "(function(){" +
            // Probe: create a temporary element to read env(safe-area-inset-*)
            "var probe=document.createElement('div');" +
            "probe.style.cssText='position:fixed;padding-top:env(safe-area-inset-top,0px);padding-bottom:env(safe-area-inset-bottom,0px);visibility:hidden;pointer-events:none;';" +
            "document.body.appendChild(probe);" +
            "var cs=getComputedStyle(probe);" +
            "var envTop=parseFloat(cs.paddingTop)||0;" +
            "var envBottom=parseFloat(cs.paddingBottom)||0;" +
            "document.body.removeChild(probe);" +
            // Use env() value when > 0, otherwise fall back to the API value (already in CSS px)
            "var top=envTop>0?envTop:%.0f;" +
            "var bottom=envBottom>0?envBottom:%.0f;" +
            "document.documentElement.style.setProperty('--safe-area-inset-top',top+'px');" +
            "document.documentElement.style.setProperty('--safe-area-inset-bottom',bottom+'px');" +
            "})();",
            statusBarHeightPx / density, navBarHeightPx / density);

        // Inject the safe-area CSS variables each time a page becomes visible.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Each navigation creates a new document and loses the properties set on the old
                // one, so they are set again for every page. The insets listener only runs on an
                // insets pass, so one is asked for to reset the bottom inset after the script.
                view.evaluateJavascript(safeAreaCssJs, null);
                ViewCompat.requestApplyInsets(view);
            }
        });

        // Update the bottom inset from the actual navigation bar window insets
        WebView webView = getBridge().getWebView();
        // Only the bottom property is updated here, so the top value set by the page script stays
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            float d = getResources().getDisplayMetrics().density;
            // Set only the bottom safe area (navigation bar height)
            String updateNavCss = String.format(Locale.US,
                "document.documentElement.style.setProperty('--safe-area-inset-bottom','%.0fpx');",
                navBars.bottom / d);
            ((WebView) v).evaluateJavascript(updateNavCss, null);
            // Insets are returned unconsumed so the WebView and its children still receive them
            // for their own layout.
            return insets;
        });
        // Asks for a fresh insets pass so the listener runs at least once, even if insets were
        // dispatched before it was attached.
        ViewCompat.requestApplyInsets(webView);
    }

    /**
     * Returns a system dimension value in pixels by resource name,
     * or 0 if the resource is unavailable.
     */
    private int systemDimenPx(String name) {
        int resourceId = getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name. The resulting 0 makes the script keep the
        // env() value, or 0 if env() is also 0.
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
