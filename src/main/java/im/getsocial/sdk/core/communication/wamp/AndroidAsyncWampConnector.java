package im.getsocial.sdk.core.communication.wamp;

import a.a.B;
import a.a.D;
import a.a.L;
import a.a.a.c;
import a.a.c.U;
import a.a.c.j;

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
        return Executors.newScheduledThreadPool(1);
    }

    @Override
    public IWampConnector createConnector (final URI uri, final IWampClientConnectionConfig config, final List<WampSerialization> supportedSerializations) {
        return new IWampConnector() {
            @Override
            public IPendingWampConnection connect(ScheduledExecutorService scheduler, final IPendingWampConnectionListener connectListener, final IWampConnectionListener connectionListener) {
                a.a.c.a_2 client = a.a.c.a_2.a();
                // The websocket client expects http(s) schemes instead of ws(s)
                final a.a.b.c connectionFuture = client.a(new j(uri.toString().replace("ws://", "http://").replace("wss://","https://")),
                        WampSerialization.Json.toString(), new a.a.c.a_2.b() {
                    @Override
                    public void onCompleted(Exception ex, final U webSocket) {
                        if(ex != null) {
                            Log.e(TAG, ex.getMessage(), new Object[]{});
                            connectListener.connectFailed(ex);
                            return;
                        }
                        //noinspection all
                        webSocket.a(new a.a.a.a_2() {
                            @Override
                            public void onCompleted(Exception ex) {
                                connectionListener.transportClosed();
                            }
                        });
                        //noinspection all
                        webSocket.a(new L.a_2() {
                            @Override
                            public void onStringAvailable(String s) {
                                try {
                                    // Parse text message into message array
                                    JsonArray msgArr = GsonHelper.parse(s).getAsJsonArray();
                                    WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(msgArr);
                                    connectionListener.messageReceived(msg);
                                }
                                catch (JsonParseException ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage(), new Object[]{});
                                } catch (WampError ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage(), new Object[]{});
                                } catch (ParsingException e) {
                                    connectionListener.transportError(e);
                                    Log.e(TAG, e.getMessage(), new Object[]{});
                                }
                            }
                        });
                        //noinspection all
                        webSocket.a(new c() {
                            @Override
                            public void onDataAvailable(D emitter, B byteBufferList) {
                                byte[] arr = byteBufferList.a();
                                String data = new String(arr);
                                try {
                                    // Parse text message into message array
                                    JsonArray msgArr = GsonHelper.parse(data).getAsJsonArray();
                                    WampMessages.WampMessage msg = WampMessages.WampMessage.fromObjectArray(msgArr);
                                    connectionListener.messageReceived(msg);
                                } catch (JsonParseException ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage(), new Object[]{});
                                } catch (WampError ex) {
                                    connectionListener.transportError(ex);
                                    Log.e(TAG, ex.getMessage(), new Object[]{});
                                } catch (ParsingException e) {
                                    connectionListener.transportError(e);
                                    Log.e(TAG, e.getMessage(), new Object[]{});
                                }
                                // Release the buffer back to the library
                                byteBufferList.g();
                            }
                        });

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
                                try {
                                    Gson gson = GsonHelper.getGson();
                                    JsonArray msgArr = message.toObjectArray(gson);
                                    String jsonStr = gson.toJson(msgArr);

                                    webSocket.a(jsonStr);
                                    promise.fulfill((Void) null);
                                }
                                catch (Exception e) {
                                    promise.reject(e);
                                }
                            }

                            @Override
                            public void close(boolean waitForAllMessagesToBeSent, IWampConnectionPromise<Void> promise) {
                                webSocket.d();
                                promise.fulfill((Void) null);
                            }
                        };
                        connectListener.connectSucceeded(connection);
                    }
                });
                return new IPendingWampConnection() {
                    @Override
                    public void cancelConnect() {
                        connectionFuture.cancel(false);
                    }
                };
            }
        };
    }

}
