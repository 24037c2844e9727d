import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform's auth center (service id "auth"), a sign-in service that is not
 * rebuilt here. It serves the permission codes of a text file, one "menu;" or "menu;operation" a
 * line, the line's place being its bit in a token's authorities; the file is read on every request.
 * <ul>
 * <li>GET /permission/version?minVersion= : the list's hashCode(), the version tokens carry</li>
 * <li>GET /permission/list : the list</li>
 * </ul>
 * Both answer ResultEntity JSON. Run: java stubs/auth-center/AuthCenter.java PORT FILE
 */
public class AuthCenter {

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/permission/", exchange -> {
      List<String> codes = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
      String path = exchange.getRequestURI().getPath();
      String data = "/permission/version".equals(path) ? String.valueOf(codes.hashCode())
          : "/permission/list".equals(path)
          ? codes.stream().collect(Collectors.joining("\",\"", "[\"", "\"]")) : null;
      byte[] body = (data == null ? "{\"code\":404,\"message\":\"not found\"}"
          : "{\"code\":200,\"message\":\"success\",\"data\":" + data + "}")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(data == null ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }
}
