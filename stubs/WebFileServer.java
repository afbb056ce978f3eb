// A stand-in for the lab's web file server, written from the client's protocol
// (cyvitix.WebFileClient). It listens on port 7600 of the loopback address and writes each file it
// receives, under its name, into the folder given:
//
//     java stubs/WebFileServer.java <folder>
//
// Every int on the wire is 5 bytes: a sign byte (1 or -1), then 4 magnitude bytes, high byte first.
// Requests:
//   7                                   -> 7, after closing this server's other connections
//   6, nbytes, nameLength, name, bytes  -> 6, once the file is written
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WebFileServer {
  static final int READFILEARRAY = 6, STOPALLTRANSACTORS_RESTART = 7;
  static File folder;
  static final List<Socket> transactors = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    folder = new File(args[0]);
    folder.mkdirs();
    ServerSocket server = new ServerSocket(7600, 50, InetAddress.getLoopbackAddress());
    talk("WebFileServer writes into " + folder.getAbsolutePath() + ", on port 7600");
    while (true) {
      Socket s = server.accept();
      new Thread(() -> transact(s)).start();
    }
  }

  static void transact(Socket s) {
    synchronized (transactors) { transactors.add(s); }
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      OutputStream out = s.getOutputStream();
      while (true) {
        int request = readAnInt(in);
        if (request == STOPALLTRANSACTORS_RESTART) {
          synchronized (transactors) {
            for (Socket t : transactors) if (t != s) try { t.close(); } catch (IOException e) { }
          }
          writeAnInt(out, STOPALLTRANSACTORS_RESTART);
        } else if (request == READFILEARRAY) {
          byte[] data = new byte[readAnInt(in)];
          byte[] name = new byte[readAnInt(in)];
          in.readFully(name);
          in.readFully(data);
          // only the last part of the name, so every file lands in the folder
          File f = new File(folder, new File(new String(name, StandardCharsets.ISO_8859_1)).getName());
          Files.write(f.toPath(), data);
          talk("WebFileServer wrote " + data.length + " bytes to " + f);
          writeAnInt(out, READFILEARRAY);
        } else {
          talk("WebFileServer: unknown request " + request);
        }
      }
    } catch (IOException e) {
      // the client went away, or a restart closed this connection
    } finally {
      synchronized (transactors) { transactors.remove(s); }
      try { s.close(); } catch (IOException e) { }
    }
  }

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
