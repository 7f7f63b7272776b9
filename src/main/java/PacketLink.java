import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The connection to the service. Each request is one HTTP POST to the server address, the suite
 * setting Server-URL. The body holds the request code (short), the session token (UTF), the
 * argument count (short) and the arguments (UTF each). The answer holds a status (int, 0 = done),
 * the row count (short) and the rows, each a column count (short) and its columns (UTF).
 */
public final class PacketLink {

    /**
     * Set while the session keeps its connection open between requests; otherwise it polls.
     */
    static boolean binaryMode = false;

    private final String url;

    /**
     * Given by the server at login and sent with every request.
     */
    String token = "";

    /**
     * The status of the last answer.
     */
    int status;

    public PacketLink(String url) {
        this.url = url;
    }

    /**
     * Sends one request and returns the rows of its answer; the answer's status is left in status.
     */
    public synchronized String[][] send(int code, String[] args) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream out = connection.openDataOutputStream();
            out.writeShort(code);
            out.writeUTF(token);
            out.writeShort(args.length);
            for (int i = 0; i < args.length; i++) {
                out.writeUTF(args[i] == null ? "" : args[i]);
            }
            out.close();
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            DataInputStream in = connection.openDataInputStream();
            try {
                status = in.readInt();
                String[][] rows = new String[in.readShort()][];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = new String[in.readShort()];
                    for (int j = 0; j < rows[i].length; j++) {
                        rows[i][j] = in.readUTF();
                    }
                }
                return rows;
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }

    public void keepAlive() {
    }

    public void onTimer(long time) {
    }
}
