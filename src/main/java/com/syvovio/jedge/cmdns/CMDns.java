/*
 * Runs a small service-discovery protocol over UDP, sending compact JSON datagrams to a multicast
 * address and a fixed port. A PublishService announces one service every ttl seconds on its own
 * thread and sends a withdraw message when stopped. A QueryService sends a query every ttl seconds
 * and, on a second thread, reads replies on the same socket, keeps the host entries whose subnet
 * matches, and passes them to a listener. Static registries, keyed by "type:key", track the
 * running services; the static methods register a service and then start it, or unregister it and
 * then stop it. Each service coordinates its threads with a stop flag, with locks on its type
 * string, and by closing and clearing its socket.
 */
package com.syvovio.jedge.cmdns;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.security.SecureRandom;
import java.util.HashMap;

public class CMDns {
    // The address queries and publications go to: the multicast group unless set otherwise.
    private static final String cmdns_multicast_addr = System.getProperty("cmdns.address", "224.0.0.253");
    /**
     * Publications and queries are both sent to this port, from sockets bound to any free local
     * port.
     */
    private static final int cmdns_multicast_port = 61053;
    /**
     * The one-character keys below are the field names used in the messages; the format templates
     * further down spell the same keys out literally, so changing a constant here affects only how
     * replies are parsed.
     */
    private static final String vkey_cmdns_cmd_ = "~";
    private static final String vkey_cmdns_type_ = "@";
    private static final String vkey_cmdns_secc_ = "#";
    private static final String vkey_cmdns_ttl_ = "l";
    private static final String vkey_cmdns_payload_ = "d";
    private static final String vkey_cmdns_payload_key_ = "k";
    private static final String vkey_cmdns_payload_sub_ = "n";
    private static final String vkey_cmdns_payload_host_ = "h";
    private static final String vkey_cmdns_payload_port_ = "p";
    private static final String vkey_cmdns_payload_priority_ = "i";
    private static final String vkey_cmdns_payload_comment_ = "c";
    /**
     * Compared against a querier's own subnet: a querier set to this value takes hosts from every
     * subnet.
     */
    public static final String sval_default_cmdns_subnet_open_ = "#0";
    /**
     * Subnet given by the constructors that take none; a reply entry with no "n" field is treated
     * as having this subnet.
     */
    public static final String sval_default_cmdns_subnet_default_ = "";
    public static final String sval_default_jesocket_server_host_ = "127.0.0.1";
    public static final int sval_default_jesocket_server_port_ = 10956;
    /**
     * Placeholders in order: type, ttl, secure code, service key, port, priority, comment and
     * subnet; values are inserted verbatim, so they must not contain quotes or backslashes if the
     * JSON is to stay valid.
     */
    private static final String publishMessage = "{\"~\":\"p\",\"@\":\"%s\",\"l\":%d,\"d\":{\"#\":\"%s\",\"k\":\"%s\",\"p\":%d,\"i\":%d,\"c\":\"%s\",\"n\":\"%s\"}}";
    /**
     * Placeholders: type, secure code, service key and subnet; the code matches the one sent in
     * this service's publish messages.
     */
    private static final String withdrawMessage = "{\"~\":\"w\",\"@\":\"%s\",\"d\":{\"#\":\"%s\", \"k\":\"%s\",\"n\":\"%s\"}}";
    /**
     * Placeholders: type, ttl, service key, query type (sent as "t") and subnet.
     */
    private static final String queryMessage = "{\"~\":\"q\",\"@\":\"%s\",\"l\":%d,\"d\":{\"k\":\"%s\",\"t\":\"%s\",\"n\":\"%s\"}}";

    /**
     * Receives only entries that passed the subnet filter, together with the sender address and
     * sender port of the reply datagram.
     */
    public interface QueryResultListener {
        public void OnServiceQueryReturn(CMdnsHost[] hosts, String host, int port);
    }
    /**
     * One entry decoded from the payload array of an "r" reply.
     */
    public static class CMdnsHost {
        public String type;
        public String subnet;
        public String service_key;
        public int priority;
        public int port;
        public String host;
        public String code;
        public String comment;
    }

