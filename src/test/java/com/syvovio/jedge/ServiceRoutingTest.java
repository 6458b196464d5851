/*
 * Feeds uris straight into the unhandled-message entry point of a client that is never started,
 * and checks which bound service answers. @c and @t reply to ping and to the listing queries.
 * checkHandler tells a known handler key (200) from an unknown one (401). Any uri whose service or
 * function is not bound gives 404.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * An incoming uri routed by the client to its bound services, with no peer.
 */
public class ServiceRoutingTest {
    private final JMgbusClient client = new JMgbusClient("", "router", 6, true);

    private JSONObject route(String uri, JSONObject msg) {
        return client.MgbusClientUnhandledMgbusMessage(uri, msg);
    }

    @Test
    public void routesToBoundServicesAndAnswersUnknownWith404() {
        assertEquals(200, route("/@c/ping", new JSONObject()).getIntValue("code"));
        assertTrue(route("/@c/qs", new JSONObject()).getJSONArray("param").contains("@t"));
        // This uri has no leading slash and is still routed to @t.
        assertTrue(route("@t/qh", new JSONObject()).getJSONArray("param").contains("watch"));
        assertTrue(route("/@t/qe", new JSONObject()).getJSONArray("param").contains("OnModuleConnected"));

        JSONObject known = new JSONObject();
        known.put("key", "/@t/remove");
        assertEquals(200, route("/@t/checkHandler", known).getIntValue("code"));
        JSONObject unknown = new JSONObject();
        unknown.put("key", "nothing");
        assertEquals(401, route("/@t/checkHandler", unknown).getIntValue("code"));

        assertEquals(404, route("/@c/nothing", new JSONObject()).getIntValue("code"));
        assertEquals(404, route("/nosvc/ping", new JSONObject()).getIntValue("code"));
    }
}
