package uz.ilmnur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Tries TalkWebView as an app would, with a plain Activity as the caller's. Robolectric's WebView
 * loads nothing and calls no callback, so this plays the engine's part: it hands the page a TLS
 * error (-Dcert) and a camera and microphone request (-Dorigin).
 * Run: mvn test -Dtest=Example -Durl=... -Dfingerprint=... [-Dlabel=...] [-Dcert=cert.pem] [-Dorigin=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static final String[] ASKED = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

    @Test public void run() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String url = System.getProperty("url");
        TalkWebView.show(a, url, System.getProperty("fingerprint"), System.getProperty("label"));
        ViewGroup overlay = overlay(a);
        Button back = (Button) overlay.getChildAt(0);
        WebView page = (WebView) overlay.getChildAt(1);
        System.out.println("visible: " + TalkWebView.visible());
        System.out.println("back button: " + back.getText());
        System.out.println("page loads: " + shadowOf(page).getLastLoadedUrl());
        String cert = System.getProperty("cert");
        if (cert != null) System.out.println("certificate: " + sslError(page, Files.readString(Paths.get(cert)), url));
        String origin = System.getProperty("origin");
        if (origin != null) System.out.println("camera and microphone: " + permission(page, origin));
        back.performClick();
        System.out.println("after the back button, visible: " + TalkWebView.visible());
    }

    /** The overlay that show laid last over the activity's content. */
    static ViewGroup overlay(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** Hands the page a TLS error with the PEM certificate, as the engine does; gives proceed or cancel. */
    static String sslError(WebView page, String pem, String url) throws Exception {
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
        String[] said = {"nothing"};
        shadowOf(page).getWebViewClient().onReceivedSslError(page, new SslErrorHandler() {
            @Override public void proceed() { said[0] = "proceed"; }
            @Override public void cancel() { said[0] = "cancel"; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), url));
        return said[0];
    }

    /** Hands the page a camera and microphone request from origin; gives grant with what was granted, or deny. */
    static String permission(WebView page, String origin) {
        String[] said = {"nothing"};
        shadowOf(page).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return ASKED; }
            @Override public void grant(String[] resources) { said[0] = "grant " + Arrays.toString(resources); }
            @Override public void deny() { said[0] = "deny"; }
        });
        return said[0];
    }
}
