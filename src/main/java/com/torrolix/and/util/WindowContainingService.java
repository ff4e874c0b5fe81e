/*
 * Base service that shows one overlay window through WindowManager and keeps an ongoing
 * notification in step with it. onCreate fetches the window, notification and inflater services.
 * Subclasses must set windowView in prepareWindow, which showWindow calls before it adds the view
 * and marks it STATE_SHOWING. hideWindow and onDestroy remove the view and mark it STATE_CLOSING.
 * The notification is reposted on each show and each actual hide and is cancelled in onDestroy,
 * while key events reaching the window go first to the subclass's onKeyEvent.
 */
package com.torrolix.and.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torrolix.and.keymapper.KeyMapperOrchestratorService;
import com.torrolix.and.keymapper.R;

import java.util.LinkedList;
import java.util.Queue;

public abstract class WindowContainingService extends Service {
	static final String TAG = WindowContainingService.class.getSimpleName();

	public WindowView windowView;

	public LayoutInflater layoutInflater;

	public WindowManager windowManager;

	public NotificationManager notificationManager;

	/**
	 * Derived from the runtime class's hash. The same id is used for notify and for cancel.
	 */
	public int notificationId = getClass().hashCode() - 1;

	public boolean foreground;

	/**
	 * Static, so it counts live instances of every subclass together. onCreate increments it
	 * before the check, so a second instance existing at the same time throws. onDestroy
	 * decrements it.
	 */
	public static int instanceCount = 0;

	@Override
	public void onCreate() {
		instanceCount++;
		
		super.onCreate();

		if (instanceCount > 1) {
			throw new RuntimeException("FUCKED INVOCATION");
		}

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// START_NOT_STICKY: if the system kills the service, it does not restart it unless start
		// intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instanceCount--;
		
		super.onDestroy();

		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}

		// Hide this window if it's shown.
		if (windowView != null && windowView.state == WindowView.STATE_SHOWING) {
			windowView.state = WindowView.STATE_CLOSING;
			windowManager.removeView(windowView);
		}

