package valraLix;

//******************************************************************************
/**
 * Shows the info page of the red, green or blue stack (BioradFile writes it and hands its URL to
 * Info.showRGBFileInfo). Until a stack is opened it shows Info.rgbDummyFile. The offset staggers
 * the three windows.
 */
public class rgbFileInfoViewer extends InfoViewer {
  //_________________________________________________________________________
  public rgbFileInfoViewer(String colour, int offset){
    super(colour + " file info", offset);
    setURL("file:" + Info.rgbDummyFile);
  }
} // end rgbFileInfoViewer
