// Stand-in for AgentWeb X5's ChromeClientCallbackManager (not served by any registry):
// only holds the page-title callback interface the app implements.
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

public class ChromeClientCallbackManager {

    public interface ReceivedTitleCallback {
        void onReceivedTitle(WebView view, String title);
    }
}
