/*
 * Stand-in for the distilling controller, an outside device that can't be had here. A plain TCP
 * server on loopback that speaks the packet format the app's service writes and reads: it keeps
 * the values written to it by key and channel, answers reads from them, reports key 503 (process)
 * and key 502 (state) and the alarm it is given in every reply, counts its own seconds and records
 * what it was asked (last, packets). answer() holds the packet logic,
 * serve() runs it over any pair of streams (a TCP connection or a Bluetooth socket's streams).
 */
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStandIn implements AutoCloseable {
    public static final int VERSION = 5030, SENSORS = 3, VOLTS = 220;
    public static final String ID = "1234567890";
    private final Map<String, Integer> values = new ConcurrentHashMap<>();
    /** The alarm digit (the app's DispDopInfo, e.g. 2 water flow) it reports; 0 none. */
    public volatile int alarm;
    /** The last request line as it came; every valid packet as "cc,p,kkkk,nn,vvvv". */
    public volatile String last;
    public final List<String> packets = new CopyOnWriteArrayList<>();
    private final long started = System.currentTimeMillis();
    private final ServerSocket server = new ServerSocket();

    public DeviceStandIn(String host, int port) throws IOException {
        server.bind(new InetSocketAddress(host, port));
        set(510, 0, VERSION);
        set(511, 0, SENSORS);
        set(425, 0, VOLTS);
        for (int i = 0; i < 10; i++) set(304, i, ID.charAt(i)); // the device's ID, one character code a channel
    }

    public int getPort() { return server.getLocalPort(); }

    public DeviceStandIn start() {
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (s) { serve(s.getInputStream(), s.getOutputStream()); } catch (IOException e) { }
                    });
                } catch (IOException e) { }
            }
        });
        return this;
    }

    @Override
    public void close() throws IOException { server.close(); }

    /** Answers each CR LF terminated request read from in until the stream ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            String reply = answer(line);
            if (reply != null) { out.write(reply.getBytes(StandardCharsets.US_ASCII)); out.flush(); }
        }
    }

    public int value(int key, int channel) { return values.getOrDefault(key + "/" + channel, 0); }

    /** A value set on the device itself, as from its own panel. */
    public void set(int key, int channel, int value) { values.put(key + "/" + channel, value); }

    /**
     * One request ("[+IPD,bt:][ID[/password];][wiCRC]packet,#") to its reply, or null if it is
     * not a valid packet. The packet is "cc,p,kkkk,nn,vvvv" with four pairs of characters
     * swapped and the four commas replaced by digits; p 1 is a write, anything else a read.
     */
    public synchronized String answer(String request) {
        try {
            String s = (last = request).trim();
            boolean bt = s.startsWith("+IPD,bt:");
            s = s.substring(Math.max(s.lastIndexOf(';'), s.lastIndexOf(':')) + 1);
            if (s.endsWith(",#")) s = s.substring(0, s.length() - 2);
            if (s.startsWith("wi")) {
                int crc = 5;
                for (char c : s.substring(5).toCharArray()) crc += c;
                if ((crc & 255) != Integer.parseInt(s.substring(2, 5))) return null;
                s = s.substring(5);
            }
            if (s.length() < 17) return null;
            char[] b = s.toCharArray();
            swap(b, 14, 1); swap(b, 16, 6); swap(b, 7, 0); swap(b, 8, 13);
            s = new String(b);
            int cmd = Integer.parseInt(s.substring(0, 2)), key = Integer.parseInt(s.substring(5, 9));
            int channel = Integer.parseInt(s.substring(10, 12));
            packets.add(s.substring(0, 2) + "," + s.charAt(3) + "," + s.substring(5, 9) + "," + s.substring(10, 12) + "," + s.substring(13));
            if (s.charAt(3) == '1') set(key, channel, Integer.parseInt(s.substring(13)));
            int state = value(502, 0), sensors = value(511, 0);
            // cmd, key, error number, process, state, alarm, a filler, value
            b = String.format("%02d%04d%02d%03d%03d%d0%04d", cmd, key, 0, value(503, 0), state, alarm, value(key, channel)).toCharArray();
            swap(b, 17, 3); swap(b, 19, 4); swap(b, 18, 10); swap(b, 16, 0);
            int[] t = new int[6];
            for (int i = 1; i <= 5; i++) t[i] = i <= sensors ? 250 : 0; // 25.0 C
            int power = state != 0 && state != 100 ? 1500 : 0;
            int seconds = (int) ((System.currentTimeMillis() - started) / 1000);
            // group, temperatures 1-3, power W, pressure, water, level, heads level, channel, seconds, temperatures 4-5, atmospheric mm
            return (bt ? "bt" : "") + new String(b) + "," + t[1] + "," + t[2] + "," + t[3] + "," + power + ",0,0,0,0," + channel
                    + "," + seconds + "," + t[4] + "," + t[5] + ",760\r\n";
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void swap(char[] b, int i, int j) { char c = b[i]; b[i] = b[j]; b[j] = c; }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
