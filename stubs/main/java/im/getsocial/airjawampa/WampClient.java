// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.airjawampa.WampMessages.AbortMessage;
import im.getsocial.airjawampa.WampMessages.CallMessage;
import im.getsocial.airjawampa.WampMessages.ErrorMessage;
import im.getsocial.airjawampa.WampMessages.EventMessage;
import im.getsocial.airjawampa.WampMessages.GoodbyeMessage;
import im.getsocial.airjawampa.WampMessages.HelloMessage;
import im.getsocial.airjawampa.WampMessages.InvocationMessage;
import im.getsocial.airjawampa.WampMessages.PublishMessage;
import im.getsocial.airjawampa.WampMessages.PublishedMessage;
import im.getsocial.airjawampa.WampMessages.RegisterMessage;
import im.getsocial.airjawampa.WampMessages.RegisteredMessage;
import im.getsocial.airjawampa.WampMessages.ResultMessage;
import im.getsocial.airjawampa.WampMessages.SubscribeMessage;
import im.getsocial.airjawampa.WampMessages.SubscribedMessage;
import im.getsocial.airjawampa.WampMessages.UnsubscribeMessage;
import im.getsocial.airjawampa.WampMessages.WampMessage;
import im.getsocial.airjawampa.WampMessages.WelcomeMessage;
import im.getsocial.airjawampa.connection.IPendingWampConnection;
import im.getsocial.airjawampa.connection.IPendingWampConnectionListener;
import im.getsocial.airjawampa.connection.IWampClientConnectionConfig;
import im.getsocial.airjawampa.connection.IWampConnection;
import im.getsocial.airjawampa.connection.IWampConnectionListener;
import im.getsocial.airjawampa.connection.IWampConnectionPromise;
import im.getsocial.airjawampa.connection.IWampConnector;
import im.getsocial.airjawampa.connection.IWampConnectorProvider;
import im.getsocial.airx.Observable;
import im.getsocial.airx.Subscriber;
import im.getsocial.airx.Subscription;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A WAMP v2 client (roles caller, callee, publisher, subscriber) over one transport from an
 * {@link IWampConnectorProvider}. It connects once ({@link #open()}), does not reconnect, and is finished after
 * {@link #close()}.
 * <p>
 * Threading: all state lives on the single-threaded scheduler from {@link IWampConnectorProvider#createScheduler()},
 * and every notification of the Observables returned here is delivered on that thread. The client shuts that
 * scheduler down when it is closed.
 * <p>
 * The Observables are cold: the request (CALL, PUBLISH, SUBSCRIBE, REGISTER) is sent when one subscribes, once per
 * subscriber. A request made while no session is established fails with
 * {@link ApplicationError#NOT_CONNECTED}. When the session ends without {@link #close()}, pending requests,
 * subscriptions and registrations fail with the reason; on {@link #close()} pending requests fail with
 * {@link ApplicationError#SYSTEM_SHUTDOWN} and subscriptions and registrations complete.
 */
public class WampClient {

    /** A state of the client, as emitted by {@link #statusChanged()}. */
    public abstract static class State {
    }

    /** A transport is being opened, or the session handshake (HELLO/WELCOME) is under way. */
    public static class ConnectingState extends State {
        @Override
        public String toString() {
            return "ConnectingState";
        }
    }

    /** A session is established (WELCOME received). */
    public static class ConnectedState extends State {
        private final long sessionId;

        ConnectedState(final long sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public String toString() {
            return "ConnectedState(session " + sessionId + ")";
        }
    }

    /** No session: not opened yet, closed, or the connection failed or was lost. */
    public static class DisconnectedState extends State {
        private final Throwable reason;

        DisconnectedState(final Throwable reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "DisconnectedState(" + (reason != null ? reason : "") + ")";
        }
    }

    private static final IWampConnectionPromise<Void> IGNORE = new IWampConnectionPromise<Void>() {
        @Override
        public void fulfill(final Void value) {
        }

        @Override
        public void reject(final Throwable error) {
        }
    };

    private final String realm;
    private final IWampConnector connector;
    private final ScheduledExecutorService scheduler;

    // Everything below is only used on the scheduler thread (state is also read when the scheduler is gone).
    private volatile State state = new DisconnectedState(null);
    private boolean opened;
    private boolean closed;
    /** Identifies the current transport; callbacks of older transports are ignored. */
    private Object attempt;
    private IPendingWampConnection pendingConnection;
    private IWampConnection connection;
    private boolean sessionEstablished;
    private long lastRequestId;

    private final List<Subscriber<? super State>> stateSubscribers = new ArrayList<>();
    private final Map<Long, Subscriber<? super Reply>> pendingCalls = new HashMap<>();
    private final Map<Long, Subscriber<? super Long>> pendingPublishes = new HashMap<>();
    private final Map<Long, Subscriber<? super PubSubData>> pendingSubscribes = new HashMap<>();
    private final Map<Long, List<Subscriber<? super PubSubData>>> subscriptions = new HashMap<>();
    private final Map<Long, Subscriber<? super Request>> pendingRegistrations = new HashMap<>();
    private final Map<Long, Subscriber<? super Request>> registrations = new HashMap<>();

    WampClient(final URI uri, final String realm, final IWampConnectorProvider connectorProvider) {
        this.realm = realm;
        this.scheduler = connectorProvider.createScheduler();
        this.connector = connectorProvider.createConnector(uri, new IWampClientConnectionConfig() {
        }, Collections.singletonList(WampSerialization.Json));
    }

    /**
     * @return the client's states: the current one first, then every change; completes once the client is closed
     */
    public Observable<State> statusChanged() {
        return Observable.create(new Observable.OnSubscribe<State>() {
            @Override
            public void call(final Subscriber<? super State> subscriber) {
                final boolean scheduled = schedule(new Runnable() {
                    @Override
                    public void run() {
                        subscriber.onNext(state);
                        if (closed) {
                            subscriber.onCompleted();
                        } else {
                            stateSubscribers.add(subscriber);
                        }
                    }
                });
                if (!scheduled) {
                    subscriber.onNext(state);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Starts connecting: ConnectingState, then ConnectedState once the router welcomed the session, or
     * DisconnectedState if that fails. Only the first call has an effect, and none after {@link #close()}.
     */
    public void open() {
        schedule(new Runnable() {
            @Override
            public void run() {
                if (opened || closed) {
                    return;
                }
                opened = true;
                connect();
            }
        });
    }

    /**
     * Closes the client for good: sends GOODBYE if a session is established and closes the transport. The closing
     * starts at once; the returned Observable completes once it is done.
     */
    public Observable<Void> close() {
        schedule(new Runnable() {
            @Override
            public void run() {
                performClose();
            }
        });
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                final boolean scheduled = schedule(new Runnable() {
                    @Override
                    public void run() {
                        subscriber.onCompleted();
                    }
                });
                if (!scheduled) {
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Calls a procedure (CALL); emits the RESULT as a Reply and completes, or fails with an
     * {@link ApplicationError} (the ERROR's URI, or a client-side reason).
     *
     * @param flags     may be null
     * @param arguments positional arguments, may be null
     * @param argumentsKw keyword arguments, may be null
     */
    public Observable<Reply> call(final String procedure, final EnumSet<CallFlags> flags, final JsonArray arguments,
                                  final JsonObject argumentsKw) {
        return Observable.create(new Observable.OnSubscribe<Reply>() {
            @Override
            public void call(final Subscriber<? super Reply> subscriber) {
                scheduleRequest(subscriber, new Runnable() {
                    @Override
                    public void run() {
                        final JsonObject options = new JsonObject();
                        if (flags != null && flags.contains(CallFlags.DiscloseMe)) {
                            options.addProperty("disclose_me", true);
                        }
                        final long requestId = nextRequestId();
                        pendingCalls.put(requestId, subscriber);
                        send(new CallMessage(requestId, options, procedure, arguments, argumentsKw));
                    }
                });
            }
        });
    }

    /**
     * Publishes an event (PUBLISH, asking for an acknowledgement); emits the publication id of the PUBLISHED reply
     * and completes, or fails with an {@link ApplicationError}.
     *
     * @param flags may be null (the publisher is then excluded from receiving the event)
     */
    public Observable<Long> publish(final String topic, final EnumSet<PublishFlags> flags, final JsonArray arguments,
                                    final JsonObject argumentsKw) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(final Subscriber<? super Long> subscriber) {
                scheduleRequest(subscriber, new Runnable() {
                    @Override
                    public void run() {
                        final JsonObject options = new JsonObject();
                        options.addProperty("acknowledge", true);
                        if (flags != null && flags.contains(PublishFlags.DontExcludeMe)) {
                            options.addProperty("exclude_me", false);
                        }
                        final long requestId = nextRequestId();
                        pendingPublishes.put(requestId, subscriber);
                        send(new PublishMessage(requestId, options, topic, arguments, argumentsKw));
                    }
                });
            }
        });
    }

    /**
     * Subscribes to a topic (SUBSCRIBE); emits one PubSubData per EVENT. Unsubscribing sends UNSUBSCRIBE (once no
     * other subscriber of this client shares the router subscription). A refused SUBSCRIBE fails with an
     * {@link ApplicationError}.
     */
    public Observable<PubSubData> makeSubscription(final String topic) {
        return Observable.create(new Observable.OnSubscribe<PubSubData>() {
            @Override
            public void call(final Subscriber<? super PubSubData> subscriber) {
                subscriber.add(new ClientSubscription() {
                    @Override
                    void release() {
                        removeSubscriber(subscriber);
                    }
                });
                scheduleRequest(subscriber, new Runnable() {
                    @Override
                    public void run() {
                        final long requestId = nextRequestId();
                        pendingSubscribes.put(requestId, subscriber);
                        send(new SubscribeMessage(requestId, new JsonObject(), topic));
                    }
                });
            }
        });
    }

    /**
     * Registers a procedure (REGISTER); emits one Request per INVOCATION. No reply (YIELD) is ever sent for an
     * invocation. Unsubscribing stops the delivery (no UNREGISTER is sent). A refused REGISTER fails with an
     * {@link ApplicationError}.
     */
    public Observable<Request> registerProcedure(final String procedure) {
        return Observable.create(new Observable.OnSubscribe<Request>() {
            @Override
            public void call(final Subscriber<? super Request> subscriber) {
                subscriber.add(new ClientSubscription() {
                    @Override
                    void release() {
                        registrations.values().remove(subscriber);
                    }
                });
                scheduleRequest(subscriber, new Runnable() {
                    @Override
                    public void run() {
                        final long requestId = nextRequestId();
                        pendingRegistrations.put(requestId, subscriber);
                        send(new RegisterMessage(requestId, new JsonObject(), procedure));
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------------------------------------------------------

    /** A subscription whose release runs on the client's scheduler. */
    private abstract class ClientSubscription implements Subscription {
        private volatile boolean unsubscribed;

        abstract void release();

        @Override
        public void unsubscribe() {
            if (unsubscribed) {
                return;
            }
            unsubscribed = true;
            schedule(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }
    }

    /**
     * Runs the task on the scheduler. An exception thrown by a callback is printed and does not stop the client.
     *
     * @return false if the scheduler is shut down (the client is closed)
     */
    private boolean schedule(final Runnable task) {
        try {
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (final RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        } catch (final RejectedExecutionException e) {
            // the client is closed
            return false;
        }
    }

    /** Runs a request on the scheduler if a session is established; fails the subscriber otherwise. */
    private void scheduleRequest(final Subscriber<?> subscriber, final Runnable request) {
        final boolean scheduled = schedule(new Runnable() {
            @Override
            public void run() {
                if (subscriber.isUnsubscribed()) {
                    return;
                }
                if (!sessionEstablished) {
                    subscriber.onError(new ApplicationError(ApplicationError.NOT_CONNECTED));
                    return;
                }
                request.run();
            }
        });
        if (!scheduled) {
            subscriber.onError(new ApplicationError(ApplicationError.NOT_CONNECTED));
        }
    }

    private long nextRequestId() {
        return ++lastRequestId;
    }

    private void setState(final State newState) {
        state = newState;
        for (final Subscriber<? super State> s : new ArrayList<>(stateSubscribers)) {
            if (s.isUnsubscribed()) {
                stateSubscribers.remove(s);
            } else {
                s.onNext(newState);
            }
        }
    }

    private void connect() {
        setState(new ConnectingState());
        final Object thisAttempt = new Object();
        attempt = thisAttempt;
        try {
            pendingConnection = connector.connect(scheduler, new IPendingWampConnectionListener() {
                @Override
                public void connectSucceeded(final IWampConnection newConnection) {
                    final boolean scheduled = schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (attempt != thisAttempt) {
                                newConnection.close(false, IGNORE);
                                return;
                            }
                            pendingConnection = null;
                            connection = newConnection;
                            final JsonObject roles = new JsonObject();
                            roles.add("caller", new JsonObject());
                            roles.add("callee", new JsonObject());
                            roles.add("publisher", new JsonObject());
                            roles.add("subscriber", new JsonObject());
                            final JsonObject details = new JsonObject();
                            details.add("roles", roles);
                            send(new HelloMessage(realm, details));
                        }
                    });
                    if (!scheduled) {
                        newConnection.close(false, IGNORE);
                    }
                }

                @Override
                public void connectFailed(final Throwable cause) {
                    schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (attempt == thisAttempt) {
                                pendingConnection = null;
                                sessionLost(cause != null ? cause : new ApplicationError(ApplicationError.TRANSPORT_CLOSED));
                            }
                        }
                    });
                }
            }, new IWampConnectionListener() {
                @Override
                public void transportClosed() {
                    schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (attempt == thisAttempt) {
                                connection = null;
                                sessionLost(new ApplicationError(ApplicationError.TRANSPORT_CLOSED));
                            }
                        }
                    });
                }

                @Override
                public void transportError(final Throwable cause) {
                    schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (attempt == thisAttempt) {
                                sessionLost(cause != null ? cause : new ApplicationError(ApplicationError.TRANSPORT_CLOSED));
                            }
                        }
                    });
                }

                @Override
                public void messageReceived(final WampMessage message) {
                    schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (attempt == thisAttempt) {
                                onMessage(message);
                            }
                        }
                    });
                }
            });
        } catch (final RuntimeException e) {
            sessionLost(e);
        }
    }

    private void send(final WampMessage message) {
        final IWampConnection c = connection;
        if (c == null) {
            return;
        }
        final Object thisAttempt = attempt;
        c.sendMessage(message, new IWampConnectionPromise<Void>() {
            @Override
            public void fulfill(final Void value) {
            }

            @Override
            public void reject(final Throwable error) {
                schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (attempt == thisAttempt) {
                            sessionLost(error);
                        }
                    }
                });
            }
        });
    }

    /** Closes the transport (or abandons the connection attempt) and forgets it. */
    private void dropTransport() {
        attempt = null;
        if (pendingConnection != null) {
            pendingConnection.cancelConnect();
            pendingConnection = null;
        }
        if (connection != null) {
            final IWampConnection c = connection;
            connection = null;
            c.close(true, IGNORE);
        }
    }

    private void onMessage(final WampMessage message) {
        if (!sessionEstablished) {
            if (message instanceof WelcomeMessage) {
                sessionEstablished = true;
                setState(new ConnectedState(((WelcomeMessage) message).sessionId));
            } else if (message instanceof AbortMessage) {
                final AbortMessage abort = (AbortMessage) message;
                sessionLost(new ApplicationError(abort.reason, abort.details));
            } else {
                sessionLost(new ApplicationError(ApplicationError.PROTOCOL_VIOLATION));
            }
            return;
        }
        if (message instanceof ResultMessage) {
            final ResultMessage result = (ResultMessage) message;
            final Subscriber<? super Reply> s = pendingCalls.remove(result.requestId);
            if (s != null) {
                s.onNext(new Reply(result.argumentsKw));
                s.onCompleted();
            }
        } else if (message instanceof EventMessage) {
            final EventMessage event = (EventMessage) message;
            final List<Subscriber<? super PubSubData>> list = subscriptions.get(event.subscriptionId);
            if (list != null) {
                for (final Subscriber<? super PubSubData> s : new ArrayList<>(list)) {
                    s.onNext(new PubSubData(event.argumentsKw));
                }
            }
        } else if (message instanceof InvocationMessage) {
            final InvocationMessage invocation = (InvocationMessage) message;
            final Subscriber<? super Request> s = registrations.get(invocation.registrationId);
            if (s != null) {
                s.onNext(new Request(invocation.argumentsKw));
            }
        } else if (message instanceof PublishedMessage) {
            final PublishedMessage published = (PublishedMessage) message;
            final Subscriber<? super Long> s = pendingPublishes.remove(published.requestId);
            if (s != null) {
                s.onNext(published.publicationId);
                s.onCompleted();
            }
        } else if (message instanceof SubscribedMessage) {
            final SubscribedMessage subscribed = (SubscribedMessage) message;
            final Subscriber<? super PubSubData> s = pendingSubscribes.remove(subscribed.requestId);
            if (s == null) {
                return;
            }
            List<Subscriber<? super PubSubData>> list = subscriptions.get(subscribed.subscriptionId);
            if (list == null) {
                list = new ArrayList<>();
                subscriptions.put(subscribed.subscriptionId, list);
            }
            list.add(s);
            if (s.isUnsubscribed()) {
                removeSubscriber(s);
            }
        } else if (message instanceof RegisteredMessage) {
            final RegisteredMessage registered = (RegisteredMessage) message;
            final Subscriber<? super Request> s = pendingRegistrations.remove(registered.requestId);
            if (s != null && !s.isUnsubscribed()) {
                registrations.put(registered.registrationId, s);
            }
        } else if (message instanceof ErrorMessage) {
            onError((ErrorMessage) message);
        } else if (message instanceof GoodbyeMessage) {
            send(new GoodbyeMessage(new JsonObject(), ApplicationError.GOODBYE_AND_OUT));
            final GoodbyeMessage goodbye = (GoodbyeMessage) message;
            sessionLost(new ApplicationError(goodbye.reason, goodbye.details));
        } else if (message instanceof WelcomeMessage || message instanceof AbortMessage) {
            sessionLost(new ApplicationError(ApplicationError.PROTOCOL_VIOLATION));
        }
        // UNSUBSCRIBED and messages a client never receives are ignored
    }

    private void onError(final ErrorMessage error) {
        final Subscriber<?> s;
        switch (error.requestType) {
            case CallMessage.ID:
                s = pendingCalls.remove(error.requestId);
                break;
            case PublishMessage.ID:
                s = pendingPublishes.remove(error.requestId);
                break;
            case SubscribeMessage.ID:
                s = pendingSubscribes.remove(error.requestId);
                break;
            case RegisterMessage.ID:
                s = pendingRegistrations.remove(error.requestId);
                break;
            default:
                s = null;
                break;
        }
        if (s != null) {
            s.onError(new ApplicationError(error.error, error.argumentsKw));
        }
    }

    private void removeSubscriber(final Subscriber<? super PubSubData> subscriber) {
        for (final Iterator<Map.Entry<Long, List<Subscriber<? super PubSubData>>>> it = subscriptions.entrySet().iterator();
             it.hasNext(); ) {
            final Map.Entry<Long, List<Subscriber<? super PubSubData>>> entry = it.next();
            if (entry.getValue().remove(subscriber) && entry.getValue().isEmpty()) {
                it.remove();
                if (sessionEstablished) {
                    send(new UnsubscribeMessage(nextRequestId(), entry.getKey()));
                }
            }
        }
    }

    /** The session or the connection attempt ended without {@link #close()}: everything pending fails. */
    private void sessionLost(final Throwable reason) {
        dropTransport();
        endSession(reason, false);
        setState(new DisconnectedState(reason));
    }

    private void performClose() {
        if (closed) {
            return;
        }
        closed = true;
        final boolean wasDisconnected = state instanceof DisconnectedState;
        if (sessionEstablished) {
            send(new GoodbyeMessage(new JsonObject(), ApplicationError.SYSTEM_SHUTDOWN));
        }
        dropTransport();
        endSession(new ApplicationError(ApplicationError.SYSTEM_SHUTDOWN), true);
        if (!wasDisconnected) {
            setState(new DisconnectedState(null));
        }
        for (final Subscriber<? super State> s : new ArrayList<>(stateSubscribers)) {
            s.onCompleted();
        }
        stateSubscribers.clear();
        scheduler.shutdown();
    }

    private void endSession(final Throwable error, final boolean byClient) {
        sessionEstablished = false;
        final List<Subscriber<?>> failing = new ArrayList<>();
        failing.addAll(pendingCalls.values());
        failing.addAll(pendingPublishes.values());
        failing.addAll(pendingSubscribes.values());
        failing.addAll(pendingRegistrations.values());
        final List<Subscriber<?>> ending = new ArrayList<>(registrations.values());
        for (final List<Subscriber<? super PubSubData>> list : subscriptions.values()) {
            ending.addAll(list);
        }
        pendingCalls.clear();
        pendingPublishes.clear();
        pendingSubscribes.clear();
        pendingRegistrations.clear();
        registrations.clear();
        subscriptions.clear();
        for (final Subscriber<?> s : failing) {
            s.onError(error);
        }
        for (final Subscriber<?> s : ending) {
            if (byClient) {
                s.onCompleted();
            } else {
                s.onError(error);
            }
        }
    }
}
