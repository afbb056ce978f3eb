// A stand-in for the lab's section server, written from the client's protocol
// (cyvitix.sectionConsumerClient). It serves the XY, XZ and ZY sections of one Bio-Rad .pic stack,
// reading the stack's header and pixels itself, on one port of the loopback address:
//
//     java stubs/SectionServer.java <stack.pic> <port>
//
// Every int on the wire is 5 bytes: a sign byte (1 or -1), then 4 magnitude bytes, high byte first.
// Requests, each answered on the connection it came on (the client opens two, the second for
// look-ahead):
//   7                -> 7, after closing this server's other connections (a restart)
//   3                -> ncols, nrows, nsects, merged, magic (the .pic header's words 0, 1, 2, 25, 27)
//   2, plane, k      -> cols, rows, then the plane's bytes row by row:
//                       110 XY at z=k (ncols x nrows), 101 XZ at y=k (ncols x nsects, row = z),
//                       9 ZY at x=k (nrows x nsects, row = z); k out of range gives 0 x 0.
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SectionServer {
  static final int SENDSECTION = 2, TELLSTACKSIZE = 3, STOPALLTRANSACTORS_RESTART = 7;
  static final int XYSECT = 110, XZSECT = 101, ZYSECT = 9;
  static int ncols, nrows, nsects, merged, magic;
  static byte[] vox;  // nsects sections of nrows rows of ncols bytes
  static final List<Socket> transactors = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    byte[] pic = Files.readAllBytes(Paths.get(args[0]));
    ncols = word(pic, 0); nrows = word(pic, 2); nsects = word(pic, 4);
    merged = word(pic, 50); magic = word(pic, 54);
    int npix = ncols * nrows * nsects;
    // As BioradFile decides: a file longer than two bytes a pixel holds 16-bit little-endian
    // pixels, of which the high byte is served.
    boolean sixteen = pic.length > 2 * npix;
    vox = new byte[npix];
    for (int i = 0; i < npix; i++) vox[i] = sixteen ? pic[76 + 2 * i + 1] : pic[76 + i];

    ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
    talk("SectionServer serves " + args[0] + " (" + ncols + " x " + nrows + " x " + nsects
        + ") on port " + server.getLocalPort());
    while (true) {
      Socket s = server.accept();
      new Thread(() -> transact(s)).start();
    }
  }

  static void transact(Socket s) {
    synchronized (transactors) { transactors.add(s); }
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      OutputStream out = new BufferedOutputStream(s.getOutputStream());
      while (true) {
        int request = readAnInt(in);
        if (request == STOPALLTRANSACTORS_RESTART) {
          stopAllTransactorsBut(s);
          writeAnInt(out, STOPALLTRANSACTORS_RESTART);
        } else if (request == TELLSTACKSIZE) {
          for (int v : new int[] {ncols, nrows, nsects, merged, magic}) writeAnInt(out, v);
        } else if (request == SENDSECTION) {
          int plane = readAnInt(in);
          sendSection(out, plane, readAnInt(in));
        } else {
          talk("SectionServer: unknown request " + request);
        }
        out.flush();
      }
    } catch (IOException e) {
      // the client went away, or a restart closed this connection
    } finally {
      synchronized (transactors) { transactors.remove(s); }
      try { s.close(); } catch (IOException e) { }
    }
  }

  static void stopAllTransactorsBut(Socket keep) {
    synchronized (transactors) {
      for (Socket t : transactors)
        if (t != keep) try { t.close(); } catch (IOException e) { }
    }
  }

  static void sendSection(OutputStream out, int plane, int k) throws IOException {
    int cols = plane == ZYSECT ? nrows : ncols;
    int rows = plane == XYSECT ? nrows : nsects;
    int depth = plane == XYSECT ? nsects : plane == XZSECT ? nrows : plane == ZYSECT ? ncols : 0;
    if (k < 0 || k >= depth) cols = rows = 0;
    byte[] sect = new byte[cols * rows];
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < cols; c++)
        sect[r * cols + c] = plane == XYSECT ? at(c, r, k) : plane == XZSECT ? at(c, k, r) : at(k, c, r);
    writeAnInt(out, cols);
    writeAnInt(out, rows);
    out.write(sect);
  }

  static byte at(int x, int y, int z) { return vox[(z * nrows + y) * ncols + x]; }

  static int word(byte[] b, int i) { return (b[i] & 255) + 256 * (b[i + 1] & 255); }

  static int readAnInt(DataInputStream in) throws IOException {
    byte[] b = new byte[5];
    in.readFully(b);
    int v = 0;
    for (int i = 1; i < 5; i++) v = 256 * v + (b[i] & 255);
    return b[0] < 0 ? -v : v;
  }

  static void writeAnInt(OutputStream out, int v) throws IOException {
    int m = Math.abs(v);
    out.write(new byte[] {(byte) (v < 0 ? -1 : 1), (byte) (m >> 24), (byte) (m >> 16), (byte) (m >> 8), (byte) m});
  }

  static void talk(String p) { System.out.println(p); }
}
