// Stand-in for AgentWeb X5's ILoader (not served by any registry): loads a URL
// (including "javascript:" URLs) into the AgentWeb's WebView on the main thread.
package com.just.agentwebX5;

public interface ILoader {
    void loadUrl(String url);
}
