package valraLix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

//******************************************************************************
/**
 * The copying notice: the application's name, copyright and author, then the text of
 * Info.copyrightFile. runAsSplash shows it for a few seconds and returns at once.
 */
public class CopyingNotice extends JFrame implements ActionListener {
  //_________________________________________________________________________
  public CopyingNotice(){
    super("Copying Notice");
    String notice;
    try {
      // Any failure to read the file, whatever the exception, is replaced by the "Missing file"
      // line.
      notice = new String(Files.readAllBytes(Paths.get(Info.copyrightFile)));
    } catch (Exception e) {
      notice = "Missing file: " + Info.copyrightFile;
    }
    JTextArea text = new JTextArea(Info.appName + "\nCopyright (C) " + Info.copyrightYear + " "
        + Info.author + " <" + Info.authorEmail + ">\n" + Info.website + "\n\n" + notice);
    text.setEditable(false);
    getContentPane().add("North", new JLabel(new ImageIcon(Info.logoIcon)));
    getContentPane().add(BorderLayout.CENTER, new JScrollPane(text));
    setIconImage(new ImageIcon(Info.appIcon).getImage());
    setSize(560, 400);
  }
  //_________________________________________________________________________
  public void runAsSplash(){
    setVisible(true);
    // Fires once after 4000 ms and calls actionPerformed.
    Timer hide = new Timer(4000, this);
    hide.setRepeats(false);
    hide.start();
  }
  //_________________________________________________________________________
  public void actionPerformed(ActionEvent event){
    setVisible(false);
  }
} // end CopyingNotice
