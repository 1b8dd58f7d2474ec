/*
 * Stand-in for the dispatch backend's push side, written for this project. It speaks the line
 * protocol of the app's net/PushConnection: a message is a type line, the XML on the following
 * lines, and a line "."; the app opens with login_push (id and token from the pushtoken call),
 * is answered with result (or error when the token is wrong), and sends test, which is echoed.
 * The backend sends service and service_canceled to the logged-in taxis' connections.
 */
package com.alravia.stubs.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PushServer {

    private class Conn {
        final Socket socket;
        final Writer out;
        volatile String taxiId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized boolean send(String type, String xml) {
            try {
                out.write(type + "\n" + (xml == null ? "" : xml + "\n") + ".\n");
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            synchronized (conns) {
                conns.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private final DispatchServer backend;
    private final List<Conn> conns = new ArrayList<Conn>();
    private ServerSocket server;
    private Thread acceptThread;

    PushServer(DispatchServer backend) {
        this.backend = backend;
    }

    void start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(DispatchServer.HOST), port));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Conn c = new Conn(server.accept());
                        synchronized (conns) {
                            conns.add(c);
                        }
                        Thread r = new Thread(new Runnable() {
                            public void run() {
                                serve(c);
                            }
                        }, "push-conn");
                        r.setDaemon(true);
                        r.start();
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept
                    }
                }
            }
        }, "push-accept");
        t.setDaemon(true);
        t.start();
        acceptThread = t;
    }

    int getPort() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
            // The port is free only once the blocked accept has returned: a quick restart on it
            // would fail to bind otherwise.
            acceptThread.join(5000);
        } catch (IOException | InterruptedException e) {
            // ignore
        }
        for (Conn c : snapshot()) c.close();
    }

    /** Reads messages as PushConnection.read does: type line, trimmed content lines, ".". */
    private void serve(Conn c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String type = null;
            StringBuilder text = new StringBuilder();
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (!".".equals(line)) {
                    if (type == null) type = line;
                    else text.append(line);
                    continue;
                }
                if ("login_push".equals(type)) {
                    String id = field(text, "id");
                    if (backend.pushLoginValid(id, field(text, "token"))) {
                        c.taxiId = id;
                        c.send("result", "<result><code>0</code></result>");
                    } else {
                        c.send("error", "<error><code>40</code></error>");
                        break;
                    }
                } else if ("test".equals(type)) {
                    c.send("test", null);
                }
                type = null;
                text.setLength(0);
            }
        } catch (IOException e) {
            // connection dropped
        }
        c.close();
    }

    private static String field(CharSequence xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private List<Conn> snapshot() {
        synchronized (conns) {
            return new ArrayList<Conn>(conns);
        }
    }

    /** To every connection logged in as taxiId; returns how many took it. */
    int send(String taxiId, String type, String xml) {
        int n = 0;
        for (Conn c : snapshot())
            if (taxiId.equals(c.taxiId) && c.send(type, xml)) n++;
        return n;
    }

    /** To every logged-in connection; returns how many took it. */
    int sendAll(String type, String xml) {
        int n = 0;
        for (Conn c : snapshot())
            if (c.taxiId != null && c.send(type, xml)) n++;
        return n;
    }

    int count(String taxiId) {
        int n = 0;
        for (Conn c : snapshot())
            if (taxiId.equals(c.taxiId)) n++;
        return n;
    }
}
