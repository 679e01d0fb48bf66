/*
 * Drives MainActivity under Robolectric and checks how it wires its WebView. It covers loading the
 * portal only when a network is active, the Retry/Exit dialog on offline start and on network
 * errors, progress, refresh and delayed script injection, video full screen, the JavaScript
 * bridge, back-key order and lifecycle forwarding. Each test calls launch() first, which builds
 * the activity and fetches the WebView with its recording shadow. The shared hidden counter and
 * the video callback count how often the activity ends a custom view.
 */
package com.belriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScriptRecordingWebView.class)
public class MainActivityTest {
    /**
     * Compared exactly with getLastLoadedUrl, so the activity's start address and this value must
     * match.
     */
    private static final String URL = "https://tv-portal.example/iptv2/portal/public/login.php";

    /** Robolectric's WebView shadow keeps only the last script; this one keeps them all. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Filled in call order, so index 0 is the first script evaluated; a new activity in each
         * test means a new shadow and an empty list.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegating keeps the stock shadow's own bookkeeping and callback handling intact.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * JUnit creates a new test instance per test, so each test gets its own controller and
     * activity; the lifecycle test drives this same controller through pause, resume, stop and
     * destroy.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private WebView webView;
    private ScriptRecordingWebView web;
    /**
     * Incremented only through the video callback below; assertVideoClosed expects exactly 1, so a
     * test may end a video that uses this callback only once before that check.
     */
    private int hidden;
    private final WebChromeClient.CustomViewCallback video = () -> hidden++;

    /**
     * setup() runs create, start, resume and visible, so by return the activity has already either
     * loaded URL or shown the no-internet dialog.
     */
    private void launch() {
        activity = controller.setup().get();
        webView = activity.findViewById(R.id.webView);
        // Yields a ScriptRecordingWebView because the class-level Config installs it as the
        // WebView shadow.
        web = Shadow.extract(webView);
    }

    /**
     * Advances the main looper clock and runs every task due by then, which is how delayed posts
     * from the activity become visible to assertions.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs tasks the click handler posted without delay, such as a reload or a new dialog,
        // before the caller asserts.
        idle(0);
    }

    private static void assertNoInternetShowing(AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    private boolean windowFlag(int flag) {
        // Masks one bit out of the window's flag word; any set bit gives a nonzero result and so
        // true.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    /**
     * Calls the object the activity registered under the name "Android" directly, as page script
     * would through the bridge; the cast fails if another type is registered there.
     */
    private void requestFullScreen() {
        ((MainActivity.WebAppInterface) web.getJavascriptInterface("Android")).requestFullScreen();
    }

    private void showVideo(View view, WebChromeClient.CustomViewCallback callback) {
        // Called by hand because Robolectric plays no media and never triggers custom views
        // itself.
        web.getWebChromeClient().onShowCustomView(view, callback);
    }

    /** A closed video gives the page back as it was, and the page's full-screen button works again. */
    private void assertVideoClosed() {
        // The final toggle shows the bridge is no longer blocked by a video and that full screen
        // had really been cleared.
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        assertEquals(1, hidden);
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        requestFullScreen();
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
    }

    @Test
    public void launchLoadsThePortal() {
        launch();
        assertEquals(URL, web.getLastLoadedUrl());
        System.out.println("MainActivity launched, WebView loaded " + web.getLastLoadedUrl());
    }

    @Test
    public void offlineStartOffersRetryAndExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored later in this test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the activity treat the device as offline at start.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertNull(web.getLastLoadedUrl());
        AlertDialog first = latestDialog();
        assertNoInternetShowing(first);
        // The dialog stays up after back, so it cannot be cancelled that way.
        first.onBackPressed();
        assertTrue(first.isShowing());