    /**
     * Registering a second service under the same "type:key" replaces the map entry but does not
     * stop the earlier service; every access to either map holds that map's lock.
     */
    private static final HashMap<String, PublishService> publishServices = new HashMap<>();
    protected static final HashMap<String, QueryService> queryServices = new HashMap<>();

    /**
     * Only the map update holds the lock; start() runs after the lock is released and spawns the
     * publishing thread.
     */
    public static PublishService publishService(PublishService publish) {
        synchronized (publishServices) {
            publishServices.put(publish.getServiceKey(), publish);
        }
        publish.start();
        return publish;
    }
    /**
     * Removes the entry by key, then stop() sends the withdraw message and closes the socket.
     */
    public static void withDraw(PublishService pub) {
        synchronized (publishServices) {
            publishServices.remove(pub.getServiceKey());
        }
        pub.stop();
    }
    public static QueryService queryService(QueryService query) {
        synchronized (queryServices) {
            queryServices.put(query.getServiceKey(), query);
        }
        query.start();
        return query;
    }
    /**
     * Stops and clears every query while holding the map lock, so no registration can interleave
     * with the loop.
     */
    public static void stopQueries() {
        synchronized (queryServices) {
            for(QueryService q: queryServices.values()) {
                q.stop();
            }
            queryServices.clear();
        }
    }

    public static void stopQuery(QueryService qry) {
        synchronized (queryServices) {
            queryServices.remove(qry.getServiceKey());
        }
        qry.stop();
    }

    public static class PublishService {
        final String mType;
        String mServiceKey;
        String mSubnet;
        int mPriority;
        int port;
        String code;
        int ttl;
        String mComment;
        Thread mPubThread;
        boolean mPushStop = false;
        MulticastSocket ms = null;
        InetAddress address = null;

