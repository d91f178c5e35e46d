// Stand-in for AgentWeb X5 (not served by any registry): puts an X5 WebView
// (com.tencent.smtt.sdk.WebView, JavaScript and DOM storage on) into the given parent,
// hands it the clients, reports page titles to the title callback, and runs every
// WebView call on the main thread (posting to a main-looper Handler from other threads).
package com.just.agentwebX5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class AgentWeb {

    /** Accepted for API compatibility; this stand-in applies no extra checks for either type. */
    public enum SecurityType {
        default_check, strict
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ViewGroup mParent;
    private final WebView mWebView;
    private boolean mDestroyed;

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    private AgentWeb(AgentBuilder b) {
        mParent = b.parent;
        mWebView = new WebView(b.activity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if (b.webViewClient != null) {
            mWebView.setWebViewClient(b.webViewClient);
        }
        mWebView.setWebChromeClient(new TitleChromeClient(
                b.webChromeClient != null ? b.webChromeClient : new WebChromeClient(), b.titleCallback));
        if (mParent != null) {
            if (b.layoutParams != null) {
                mParent.addView(mWebView, b.layoutParams);
            } else {
                mParent.addView(mWebView);
            }
        }
    }

    public ILoader getLoader() {
        return new ILoader() {
            @Override
            public void loadUrl(final String url) {
                runOnLiveView(() -> mWebView.loadUrl(url));
            }
        };
    }

    public JsEntraceAccess getJsEntraceAccess() {
        return new JsEntraceAccess();
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    /** Destroys the WebView (if the life cycle has not already) and takes it out of its parent. */
    public void destroy() {
        runOnMain(() -> {
            if (mParent != null) {
                mParent.removeView(mWebView);
            }
            destroyWebView();
        });
    }

    private void destroyWebView() {
        if (!mDestroyed) {
            mDestroyed = true;
            mWebView.destroy();
        }
    }

    /** Runs r on the main thread unless the WebView has been destroyed by then. */
    private void runOnLiveView(Runnable r) {
        runOnMain(() -> {
            if (!mDestroyed) {
                r.run();
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    /** Calls a page function with the parameters as JavaScript strings. */
    public class JsEntraceAccess {
        public void quickCallJs(String function, String... params) {
            StringBuilder js = new StringBuilder("javascript:").append(function).append('(');
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) {
                        js.append(',');
                    }
                    appendJsString(js, params[i]);
                }
            }
            js.append(')');
            getLoader().loadUrl(js.toString());
        }
    }

    private static void appendJsString(StringBuilder sb, String s) {
        if (s == null) {
            sb.append("null");
            return;
        }
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                // javascript: URLs are percent-decoded before they run
                case '%': sb.append("\\x25"); break;
                default: sb.append(c);
            }
        }
        sb.append('\'');
    }

    /** Registers Java objects as JavaScript interfaces; chainable. */
    public class JsInterfaceHolder {
        public JsInterfaceHolder addJavaObject(final String name, final Object object) {
            runOnLiveView(() -> mWebView.addJavascriptInterface(object, name));
            return this;
        }
    }

    /** Hands the activity's life cycle on to the WebView. */
    public class WebLifeCycle {
        public void onResume() {
            runOnLiveView(() -> mWebView.onResume());
        }

        public void onPause() {
            runOnLiveView(() -> mWebView.onPause());
        }

        public void onDestroy() {
            runOnMain(() -> destroyWebView());
        }
    }

    /** Passes titles to the app's chrome client and to the title callback. */
    private static class TitleChromeClient extends WebChromeClient {
        private final WebChromeClient mDelegate;
        private final ChromeClientCallbackManager.ReceivedTitleCallback mCallback;

        TitleChromeClient(WebChromeClient delegate, ChromeClientCallbackManager.ReceivedTitleCallback callback) {
            mDelegate = delegate;
            mCallback = callback;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            mDelegate.onReceivedTitle(view, title);
            if (mCallback != null) {
                mCallback.onReceivedTitle(view, title);
            }
        }
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private ChromeClientCallbackManager.ReceivedTitleCallback titleCallback;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.layoutParams = lp;
            return this;
        }

        /** No progress bar is ever drawn by this stand-in. */
        public AgentBuilder closeProgressBar() {
            return this;
        }

        public AgentBuilder setReceivedTitleCallback(ChromeClientCallbackManager.ReceivedTitleCallback callback) {
            this.titleCallback = callback;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            this.webChromeClient = client;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            this.webViewClient = client;
            return this;
        }

        public AgentBuilder setSecutityType(SecurityType type) {
            return this;
        }

        /** Creates the WebView and adds it to the parent; call on the main thread. */
        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb mAgentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            mAgentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb go(String url) {
            mAgentWeb.getLoader().loadUrl(url);
            return mAgentWeb;
        }
    }
}
