/*
 * Serves the app's outside HTTP endpoints locally from files. Unlike YouTube, thumbnails here are
 * flat single-colour PNGs rather than frames from the video. Unlike a SHOUTcast server, /stream
 * sends the first track file once and ends instead of streaming continuously.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the outside servers the app talks to, on 127.0.0.1 only:
 * - /tracks/NAME     a track file from the tracks folder (audio/mpeg)
 * - /stream          a SHOUTcast-style stream: the first track of the folder
 * - /                the stream's SHOUTcast-style status page, with its current song
 * - /feeds/videos.xml?channel_id=ID   a YouTube-style Atom feed of the channel in the data file
 * - /thumbs/ID.png   a plain placeholder thumbnail of a video
 * The data file has the channel's title on its first line, then one video a line:
 * id|title|description|published (ISO time). It and the current song are read on each request.
 *
 * Run: java stubs/StubServer.java [port] [tracks folder] [channel file] [song or song file]
 */
public final class StubServer {
    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path tracks = Paths.get(args.length > 1 ? args[1] : "src/main/assets/tracks");
        Path channel = Paths.get(args.length > 2 ? args[2] : "stubs/channel.txt");
        String song = args.length > 3 ? args[3] : "stubs/current-song.txt";
        HttpServer server = start(port, tracks, channel, song);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server; port 0 takes a free one. The song is the text itself, or a file to read it from.
     */
    public static HttpServer start(int port, final Path tracks, final Path channel, final String song) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/tracks/")) {
                    send(exchange, 200, "audio/mpeg", Files.readAllBytes(tracks.resolve(path.substring(8)).normalize()));
                } else if (path.equals("/stream")) {
                    try (java.util.stream.Stream<Path> files = Files.list(tracks)) {
                        send(exchange, 200, "audio/mpeg", Files.readAllBytes(files.sorted().findFirst().get()));
                    }
                } else if (path.equals("/")) {
                    Path songFile = Paths.get(song);
                    String current = Files.isRegularFile(songFile) ? new String(Files.readAllBytes(songFile), StandardCharsets.UTF_8).trim() : song;
                    send(exchange, 200, "text/html", ("<html><body><h2>SHOUTcast Server Status</h2><table>"
                            + "<tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps</b></td></tr>"
                            + "<tr><td>Current Song: </td><td><b>" + escape(current) + "</b></td></tr>"
                            + "</table></body></html>").getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/feeds/videos.xml")) {
                    send(exchange, 200, "application/atom+xml", feed(exchange, channel).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/thumbs/")) {
                    BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D g = image.createGraphics();
                    g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
                    g.fillRect(0, 0, 320, 180);
                    g.dispose();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    send(exchange, 200, "image/png", png.toByteArray());
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | RuntimeException e) {
                send(exchange, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String feed(HttpExchange exchange, Path channel) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // The channel id is only echoed into channelId and the channel link. Every id gets the
        // same videos from the one data file, unlike YouTube, where the id selects the channel's
        // own videos.
        String id = query != null && query.startsWith("channel_id=") ? URLDecoder.decode(query.substring(11), "UTF-8") : "";
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
        List<String> lines = Files.readAllLines(channel, StandardCharsets.UTF_8);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
                + " <yt:channelId>" + escape(id) + "</yt:channelId>\n <title>" + escape(lines.get(0)) + "</title>\n"
                + " <link rel=\"alternate\" href=\"" + base + "/channel/" + escape(id) + "\"/>\n");
        for (String line : lines.subList(1, lines.size())) {
            String[] video = line.split("\\|", -1);
            if (video.length < 4) {
                continue;
            }
            xml.append(" <entry>\n  <yt:videoId>").append(escape(video[0])).append("</yt:videoId>\n  <title>")
                    .append(escape(video[1])).append("</title>\n  <link rel=\"alternate\" href=\"").append(base)
                    .append("/watch?v=").append(escape(video[0])).append("\"/>\n  <published>").append(escape(video[3]))
                    .append("</published>\n  <media:group>\n   <media:title>").append(escape(video[1]))
                    .append("</media:title>\n   <media:thumbnail url=\"").append(base).append("/thumbs/").append(escape(video[0]))
                    .append(".png\" width=\"320\" height=\"180\"/>\n   <media:description>").append(escape(video[2]))
                    .append("</media:description>\n  </media:group>\n </entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
