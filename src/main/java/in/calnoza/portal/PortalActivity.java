/*
 * Shows the portal in one full-screen WebView, with a top progress bar and an offline panel
 * stacked above it. onCreate builds the views and sets up the WebView. Its WebViewClient serves
 * the bundled mobile-login.html in place of the portal index page, sends login-page links back to
 * that index, and passes foreign links to other apps only after a user gesture. portal() and
 * index() are the shared URL tests. The failed flag is set by problem() and cleared when a page
 * starts, and upload holds the single pending file-chooser callback until onActivityResult or
 * onDestroy answers it.
 */
package in.calnoza.portal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;

public final class PortalActivity extends Activity {
    private static final String HOME = "https://acme-portal.example/index.php";
    /**
     * Request code that ties the startActivityForResult call in onShowFileChooser to the check in
     * onActivityResult.
     */
    private static final int PICK = 42;

    private WebView browser;
    private ProgressBar loading;
    private LinearLayout offline;
    private TextView error;
    /**
     * At most one pending chooser callback, and a stored callback is always answered once before
     * it is replaced or dropped.
     */
    private ValueCallback<Uri[]> upload;
    /**
     * True while the offline panel shows a main-frame failure, and onBackPressed then closes the
     * activity instead of navigating.
     */
    private boolean failed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(21, 83, 45));
        // From API 35 the root is padded by the system bars, display cutout and keyboard, so every
        // child sits inside them, and returning CONSUMED stops the children from applying the same
        // insets a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });

        browser = new WebView(this);
        root.addView(browser, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The horizontal style shows the 0–100 values that onProgressChanged passes to
        // setProgress.
        loading = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        offline = new LinearLayout(this);
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER);
        offline.setPadding(36, 36, 36, 36);
        offline.setBackgroundColor(Color.WHITE);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.cak_logo);
        // Converts 130 dp to pixels, so a density of 2.0 gives 260 px.
        int logoSize = (int) (130 * getResources().getDisplayMetrics().density);
        offline.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        error = new TextView(this);
        error.setTextSize(17);
        error.setGravity(Gravity.CENTER);
        error.setPadding(0, 0, 0, 32);
        offline.addView(error);

        Button retry = new Button(this);
        retry.setText("Open Acme login");
        retry.setOnClickListener(view -> home());
        offline.addView(retry);

        // Added last so the panel draws over the WebView and the progress bar while it is visible.
        root.addView(offline, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        offline.setVisibility(View.GONE);
        setContentView(root);

        // JavaScript and DOM storage are on for the portal, while file and content access, mixed
        // content, pop-up windows and third-party cookies are all off.
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false);

        browser.setWebViewClient(new WebViewClient() {
            // The portal's index page is replaced by the bundled login page.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only top-level GET loads of / or /index.php on a portal host are replaced, so
                // POSTs and subresources still reach the network, and returning null lets the
                // WebView load normally.
                if (request.isForMainFrame() && index(request.getUrl().toString()) && "GET".equals(request.getMethod()))
                    try {
                        return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                            Collections.singletonMap("Cache-Control", "no-store"),
                            PortalActivity.this.getAssets().open("mobile-login.html"));
                    } catch (IOException ex) {
                        // If the asset cannot be opened, a 500 response with no body is returned
                        // in its place.
                        return new WebResourceResponse("text/html", "UTF-8", 500, "Login unavailable",
                            Collections.singletonMap("Cache-Control", "no-store"), null);
                    }
                return null;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri destination = request.getUrl();
                // Portal login pages are not loaded and home() runs instead, so a link to
                // /login.php ends on the bundled login page.
                if (request.isForMainFrame() && portal(destination) && ("/admin/cakloginnew.php".equals(destination.getPath())
                        || "/cakloginnew.php".equals(destination.getPath())
                        || "/login.php".equals(destination.getPath()))) {
                    home();
                    return true;
                }
                // Any other portal URL loads inside the WebView.
                if (portal(destination)) return false;

                // Foreign links are only handed to other apps after a user gesture.
                String scheme = destination.getScheme();
                // HTTPS loads in subframes stay in their frame, and returning true below cancels
                // every remaining navigation whether or not an app is launched.
                if (!request.isForMainFrame() && "https".equals(scheme)) return false;
                // tel opens the dialer with ACTION_DIAL, while https and mailto use ACTION_VIEW,
                // and any other scheme, or a link followed without a gesture, is just dropped.
                if (request.hasGesture() && ("https".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)))
                    try {
                        startActivity(new Intent("tel".equals(scheme) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, destination));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(PortalActivity.this, "No app available for this link", Toast.LENGTH_SHORT).show();
                    }
                return true;
            }

            @Override public void onPageStarted(WebView view, String link, Bitmap icon) {
                failed = false;
                offline.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
            }

            @Override public void onPageFinished(WebView view, String link) {
                loading.setVisibility(View.GONE);
                // When the page that finished is the index, back history is cleared so Back from
                // the login page leaves the app instead of returning to earlier pages.
                if (index(link) && index(view.getUrl())) view.clearHistory();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError bad) {
                // Errors from subresources are ignored, and only a failed page load shows the
                // offline panel.
                if (request.isForMainFrame()) problem("Could not connect to Acme. Check your internet connection.");
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) problem("Acme is unavailable (HTTP " + response.getStatusCode() + "). Please try again.");
            }
        });

        browser.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) { loading.setProgress(value); }

            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only portal pages may open a chooser, and returning false tells the WebView that
                // no chooser was shown.
                if (view.getUrl() == null || !portal(Uri.parse(view.getUrl()))) return false;
                // An older pending callback is cancelled with null before the new one replaces it.
                if (upload != null) upload.onReceiveValue(null);
                upload = callback;
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(pick, PICK);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Cleared so that onActivityResult and onDestroy do not answer a callback the
                    // WebView no longer expects.
                    upload = null;
                    return false;
                }
            }
        });

        home();
    }

    private boolean portal(Uri address) {
        return address != null && "https".equals(address.getScheme())
                && ("acme-portal.example".equals(address.getHost()) || "www.acme-portal.example".equals(address.getHost()))
                && (address.getPort() == -1 || address.getPort() == 443)
                && address.getUserInfo() == null;
    }

    /**
     * A null address returns false, since getUrl() can be null before the first load.
     */
    private boolean index(String address) {
        if (address == null) return false;
        Uri parsed = Uri.parse(address);
        return portal(parsed) && ("/".equals(parsed.getPath()) || "/index.php".equals(parsed.getPath()));
    }

    private void home() {
        offline.setVisibility(View.GONE);
        browser.loadUrl(HOME);
    }

    private void problem(String reason) {
        failed = true;
        loading.setVisibility(View.GONE);
        error.setText(reason);
        offline.setVisibility(View.VISIBLE);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or results that arrive after the callback was answered,
        // are ignored.
        if (requestCode != PICK || upload == null) return;
        // parseResult gives null when the picker is cancelled, and the page receives that null as
        // a cancelled choice.
        Uri[] selected = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        // Only content URIs are passed to the page.
        if (selected != null) for (Uri file: selected)
            if (!"content".equals(file.getScheme())) { selected = null; break; }
        upload.onReceiveValue(selected);
        upload = null;
    }

    /**
     * Back closes the activity on an error or on the index page, otherwise it goes back through
     * history and closes once none is left.
     */
    @Override public void onBackPressed() {
        if (failed) finish();
        else if (index(browser.getUrl())) finish();
        else if (browser.canGoBack()) browser.goBack();
        else finish();
    }

    @Override protected void onDestroy() {
        // The pending chooser is answered first, then the WebView is detached from its parent
        // before destroy().
        if (upload != null) upload.onReceiveValue(null);
        ((ViewGroup) browser.getParent()).removeView(browser);
        browser.destroy();
        super.onDestroy();
    }
}
