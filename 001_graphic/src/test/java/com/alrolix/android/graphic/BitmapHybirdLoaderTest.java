/*
 * Checks BitmapHybirdLoader end to end against a local HTTP server that serves one small PNG at
 * /a.png and a 404 everywhere else. An ImageView gets the drawable, and a plain View gets it as
 * its background. A missing url reaches loadFailure with a throwable.
 */
package com.alrolix.android.graphic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class BitmapHybirdLoaderTest {
	private HttpServer mServer;
	private String mBase;

	@Before
	public void setUp() throws Exception {
		x.Ext.init(RuntimeEnvironment.getApplication());
		// A 4x4 RGB image is encoded once as PNG, and the handler reuses these bytes for every
		// hit.
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system pick a free port, which is read back below to build mBase.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				boolean found = exchange.getRequestURI().getPath().equals("/a.png");
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				// For a 404 the length -1 tells the server that no body follows, while a 200
				// announces the exact PNG size.
				exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
				if (found) {
					exchange.getResponseBody().write(png.toByteArray());
				}
				exchange.close();
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	@Test
	public void loadsServedImageAndReportsMissingOne() throws Exception {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// The success callback records the bare url, so seen[0] equals it only when the load
		// succeeded.
		String[] seen = load(view, mBase + "/a.png");
		assertEquals(mBase + "/a.png", seen[0]);
		assertNotNull(view.getDrawable());
		View plain = new View(RuntimeEnvironment.getApplication());
		load(plain, mBase + "/a.png");
		assertNotNull(plain.getBackground());

		// A fresh ImageView is used so the earlier drawable cannot satisfy anything. On failure
		// the url gets a prefix and seen[1] is filled with the throwable's text.
		seen = load(new ImageView(RuntimeEnvironment.getApplication()), mBase + "/missing.png");
		assertEquals("failure:" + mBase + "/missing.png", seen[0]);
		assertNotNull(seen[1]);
	}

	private String[] load(View view, String url) throws InterruptedException {
		final String[] seen = new String[2];
		new BitmapHybirdLoader().load(view, url, new ILoaderCallbak() {
			@Override
			public void loadSuccess(String url) {
				seen[0] = url;
			}

			@Override
			public void loadFailure(String url, Throwable throwable) {
				seen[0] = "failure:" + url;
				seen[1] = String.valueOf(throwable);
			}
		});
		// Idles the Robolectric main looper so posted callbacks run, polling up to 500 times with
		// 20 ms pauses, about ten seconds. It returns early once either callback has written
		// seen[0].
		for (int i = 0; i < 500 && seen[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return seen;
	}
}
