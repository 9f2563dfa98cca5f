/*
 * Stand-in for the outside radio directory backend and the stations' streams, on this machine.
 *   GET /getRadios              the radio list, read from a JSON data file (stubs/radios.json)
 *   GET /logo/<name>.jpg        a small image of one solid colour that the name decides
 *   GET /playlist/<title>.pls   a playlist (.pls or .m3u) that names the stream /stream/<title>
 *   GET /stream/<title>         a stream of silence; asked for ICY metadata, it carries
 *                               StreamTitle='<title>' after every block, and it ends after
 *                               BLOCKS blocks
 * Start: java -cp target/classes radioserver.RadioServer [port] [list file]
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class RadioServer {
    public static final int PORT = 18089;
    private static final int METAINT = 4096;
    private static final int BLOCKS = 40;
    private static final int BLOCK_MILLIS = 250;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public RadioServer(int port, File list) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/getRadios", exchange -> send(exchange, "application/json", Files.readAllBytes(list.toPath())));
        server.createContext("/logo/", this::logo);
        server.createContext("/playlist/", this::playlist);
        server.createContext("/stream/", this::stream);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String name(HttpExchange exchange, String prefix) {
        String name = exchange.getRequestURI().getPath().substring(prefix.length());
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void logo(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int colour = name(exchange, "/logo/").hashCode() & 0xffffff;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String title = name(exchange, "/playlist/");
        String path = exchange.getRequestURI().getRawPath();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream/"
                + path.substring("/playlist/".length(), path.lastIndexOf('.'));
        String text = exchange.getRequestURI().getPath().endsWith(".m3u")
                ? "#EXTM3U\n#EXTINF:-1," + title + "\n" + stream + "\n"
                : "[playlist]\nNumberOfEntries=1\nFile1=" + stream + "\nTitle1=" + title + "\nLength1=-1\n";
        send(exchange, "audio/x-scpls", text.getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        String title = exchange.getRequestURI().getPath().substring("/stream/".length());
        byte[] meta = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = Arrays.copyOf(meta, (meta.length + 15) / 16 * 16);
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        if (icy) exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < BLOCKS; i++) {
                out.write(new byte[METAINT]);
                if (icy) {
                    out.write(block.length / 16);
                    out.write(block);
                }
                out.flush();
                Thread.sleep(BLOCK_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new RadioServer(port, new File(args.length > 1 ? args[1] : "stubs/radios.json")).start();
        System.out.println("Radio stand-in server on http://localhost:" + port + "/");
    }
}
