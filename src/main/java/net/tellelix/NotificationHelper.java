/*
 * Builds the player's ongoing notification from a compact and an expanded RemoteViews layout,
 * filling in cover art, texts and control buttons. Cover art comes through ImageThreadLoader. A
 * cached bitmap is used at once; otherwise the launcher icon shows and the queued download only
 * fills the cache for a later call, because the listener ignores its bitmap. Each button gets a
 * PendingIntent that starts _Service with an action string, and tapping the body opens
 * MainActivity through a task stack prepared in the constructor. Both public builders end in the
 * private getNotification.
 */
package net.tellelix;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import net.tellelix.ImageThreadLoader.ImageLoadedListener;

public class NotificationHelper {
	/**
	 * A new loader per helper, but its cache is static, so bitmaps fetched through any helper are
	 * found here too.
	 */
	private ImageThreadLoader imageLoader;
	private ImageLoadedListener imageListener;
	Context mContext;
	private PendingIntent mNotificationAction;

	public NotificationHelper(Context context) {
		mContext = context;

		imageLoader = new ImageThreadLoader();
		// Ignores the bitmap: the load only fills the cache, so a notification built later can
		// show the cover.
		imageListener = new ImageLoadedListener() {
			@Override
			public void imageLoaded(Bitmap imageBitmap) {
			}
		};

		// SINGLE_TOP reuses a MainActivity that is already on top, and the parent stack of
		// MainActivity gives the Back button somewhere to go.
		Intent resultIntent = new Intent(context, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		mNotificationAction = stackBuilder.getPendingIntent(0, 134217762);

	}

	/**
	 * Gives a bitmap only when it is already cached, and null while a download is pending. Any
	 * exception, such as a malformed URL from Session.getBitmapUrl, is swallowed and also yields
	 * null, which callers answer with the launcher icon.
	 */
	private Bitmap getBitmap(String imageUrl) {
		Bitmap bitmap = null;
		try {
			bitmap = imageLoader.loadImage(Session.getBitmapUrl(imageUrl), imageListener);
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Each button uses request code 0 and flags 0. Intents whose actions differ count as distinct
	 * PendingIntents, so each button keeps its own service action.
	 */
	public void addAction(RemoteViews view, RemoteViews view_expand, int id, String intent) {
		Intent next = new Intent(intent);
		next.setComponent(getComponent());
		view.setOnClickPendingIntent(id, PendingIntent.getService(mContext, 0, next, 0));
		view_expand.setOnClickPendingIntent(id, PendingIntent.getService(mContext, 0, next, 0));
	}

	/**
	 * Static, so it is built once from the first helper's context and then shared by all helpers.
	 */
	private static ComponentName mSComponent;

	public ComponentName getComponent() {
		if (mSComponent == null)
			mSComponent = new ComponentName(mContext, _Service.class);
		return mSComponent;

	}

	/**
	 * The compact view shows the title and description; the expanded view shows the app name, with
	 * the title in the album slot. The button shows pause while playing and play otherwise.
	 */
	public Notification getNotification(String title, String description, String album, boolean playing) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification);
		RemoteViews views_expand = new RemoteViews(mContext.getPackageName(), R.layout.notification_expanded);

		Bitmap bitmap = null;
		// A null or empty album skips the cache lookup and falls back to the launcher icon.
		if (!TextUtils.isEmpty(album)) {
			bitmap = getBitmap(album);
		}
		if (bitmap == null) {
			views.setImageViewResource(R.id.cover, R.drawable.ic_launcher);
			views_expand.setImageViewResource(R.id.cover, R.drawable.ic_launcher);
		} else {
			views.setImageViewBitmap(R.id.cover, bitmap);
			views_expand.setImageViewBitmap(R.id.cover, bitmap);
		}

		int button_id = playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play;
		views.setImageViewResource(R.id.play_pause, button_id);
		views_expand.setImageViewResource(R.id.play_pause, button_id);

		addAction(views, views_expand, R.id.play_pause, _Service.ACTION_TOGGLE_PLAYPAUSE);
		addAction(views, views_expand, R.id.previous, _Service.ACTION_PREVIOUS);
		addAction(views, views_expand, R.id.next, _Service.ACTION_NEXT);
		addAction(views, views_expand, R.id.close, _Service.ACTION_STOP);
		views.setTextViewText(R.id.title, title);
		views.setTextViewText(R.id.artist, description);

		views_expand.setTextViewText(R.id.title, mContext.getString(R.string.app_name));
		views_expand.setTextViewText(R.id.album, title);
		views_expand.setTextViewText(R.id.artist, description);

		return getNotification(views, views_expand, title, description, album);
	}

	/**
	 * Only the compact layout is set as contentView. FLAG_ONGOING_EVENT keeps the notification
	 * from being swiped away, and tapping it fires the stored MainActivity intent.
	 */
	@SuppressLint("NewApi")
	private Notification getNotification(RemoteViews views, RemoteViews views_expand, String title, String description, String album) {

		Notification notification = new Notification();
		notification.contentView = views;
		notification.icon = R.drawable.nf;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentIntent = mNotificationAction;

		// On Lollipop and later the notification is public on the lock screen with maximum
		// priority; older versions get ticker text "title description" instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.visibility = Notification.VISIBILITY_PUBLIC;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.priority = Notification.PRIORITY_MAX;
		} else {
			notification.tickerText = title + " " + description;
		}
		return notification;
	}