		// Clearing the reference makes isWindowShown false, even if the window was never shown.
		windowView = null;
		
		
		if (foreground) {
			foreground = false;
			// Passing true also removes the foreground notification.
			stopForeground(true);
		}
	}

	public String getNotificationTitle() {
		return getAppName() + " Running";
	}

	public String getNotificationText() {
		return "";
	}

	@TargetApi(16)
	public final Notification createNotification() {
		long when = System.currentTimeMillis();
		String title = getNotificationTitle();
		String message = getNotificationText();
		String tickerText = String.format("%s: %s", title, message);
		Intent intent = new Intent(this, KeyMapperOrchestratorService.class).setAction("com.torrolix.and.keymapper.TOGGLE");
		// A data URI built from elapsedRealtime makes each intent distinct under
		// Intent.filterEquals, so each notification gets its own PendingIntent instead of matching
		// an earlier one.
		intent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));

		PendingIntent pendingContentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		final Notification notification;

		// setPriority exists only from API 16, so the older branch omits it. Both branches set the
		// same content, icons and ongoing state.
		if (Build.VERSION.SDK_INT >= 16) {
			Notification.Builder builder = new Notification.Builder(this).setContentTitle(title).setContentText(message).setWhen(when).setOngoing(true).setTicker(tickerText)
					.setAutoCancel(true).setSmallIcon(R.drawable.ic_12_hardware_gamepad).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));

			builder.setContentIntent(pendingContentIntent);

			builder.setPriority(Notification.PRIORITY_MAX);

			notification = builder.build();
			
		} else {
			Notification.Builder builder = new Notification.Builder(this);

			builder.setContentIntent(pendingContentIntent).setContentTitle(title).setContentText(message).setTicker(tickerText).setOngoing(true).setWhen(when).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_12_hardware_gamepad).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));

			notification = builder.build();
			
		}

		// Applied after build so that the notification cannot be cleared with clear-all and stays
		// ongoing.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		return notification;
	}

	public abstract String getAppName();

	/**
	 * Static, so the call in the WindowView constructor resolves to this method and gets 0.
	 */
	public static int getWindowThemeResId() {
		return 0;
	}

	public abstract boolean onKeyEvent(KeyEvent event);

	/**
	 * Static, so the check in onInterceptTouchEvent always uses this method and gets false.
	 */
	public static boolean isDismissOnTouch() {
		return false;
	}

	/**
	 * Subclasses return true to leave the view attached when hideWindow runs. In that case the
	 * notification is not reposted either.
	 */
	public boolean shouldKeepWindowOnHide() {
		return false;
	};

	/**
	 * Static and returns false, so neither the touch listener nor onTouchEvent ever hides the
	 * window through it.
	 */
	public static boolean onOutsideTouch() {
		return false;
	}

	/**
	 * The root view placed in the overlay. Its state records whether WindowManager currently holds
	 * it.
	 */
	public class WindowView extends FrameLayout {

		public static final int STATE_HIDDEN = 0;

		public static final int STATE_SHOWING = 1;

		public static final int STATE_CLOSING = 2;

		public int state = STATE_HIDDEN;

		public StandOutLayoutParams layoutParams;

		public Bundle extras;

		public final FrameLayout root;

		int screenHeight;

		int screenWidth;

		public WindowView(Context context) {
			super(context);

			setTheme(getWindowThemeResId());

			// The char overload gives full-screen params at 0,0. getLayoutParams returns them
			// until the view is attached.
			layoutParams = new StandOutLayoutParams('\0');
			extras = new Bundle();

			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			// Takes 25dp off the pixel height. For example, density 2.0 and 1920 pixels give 1870.
			screenHeight = (int) (metrics.heightPixels - metrics.density * 25);
			root = this;

			// Returning false lets the event continue to onTouchEvent after the listener runs.
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					onOutsideTouch();
					return false;
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// Only ACTION_DOWN is checked. Returning false means the window never intercepts, so
			// child views still receive the event.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isDismissOnTouch()) {
					// Close the window on touch.
					hideWindow();
				}
			}

			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_OUTSIDE arrives because the params set FLAG_WATCH_OUTSIDE_TOUCH. Returning
			// true consumes every touch that reaches the window.
			switch (event.getAction()) {
			case MotionEvent.ACTION_OUTSIDE:
				if (onOutsideTouch()) {
					// Touched outside, close window if set.
					hideWindow();
				}
				break;
			}

			return true;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Pass to listener. If handled, don't do anything.
			if (onKeyEvent(event)) {
				return true;
			}

			return super.dispatchKeyEvent(event);
		}

		@Override
		public StandOutLayoutParams getLayoutParams() {
			// Before the view is attached, super returns null, so the constructor's params are
			// used. showWindow relies on this when it passes them to addView.
			StandOutLayoutParams params = (StandOutLayoutParams) super.getLayoutParams();
			if (params == null) {
				params = layoutParams;
			}
			return params;
		}

		@Override
		public void setLayoutParams(ViewGroup.LayoutParams params) {
			// Enforcing the type keeps the cast in getLayoutParams valid.
			if (!(params instanceof StandOutLayoutParams)) {
				throw new IllegalArgumentException("Window LayoutParams must be an instance of StandOutLayoutParams.");
			}
			super.setLayoutParams(params);
		}

		/**
		 * Traverses all children, including subviews, using BFS.
		 */
		public static void traverseViews(View view) {
			// Children of each ViewGroup are queued in order, so views are visited level by level
			// until the queue empties.
			Queue<View> queue = new LinkedList<View>();
			queue.add(view);
			View child;
			while ((child = queue.poll()) != null) {
				if (child instanceof ViewGroup) {
					ViewGroup root = (ViewGroup) child;
					for (int i = 0; i < root.getChildCount(); i++) {
						View subView = root.getChildAt(i);
						queue.add(subView);
					}
				}
			}
		}
	}

	public abstract boolean prepareWindow();

	/**
	 * Shows the window if it is not shown yet and updates the notification.
	 */
	public final synchronized void showWindow() {
		// prepareWindow must leave windowView non-null, and its return value is not checked. The
		// method is synchronized with hideWindow on this service.
		if (!isWindowShown()) {
			
			prepareWindow();
			
			windowView.state = WindowView.STATE_SHOWING;
			
			windowManager.addView(windowView, windowView.getLayoutParams());

			notificationManager.notify(notificationId, createNotification());
		}
	}

	/**
	 * Hides the window unless it should be kept, and updates the notification.
	 */
	public final synchronized void hideWindow() {
		try {
			// Every exception, including this one, a failure in removeView or a
			// NullPointerException from a null windowView, is caught and logged, so callers never
			// see it.
			if (windowView.state == WindowView.STATE_HIDDEN) {
				throw new IllegalStateException("Tried to hide a window that is not shown.");
			}

			if (!shouldKeepWindowOnHide()) {
				windowView.state = WindowView.STATE_CLOSING;
				windowManager.removeView(windowView);
				
				notificationManager.notify(notificationId, createNotification());
			}
		} catch (Exception e){
			Log.w(TAG, "hide", e);
		}
	}

	/** Returns if a window is currently shown. */
	public final boolean isWindowShown() {
		return windowView != null && windowView.state == WindowView.STATE_SHOWING;
	}

	/**
	 * Layout parameters of the floating window.
	 */
	public class StandOutLayoutParams extends WindowManager.LayoutParams {

		public static final int MATCH_PARENT = -1;

		public static final int POSITION_MAX = Integer.MAX_VALUE;
		
		public static final int POSITION_MIN = Integer.MIN_VALUE;
 
		public int snapDistance;

		public int offsetX;

		public int offsetY;

		public int maxX;

		public int maxY;

		/**
		 * Base setup: a 200x200 TYPE_PHONE window that is not touch-modal, not focusable, watches
		 * outside touches and may extend past the screen. Its position is offset by 100 when
		 * windowView exists.
		 */
		private StandOutLayoutParams() {
			super(200, 200, TYPE_PHONE,

					FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

			flags |= FLAG_NOT_FOCUSABLE;

			flags |= FLAG_LAYOUT_NO_LIMITS;

			int width = this.width;
			int screenWidth = windowManager.getDefaultDisplay().getWidth();
			// Example: with windowView null and a display 1080 pixels wide, x = 100 % (1080 - 200)
			// = 100.
			this.x = (100 * (windowView == null ? 0 : 1) + 100) % (screenWidth - width);

			int height = this.height;
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			// Same display, 1920 pixels high: y = (0 + 100 + 20000 / 880) % 1720 = 122.
			screenHeight = (100 * (windowView == null ? 0 : 1) + this.x + 20000 / (screenWidth - this.width)) % (screenHeight - height);
			this.y = screenHeight;
			
			gravity = Gravity.TOP | Gravity.LEFT;
			snapDistance = 10;
			offsetX = 0;
			offsetY = 0;
			maxX = Integer.MAX_VALUE;
			maxY = Integer.MAX_VALUE;
		}

		private StandOutLayoutParams(byte nothing) {
			this();
			// MATCH_PARENT (-1) makes the window fill the screen in both directions.
			width = MATCH_PARENT;
			height = MATCH_PARENT;
		}

		public StandOutLayoutParams(char nothing) {
			this((byte) 0);
			// x and y are reset to 0 here, so neither sentinel check below matches and both stay
			// 0.
			x = 0;
			y = 0;

			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			// POSITION_MAX puts the window one pixel past the edge, and POSITION_MIN at half of
			// the size plus one. For example, a width of 1080 gives 1081 or 540.
			if (x == POSITION_MAX) {
				x = screenWidth + 1;
			} else if (x == POSITION_MIN) {
				x = (screenWidth + 1) / 2;
			}
			if (y == POSITION_MAX) { 
				y = screenHeight + 1;
			} else if (y == POSITION_MIN) {
				y = (screenHeight + 1) / 2;
			}
		}
	}
};
