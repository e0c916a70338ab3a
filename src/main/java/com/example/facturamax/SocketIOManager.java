/*
 * Bridges JavaScript in a WebView to a Socket.IO server, with every message in both directions
 * sent as one "bridgeEvent" carrying type, requestId and payload. JavaScript calls connectBridge
 * first, then sendBridgeEvent to start a request or respondToBridgeEvent to answer one from the
 * server. Incoming events are matched against pendingRequests by requestId. A match is returned to
 * JavaScript as a callback response; anything else is forwarded as a spontaneous event. All
 * results reach the page through window.BridgeHandler functions, run on the UI thread.
 */
package com.example.facturamax;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOManager {

    private Socket socket;
    private final WebView webView;
    private final Context context;
    private final Gson gson;
    /**
     * Maps a generated requestId to the JavaScript callbackId awaiting it. It is concurrent
     * because the JavaScript bridge thread adds entries while the socket listener thread removes
     * them. Entries leave only on a matching reply or on disconnect.
     */
    private final Map<String, PendingRequest> pendingRequests;

    private static class PendingRequest {

        String callbackId;

        long timestamp;

        PendingRequest(String callbackId) {
            this.callbackId = callbackId;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public SocketIOManager(Context context, WebView webView) {
        this.webView = webView;
        this.context = context;
        this.gson = new Gson();
        this.pendingRequests = new ConcurrentHashMap<>();
    }

    /**
     * Returning true means only that the URL parsed and a connection attempt started; the real
     * connection is reported later through onBridgeConnected. forceNew keeps Socket.IO from
     * reusing a cached manager for the same URL.
     */
    @JavascriptInterface
    public boolean connectBridge(String serverUrl) {
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;

            // Drops any earlier socket, its listeners and its pending callbacks, so that only one
            // connection ever feeds the WebView.
            disconnect();
            socket = IO.socket(serverUrl, options);

            // Configurar eventos específicos para el puente
            setupBridgeListeners();

            // Listeners are registered before connecting so that a fast EVENT_CONNECT is not
            // missed.
            socket.connect();
            Toast.makeText(context, "Socket.IO connectado", Toast.LENGTH_SHORT).show();
            return true;
        } catch (URISyntaxException e) {
            e.printStackTrace();

            Toast.makeText(context, "Socket.IO No connectado", Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    private void setupBridgeListeners() {
        // Evento de conexión
        socket.on(Socket.EVENT_CONNECT, args -> {
            // The page receives {status: "connected", data: <socket id>}.
            sendToWebView("onBridgeConnected",
                    createResponse("connected", socket.id()));
        });

        // Evento genérico para todos los mensajes del puente
        socket.on("bridgeEvent", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args.length > 0) {
                    try {
                        // Assumes the first argument is a JSONObject. If "type" or "payload" is
                        // missing, a JSONException is thrown and the message is dropped after the
                        // stack trace; "requestId" is optional.
                        JSONObject data = (JSONObject) args[0];

                        String eventType = data.getString("type");
                        String requestId = data.optString("requestId", null);
                        JSONObject payload = data.getJSONObject("payload");

                        // Manejar respuestas a solicitudes pendientes
                        if (requestId != null && pendingRequests.containsKey(requestId)) {
                            // Removing the entry makes each callback fire at most once; a second
                            // reply with the same id falls through to the spontaneous-event
                            // branch.
                            PendingRequest pending = pendingRequests.remove(requestId);
                            Map<String, Object> response = new HashMap<>();
                            response.put("callbackId", pending.callbackId);
                            // The payload is passed as a JSON string, so the page must parse it
                            // itself.
                            response.put("data", payload.toString());

                            sendToWebView("onBridgeResponse", response);
                        } else {
                            // Manejar eventos espontáneos del servidor

                            Map<String, Object> event = new HashMap<>();
                            event.put("type", eventType);
                            event.put("payload", payload.toString());
                            // With Gson's default settings, a null requestId is left out of the
                            // JSON sent to the page.
                            event.put("requestId", requestId);

                            sendToWebView("onBridgeEvent", event);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Does nothing when the socket is missing or not connected, so the callback then never fires.
     * Every message gets a fresh UUID requestId, but it is only tracked when a non-empty
     * callbackId was given. jsonPayload must be the text of a JSON object.
     */
    @JavascriptInterface
    public void sendBridgeEvent(String eventType, String jsonPayload, String callbackId) {
        if (socket != null && socket.connected()) {
            try {
                String requestId = UUID.randomUUID().toString();

                // Almacenar token para el callback si existe
                if (callbackId != null && !callbackId.isEmpty()) {
                    pendingRequests.put(requestId, new PendingRequest(callbackId));
                }

                JSONObject message = new JSONObject();
                message.put("type", eventType);
                message.put("requestId", requestId);
                message.put("payload", new JSONObject(jsonPayload));

                message.put("source", "android");

                socket.emit("bridgeEvent", message);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers a server-initiated event by echoing the server's requestId with type "response".
     */
    @JavascriptInterface
    public void respondToBridgeEvent(String requestId, String jsonResponse) {

        if (socket != null && socket.connected()) {
            try {
                JSONObject message = new JSONObject();
                message.put("type", "response");
                message.put("requestId", requestId);
                message.put("payload", new JSONObject(jsonResponse));

                message.put("source", "android");

                socket.emit("bridgeEvent", message);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendToWebView(String event, Map<String, Object> data) {
        // evaluateJavascript must run on the UI thread, while callers here are socket or bridge
        // threads. For example, ("onBridgeResponse", {callbackId:"c1", data:"{}"}) runs
        // window.BridgeHandler &&
        // window.BridgeHandler.onBridgeResponse({"callbackId":"c1","data":"{}"}). Key order
        // follows the HashMap, and the guard makes a missing handler a no-op.
        webView.post(() -> {
            String json = gson.toJson(data);
            String js = String.format("window.BridgeHandler && window.BridgeHandler.%s(%s);", event, json);
            webView.evaluateJavascript(js, null);
        });
    }

    private Map<String, Object> createResponse(String status, Object data) {
        Map<String, Object> response = new HashMap<>();
        response.put("status", status);
        response.put("data", data);
        return response;
    }

    @JavascriptInterface
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
            // off() removes every listener, so the old socket cannot push events after teardown;
            // nulling it makes the connected checks fail.
            socket.off();
            socket = null;
        }
        pendingRequests.clear();
    }
}
