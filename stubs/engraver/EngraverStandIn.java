/*
 * Engraver stand-in: not the device, a plain simulation of its Wi-Fi side so that the app can run
 * without one. TCP (default 8080): "?" gives a status report of a simulated position, each command
 * line gets "ok"; jogs, "$H" and "G92" move or zero that position, "[ESP210]" lists the files in
 * its folder, "[ESP801]/name" gives a file's bounds, "[ESP220]/name" runs a file for a few seconds
 * and Ctrl-X stops it. HTTP (default 80): "POST /upload" stores a file in the folder, "GET /path"
 * serves a file from it. Java 17, no dependencies:
 *     java stubs/engraver/EngraverStandIn.java [tcpPort] [httpPort] [folder]
 */
package engraver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngraverStandIn implements Closeable {
    private static final Pattern WORD = Pattern.compile("([A-Z])\\s*(-?[0-9]*\\.?[0-9]+)");
    private static final long RUN_MILLIS = 10000;

    private final File folder;
    private final ServerSocket tcp;
    private final ServerSocket http;

    /** Machine position, work offset (WCO), feed; a jog lasts until busyUntil. */
    private double mx, my, wx, wy, feed;
    private long busyUntil;
    /** The file running, its points (work coordinates) and start time; runName is null when idle. */
    private String runName;
    private List<double[]> runPoints;
    private long runStart;

    private interface Server {
        void serve(Socket socket) throws IOException;
    }

    public EngraverStandIn(int tcpPort, int httpPort, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        tcp = new ServerSocket(tcpPort);
        http = new ServerSocket(httpPort);
        accept(tcp, this::serveTcp);
        accept(http, this::serveHttp);
    }

    public static void main(String[] args) throws IOException {
        EngraverStandIn e = new EngraverStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 80, new File(args.length > 2 ? args[2] : "engraver-files"));
        System.out.println("Engraver stand-in: TCP " + e.tcpPort() + ", HTTP " + e.httpPort()
                + ", files in " + e.folder.getAbsolutePath());
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        http.close();
    }

    private static void accept(ServerSocket server, Server handler) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            handler.serve(socket);
                        } catch (IOException ignored) {
                            // the client went away
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Real-time bytes "?" and Ctrl-X act at once; other bytes make lines ended by "\n". */
    private void serveTcp(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            String reply = null;
            if (b == '?') {
                reply = status();
            } else if (b == 0x18) {
                stop();
            } else if (b == '\n') {
                String command = line.toString().trim();
                line.setLength(0);
                if (!command.isEmpty()) {
                    reply = command(command);
                }
            } else if (b != '\r') {
                line.append((char) b);
            }
            if (reply != null) {
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private synchronized String status() {
        long now = System.currentTimeMillis();
        String state = now < busyUntil ? "Jog" : "Idle";
        String sd = "";
        if (runName != null) {
            double done = (now - runStart) / (double) RUN_MILLIS;
            if (!runPoints.isEmpty()) {
                double[] p = runPoints.get((int) Math.min(runPoints.size() - 1, done * runPoints.size()));
                mx = p[0] + wx;
                my = p[1] + wy;
            }
            if (done >= 1) {
                runName = null;
            } else {
                state = "Run";
                sd = String.format(Locale.ROOT, "|SD:%.2f,/%s", done * 100, runName);
            }
        }
        return String.format(Locale.ROOT, "<%s|MPos:%.3f,%.3f,0.000|FS:%d,0|WCO:%.3f,%.3f,0.000%s>\r\n",
                state, mx, my, state.equals("Idle") ? 0 : (int) feed, wx, wy, sd);
    }

    private synchronized void stop() {
        runName = null;
        busyUntil = 0;
    }

    private synchronized String command(String command) throws IOException {
        String up = command.toUpperCase(Locale.ROOT);
        if (up.startsWith("[ESP210]")) {
            return listing();
        }
        if (up.startsWith("[ESP801]") || up.startsWith("[ESP220]")) {
            File file = file(command.substring(8));
            if (file == null) {
                return "error:no such file " + command.substring(8).trim() + "\r\n";
            }
            List<double[]> points = points(file);
            if (up.startsWith("[ESP801]")) {
                double[] b = {0, 0, 0, 0};
                for (int i = 0; i < points.size(); i++) {
                    double[] p = points.get(i);
                    b = i == 0 ? new double[]{p[0], p[1], p[0], p[1]} : new double[]{Math.min(b[0], p[0]),
                            Math.min(b[1], p[1]), Math.max(b[2], p[0]), Math.max(b[3], p[1])};
                }
                return String.format(Locale.ROOT, "bounds:(%.3f,%.3f),(%.3f,%.3f)\r\nok\r\n", b[0], b[1], b[2], b[3]);
            }
            if (runName != null) {
                return "error:67\r\n";
            }
            runName = file.getName();
            runPoints = points;
            runStart = System.currentTimeMillis();
            return "ok\r\n";
        }
        if (up.startsWith("[ESP")) {
            return "error:unknown command " + command + "\r\n";
        }
        Map<Character, Double> words = words(up);
        if (up.startsWith("$H")) {
            mx = 0;
            my = 0;
        } else if (up.startsWith("$J=")) {
            boolean relative = up.contains("G91");
            double x = words.containsKey('X') ? words.get('X') + (relative ? mx : wx) : mx;
            double y = words.containsKey('Y') ? words.get('Y') + (relative ? my : wy) : my;
            feed = words.containsKey('F') ? words.get('F') : feed;
            long millis = feed > 0 ? (long) (Math.hypot(x - mx, y - my) / feed * 60000) : 0;
            busyUntil = Math.max(busyUntil, System.currentTimeMillis()) + millis;
            mx = x;
            my = y;
        } else if (up.startsWith("G92")) {
            wx = words.containsKey('X') ? mx - words.get('X') : wx;
            wy = words.containsKey('Y') ? my - words.get('Y') : wy;
        }
        return "ok\r\n";
    }

    private String listing() {
        StringBuilder sb = new StringBuilder();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        long used = 0;
        for (File f : files) {
            sb.append("[FILE:/").append(f.getName()).append("|SIZE:").append(f.length()).append("]\r\n");
            used += f.length();
        }
        long free = folder.getUsableSpace();
        return sb.append("[SD Free:").append(free).append(" Used:").append(used).append(" Total:")
                .append(free + used).append("]\r\nok\r\n").toString();
    }

    /** A file of the folder named by "/name", or null. */
    private File file(String arg) {
        String name = arg.trim().replaceFirst("^/", "");
        File f = new File(folder, name);
        return name.isEmpty() || name.contains("/") || name.contains("\\") || !f.isFile() ? null : f;
    }

    /** The X/Y positions a G-code file moves to, in G90 or G91, comments left out. */
    private static List<double[]> points(File file) throws IOException {
        List<double[]> points = new ArrayList<>();
        double x = 0, y = 0;
        boolean relative = false;
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            String l = raw.replaceAll("\\(.*?\\)", "").toUpperCase(Locale.ROOT);
            l = l.indexOf(';') >= 0 ? l.substring(0, l.indexOf(';')) : l;
            relative = l.contains("G91") || (relative && !l.contains("G90"));
            Map<Character, Double> words = words(l);
            if (l.contains("G92") || !(words.containsKey('X') || words.containsKey('Y'))) {
                continue;
            }
            x = words.containsKey('X') ? words.get('X') + (relative ? x : 0) : x;
            y = words.containsKey('Y') ? words.get('Y') + (relative ? y : 0) : y;
            points.add(new double[]{x, y});
        }
        return points;
    }

    private static Map<Character, Double> words(String line) {
        Map<Character, Double> words = new HashMap<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            words.put(m.group(1).charAt(0), Double.parseDouble(m.group(2)));
        }
        return words;
    }

    /** One request per connection: POST /upload or GET of a file under the folder. */
    private void serveHttp(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) {
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
            }
        }
        String path = request.length > 1 ? URLDecoder.decode(request[1].split("\\?")[0], "UTF-8") : "/";
        OutputStream out = socket.getOutputStream();
        if (request[0].equals("POST") && path.equals("/upload")) {
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
            }
            String status = upload(body, headers.getOrDefault("content-type", ""));
            respond(out, "200 OK", "application/json", ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        File f = new File(folder, path).getCanonicalFile();
        if (request[0].equals("GET") && f.isFile() && f.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            respond(out, "200 OK", "application/octet-stream", Files.readAllBytes(f.toPath()));
        } else {
            respond(out, "404 Not Found", "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Stores part "myfile[]" when its size matches field "/<name>S" (if sent): "ok" or "error". */
    private synchronized String upload(byte[] body, String contentType) throws IOException {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return "error";
        }
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String content = null;
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) {
                continue;
            }
            String head = part.substring(0, sep);
            String value = part.substring(sep + 4).replaceFirst("\r\n$", "");
            String name = attribute(head, "name");
            String file = attribute(head, "filename");
            if (file != null && "myfile[]".equals(name)) {
                fileName = new File(file).getName();
                content = value;
            } else if (name != null) {
                fields.put(name, value);
            }
        }
        String size = fileName == null ? null : fields.get("/" + fileName + "S");
        if (fileName == null || fileName.isEmpty() || (size != null && !size.trim().equals(String.valueOf(content.length())))) {
            return "error";
        }
        Files.write(new File(folder, fileName).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return "ok";
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
