/*
 * Drives MyFirebaseMessagingService through the hooks Firebase calls: onNewToken against a local
 * HTTPS server, and onMessageReceived with data maps built by push(). Results are read back
 * through Robolectric's shadows of the notification manager, the started activity and the main
 * looper.
 */
package velrolix.ir.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own service and
     * manager.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);

    @Test
    public void firstTokenIsSavedAndALaterOneIsSentToTheShop() throws Exception {
        // The server presents a certificate for localhost. The default HttpsURLConnection factory
        // is replaced by one trusting only that certificate, so an HTTPS request to the server can
        // complete.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer shop = new MockWebServer();
        shop.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        shop.enqueue(new MockResponse());
        shop.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        // Only the port changes; the path must stay /api/onNewToken for the check below.
        MainActivity.apiFirOnNewToken = "https://localhost:" + shop.getPort() + "/api/onNewToken";

        // With no earlier token saved, the first is only stored and nothing is sent.
        service.onNewToken("first");
        assertEquals("first", new MySharedPref(service).getToken());
        assertEquals(0, shop.getRequestCount());

        // A later token goes out as a GET with newToken set to the new value and lstToken to the
        // saved one. takeRequest returns null after five seconds without a request, which fails
        // the next line.
        service.onNewToken("second");
        RecordedRequest request = shop.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("GET", request.getMethod());
        assertEquals("/api/onNewToken?newToken=second&lstToken=first", request.getPath());
        assertEquals("second", new MySharedPref(service).getToken());
        shop.shutdown();
    }

    @Test
    public void newPmPushIsShownOpensItsPageAndIsRemovedAfterTimeoff() throws Exception {
        MockWebServer icons = new MockWebServer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 1x1 PNG body lets the service decode an image for the large icon.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        icons.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        Map<String, String> data = push("on");
        data.put("icon", icons.url("/icon.png").toString());

        service.onMessageReceived(new RemoteMessage(data));

        // The push's id, 7, is the notification id, and its number field, 3, becomes
        // notification.number.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        assertEquals(service.getString(R.string.app_name), notification.getChannelId());
        assertNotNull(notification.getLargeIcon());
        // With sound on, every notification in the group alerts.
        assertEquals(Notification.GROUP_ALERT_ALL, notification.getGroupAlertBehavior());

        // The content intent starts an activity whose intent, fed to MainActivity, makes the
        // WebView load the push's url.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("https://shop.example/sale", shadowOf((MediaWebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        // A timeoff of 60 seconds removes the notification through the main looper. At 59 seconds
        // it is still there, and one more second cancels it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNotNull(shadowOf(manager).getNotification(7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(manager).getNotification(7));
        icons.shutdown();
    }

    @Test
    public void soundOffIsSilentAndOtherOrExpiredPushesShowNothing() {
        service.onMessageReceived(new RemoteMessage(push("off")));
        Notification silent = shadowOf(manager).getNotification(7);
        // With sound off, only a group summary would alert, so this notification stays silent.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, silent.getGroupAlertBehavior());
        // Cleared so the final size check counts only the next two pushes.
        manager.cancelAll();

        Map<String, String> other = push("on");
        // Any status other than new_pm shows nothing.
        other.put("status", "read");
        service.onMessageReceived(new RemoteMessage(other));
        Map<String, String> expired = push("on");
        // expaier_at is in epoch seconds, so now minus 60 is one minute past and counts as
        // expired.
        expired.put("expaier_at", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        service.onMessageReceived(new RemoteMessage(expired));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushWithoutExpiryOrSoundIsShownSilently() {
        Map<String, String> data = push("on");
        // Without expaier_at and sound, the push is still shown, as unexpired and silent.
        data.remove("expaier_at");
        data.remove("sound");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals(Notification.GROUP_ALERT_SUMMARY, shadowOf(manager).getNotification(7).getGroupAlertBehavior());
    }

    /**
     * Builds a new_pm push that expires in one hour (now in seconds plus 3600), with id 7, number
     * 3 and a 60-second timeoff. Each call returns a fresh mutable map for the test to edit.
     */
    private static Map<String, String> push(String sound) {
        Map<String, String> data = new HashMap<>();
        data.put("status", "new_pm");
        data.put("title", "Sale");
        data.put("description", "Half price today");
        data.put("url", "https://shop.example/sale");
        data.put("expaier_at", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        data.put("sound", sound);
        data.put("id", "7");
        data.put("number", "3");
        data.put("timeoff", "60");
        return data;
    }
}
