/*
 * Publishes a tcp service "lamp-svc" on port 4321 with comment "lamp", then queries for it. It
 * checks the found host's port, address and comment, and the address the answer came from. It then
 * withdraws the service and checks that a new query finds nothing for 2.5 s. The query callback
 * puts each host into one queue and the answering host into another.
 */
package com.syvovio.jedge;

import com.syvovio.jedge.cmdns.CMDns;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * A published service is found by a query until it is withdrawn.
 */
public class CMDnsTest {
    private final BlockingQueue<CMDns.CMdnsHost> found = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> from = new LinkedBlockingQueue<>();

    private CMDns.QueryService query() {
        return CMDns.queryService(new CMDns.QueryService("", "tcp", "lamp-svc", 1, "a", (hl, host, port) -> {
            from.add(host);
            for (CMDns.CMdnsHost h : hl) {
                found.add(h);
            }
        }));
    }

    @Test
    public void publishedServiceIsFoundUntilWithdrawn() throws Exception {
        Bus.up();
        CMDns.PublishService pub = CMDns.publishService(new CMDns.PublishService("tcp", "lamp-svc", 2, 4321, 1, 0, "lamp"));
        CMDns.QueryService q = query();
        CMDns.CMdnsHost h = Bus.next(found);
        CMDns.stopQuery(q);
        assertEquals(4321, h.port);
        assertEquals("127.0.0.1", h.host);
        assertEquals("lamp", h.comment);
        assertEquals("127.0.0.1", from.poll());

        CMDns.withDraw(pub);
        // Half a second lets the withdrawal take effect before the queue is cleared and the second
        // query starts.
        Thread.sleep(500);
        found.clear();
        query();
        assertNull(found.poll(2500, TimeUnit.MILLISECONDS));
        CMDns.stopQueries();
    }
}
