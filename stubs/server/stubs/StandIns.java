/*
 * Starts the stand-ins of this folder (the HTTP backend and the JT/T 808 platform) on free ports of
 * this machine and points the app at them through its settings (system properties):
 * rycldw.api.url and rycldw.update.url for the backend, rycldw.mgmt.server for the platform.
 */
package stubs;

import java.io.IOException;

public final class StandIns {

    public final BackendStandIn backend = new BackendStandIn();
    public final Jt808PlatformStandIn platform = new Jt808PlatformStandIn(backend);
    public final int backendPort;
    public final int platformPort;

    private StandIns() throws IOException {
        backendPort = backend.start(0, "stubs/server/seed.json");
        platformPort = platform.start(0);
        backend.setJt808Server("127.0.0.1", platformPort);
        String url = "http://127.0.0.1:" + backendPort + "/";
        System.setProperty("rycldw.api.url", url);
        System.setProperty("rycldw.update.url", url);
        System.setProperty("rycldw.mgmt.server", "127.0.0.1:" + platformPort);
    }

    /** Both stand-ins back to their first state; the ports stay. */
    public void reset() {
        backend.reset();
        platform.reset();
    }

    public static StandIns start() throws IOException {
        StandIns standIns = new StandIns();
        System.out.println("[stand-ins] backend http://127.0.0.1:" + standIns.backendPort
                + "/, JT/T 808 platform 127.0.0.1:" + standIns.platformPort);
        return standIns;
    }
}
