/*
 * Shows web content on a secondary Display through a Presentation hosting a WebView. The type
 * string decides loading: '3' never loads a page, '2' skips the URL '0', and any other type loads
 * it; onCreate applies this to the constructor URL and getReceiveUrl to later ones. getReceiveUrl
 * and callJsMethod do nothing until onCreate has assigned the WebView.
 */
package vc.foodie.zmsoft.cashier.utils;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import imsoftfoodie.foodie.c.R;

/**
 * Description：用于展现的第二个屏幕
 */
public class DifferentDisplay extends Presentation {

    private final String mType,mLoadUrl;
    private WebView mWebView;

    public DifferentDisplay(Context context, Display display,String showType,String openUrl) {
        super(context, display);
        // A null type becomes '0' and a null URL becomes '', so the equals checks in onCreate
        // never meet null.
        this.mType = showType==null?"0":showType;
        this.mLoadUrl = openUrl==null?"":openUrl;// 为空时使用""字符串
    }

    public void getReceiveUrl(String url) {
        // 类型为2且地址为0时不做处理
        if (mType.equals("2") && url.equals("0")) {
            return;
        }
        if (!mType.equals("3")) {
            if(mWebView != null){
                mWebView.loadUrl(url);
            }
        }
    }

    public void callJsMethod(String method, String paramsVals) {
        if (method == null || paramsVals == null) {
            return;
        }
        if(mWebView != null){
            // A method 'show' with params "1,'a'" becomes show(1,'a'); params go in verbatim, so
            // the caller must format them as JavaScript arguments, and the result is discarded.
            mWebView.evaluateJavascript(method + "(" + paramsVals + ")", null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置当前视图
        setContentView(R.layout.activity_displays);
        mWebView = findViewById(R.id.wv_fuping);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);//启用js
        webSettings.setUseWideViewPort(true);//适应分辨率
        webSettings.setLoadWithOverviewMode(true);//根据webView大小改变网页大小
        webSettings.setSupportZoom(true);//设置支持缩放
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件
        webSettings.setDisplayZoomControls(false);// 隐藏缩放按钮
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false); // 禁止js自动打开新window
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadsImagesAutomatically(true);// 加载图片
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        if (mType.equals("2") && mLoadUrl.equals("0")) {
            return;
        }
        if (!mType.equals("3")) {
            mWebView.loadUrl(mLoadUrl);
        }

    }
}
