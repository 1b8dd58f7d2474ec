/*
 * Keeps a long-lived push connection to a server on its own thread, and retries ten seconds after
 * each failed or ended attempt until stopped. Each attempt gets push credentials from NetManager,
 * opens a socket, sends an XML login frame and expects a result frame back. It then reads frames
 * in a loop and turns service offers and cancellations into activity launches. A Handler on the
 * constructing thread's looper fires every minute to send a test frame, and it closes the socket
 * if no test frame has arrived for two minutes, which ends the blocked read. Each frame is a type
 * line, body lines and a line holding only a dot.
 */
package com.alravia.android.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.alravia.android.IncomingServiceActivity;
import com.alravia.android.NewServiceActivity;
import com.alravia.android.StatusActivity;
import com.alravia.android.bean.LoginPushBean;
import com.alravia.android.bean.ServiceBean;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.exception.APIException;
import com.alravia.android.net.exception.NetException;
import com.alravia.android.net.exception.ServerException;
import com.alravia.android.service.WTService;
import com.alravia.android.xml.ServiceHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class PushConnection extends Thread implements Handler.Callback {

    /**
     * A test frame is sent every minute, the link counts as dead after two minutes without one
     * arriving, and the thread waits ten seconds between connection attempts.
     */
    private static final long PUSH_SERVER_TIME_OUT = 120000, POLLING_TEST_INTERVAL = 1000 * 60, TIME_RECONNECT = 10 * 1000;

    /**
     * Frame type names, written or expected as the first line of a frame; the login type also
     * names the root element of the login XML.
     */
    private static final String PUSH_TYPE_ERROR = "error", PUSH_TYPE_LOGIN = "login_push", PUSH_TYPE_TEST = "test",
            PUSH_TYPE_RESULT = "result", PUSH_TYPE_SERVICE = "service", PUSH_TYPE_SERVICE_CANCELED = "service_canceled",
            PUSH_TYPE_SERVICE_SCHEDULED_CANCELED = "service_scheduled_canceled";

    private static final String NAMESPACE = "http://rides.example";

    /**
     * Built in the constructor, so heartbeat ticks run on the constructing thread's looper, not on
     * this thread.
     */
    private Handler handler;
    private Socket socket;
    private BufferedReader br;
    private BufferedWriter bw;
    private String host;
    private Context context;
    private int port;
    /**
     * Volatile because setStop is called from other threads while run is looping here.
     */
    private volatile boolean stop = false;
    /**
     * Time of the last test frame; handleMessage compares it with PUSH_SERVER_TIME_OUT.
     */
    private long lastTestReceived = System.currentTimeMillis();

    /**
     * Static, so isConnected reports whichever instance set it last; true only between a
     * successful login reply and the next disconnect.
     */
    private static boolean connected = false;

    public PushConnection(Context context) {
        this.context = context;
        handler = new Handler(this);
    }

    /**
     * Holds this object's monitor for the whole loop so that wait can pause between attempts; the
     * monitor is released during each wait.
     */
    public void run() {

        synchronized (this) {
            while (!stop) {
                try {
                    Message message = connect(context);
                    // Only a result reply counts as a logged-in connection; any other reply, such
                    // as an error frame, skips the read loop and falls through to the retry wait.
                    if (message != null && message.getType() != null && PUSH_TYPE_RESULT.equals(message.getType())) {
                        connected = true;
                        // Each connection starts its heartbeat timeout afresh.
                        lastTestReceived = System.currentTimeMillis();
                        // Starts the heartbeat chain; each handleMessage tick schedules the next
                        // one.
                        handler.sendMessageDelayed(handler.obtainMessage(), POLLING_TEST_INTERVAL);
                        while (!stop) {
                            try {
                                // Blocks until a whole frame arrives; closing the socket from
                                // another thread makes this throw or hit end of stream.
                                message = read();
                                String type = message.getType();
                                if (type == null) {
                                    throw new IOException("Type is null");
                                } else if (PUSH_TYPE_RESULT.equals(type) || PUSH_TYPE_ERROR.equals(type)) {
                                    // Result and error frames after login need no action.
                                    continue;
                                } else if (PUSH_TYPE_TEST.equals(type)) {
                                    // Pushes the timeout forward, e.g. a test frame at t=0 keeps
                                    // the link alive through every check up to t=120000 ms.
                                    lastTestReceived = System.currentTimeMillis();
                                    continue;
                                } else if (PUSH_TYPE_SERVICE.equals(type)) {
                                    ServiceHandler serviceHandler = new ServiceHandler();
                                    try {
                                        // The body is service XML, which ServiceHandler collects
                                        // into a ServiceBean.
                                        Xml.parse(message.getText(), serviceHandler);
                                        ServiceBean serviceBean = serviceHandler.getServiceBean();
                                        // The offer is shown only while the status is ONLINE or
                                        // STOP; any other status, or a null one, drops it.
                                        TaxiStatus ts = WTService.getTaxiStatus();
                                        if (ts != null) {
                                            switch (ts) {
                                                case ONLINE:
                                                case STOP:

                                                    Intent intent = new Intent(context, NewServiceActivity.class);
                                                    intent.putExtra("serviceBean", serviceBean);
                                                    // Starting an activity from a non-activity context
                                                    // needs FLAG_ACTIVITY_NEW_TASK.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                    break;
                                            }
                                        }
                                    } catch (SAXException e) {
                                        // A bad body drops only this frame; the connection stays
                                        // open.
                                        Log.e("", e.getMessage(), e);
                                    }
                                } else if (PUSH_TYPE_SERVICE_CANCELED.equals(type)) {
                                    // Tells the incoming-service screen, via the cancelService
                                    // extra, that its service was canceled.
                                    Intent intent = new Intent(context, IncomingServiceActivity.class);
                                    intent.putExtra("cancelService", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                    context.startActivity(intent);
                                }
                            } catch (IOException e) {
                                // Any read failure, including end of stream or a null type, leaves
                                // the read loop and leads to a reconnect.
                                Log.e("", e.getMessage(), e);
                                break;
                            }
                        }
                    }
                } catch (APIException e) {
                    Log.e("", e.getMessage(), e);
                    // Code 100 stops all retries and opens the status screen with push=true; other
                    // API codes retry after the wait. APIException also covers ServerException
                    // failures from tokenPush in connect.
                    if (e.getCode() == 100) {
                        stop = true;
                        Intent intent = new Intent(context, StatusActivity.class);
                        intent.putExtra("push", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any other failure, such as a refused connection, retries after the wait.
                    Log.e("", e.getMessage(), e);
                }
                connected = false;
                // Reached after every attempt; dropping pending ticks keeps heartbeat chains from
                // piling up across reconnects.
                handler.removeCallbacksAndMessages(null);
                try {
                    // After setStop(true), the outer loop ends once this wait is over.
                    wait(TIME_RECONNECT);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Closes any earlier socket, connects to the host and port handed out by tokenPush, sends the
     * login frame, and returns the server's first reply frame.
     */
    private Message connect(Context context) throws IOException, ServerException,
            NetException {
        closeSocket();
        LoginPushBean loginPushBean = NetManager.getInstance(context).tokenPush();
        host = loginPushBean.getHost();
        port = loginPushBean.getPort();
        socket = new Socket();
        socket.setKeepAlive(true);

        socket.connect(new InetSocketAddress(host, port));
        bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

        // Login XML: a namespaced login_push root with id, token, host and port as plain-text
        // children.
        StringWriter writer = new StringWriter();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag(NAMESPACE, PUSH_TYPE_LOGIN);

        xmlSerializer.startTag("", "id");
        xmlSerializer.text(loginPushBean.getId());
        xmlSerializer.endTag("", "id");

        xmlSerializer.startTag("", "token");
        xmlSerializer.text(loginPushBean.getToken());
        xmlSerializer.endTag("", "token");

        xmlSerializer.startTag("", "host");
        xmlSerializer.text(loginPushBean.getHost());
        xmlSerializer.endTag("", "host");

        xmlSerializer.startTag("", "port");
        xmlSerializer.text(String.valueOf(loginPushBean.getPort()));
        xmlSerializer.endTag("", "port");

        xmlSerializer.endTag(NAMESPACE, PUSH_TYPE_LOGIN);
        xmlSerializer.endDocument();
        send(PUSH_TYPE_LOGIN, writer.toString());
        // The reader is opened only after the login frame is sent, and the reply is parsed by
        // read.
        br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        return read();
    }

    /**
     * Reads one frame, skipping blank lines: the first non-blank line is the type, and later lines
     * are trimmed and joined. Lines "service", "<a>", "  <b/>", "." give type "service" and text
     * "<a><b/>".
     */
    private Message read() throws IOException {
        String line = br.readLine();
        if (line != null) {
            String type = null;

            StringBuilder messageContent = new StringBuilder();

            while (line != null) {
                line = line.trim();
                if (!"".equals(line)) {
                    if (".".equals(line)) {
                        return new Message(type, messageContent.toString());
                    } else if (type == null) {
                        type = line;
                    } else {
                        // Line breaks inside the body are dropped, not kept.
                        messageContent.append(line);
                    }
                }
                line = br.readLine();
            }
            // The stream ended before a dot line, so the partial frame is returned, possibly with
            // a null type, which run treats as a failure.
            return new Message(type, messageContent.toString());

        } else {
            // End of stream before any line at all.
            throw new IOException("Type is null");
        }
    }

    /**
     * Writes a frame in the format read parses: the type line, an optional body line, then a dot
     * line, flushed at once. Throws when no writer is open, such as before connect or after
     * closeSocket.
     */
    private void send(String type, String xml) throws IOException {
        if (bw != null) {
            bw.write(type);
            bw.write("\n");
            if (xml != null) {
                bw.write(xml);
                bw.write("\n");
            }
            bw.write(".\n");
            bw.flush();
        } else {
            throw new IOException("BufferedWriter is null");
        }
    }

    /**
     * Shuts down both directions before closing so a thread blocked in read fails and run moves
     * on. The reader and writer are cleared only when the socket was still open, and once the
     * writer is cleared, send throws.
     */
    public void closeSocket() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (IOException e) {
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
                br = null;
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
                bw = null;
            }
        }
    }

    /**
     * Setting true also closes the socket, so a blocked read ends at once instead of waiting for
     * the heartbeat timeout.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
        if (stop) {
            closeSocket();
        }
    }

    /**
     * Sends a bare test frame; if sending fails, it closes the socket so the read loop fails and
     * run reconnects.
     */
    public void test() {
        try {
            send(PUSH_TYPE_TEST, null);
        } catch (Exception e) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Heartbeat tick. If the last test arrived at t=0, ticks at 60000 and 120000 ms both send
     * tests, since 120000 is not over the limit. At 180000 ms the socket is closed and no new tick
     * is scheduled.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {

        if (System.currentTimeMillis() - lastTestReceived > PUSH_SERVER_TIME_OUT) {
            closeSocket();
        } else {
            test();
            handler.sendMessageDelayed(handler.obtainMessage(), POLLING_TEST_INTERVAL);
        }
        return true;
    }
}
