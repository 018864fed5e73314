/*
 * Robolectric tests that start the app from its launcher intent and check the portal activity's
 * wiring. Each test calls launch(), which pulls the WebView, progress bar and offline panel out of
 * the root layout by child index and keeps the WebView's two clients. The tests then call those
 * clients directly with hand-built requests to check local answers, link routing, error display,
 * file picking, back handling and insets. The shadow WebView records loads, history clearing and
 * destruction for the asserts to read.
 */
package in.calnoza.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    /**
     * Start page: the activity loads it at launch, and every login route leads back to it.
     */
    private static final String HOME = "https://acme-portal.example/index.php";
    private static final String PAGE = "https://acme-portal.example/news.php";
    /**
     * A host outside the portal, used wherever a link must leave the app.
     */
    private static final String FOREIGN = "https://other.example/";

    /**
     * Set by launch(), so every test must call it first; calling it again replaces them all with a
     * fresh activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private FrameLayout root;
    private WebView web;
    private ProgressBar bar;
    private ViewGroup panel;
    private WebViewClient client;
    private WebChromeClient chrome;

    /** Starts the app as its host does: from the manifest's launcher intent. */
    private void launch() throws Exception {
        // The activity class comes from the manifest's launcher entry, so the tests cover what the
        // package actually starts.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("in.calnoza.portal");
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // The activity's own root is child 0 of the content frame; its children must stay in the
        // order WebView, progress bar, panel for the casts below to hold.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bar = (ProgressBar) root.getChildAt(1);
        panel = (ViewGroup) root.getChildAt(2);
        client = web.getWebViewClient();
        chrome = web.getWebChromeClient();
    }

    /**
     * Builds a minimal request that is never a redirect and has no headers; only the method, URL,
     * frame and gesture flags vary.
     */
    private static WebResourceRequest request(String method, String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * True means the client took the navigation over and the WebView does not load the URL itself.
     */
    private boolean follow(String url, boolean mainFrame, boolean gesture) {
        return client.shouldOverrideUrlLoading(web, request("GET", url, mainFrame, gesture));
    }

    /**
     * Null means the WebView fetches the URL as usual; a response means it was answered locally.
     */
    private WebResourceResponse intercept(String method, String url, boolean mainFrame) {
        return client.shouldInterceptRequest(web, request(method, url, mainFrame, false));
    }

    @Test public void launchShowsTheSetUpPortal() throws Exception {
        launch();
        assertEquals(PortalActivity.class, activity.getClass());
        assertEquals(R.style.PortalTheme, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertEquals(Color.rgb(21, 83, 45), ((ColorDrawable) root.getBackground()).getColor());
        assertFalse(bar.isIndeterminate());
        assertEquals(View.GONE, panel.getVisibility());
        ImageView logo = (ImageView) panel.getChildAt(0);
        // The logo's corner pixel matches the root background colour, so the logo sits flush on
        // it.
        assertEquals(Color.rgb(21, 83, 45), ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals("Open Acme login", ((Button) panel.getChildAt(2)).getText().toString());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // Each of these must be off for the check to pass, including third-party cookies for this
        // WebView.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess() || settings.supportMultipleWindows()
            || settings.getJavaScriptCanOpenWindowsAutomatically() || CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void indexGetIsAnsweredWithTheBundledLoginPage() throws Exception {
        launch();
        // The bundled page comes back as UTF-8 HTML with no-store, so the WebView keeps no cached
        // copy.
        WebResourceResponse page = intercept("GET", HOME, true);
        assertEquals(Arrays.asList(200, "text/html", "UTF-8", "no-store"),
            Arrays.asList(page.getStatusCode(), page.getMimeType(), page.getEncoding(), page.getResponseHeaders().get("Cache-Control")));
        try (InputStream in = page.getData()) {
            // The bundled form posts to a path on the same host, which the routing test below
            // sends back to the start page.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<form method=\"post\" action=\"/cakloginnew.php\">"));
        }

        // An asset that can't be opened gives the 500 answer.
        Resources bare = new Resources(new AssetManager(), activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration());
        // The activity's resources are replaced after launch, so the 500 shows that the asset is
        // opened on each request, not once at start.
        ReflectionHelpers.setField(ContextThemeWrapper.class, activity, "mResources", bare);
        page = intercept("GET", HOME, true);
        assertEquals(500, page.getStatusCode());
        assertEquals("Login unavailable", page.getReasonPhrase());
    }

    @Test public void onlyTopLevelIndexGetsOnPortalHostsAreIntercepted() throws Exception {
        launch();
        // The www host, an explicit default port and the bare root path all count as the index.
        for (String url: Arrays.asList("https://www.acme-portal.example/", "https://acme-portal.example:443/index.php"))
            assertNotNull(url, intercept("GET", url, true));
        // POSTs and subframe loads always reach the network.
        assertNull(intercept("POST", HOME, true));
        assertNull(intercept("GET", HOME, false));
        // Another page, plain http, a non-default port, a user-info part or another host all pass
        // through.
        for (String url: Arrays.asList(PAGE, "http://acme-portal.example/", "https://acme-portal.example:8443/",
                "https://user@acme-portal.example/", "https://other.example/index.php"))
            assertNull(url, intercept("GET", url, true));
    }

    @Test public void linksAreRouted() throws Exception {
        launch();
        for (String path: Arrays.asList("/login.php", "/cakloginnew.php", "/admin/cakloginnew.php")) {
            // Loading PAGE first means the last loaded URL can only be HOME if the link was
            // rewritten to a fresh load of it.
            web.loadUrl(PAGE);
            assertTrue(follow("https://acme-portal.example" + path, true, false));
            assertEquals(path, HOME, shadowOf(web).getLastLoadedUrl());
        }
        // A login link inside a subframe is left to load normally.
        assertFalse(follow("https://www.acme-portal.example/login.php", false, false));
        assertFalse(follow(PAGE, true, false));

        // A tapped https link to another host goes to an outside app as a VIEW intent with the
        // same URI.
        assertTrue(follow(FOREIGN, true, true));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(FOREIGN), view.getData());
        assertTrue(follow("tel:123", true, true));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // Dropped: no gesture, or another scheme; https in a subframe stays in its frame.
        assertTrue(follow(FOREIGN, true, false));
        assertTrue(follow("http://other.example/", true, true));
        // Neither dropped link started anything, though both were swallowed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(follow(FOREIGN, false, true));

        // With activity checking on, a start that no app can handle throws, which the client turns
        // into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(FOREIGN, true, true));
        assertEquals("No app available for this link", ShadowToast.getTextOfLatestToast());
    }

    @Test public void progressBarFollowsThePageAndIndexClearsHistory() throws Exception {
        launch();
        // Starting a page shows the bar, and progress values pass straight through to it.
        client.onPageStarted(web, PAGE, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(web, 60);
        assertEquals(60, bar.getProgress());
        // The WebView's URL is set to the finished page so that it agrees with the callback's URL.
        web.loadUrl(PAGE);
        client.onPageFinished(web, PAGE);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        web.loadUrl(HOME);
        // Only finishing the index clears history, so back cannot return to pages seen before it.
        client.onPageFinished(web, HOME);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test public void topLevelErrorsShowTheOfflinePanelAndRetryLoadsHome() throws Exception {
        launch();
        WebResourceResponse busy = new WebResourceResponse("text/html", "UTF-8", 503, "Busy", null, null);
        // Errors from subframes never show the panel.
        client.onReceivedError(web, request("GET", PAGE, false, false), null);
        client.onReceivedHttpError(web, request("GET", PAGE, false, false), busy);
        assertEquals(View.GONE, panel.getVisibility());

        // A main-frame network error shows the connection message; the error object itself may be
        // null.
        client.onReceivedError(web, request("GET", PAGE, true, false), null);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Could not connect to Acme. Check your internet connection.", ((TextView) panel.getChildAt(1)).getText().toString());
        // An HTTP error then replaces that text with one that quotes the status code, here 503.
        client.onReceivedHttpError(web, request("GET", PAGE, true, false), busy);
        assertEquals("Acme is unavailable (HTTP 503). Please try again.", ((TextView) panel.getChildAt(1)).getText().toString());

        web.loadUrl(PAGE);
        // Child 2 is the login button; it hides the panel and loads HOME, as the reload after PAGE
        // shows.
        panel.getChildAt(2).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Only the mode varies. createIntent returns null, so the picker intent checked below is built
     * by the activity.
     */
    private static WebChromeClient.FileChooserParams params(int mode) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * page::add records every value the page receives; each list should end with exactly one
     * entry.
     */
    private boolean choose(List<Uri[]> page, int mode) {
        return chrome.onShowFileChooser(web, page::add, params(mode));
    }

    @Test public void pickedContentReachesThePageAndAllElseArrivesAsNull() throws Exception {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), file = new ArrayList<>(), cancel = new ArrayList<>(), closing = new ArrayList<>();
        // With a foreign page loaded, the chooser is refused and nothing is delivered.
        web.loadUrl(FOREIGN);
        assertFalse(choose(first, MODE_OPEN));
        web.loadUrl(PAGE);
        assertTrue(choose(first, MODE_OPEN_MULTIPLE));
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A second request while one is pending first answers the earlier callback with null.
        assertTrue(choose(second, MODE_OPEN));
        assertEquals(Collections.singletonList(null), first);
        // Defaulting to true makes the check fail if the extra is absent but the mode is single.
        assertFalse(shadow.getNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        Uri a = Uri.parse("content://docs/a"), b = Uri.parse("content://docs/b");
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("files", a));
        picked.getClipData().addItem(new ClipData.Item(b));
        // A result with clip data delivers every clipped URI in order, here a then b.
        shadow.receiveResult(pick, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {a, b}, second.get(0));
        choose(file, MODE_OPEN);
        // A file URI never reaches the page; it arrives as null like a cancel.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a")));
        choose(cancel, MODE_OPEN);
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        choose(closing, MODE_OPEN);
        // Destroying the activity answers the pending callback with null, detaches the WebView and
        // destroys it.
        controller.destroy();
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(file.get(0), cancel.get(0), closing.get(0)));
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test public void chooserIsRefusedWithoutPicker() throws Exception {
        launch();
        // With no app to pick documents, the chooser is refused before any callback is stored, so
        // even destroy delivers nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        List<Uri[]> page = new ArrayList<>();
        assertFalse(choose(page, MODE_OPEN));
        controller.destroy();
        assertTrue(page.isEmpty());
    }

    @Test public void backClosesOnIndexOrPanelElseGoesThroughHistory() throws Exception {
        launch();
        web.loadUrl(PAGE);
        shadowOf(web).setCanGoBack(true);
        // The error shows the panel; the page start that follows hides it again, so back goes
        // through history.
        client.onReceivedError(web, request("GET", PAGE, true, false), null);
        client.onPageStarted(web, PAGE, null);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With the panel showing, back finishes the activity without touching history.
        client.onReceivedError(web, request("GET", PAGE, true, false), null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Each launch starts a new activity: back on the index finishes it, and it also finishes
        // on a later page here.
        launch();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        launch();
        web.loadUrl(PAGE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void rootTakesTheSystemInsets() throws Exception {
        launch();
        // System bars reserve 24 at the top and 16 at the bottom, and the keyboard reserves 300 at
        // the bottom.
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 16))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        // The root consumes the insets, so its children do not apply them again.
        assertSame(WindowInsets.CONSUMED, root.dispatchApplyWindowInsets(insets));
        // Bottom padding is the keyboard's 300, not the bars' 16 nor their sum of 316.
        assertEquals(Arrays.asList(0, 24, 0, 300), Arrays.asList(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    }
}
