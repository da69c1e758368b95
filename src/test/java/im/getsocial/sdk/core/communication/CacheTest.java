/*
 * Exercises Cache, which stores response bodies keyed by URL plus request body and queues its work
 * in a private "actions" list. The tests cover storing, reading and purging an entry, keeping two
 * bodies for one URL, splitting an API list response into one entry per data envelope, and a body
 * of several kilobytes. Each test builds its own Cache on the Robolectric application context.
 */
package im.getsocial.sdk.core.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.getsocial.sdk.core.GetSocial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private Cache cache;

    /** has(), given five seconds: a cache whose worker has died never answers. */
    private boolean hasWithin(String url, String requestBody) throws Exception {
        // supplyAsync runs has() on the common pool, and get with a timeout throws
        // TimeoutException after five seconds, failing the test instead of blocking the run.
        return CompletableFuture.supplyAsync(() -> cache.has(url, requestBody)).get(5, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() {
        cache = new Cache(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void cachesRetrievesAndPurgesAResponse() throws Exception {
        byte[] body = "{\"responseCode\":200}".getBytes(StandardCharsets.UTF_8);
        cache.cache("https://example.com/a", "{\"q\":1}", body);

        assertTrue(cache.has("https://example.com/a", "{\"q\":1}"));
        assertArrayEquals(body, cache.retrieve("https://example.com/a", "{\"q\":1}"));
        assertFalse("the request body is part of the key", cache.has("https://example.com/a", "{\"q\":2}"));

        // Purge takes the same URL and body pair. Afterwards has() is false, and retrieve throws
        // NoSuchEntryException, as checked at the end.
        cache.purge("https://example.com/a", "{\"q\":1}");
        assertFalse(cache.has("https://example.com/a", "{\"q\":1}"));

        // two responses for one URL, queued together: neither supersedes the other
        Field queue = Cache.class.getDeclaredField("actions");
        queue.setAccessible(true);
        // Java monitors are reentrant, so cache() on this thread can still lock the queue. Any
        // other thread that locks it waits until both entries are queued.
        synchronized (queue.get(cache)) {
            cache.cache("https://example.com/b", "{\"q\":1}", body);
            cache.cache("https://example.com/b", "{\"q\":2}", body);
        }
        assertTrue(cache.has("https://example.com/b", "{\"q\":1}"));
        assertTrue(cache.has("https://example.com/b", "{\"q\":2}"));
        try {
            cache.retrieve("https://example.com/a", "{\"q\":1}");
            fail("a purged entry is gone");
        } catch (Cache.NoSuchEntryException expected) {
        }
    }

    @Test
    public void splitsAnApiResponseIntoItsDataEnvelopes() throws Exception {
        // A list response whose data array holds two envelopes, each a uri plus its data. Besides
        // the whole response under its own key, each envelope is expected under GetSocial.API plus
        // its uri, with an empty request body.
        String response = "{\"responseCode\":200,\"data\":["
                + "{\"uri\":\"users/U1\",\"data\":{\"user\":{\"data\":{\"guid\":\"U1\",\"display_name\":\"Alice\"}}}},"
                + "{\"uri\":\"users/U2\",\"data\":{\"user\":{\"data\":{\"guid\":\"U2\",\"display_name\":\"Bob\"}}}}]}";
        cache.cache(GetSocial.API + "users/U9/followers/users", "{\"limit\":[0,20]}", response.getBytes(StandardCharsets.UTF_8));
        assertTrue(cache.has(GetSocial.API + "users/U9/followers/users", "{\"limit\":[0,20]}"));

        // Retrieving "users/U2" gives back only that envelope, so its uri and the nested
        // user.data.display_name are read from its top level.
        JsonObject bob = JsonParser.parseString(new String(cache.retrieve(GetSocial.API + "users/U2", ""), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("users/U2", bob.get("uri").getAsString());
        assertEquals("Bob", bob.getAsJsonObject("data").getAsJsonObject("user").getAsJsonObject("data").get("display_name").getAsString());
        assertTrue(cache.has(GetSocial.API + "users/U1", ""));

        // These are edge cases: a top-level JSON array has no data envelopes to split, and a data
        // array may mix a plain string with an envelope.
        cache.cache(GetSocial.API + "leaderboards", "", "[1,2]".getBytes(StandardCharsets.UTF_8));
        cache.cache(GetSocial.API + "tags", "", "{\"data\":[\"raid\",{\"uri\":\"tags/guild\",\"data\":{}}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue("a JSON array is kept whole", hasWithin(GetSocial.API + "leaderboards", ""));
        assertTrue("an envelope beside a plain element", hasWithin(GetSocial.API + "tags/guild", ""));
    }

    @Test
    public void keepsLargeResponsesToo() {
        StringBuilder text = new StringBuilder("{\"responseCode\":200,\"text\":\"");
        for (int i = 0; i < 5000; i++) {
            text.append('x');
        }
        byte[] body = text.append("\"}").toString().getBytes(StandardCharsets.UTF_8);
        // A null request body is accepted for both storing and reading. The body is 28 bytes of
        // prefix, 5000 'x' bytes and 2 closing bytes, 5030 in all.
        cache.cache("https://example.com/large", null, body);
        assertArrayEquals(body, cache.retrieve("https://example.com/large", null));
    }
}
