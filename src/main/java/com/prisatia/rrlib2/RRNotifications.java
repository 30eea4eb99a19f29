/*
 * Posts merchant-titled notifications that open the class set in Constants2 when tapped.
 * doNotification posts at once when no image name is given; otherwise DownloadNotifyImage fetches
 * the image from the image address on a background thread and posts from onPostExecute, with the
 * image or, if fetching fails, without it.
 */
package com.prisatia.rrlib2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Posts the app's notifications. A tap opens the main class registered in Constants2.
 */
public class RRNotifications {

    /**
     * Posts message, with the image of that name from the image address when one is given. type
     * names the notification channel.
     */
    public void doNotification(String message, String imageName, boolean flag, Context context, String type) {
        // The application context outlives the caller, so the download can finish after the
        // calling activity is gone.
        Context appContext = context.getApplicationContext();
        // A null, empty or blank name skips the download.
        if (imageName == null || imageName.trim().equals("")) {
            postNotification(appContext, message, type, null);
        } else {
            new DownloadNotifyImage(appContext, message, type).execute(imageName.trim());
        }
    }

    private static void postNotification(Context context, String message, String type, Bitmap image) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel's ID and name are both type, so each
        // distinct type gets its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(type, type, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent intent = new Intent(context, Constants2.objConstant.callclass.getthisvalue());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent; since the intent carries no extras, they all open the same class.
        PendingIntent tap = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, type)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(CorpInfo.getInstance().MERCHANT_NAME)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setLargeIcon(image)
                .setContentIntent(tap)
                .setAutoCancel(true);
        // The ID is the millisecond clock reduced into a non-negative int, so notifications posted
        // in different milliseconds usually get different IDs and stay side by side; a clock of
        // 2147483650 gives ID 3.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }

    private static class DownloadNotifyImage extends AsyncTask<String, Void, Bitmap> {

        Context myContext;
        String myMessage;
        String myType;

        DownloadNotifyImage(Context context, String message, String type) {
            myContext = context;
            myMessage = message;
            myType = type;
        }

        @Override
        protected Bitmap doInBackground(String... imageName) {
            // The image name is appended to the image address; data BitmapFactory cannot decode
            // also yields null, and the notification still goes out.
            try (InputStream input = new URL(Constants.StringConstant.MERCHANT_URL_IMG3.value() + imageName[0]).openStream()) {
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                // the notification goes out without its image
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            postNotification(myContext, myMessage, myType, image);
        }
    }
}
