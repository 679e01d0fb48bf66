package com.belriza;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MainActivity extends AppCompatActivity {
    
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    private boolean isFullScreen = false;
    private boolean isVideoFullScreen = false;
    private Handler touchHandler = new Handler();
    /**
     * This URL is used both for the first load and for retry after a network error.
     */
    private static final String URL = "https://tv-portal.example/iptv2/portal/public/login.php";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        customViewContainer = findViewById(R.id.customViewContainer);
        
        // Returning false leaves every touch to the WebView's normal handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setLongClickable(true);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        
        // The name "Android" must match the Android.requestFullScreen() calls in the injected
        // scripts.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress reaches 100 when the load is done, and the bar is hidden at that point.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
            
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // WebView can ask for a second custom view while one is already showing. Telling
                // the new callback it is hidden right away declines it and keeps the first one in
                // place.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                
                isVideoFullScreen = true;
                customView = view;
                customViewCallback = callback;
                webView.setVisibility(View.GONE);
                
                customViewContainer.removeAllViews();
                // MATCH_PARENT makes the video fill the whole container while the WebView is
                // hidden.
                customViewContainer.addView(view, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ));
                customViewContainer.setVisibility(View.VISIBLE);
                
                view.setClickable(true);
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.setLongClickable(true);
                view.requestFocus();
                
                // Returning false does not consume the touch, so the view still gets its own touch
                // handling.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
                
                customViewContainer.requestLayout();
                view.requestLayout();
                
                // Stays locked to landscape until the custom view is hidden, which sets the
                // orientation back to unspecified.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                enterFullScreenMode();
            }
            
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                onShowCustomView(view, callback);
            }
            
            @Override
            public void onHideCustomView() {
                // Makes repeated hide calls harmless. Only the first call after a show tears
                // anything down.
                if (customView == null) return;
                
                isVideoFullScreen = false;
                customViewContainer.removeAllViews();
                customView = null;
                customViewContainer.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                exitFullScreenMode();
                
                // The callback is told only after local state and the window are restored. It is
                // then cleared so that it is called at most once per show.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
            
            @Override
            public View getVideoLoadingProgressView() {
                ProgressBar pb = new ProgressBar(MainActivity.this);
                pb.setIndeterminate(true);
                return pb;
            }
        });
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                
                // Inject JavaScript fixes after page loads
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) return;
                        injectFullScreenFix();
                        injectSliderFix();
                    }
                }, 1000);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation, including links off the portal, inside
                // this WebView.
                return false;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                // A dialog appears only for host lookup, connect and timeout errors. Any other
                // error leaves the current page as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || 
                    errorCode == WebViewClient.ERROR_CONNECT || 
                    errorCode == WebViewClient.ERROR_TIMEOUT) {
                    showNetworkError();
                }
            }
        });
        
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        
        // The first load happens only when a connected network is present. Otherwise the user is
        // offered a retry.
        if (isNetworkAvailable()) {
            webView.loadUrl(URL);
        } else {
            showNetworkError();
        }
    }
    
    /**
     * Adds the window flags and hides the system bars. The sticky immersive flag lets the bars
     * reappear briefly on a swipe and then hide again.
     */
    private void enterFullScreenMode() {
        isFullScreen = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        
        // Force focus to WebView
        if (webView != null) {
            webView.requestFocus();
        }
        
        // Also ensure custom view gets focus
        if (customView != null) {
            customView.requestFocus();
        }
    }
    
    private void exitFullScreenMode() {
        isFullScreen = false;
        // Clears every flag that enterFullScreenMode adds, including keep-screen-on, so the screen
        // can sleep again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
        }
    }
    
    private void injectSliderFix() {
        String js = "javascript:(function() {" +
            "   console.log('Injecting slider fix...');" +
            "   " +
            "   // Fix for video slider (seek bar)\n" +
            "   function fixSlider() {" +
            "       var video = document.querySelector('video');" +
            "       if (video) {" +
            "           // Ensure touch events work on slider\n" +
            "           var slider = document.querySelector('.vjs-progress-holder, .vjs-slider, .vjs-seek-to-live-control, [class*=\"progress\"], [class*=\"slider\"]');" +
            "           if (slider) {" +
            "               slider.style.touchAction = 'auto';" +
            "               slider.addEventListener('touchstart', function(e) {" +
            "                   e.stopPropagation();" +
            "               }, true);" +
            "               slider.addEventListener('touchmove', function(e) {" +
            "                   e.stopPropagation();" +
            "               }, true);" +
            "           }" +
            "       }" +
            "   }" +
            "   " +
            "   fixSlider();" +
            "   " +
            "   // MutationObserver for dynamically added sliders\n" +
            "   var observer = new MutationObserver(function() {" +
            "       fixSlider();" +
            "   });" +
            "   observer.observe(document.body, { childList: true, subtree: true });" +
            "   " +
            "   console.log('Slider fix complete');" +
            "})();";
        
        webView.evaluateJavascript(js, null);
    }
    
    private void injectFullScreenFix() {
        String js = "javascript:(function() {" +
            "   console.log('Injecting full-screen fix...');" +
            "   " +
            "   // Force touch events to work in full-screen\n" +
            "   document.addEventListener('touchstart', function(e) {" +
            "       console.log('Touch event detected in WebView');" +
            "   }, true);" +
            "   " +
            "   // Fix for full-screen button\n" +
            "   function fixButtons() {" +
            "       var buttons = document.querySelectorAll('.vjs-fullscreen-control, .fullscreen-btn, #fullscreen-btn, [class*=\"fullscreen\"]');" +
            "       buttons.forEach(function(btn) {" +
            "           if (!btn._fixed) {" +
            "               btn._fixed = true;" +
            "               btn.addEventListener('click', function(e) {" +
            "                   e.preventDefault();" +
            "                   e.stopPropagation();" +
            "                   Android.requestFullScreen();" +
            "               });" +
            "           }" +
            "       });" +
            "   }" +
            "   " +
            "   // Fix for video element\n" +
            "   function fixVideo() {" +
            "       var video = document.querySelector('video');" +
            "       if (video && !video._fixed) {" +
            "           video._fixed = true;" +
            "           video.addEventListener('dblclick', function(e) {" +
            "               e.preventDefault();" +
            "               Android.requestFullScreen();" +
            "           });" +
            "       }" +
            "   }" +
            "   " +
            "   // Run fixes\n" +
            "   fixButtons();" +
            "   fixVideo();" +
            "   " +
            "   // MutationObserver for dynamically added elements\n" +
            "   var observer = new MutationObserver(function() {" +
            "       fixButtons();" +
            "       fixVideo();" +
            "   });" +
            "   observer.observe(document.body, { childList: true, subtree: true });" +
            "   " +
            "   console.log('Full-screen fix complete');" +
            "})();";
        
        webView.evaluateJavascript(js, null);
    }
    
    public class WebAppInterface {
        @JavascriptInterface
        public void requestFullScreen() {
            // Methods marked with JavascriptInterface are called on a WebView thread, not the main
            // thread, so all view and window work is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While a video custom view is showing, page requests are ignored. Otherwise
                    // each call toggles page-level full screen on or off.
                    if (!isVideoFullScreen) {
                        if (!isFullScreen) {
                            enterFullScreenMode();
                            webView.setVisibility(View.VISIBLE);
                            
                            // Re-inject fixes after entering full-screen
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isDestroyed()) return;
                                    injectFullScreenFix();
                                    injectSliderFix();
                                }
                            }, 500);
                        } else {
                            exitFullScreenMode();
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back presses are handled in this order: close a video custom view, then leave page full
        // screen, then go back in history, and only then ask before exiting.
        if (customView != null) {
            // Tells WebView the custom view is gone, then resets the same views and window state
            // that the hide path uses.
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            isVideoFullScreen = false;
            customViewContainer.removeAllViews();
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            exitFullScreenMode();
        } else if (isFullScreen) {
            exitFullScreenMode();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", (dialog, which) -> finish())
                .setNegativeButton("No", null)
                .show();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // Leaving the activity ends video full screen, so the custom view does not stay over the
        // page on return.
        if (customView != null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
            isVideoFullScreen = false;
            customViewContainer.removeAllViews();
            customView = null;
            customViewContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            exitFullScreenMode();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView cannot be used after destroy, so no callback may touch it once this has run.
        webView.destroy();
    }
    
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }
    
    /**
     * The dialog cannot be dismissed by tapping outside it or by pressing back. Retry shows a new
     * dialog for as long as the device stays offline, and Exit closes the activity.
     */
    private void showNetworkError() {
        new AlertDialog.Builder(this)
            .setTitle("No Internet")
            .setMessage("Please check your internet connection")
            .setPositiveButton("Retry", (dialog, which) -> {
                if (isNetworkAvailable()) {
                    webView.loadUrl(URL);
                } else {
                    showNetworkError();
                }
            })
            .setNegativeButton("Exit", (dialog, which) -> finish())
            .setCancelable(false)
            .show();
    }
}
