/*
 * Shared constants and helpers for the jedge socket protocol: line framing of newline-separated
 * JSON text, the "~c" call-info block that marks a JSON object as a request, message or response,
 * reply builders with code and msg fields, and a wait/notify pair for blocking calls. JEByteBuffer
 * turns raw reads into whole lines: makeMessage takes one read and returns at most its first
 * complete non-blank line, keeping the rest, and getNextMessage then drains further complete lines
 * from what was kept; an unfinished tail stays buffered to be joined with the next read. Requests
 * get a random call id so a reply can be matched through getJedgeCallId, while SyncCall carries a
 * pending request and its result between threads that meet through tryWait and tryNotify.
 */
package com.syvovio.jedge;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

public class JESocketUtil {

    /**
     * Initial size of the JEByteBuffer store; makeMessage swaps in a larger array when one read
     * leaves more bytes than it holds.
     */
    public static final int i_buff_len = 65536;
    public static final int ival_call_timeout = 6000;
    public static final int ival_net_status_interval = 6000;
    public static final int ival_net_ctrl_wait_interval = 2000;

    public static final String vkey_default_handler = "@default";
    // socket keys for transporting info from jedge to mgbus.
    public static final String vkey_jedge_callinfo = "~c";
    public static final String vkey_jedge_callinfo_uri = "uri";
    public static final String vkey_jedge_callinfo_request = "r";
    public static final String vkey_jedge_callinfo_call_id = "i";
    public static final String vkey_jedge_callinfo_src = "s";
    public static final String vkey_jedge_callinfo_target = "t";
    public static final String vkey_jedge_callinfo_module = "m";
    public static final String vkey_jedge_callinfo_datachannel = "d";

    /**
     * Control lines end in a newline so the receiver's line framing splits them like any other
     * message; the login template takes the client name through String.format.
     */
    public static final String sval_message_heartbeat = "{\"~c\":{\"c\":\"b\"}}\n";
    public static final String sval_message_quit = "{\"~c\":{\"c\":\"q\"}}\n";
    public static final String sval_message_login = "{\"payload\":{\"name\":\"%s\"},\"~c\":{\"c\":\"l\"}}\n";

    /**
     * ANSI terminal colour escape sequences; qlog_none resets the colour.
     */
    public static final String qlog_none = "\033[0m";
    public static final String qlog_black = "\033[0;30m";
    public static final String qlog_dark_gray = "\033[1;30m";
    public static final String qlog_blue = "\033[0;34m";
    public static final String qlog_light_blue = "\033[1;34m";
    public static final String qlog_green = "\033[0;32m";
    public static final String qlog_light_green = "\033[1;32m";
    public static final String qlog_cyan = "\033[0;36m";
    public static final String qlog_light_cyan = "\033[1;36m";
    public static final String qlog_red = "\033[0;31m";
    public static final String qlog_light_red = "\033[1;31m";
    public static final String qlog_purple = "\033[0;35m";
    public static final String qlog_light_purple = "\033[1;35m";
    public static final String qlog_brown = "\033[0;33m";
    public static final String qlog_yellow = "\033[1;33m";
    public static final String qlog_light_gray = "\033[0;37m";
    public static final String qlog_white = "\033[1;37m";


    //merge, split, and buffer messages received from socket.
    public static class JEByteBuffer {
        private byte[] buffer = new byte[i_buff_len];
        /**
         * Bytes from start up to end are received but not yet returned; an end of zero means
         * nothing is pending.
         */
        private int bufferred_index_start;
        private int bufferred_index_end;
        public JEByteBuffer() {
        }

