// Stand-in replacement for GetSocial's WAMP client library (a jawampa fork), written for this project.
package im.getsocial.airjawampa;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The WAMP v2 messages this client sends or receives, and their JSON array form
 * ({@code [code, field, ...]}).
 */
public final class WampMessages {

    private WampMessages() {
    }

    /**
     * A WAMP message.
     */
    public abstract static class WampMessage {

        /**
         * @return the message as a JSON array, e.g. {@code [48, 7, {}, "users/U1", [], {}]}
         */
        public abstract JsonArray toObjectArray(Gson gson);

        /**
         * Parses a JSON array into the message it encodes.
         *
         * @throws WampError if the array is not a known, well-formed message
         */
        public static WampMessage fromObjectArray(final JsonArray arr) throws WampError {
            if (arr == null || arr.size() < 1) {
                throw new WampError("Empty WAMP message");
            }
            final int code;
            try {
                code = arr.get(0).getAsInt();
            } catch (final RuntimeException e) {
                throw new WampError("Invalid WAMP message code: " + arr.get(0));
            }
            try {
                switch (code) {
                    case HelloMessage.ID:
                        return new HelloMessage(uri(arr, 1), dict(arr, 2));
                    case WelcomeMessage.ID:
                        return new WelcomeMessage(id(arr, 1), dict(arr, 2));
                    case AbortMessage.ID:
                        return new AbortMessage(dict(arr, 1), uri(arr, 2));
                    case GoodbyeMessage.ID:
                        return new GoodbyeMessage(dict(arr, 1), uri(arr, 2));
                    case ErrorMessage.ID:
                        return new ErrorMessage(arr.get(1).getAsInt(), id(arr, 2), dict(arr, 3), uri(arr, 4),
                                list(arr, 5), kwargs(arr, 6));
                    case PublishMessage.ID:
                        return new PublishMessage(id(arr, 1), dict(arr, 2), uri(arr, 3), list(arr, 4), kwargs(arr, 5));
                    case PublishedMessage.ID:
                        return new PublishedMessage(id(arr, 1), id(arr, 2));
                    case SubscribeMessage.ID:
                        return new SubscribeMessage(id(arr, 1), dict(arr, 2), uri(arr, 3));
                    case SubscribedMessage.ID:
                        return new SubscribedMessage(id(arr, 1), id(arr, 2));
                    case UnsubscribeMessage.ID:
                        return new UnsubscribeMessage(id(arr, 1), id(arr, 2));
                    case UnsubscribedMessage.ID:
                        return new UnsubscribedMessage(id(arr, 1));
                    case EventMessage.ID:
                        return new EventMessage(id(arr, 1), id(arr, 2), dict(arr, 3), list(arr, 4), kwargs(arr, 5));
                    case CallMessage.ID:
                        return new CallMessage(id(arr, 1), dict(arr, 2), uri(arr, 3), list(arr, 4), kwargs(arr, 5));
                    case ResultMessage.ID:
                        return new ResultMessage(id(arr, 1), dict(arr, 2), list(arr, 3), kwargs(arr, 4));
                    case RegisterMessage.ID:
                        return new RegisterMessage(id(arr, 1), dict(arr, 2), uri(arr, 3));
                    case RegisteredMessage.ID:
                        return new RegisteredMessage(id(arr, 1), id(arr, 2));
                    case InvocationMessage.ID:
                        return new InvocationMessage(id(arr, 1), id(arr, 2), dict(arr, 3), list(arr, 4), kwargs(arr, 5));
                    // Codes not listed here, such as YIELD (70) or UNREGISTER (66), end up as
                    // WampError in this stub, whereas jawampa parses those messages too.
                    default:
                        throw new WampError("Unknown WAMP message code " + code);
                }
            } catch (final RuntimeException e) {
                throw new WampError("Malformed WAMP message " + arr + ": " + e);
            }
        }

        private static long id(final JsonArray arr, final int i) {
            return arr.get(i).getAsLong();
        }

        private static String uri(final JsonArray arr, final int i) {
            final JsonElement e = arr.get(i);
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("element " + i + " is not a string");
            }
            return e.getAsString();
        }

        private static JsonObject dict(final JsonArray arr, final int i) {
            return arr.get(i).getAsJsonObject();
        }

        private static JsonArray list(final JsonArray arr, final int i) {
            return arr.size() > i ? arr.get(i).getAsJsonArray() : null;
        }

        private static JsonObject kwargs(final JsonArray arr, final int i) {
            return arr.size() > i ? arr.get(i).getAsJsonObject() : null;
        }

