// Stand-in for "mgs", the mgbus server's own module, which cannot be had here: a JMgbusClient logged
// into the stand-in server that fires "online" and "offline" for its modules, keyed by base name.
package com.syvovio.jedge.stubs;

import com.syvovio.jedge.JMgbusClient;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

public class Mgs extends JMgbusClient implements MgbusServer.Listener {
    private final MgbusServer server;

    public Mgs(MgbusServer server) {
        super("", "127.0.0.1", server.port, "mgs", 6, true, false);
        this.server = server;
        DefEvent("online");
        DefEvent("offline");
        // A new watcher of "online" hears of the modules already connected.
        handleEventWatching("online", (w, key, param) -> {
            server.forEachModule(this::onModuleOnline);
            return true;
        });
        server.listener = this;
    }

    @Override
    public void onModuleOnline(String name, String ip) {
        trigEvent("online", baseName(name), node(name, ip));
    }

    @Override
    public void onModuleOffline(String name) {
        trigEvent("offline", baseName(name), node(name, null));
    }

    private static String baseName(String name) {
        return name.split("@")[0];
    }

    private QIData node(String name, String ip) {
        return new QData().putString("module", name.contains("@") ? name : name + "@" + server.host)
                .putString("mgnet", server.host).putString("sn", server.host)
                .putString("ip", ip).putString("nickname", baseName(name));
    }
}
