/*
 * Base for tests that need the app talking to a live local server. Before each test it starts a
 * ConsultServer on a free port, points AppConfig at its URL, clears ChatManager's static services
 * and hooks the app's Volley queue to count queued and finished requests. After each test it stops
 * the server. Subclasses call activate to get a user the server knows, then drive the app and use
 * await or awaitRequests to let main-looper work and network answers settle.
 */
package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.velvavan.tec.app.MyApp;
import com.velvavan.tec.chat.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import config.AppConfig;
import manager.ActivationManager;
import server.ConsultServer;

/** Starts the stand-in server on a free port, points AppConfig at it and counts the requests. */
public abstract class ServerTest {
    protected MyApp app;
    protected ConsultServer server;
    /**
     * Atomic because the queue's listener and the test's checks may run on different threads.
     */
    protected final AtomicInteger queued = new AtomicInteger();
    protected final AtomicInteger finished = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        app = (MyApp) RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose, and url() reports the port actually bound, so AppConfig
        // gets the real address.
        server = new ConsultServer(0);
        AppConfig.setBaseUrl(server.url());
        // These are statics and outlive a single test in the JVM, so they are cleared to keep
        // state from an earlier test or server from carrying over.
        ChatManager.chatService = null;
        ChatManager.webViewManager = null;
        ChatManager.pageListener = null;
        app.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                queued.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished.incrementAndGet();
            }
        });
    }

    /** Activates the device as user 7, known to the server. */
    protected void activate() {
        // The server accepts a user_id only if it appears among users' values, so mapping any key
        // to 7 makes user 7 known. commit() writes the preference synchronously, before the test
        // goes on.
        server.users.put("device", 7L);
        ActivationManager.getPreferences(app).edit().putLong("user_id", 7L).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        // Deadline of 10 seconds. Each round runs the main looper and then sleeps 10 ms so network
        // threads can post their answers back to it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the loop runs tasks posted just as the condition became true; the
        // assert then fails with "timed out" if it still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until every queued request has finished. */
    public void awaitRequests() {
        // With no requests queued this holds at once (0 >= 0), and a request queued after the
        // check passes is not waited for.
        await(() -> finished.get() >= queued.get());
    }
}
