// Stand-in for the game's online score server: a small HTTP server on this machine, on the JDK's
// own HTTP server. It takes a posted score table (int rows, then a UTF name and an int score a row),
// merges it into the table it keeps, and answers the best rows, as many as were posted, in the
// same format. Start: java -cp target/rhythm-stubs.jar ScoreServer PORT
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    private final Vector names = new Vector();
    private final Vector scores = new Vector();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
        System.out.println("score server on http://localhost:" + args[0] + "/");
    }

    public synchronized void handle(HttpExchange exchange) {
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            int rows = in.readInt();
            for (int row = 0; row < rows; row++) {
                merge(in.readUTF(), in.readInt());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            for (int row = 0; row < rows; row++) {
                out.writeUTF((String) names.elementAt(row));
                out.writeInt(((Integer) scores.elementAt(row)).intValue());
            }
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
            }
        }
        exchange.close();
    }

    /** puts a row in its place, best first, unless the table has it already */
    private void merge(String name, int score) {
        int place = 0;
        while (place < scores.size() && ((Integer) scores.elementAt(place)).intValue() >= score) {
            if (((Integer) scores.elementAt(place)).intValue() == score && names.elementAt(place).equals(name)) {
                return;
            }
            place++;
        }
        names.insertElementAt(name, place);
        scores.insertElementAt(new Integer(score), place);
    }
}
