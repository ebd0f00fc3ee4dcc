package cn.cyronex.iat;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

/**
 * Runs stubs/server (the school server and, on port + 1, the teacher's classroom PC) on a free
 * port of this machine for one test class.
 */
public class StandInServer extends ExternalResource {
    private Process process;
    private int port;

    public StandInServer() {
    }

    /**
     * On a fixed port, for what names its address itself (R.string.version_url names 127.0.0.1:8080);
     * a stand-in already running there is used.
     */
    public StandInServer(int port) {
        this.port = port;
    }

    @Override
    protected void before() throws Throwable {
        if (port != 0) {
            try {
                call("/_control/state");
                return;     // the README's stand-in already runs there
            } catch (IOException e) {
                // none: start one
            }
        }
        // the classroom listens on port + 1: both must be free
        for (int fixed = port; ; ) {
            try (ServerSocket socket = new ServerSocket(fixed); ServerSocket next = new ServerSocket(socket.getLocalPort() + 1)) {
                port = socket.getLocalPort();
                break;
            } catch (IOException e) {
                if (fixed != 0)
                    throw e;
            }
        }
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-" + port + ".log"));
        builder.environment().put("QUIET", "1");
        process = builder.start();
        for (int i = 0; i < 100; i++) {
            try (Socket classroom = new Socket("127.0.0.1", port + 1)) {
                call("/_control/state");
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stubs/server did not start");
    }

    @Override
    protected void after() {
        if (process != null)
            process.destroy();
    }

    /** host:port of the school server, as a student types it. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    /** Calls a path of the stand-in (e.g. its control), on the school port or, with port + 1, the classroom. */
    public String call(String path) throws IOException {
        return call(port, path);
    }

    public String call(int onPort, String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + onPort + path).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
