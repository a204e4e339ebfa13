/*
 * Lays a full-screen WebView with a back button over an Activity's existing content, and removes
 * it again. The show method builds the overlay, and the hide and dropNow methods tear it down, all
 * on the UI thread. The page, holder, expected and home fields are static, so only one overlay
 * exists at a time, and show drops any earlier one before building a new one. SSL errors are let
 * through only when the certificate's SHA-256 hex digest equals the expected string. Page
 * permission requests are granted only to the origin of the opened URL.
 */
package uz.ilmnur;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.security.MessageDigest;

/**
 * Shows a webpage full-screen INSIDE the app, with a back button at the top.
 *
 * On a certificate error the page only goes on when the certificate's SHA-256
 * fingerprint matches the expected one.
 */
public class TalkWebView {

    private static WebView page;
    private static LinearLayout holder;
    /**
     * Compared with the lowercase hex digest built in isOurs. While empty, every certificate error
     * is cancelled.
     */
    private static String expected = "";  // fingerprint of the accepted certificate
    /**
     * Read by sameOrigin for permission requests. It is null when show got a null url, and then
     * every request is denied.
     */
    private static Uri home;  // the page that was opened

    @SuppressLint("SetJavaScriptEnabled")
    public static void show(final Activity a, final String url, final String fingerprint, final String backLabel) {
        a.runOnUiThread(new Runnable() { public void run() {
            // Lowercased because isOurs emits lowercase hex, so "AB01…" must become "ab01…" to
            // match. A fingerprint containing colons or spaces can never match.
            expected = fingerprint == null ? "" : fingerprint.toLowerCase();
            // Clears the previous overlay so views and WebViews don't pile up. dropNow leaves
            // expected alone, so the new value set above survives.
            if (holder != null) dropNow(a);
            home = url == null ? null : Uri.parse(url);

            // the page with a button at the top that brings you back
            holder = new LinearLayout(a);
            holder.setOrientation(LinearLayout.VERTICAL);
            holder.setBackgroundColor(Color.BLACK);

            Button backBtn = new Button(a);
            backBtn.setText(backLabel == null || backLabel.isEmpty() ? "◀  Назад в ИльмНур" : backLabel);
            backBtn.setAllCaps(false);
            backBtn.setGravity(android.view.Gravity.CENTER);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hide(a);
                }
            });
            holder.addView(backBtn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

            page = new WebView(a);
            WebSettings s = page.getSettings();
            s.setJavaScriptEnabled(true);
            // Lets media start without a tap.
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setDomStorageEnabled(true);
            // grant the resources asked for by the opened page's own site
            page.setWebChromeClient(new WebChromeClient() {
                @Override public void onPermissionRequest(PermissionRequest request) {
                    // The request is granted only when scheme, host and effective port all match
                    // the opened page.
                    if (sameOrigin(home, request.getOrigin())) request.grant(request.getResources());
                    else request.deny();
                }
            });
            page.setWebViewClient(new WebViewClient() {
                // accept ONLY the expected certificate
                @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                    // Any SSL error proceeds only on a fingerprint match. Otherwise the load is
                    // cancelled.
                    if (isOurs(e.getCertificate())) h.proceed();
                    else h.cancel();
                }
                // the page "Back" link -> close and return to the app
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    if (url != null && url.startsWith("ilmnur://back")) {
                        hide(a);
                        return true;
                    }
                    return false;
                }
                // Delegates to the string overload so that both callback versions behave the same.
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    return shouldOverrideUrlLoading(v, r.getUrl().toString());
                }
            });
            // With height 0 and weight 1, the WebView fills whatever space is left below the
            // button.
            holder.addView(page, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            // addContentView layers the overlay over the Activity's current content instead of
            // replacing it.
            a.addContentView(holder, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            page.loadUrl(url);
        }});
    }

    /** True only when the certificate's SHA-256 fingerprint matches the expected one. */
    private static boolean isOurs(SslCertificate cert) {
        if (cert == null || expected.isEmpty()) return false;
        try {
            // The saved bundle carries the certificate's DER encoding under the "x509-certificate"
            // key, and that encoding is what gets hashed.
            Bundle b = SslCertificate.saveState(cert);
            byte[] der = b.getByteArray("x509-certificate");
            if (der == null) return false;
            byte[] sha = MessageDigest.getInstance("SHA-256").digest(der);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a negative byte such as -1 gives "ff"
            // and the 32-byte digest gives 64 characters.
            for (byte x : sha) sb.append(String.format("%02x", x));
            return sb.toString().equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sameOrigin(Uri x, Uri y) {
        // A null scheme or host on y never matches, because equalsIgnoreCase(null) is false.
        if (x == null || y == null || x.getScheme() == null || x.getHost() == null) return false;
        return x.getScheme().equalsIgnoreCase(y.getScheme())
            && x.getHost().equalsIgnoreCase(y.getHost())
            && port(x) == port(y);
    }

    private static int port(Uri u) {
        if (u.getPort() != -1) return u.getPort();
        if ("https".equalsIgnoreCase(u.getScheme())) return 443;
        if ("http".equalsIgnoreCase(u.getScheme())) return 80;
        // Other schemes without an explicit port return -1, so two such URIs match on scheme and
        // host alone.
        return -1;
    }

    public static void hide(final Activity a) {
        // Posts the teardown to the UI thread, so callers on other threads can use it. The back
        // button and the back link call it too.
        a.runOnUiThread(new Runnable() { public void run() { dropNow(a); }});
    }

    private static void dropNow(Activity a) {
        if (page != null) {
            // The blank page and onPause stop scripts and media before destroy releases the
            // WebView.
            page.loadUrl("about:blank");
            page.onPause();
            page.destroy();
            page = null;
        }
        if (holder != null) {
            ViewGroup parent = (ViewGroup) holder.getParent();
            if (parent != null) parent.removeView(holder);
        }
        // The holder is cleared even if it was never attached, so visible() turns false.
        holder = null;
    }

    /**
     * Reports whether an overlay object exists, not whether it is on screen.
     */
    public static boolean visible() { return holder != null; }
}
