/*
 * Hosts a full-screen WebView that shows the embedded web page and hands it a dish chosen in the
 * home-screen widget. Intent extras become a JSON payload held in pendingDishPayload. On first
 * launch, the payload's meal and dish are also added to the start URL as query parameters. When a
 * page finishes loading, pageReady is set and the payload is passed once to a page-defined
 * JavaScript function and then cleared. A later intent is sent at once if the page is already up,
 * or waits for the next load.
 */
package ch.teldatec.polymensa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The query parameters from buildInitialUrl are appended with '&', which relies on this
     * address already carrying a query string.
     */
    private static final String BASE_URL = "https://www.mensa-widget.example/polymensa/?embed=1";

    private WebView webView;
    /**
     * Dish waiting to be sent to the page; null when there is none or once it has been sent.
     */
    private JSONObject pendingDishPayload;
    /**
     * Set on the first finished load and never reset, so later intents are sent without waiting.
     */
    private boolean pageReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // The system bar colors set on the next lines take effect only with this flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#0C0907"));
        window.setNavigationBarColor(Color.parseColor("#0C0907"));

        // Must run before buildInitialUrl, which reads the payload to build query parameters.
        extractPendingDish(getIntent());

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#0C0907"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pins page text at 100 percent so the system font scale does not enlarge it.
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageReady = true;
                // Runs on every finished load, but the payload is cleared after its first send, so
                // later loads send nothing.
                dispatchPendingDishToWeb();
            }
        });

        setContentView(webView);
        webView.loadUrl(buildInitialUrl());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent reflects the newest tap.
        setIntent(intent);
        // An intent with neither title nor line clears any dish still waiting.
        extractPendingDish(intent);
        // If the page is not ready yet, the payload stays pending and onPageFinished sends it.
        if (pageReady && webView != null && pendingDishPayload != null) {
            dispatchPendingDishToWeb();
        }
    }

    private void extractPendingDish(Intent intent) {
        if (intent == null) return;
        try {
            String line = intent.getStringExtra("dish_line");
            String rawName = intent.getStringExtra("dish_raw_name");
            String title = intent.getStringExtra("dish_title");
            // A dish needs a title or a line; with both null or empty there is nothing to open.
            if ((title == null || title.isEmpty()) && (line == null || line.isEmpty())) {
                pendingDishPayload = null;
                return;
            }

            JSONObject data = new JSONObject();
            // Missing extras become empty strings, so the page always receives every key.
            data.put("line", line == null ? "" : line);
            data.put("rawName", rawName == null ? "" : rawName);
            data.put("title", title == null ? "" : title);
            data.put("diet", intent.getStringExtra("dish_diet") == null ? "" : intent.getStringExtra("dish_diet"));
            data.put("price", intent.getStringExtra("dish_price") == null ? "" : intent.getStringExtra("dish_price"));
            data.put("desc", intent.getStringExtra("dish_desc") == null ? "" : intent.getStringExtra("dish_desc"));
            data.put("imageUrl", intent.getStringExtra("dish_image_url") == null ? "" : intent.getStringExtra("dish_image_url"));
            data.put("meal", intent.getStringExtra("meal_period") == null ? "" : intent.getStringExtra("meal_period"));

            pendingDishPayload = data;
        } catch (Throwable ignored) {
            pendingDishPayload = null;
        }
    }

    private String buildInitialUrl() {
        StringBuilder sb = new StringBuilder(BASE_URL);
        if (pendingDishPayload != null) {
            String meal = pendingDishPayload.optString("meal", "");
            String dish = pendingDishPayload.optString("rawName", "");
            // Example: meal 'dinner', empty rawName and line 'Garden' give
            // '&meal=dinner&dish=Garden'; Uri.encode escapes spaces and reserved characters.
            if (dish.isEmpty()) dish = pendingDishPayload.optString("line", "");
            if (!meal.isEmpty()) sb.append("&meal=").append(Uri.encode(meal));
            if (!dish.isEmpty()) sb.append("&dish=").append(Uri.encode(dish));
        }
        return sb.toString();
    }

    private void dispatchPendingDishToWeb() {
        try {
            if (webView == null || pendingDishPayload == null) return;
            // The typeof guard turns the call into a no-op on pages that do not define the
            // function.
            String js = "if (typeof window.openDishFromWidget === 'function') { window.openDishFromWidget(" + pendingDishPayload.toString() + "); }";
            // Cleared before evaluating, so the same dish is never sent twice, even if evaluation
            // throws.
            pendingDishPayload = null;
            webView.evaluateJavascript(js, null);
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (webView != null) {
                // Fires a synthetic visibilitychange event on the document each time the activity
                // returns to the foreground.
                webView.evaluateJavascript(
                    "if (window.dispatchEvent) { document.dispatchEvent(new Event('visibilitychange')); }",
                    null
                );
            }
            // Also redraws every placed widget whenever the app resumes.
            PolyMensaWidgetProvider.triggerUpdateAll(this);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
