package valraLix;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

//******************************************************************************
/**
 * A window that echoes everything written to standard output from the moment it is made. The
 * text still goes to the terminal as well. Closing the window only hides it.
 */
public class Console extends JFrame {
  JTextArea text = new JTextArea();
  //_________________________________________________________________________
  public Console(){
    super(Info.appName + " console");
    text.setEditable(false);
    getContentPane().add(new JScrollPane(text));
    setSize(600, 400);
    final PrintStream screen = System.out;
    System.setOut(new PrintStream(new OutputStream(){
      public void write(int b){
        write(new byte[]{(byte) b}, 0, 1);
      }
      public void write(byte[] b, int off, int len){
        screen.write(b, off, len);
        // JTextArea.append takes the document's lock, so any thread may call it
        text.append(new String(b, off, len));
      }
    }, true));
  }
} // end Console