        /**
         * A multicast TTL of 64 lets the datagrams pass through routers beyond the local segment;
         * an IOException during socket setup is caught and not reported.
         */
        public PublishService(String subnet, String type,           String key,          int priority, int port, int ttl, int lastDure, String comment) {
            this.mType = type;
            this.mServiceKey = key;
            this.mSubnet = subnet;
            this.mPriority = priority;
            this.port = port;
            this.code = makeSecureCode();
            this.ttl = ttl;
            this.mComment = comment;
            try {
                ms = new MulticastSocket();
                address = InetAddress.getByName(cmdns_multicast_addr);
                ms.setTimeToLive(64);
            }
            catch(IOException e) {
            }
        }
        public PublishService(              String type,           String key,          int priority, int port, int ttl, int lastDure, String comment) {
            this.mType = type;
            this.mServiceKey = key;
            this.mSubnet = sval_default_cmdns_subnet_default_;
            this.mPriority = priority;
            this.port = port;
            this.code = makeSecureCode();
            this.ttl = ttl;
            this.mComment = comment;
            try {
                ms = new MulticastSocket();
                address = InetAddress.getByName(cmdns_multicast_addr);
                ms.setTimeToLive(64);
            }
            catch(IOException e) {
            }
        }
        /**
         * Builds four decimal digits: each nextInt(10) value is offset by 0x30, the character '0',
         * so 7 becomes '7', giving for example "7031".
         */
        private String makeSecureCode() {
            StringBuilder s = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for(int i = 0; i < 4; i++) {
                char c = (char)(random.nextInt(10) + 0x30);
                s.append(c);
            }
            return s.toString();
        }
        /**
         * For example, type "svc" and key "a" give "svc:a", which is the registry key.
         */
        String getServiceKey()
        {
            return mType + ":" + mServiceKey;
        }
        /**
         * The message is formatted once, so later changes to the fields are not sent; a pass sends
         * it under the lock on mType, so stop() cannot close the socket mid-send, then sleeps
         * ttl*1000 ms (ttl 5 gives 5000 ms).
         */
        void start() {
            mPubThread = new Thread(() -> {
                try {
                    String msg = String.format(publishMessage, mType, ttl, code, mServiceKey, port, mPriority, mComment, mSubnet);
                    byte[] data = msg.getBytes();
                    DatagramPacket dataPacket = new DatagramPacket(data, data.length, address, cmdns_multicast_port);
                    while (!mPushStop) {
                        synchronized(mType) {
                            // stop() sets ms to null, so this check ends the loop even if the flag
                            // was read before stop ran.
                            if(ms == null) {
                                break;
                            }
                            ms.send(dataPacket);
                        }
                        // An interrupt only cuts the sleep short; the loop then rechecks the stop
                        // flag.
                        try {
                            Thread.sleep(ttl * 1000);
                        }
                        catch(InterruptedException e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            mPubThread.start();
        }

        /**
         * Sets the flag, sends one withdraw datagram and closes the socket; the publishing thread
         * may sleep up to ttl seconds before it sees the null socket and exits. The inner lock on
         * the same monitor is reentrant.
         */
        void stop() {
            synchronized(mType) {
                mPushStop = true;
                String msg = String.format(withdrawMessage,
                        mType, code, mServiceKey, mSubnet);
                byte[] data = msg.getBytes();
                DatagramPacket pack = new DatagramPacket(data, data.length, address, cmdns_multicast_port);
                try {
                    synchronized(mType) {
                        ms.send(pack);
                    }
                }
                catch(IOException e) {
                }
                ms.close();
                ms = null;
            }
        }
    }


    /**
     * Sends queries and reads replies on one socket, so replies sent back to the query's source
     * port arrive here.
     */
    public static class QueryService {
        final String mType;
        String mServiceKey;
        String mSubnet;
        int ttl;
        String nQueryType;
        Thread mQueryThread;
        Thread mQueryResultReadThread;
        boolean mQueryStop = false;
        QueryResultListener mListener;
        MulticastSocket ds = null;
        InetAddress address = null;
        public QueryService(String subnet, String type,             String key,         int ttl, String queryType, QueryResultListener listener) {
            this.mType = type;
            this.mServiceKey = key;
            this.mSubnet = subnet;
            this.ttl = ttl;
            this.mListener = listener;
            this.nQueryType = queryType;
            try {
                ds = new MulticastSocket();
                address = InetAddress.getByName(cmdns_multicast_addr);
                ds.setTimeToLive(64);
            }
            catch(IOException e) {
            }
        }
        public QueryService(              String type,              String key,        int ttl, String queryType, QueryResultListener listener) {
            this.mType = type;
            this.mServiceKey = key;
            this.mSubnet = sval_default_cmdns_subnet_default_;
            this.ttl = ttl;
            this.mListener = listener;
            this.nQueryType = queryType;
            try {
                ds = new MulticastSocket();
                address = InetAddress.getByName(cmdns_multicast_addr);
                ds.setTimeToLive(64);
            }
            catch(IOException e) {
            }
        }
        /**
         * The reader thread is started before the sender thread.
         */
        void start() {
            this.mQueryThread = new Thread(() -> {
                try {
                    String msg = String.format(queryMessage, mType, ttl, mServiceKey, nQueryType, mSubnet);
                    byte[] data = msg.getBytes();
                    DatagramPacket dataPacket = new DatagramPacket(data, data.length, address, cmdns_multicast_port);
                    while (!mQueryStop) {
                        synchronized(mType) {
                            if(ds == null) {
                                break;
                            }
                            // Prints every query sent, so each ttl period writes one line to
                            // standard output.
                            System.out.println(String.format("Posting : %s \n", msg));
                            ds.send(dataPacket);
                        }
                        try {
                            Thread.sleep(ttl * 1000);
                        }
                        catch(InterruptedException e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });

            // Replies longer than 2048 bytes are truncated by the receive call and then fail to
            // parse.
            this.mQueryResultReadThread = new Thread(() -> {
                byte[] buf = new byte[2048];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                // receive blocks; when stop() closes the socket, receive throws and the loop
                // breaks, and once ds is null the resulting exception also breaks it.
                while (!mQueryStop) try {
                    try {
                        ds.receive(dp);
                    }
                    catch (Exception ee) {
                        break;
                    }
                    // Decoded with the platform default charset, the same one getBytes uses when
                    // sending.
                    String result = new String(buf, 0, dp.getLength());
                    System.out.println("Received : " + result);
                    // Parse errors and other exceptions reach the catch at the end of the loop
                    // body, so they are printed and the loop keeps reading.
                    Object dl = JSONObject.parse(result);
                    if (dl instanceof JSONObject && mListener != null) {
                        String cmdType = ((JSONObject)dl).getString(vkey_cmdns_cmd_);
                        // Messages other than replies ("r"), such as queries and publications, are
                        // skipped.
                        if(!"r".equals(cmdType)) {
                            continue;
                        }
                        String type = ((JSONObject)dl).getString(vkey_cmdns_type_);
                        dl = ((JSONObject) dl).get(vkey_cmdns_payload_);
                        CMdnsHost[] hl;
                        // If the payload is not an array, nothing is delivered.
                        if (dl instanceof JSONArray) {
                            // Sized for every element, but only matching entries are stored; i
                            // counts them and the array is trimmed below.
                            hl = new CMdnsHost[((JSONArray) dl).size()];
                            int i = 0;
                            for (Object d : (JSONArray) dl) {
                                if(d instanceof JSONObject) {
                                    String sub = ((JSONObject) d).getString(vkey_cmdns_payload_sub_);
                                    if(sub==null){
                                        sub = "";
                                    }
                                    // the open subnet accepts hosts from every subnet
                                    if(mSubnet.equals(sub) || sval_default_cmdns_subnet_open_.equals(mSubnet)) {
                                        hl[i] = new CMdnsHost();
                                        hl[i].subnet = sub;
                                        hl[i].type = type;
                                        hl[i].service_key = ((JSONObject) d).getString(vkey_cmdns_payload_key_);
                                        // getInteger returns null for a missing "i" or "p", and
                                        // unboxing it throws, so the whole reply is dropped.
                                        hl[i].priority = ((JSONObject) d).getInteger(vkey_cmdns_payload_priority_);
                                        hl[i].port = ((JSONObject) d).getInteger(vkey_cmdns_payload_port_);
                                        hl[i].host = ((JSONObject) d).getString(vkey_cmdns_payload_host_);
                                        hl[i].comment = ((JSONObject) d).getString(vkey_cmdns_payload_comment_);
                                        hl[i].code = ((JSONObject) d).getString(vkey_cmdns_secc_);
                                        i++;
                                    }
                                }
                            }
                            // With 3 elements and 2 matching, real has length 2; with no match the
                            // listener is not called.
                            if(i > 0){
                                CMdnsHost[] real = new CMdnsHost[i];
                                System.arraycopy(hl, 0, real, 0, i);
                                // Address and port come from the datagram sender, not from the
                                // entries' "h" and "p" fields.
                                String host = dp.getAddress().getHostAddress();
                                int port = dp.getPort();
                                mListener.OnServiceQueryReturn(real, host, port);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            mQueryResultReadThread.start();
            mQueryThread.start();
        }

        String getServiceKey()
        {
            return mType + ":" + mServiceKey;
        }
        /**
         * Closing the socket unblocks the reader; clearing ds ends the sender loop at its next
         * pass, which may be up to ttl seconds later.
         */
        void stop() {
            synchronized(mType) {
                mQueryStop = true;
                ds.close();
                ds = null;
            }
        }
    }
}
