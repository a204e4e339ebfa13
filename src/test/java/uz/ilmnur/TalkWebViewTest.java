/*
 * Checks TalkWebView's static show, hide and visible calls against a fresh Robolectric activity.
 * The overlay is read as a button at child 0 and a WebView at child 1, found through
 * Example.overlay. Each test opens the overlay through open and then inspects the view tree and
 * the shadow WebView. The three ways to close it (the back button, the back link and hide) must
 * all reach the end state in assertClosed. The TLS and permission callbacks are driven through
 * Example's helpers, since Robolectric's WebView never calls them itself.
 */
package uz.ilmnur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkWebViewTest {

    /**
     * The permission test treats this URL's origin as the page's own: https, host
     * talk.example.org, and port 443 by default.
     */
    static final String URL = "https://talk.example.org/room/7";
    static final String PEM = "-----BEGIN CERTIFICATE-----\n"
        + "MIIBbzCCARWgAwIBAgIURy1spFqULEjWA12VQV6agAWptkUwCgYIKoZIzj0EAwIw\n"
        + "DDEKMAgGA1UEAwwBdDAgFw0yNjEyMTgwMDAxMTZaGA8yMTI2MTEyNDAwMDExNlow\n"
        + "DDEKMAgGA1UEAwwBdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABB6wuzqY5/nZ\n"
        + "aTLy5/uUBlxd3VYbUsM5YQOAoiKVIqrl2X6oPmJMtg6uBX7LRlhHI5HpwbsR75Bo\n"
        + "vkuz7ydK5ZqjUzBRMB0GA1UdDgQWBBQ/0eSS4htuVfNE2XYxIK/oZFTv3DAfBgNV\n"
        + "HSMEGDAWgBQ/0eSS4htuVfNE2XYxIK/oZFTv3DAPBgNVHRMBAf8EBTADAQH/MAoG\n"
        + "CCqGSM49BAMCA0gAMEUCIQCZaKISE4+D7Fesq6/OMUE5fd3z3hJ2x4pIfINrRrqI\n"
        + "EgIgXsTGUuXFd6yRpaK0exxWgS0QGLRDHPJVkcPXWw1uzq4=\n"
        + "-----END CERTIFICATE-----\n";
    /**
     * onlyTheGivenCertificateGoesOn expects show to accept this hex value for PEM's certificate,
     * and then alters it to probe the comparison.
     */
    static final String FINGERPRINT = "06b8b1ee6aeb2dcfacbba329060acef5760c9e4eb654a070e75b95b3b9940561";

    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and content
     * view.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ViewGroup content = activity.findViewById(android.R.id.content);

    /**
     * Shows the overlay and returns its page, which is child 1 of the last child that show added
     * to content.
     */
    WebView open(String fingerprint, String label) {
        TalkWebView.show(activity, URL, fingerprint, label);
        return (WebView) Example.overlay(activity).getChildAt(1);
    }

    /**
     * The back button is child 0 of the same overlay that holds the page.
     */
    static String backLabel(WebView page) {
        return ((Button) ((ViewGroup) page.getParent()).getChildAt(0)).getText().toString();
    }

    /**
     * The shared end state for every close path: the overlay is detached from content, the page is
     * pointed at about:blank and destroyed, and visible reports false.
     */
    static void assertClosed(WebView page) {
        assertFalse(TalkWebView.visible());
        assertNull(page.getParent().getParent());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test public void opensThePageOverTheActivity() {
        WebView page = open(FINGERPRINT, "Back to lessons");
        assertSame(content, page.getParent().getParent());
        assertEquals("Back to lessons", backLabel(page));
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(TalkWebView.visible());
    }

    @Test public void noLabelGivesTheBuiltInOne() {
        // A null label and an empty label both fall back to the built-in text.
        assertEquals("◀  Назад в ИльмНур", backLabel(open(FINGERPRINT, null)));
        assertEquals("◀  Назад в ИльмНур", backLabel(open(FINGERPRINT, "")));
    }

    @Test public void aSecondShowReplacesTheFirst() {
        WebView first = open(FINGERPRINT, null);
        WebView second = open(FINGERPRINT, null);
        assertNull(first.getParent().getParent());
        assertTrue(shadowOf(first).wasDestroyCalled());
        // The plain activity's content has no children of its own, so a count of 1 shows the first
        // overlay was removed rather than stacked.
        assertEquals(1, content.getChildCount());
        assertSame(content, second.getParent().getParent());
    }

    @Test public void theBackButtonReturnsToTheApp() {
        WebView page = open(FINGERPRINT, null);
        ((ViewGroup) page.getParent()).getChildAt(0).performClick();
        assertClosed(page);
    }

    @Test public void theBackLinkReturnsToTheAppAndOtherLinksStay() {
        WebView page = open(FINGERPRINT, null);
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "https://talk.example.org/room/8"));
        assertTrue(TalkWebView.visible());
        assertTrue(client.shouldOverrideUrlLoading(page, "ilmnur://back"));
        assertClosed(page);
    }

    @Test public void hideReturnsToTheApp() {
        WebView page = open(FINGERPRINT, null);
        TalkWebView.hide(activity);
        assertClosed(page);
    }

    @Test public void onlyTheGivenCertificateGoesOn() throws Exception {
        // The upper-case hex still proceeds, so the comparison ignores case; one changed digit or
        // an empty fingerprint cancels.
        assertEquals("proceed", Example.sslError(open(FINGERPRINT.toUpperCase(), null), PEM, URL));
        assertEquals("cancel", Example.sslError(open(FINGERPRINT.replace('0', '1'), null), PEM, URL));
        assertEquals("cancel", Example.sslError(open("", null), PEM, URL));
    }

    @Test public void onlyThePagesOriginGetsCameraAndMicrophone() {
        WebView page = open(FINGERPRINT, null);
        String granted = "grant " + Arrays.toString(Example.ASKED);
        assertEquals(granted, Example.permission(page, "https://talk.example.org"));
        // The explicit :443 matches https's default port, so it is the same origin; a different
        // host, scheme or port is denied.
        assertEquals(granted, Example.permission(page, "https://talk.example.org:443"));
        assertEquals("deny", Example.permission(page, "https://other.example.org"));
        assertEquals("deny", Example.permission(page, "http://talk.example.org"));
        assertEquals("deny", Example.permission(page, "https://talk.example.org:8443"));
    }
}
