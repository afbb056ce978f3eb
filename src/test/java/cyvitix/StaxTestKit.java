package cyvitix;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/**
 * Test helpers: Bio-Rad .pic stacks made in code, the program started as Stax.main starts it with
 * its file dialogs answered, and menu commands given as the menus give them.
 */
class StaxTestKit {
  interface Voxel { int at(int x, int y, int z); }

  static File dir() throws IOException {
    File d = new File("target/test-pics");
    d.mkdirs();
    return d;
  }

  /** A w x h x n 8-bit stack: the 76-byte header, the sections, then one short note. */
  static File pic(String name, int w, int h, int n, Voxel v) throws IOException {
    File f = new File(dir(), name);
    byte[] b = new byte[76 + w * h * n];
    b[0] = (byte) w; b[1] = (byte) (w >> 8);
    b[2] = (byte) h; b[3] = (byte) (h >> 8);
    b[4] = (byte) n; b[5] = (byte) (n >> 8);
    b[54] = (byte) (12345 & 255); b[55] = (byte) (12345 >> 8);
    int i = 76;
    for (int z = 0; z < n; z++)
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) b[i++] = (byte) v.at(x, y, z);
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
    return f;
  }

  /** Answers the next file dialogs, in order, with these paths (null cancels one). */
  static Thread answerFileDialogs(final String... paths) {
    Thread t = new Thread() {
      public void run() {
        for (String p : paths) {
          FileDialog d = null;
          long end = System.currentTimeMillis() + 60000;
          while (d == null && System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows())
              if (w instanceof FileDialog && w.isShowing()) d = (FileDialog) w;
            if (d == null) pause(50);
          }
          if (d == null) return;
          pause(200);
          // The plain AWT dialog (pom.xml turns GTK's off): the folder goes into its path field
          // (first text field, entered), the name into its selection field (last), then OK (or
          // Cancel for null) is pressed.
          final FileDialog dd = d;
          final String path = (p == null) ? null : new File(p).getAbsolutePath();
          try {
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
              java.util.List<Component> parts = new java.util.ArrayList<Component>();
              collect(dd, parts);
              java.util.List<TextField> fields = new java.util.ArrayList<TextField>();
              for (Component c : parts) if (c instanceof TextField) fields.add((TextField) c);
              if (path != null) {
                TextField folder = fields.get(0), name = fields.get(fields.size() - 1);
                folder.setText(new File(path).getParent() + "/");
                for (java.awt.event.ActionListener l : folder.getActionListeners())
                  l.actionPerformed(new ActionEvent(folder, ActionEvent.ACTION_PERFORMED, folder.getText()));
                name.setText(new File(path).getName());
              }
              Button press = null;
              for (Component c : parts)
                if (c instanceof Button && (press == null || path == null))
                  press = (Button) c; // the first button accepts, the last cancels
              for (java.awt.event.ActionListener l : press.getActionListeners())
                l.actionPerformed(new ActionEvent(press, ActionEvent.ACTION_PERFORMED, press.getLabel()));
            } });
          } catch (Exception e) { throw new RuntimeException(e); }
          while (dd.isShowing()) pause(20);
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return t;
  }

  static void collect(Container c, java.util.List<Component> parts) {
    for (Component k : c.getComponents()) {
      parts.add(k);
      if (k instanceof Container) collect((Container) k, parts);
    }
  }

  /** The program's start, Stax.main, with its three file dialogs answered. */
  static ZseriesMainWindow start(File red, File green, File blue) throws Exception {
    answerFileDialogs(red.getPath(), green.getPath(), blue.getPath());
    Stax.main(new String[0]);
    settle();
    return Stax.hub;
  }

  /** A small three-channel stack: red x+y, green 2*z+1, blue 100. */
  static ZseriesMainWindow startOnRamps(int w, int h, int n) throws Exception {
    return start(pic("r.pic", w, h, n, (x, y, z) -> (x + y) & 255),
        pic("g.pic", w, h, n, (x, y, z) -> 2 * z + 1),
        pic("b.pic", w, h, n, (x, y, z) -> 100));
  }

  /** Gives a menu command as the menu item's action would: on the event thread. */
  static void menu(final java.awt.event.ActionListener target, final String command) {
    Runnable act = new Runnable() { public void run() {
      target.actionPerformed(new ActionEvent(target, ActionEvent.ACTION_PERFORMED, command)); } };
    if (SwingUtilities.isEventDispatchThread()) act.run();
    else try { SwingUtilities.invokeAndWait(act); }
    catch (java.lang.reflect.InvocationTargetException e) {
      if (e.getCause() instanceof Error) throw (Error) e.getCause();
      throw (RuntimeException) e.getCause();
    } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  /** Lets the event queue empty. */
  static void settle() throws Exception {
    pause(100);
    SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
  }

  static void pause(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { }
  }

  static byte[] read(File f) throws IOException { return Files.readAllBytes(f.toPath()); }

  /** Starts a stand-in, java stubs/<stub>.java args..., and waits (60 s at most) until it listens. */
  static Process serve(String stub, String... args) throws Exception {
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
        System.getProperty("java.home") + "/bin/java", "stubs/" + stub + ".java"));
    cmd.addAll(java.util.List.of(args));
    File log = File.createTempFile(stub, ".log", dir());
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    long end = System.currentTimeMillis() + 60000;
    while (p.isAlive() && !new String(read(log)).contains(" port ") && System.currentTimeMillis() < end)
      pause(50);
    if (!new String(read(log)).contains(" port ")) {
      p.destroy();
      throw new IllegalStateException(stub + " did not start: " + new String(read(log)));
    }
    return p;
  }

  /** A mouse click on the shown picture at image pixel (x, y), as the picture panel gets it. */
  static void click(ZseriesMainWindow hub, int x, int y) {
    java.awt.event.MouseEvent e = new java.awt.event.MouseEvent(hub.itsJPanel,
        java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, x + hub.xDrawOrg, y + hub.yDrawOrg, 1, false);
    hub.itsJPanel.mousePressed(e);
    hub.itsJPanel.mouseReleased(e);
  }

  /** A key typed on the picture panel. */
  static void key(ZseriesMainWindow hub, char c) {
    hub.itsJPanel.keyPressed(new java.awt.event.KeyEvent(hub.itsJPanel,
        java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c));
  }

  /** The shown picture's ARGB pixel at (x, y). */
  static int shown(ZseriesMainWindow hub, int x, int y) {
    BioradCanvas s = hub.itsJPanel.curStack;
    return s.curIm[y * s.curWidth + x];
  }
}