        static JsonArray array(final int code, final Object... fields) {
            final JsonArray arr = new JsonArray();
            arr.add(code);
            for (final Object field : fields) {
                if (field instanceof JsonElement) {
                    arr.add((JsonElement) field);
                } else if (field instanceof Number) {
                    arr.add(new JsonPrimitive((Number) field));
                } else {
                    arr.add((String) field);
                }
            }
            return arr;
        }

        /** Appends the optional arguments: both when there are keyword arguments (args then []), else args if any. */
        static JsonArray withPayload(final JsonArray arr, final JsonArray args, final JsonObject kwargs) {
            if (kwargs != null) {
                arr.add(args != null ? args : new JsonArray());
                arr.add(kwargs);
            } else if (args != null) {
                arr.add(args);
            }
            return arr;
        }
    }

    /** [1, Realm, Details] */
    public static class HelloMessage extends WampMessage {
        public static final int ID = 1;
        public final String realm;
        public final JsonObject details;

        public HelloMessage(final String realm, final JsonObject details) {
            this.realm = realm;
            this.details = details;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, realm, details);
        }
    }

    /** [2, Session, Details] */
    public static class WelcomeMessage extends WampMessage {
        public static final int ID = 2;
        public final long sessionId;
        public final JsonObject details;

        public WelcomeMessage(final long sessionId, final JsonObject details) {
            this.sessionId = sessionId;
            this.details = details;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, sessionId, details);
        }
    }

    /** [3, Details, Reason] */
    public static class AbortMessage extends WampMessage {
        public static final int ID = 3;
        public final JsonObject details;
        public final String reason;

        public AbortMessage(final JsonObject details, final String reason) {
            this.details = details;
            this.reason = reason;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, details, reason);
        }
    }

    /** [6, Details, Reason] */
    public static class GoodbyeMessage extends WampMessage {
        public static final int ID = 6;
        public final JsonObject details;
        public final String reason;

        public GoodbyeMessage(final JsonObject details, final String reason) {
            this.details = details;
            this.reason = reason;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, details, reason);
        }
    }

    /** [8, REQUEST.Type, REQUEST.Request, Details, Error, Arguments?, ArgumentsKw?] */
    public static class ErrorMessage extends WampMessage {
        public static final int ID = 8;
        public final int requestType;
        public final long requestId;
        public final JsonObject details;
        public final String error;
        public final JsonArray arguments;
        public final JsonObject argumentsKw;

        public ErrorMessage(final int requestType, final long requestId, final JsonObject details, final String error,
                            final JsonArray arguments, final JsonObject argumentsKw) {
            this.requestType = requestType;
            this.requestId = requestId;
            this.details = details;
            this.error = error;
            this.arguments = arguments;
            this.argumentsKw = argumentsKw;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return withPayload(array(ID, requestType, requestId, details, error), arguments, argumentsKw);
        }
    }

    /** [16, Request, Options, Topic, Arguments?, ArgumentsKw?] */
    public static class PublishMessage extends WampMessage {
        public static final int ID = 16;
        public final long requestId;
        public final JsonObject options;
        public final String topic;
        public final JsonArray arguments;
        public final JsonObject argumentsKw;

        public PublishMessage(final long requestId, final JsonObject options, final String topic,
                              final JsonArray arguments, final JsonObject argumentsKw) {
            this.requestId = requestId;
            this.options = options;
            this.topic = topic;
            this.arguments = arguments;
            this.argumentsKw = argumentsKw;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return withPayload(array(ID, requestId, options, topic), arguments, argumentsKw);
        }
    }

    /** [17, PUBLISH.Request, Publication] */
    public static class PublishedMessage extends WampMessage {
        public static final int ID = 17;
        public final long requestId;
        public final long publicationId;

        public PublishedMessage(final long requestId, final long publicationId) {
            this.requestId = requestId;
            this.publicationId = publicationId;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId, publicationId);
        }
    }

    /** [32, Request, Options, Topic] */
    public static class SubscribeMessage extends WampMessage {
        public static final int ID = 32;
        public final long requestId;
        public final JsonObject options;
        public final String topic;

        public SubscribeMessage(final long requestId, final JsonObject options, final String topic) {
            this.requestId = requestId;
            this.options = options;
            this.topic = topic;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId, options, topic);
        }
    }

    /** [33, SUBSCRIBE.Request, Subscription] */
    public static class SubscribedMessage extends WampMessage {
        public static final int ID = 33;
        public final long requestId;
        public final long subscriptionId;

        public SubscribedMessage(final long requestId, final long subscriptionId) {
            this.requestId = requestId;
            this.subscriptionId = subscriptionId;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId, subscriptionId);
        }
    }

    /** [34, Request, SUBSCRIBED.Subscription] */
    public static class UnsubscribeMessage extends WampMessage {
        public static final int ID = 34;
        public final long requestId;
        public final long subscriptionId;

        public UnsubscribeMessage(final long requestId, final long subscriptionId) {
            this.requestId = requestId;
            this.subscriptionId = subscriptionId;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId, subscriptionId);
        }
    }

    /** [35, UNSUBSCRIBE.Request] */
    public static class UnsubscribedMessage extends WampMessage {
        public static final int ID = 35;
        public final long requestId;

        public UnsubscribedMessage(final long requestId) {
            this.requestId = requestId;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId);
        }
    }

    /** [36, SUBSCRIBED.Subscription, PUBLISHED.Publication, Details, Arguments?, ArgumentsKw?] */
    public static class EventMessage extends WampMessage {
        public static final int ID = 36;
        public final long subscriptionId;
        public final long publicationId;
        public final JsonObject details;
        public final JsonArray arguments;
        public final JsonObject argumentsKw;

        public EventMessage(final long subscriptionId, final long publicationId, final JsonObject details,
                            final JsonArray arguments, final JsonObject argumentsKw) {
            this.subscriptionId = subscriptionId;
            this.publicationId = publicationId;
            this.details = details;
            this.arguments = arguments;
            this.argumentsKw = argumentsKw;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return withPayload(array(ID, subscriptionId, publicationId, details), arguments, argumentsKw);
        }
    }

    /** [48, Request, Options, Procedure, Arguments?, ArgumentsKw?] */
    public static class CallMessage extends WampMessage {
        public static final int ID = 48;
        public final long requestId;
        public final JsonObject options;
        public final String procedure;
        public final JsonArray arguments;
        public final JsonObject argumentsKw;

        public CallMessage(final long requestId, final JsonObject options, final String procedure,
                           final JsonArray arguments, final JsonObject argumentsKw) {
            this.requestId = requestId;
            this.options = options;
            this.procedure = procedure;
            this.arguments = arguments;
            this.argumentsKw = argumentsKw;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return withPayload(array(ID, requestId, options, procedure), arguments, argumentsKw);
        }
    }

    /** [50, CALL.Request, Details, Arguments?, ArgumentsKw?] */
    public static class ResultMessage extends WampMessage {
        public static final int ID = 50;
        public final long requestId;
        public final JsonObject details;
        public final JsonArray arguments;
        public final JsonObject argumentsKw;

        public ResultMessage(final long requestId, final JsonObject details, final JsonArray arguments,
                             final JsonObject argumentsKw) {
            this.requestId = requestId;
            this.details = details;
            this.arguments = arguments;
            this.argumentsKw = argumentsKw;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return withPayload(array(ID, requestId, details), arguments, argumentsKw);
        }
    }

    /** [64, Request, Options, Procedure] */
    public static class RegisterMessage extends WampMessage {
        public static final int ID = 64;
        public final long requestId;
        public final JsonObject options;
        public final String procedure;

        public RegisterMessage(final long requestId, final JsonObject options, final String procedure) {
            this.requestId = requestId;
            this.options = options;
            this.procedure = procedure;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId, options, procedure);
        }
    }

    /** [65, REGISTER.Request, Registration] */
    public static class RegisteredMessage extends WampMessage {
        public static final int ID = 65;
        public final long requestId;
        public final long registrationId;

        public RegisteredMessage(final long requestId, final long registrationId) {
            this.requestId = requestId;
            this.registrationId = registrationId;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return array(ID, requestId, registrationId);
        }
    }

    /** [68, Request, REGISTERED.Registration, Details, Arguments?, ArgumentsKw?] */
    public static class InvocationMessage extends WampMessage {
        public static final int ID = 68;
        public final long requestId;
        public final long registrationId;
        public final JsonObject details;
        public final JsonArray arguments;
        public final JsonObject argumentsKw;

        public InvocationMessage(final long requestId, final long registrationId, final JsonObject details,
                                 final JsonArray arguments, final JsonObject argumentsKw) {
            this.requestId = requestId;
            this.registrationId = registrationId;
            this.details = details;
            this.arguments = arguments;
            this.argumentsKw = argumentsKw;
        }

        @Override
        public JsonArray toObjectArray(final Gson gson) {
            return withPayload(array(ID, requestId, registrationId, details), arguments, argumentsKw);
        }
    }
}
