// Stand-in for the game's map server: serves the ten maps s.0 ... s.9 that the main menu's
// map download fetches from <Map-Server>/app/html/s.N, each file as it lies in the given folder.
// Start: java stubs/MapServer.java <port> <folder with s.0 ... s.9>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MapServer {

    public static void main(String[] args) throws Exception {
        final File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/app/html/", (HttpExchange exchange) -> {
            String name = exchange.getRequestURI().getPath().substring("/app/html/".length());
            File map = new File(folder, name);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (name.matches("s\\.[0-9]") && map.isFile()) {
                byte[] data = Files.readAllBytes(map.toPath());
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("map server on http://127.0.0.1:" + args[0] + "/app/html/ from " + folder);
    }
}
