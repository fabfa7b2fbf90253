package unnamed;

import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.android.Browser;
import com.opera.mini.android.R;
import com.opera.mini.generic.Document;
import com.opera.mini.generic.LogicalDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A page's connection to the proxy server, whose address is a setting. The request is the URL, the
 * mode, the options and the value of ValueCache; the response is a status byte (0, or 1 and a
 * message), the high byte of the payload size, then the page stream that Document.load reads.
 */
public final class Connection extends InputStream {
    private static final int HEADER_LENGTH = 2;

    public int bytesRead;
    private final LogicalDocument page;
    private final boolean main;
    private InputStream in;

    public Connection(LogicalDocument page, boolean main) {
        this.page = page;
        this.main = main;
    }

    public boolean isMain() {
        return main;
    }

    public LogicalDocument getDocument() {
        return page;
    }

    /** Loads url into a new Document of the page; the page ends in state 5, or 7 when it fails. */
    public void load(String url, int mode, String options) {
        // try-with-resources closes the socket before either catch runs, so a redirect opens its
        // new socket only after this one is shut.
        try (Socket socket = open()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(url);
            out.writeInt(mode);
            out.writeUTF(options == null ? "" : options);
            // This is read without the lock that ValueCache.store takes. It is 0 until store has
            // been called.
            out.writeInt(ValueCache.value);
            out.flush();
            in = socket.getInputStream();
            // The count starts at the status byte, so on success the status byte and the size byte
            // make up HEADER_LENGTH, which is 2.
            bytesRead = 0;
            DataInputStream dis = new DataInputStream(this);
            if (dis.readUnsignedByte() != 0) {
                throw new IOException(dis.readUTF());
            }
            int payloadSize = dis.readUnsignedByte();
            // The new Document is built from the page's previous doc before it replaces it.
            Document doc = new Document(page, page.doc, main);
            doc.setSize(page.screenWidth, 0);
            page.doc = doc;
            doc.load(this, dis, HEADER_LENGTH, payloadSize);
            page.setState(5);
        } catch (DocumentLoadException e) {
            page.setUrl(e.url);
            // A redirect loads again with the same mode and options, and each one adds another
            // nested call.
            load(e.url, mode, options);
        } catch (Throwable t) {
            // Any failure lands here and ends in state 7, including no data, a refused socket, a
            // nonzero status, a bad port or a truncated page.
            page.setState(7);
        }
    }

    private Socket open() throws IOException {
        // This check runs before any socket is opened.
        if (!AndroidNativeImage.dataAvailable) {
            throw new IOException("Data is not available");
        }
        // Saved settings win over the resource defaults. A port that is not a number throws
        // NumberFormatException, which load turns into state 7.
        String port = Browser.instance.settings().getString("proxy_port", Browser.instance.getString(R.string.proxy_port));
        return new Socket(Browser.instance.settings().getString("proxy_host", Browser.instance.getString(R.string.proxy_host)),
                Integer.parseInt(port));
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // The end-of-stream -1 is not counted.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    /** The page stream ends only where its sizes say, so an early end is an error. */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);
        if (n < 0) {
            throw new EOFException("Page truncated");
        }
        bytesRead += n;
        return n;
    }
}
