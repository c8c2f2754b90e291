/*
 * Robolectric tests that start MainActivity and check how the WebView clients it installs handle
 * ad clicks and pop-up windows. Before each test, start gives the shadow WebView a current
 * package, builds the activity and keeps its bridge WebView. Each test takes the client from that
 * WebView's shadow and feeds it requests built by request. It then checks the VIEW intents the
 * activity queued through assertOpened.
 */
package com.dravarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.*;
import android.webkit.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Registering the shadow makes every ServiceWorkerController.getInstance call in these tests
 * return the stub below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // The stub has no settings and ignores any client it is given.
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  private ShadowActivity activity;
  private WebView webView;

  @Before
  public void start() {
    // Sets the WebView package that ShadowWebView reports as current, named and at version 130.0,
    // before the activity is built.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup drives the activity through its start-up lifecycle, so the bridge and its WebView
    // exist by the next lines.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity = shadowOf(main);
    webView = main.getBridge().getWebView();
  }

  /**
   * The request is always a non-redirect GET with no headers; only the URL, mainFrame and gesture
   * vary, which are what the ad click rule branches on.
   */
  private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * getNextStartedActivity removes the intent it returns, so this checks that exactly one VIEW
   * intent for url was started.
   */
  private void assertOpened(String url) {
    Intent intent = activity.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(url, intent.getDataString());
    assertNull(activity.getNextStartedActivity());
  }

  @Test
  public void startInstallsClientsAndServesApp() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    assertTrue(client instanceof AdClickWebViewClient);
    assertTrue(shadowOf(webView).getWebChromeClient() instanceof AdPopupWebChromeClient);
    assertTrue(webView.getSettings().supportMultipleWindows());
    assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
    // The page comes from the client's own interception of the localhost URL; the "\\A" delimiter
    // makes Scanner return the whole stream as one token.
    WebResourceResponse page = client.shouldInterceptRequest(webView, request("https://localhost/", true, false));
    String html = new Scanner(page.getData()).useDelimiter("\\A").next();
    assertTrue(html.contains("Dravarex") && html.contains("Capacitor"));
  }

  @Test
  public void adClickOpensOnlyClicksOffTheAppHost() {
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A subframe load without a click stays in place, and a main-frame load on the app host is not
    // overridden either.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://ads.test/frame", false, false)));
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/page", true, true)));
    // A clicked subframe link to another host is overridden and opened outside the app.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ads.test/offer", false, true)));
    assertOpened("https://ads.test/offer");
  }

  @Test
  public void adPopUpOpensFirstLinkOfGestureWindowsOnly() {
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Handler handler = new Handler();
    Message message = Message.obtain(handler, 0, transport);
    // Without a user gesture no window is created; with one, the message is sent to its handler
    // carrying the child WebView in the transport.
    assertFalse(chrome.onCreateWindow(webView, false, false, message));
    assertTrue(chrome.onCreateWindow(webView, false, true, message));
    assertTrue(handler.hasMessages(0));
    WebView child = transport.getWebView();
    WebViewClient childClient = shadowOf(child).getWebViewClient();
    // about:blank does not count as the first link, so the child stays alive.
    childClient.onPageStarted(child, "about:blank", null);
    assertFalse(shadowOf(child).wasDestroyCalled());
    assertTrue(childClient.shouldOverrideUrlLoading(child, request("https://ads.test/pop", true, false)));
    assertOpened("https://ads.test/pop");
    assertTrue(shadowOf(child).wasDestroyCalled());
    // Once the child has opened one link and been destroyed, later page starts open nothing more.
    childClient.onPageStarted(child, "https://ads.test/next", null);
    assertNull(activity.getNextStartedActivity());
    assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(handler, 0, transport)));
    child = transport.getWebView();
    // A fresh window opens a market link as soon as its page starts and is then destroyed.
    shadowOf(child).getWebViewClient().onPageStarted(child, "market://ad", null);
    assertOpened("market://ad");
    assertTrue(shadowOf(child).wasDestroyCalled());
  }
}
