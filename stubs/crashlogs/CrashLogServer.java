/*
 * Stand-in for the crash-log server behind NMCrashLogger's URL, which can't be had here. It listens
 * where that URL points (HTTPS on port 443, path /mailer/email.php of crashlogs.example, which
 * stubs/crashlogs.hosts resolves to this machine), stores each POSTed log as a file of its own,
 * named after the query's identifier and filename, and answers 200. Its key and certificate come
 * from the JVM's javax.net.ssl.keyStore (target/crashlogs.p12, which the build makes).
 * Start: java -Djdk.net.hosts.file=stubs/crashlogs.hosts -Djavax.net.ssl.keyStore=target/crashlogs.p12
 *        -Djavax.net.ssl.keyStorePassword=crashlogs stubs/crashlogs/CrashLogServer.java [folder]
 */
package crashlogs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class CrashLogServer {
    public static final String HOST = "crashlogs.example";
    public static final int PORT = 443;
    public static final String PATH = "/mailer/email.php";

    private final HttpsServer server;
    private final File folder;
    private int received = 0;

    public CrashLogServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext(PATH, this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] log = exchange.getRequestBody().readAllBytes();
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            received++;
            String name = query.getOrDefault("identifier", "unknown") + "-" + received + "-" + query.getOrDefault("filename", "crashlog.txt");
            Files.write(new File(folder, name.replaceAll("[/\\\\]", "_")).toPath(), log);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "received-crashlogs");
        new CrashLogServer(folder);
        System.out.println("crash-log server at https://" + HOST + ":" + PORT + PATH + ", storing logs in " + folder.getAbsolutePath());
    }
}
