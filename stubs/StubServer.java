// Local stand-in for the app's backend (update/config API) and for the source, stream-API,
// playlist and logo hosts that the config lists. Test use only; JDK 17, no build needed:
//   java stubs/StubServer.java [port]     (default port 8765, listens on 127.0.0.1)
// Files come from stubs/data/. A .json file is sent the way the app's API sends it:
// AES/CBC/PKCS5Padding with the app's key and IV, then Base64, as text/plain.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final byte[] KEY = "LbxPlayerKey2026".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV = "LbxPlayerInitVec".getBytes(StandardCharsets.US_ASCII);
    static Path data;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        data = findData();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Serving " + data + " on http://127.0.0.1:" + port + "/");
    }

    // stubs/data next to this source file, else under the working directory.
    static Path findData() {
        String src = System.getProperty("jdk.launcher.sourcefile");
        if (src != null) {
            Path p = Path.of(src).toAbsolutePath().getParent().resolve("data");
            if (Files.isDirectory(p)) return p.normalize();
        }
        for (String s : new String[] {"stubs/data", "data"}) {
            Path p = Path.of(s).toAbsolutePath();
            if (Files.isDirectory(p)) return p.normalize();
        }
        throw new IllegalStateException("stubs/data not found; run from the repo root");
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int status = 500;
        try {
            byte[] body;
            String type;
            if (path.equals("/api/update") || path.equals("/api/config")) {
                // The real backend checks X-LanbeMex-Signature against the release build's
                // signing hash. This build can never have that hash and no key is made for it,
                // so these two paths always answer 403 whatever the request carries.
                status = 403;
                body = "Forbidden\n".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                    status = 404;
                    body = "Not found\n".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else {
                    body = Files.readAllBytes(file);
                    type = contentType(file.toString());
                    if (file.toString().endsWith(".json")) {
                        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
                        body = Base64.getEncoder().encode(c.doFinal(body));
                    }
                    status = 200;
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            status = 500;
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
            System.out.println(ex.getRequestMethod() + " " + path + " " + status);
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".json")) return "text/plain";
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }
}
