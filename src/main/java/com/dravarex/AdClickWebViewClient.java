package com.dravarex;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class AdClickWebViewClient extends BridgeWebViewClient {
  public AdClickWebViewClient(Bridge bridge) {
    super(bridge);
  }

  // Ad frames' loads without a click stay in place; the rest go to Capacitor's rule, which opens
  // other hosts outside.
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    if (!request.isForMainFrame() && !request.hasGesture()) {
      return false;
    }
    return super.shouldOverrideUrlLoading(view, request);
  }
}
