/*
 * Stand-in for the SHOUTcast directory API and the stations' ICY stream servers (test scope), used
 * because the real hosts cannot be reached from here. It listens on 127.0.0.1 (ephemeral port) and
 * serves, with data from /shoutcast/directory.txt on the class path:
 *   - directory requests in proxy form (GET http://api.shoutcast.com/... HTTP/1.1), see useAsProxy():
 *     /genre/primary, /genre/secondary, /legacy/stationsearch, /station/nowplaying,
 *     /station/advancedsearch, /legacy/Top500 and /sbin/tunein-station.pls;
 *   - ICY streams in origin form (GET /stream/ID?sid=1 HTTP/1.1): silent MP3 frames with a
 *     StreamTitle metadata block every metaint audio bytes; the song moves on every songBytes.
 *     With quietTitles, a block is empty while the station's song is the one it last announced.
 * Plain JDK only; one daemon thread per connection.
 */
package com.shoutcast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class DirectoryServer {
    private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final int FRAME_LENGTH = 417; // MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no padding
    private static final long MAX_STREAM_MILLIS = 10 * 60 * 1000L;

    /** Audio bytes between two metadata blocks (the icy-metaint header). */
    public volatile int metaint = 8192;
    /** Audio bytes after which a stream moves on to the station's next song. */
    public volatile int songBytes = 48000;
    /** Pace of a stream, counting audio bytes. */
    public volatile int bytesPerSecond = 16000;
    /** Channels of a stream's frames: 2, or 1 for mono. */
    public volatile int channels = 2;
    /** Whether a metadata block is empty (length 0) while the station's song is unchanged. */
    public volatile boolean quietTitles;

    private static final class Genre {
        final long id, parentId;
        final String name;
        Genre(long id, String name, long parentId) { this.id = id; this.name = name; this.parentId = parentId; }
    }

    private static final class Station {
        final long id, genreId;
        final String name, mt;
        final int br, lc;
        final String[] songs;
        volatile int current; // index of the song a new listener starts with
        volatile String announced; // the song the last metadata block named
        Station(String[] f) {
            id = Long.parseLong(f[1]); name = f[2]; genreId = Long.parseLong(f[3]); mt = f[4];
            br = Integer.parseInt(f[5]); lc = Integer.parseInt(f[6]); songs = f[7].split(";");
        }
        String song() { return songs[current % songs.length]; }
    }

    private final Map<Long, Genre> genres = new LinkedHashMap<>();
    private final Map<Long, Station> stations = new LinkedHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;

    private DirectoryServer() throws IOException {
        try (InputStream in = DirectoryServer.class.getResourceAsStream("/shoutcast/directory.txt")) {
            if (in == null) throw new IOException("/shoutcast/directory.txt not on the class path");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f[0].equals("genre")) {
                    Genre g = new Genre(Long.parseLong(f[1]), f[2], Long.parseLong(f[3]));
                    genres.put(g.id, g);
                } else if (f[0].equals("station")) {
                    Station s = new Station(f);
                    stations.put(s.id, s);
                }
            }
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Loads the data, binds 127.0.0.1 on an ephemeral port and starts accepting connections. */
    public static DirectoryServer start() throws IOException {
        DirectoryServer d = new DirectoryServer();
        Thread t = new Thread(d::acceptLoop, "DirectoryServer-accept");
        t.setDaemon(true);
        t.start();
        return d;
    }

    public int port() { return server.getLocalPort(); }

    /** Routes java.net.URLConnection's http:// requests through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Closes the listening socket and every open connection (which ends running streams). */
    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        dropConnections();
    }

    /** Closes every open connection, as a network that drops them does. */
    public void dropConnections() {
        for (Socket s : open) close(s);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> handle(s), "DirectoryServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed by stop()
            }
        }
    }

    private void handle(Socket s) {
        try {
            s.setSoTimeout(10000);
            String requestLine = readHead(s.getInputStream());
            String[] parts = requestLine.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length < 2 || !parts[0].equals("GET")) { reply(out, 404, "text/plain", ""); return; }
            String target = parts[1];
            if (target.regionMatches(true, 0, "http://", 0, 7)) { // proxy form: drop scheme and host
                int slash = target.indexOf('/', 7);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/{2,}", "/");
            Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            route(path, query, out);
        } catch (IOException | RuntimeException ignored) {
            // client went away or sent garbage: just close
        } finally {
            close(s);
        }
    }

    /**
     * The directory's developer key (k) and output format (f) parameters are never read, so every
     * listing comes back as XML.
     */
    private void route(String path, Map<String, String> q, OutputStream out) throws IOException {
        switch (path) {
            case "/genre/primary":
                genreList(out, 0, q);
                return;
            case "/genre/secondary":
                genreList(out, parseLong(q.get("parentid"), -1), q);
                return;
            case "/legacy/stationsearch": {
                String term = lower(q.get("search"));
                stationList(out, q, s -> lower(s.name).contains(term), false);
                return;
            }
            case "/station/nowplaying": {
                String term = lower(q.get("ct"));
                stationList(out, q, s -> lower(s.song()).contains(term), false);
                return;
            }
            case "/station/advancedsearch": {
                long g = parseLong(q.get("genre_id"), -1);
                stationList(out, q, s -> s.genreId == g || parentOf(s.genreId) == g, false);
                return;
            }
            case "/legacy/Top500":
                stationList(out, q, s -> true, true);
                return;
            case "/sbin/tunein-station.pls":
                playlist(out, stations.get(parseLong(q.get("id"), -1)));
                return;
            default:
                if (path.startsWith("/stream/")) {
                    stream(out, stations.get(parseLong(path.substring(8), -1)));
                } else {
                    reply(out, 404, "text/plain", "");
                }
        }
    }

    private void genreList(OutputStream out, long parentId, Map<String, String> q) throws IOException {
        List<Genre> list = genres.values().stream().filter(g -> g.parentId == parentId).collect(Collectors.toList());
        StringBuilder b = new StringBuilder(XML_HEAD)
                .append("<response><statusCode>200</statusCode><data><genrelist>");
        for (Genre g : limit(list, q.get("limit"))) {
            boolean children = genres.values().stream().anyMatch(c -> c.parentId == g.id);
            b.append("<genre name=\"").append(esc(g.name)).append("\" id=\"").append(g.id)
                    .append("\" parentid=\"").append(g.parentId).append("\" haschildren=\"").append(children).append("\"/>");
        }
        b.append("</genrelist></data></response>");
        reply(out, 200, "text/xml; charset=UTF-8", b.toString());
    }

    private void stationList(OutputStream out, Map<String, String> q, Predicate<Station> match, boolean byListeners)
            throws IOException {
        String mt = q.get("mt");
        List<Station> list = stations.values().stream()
                .filter(s -> mt == null || mt.isEmpty() || s.mt.equalsIgnoreCase(mt))
                .filter(match).collect(Collectors.toList());
        if (byListeners) list.sort(Comparator.comparingInt((Station s) -> s.lc).reversed());
        StringBuilder b = new StringBuilder(XML_HEAD).append("<stationlist><tunein base=\"/sbin/tunein-station.pls\"")
                .append(" base-m3u=\"/sbin/tunein-station.m3u\" base-xspf=\"/sbin/tunein-station.xspf\"/>");
        for (Station s : limit(list, q.get("limit"))) {
            Genre g = genres.get(s.genreId);
            b.append("<station name=\"").append(esc(s.name)).append("\" mt=\"").append(esc(s.mt))
                    .append("\" id=\"").append(s.id).append("\" br=\"").append(s.br)
                    .append("\" genre=\"").append(esc(g == null ? "" : g.name))
                    .append("\" ct=\"").append(esc(s.song())).append("\" lc=\"").append(s.lc).append("\"/>");
        }
        b.append("</stationlist>");
        reply(out, 200, "text/xml; charset=UTF-8", b.toString());
    }

    private void playlist(OutputStream out, Station s) throws IOException {
        String body = s == null ? "[playlist]\nnumberofentries=0\nVersion=2\n"
                : "[playlist]\nnumberofentries=1\nFile1=http://127.0.0.1:" + port() + "/stream/" + s.id + "?sid=1"
                + "\nTitle1=" + s.name + "\nLength1=-1\nVersion=2\n";
        reply(out, 200, "audio/x-scpls", body);
    }

    private void stream(OutputStream out, Station s) throws IOException {
        if (s == null) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        // Metadata blocks are sent whether or not the request asked for them; ICY servers add them
        // only when the request carries an Icy-MetaData: 1 header.
        int meta = metaint, perSong = songBytes, pace = bytesPerSecond, mode = channels == 1 ? 0xC0 : 0;
        out.write(("ICY 200 OK\r\nicy-name: " + s.name + "\r\ncontent-type: audio/mpeg\r\nicy-br: " + s.br
                + "\r\nicy-metaint: " + meta + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        int first = s.current;
        long start = System.currentTimeMillis(), audio = 0;
        byte[] buf = new byte[4096];
        // A stream ends after ten minutes here; a real station's stream runs until the listener
        // leaves.
        while (System.currentTimeMillis() - start < MAX_STREAM_MILLIS) {
            for (int left = meta; left > 0; ) { // meta bytes of audio, frames continuing across blocks
                int n = Math.min(left, buf.length);
                for (int i = 0; i < n; i++) {
                    int pos = (int) ((audio + i) % FRAME_LENGTH);
                    buf[i] = (byte) (pos == 0 ? 0xFF : pos == 1 ? 0xFB : pos == 2 ? 0x90 : pos == 3 ? mode : 0);
                }
                out.write(buf, 0, n);
                audio += n;
                left -= n;
                long wait = start + audio * 1000 / Math.max(1, pace) - System.currentTimeMillis();
                if (wait > 0) {
                    try { Thread.sleep(wait); } catch (InterruptedException e) { return; }
                }
            }
            int index = first + (int) (audio / Math.max(1, perSong));
            // A station's song moves on only while one of its streams runs, and so does the ct
            // that listings show; a real station changes songs whether or not anyone is listening.
            if (index != first) s.current = index % s.songs.length;
            String title = s.songs[index % s.songs.length];
            out.write(quietTitles && title.equals(s.announced) ? new byte[1] : metadata(title));
            s.announced = title;
            out.flush();
        }
    }

    /** One length byte L, then L*16 bytes holding StreamTitle='...'; padded with zeros. */
    static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] b = new byte[1 + blocks * 16];
        b[0] = (byte) blocks;
        System.arraycopy(text, 0, b, 1, Math.min(text.length, blocks * 16));
        return b;
    }

    private static void reply(OutputStream out, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + (code == 200 ? "200 OK" : "404 Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    /** Reads the request head up to the blank line and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, state = 0; // counts the bytes of a trailing \r\n\r\n (or \n\n)
        while ((c = in.read()) != -1 && head.size() < 16384) {
            head.write(c);
            if (c == '\n') { if (++state >= 2) break; } else if (c != '\r') state = 0;
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int eol = text.indexOf('\n');
        return (eol < 0 ? text : text.substring(0, eol)).trim();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** limit=offset,count (or limit=count): skips offset, returns at most count. */
    private static <T> List<T> limit(List<T> list, String limit) {
        if (limit == null || limit.isEmpty()) return list;
        String[] p = limit.split(",");
        int offset = p.length > 1 ? (int) parseLong(p[0].trim(), 0) : 0;
        int count = (int) parseLong(p[p.length - 1].trim(), list.size());
        offset = Math.max(0, Math.min(offset, list.size()));
        return list.subList(offset, Math.min(list.size(), offset + Math.max(0, count)));
    }

    private long parentOf(long genreId) {
        Genre g = genres.get(genreId);
        return g == null ? -1 : g.parentId;
    }

    private static long parseLong(String s, long fallback) {
        try { return Long.parseLong(s); } catch (RuntimeException e) { return fallback; }
    }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private void close(Socket s) {
        open.remove(s);
        try { s.close(); } catch (IOException ignored) { }
    }
}
