/*
 * Checks, without any network, how JEByteBuffer splits received bytes into newline-framed
 * messages, and what call info the request and message helpers write into a JSON body.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;
import com.syvovio.qlib.QData;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/**
 * The rules the socket layer rests on: line framing and the call info of requests and replies.
 */
public class SocketRulesTest {

    private static String read(JESocketUtil.JEByteBuffer b, String chunk) {
        byte[] bytes = chunk.getBytes(StandardCharsets.UTF_8);
        // makeMessage returns the first complete line fed so far, or null. Any further complete
        // lines are fetched with getNextMessage.
        return b.makeMessage(bytes, bytes.length);
    }

    @Test
    public void framingSplitsJoinsAndSkipsBlankLines() {
        JESocketUtil.JEByteBuffer b = new JESocketUtil.JEByteBuffer();
        assertEquals("{\"a\":1}", read(b, "{\"a\":1}\n{\"b\":2}\n"));
        assertEquals("{\"b\":2}", b.getNextMessage());
        assertNull(b.getNextMessage());

        b = new JESocketUtil.JEByteBuffer();
        // A partial line gives null and is kept until the rest of it arrives.
        assertNull(read(b, "{\"c\":"));
        assertEquals("{\"c\":3}", read(b, "3}\n"));

        b = new JESocketUtil.JEByteBuffer();
        // Blank lines, including ones holding only a space or \r, are skipped, and \r\n endings
        // are removed.
        assertEquals("{\"d\":4}", read(b, "\n \r\n{\"d\":4}\r\n\r\n"));
        assertNull(b.getNextMessage());
    }

    @Test
    public void callInfoTellsRequestFromReply() {
        JSONObject req = new JSONObject();
        // A request from "a" to "b" gets a call id and the uri, and is not a response.
        JESocketUtil.SyncCall call = JMgbusUtil.addMgbusCallInfoToRequest(req, "/@c/ping", "b", "a");
        assertFalse(JESocketUtil.isJedgeServiceResponse(req));
        assertEquals(call.mCallId, JESocketUtil.getJedgeCallId(req));
        assertEquals("/@c/ping", req.getString("uri"));
        QData q = new QData(req);
        assertEquals("a", JMgbusUtil.GetMgModSource(q));
        assertEquals("b", JMgbusUtil.GetMgModTarget(q));

        JSONObject msg = new JSONObject();
        JMgbusUtil.addMgbusCallInfoToMessage(msg, "/x/y", "b", "a");
        // A message is marked as a response and carries call id -1.
        assertTrue(JESocketUtil.isJedgeServiceResponse(msg));
        assertTrue(JMgbusUtil.isCallResponse(new QData(msg)));
        assertEquals(-1, JESocketUtil.getJedgeCallId(msg));

        JSONObject plain = new JSONObject();
        JESocketUtil.addJedgeCallInfoToRequest(plain, "/p");
        assertFalse(JESocketUtil.isJedgeServiceResponse(plain));
        // A plain request with no modules named still gets a non-negative call id.
        assertTrue(JESocketUtil.getJedgeCallId(plain) >= 0);
    }
}
