/*
 * Collects local broadcasts in arrival order so that tests can look them up by action. The
 * receiver registers itself in its constructor, and LocalBroadcastManager delivers on the main
 * looper, so idle must run before received shows what was sent.
 */
package com.dravelia.lagu.nissasabyan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, as a receiver of the app would. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if the filter holds all of its categories, so intents carrying
		// CATEGORY_DEFAULT are matched too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Delivers what is pending on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last broadcast of the action, waiting for work on other threads; fails when none comes. */
	Intent await(String action) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s, searching from the end so that the newest matching
		// broadcast wins.
		for (int i = 0; i < 500; i++) {
			idle();
			for (int j = received.size() - 1; j >= 0; j--) {
				if (action.equals(received.get(j).getAction())) {
					return received.get(j);
				}
			}
			Thread.sleep(10);
		}
		fail("no broadcast " + action + " in " + received);
		// Never reached, since fail throws; it only satisfies the compiler.
		return null;
	}
}
