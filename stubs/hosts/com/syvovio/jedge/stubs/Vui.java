// Stand-in for vui, the hub's voice module, which cannot be had here. It offers the function
// voiceCommand, prints what it is told to speak, keeps the vocabularies it is sent, and hears the
// lines typed to the hosts (or sent as dialog text): a heard line answers a pending question, or
// else fires the event voiceCommand keyed by the text.
package com.syvovio.jedge.stubs;

import com.alibaba.fastjson.JSONArray;
import com.syvovio.jedge.JMgbusClient;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.jedge.MgbusApi;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Vui extends JMgbusClient {
    public final Map<String, Set<String>> vocabs = new ConcurrentHashMap<>();
    public final BlockingQueue<String> spoken = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final AtomicInteger asking = new AtomicInteger();

    public Vui(int port) {
        super("", "127.0.0.1", port, "vui", 8, true, false);
        bindService("dds", new DdsService());
        findService("@c").registerFunction("voiceCommand");
        DefEvent("voiceCommand");
    }

    public void hear(String text) {
        if (asking.get() > 0) {
            answers.add(text);
        } else {
            trigEvent("voiceCommand", text, new QData().putString("text", text));
        }
    }

    public class DdsService extends JMgbusService {
        public DdsService() {
            super(Vui.this);
        }

        @MgbusApi
        public QIData speakText(QIData msg) {
            System.out.println("[vui says] " + msg.getString("text"));
            spoken.add(msg.getString("text"));
            return null;
        }

        @MgbusApi
        public QIData dialogText(QIData msg) {
            hear(msg.getString("text"));
            return null;
        }

        @MgbusApi
        public QIData uploadVocabs(QIData msg) {
            Object words = msg.get("words");
            Set<String> given = new LinkedHashSet<>();
            if (words instanceof JSONArray) {
                given.addAll(((JSONArray) words).toJavaList(String.class));
            } else if (words != null) {
                given.add(words.toString());
            }
            Set<String> vocab = vocabs.computeIfAbsent(msg.getString("cab"), k -> Collections.synchronizedSet(new LinkedHashSet<>()));
            switch (String.valueOf(msg.getString("action"))) {
                case "rebuild":
                    vocab.clear();
                    vocab.addAll(given);
                    break;
                case "add":
                    vocab.addAll(given);
                    break;
                case "del":
                    vocab.removeAll(given);
                    break;
                case "clear":
                    vocab.clear();
                    break;
                default:
                    return JMgbusUtil.MgbusResult(401, "Unknown action");
            }
            return JMgbusUtil.MgbusResult(200, "ok");
        }

        /**
         * Asks, and answers with the next line heard, waiting for it up to the request's ~to.
         */
        @MgbusApi
        public QIData askForResult(QIData msg) throws InterruptedException {
            System.out.println("[vui asks] " + msg.getString("text"));
            asking.incrementAndGet();
            try {
                String answer = answers.poll(msg.getInteger("~to"), TimeUnit.MILLISECONDS);
                return answer == null ? JMgbusUtil.MgbusResult(504, "No answer") : JMgbusUtil.MgbusResult(200, answer);
            } finally {
                asking.decrementAndGet();
            }
        }
    }
}