	@SuppressLint("NewApi")
	public Notification getErrorNotification(String message, String album) {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.notification);
		RemoteViews views_expand = new RemoteViews(mContext.getPackageName(), R.layout.notification_expanded);

		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(album)) {
			bitmap = getBitmap(album);
		}
		if (bitmap == null) {
			views.setImageViewResource(R.id.cover, R.drawable.ic_launcher);
			views_expand.setImageViewResource(R.id.cover, R.drawable.ic_launcher);
		} else {
			views.setImageViewBitmap(R.id.cover, bitmap);
			views_expand.setImageViewBitmap(R.id.cover, bitmap);
		}

		int button_id = android.R.drawable.stat_notify_sync;
		views.setImageViewResource(R.id.play_pause, button_id);
		views_expand.setImageViewResource(R.id.play_pause, button_id);

		addAction(views, views_expand, R.id.play_pause, _Service.ACTION_TOGGLE_PLAYPAUSE);
		addAction(views, views_expand, R.id.previous, _Service.ACTION_PREVIOUS);
		addAction(views, views_expand, R.id.next, _Service.ACTION_NEXT);
		addAction(views, views_expand, R.id.close, _Service.ACTION_STOP);
		String name = mContext.getString(R.string.app_name);
		views.setTextViewText(R.id.title, name);
		views.setTextViewText(R.id.artist, message);

		views_expand.setTextViewText(R.id.title, name);
		views_expand.setTextViewText(R.id.album, message);
		// Blanks the artist line so only the red message shows under the title.
		views_expand.setTextViewText(R.id.artist, "");

		views.setTextColor(R.id.artist, Color.RED);
		views_expand.setTextColor(R.id.album, Color.RED);

		// The message is the title and the description is empty, so on older versions the ticker
		// reads "message " with a trailing space.
		return getNotification(views, views_expand, message, "", album);
	}

	/**
	 * Builder-based notification with the same MainActivity tap target; it is returned unbuilt so
	 * the caller can set more options.
	 */
	public NotificationCompat.Builder createBuilder(String songName, String stationName) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.nf).setContentTitle(songName)
				.setContentText(stationName);
		// Creates an explicit intent for an Activity in your app

		Intent resultIntent = new Intent(mContext, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, 134217762);
		mBuilder.setContentIntent(resultPendingIntent);
		return mBuilder;
	}
}
