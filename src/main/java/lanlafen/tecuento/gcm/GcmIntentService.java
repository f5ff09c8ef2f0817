/*
 * Turns push messages delivered by GcmBroadcastReceiver into status bar notifications.
 * onHandleIntent runs on the service's worker thread, asks the messaging library for the message
 * type and picks a notification. Send errors and server-side deletions get a generic one, while
 * regular messages get one whose text comes from the "id_titulo" extra. Both notification helpers
 * post under the same NOTIFICATION_ID, so each new notification replaces the one already shown.
 * The wake lock taken by the receiver is released at the end of every call, whatever the message
 * type.
 */
package lanlafen.tecuento.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import lanlafen.tecuento.R;
import lanlafen.tecuento.principal.PrincipalActivity;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	private static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.

		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips every branch and only releases the wake lock.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification(
						"Send error: " + extras.toString() );

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(
						"Deleted messages on server: "
								+ extras.toString() );
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// This loop represents the service doing some work.
				for (int i = 0; i < 1; i++) {
					i++;
					Log.i(TAG,
							"Working... " + i + "/5 @ "
									+ SystemClock.elapsedRealtime() + " " + extras.getString("id_ads") + " "+extras.getString("id_cat")+" "+extras.getString("id_titulo"));
					// Pauses the worker thread for half a second; an interrupt just ends the pause
					// early.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				}
				Log.i(TAG,
						"Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				sendNotification(extras.getString("Notice"),extras.getString("id_ads"),extras.getString("id_cat"),extras.getString("id_titulo"));
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String idAds, String textCat, String textAds) {
		// Builds a notification whose title is the app name and whose body, both collapsed and
		// expanded, is textAds; tapping it opens PrincipalActivity and auto-cancels the
		// notification.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// FLAG_ONE_SHOT lets this PendingIntent fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, PrincipalActivity.class), PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setContentTitle(getResources().getText(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher).setStyle(new NotificationCompat.BigTextStyle().bigText(textAds))
				.setContentText(textAds).setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND
	                    | Notification.DEFAULT_VIBRATE);
				

		
		mBuilder.setContentIntent(contentIntent);
		
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		
	}
	
	/**
	 * Used for error and deletion messages: the shown text is always the app name, and the
	 * launched PrincipalActivity receives the extra "noti" set to 1.
	 */
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, PrincipalActivity.class).putExtra("noti", 1),
				0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setContentTitle(getResources().getText(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(getResources().getText(R.string.app_name)))
				.setContentText(getResources().getText(R.string.app_name)).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND
	                    | Notification.DEFAULT_VIBRATE);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
