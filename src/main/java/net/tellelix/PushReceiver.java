/*
 * Handles incoming Parse pushes. A payload with a notType takes a custom path: an optional
 * broadcast of its "action", then an AsyncTask that downloads images in the background. Back on
 * the main thread, that task fills a text-and-image or image-only RemoteViews template and posts
 * it through the library's notification manager, reached by reflection. A payload without notType
 * falls back to the library's default handling. Opening a notification records analytics, may
 * store a full-screen counter, and starts either the payload's uri or MainActivity.
 */
package net.tellelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends ParsePushBroadcastReceiver {

	/**
	 * notType values that pick a template; any other present value still runs the download task,
	 * but onPostExecute then shows nothing.
	 */
	private static final int NOT_TYPE_IMAGE = 2;

	private static final String CONTENT_BIG_IMAGE = "contentBigImage";

	private static final String CONTENT_IMAGE = "contentImage";

	private static final String TITLE = "title";

	private static final int NOT_TYPE_IMAGE_TEXT = 1;

	private static final String NOT_TYPE = "notType";

	private static final String ALERT = "alert";

	/**
	 * Payload key whose text goes into the template's info field.
	 */
	private static final String INFO = "i";

	final String TAG = getClass().getName();

	int notType = -1;

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		// Null when the data extra is not valid JSON, and then the push is dropped without a
		// notification.
		JSONObject obj = getPushObject(intent);
		if (obj != null) {
			// -1 marks a missing key, so a payload whose notType is literally -1 also gets the
			// default handling.
			if (obj.optInt(NOT_TYPE, -1) != -1) {
				// The action broadcast goes out at once, before the images have been downloaded.
				checkAction(obj, context, intent);
				AsyncPush task = new AsyncPush(obj, context, intent);
				task.execute();
			} else {
				super.onPushReceive(context, intent);
			}
		}
	}

	/**
	 * Re-sends all push extras under the payload's "action" string, limited to this app's package.
	 * A missing action gives null, and nothing is sent.
	 */
	protected void checkAction(JSONObject obj, Context context, Intent intent) {
		String action = null;
		if (obj != null) {
			action = obj.optString("action", null);
		}
		if (action != null) {
			Bundle extras = intent.getExtras();
			Intent broadcastIntent = new Intent();
			broadcastIntent.putExtras(extras);
			broadcastIntent.setAction(action);
			broadcastIntent.setPackage(context.getPackageName());

			context.sendBroadcast(broadcastIntent);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		ParseAnalytics.trackAppOpenedInBackground(intent);

		String uriString = null;
		try {
			// If parsing fails, uriString stays null and the default MainActivity route is taken.
			JSONObject json = new JSONObject(intent.getStringExtra("com.parse.Data"));
			uriString = json.optString("uri");
			if (json.has("fullscreenCount")) {
				int counter = json.getInt("fullscreenCount");
				Session.setCounter(context, counter);
			}
		} catch (JSONException e) {
			Log.v("net.tellelix.turkiye", "Unexpected JSONException when receiving push data: ", e);
		}

		// The back stack comes from the activity class the library picks, while the launched
		// intent is the uri view or MainActivity.
		Class<? extends Activity> cls = getActivity(context, intent);
		Intent activityIntent;
		if (!TextUtils.isEmpty(uriString)) {
			activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		} else {
			activityIntent = new Intent(context, MainActivity.class);
		}

		activityIntent.putExtras(intent.getExtras());
		// Jelly Bean and later get a built back stack; older versions start a new task and clear
		// activities above the target.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(cls);
			stackBuilder.addNextIntent(activityIntent);
			stackBuilder.startActivities();
		} else {
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(activityIntent);
		}
	}

	/**
	 * Returns the library's default notification for this push, unchanged.
	 */
	public Notification showNotify(Context context, Intent intent) {

		return getNotification(context, intent);
	}

	/**
	 * The library's notification manager is reached by reflection; its class is package-private,
	 * so its methods are made accessible first. Any reflection failure only prints a stack trace,
	 * and no notification is shown.
	 */
	public void showNotification(Context context, Notification not) {
		try {
			Class<?> cls = Class.forName("com.parse.ParseNotificationManager");
			Method getInstance = cls.getMethod("getInstance");
			getInstance.setAccessible(true);
			// getInstance is static, so it is invoked with a null target.
			Object manager = getInstance.invoke(null);
			Method m = cls.getMethod("showNotification", Context.class, Notification.class);
			m.setAccessible(true);
			m.invoke(manager, context, not);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fresh random request codes per call keep one notification's pending intents from overwriting
	 * another's extras under FLAG_UPDATE_CURRENT. Tapping or dismissing sends the library's open
	 * and delete broadcasts back to this package.
	 */
	protected void showNotificationFromTemplate(Context context, Intent intent, RichTemplate template) {
		JSONObject pushData = getPushObject(intent);

		Bundle mPushExtras = intent.getExtras();
		Random mNotificationIdGenerator = new Random();

		int openRequestCode = mNotificationIdGenerator.nextInt();
		int deleteRequestCode = mNotificationIdGenerator.nextInt();

		String packageName = context.getPackageName();

		Intent contentIntent = new Intent("com.parse.push.intent.OPEN");
		contentIntent.putExtras(mPushExtras);
		contentIntent.setPackage(packageName);

		Intent deleteIntent = new Intent("com.parse.push.intent.DELETE");
		deleteIntent.putExtras(mPushExtras);
		deleteIntent.setPackage(packageName);

		PendingIntent pContentIntent = PendingIntent.getBroadcast(context, openRequestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, deleteRequestCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification();
		notification.contentView = template.view();
		notification.icon = getSmallIconId(context, intent);
		// The expanded view is attached only on Jelly Bean and later, and only when the template
		// built one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && template.bigView() != null) {
			notification.bigContentView = template.bigView();
		}
		notification.contentIntent = pContentIntent;
		notification.deleteIntent = pDeleteIntent;
		// Plain assignment replaces the flags, so the notification cancels on tap and uses the
		// default sound, vibration and lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		showNotification(context, notification);
	}

	/**
	 * Parses the "com.parse.Data" extra, logging and returning null when it is not valid JSON.
	 */
	public JSONObject getPushObject(Intent intent) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(intent.getStringExtra("com.parse.Data"));
		} catch (JSONException e) {
			Log.v(TAG, "Unexpected JSONException when receiving push data: ", e);
		}
		return obj;
	}

	/**
	 * doInBackground fills the fields off the main thread, and onPostExecute reads them on the
	 * main thread; AsyncTask runs the two in that order.
	 */
	class AsyncPush extends AsyncTask<Void, Void, Void> {

		JSONObject mPushData;
		Intent mIntent;
		Context mContext;
		Bitmap image;
		Bitmap bigImage;
		String title;
		String description;
		String info;

		public AsyncPush(JSONObject obj, Context context, Intent intent) {
			mPushData = obj;
			mIntent = intent;
			mContext = context;
		}

		/**
		 * A malformed URL is logged and gives null; readBitmapFromNetwork also returns null on its
		 * own failures.
		 */
		public Bitmap getBitmap(String mUrl) {
			URL url;
			Bitmap bitmap = null;

			try {
				url = new URL(mUrl);
				bitmap = ImageThreadLoader.readBitmapFromNetwork(url);
			} catch (MalformedURLException e) {
				Log.v(TAG, e.getMessage() + " url");
				e.printStackTrace();
			} catch (IOException e) {
				Log.v(TAG, e.getMessage() + " io");
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// optString gives "" for a missing key, so absent images leave the fields null and the
			// template gets null bitmaps.
			String smallUrl = mPushData.optString(CONTENT_IMAGE);
			String bigUrl = mPushData.optString(CONTENT_BIG_IMAGE);
			if (!TextUtils.isEmpty(smallUrl)) {
				image = getBitmap(smallUrl);
			}
			if (!TextUtils.isEmpty(bigUrl)) {
				bigImage = getBitmap(bigUrl);
			}
			title = mPushData.optString(TITLE);
			description = mPushData.optString(ALERT);
			info = mPushData.optString(INFO);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// optInt defaults to 0 here, which matches no type; onPushReceive only starts this
			// task when notType is present.
			if (mPushData.optInt(NOT_TYPE) == NOT_TYPE_IMAGE_TEXT) {
				TextImageTemplate template = new TextImageTemplate(mContext);
				template.setTitle(title);
				template.setDescription(description);
				template.setBigImage(bigImage);
				template.setImage(image);
				template.setInfo(info);
				showNotificationFromTemplate(mContext, mIntent, template);
			} else if (mPushData.optInt(NOT_TYPE) == NOT_TYPE_IMAGE) {
				ImageTemplate template = new ImageTemplate(mContext);
				template.setImage(image);
				template.setBigImage(bigImage);
				template.setInfo(info);
				showNotificationFromTemplate(mContext, mIntent, template);
			}

		}
	}

	/**
	 * Base for rich push layouts. The constructor inflates RemoteViews from the small and big
	 * layout ids, and the setters write to whichever views exist.
	 */
	class RichTemplate {
		public RichTemplate(Context context, int small, int big) {
			not_layout = small;
			exp_not_layout = big;
			mContext = context;

			// Runs after the layout ids are assigned above, so each RemoteViews uses the right
			// layout.
			view = getView(context);
			bigView = getExpView(context);
		}

		protected Context mContext;

		protected RemoteViews getRemoteView(Context context, int layout) {
			RemoteViews view = new RemoteViews(context.getPackageName(), layout);
			return view;
		}

		int not_layout = 0;
		int exp_not_layout = 0;

		public RemoteViews getView(Context context) {
			return getRemoteView(context, not_layout);
		}

		public RemoteViews getExpView(Context context) {
			return getRemoteView(context, exp_not_layout);
		}

		RemoteViews view;
		RemoteViews bigView;

		public RemoteViews view() {
			return view;
		}

		public RemoteViews bigView() {
			return bigView;
		}

		protected void setInfo(String s) {
			setTextContent(R.id.info, s);
		}

		/**
		 * The same id is written in both views, so both layouts must contain it.
		 */
		protected void setTextContent(int id, String text) {
			if (view != null) {
				view.setTextViewText(id, text);
			}
			if (bigView != null) {
				bigView.setTextViewText(id, text);
			}
		}

		/**
		 * setImage fills only the compact view and setBigImage only the expanded one, both in
		 * R.id.image.
		 */
		public void setImage(Bitmap bm) {
			if (view != null) {
				view.setImageViewBitmap(R.id.image, bm);
			}
		}

		public void setBigImage(Bitmap bm) {
			if (bigView != null) {
				bigView.setImageViewBitmap(R.id.image, bm);
			}
		}
	}

	/**
	 * Adds title and description text to the base's image and info fields.
	 */
	class TextImageTemplate extends RichTemplate {

		public TextImageTemplate(Context context) {
			super(context, R.layout.notification_image_text, R.layout.notification_exp_image_text);
		}

		public void setTitle(String title) {
			setTextContent(R.id.title, title);
		}

		public void setDescription(String description) {
			setTextContent(R.id.description, description);
		}
	}

	/**
	 * Image-only template; only the images and info are filled.
	 */
	class ImageTemplate extends RichTemplate {

		Context mContext;

		public ImageTemplate(Context context) {
			super(context, R.layout.notification_image, R.layout.notification_exp_image);
		}

	}

}