        /**
         * Example: reading "a\nb\nc" returns "a" and keeps "b\nc"; getNextMessage then gives "b",
         * and "c" waits until a later read "d\n" completes it as "cd".
         */
        public String makeMessage(byte[] buf, int rlen) {
            int start = 0;
            String message = null;
            String one;
            for (int i = start; i < rlen; i++) {
                if ((buf[i] == '\n') || (buf[i] == '\r')) {
                    // No pending bytes, so the line comes straight from buf; whitespace-only lines
                    // are skipped and scanning resumes after them.
                    if (bufferred_index_end == 0) {
                        one = new String(buf, start, i - start, StandardCharsets.UTF_8);
                        if (!isValidStr(one)) {
                            start = i + 1;
                            continue;
                        }
                    } else {
                        // Pending bytes are the head of a line split across reads, so they are
                        // prepended to this read's part.
                        int pending = bufferred_index_end - bufferred_index_start;
                        byte[] joined = new byte[pending + i - start];
                        System.arraycopy(buffer, bufferred_index_start, joined, 0, pending);
                        System.arraycopy(buf, start, joined, pending, i - start);
                        one = new String(joined, StandardCharsets.UTF_8);
                        bufferred_index_end = 0;
                        bufferred_index_start = 0;
                        if (!isValidStr(one)) {
                            start = i + 1;
                            continue;
                        }
                    }
                    // Skipping the terminator and any following whitespace keeps "\r\n" pairs and
                    // blank lines from coming back as empty messages.
                    while (i < rlen && Character.isWhitespace(buf[i]))
                        i++;
                    // Everything after the returned line is copied to index 0 for getNextMessage
                    // to drain.
                    bufferred_index_end = rlen - i;
                    if (bufferred_index_end < 0)
                        bufferred_index_end = 0;
                    if (bufferred_index_end > buffer.length)
                        buffer = new byte[bufferred_index_end];
                    if (bufferred_index_end > 0)
                        System.arraycopy(buf, i, buffer, 0, bufferred_index_end);
                    message = one;
                    break;
                }
            }
            if (message == null) {
                int newend = rlen-start;
                // Compacting moves unread bytes to index 0, so the free space is buffer.length
                // minus end.
                if (bufferred_index_start > 0) {
                    System.arraycopy(buffer, bufferred_index_start, buffer, 0, bufferred_index_end - bufferred_index_start);
                    bufferred_index_end -= bufferred_index_start;
                    bufferred_index_start = 0;
                }
                if (newend > buffer.length - bufferred_index_end) {
                    // the pending line does not fit into the buffer, drop it
                    bufferred_index_end = 0;
                    return null;
                }
                System.arraycopy(buf, start, buffer, bufferred_index_end, newend);
                bufferred_index_end += newend;
            }
            return message;
        }

        /**
         * Returns the next complete line from the kept bytes and moves start past its terminator
         * and trailing whitespace, or null when no terminator remains, leaving the partial line
         * for makeMessage to join.
         */
        public String getNextMessage() {
            String next = null;

            for(int i=bufferred_index_start;i<bufferred_index_end;i++) {
                if ((buffer[i] == '\n') || (buffer[i] == '\r')) {
                    next = new String(buffer, bufferred_index_start, i - bufferred_index_start, StandardCharsets.UTF_8);
                    while (i < bufferred_index_end && Character.isWhitespace(buffer[i]))
                        i++;
                    bufferred_index_start = i;
                    break;
                }
            }
            return next;
        }
    }

    public static void removeCallInfo(JSONObject msg) {
        if (msg != null) {
            msg.remove(vkey_jedge_callinfo);
        }
    }

    public static class SyncCall {
        /**
         * Ties a request to its call id; mResult stays null until another thread stores the reply.
         */
        public final int mCallId;
        public final JSONObject mParam;
        public JSONObject mResult;
        public SyncCall(int callid, JSONObject param) {
            mCallId = callid;
            mParam = param;
        }
    }

    /**
     * Waits at most interval milliseconds (zero waits until notified) and also returns on notify,
     * interrupt or spurious wakeup without telling which, so callers must recheck their condition.
     */
    public static void tryWait(Object lock, int interval) {
        synchronized (lock) {
            try {
                lock.wait(interval);
            } catch (InterruptedException ie) {
            }
        }
    }


