/*
 * Stand-in for the proxy server: answers the browser's page request on a
 * localhost port with a page made from a text file, one text element a line.
 * Not the real server.
 */
package proxy;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Serves pages built from the text files under a root folder. */
public final class ProxyServer implements Closeable {
    static final int LINE = 20;
    static final int WIDTH = 240;

    private final File root;
    private final ServerSocket server;

    public ProxyServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Runs the accept loop in a daemon thread, one connection at a time. */
    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    handle(s);
                } catch (IOException e) {
                    // closed, or the client went away: go on with the next one
                }
            }
        }, "ProxyServer");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void handle(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        String url = in.readUTF();
        in.readInt();  // mode
        in.readUTF();  // options
        in.readInt();  // value
        byte[] doc;
        try {
            File f = resolve(url);
            doc = buildPage(url, Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            out.writeByte(1);
            out.writeUTF(String.valueOf(e.getMessage()));
            out.flush();
            return;
        }
        int size = 6 + doc.length;  // S after its first two bytes
        out.writeByte(0);
        out.writeByte(size >>> 16);
        out.writeShort(size & 0xFFFF);
        u24(out, 0);                // no records
        u24(out, doc.length);
        out.write(doc);
        out.flush();
    }

    /** The regular file under root named by the URL's path. */
    private File resolve(String url) throws Exception {
        String path = new URI(url).getPath();
        if (path == null) {
            throw new IOException("no path: " + url);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        File f = new File(root, path).getCanonicalFile();
        if (!f.isFile() || !f.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("not found: " + url);
        }
        return f;
    }

    /** A document of one text element per line, titled with the URL's file name. */
    static byte[] buildPage(String url, List<String> lines) {
        try {
            String title = fileName(url);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(buf);
            int height = Math.max(1, lines.size()) * LINE;
            // header
            o.writeByte(16);
            o.writeShort(WIDTH);
            u24(o, height);
            o.writeShort(0);
            str(o, title);
            o.writeShort(0);        // no raw bytes
            str(o, "");             // url prefix
            str(o, url);            // base url
            o.writeByte(0);         // flags
            o.writeShort(0);
            u24(o, 0);
            // content block element
            o.writeByte('M');
            o.writeByte('C');
            u24(o, 8 + 6);
            o.writeShort(1);
            o.writeByte(0);         // merge gaps
            o.writeShort(0);
            u24(o, 0);
            u24(o, height);
            o.writeByte(3);
            o.writeShort(1);
            // text elements, each positioned relative to the previous one
            for (int i = 0; i < lines.size(); i++) {
                String text = lines.get(i);
                if (text.endsWith("\r")) {
                    text = text.substring(0, text.length() - 1);
                }
                o.writeByte('T');
                o.writeShort(0);                // dx
                u24(o, i == 0 ? 0 : LINE);      // dy
                o.writeShort(WIDTH);
                u24(o, LINE);
                o.writeInt(0);                  // black
                o.writeShort(0);                // font index
                o.writeByte(0);                 // no attributes
                str(o, text);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fileName(String url) {
        try {
            String path = new URI(url).getPath();
            return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        } catch (Exception e) {
            return "";
        }
    }

    private static void u24(DataOutputStream o, int v) throws IOException {
        o.writeByte(v >>> 16);
        o.writeShort(v & 0xFFFF);
    }

    private static void str(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }
}
