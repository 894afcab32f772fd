/*
 * Tracks whether any of the app's activities is started and tells listeners on the main thread
 * when the app moves between foreground and background. After init, each start or stop adds or
 * removes the activity's hash code from a set. When the set turns empty or non-empty, a broadcast
 * limited to this package carries the old and new state, and the receiver stores the new state and
 * posts it to each live listener. init must succeed first, because the action name and the
 * broadcast both read the application field.
 */
package app.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sg.bigo.opensdk.utils.Log;

public class ForegroundManager extends ForegroundManagerBase
		implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "AppForegroundManagerImpl";

	/**
	 * Set once by init; getForegroundAction and sendForegroundBroadcast dereference it.
	 */
	public Application application;
	public final HashSet<Integer> startedActivities = new HashSet<>();
	/**
	 * Written only by the receiver, so it follows delivered broadcasts rather than the set itself.
	 */
	public boolean isForeground = false;
	/**
	 * Held weakly so listeners can be collected without removing themselves; notifyChanged prunes
	 * cleared entries. Guarded by its own monitor.
	 */
	public final List<WeakReference<ForegroundListener>> listeners = new ArrayList<>();
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	public String foregroundAction;

	public ForegroundManager() {
	}

	@Override
	public void init(Context context) {
		// A second init returns early, so callbacks and the receiver are registered once.
		if (application != null) {
			Log.i(TAG, "attach again, return");
			return;
		}
		if (context == null) {
			Log.e(TAG, "context is null, return");
			return;
		}
		if (!(context.getApplicationContext() instanceof Application)) {
			Log.e(TAG, "context.getApplicationContext() is not Application, return");
			return;
		}

		application = (Application) context.getApplicationContext();
		application.registerActivityLifecycleCallbacks(this);
		application.registerReceiver(receiver, new IntentFilter(getForegroundAction()));
	}

	@Override
	public void addListener(ForegroundListener listener) {
		synchronized (listeners) {
			for (WeakReference<ForegroundListener> weakReference : listeners) {
				// Compares with equals on the argument, so the listener must be non-null.
				if (listener.equals(weakReference.get())) {
					return;
				}
			}
			listeners.add(new WeakReference<>(listener));
		}
	}

	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent == null ? "" : intent.getAction();
			// A null intent gives an empty action, which cannot match the non-empty action name.
			if (TextUtils.equals(action, getForegroundAction())) {
				boolean lastForeground = intent.getBooleanExtra("last_foreground_status", false);
				boolean nowForeground = intent.getBooleanExtra("now_foreground_status", false);
				Log.d(TAG, "onReceive, lastForeground=" + lastForeground +
						", nowForeground=" + nowForeground);
				// Only a real transition updates and notifies; missing extras both default to
				// false and count as no change.
				if (lastForeground != nowForeground) {
					isForeground = nowForeground;
					notifyChanged();
				}
			}
		}
	};

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		Log.d(TAG, "onActivityCreated -> " + activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.d(TAG, "onActivityStarted -> " + activity);
		// Example: with the set empty, starting one activity gives false then true and broadcasts;
		// starting a second gives true then true and sends nothing.
		boolean lastStatus = startedActivities.size() > 0;
		startedActivities.add(activity.hashCode());
		boolean nowStatus = startedActivities.size() > 0;
		sendForegroundBroadcast(lastStatus, nowStatus);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.d(TAG, "onActivityResumed -> " + activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.d(TAG, "onActivityPaused -> " + activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		Log.d(TAG, "onActivityStopped -> " + activity);
		// Removing the last started activity turns true into false and broadcasts background;
		// stopping one not in the set changes nothing.
		boolean lastStatus = startedActivities.size() > 0;
		startedActivities.remove(activity.hashCode());
		boolean nowStatus = startedActivities.size() > 0;
		sendForegroundBroadcast(lastStatus, nowStatus);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		Log.d(TAG, "onActivitySaveInstanceState -> " + activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.d(TAG, "onActivityDestroyed -> " + activity);
	}

	private void notifyChanged() {
		// Copied so every posted callback delivers the same value even if the field changes before
		// they run.
		final boolean temp = isForeground;
		Log.i(TAG, "notifyChanged -> foreground=" + temp);
		synchronized (listeners) {
			for (Iterator<WeakReference<ForegroundListener>> it = listeners.iterator();
			     it.hasNext();
			) {
				ForegroundListener listener = it.next().get();
				if (listener == null) {
					it.remove();
					continue;
				}
				// Posting runs listener code after the lock is released, on the main looper.
				mainHandler.post(() -> listener.markForeground(temp));
			}
		}
	}

	public final void sendForegroundBroadcast(boolean lastStatus, boolean nowStatus) {
		if (lastStatus == nowStatus) {
			Log.d(TAG, "shouldNotifyChanged -> lastStatus=nowStatus=" + nowStatus);
			return;
		}
		Intent intent = new Intent(getForegroundAction());
		intent.putExtra("last_foreground_status", lastStatus);
		intent.putExtra("now_foreground_status", nowStatus);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(application.getPackageName());
		application.sendBroadcast(intent);
	}

	public final String getForegroundAction() {
		// Built lazily from the package name, so application must already be set.
		if (TextUtils.isEmpty(foregroundAction)) {
			foregroundAction = application.getPackageName() + ".FOREGROUND_CHANGED";
		}
		return foregroundAction;
	}
}
