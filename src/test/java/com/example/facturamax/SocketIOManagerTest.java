/*
 * Tests the Socket.IO bridge end to end against a relay server started with Node, plus a second
 * Socket.IO client playing the far side. Setup reads the relay's port from its first output line,
 * connects the second client, then launches the activity and takes its AndroidBridge object.
 * Checks look at three places: the JavaScript the WebView last evaluated, the messages the second
 * client receives and the lines the relay prints.
 */
package com.example.facturamax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SocketIOManagerTest {

    private Process relay;
    /**
     * Holds every line the relay prints, filled by the reader thread; the first line gives the
     * port, and later ones include the left lines that assertLeft checks.
     */
    private final BlockingQueue<String> relayLog = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> otherSideGot = new LinkedBlockingQueue<>();
    private String url;
    private Socket otherSide;
    private ShadowWebView page;
    private SocketIOManager bridge;

    @Before
    public void startRelayOtherSideAndApp() throws Exception {
        // Standard error is merged so that the one reader thread drains all output and error text
        // also lands in relayLog.
        relay = new ProcessBuilder("node", "stubs/bridge-relay.js").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(relay.getInputStream()));
        new Thread(() -> output.lines().forEach(relayLog::add)).start();
        url = "http://127.0.0.1:" + relayLog.poll(20, TimeUnit.SECONDS).split(" ")[1];

        // forceNew gives this client its own connection instead of a cached manager shared with
        // the app's socket to the same URL.
        otherSide = IO.socket(url, IO.Options.builder().setForceNew(true).build());
        BlockingQueue<Boolean> joined = new LinkedBlockingQueue<>();
        otherSide.on(Socket.EVENT_CONNECT, args -> joined.add(true));
        otherSide.on("bridgeEvent", args -> otherSideGot.add((JSONObject) args[0]));
        otherSide.connect();
        assertNotNull(joined.poll(20, TimeUnit.SECONDS));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf((WebView) activity.findViewById(R.id.webView));
        bridge = (SocketIOManager) page.getJavascriptInterface("AndroidBridge");
    }

    @After
    public void stop() {
        bridge.disconnect();
        otherSide.close();
        relay.destroy();
    }

    /** Runs the main looper until the page is called through window.BridgeHandler.handler, and gives its argument. */
    private JSONObject pageCall(String handler) throws Exception {
        String call = "window.BridgeHandler." + handler + "(";
        // Runs up to 1000 rounds of idling the main looper and sleeping 20 ms, about 20 seconds in
        // all; each idle runs work posted to the main thread, where the page call is made.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the last evaluated script is seen, so a call overwritten by a later one is
            // missed; String.valueOf turns a missing script into the text null.
            String js = String.valueOf(page.getLastEvaluatedJavascript());
            if (js.contains(call)) {
                // The argument runs from just after the opening call to the last closing
                // parenthesis, so window.BridgeHandler.onBridgeConnected({...}) yields the object
                // inside.
                return new JSONObject(js.substring(js.indexOf(call) + call.length(), js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the page got no " + handler);
    }

    private String connect() throws Exception {
        assertTrue(bridge.connectBridge(url));
        JSONObject connected = pageCall("onBridgeConnected");
        assertEquals("connected", connected.getString("status"));
        // data holds the id of the app's socket, which assertLeft later expects in the relay's
        // left line.
        return connected.getString("data");
    }

    @Test
    public void connectTellsThePageTheSocketIdAndDisconnectLeaves() throws Exception {
        String id = connect();
        assertEquals("Socket.IO connectado", ShadowToast.getTextOfLatestToast());

        bridge.disconnect();
        assertLeft(id);
    }

    @Test
    public void connectAgainLeavesTheFirstSocket() throws Exception {
        String id = connect();
        assertTrue(bridge.connectBridge(url));
        assertLeft(id);
    }

    private void assertLeft(String id) throws InterruptedException {
        String line;
        do {
            line = relayLog.poll(20, TimeUnit.SECONDS);
        } while (line != null && !line.equals("left " + id));
        assertEquals("left " + id, line);
    }

    @Test
    public void malformedUrlGivesFalse() {
        assertFalse(bridge.connectBridge("http://[bad"));
        assertEquals("Socket.IO No connectado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestReachesTheOtherSideAndItsAnswerTheCallback() throws Exception {
        connect();
        // The bridge adds its own requestId and the source android, and the reply must echo that
        // id for the bridge to find cb-1.
        bridge.sendBridgeEvent("total", "{\"ticket\":7}", "cb-1");
        JSONObject request = otherSideGot.poll(20, TimeUnit.SECONDS);
        assertEquals("total", request.getString("type"));
        assertEquals("android", request.getString("source"));
        assertEquals(7, request.getJSONObject("payload").getInt("ticket"));

        otherSide.emit("bridgeEvent", new JSONObject().put("type", "total")
                .put("requestId", request.getString("requestId"))
                .put("payload", new JSONObject().put("total", 42)));
        JSONObject response = pageCall("onBridgeResponse");
        assertEquals("cb-1", response.getString("callbackId"));
        assertEquals(42, new JSONObject(response.getString("data")).getInt("total"));
    }

    @Test
    public void eventFromTheOtherSideReachesThePageAndItsResponseGoesBack() throws Exception {
        connect();
        otherSide.emit("bridgeEvent", new JSONObject().put("type", "order").put("requestId", "srv-1")
                .put("payload", new JSONObject().put("id", 5)));
        JSONObject event = pageCall("onBridgeEvent");
        assertEquals("order", event.getString("type"));
        assertEquals("srv-1", event.getString("requestId"));
        assertEquals(5, new JSONObject(event.getString("payload")).getInt("id"));

        bridge.respondToBridgeEvent("srv-1", "{\"ok\":true}");
        JSONObject response = otherSideGot.poll(20, TimeUnit.SECONDS);
        assertEquals("response", response.getString("type"));
        assertEquals("srv-1", response.getString("requestId"));
        assertTrue(response.getJSONObject("payload").getBoolean("ok"));
    }
}
