/*
 * Stand-in for the maker's relay server, an outside server that can't be had here. A plain TCP
 * server on loopback that speaks what the app's service writes and reads (SendCommand,
 * ProcessResult): each request line is "ID[/password];packet,#". A device packet goes to the
 * device stand-in with that ID and its answer comes back. A PROF packet (key 1001,
 * "PROF,cc,p,value~~text") is answered here as "PROF,p,cc,text,#": p 9 changes the password
 * ("changed,new" or "refused,old password"), p 0 lists the server profiles of a kind
 * (own ones, then "1", then the shared ones of other IDs, each "~~~id~~loads~~name~1~common;values",
 * as CustomListProfile parses them), p 1 saves one, p 2 deletes one, p 3 renames one and p 4
 * loads one (counts the load).
 */
package relay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import device.DeviceStandIn;

public class RelayStandIn implements AutoCloseable {
    /** A server profile: its ID, owner (device ID), kind (the app's PrProfile), name, shared flag, loads, values. */
    public static class Profile {
        public final int id;
        public final String owner, kind;
        public String name, values;
        public int common, loads;

        public Profile(int id, String owner, String kind, String name, int common, String values) {
            this.id = id; this.owner = owner; this.kind = kind; this.name = name; this.common = common; this.values = values;
        }
    }

    public final List<Profile> profiles = new CopyOnWriteArrayList<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public volatile String last; // the last request line as it came
    private final Map<String, DeviceStandIn> devices = new ConcurrentHashMap<>();
    private final ServerSocket server = new ServerSocket();

    /** Binds host:port (port 0 picks one); each device is reached under the ID it reports (key 304). */
    public RelayStandIn(String host, int port, DeviceStandIn... devices) throws IOException {
        server.bind(new InetSocketAddress(host, port));
        for (DeviceStandIn d : devices) {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 10; i++) id.append((char) d.value(304, i));
            this.devices.put(id.toString(), d);
        }
    }

    public int getPort() { return server.getLocalPort(); }

    public RelayStandIn start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (s) {
                            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                            for (String line, reply; (line = r.readLine()) != null && (reply = answer(line)) != null; ) {
                                s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                                s.getOutputStream().flush();
                            }
                        } catch (IOException e) { }
                    });
                } catch (IOException e) { }
            }
        });
        return this;
    }

    @Override
    public void close() throws IOException { server.close(); }

    /** One request line to its reply, or null (the connection is dropped) for an unknown ID or a wrong password. */
    public synchronized String answer(String line) {
        try {
            int semi = (last = line).indexOf(';');
            if (semi < 0) return null;
            String[] head = line.substring(0, semi).split("/", 2);
            String id = head[0], password = passwords.getOrDefault(id, "");
            // the app sends at most 10 characters of its password, and none of one up to 2 characters long
            String sent = password.length() > 2 ? (password + "          ").substring(0, 10).trim() : "";
            if (!(head.length > 1 ? head[1].trim() : "").equals(sent)) return null;
            String packet = line.substring(semi + 1).trim();
            if (!packet.startsWith("PROF,")) {
                DeviceStandIn d = devices.get(id);
                return d == null ? null : d.answer(line);
            }
            if (packet.endsWith(",#")) packet = packet.substring(0, packet.length() - 2);
            String[] f = packet.split(",", 4); // PROF, cc, p, value~~text
            int value = Integer.parseInt(f[3].substring(0, f[3].indexOf("~~")));
            String text = f[3].substring(f[3].indexOf("~~") + 2), reply;
            String[] t = text.split(";", 2)[0].split("~"); // kind~name~local~common[~new name] or PASS~old~new
            Profile p = find(id, t[0], t.length > 1 ? t[1] : "", value);
            switch (f[2]) {
                case "9":
                    if (!t[1].trim().equals(password)) reply = "refused,old password";
                    else { passwords.put(id, t[2]); reply = "changed," + t[2]; }
                    break;
                case "0":
                    String[] kind = text.split(","); // kind,server,common
                    StringBuilder b = new StringBuilder();
                    for (Profile q : profiles)
                        if (q.kind.equals(kind[0]) && q.owner.equals(id) && kind[1].equals("1")) b.append("~~~").append(entry(q));
                    b.append("~~~1");
                    for (Profile q : profiles)
                        if (q.kind.equals(kind[0]) && !q.owner.equals(id) && q.common == 1 && kind[2].equals("1")) b.append("~~~").append(entry(q));
                    reply = b + "~~~";
                    break;
                case "1":
                    if (p == null) profiles.add(p = new Profile(profiles.stream().mapToInt(q -> q.id).max().orElse(0) + 1, id, t[0], t[1], 0, ""));
                    p.common = Integer.parseInt(t[3]);
                    p.values = text.split(";", 2)[1];
                    reply = "saved";
                    break;
                case "2":
                    profiles.remove(p);
                    reply = "deleted";
                    break;
                case "3":
                    p.name = t[4];
                    reply = "renamed";
                    break;
                default:
                    p.loads++;
                    reply = "loaded";
            }
            return "PROF," + f[2] + "," + f[1] + "," + reply + ",#";
        } catch (RuntimeException e) {
            return null; // a request it can't read
        }
    }

    /** The profile with that ID, else the caller's own one of that kind and name. */
    private Profile find(String owner, String kind, String name, int id) {
        for (Profile q : profiles) if (q.id == id) return q;
        for (Profile q : profiles) if (q.owner.equals(owner) && q.kind.equals(kind) && q.name.equals(name)) return q;
        return null;
    }

    private static String entry(Profile q) {
        return q.id + "~~" + q.loads + "~~" + q.name + "~1~" + q.common + ";" + q.values;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
