/*
 * Handles Firebase push tokens and data messages. When a new token arrives, it reports the new and
 * previous token to a server if an earlier token is stored, then stores the new one through
 * MySharedPref. Data messages whose status is "new_pm" become a notification built from their data
 * fields. That notification is dropped once past its expiry, opens MainActivity with an optional
 * URL, and is cancelled again after a delay. Caught errors are logged or, when isDebug is set,
 * shown as toasts.
 */
package velrolix.ir.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    public String baseUrl = "https://shop.example";

    /**
     * When true, caught exceptions are shown as short toasts prefixed with a code such as "F58",
     * so each catch site can be told apart.
     */
    public boolean isDebug = false;


    @Override
    public void onNewToken(String token) {
        try {
            super.onNewToken(token);
            MySharedPref sharedPref = new MySharedPref (this);

            SharedPreferences prefs = this.getSharedPreferences("userData", MODE_PRIVATE);
            // Reads the previous token straight from the same file and key that MySharedPref
            // writes; null means no token was saved before.
            String lastToken = prefs.getString("localDta_TOKEN_FIR", null);


            // Only a token change is reported, as the pair of new and previous token; a first
            // token is just stored below.
            if (lastToken != null){
                SendTokenToServer(token, lastToken);
            }


            // Saving must come after the read above; saving first would make lastToken equal the
            // new token.
            sharedPref.saveToken(token);
        }catch (Exception e){
            if (isDebug)
                Toast.makeText(getApplicationContext(), "F58: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try{
            String status = "";

            if (remoteMessage.getData() != null){
                if (remoteMessage.getData().get("status") != null){
                    status = remoteMessage.getData().get("status");
                }
            }

            // Any other status, or a missing one (left as the empty string), is ignored.
            if (status.equals("new_pm") ){
                sendNotification(remoteMessage);
            }

        }catch (Exception e){
            Log.e("token", e.getMessage());
            if (isDebug){
                Toast.makeText(getApplicationContext(), "F76: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }


    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Map<String, String> data;

        try {
            data = remoteMessage.getData();

            String title    = data.get("title");
            String content  = data.get("description");

            Intent intent = new Intent(this, MainActivity.class);
            if (data.get("url") != null){
                intent.putExtra("URL", data.get("url"));
                // A unique action makes each intent differ under Intent equality, so
                // PendingIntent.getActivity with request code 0 creates a new pending intent
                // carrying this URL instead of matching an earlier one.
                intent.setAction(Long.toString(System.currentTimeMillis()));
            }


            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

            // The default expiry is now plus 6220000 seconds. A sent "expaier_at" replaces it, is
            // read as epoch seconds and is then turned into milliseconds. Example: "expaier_at"
            // 1000 gives 1000000 ms, which is already past, so the method returns without
            // notifying.
            long expiresAt = System.currentTimeMillis() / 1000 + 6220000L;
            if (data.get("expaier_at") != null)
                expiresAt = Long.parseLong(data.get("expaier_at"));
            expiresAt = expiresAt * 1000;

            long realTime = System.currentTimeMillis();
            if (realTime >= expiresAt)
                return;


            final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name));

            // Channel, badge number, sound, icons and big picture are set only on Android O and
            // newer; older versions get only the common fields below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(
                        getString(R.string.app_name),
                        getString(R.string.app_name),
                        importance);

                notificationChannel.setDescription(content);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(false);

                mNotificationManager.createNotificationChannel(notificationChannel);
                mBuilder.setChannelId(getString(R.string.app_name) + getString(R.string.app_name));

                if (data.get("number") != null){
                    // A non-numeric "number" throws here, and the outer catch drops the whole
                    // notification.
                    int numberBadge = Integer.parseInt(data.get("number"));
                    mBuilder.setNumber(numberBadge);
                }

                //set sound
                if ("on".equals(data.get("sound"))){
                    // Only the exact value "on" keeps sound and turns vibration on; anything else,
                    // including a missing key, goes to the silent branch.
                    notificationChannel.enableVibration(true);
                }
                else{
                    mBuilder.setSilent(true);
                    mBuilder.setOnlyAlertOnce(true);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setSound(null, null);
                }



                // set icon
                if (data.get("icon") != null && !data.get("icon").equals("null")){
                    // A missing key or the literal text "null" skips the icon. The download runs
                    // on the calling thread and returns null on failure, in which case a null
                    // large icon is set.
                    Bitmap largeIcon = getBitmapFromURL(data.get("icon"));
                    mBuilder.setLargeIcon(largeIcon);
                }


                // set image
                if (data.get("image") != null && !data.get("image").equals("null")){
                    Bitmap image = getBitmapFromURL(data.get("image"));


                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .setBigContentTitle(title)
                            .setSummaryText(content);

                    mBuilder.setStyle(bigPictureStyle);
                }
            }

            mBuilder.setSmallIcon(R.drawable.ic_notif);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(content);
            mBuilder.setAutoCancel(true);
            mBuilder.setVibrate(new long[]{500, 500});
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setChannelId(getString(R.string.app_name));

            // set id
            int id = 0;
            // Without an "id", all notifications share id 0, so each new one replaces the last; a
            // non-numeric id aborts the notification through the outer catch.
            if (data.get("id") != null)
                 id = Integer.parseInt(data.get("id"));

            mNotificationManager.notify(id, mBuilder.build());


            // remove the notification again after "timeoff" seconds
            try {
                // A bad "timeoff" is swallowed by the inner catch, so the notification is kept but
                // no cancel is scheduled.
                long timeOff = 0;

                // "timeoff" is in seconds and defaults to 86400. Example: "60" becomes 60000 ms
                // before the cancel runs, and the default becomes 86400000 ms.
                if (data.get("timeoff") != null)
                    timeOff = Long.parseLong(data.get("timeoff"));
                else
                    timeOff = 86400;

                timeOff = timeOff * 1000;

                // This copy is needed because id is reassigned above, and the anonymous Runnable
                // can capture only effectively final locals.
                int finalId = id;
                // Posting to the main looper schedules the cancel without blocking this thread.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            public void run() {
                                mNotificationManager.cancel(finalId);
                            }
                        },
                        timeOff);
            }catch (Exception e){
            }
        }catch (Exception e){
            Log.e("token", e.getMessage());
            if (isDebug){
                Toast.makeText(getApplicationContext(), "F155: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Fetches and decodes an image. It returns null on any IOException, including a malformed URL,
     * and BitmapFactory also yields null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reports a token change by a GET to MainActivity.apiFirOnNewToken, with newToken and lstToken
     * appended as query parameters without URL encoding.
     */
    public boolean SendTokenToServer(String newToken, String lastToken){

        String urlServer = MainActivity.apiFirOnNewToken;
        String urlparameters = "?" + "newToken=" + newToken + "&lstToken=" + lastToken;

        HttpsURLConnection connection = null;

        try{
            URL url = new URL(urlServer+urlparameters);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Content-Length", "0");
            connection.addRequestProperty("Content-Type", "application/json" );
            connection.setUseCaches(false);

            // getResponseCode sends the request; the body is read to its end only for HTTP 200.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK){
                BufferedReader in = new BufferedReader (new InputStreamReader(connection.getInputStream()) );
                StringBuffer sb = new StringBuffer("");
                String line = "";

                while ((line = in.readLine()) != null){
                    sb.append(line);
                }
            }
        }catch (IOException e){
            e.printStackTrace();
            return true;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }

        return true;
    }


}
