package tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the TV app's REST API, which can't be had here: a small player with a
 * queue, a position that runs while playing, volume and skippable segments, served on
 * 127.0.0.1 as GET /api/player and POST /api/control, behind a Bearer token.
 * <p>
 * Run: {@code java stubs/tv/TvApiStub.java PORT TOKEN QUEUE_FILE [offline]} (PORT 0 takes
 * a free one). Each line of the queue file is {@code title|artist|seconds|poster|skipStart-skipEnd},
 * the last two may be empty. It starts playing the first item.
 */
public class TvApiStub {

    public static final class Item {
        final String title, artist, poster;
        final double duration, skipStart, skipEnd;

        /** Parses one queue line. */
        public Item(String line) {
            String[] f = (line + "||||").split("\\|", -1);
            title = f[0].trim();
            artist = f[1].trim();
            duration = Double.parseDouble(f[2].trim());
            poster = f[3].trim();
            String[] skip = f[4].trim().split("-");
            skipStart = skip.length == 2 ? Double.parseDouble(skip[0]) : -1;
            skipEnd = skip.length == 2 ? Double.parseDouble(skip[1]) : -1;
        }
    }

    private final HttpServer server;
    private final String token;
    private final List<Item> queue;
    public volatile boolean connected;
    private int index = 0;
    private String status;
    private double position = 0, volume = 0.5;
    private boolean muted = false;
    private long since = System.nanoTime();

    public TvApiStub(int port, String token, List<Item> queue, boolean connected) throws IOException {
        this.token = token;
        this.queue = queue;
        this.connected = connected;
        status = queue.isEmpty() ? "idle" : "playing";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/player", exchange -> answer(exchange, null));
        server.createContext("/api/control", exchange -> answer(exchange,
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** GET /api/player without a body, POST /api/control with one. */
    private void answer(HttpExchange exchange, String body) throws IOException {
        int code = 200;
        String reply;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            reply = "{\"error\":\"unauthorized\"}";
        } else if (body == null) {
            reply = player();
        } else {
            reply = control(body);
            if (reply == null) {
                code = 400;
                reply = "{\"error\":\"bad command\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Position now; while playing it runs with the clock, up to the item's end. */
    public synchronized double position() {
        if (!"playing".equals(status)) return position;
        return Math.min(queue.get(index).duration, position + (System.nanoTime() - since) / 1e9);
    }

    private void moveTo(double seconds) {
        position = Math.max(0, Math.min(queue.get(index).duration, seconds));
        since = System.nanoTime();
    }

    public synchronized String player() {
        boolean idle = "idle".equals(status);
        Item item = queue.isEmpty() ? null : queue.get(index);
        double at = position();
        StringBuilder data = new StringBuilder("{\"status\":\"").append(status)
                .append("\",\"source\":\"").append(idle ? "none" : "queue").append('"')
                .append(",\"volume\":").append(volume).append(",\"muted\":").append(muted);
        if (!idle && item != null) {
            data.append(",\"title\":").append(quote(item.title)).append(",\"artist\":").append(quote(item.artist))
                    .append(",\"subtitle\":\"\",\"position\":").append(at).append(",\"duration\":").append(item.duration)
                    .append(",\"poster\":").append(quote(item.poster));
            if (at >= item.skipStart && at < item.skipEnd) {
                data.append(",\"skip\":{\"start\":").append(item.skipStart).append(",\"end\":").append(item.skipEnd).append('}');
            }
        }
        return "{\"presence\":{\"tvConnected\":" + connected + "},\"data\":" + data + "}}";
    }

    /** Applies one command to the player; null when it is not one. */
    public synchronized String control(String json) {
        String type = field(json, "type", "\"([A-Z_]+)\"");
        if (type == null || queue.isEmpty()) return null;
        String number = field(json, "SEEK".equals(type) ? "position" : "SEEK_RELATIVE".equals(type) ? "delta" : "volume",
                "(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)");
        moveTo(position());
        switch (type) {
            case "PLAY_PAUSE":
                status = "playing".equals(status) ? "paused" : "playing";
                break;
            case "NEXT":
            case "PREVIOUS":
                index = Math.max(0, Math.min(queue.size() - 1, index + ("NEXT".equals(type) ? 1 : -1)));
                moveTo(0);
                break;
            case "STOP":
                status = "idle";
                moveTo(0);
                break;
            case "SEEK":
            case "SEEK_RELATIVE":
                if (number == null) return null;
                moveTo(("SEEK".equals(type) ? 0 : position) + Double.parseDouble(number));
                break;
            case "VOLUME":
                if (number == null) return null;
                volume = Math.max(0, Math.min(1, Double.parseDouble(number)));
                break;
            case "SKIP_SEGMENT":
                Item item = queue.get(index);
                if (position >= item.skipStart && position < item.skipEnd) moveTo(item.skipEnd);
                break;
            default:
                return null;
        }
        return "{\"ok\":true}";
    }

    private static String field(String json, String name, String value) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*" + value).matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Reads a queue file, one item a line. */
    public static List<Item> readQueue(String path) throws IOException {
        List<Item> queue = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            if (!line.isBlank()) queue.add(new Item(line));
        }
        return queue;
    }

    public static void main(String[] args) throws IOException {
        List<Item> queue = readQueue(args[2]);
        TvApiStub tv = new TvApiStub(Integer.parseInt(args[0]), args[1], queue, !(args.length > 3 && "offline".equals(args[3])));
        System.out.println("TV stand-in on " + tv.url() + ", " + queue.size() + " items");
    }
}
