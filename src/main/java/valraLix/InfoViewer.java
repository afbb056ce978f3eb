package valraLix;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.AbstractDocument;

//******************************************************************************
/**
 * Shows the HTML page Info.instructionsFile. rgbFileInfoViewer shows its pages the same way.
 */
public class InfoViewer extends JFrame {
  JEditorPane page = new JEditorPane();
  //_________________________________________________________________________
  public InfoViewer(){
    this(Info.appName + " instructions", 100);
    setURL("file:" + Info.instructionsFile);
  }
  //_________________________________________________________________________
  InfoViewer(String title, int offset){
    super(title);
    page.setEditable(false);
    getContentPane().add(new JScrollPane(page));
    setSize(600, 500);
    setLocation(offset, offset);
  }
  //_________________________________________________________________________
  /**
   * A fresh document is set first, so the same URL given again is read again; it opens the page
   * at once, so a page that can't be read throws here and is replaced by a line that names it.
   */
  public void setURL(String url){
    try {
      page.setContentType("text/html");
      AbstractDocument fresh = (AbstractDocument) page.getEditorKit().createDefaultDocument();
      fresh.setAsynchronousLoadPriority(-1);
      page.setDocument(fresh);
      page.setPage(url);
    } catch (Exception e) {
      page.setContentType("text/plain");
      page.setText("Missing file: " + url);
    }
  }
} // end InfoViewer
