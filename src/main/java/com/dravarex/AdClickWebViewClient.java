package com.dravarex;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class AdClickWebViewClient extends BridgeWebViewClient {
  public AdClickWebViewClient(Bridge bridge) {
    super(bridge);
  }

  // Ad frames load and redirect their own content without a click: such sub-frame loads stay in
  // place. Clicks and main-frame loads go on to Capacitor's rule, which opens other hosts outside.
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    if (!request.isForMainFrame() && !request.hasGesture()) {
      return false;
    }
    return super.shouldOverrideUrlLoading(view, request);
  }
}
