/*
 * Stand-in for the map server and the online tile server, which can't be had here; it is not
 * part of the app. A JDK HttpServer on 127.0.0.1:
 *   GET  /action/map/             the map list {"map_entries":[{"name","url","size"}]}, built from
 *                                 the .map files of the folder it is given
 *   GET  /maps/<file>             that file's bytes, with its Content-Length (DownloadTask); as
 *                                 on a plain file server, other methods get 405
 *   GET  /tiles/<z>/<x>/<y>.png   a plain generated 256x256 PNG (no map is rendered)
 * Run: java -cp target/test-classes de.obretra.eurobike.host.MapServer PORT FOLDER
 * The app finds it through the system properties eurobike.maps and eurobike.tiles.
 */
package de.obretra.eurobike.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MapServer {

    public static final String MAPS_PROPERTY = "eurobike.maps";
    public static final String TILES_PROPERTY = "eurobike.tiles";

    private final HttpServer server;
    private final File folder;

    /** starts serving; port 0 takes a free one */
    public MapServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/action/map/", exchange -> send(exchange, "application/json", mapList()));
        server.createContext("/maps/", this::sendMapFile);
        server.createContext("/tiles/", exchange -> send(exchange, "image/png", tile(exchange.getRequestURI().getPath())));
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** points the app's settings at this server */
    public void pointSettingsHere() {
        System.setProperty(MAPS_PROPERTY, base() + "action/");
        System.setProperty(TILES_PROPERTY, base() + "tiles/");
    }

    public void stop() {
        server.stop(0);
    }

    private File[] mapFiles() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".map"));
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private byte[] mapList() {
        StringBuilder json = new StringBuilder("{\"map_entries\":[");
        File[] files = mapFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            json.append(i > 0 ? "," : "")
                    .append("{\"name\":\"").append(jsonString(name.substring(0, name.length() - 4)))
                    .append("\",\"url\":\"").append(jsonString(base() + "maps/" + name))
                    .append("\",\"size\":").append(files[i].length()).append('}');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String jsonString(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void sendMapFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/maps/".length());
        if (!exchange.getRequestMethod().equals("GET")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        for (File f : mapFiles()) {
            if (f.getName().equals(name)) {
                send(exchange, "application/octet-stream", Files.readAllBytes(f.toPath()));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * a 256x256 PNG in a light land colour, a shade darker on every other tile, with a grey
     * border so that the tile grid shows
     */
    static byte[] tile(String path) throws IOException {
        String[] zxy = path.substring("/tiles/".length()).replace(".png", "").split("/");
        boolean odd = (Integer.parseInt(zxy[1]) + Integer.parseInt(zxy[2])) % 2 == 1;
        int size = 256;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream pixels = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < size; y++) {
                pixels.write(0);
                for (int x = 0; x < size; x++) {
                    boolean border = x == 0 || y == 0;
                    pixels.write(border ? 0xB0 : odd ? 0xE6 : 0xF2);
                    pixels.write(border ? 0xB0 : odd ? 0xE2 : 0xEF);
                    pixels.write(border ? 0xB0 : odd ? 0xD8 : 0xE9);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws IOException {
        MapServer server = new MapServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("map server " + server.base() + "action/ , tiles " + server.base() + "tiles/");
    }
}
