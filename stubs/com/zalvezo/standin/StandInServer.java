// Stand-in for the app's three servers (they can't be had here), on 127.0.0.1 at the ports the app uses:
// the recognition-network server (2379: GET /engines_list lists the *.tflite files of the models folder, one line each
// in NetworkManager.NetworkInfo's format; GET /engine_<V> serves <V>.tflite), the error-report server (2378: stores the
// multipart parts image and txt in <uploads>/errors) and the game-log server (2381: stores part file in <uploads>/games).
// Run: java -cp target/classes com.zalvezo.standin.StandInServer <models dir> <uploads dir>
package com.zalvezo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private final List<HttpServer> servers = new ArrayList<>();
    private final File modelsDir;

    private StandInServer(File modelsDir) {
        this.modelsDir = modelsDir;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), new File(args[1]));
        System.out.println("Stand-in servers on 127.0.0.1:2379 (networks), :2378 (error reports), :2381 (game logs)");
    }

    public static StandInServer start(File modelsDir, File uploadsDir) throws IOException {
        StandInServer s = new StandInServer(modelsDir);
        s.serve(2379, s::network);
        File errors = new File(uploadsDir, "errors"), games = new File(uploadsDir, "games");
        s.serve(2378, ex -> store(ex, errors, "image", "txt"));
        s.serve(2381, ex -> store(ex, games, "file"));
        return s;
    }

    public void stop() {
        for (HttpServer server : servers) server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private void serve(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } finally {
                ex.close();
            }
        });
        server.start();
        servers.add(server);
    }

    private void network(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/engines_list")) {
            List<String> lines = new ArrayList<>();
            File[] models = modelsDir.listFiles((d, n) -> n.endsWith(".tflite"));
            if (models != null) {
                Arrays.sort(models);
                for (File f : models) {
                    String v = f.getName().substring(0, f.getName().length() - ".tflite".length());
                    File sidecar = new File(modelsDir, v + ".txt");
                    String improved = sidecar.isFile() ? Files.readString(sidecar.toPath()).strip() : "stand-in model";
                    String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(f.lastModified()));
                    lines.add("version > " + v + "||release_date > " + date + "||improved > " + improved
                            + "||size > " + f.length());
                }
            }
            answer(ex, 200, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        } else {
            File f = new File(modelsDir, path.replaceFirst("^/engine_", "") + ".tflite");
            if (path.startsWith("/engine_") && f.getParentFile().equals(modelsDir) && f.isFile()) {
                answer(ex, 200, Files.readAllBytes(f.toPath()));
            } else {
                answer(ex, 404, new byte[0]);
            }
        }
    }

    // Keeps the multipart/form-data parts of the given names, each under its file name (or part name) in dir.
    private static void store(HttpExchange ex, File dir, String... keep) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) {
            answer(ex, 400, new byte[0]);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        dir.mkdirs();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the delimiter and its CRLF ("--" after the last one)
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && Arrays.asList(keep).contains(name.group(1))) {
                String stored = new File(fileName.find() ? fileName.group(1) : name.group(1)).getName();
                Files.write(new File(dir, stored).toPath(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            at = next;
        }
        answer(ex, 200, new byte[0]);
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
