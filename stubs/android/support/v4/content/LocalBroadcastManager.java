// A small replacement of the support library's LocalBroadcastManager: broadcasts within the app, delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Record> records = new ArrayList<>();

	private static final class Record {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		boolean dead;

		Record(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	/** One manager for each application. */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Whenever the application context differs from the held one, this builds a fresh manager
		// and drops every registered receiver; the support library keeps its first instance for
		// the process.
		if (instance == null || instance.context != app) instance = new LocalBroadcastManager(app);
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (records) {
			records.add(new Record(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (records) {
			for (int i = records.size() - 1; i >= 0; i--) {
				Record record = records.get(i);
				if (record.receiver == receiver) {
					record.dead = true;
					records.remove(i);
				}
			}
		}
	}

	/**
	 * Queues the intent for each receiver whose filter matches; they get it later on the main
	 * thread unless unregistered first. Returns whether any matched.
	 */
	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(context.getContentResolver());
		final List<Record> matched = new ArrayList<>();
		synchronized (records) {
			for (Record record : records) {
				if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager") >= 0) matched.add(record);
			}
		}
		if (matched.isEmpty()) return false;
		handler.post(new Runnable() {

			@Override
			public void run() {
				for (Record record : matched) {
					if (!record.dead) record.receiver.onReceive(context, intent);
				}
			}
		});
		return true;
	}
}
