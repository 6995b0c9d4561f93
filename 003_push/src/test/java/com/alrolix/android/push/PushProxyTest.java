/*
 * Checks PushProxy against a recording executor. init must pass the context through, and setAlias
 * must reach setAliasAndTags with the same alias and callback. A DefaultSetCallback timeout must
 * retry after exactly one minute of main-looper time.
 */
package com.alrolix.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushProxyTest {
	private final List<Object[]> mCalls = new ArrayList<>();
	private Context mInitContext;

	@Before
	public void setUp() {
		// Installed before each test, so the executor PushProxy keeps statically records into this
		// instance's mCalls.
		PushProxy.init(RuntimeEnvironment.getApplication(), new IPushExecutor() {
			@Override
			public void init(Context ctx) {
				mInitContext = ctx;
			}

			@Override
			public void setAliasAndTags(String alias, Set<String> tagSet, ISetCallback callback) {
				mCalls.add(new Object[]{alias, tagSet, callback});
			}
		});
	}

	@Test
	public void setAliasReachesExecutor() {
		ISetCallback callback = new DefaultSetCallback();
		PushProxy.setAlias("user1", callback);
		assertSame(RuntimeEnvironment.getApplication(), mInitContext);
		assertEquals(1, mCalls.size());
		assertEquals("user1", mCalls.get(0)[0]);
		assertSame(callback, mCalls.get(0)[2]);
	}

	@Test
	public void timeoutRetriesAfterOneMinute() {
		DefaultSetCallback callback = new DefaultSetCallback();
		callback.onTimeout("user1");
		// At 59 seconds the retry is still pending. One more second makes it fire through the
		// executor, carrying the original alias and the same callback object.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, mCalls.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, mCalls.size());
		assertEquals("user1", mCalls.get(0)[0]);
		assertSame(callback, mCalls.get(0)[2]);
	}
}
