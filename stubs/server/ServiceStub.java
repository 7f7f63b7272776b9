/*
 * Stand-in for the service both MIDlets talk to: a small Java SE HTTP server on loopback that speaks
 * the protocol of PacketLink (one POST a request: code, session token, string arguments; the answer:
 * a status and rows of strings). It keeps its data in memory while it runs.
 *
 * Start: java -cp target/test-classes ServiceStub [port]   (port 0 or none picks a free one; the
 * port is printed on the first line).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ServiceStub {

    /** Status of a request the server does not know. */
    public static final int UNKNOWN = 1;

    private final HttpServer http;

    public ServiceStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The answer to one request: a status and its rows. */
    public static final class Reply {
        public final int status;
        public final List<String[]> rows = new ArrayList<>();

        public Reply(int status) {
            this.status = status;
        }

        public Reply row(String... columns) {
            rows.add(columns);
            return this;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try (DataInputStream in = new DataInputStream(ex.getRequestBody())) {
            int code = in.readShort();
            String token = in.readUTF();
            String[] args = new String[in.readShort()];
            for (int i = 0; i < args.length; i++) {
                args[i] = in.readUTF();
            }
            reply = handle(code, token, args);
        } catch (RuntimeException e) {
            reply = new Reply(UNKNOWN);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(reply.status);
        out.writeShort(reply.rows.size());
        for (String[] row : reply.rows) {
            out.writeShort(row.length);
            for (String column : row) {
                out.writeUTF(column == null ? "" : column);
            }
        }
        ex.sendResponseHeaders(200, bytes.size());
        ex.getResponseBody().write(bytes.toByteArray());
        ex.close();
    }

    /** Answers one request. */
    synchronized Reply handle(int code, String token, String[] args) {
        switch (code) {
            default:
                return new Reply(UNKNOWN);
        }
    }

    public static void main(String[] args) throws IOException {
        ServiceStub stub = new ServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.start();
        System.out.println(stub.port());
        System.out.flush();
    }
}
