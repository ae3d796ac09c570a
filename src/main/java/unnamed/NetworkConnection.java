/*
 * Reaches one peer, either by hosting a socket with startHosting or by joining "host:port", then
 * reads lines on a daemon thread until the stream ends. Callers add listeners, start the
 * connection, send, and finally close. state moves from CONNECTING to CONNECTED, then to
 * DISCONNECTED once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

/** One TCP peer, one JSON message a line. Writes go out in order on one thread; received messages reach the listeners on the main thread. */
public class NetworkConnection {
    public final String host;
    /**
     * Volatile because startHosting replaces it with the bound port while other threads may call
     * label.
     */
    public volatile int port;
    public final ObservableState state = new ObservableState(ConnectionState.CONNECTING);
    private final CopyOnWriteArrayList<Consumer<GameMessage>> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor(NetworkConnection::daemon);
    private volatile ServerSocket server;
    private volatile Socket socket;
    private volatile Writer out;

    public NetworkConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String label() {
        return host + ":" + port;
    }

    /** Binds before returning, so label() names the bound port; the peer is awaited in the background. */
    public void startHosting() {
        try {
            // The backlog is 1 on the given address; port 0 binds any free port, which the next
            // line records.
            server = new ServerSocket(port, 1, InetAddress.getByName(host));
            port = server.getLocalPort();
            open(server::accept);
        } catch (Exception e) {
            ErrorReporter.report(e);
            close();
        }
    }

    public void join(String code) {
        int colon = code.lastIndexOf(':');
        // lastIndexOf lets the host part contain colons. A code without a colon fails on the
        // background thread, where the error is reported and the connection closed.
        open(() -> new Socket(code.substring(0, colon), Integer.parseInt(code.substring(colon + 1))));
    }

    private void open(Callable<Socket> connect) {
        daemon(() -> {
            try (Socket s = connect.call()) {
                socket = s;
                // If close ran during connecting, stop here; the try then closes the new socket.
                if (state.getValue() == ConnectionState.DISCONNECTED) return;
                if (server != null) server.close();
                out = new OutputStreamWriter(s.getOutputStream(), Encodings.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), Encodings.UTF_8));
                // The state listeners run here, before the first line is read, so what they send precedes any reply to the peer.
                state.setValue(ConnectionState.CONNECTED);
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        GameMessage m = Messages.parse(line);
                        // Each parsed message is posted to the main thread. A listener that throws
                        // is reported without stopping the others, and a line that fails to parse
                        // is reported and skipped.
                        main.post(() -> listeners.forEach(l -> {
                            try {
                                l.accept(m);
                            } catch (RuntimeException e) {
                                ErrorReporter.report(e);
                            }
                        }));
                    } catch (RuntimeException e) {
                        ErrorReporter.report(e);
                    }
                }
            } catch (Exception e) {
                // Errors caused by a deliberate close, such as the socket closing under readLine,
                // are not reported.
                if (state.getValue() != ConnectionState.DISCONNECTED) ErrorReporter.report(e);
            } finally {
                close();
            }
        }).start();
    }

    public Subscription addListener(Consumer<GameMessage> listener) {
        listeners.add(listener);
        return new Subscription(() -> listeners.remove(listener));
    }

    /** Dropped before the socket is up and after close. */
    public void send(GameMessage message) {
        // The line is built on the caller's thread, and the single writer thread sends lines in
        // call order.
        String line = message.serialize() + "\n";
        try {
            writer.execute(() -> {
                try {
                    if (out != null) out.append(line).flush();
                } catch (Exception e) {
                    close();
                }
            });
        } catch (RejectedExecutionException afterClose) {
        }
    }

    public void close() {
        synchronized (this) {
            // The check and the set share one lock, so only the first call notifies state
            // listeners and tears down.
            if (state.getValue() == ConnectionState.DISCONNECTED) return;
            state.setValue(ConnectionState.DISCONNECTED);
        }
        // shutdown still runs writes already queued and rejects new ones, which send ignores.
        // Closing the sockets unblocks accept or readLine on the net thread.
        writer.shutdown();
        try {
            if (server != null) server.close();
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "net");
        t.setDaemon(true);
        return t;
    }
}
