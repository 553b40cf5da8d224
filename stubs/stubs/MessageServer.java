/**
 * Stands in for the push and IM message server, which can't be had: a small working replacement.
 * On its TCP port (push_port) it speaks TcpPack's framing, a 24-byte header
 * "[[@#$%]]/1.0/&lt;length&gt;/" padded with spaces, then the UTF-8 JSON of the pack's string map.
 * It answers "heart" with "heart", notes the userCode of "login", registers a connection as a push
 * receiver on "pushService"/"triggerPush", and relays every other pack to all connections (IM).
 * Each line on standard input is a NotifyBean JSON to push: registered connections get it as a pack
 * whose jsonParam is that JSON; every other device gets it at its next poll. On its HTTP port it
 * serves push_url (/push): a POST with appcode and imei is answered
 * {"retCode":"1","data":"&lt;NotifyRet JSON: delay and the messages waiting for that device&gt;"}.
 * Each message reaches a device (appcode-imei) once.
 *
 * Usage: java stubs.MessageServer [tcpPort httpPort [delaySeconds]]   (defaults 9601 9602 60)
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageServer {
    private static final String SIGN = "[[@#$%]]";
    private static final int HEAD_LEN = 24;

    private final Gson gson = new Gson();
    private final ServerSocket tcp;
    private final HttpServer http;
    private final long delay;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** Each pushed NotifyBean JSON with the devices it has reached. */
    private final List<Map.Entry<String, Set<String>>> messages = new ArrayList<>();

    private class Conn {
        final Socket sock;
        volatile String userCode;
        volatile boolean receiver;

        Conn(Socket sock) {
            this.sock = sock;
        }

        synchronized void send(Map<String, String> pack) {
            try {
                byte[] data = gson.toJson(pack).getBytes(StandardCharsets.UTF_8);
                StringBuilder head = new StringBuilder(SIGN + "/1.0/" + data.length + "/");
                while (head.length() < HEAD_LEN) head.append(' ');
                OutputStream os = sock.getOutputStream();
                os.write(head.toString().getBytes(StandardCharsets.UTF_8));
                os.write(data);
                os.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    public MessageServer(int tcpPort, int httpPort, long delaySeconds) throws IOException {
        delay = delaySeconds;
        tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/push", ex -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            for (String kv : body.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) form.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            JsonObject ret = new JsonObject();
            ret.addProperty("delay", delay);
            ret.add("msglist", take(form.get("appcode") + "-" + form.get("imei")));
            JsonObject answer = new JsonObject();
            answer.addProperty("retCode", "1");
            answer.addProperty("data", ret.toString());
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try {
                    Conn c = new Conn(tcp.accept());
                    conns.add(c);
                    new Thread(() -> serve(c)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** The userCodes of the connections registered as push receivers. */
    public List<String> receivers() {
        List<String> list = new ArrayList<>();
        for (Conn c : conns) if (c.receiver) list.add(c.userCode);
        return list;
    }

    /** Pushes a NotifyBean JSON to the registered connections; it waits for the others' polls. */
    public synchronized void push(String notifyJson) {
        Set<String> reached = new HashSet<>();
        for (Conn c : conns) {
            if (c.receiver) {
                Map<String, String> pack = new HashMap<>();
                pack.put("action", "push");
                pack.put("method", "");
                pack.put("jsonParam", notifyJson);
                c.send(pack);
                reached.add(c.userCode);
            }
        }
        messages.add(new AbstractMap.SimpleEntry<>(notifyJson, reached));
    }

    private synchronized JsonArray take(String device) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Set<String>> m : messages) {
            if (m.getValue().add(device)) list.add(JsonParser.parseString(m.getKey()));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.sock.getInputStream());
            byte[] head = new byte[HEAD_LEN];
            while (true) {
                in.readFully(head);
                String h = new String(head, StandardCharsets.UTF_8).trim();
                if (!h.startsWith(SIGN)) break;
                byte[] data = new byte[Integer.parseInt(h.split("/")[2].trim())];
                in.readFully(data);
                Map<String, String> pack = gson.fromJson(new String(data, StandardCharsets.UTF_8), Map.class);
                String action = pack.get("action");
                if ("heart".equals(action)) {
                    c.send(pack);
                } else if ("login".equals(action)) {
                    c.userCode = (String) gson.fromJson(pack.get("jsonParam"), Map.class).get("userCode");
                } else if ("pushService".equals(action) && "triggerPush".equals(pack.get("method"))) {
                    c.receiver = true;
                } else {
                    for (Conn o : conns) o.send(pack);
                }
            }
        } catch (IOException | RuntimeException e) {
            // a closed connection or a malformed pack ends it
        }
        c.close();
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException e) {
        }
        for (Conn c : conns) c.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        MessageServer server = new MessageServer(args.length > 1 ? Integer.parseInt(args[0]) : 9601,
                args.length > 1 ? Integer.parseInt(args[1]) : 9602, args.length > 2 ? Long.parseLong(args[2]) : 60);
        System.out.println("message server: tcp " + server.tcpPort() + ", http " + server.http.getAddress().getPort()
                + "/push; each line on stdin is a NotifyBean JSON to push");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            if (!line.trim().isEmpty()) server.push(line.trim());
        }
    }
}