        // Retry while still offline dismisses this dialog and shows a new one rather than reusing
        // it, and still loads nothing.
        click(first, DialogInterface.BUTTON_POSITIVE);
        AlertDialog second = latestDialog();
        assertNotSame(first, second);
        assertNoInternetShowing(second);
        assertNull(web.getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Once online, Retry loads URL and shows no further dialog, so the latest dialog is still
        // the second one.
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals(URL, web.getLastLoadedUrl());
        assertSame(second, latestDialog());

        // A host-lookup error after loading raises the dialog again, and its Exit button finishes
        // the activity.
        web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", URL);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadShowsProgressThenInjectsBothScripts() {
        launch();
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipeRefreshLayout = activity.findViewById(R.id.swipeRefreshLayout);
        // Hidden first so that showing it can only come from onPageStarted.
        progressBar.setVisibility(View.GONE);
        web.getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Reaching 100 hides the bar even before onPageFinished.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        // Both indicators are set again to prove onPageFinished clears each of them.
        progressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
        web.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipeRefreshLayout.isRefreshing());
        // Injection is posted with a 1000 ms delay: at 999 ms nothing has run, and the next
        // millisecond runs both scripts, full-screen fix first, then slider fix.
        idle(999);
        assertTrue(web.scripts.isEmpty());
        idle(1);
        assertEquals(2, web.scripts.size());
        assertTrue(web.scripts.get(0).contains("Injecting full-screen fix"));
        assertTrue(web.scripts.get(1).contains("Injecting slider fix"));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        launch();
        // The pull gesture ends in an animation that only drawing finishes, and Robolectric does
        // not draw, so the listener that MainActivity registered is called as the gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout)))
            .onRefresh();
        // One pull must cause exactly one reload.
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void networkErrorsShowNoInternetAndOtherErrorsDoNot() {
        launch();
        // These three codes count as lost connectivity; each must raise a new dialog, which is
        // dismissed so the next iteration starts with none showing.
        for (int code : new int[] {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_CONNECT,
                WebViewClient.ERROR_TIMEOUT}) {
            AlertDialog before = latestDialog();
            web.getWebViewClient().onReceivedError(webView, code, "", URL);
            assertNotSame(before, latestDialog());
            assertNoInternetShowing(latestDialog());
            latestDialog().dismiss();
        }
        AlertDialog before = latestDialog();
        // A non-network error such as a bad URL must raise no dialog at all.
        web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "", URL);
        assertSame(before, latestDialog());
    }

    @Test
    public void videoFullScreenShowsOneCustomViewAndRestoresOnHide() {
        launch();
        FrameLayout container = activity.findViewById(R.id.customViewContainer);
        View first = new View(activity);
        showVideo(first, video);
        assertSame(first, container.getChildAt(0));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // A second video while one is showing is refused: its callback runs at once, the container
        // keeps the first view, and the shared counter is untouched.
        int[] declined = new int[1];
        showVideo(new View(activity), () -> declined[0]++);
        assertEquals(1, declined[0]);
        assertEquals(1, container.getChildCount());
        assertSame(first, container.getChildAt(0));
        assertEquals(0, hidden);

        web.getWebChromeClient().onHideCustomView();
        // Keep-screen-on is dropped on hide; assertVideoClosed does not check it.
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertVideoClosed();
        // A second hide with no video does nothing: the callback is not rerun and the page full
        // screen turned on inside assertVideoClosed stays.
        web.getWebChromeClient().onHideCustomView();
        assertEquals(1, hidden);
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
    }

    @Test
    public void bridgeTogglesPageFullScreenUnlessAVideoIsFullScreen() {
        launch();
        requestFullScreen();
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        // By 500 ms after the first toggle, two scripts have been evaluated.
        idle(500);
        assertEquals(2, web.scripts.size());
        requestFullScreen();
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // While a video is full screen the bridge call is ignored, so the window stays full screen
        // and the WebView stays hidden.
        showVideo(new View(activity), video);
        requestFullScreen();
        assertTrue(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void backClosesVideoThenPageFullScreenThenHistoryThenAsksToExit() {
        launch();
        showVideo(new View(activity), video);
        activity.onBackPressed();
        assertVideoClosed();

        // The second back leaves the page full screen that assertVideoClosed turned on, and does
        // not navigate.
        activity.onBackPressed();
        assertFalse(windowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(0, web.getGoBackInvocations());

        // Only with history available does back call goBack.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        // With no history and nothing full screen, back asks to exit; declining keeps the
        // activity, and only the positive button finishes it.
        activity.onBackPressed();
        AlertDialog exit = latestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Yes", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebViewAndPauseEndsAVideo() {
        launch();
        showVideo(new View(activity), video);
        // Pausing is forwarded to the WebView and ends a running video the same way a hide would.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        assertVideoClosed();
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        // Destroy also reaches the WebView, so it is torn down with the activity.
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }
}
