/*
 * Stand-in for the game's two servers, reached by the emulator as its HTTP proxy on loopback
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so it sees absolute request URIs.
 * - The package server (www.games.example and any other host): serves the file
 *   <files>/<host>/<path>, 404 when there is none.
 * - The ad and highscore server (www.gamehub.example/distribution/reklam.s): a form POST with
 *   "dlad" gets the tagged reply Wrapper reads (tag 1 link button, tag 2 start ad, tag 3 quit ad,
 *   images from <files>/ads, links from the system property ad.link); one with "submiths" gets OK.
 * Usage: java HttpStandIn <files folder> [port file]; it listens on a free loopback port, which
 * it prints and writes to the port file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIn {
    static final String AD_HOST = "www.gamehub.example";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]));
        int port = server.getAddress().getPort();
        System.out.println("HttpStandIn listening on 127.0.0.1:" + port);
        if (args.length > 1) {
            OutputStream out = new FileOutputStream(args[1]);
            out.write(Integer.toString(port).getBytes("UTF-8"));
            out.close();
        }
    }

    public static HttpServer start(final File files) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                URI uri = exchange.getRequestURI();
                String host = uri.getHost();
                if (AD_HOST.equals(host) && uri.getPath().equals("/distribution/reklam.s")) {
                    String form = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
                    if (form.contains("dlad")) reply(exchange, 200, adReply(new File(files, "ads")));
                    else if (form.contains("submiths")) reply(exchange, 200, "OK".getBytes("ISO-8859-1"));
                    else reply(exchange, 400, new byte[0]);
                }
                else {
                    File file = new File(new File(files, String.valueOf(host)), uri.getPath());
                    if (file.isFile()) reply(exchange, 200, Files.readAllBytes(file.toPath()));
                    else reply(exchange, 404, new byte[0]);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static byte[] adReply(File ads) throws IOException {
        String link = System.getProperty("ad.link", "http://www.gamehub.example/games");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        entry(out, 1, link, 0, new File(ads, "link.png"));
        entry(out, 2, link, 0x336699, new File(ads, "start.png"));
        entry(out, 3, link, 0x993366, new File(ads, "quit.png"));
        out.close();
        return reply.toByteArray();
    }

    /** Tag, payload length, then the link button's text and URL (tag 1) or the ad's URL and colour, then the image. */
    static void entry(DataOutputStream out, int tag, String link, int colour, File image) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);
        if (tag == 1) {
            p.writeUTF("More games");
            p.writeUTF(link);
        }
        else {
            p.writeUTF(link);
            p.writeInt(colour);
        }
        byte[] data = Files.readAllBytes(image.toPath());
        p.writeInt(data.length);
        p.write(data);
        p.close();
        out.writeInt(tag);
        out.writeInt(payload.size());
        payload.writeTo(out);
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }
}