    /**
     * Wakes every thread waiting in tryWait on the same lock object.
     */
    public static void tryNotify(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static JSONObject JedgeResult(int code, String message) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", message);
        return result;
    }

    public static JSONObject TimeoutResult(String target, String uri) {
        // The uri fills the first placeholder and the target the second.
        return JedgeResult (504, String.format("Timeout when call [%s] to mod [%s]", uri, target));
    }

    public static SyncCall addJedgeCallInfoToRequest(JSONObject param, String uri) {
        // Math.random is below 1, so ids fall in 0 to Integer.MAX_VALUE minus 1 and never equal
        // the -1 that getJedgeCallId uses for "none".
        int callid = (int)(Math.random() * Integer.MAX_VALUE);
        JSONObject callInfo = param.getJSONObject(vkey_jedge_callinfo);
        // An existing "~c" block is reused as is; only its call id is overwritten, and the uri key
        // is added only when the block is new.
        if (callInfo == null) {
            callInfo = new JSONObject();
            callInfo.put(vkey_jedge_callinfo_request, 1);
            param.put(vkey_jedge_callinfo, callInfo);
            param.put(vkey_jedge_callinfo_uri, uri);
        }
        callInfo.put(vkey_jedge_callinfo_call_id, callid);
        return new SyncCall(callid, param);
    }

    /**
     * Always replaces "~c" with an empty block, which isJedgeServiceResponse treats as a response
     * because it lacks "r"; the uri goes on the top level of param.
     */
    public static void addJedgeCallInfoToMessage(JSONObject param, String uri) {
        JSONObject callInfo = new JSONObject();
        param.put(vkey_jedge_callinfo, callInfo);
        param.put(vkey_jedge_callinfo_uri, uri);
    }

    public static boolean isJedgeServiceResponse(JSONObject msg) {
        if (msg != null) {
            JSONObject ci = msg.getJSONObject(vkey_jedge_callinfo);
            if (ci == null)
                return true;
            try {
                // A block without "r" or with "r" of -1 counts as a response; "r" of 1 does not,
                // and a null or non-integer "r" throws into the catch and yields false.
                return (!ci.containsKey(vkey_jedge_callinfo_request)) ||  (ci.getInteger(vkey_jedge_callinfo_request) == -1);
            }
            catch (Exception e) {}
        }
        return false;
    }

    public static int getJedgeCallId(JSONObject msg) {
        if (msg != null) {
            JSONObject ci = msg.getJSONObject(vkey_jedge_callinfo);
            if (ci != null) {
                try {
                    // A missing id unboxes null and throws, so it falls through to -1 like an
                    // unparsable one.
                    return ci.getInteger(vkey_jedge_callinfo_call_id);
                } catch (Exception e) {
                }
            }
        }
        return -1;
    }

    public enum JESocketType {
        typeUdp,
        typeTcp,
    }
    /**
     * True only for non-null text holding at least one non-whitespace character.
     */
    public static boolean isValidStr(String str) {
        if (str == null)
            return false;
        String theStr = str.trim();
        int length = theStr.length();
        for (int i = 0; i < length; i++) {
            char c = theStr.charAt(i);
            if ((!Character.isWhitespace(c))) {
                return true;
            }
        }
        return false;
    }


    public static JSONObject UnhandledResult(String clientName) {
        JSONObject unhandled = new JSONObject();
        unhandled.put("code", 404);
        unhandled.put("msg", String.format("Unhandled jedge socket  request from %s.", clientName));
        return unhandled;
    }

    public static JSONObject RequestResult(int code, String msg, JSONObject payload) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        result.put("payload", payload);
        return result;
    }

    /**
     * Same as the three-argument form but with no payload key at all.
     */
    public static JSONObject RequestResult(int code, String msg) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("msg", msg);
        return result;
    }
}
