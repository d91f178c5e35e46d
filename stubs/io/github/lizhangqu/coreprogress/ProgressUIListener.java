// Stand-in for CoreProgress's ProgressUIListener (not served by any registry):
// download progress callbacks, delivered on the main thread by com.ansen.http.net.HTTPCaller.
package io.github.lizhangqu.coreprogress;

public abstract class ProgressUIListener {

    /** totalBytes is the content length, or -1 when the server does not say. */
    public void onUIProgressStart(long totalBytes) {
    }

    /** percent is a fraction 0..1 (0 when the length is unknown); speed is bytes per second. */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    public void onUIProgressFinish() {
    }
}
