/*
 * Carries WAMP messages for the airjawampa client over an AndroidAsync websocket. The connector's
 * connect opens a websocket that asks for the JSON serialization as its protocol. When the
 * connection completes, it installs close, text and binary callbacks that turn each incoming JSON
 * array into a WAMP message for the connection listener. It then gives the pending listener a
 * connection object that sends messages as JSON text. The handle returned by connect lets the
 * caller cancel the attempt while it is still pending.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.AsyncHttpGet;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;

import im.getsocial.airjawampa.WampError;
import im.getsocial.airjawampa.WampMessages;
import im.getsocial.airjawampa.WampSerialization;
import im.getsocial.airjawampa.connection.IPendingWampConnection;
import im.getsocial.airjawampa.connection.IPendingWampConnectionListener;
import im.getsocial.airjawampa.connection.IWampClientConnectionConfig;
import im.getsocial.airjawampa.connection.IWampConnection;
import im.getsocial.airjawampa.connection.IWampConnectionListener;
import im.getsocial.airjawampa.connection.IWampConnectionPromise;
import im.getsocial.airjawampa.connection.IWampConnector;
import im.getsocial.airjawampa.connection.IWampConnectorProvider;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * WAMP connector based on AndroidAsync websocket client library.
 */
public class AndroidAsyncWampConnector implements IWampConnectorProvider {
    private static final String TAG = AndroidAsyncWampConnector.class.getSimpleName();
    private static final boolean DEBUG_CONNECTION_LOG = false;
    private static final boolean DEBUG_CONNECTION_LOG_INTERNAL = false;

    @Override
    public ScheduledExecutorService createScheduler() {
        // A pool of one thread, so tasks on this scheduler run one after another.
        return Executors.newScheduledThreadPool(1);
    }

    @Override
    public IWampConnector createConnector (final URI uri, final IWampClientConnectionConfig config, final List<WampSerialization> supportedSerializations) {
        return new IWampConnector() {
            @Override
            public IPendingWampConnection connect(ScheduledExecutorService scheduler, final IPendingWampConnectionListener connectListener, final IWampConnectionListener connectionListener) {
                com.koushikdutta.async.http.AsyncHttpClient client = com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance();
                // The websocket client expects http(s) schemes instead of ws(s)
                final com.koushikdutta.async.future.Future connectionFuture = client.websocket(new AsyncHttpGet(uri.toString().replace("ws://", "http://").replace("wss://","https://")),
                        WampSerialization.Json.toString(), new com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback() {
                    // Called once when the connect attempt ends; a non-null ex means no usable
                    // websocket was produced.
                    @Override
                    public void onCompleted(Exception ex, final WebSocket webSocket) {
                        // On failure, no callbacks are installed and no connection object is
                        // built, so connectSucceeded is never reached for this attempt.
                        if(ex != null) {
                            Log.e(TAG, ex.getMessage());
                            connectListener.connectFailed(ex);
                            return;
                        }
                        //noinspection all
                        webSocket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                // The close exception is not passed on, so both a clean close and
                                // an error close are reported the same way, as transportClosed.
                                connectionListener.transportClosed();
                            }
                        });
                        //noinspection all
                        webSocket.setStringCallback(new WebSocket.StringCallback() {
                            @Override
                            public void onStringAvailable(String s) {
                                // Each text frame must hold a JSON array whose elements
                                // fromObjectArray turns into a typed WAMP message. Each of the
                                // three caught failures is first reported to the listener as a
                                // transport error and then logged, and the socket stays open.
                                try {
                                    // Parse text message into message array
                                    JsonArray msgArr = GsonHelper.parse(s).getAsJsonArray();
                                    WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(msgArr);
                                    connectionListener.messageReceived(msg);
                                }
                                catch (JsonParseException ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage());
                                } catch (WampError ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage());
                                } catch (ParsingException e) {
                                    connectionListener.transportError(e);
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        });
                        //noinspection all
                        webSocket.setDataCallback(new DataCallback() {
                            @Override
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                                // Binary frames take the same path as text frames. All buffered
                                // chunks are joined into one array and decoded with the platform
                                // default charset. The buffer is recycled after the try block,
                                // whether or not parsing succeeded.
                                byte[] arr = byteBufferList.getAllByteArray();
                                String data = new String(arr);
                                try {
                                    // Parse text message into message array
                                    JsonArray msgArr = GsonHelper.parse(data).getAsJsonArray();
                                    WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(msgArr);
                                    connectionListener.messageReceived(msg);
                                } catch (JsonParseException ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage());
                                } catch (WampError ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage());
                                } catch (ParsingException e) {
                                    connectionListener.transportError(e);
                                    Log.e(TAG, e.getMessage());
                                }
                                // Release the buffer back to the library
                                byteBufferList.recycle();
                            }
                        });

                        // Wraps the websocket captured from this callback; every send and close
                        // goes to that same socket.
                        IWampConnection connection = new IWampConnection() {
                            @Override
                            public WampSerialization serialization() {
                                return WampSerialization.Json;
                            }

                            @Override
                            public boolean isSingleWriteOnly() {
                                return false;
                            }

                            @Override
                            public void sendMessage(WampMessages.WampMessage message, IWampConnectionPromise<Void> promise) {
                                // Turns the message into a JsonArray with the shared Gson, renders
                                // it as a string and sends it as one text frame. The promise is
                                // fulfilled once send returns, not when the peer receives the
                                // frame. Any exception during serialization or sending rejects the
                                // promise instead.
                                try {
                                    Gson gson = GsonHelper.getGson();
                                    JsonArray msgArr = message.toObjectArray(gson);
                                    String jsonStr = gson.toJson(msgArr);

                                    webSocket.send(jsonStr);
                                    promise.fulfill((Void) null);
                                }
                                catch (Exception e) {
                                    promise.reject(e);
                                }
                            }

                            @Override
                            public void close(boolean waitForAllMessagesToBeSent, IWampConnectionPromise<Void> promise) {
                                // waitForAllMessagesToBeSent is not consulted; the socket is
                                // closed at once and the promise is fulfilled straight away.
                                webSocket.close();
                                promise.fulfill((Void) null);
                            }
                        };
                        // The callbacks are installed before this point, so frames that arrive
                        // after the connection is handed over are already routed to
                        // connectionListener.
                        connectListener.connectSucceeded(connection);
                    }
                });
                // Returned while the connect attempt may still be running, so the caller can abort
                // it.
                return new IPendingWampConnection() {
                    @Override
                    public void cancelConnect() {
                        // Passes false, so cancellation is requested without interrupting a
                        // running thread.
                        connectionFuture.cancel(false);
                    }
                };
            }
        };
    }

}
