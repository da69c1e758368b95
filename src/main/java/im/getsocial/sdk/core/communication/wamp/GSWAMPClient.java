/*
 * Keeps one shared WAMP session per process and runs calls, publishes, topic subscriptions and a
 * per-user registered procedure over it. Each public operation wraps its work in a connection
 * listener and hands it to connect. If the state is already CONNECTED, connect runs that work at
 * once. Otherwise the work is queued until the status observer sees the transport up and the
 * "auth" call succeed; a failure, a timeout or a backgrounded app empties the queue with an error
 * instead. The status observer, the pause/resume observer, both timers and the internet listener
 * all read and write currentState, and disconnect resets it and drops the client. Later state
 * changes are pushed to whoever subscribed through getConnectionState.
 */
package im.getsocial.sdk.core.communication.wamp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import im.getsocial.airjawampa.ApplicationError;
import im.getsocial.airjawampa.CallFlags;
import im.getsocial.airjawampa.PubSubData;
import im.getsocial.airjawampa.PublishFlags;
import im.getsocial.airjawampa.Reply;
import im.getsocial.airjawampa.Request;
import im.getsocial.airjawampa.WampClient;
import im.getsocial.airjawampa.WampClientBuilder;
import im.getsocial.airx.Observable;
import im.getsocial.airx.Observer;
import im.getsocial.airx.Subscriber;
import im.getsocial.airx.Subscription;
import im.getsocial.airx.functions.Action1;
import im.getsocial.rx.android.schedulers.AndroidSchedulers;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.GetSocialBuildConfig;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Internet;
import im.getsocial.sdk.core.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GSWAMPClient {

  /**
   * Creates the instance lazily with double-checked locking, so the constructor, and with it the
   * internet listener registration, runs once.
   */
  public static GSWAMPClient getInstance() {
    if (singleton == null) {
      synchronized (GSWAMPClient.class) {
        if (singleton == null) {
          singleton = new GSWAMPClient();
        }
      }
    }
    return singleton;
  }

  private GSWAMPClient() {
    // Reconnects when connectivity returns, but only once the SDK reports itself initialized;
    // connect(null) does nothing while CONNECTED or CONNECTING, so repeated network events cause
    // no duplicate attempts.
    onInternetIsConnectedChangedListener = new Internet.OnInternetIsConnectedChangedListener() {
      @Override
      public void onInternetIsConnectedChanged(boolean internetConnected) {
        if (GetSocial.getInstance().isInitialized() && internetConnected) {
          connect(null);
        }
      }
    };

    Internet.addOnIsConnectedChangedListener(onInternetIsConnectedChangedListener);
  }

  private static final String TAG = "GSWAMPClient";
  /**
   * Delay before a paused app's session is closed; the connect timeout is a separate fixed 60
   * seconds.
   */
  private static final long TIMEOUT_SECONDS = 10;

  private static final String sharedSecret = GetSocial.SHARED_SECRET;
  /**
   * One background thread runs both the connect timeout and the background-disconnect timer, so
   * their tasks run on that thread rather than on the caller's or the main thread.
   */
  private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
  private static GSWAMPClient singleton;

  public enum ConnectionState {
    CONNECTED, DISCONNECTED, CONNECTING
  }

  private WampClient wampClient;
  /**
   * This class's own view of the session: it is updated from library status events, the auth
   * result and disconnect, and it reports CONNECTED only after auth has succeeded.
   */
  private ConnectionState currentState = ConnectionState.DISCONNECTED;
  /**
   * Weak references so registering does not keep a listener alive; the list is created on first
   * add, and cleared references are pruned whenever callbacks are fired.
   */
  private List<WeakReference<WAMPResultListener>> rpcRequestListeners;
  /**
   * Topic to its live server subscription; presence of a key is what isSubscribedToTopic reports.
   */
  private Map<String, Subscription> subscriptions = new HashMap<>();
  /**
   * Topic to the listeners that receive its events; subscribe leaves exactly one per topic.
   */
  private Map<String, List<WeakReference<WAMPResultListener>>> subscribers = new HashMap<>();
  /**
   * Listeners waiting on the current connect attempt; each gets one outcome, then the list is
   * emptied. Access is guarded by synchronizing on the list itself.
   */
  private List<WAMPConnectionListener> connectionListeners = new ArrayList<>();
  /**
   * Registered procedure name to its registration subscription; cleared together with
   * subscriptions on disconnect.
   */
  private Map<String, Subscription> procedures = new HashMap<>();
  /**
   * Pending 60-second connect timeout, cancelled when auth succeeds.
   */
  private ScheduledFuture disconnectFuture;

  private EventObserver lifeCycleEventObserver;

  private final Internet.OnInternetIsConnectedChangedListener onInternetIsConnectedChangedListener;

  //Disconnects if the app stays in background for 10 seconds.
  private ScheduledFuture disconnectApplicationBackgroundedFuture;

  private Subscriber<? super Request> chatMessageSubscriber;

  /**
   * Subscribers of getConnectionState, created on first subscribe; unsubscribed entries are
   * removed on the next emit.
   */
  private List<Subscriber<? super ConnectionState>> connectionStateSubscribers;

  /**
   * Builds a fresh client for each connect attempt; a build failure throws, and connect catches it
   * and reports it to the waiting listeners.
   */
  private WampClient initWampClient() throws ApplicationError {
    AndroidAsyncWampConnector connectorProvider = new AndroidAsyncWampConnector();

    WampClientBuilder builder = new WampClientBuilder();
    builder.withConnectorProvider(connectorProvider)
           .withUri(GetSocial.WAMP_BASE_URL)
           .withRealm("getsocial");

    return builder.build();
  }

  /**
   * Turns library state events into currentState changes and completes the connect sequence by
   * authenticating.
   */
  private void listenStatusChanges(final WampClient wampClient) {
    wampClient
      .statusChanged()
      .subscribe(new Observer<WampClient.State>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
          currentState = ConnectionState.DISCONNECTED;
        }

        @Override
        public void onNext(WampClient.State state) {
          if (wampClient != GSWAMPClient.this.wampClient) {
            return; // a client that was replaced: its states are not ours
          }
          if (state instanceof WampClient.ConnectedState) {

            // A repeated ConnectedState after auth has already succeeded is ignored, so auth and
            // procedure registration are not done twice.
            if (currentState == ConnectionState.CONNECTED) {
              return;
            }

            //Finishing connecting sequence by trying to authenticate
            authenticateWamp(new WAMPResultListener(true) {
              @Override
              public void onSuccess(JsonObject result) {
                // Cancels the timeout first so it cannot close the new session, then sets
                // CONNECTED before flushing listeners, so a listener that calls connect again is
                // answered at once instead of being queued.
                cancelDisconnectFuture();
                currentState = ConnectionState.CONNECTED;
                emitCurrentState(currentState);
                registerRPCwithWampServer(wampClient);
                callConnectionListenersOnSuccess();
              }

              @Override
              public void onFailure(String message) {
                // A failed auth fails every queued listener and then closes the client, leaving
                // the state DISCONNECTED.
                callConnectionListenersOnFailure(message);
                disconnect();
              }
            });
          } else if (state instanceof WampClient.DisconnectedState) {
            // Checked before the early return below, so a drop during an attempt fails the queued
            // listeners even when no state event is emitted.
            if (currentState == ConnectionState.CONNECTING) {
              callConnectionListenersOnFailure("Filed to connect");
            }

            // After disconnect() has already set DISCONNECTED, the transport's own disconnect
            // event emits nothing new.
            if (currentState == ConnectionState.DISCONNECTED) {
              return;
            }

            currentState = ConnectionState.DISCONNECTED;
            Log.d(TAG, "GSWampClient Disonnected");
            emitCurrentState(currentState);
          } else if (state instanceof WampClient.ConnectingState) {
            if (currentState == ConnectionState.CONNECTING) {
              return;
            }

            currentState = ConnectionState.CONNECTING;
            Log.d(TAG, "GSWampClient Connecting");
            emitCurrentState(currentState);
          }
        }
      });
  }

  /**
   * Only the first call creates and registers the pause/resume observer, so the wampClient it
   * captures is the client passed on that first call.
   */
  private void listenLifeCycleChanges(final WampClient wampClient) {

    if (lifeCycleEventObserver == null) {

      lifeCycleEventObserver = new EventObserver(false) {
        @Override
        public void onReceive(Event.Type eventType, Object eventData) {
          switch (eventType) {
            case ACTIVITY_ON_RESUME:
              // Resuming cancels a pending background disconnect; if the session is neither up nor
              // coming up, it is reset and a fresh attempt is started.
              cancelDisconnectApplicationBackgroundedFuture();
              if (currentState == ConnectionState.CONNECTED || currentState == ConnectionState.CONNECTING) {
                return;
              } else {
                cancelDisconnectFuture();
                disconnect();
                connect(null);
              }
              break;
            case ACTIVITY_ON_PAUSE:
              cancelDisconnectApplicationBackgroundedFuture();
              // Each pause replaces any pending timer, so only the latest pause counts;
              // TIMEOUT_SECONDS (10) later the session is closed unless a resume cancelled it.
              disconnectApplicationBackgroundedFuture = scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                  Log.d(TAG, "GSWampClient Disconnecting due to app being in background");
                  cancelDisconnectApplicationBackgroundedFuture();
                  cancelDisconnectFuture();
                  // Queued connection listeners are failed here only when the state was CONNECTED
                  // at that moment.
                  if (currentState == ConnectionState.CONNECTED) {
                    callConnectionListenersOnFailure("GSWampClient Disconnecting due to app being in background");
                  }
                  if (wampClient != null) {
                    disconnect();
                  }
                }
              }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
              break;
            default:
              break;
          }
        }
      };

      Bus.getInstance().addObserverFor(new Event.Type[] {
          Event.Type.ACTIVITY_ON_PAUSE,
          Event.Type.ACTIVITY_ON_RESUME
      }, lifeCycleEventObserver);
    }
  }


  /**
   * Forgets subscriptions and registrations without unsubscribing them; disconnect calls this
   * after closing the client.
   */
  private void clearSubscriptions() {
    subscriptions.clear();
    procedures.clear();
  }

  /**
   * Sends the "auth" call with the client type, the user's guid when the session has one, a signed
   * secret and client attributes. The reply's content is ignored and onSuccess receives null. An
   * exception thrown while issuing the call is reported at once on the calling thread, even for
   * main-thread listeners.
   */
  private void authenticateWamp(final WAMPResultListener generalObserver) {
    JsonObject authObj = new JsonObject();
    authObj.addProperty("_type", "client");
    if (Session.getInstance().has(Session.Entity.Type.USER)) {
      authObj.addProperty("_guid", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
    }
    authObj.addProperty("_secret", generateAuthSecret(GetSocial.getInstance().getAppId()));

    JsonObject attribs = new JsonObject();
    authObj.add("_attribs", attribs);
    attribs.addProperty("CLIENT", "Android " + GetSocial.VERSION);
    // User language first, then device language, joined by a pipe.
    attribs.addProperty("LANGUAGES", Localisation.getUserLanguageCode() + "|" + Localisation.getDeviceLanguageCode());
    attribs.addProperty("API_VERSION", GetSocialBuildConfig.API_VERSION);
    attribs.addProperty("V-CHAT", GetSocialBuildConfig.CHAT_VERSION);

    try {

      wampClient
        .call("auth", EnumSet.of(CallFlags.DiscloseMe), null, authObj)
        .subscribe(new Action1<Reply>() {
          @Override
          public void call(Reply reply) {
            if (generalObserver.isListenOnMainThread()) {
              runOnMain(new Runnable() {
                @Override
                public void run() {
                  generalObserver.onSuccess(null);
                }
              });
            } else {
              generalObserver.onSuccess(null);
            }
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(final Throwable throwable) {
            if (generalObserver.isListenOnMainThread()) {
              runOnMain(new Runnable() {
                @Override
                public void run() {
                  generalObserver.onFailure(throwable.getMessage());
                }
              });
            } else {
              generalObserver.onFailure(throwable.getMessage());
            }
          }
        });
    } catch (Exception e) {
      generalObserver.onFailure("Could not authenticateWamp: " + e);
    }
  }

  /**
   * Cancels with interruption and clears the field, so calling it again does nothing.
   */
  private void cancelDisconnectFuture() {
    if (disconnectFuture != null) {
      disconnectFuture.cancel(true);
      disconnectFuture = null;
    }
  }

  /**
   * Same pattern as cancelDisconnectFuture, for the background timer.
   */
  private void cancelDisconnectApplicationBackgroundedFuture() {
    if (disconnectApplicationBackgroundedFuture != null) {
      disconnectApplicationBackgroundedFuture.cancel(true);
      disconnectApplicationBackgroundedFuture = null;
    }
  }

  /**
   * Returns "axis:appId:userSecret", where axis is the SHA-1 of "appId:userSecret:sharedSecret". A
   * user's stored secret is used when the session has a user. Otherwise a one-off secret is built
   * as "<unix seconds>-<uuid>": for example, seconds 1000 and uuid "a-b" give "1000-azb".
   */
  private String generateAuthSecret(String appId) {
    String userSecret;

    if (Session.getInstance().get(Session.Entity.Type.USER) != null) {
      userSecret = Session.getInstance().get(Session.Entity.Type.USER).getSecret();
    } else {
      // Replacing the uuid's dashes with 'z' leaves the dash added on the next line as the only
      // one, which getUserSecretFromAuthSecret uses to recognise a generated secret.
      userSecret = UUID.randomUUID().toString().replace('-', 'z');
      userSecret = String.format("%s-%s", Long.toString(new Date().getTime() / 1000), userSecret);
    }

    String axisSecret = Utilities.sha1(String.format("%s:%s:%s", appId, userSecret, sharedSecret));
    return String.format("%s:%s:%s", axisSecret, appId, userSecret);
  }

  /**
   * Splits authSecret and returns userSecret if he has one
   */
  final String getUserSecretFromAuthSecret(String authSecret) {
    // Reads generateAuthSecret's layout back: three colon-separated parts, the third being the
    // user secret. A part containing a dash is hashed with its dashes removed; for example,
    // "1000-azb" gives sha1("1000azb"). A part without a dash is returned as is, and any other
    // part count gives null.
    String[] parts = authSecret.split(":");

    if (parts.length == 3) {
      if (parts[2].contains("-")) {
        return Utilities.sha1(parts[2].replace("-", ""));
      } else {
        return parts[2];
      }
    } else {
      return null;
    }
  }

  public void connect(final WAMPConnectionListener listener) {

    // Already connected: the listener is answered at once, posted to the main thread if it asks
    // for that, and never queued.
    if (currentState == ConnectionState.CONNECTED) {
      if (listener != null) {
        if (listener.isListenOnMainThread()) {
          runOnMain(new Runnable() {
            @Override
            public void run() {
              listener.onSuccess();
            }
          });
        } else {
          listener.onSuccess();
        }
      }
      return;
    }

    if (currentState != ConnectionState.DISCONNECTED && currentState != ConnectionState.CONNECTING) {
      return;
    }

    // Queued both when starting an attempt and while one is running, so a second caller during
    // CONNECTING waits for the same result.
    if (listener != null) {
      synchronized (connectionListeners) {
        connectionListeners.add(listener);
      }
    }

    if (currentState == ConnectionState.DISCONNECTED) {

      try {
        // Closes any leftover client and clears bookkeeping first, so the new client starts with
        // empty maps and its events are not mixed with the old one's.
        disconnect();

        wampClient = initWampClient();
        // The status observer is attached before open(), so the new client's first state changes
        // reach it.
        listenStatusChanges(wampClient);
        listenLifeCycleChanges(wampClient);
        wampClient.open();
        cancelDisconnectFuture();
        // If auth has not succeeded within 60 seconds, the client is closed and every queued
        // listener is failed with a timeout message.
        disconnectFuture = scheduledExecutorService.schedule(new Runnable() {
          @Override
          public void run() {
            cancelDisconnectFuture();
            if (currentState != ConnectionState.CONNECTED) {
              if (wampClient != null) {
                disconnect();
              }
              callConnectionListenersOnFailure("Connection timeout");
            }
          }
        }, 60, TimeUnit.SECONDS);
      } catch (Exception e) {
        // A creation or open failure leaves the state DISCONNECTED, as set by disconnect above,
        // and fails all queued listeners, including this caller's.
        e.printStackTrace();
        Log.e(TAG, "Cannot create wamp client");
        callConnectionListenersOnFailure("Cannot create wamp client: " + e);
      }
    }
  }

  /**
   * Adding the same listener twice stores two references; removal drops every matching one.
   */
  public void addWampRPCRequestListener(WAMPResultListener resultListener) {
    if (rpcRequestListeners == null) {
      rpcRequestListeners = new ArrayList<>();
    }
    rpcRequestListeners.add(new WeakReference<>(resultListener));
  }

  public void removeWampRPCRequestListener(WAMPResultListener resultListener) {
    if (rpcRequestListeners == null) {
      return;
    }
    for (Iterator<WeakReference<WAMPResultListener>> iterator = rpcRequestListeners.iterator(); iterator.hasNext(); ) {
      WeakReference<WAMPResultListener> listener = iterator.next();
      if (listener.get() != null && listener.get() == resultListener) {
        iterator.remove();
      }
    }
  }

  /**
   * Loops over a copy so cleared references can be removed from the real list during the loop.
   * Main-thread listeners are posted; the others are called on the current thread.
   */
  private void callWampResultListenersOnSuccess(final JsonObject result, List<WeakReference<WAMPResultListener>> listeners) {
    if (listeners == null) {
      return;
    }
    List<WeakReference<WAMPResultListener>> iterListeners = new ArrayList<>(listeners);
    for (WeakReference<WAMPResultListener> resultListener : iterListeners) {
      final WAMPResultListener listener = resultListener.get();
      if (listener == null) {
        listeners.remove(resultListener);
      } else {
        if (listener.isListenOnMainThread()) {
          runOnMain(new Runnable() {
            @Override
            public void run() {
              listener.onSuccess(result);
            }
          });
        } else {
          listener.onSuccess(result);
        }
      }
    }
  }

  /**
   * Same delivery and pruning as the success variant, passing the error message instead.
   */
  private void callWampResultListenersOnFailure(final String errorMessage, List<WeakReference<WAMPResultListener>> listeners) {
    if (listeners == null) {
      return;
    }
    List<WeakReference<WAMPResultListener>> iterListeners = new ArrayList<>(listeners);
    for (WeakReference<WAMPResultListener> resultListener : iterListeners) {
      final WAMPResultListener listener = resultListener.get();
      if (listener == null) {
        listeners.remove(resultListener);
      } else {
        if (listener.isListenOnMainThread()) {
          runOnMain(new Runnable() {
            @Override
            public void run() {
              listener.onFailure(errorMessage);
            }
          });
        } else {
          listener.onFailure(errorMessage);
        }
      }
    }
  }

  /**
   * Takes a snapshot and clears the list under the lock, then calls the listeners outside it. A
   * callback can therefore call connect and queue a new listener without touching the list being
   * iterated, and each queued listener gets exactly one outcome.
   */
  private void callConnectionListenersOnSuccess() {
    List<WAMPConnectionListener> temporaryList;
    synchronized (connectionListeners) {
      temporaryList = new ArrayList<>(connectionListeners);
      connectionListeners.clear();
    }
    for (final WAMPConnectionListener listener : temporaryList) {
      if (listener.isListenOnMainThread()) {
        runOnMain(new Runnable() {
          @Override
          public void run() {
            listener.onSuccess();
          }
        });
      } else {
        listener.onSuccess();
      }
    }
  }

  private void callConnectionListenersOnFailure(final String errorMessage) {
    List<WAMPConnectionListener> temporaryList;
    synchronized (connectionListeners) {
      temporaryList = new ArrayList<>(connectionListeners);
      connectionListeners.clear();
    }
    for (final WAMPConnectionListener listener : temporaryList) {
      if (listener.isListenOnMainThread()) {
        runOnMain(new Runnable() {
          @Override
          public void run() {
            listener.onFailure(errorMessage);
          }
        });
      } else {
        listener.onFailure(errorMessage);
      }
    }
  }

  /**
   * Handler.post always queues the runnable, so it runs later even when the caller is already on
   * the main thread.
   */
  final void runOnMain(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }


  public boolean isConnected() {
    if (currentState == ConnectionState.CONNECTED) {
      return true;
    }
    return false;
  }

  /**
   * The close is started without waiting for it. Clearing wampClient makes the status observer
   * ignore the old client's later events, because of its identity check. The state is set
   * directly, without notifying state subscribers or queued connection listeners.
   */
  public void disconnect() {

    if (wampClient != null) {
      wampClient.close().subscribe();
    }

    clearSubscriptions();

    wampClient = null;

    currentState = ConnectionState.DISCONNECTED;
  }

  public boolean isSubscribedToTopic(String topic) {
    if (TextUtils.isEmpty(topic) || !subscriptions.containsKey(topic)) {
      return false;
    }
    return true;
  }

  /**
   * Runs the call once a connection exists and passes the reply's keyword arguments to onSuccess;
   * with the main-thread flag, results are moved there with observeOn. listener is dereferenced
   * before anything else, so it must not be null.
   */
  public void callRPC(final String procedure, final JsonObject argumentsKw, final WAMPResultListener listener) {
    try {
      WAMPConnectionListener connectionListener = new WAMPConnectionListener(listener.isListenOnMainThread()) {
        @Override
        public void onSuccess() {
          // Copied to a local because disconnect may set the field to null between the connect
          // success and this call.
          WampClient client = wampClient;
          if (null == client) {
            if (listener != null) {
              listener.onFailure("Wamp Disconnnected while connecting");
            }
            return;
          }

          Observable<Reply> observable = client.call(procedure, EnumSet.of(CallFlags.DiscloseMe), null, argumentsKw);

          if (listener.isListenOnMainThread()) {
            observable = observable.observeOn(AndroidSchedulers.mainThread());
          }

          observable
            .subscribe(new Observer<Reply>() {
                  @Override
                  public void onCompleted() {
                  }

                  @Override
                  public void onError(Throwable e) {
                    listener.onFailure(e.getMessage());
                  }

                  @Override
                  public void onNext(Reply reply) {
                    JsonObject result = reply.keywordArguments();
                    listener.onSuccess(result);
                  }
                }
            );
        }

        @Override
        public void onFailure(String errorMessage) {
          listener.onFailure(errorMessage);
        }
      };
      connect(connectionListener);
    } catch (Exception e) {
      // Exceptions thrown while building the listener or connecting are reported on the calling
      // thread.
      listener.onFailure("Could not execute: " + e);
    }
  }

  /**
   * When excludeMe is true, no flags are passed; when false, DontExcludeMe is set so the publisher
   * also receives its own event. The publication id is discarded and onSuccess receives null.
   */
  public void publish(final String topic, final JsonObject argumentsKw, final boolean excludeMe, final WAMPResultListener listener) {
    WAMPConnectionListener connectionListener = new WAMPConnectionListener(listener.isListenOnMainThread()) {
      @Override
      public void onSuccess() {
        Observable<Long> observable;
        if (excludeMe) {
          observable = wampClient.publish(topic, null, null, argumentsKw);
        } else {
          observable = wampClient.publish(topic, EnumSet.of(PublishFlags.DontExcludeMe), null, argumentsKw);
        }
        if (listener.isListenOnMainThread()) {
          observable = observable.observeOn(AndroidSchedulers.mainThread());
        }
        observable.subscribe(new Observer<Long>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
            listener.onFailure(e.getMessage());
          }

          @Override
          public void onNext(final Long aLong) {
            listener.onSuccess(null);
          }
        });
      }

      @Override
      public void onFailure(String errorMessage) {
        listener.onFailure(errorMessage);
      }
    };
    connect(connectionListener);
  }

  /**
   * Replaces any earlier subscription and listener for the topic with this one: unsubscribe
   * removes both map entries, then the reused list is cleared, refilled and stored again.
   */
  public void subscribe(final String topic, final WAMPResultListener listener) {
    List<WeakReference<WAMPResultListener>> listeners = subscribers.get(topic);
    if (listeners == null) {
      listeners = new ArrayList<>();
    }

    unsubscribe(topic);
    listeners.clear();
    listeners.add(new WeakReference<>(listener));
    subscribers.put(topic, listeners);

    if (isSubscribedToTopic(topic)) {
      return;
    }

    WAMPConnectionListener connectionListener = new WAMPConnectionListener(listener.isListenOnMainThread()) {
      @Override
      public void onSuccess() {
        // Each event is delivered to whatever listeners subscribers holds for the topic at that
        // moment. An error notifies those listeners and forgets the subscription, so a later
        // subscribe creates a new one.
        Observable<PubSubData> topicEvents = wampClient.makeSubscription(topic);
        topicEvents.observeOn(AndroidSchedulers.mainThread());
        Subscription s = topicEvents.subscribe(
          new Observer<PubSubData>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(final Throwable e) {
                callWampResultListenersOnFailure(e.getMessage(), subscribers.get(topic));
                subscriptions.remove(topic);
              }

              @Override
              public void onNext(final PubSubData data) {
                callWampResultListenersOnSuccess(data.keywordArguments(), subscribers.get(topic));
              }
            }
        );
        subscriptions.put(topic, s);
      }

      @Override
      public void onFailure(final String errorMessage) {
        if (listener.isListenOnMainThread()) {
          runOnMain(new Runnable() {
            @Override
            public void run() {
              listener.onFailure(errorMessage);
            }
          });
        } else {
          listener.onFailure(errorMessage);
        }
      }
    };
    connect(connectionListener);
  }

  /**
   * Cancels the server subscription if there is one and drops every listener for the topic; a
   * topic never subscribed is left as it was.
   */
  public void unsubscribe(String topic) {
    Subscription subscription = subscriptions.get(topic);
    if (subscription != null) {
      subscription.unsubscribe();
      subscriptions.remove(topic);
    }
    subscribers.remove(topic);
  }

  /**
   * Registers a procedure named from the user's guid, so guid "abc" gives "pri/subscriber/abc".
   * Each incoming request's keyword arguments go to rpcRequestListeners. A registration error
   * notifies them and forgets the procedure.
   */
  private void registerRPCwithWampServer(final WampClient wampClient) {
    if (!Session.getInstance().has(Session.Entity.Type.USER)) {
      return; // no user: no procedure of the user's to serve
    }

    final String procedure = String.format("pri/subscriber/%s", Session.getInstance().get(Session.Entity.Type.USER).getGuid());

    Subscription subscription = wampClient.registerProcedure(procedure)
                                          .subscribe(new Action1<Request>() {
                                            @Override
                                            public void call(Request request) {
                                              callWampResultListenersOnSuccess(request.keywordArguments(), rpcRequestListeners);
                                            }
                                          }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                              callWampResultListenersOnFailure(throwable.getMessage(), rpcRequestListeners);
                                              procedures.remove(procedure);
                                            }
                                          });

    procedures.put(procedure, subscription);
  }

  /**
   * Pushes the state to live subscribers on the calling thread, removing those that have
   * unsubscribed.
   */
  private void emitCurrentState(ConnectionState state) {

    if (connectionStateSubscribers == null) {
      return;
    }

    for (Iterator<Subscriber<? super ConnectionState>> iterator = connectionStateSubscribers.iterator(); iterator.hasNext(); ) {
      Subscriber<? super ConnectionState> connectionStateSubscriber = iterator.next();
      if (!connectionStateSubscriber.isUnsubscribed()) {
        connectionStateSubscriber.onNext(state);
      } else {
        iterator.remove();
      }

    }
  }

  /**
   * Each subscription only adds the subscriber to the list; the current state is not replayed, so
   * only later changes are received.
   */
  public Observable<ConnectionState> getConnectionState() {
    return Observable.create(new Observable.OnSubscribe<ConnectionState>() {
      @Override
      public void call(Subscriber<? super ConnectionState> subscriber) {
        if (connectionStateSubscribers == null) {
          connectionStateSubscribers = new ArrayList<>();
        }
        connectionStateSubscribers.add(subscriber);
      }
    });
  }
}
