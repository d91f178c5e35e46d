// Stand-in for the ansen HTTP library's HttpConfig (not served by any registry):
// agent = allow going through the system proxy; debug = log each download.
package com.ansen.http.entity;

public class HttpConfig {
    private boolean agent = true;
    private boolean debug;

    public void setAgent(boolean agent) {
        this.agent = agent;
    }

    public boolean isAgent() {
        return agent;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }
}
