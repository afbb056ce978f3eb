/*
 * Wraps a StereoPairCanvas in a window with controls for scale, blend fraction, eye swapping,
 * colour-channel boosts, JPEG saving and exchanging parameters with the owning
 * Stereo3DReconstruction. Presses reach actionPerformed, which dispatches on the command text;
 * most end in recolorRescale, which pushes field values into the canvas and forces a full resample
 * that reads this frame's boost fields. The frame registers itself with the ZseriesMainWindow as
 * the hot picture on creation and whenever the recolouring mode changes, and deregisters in
 * sepuku, which also tears down the canvas. stopResponding and startResponding gate all button
 * handling.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

  class StereoPairFrame extends JFrame implements ActionListener, WindowListener
  {
    /**
     * Created in the constructor and set to null by sepuku.
     */
    StereoPairCanvas canvas	= null;
    JTextField scaleField, blendField;
    /**
     * Source of the blend field, boosts and parameters; also receives parameters pushed from here.
     */
    Stereo3DReconstruction parent=null;
    boolean ifStereoPair; String title;
    JButton autoRecolorButton;
    ZseriesMainWindow ZSeriesAncestor;
    /**
     * ifMakePair picks between saving the whole pair and only the left half; ifResponsive false
     * blocks every button.
     */
    boolean ifAutoRecoloring=true, dontPaint=false, ifResponsive=true, ifMakePair=true;
    /**
     * Multipliers the canvas applies to each channel on every resample; the ++ and -- buttons
     * scale them.
     */
    double redChannelBoost,greenChannelBoost,blueChannelBoost;

    public StereoPairFrame(Stereo3DReconstruction parent,
                            String title,
                            int[] rayTraceRaster,
                            int[] maxProjectionRaster,
                            double blendFrac,
                            int originalPicWidth,
                            int originalPicHeight,
                            double scaleFactor,
                            int stereoSeparation,
                            boolean ifMakePair,
                            double redChannelBoost,
                            double greenChannelBoost,
                            double blueChannelBoost) {

      this.ifMakePair = ifMakePair;
      ZSeriesAncestor = parent.picJPanel.parent;
      this.title = new String(title);
      this.redChannelBoost = redChannelBoost;
      this.greenChannelBoost = greenChannelBoost;
      this.blueChannelBoost = blueChannelBoost;
      // A zero separation means a single image: no swap button and a plain title.
      ifStereoPair = stereoSeparation!=0;
      this.parent = parent;
      // Built only after the boosts and parent are stored, because its constructor resamples at
      // once, reading this frame's boosts and the stack reached through parent.
      canvas = new StereoPairCanvas(this,
                                    originalPicWidth,
                                    originalPicHeight,
                                    rayTraceRaster,
                                    maxProjectionRaster,
                                    blendFrac,
                                    scaleFactor,
                                    stereoSeparation);

        // set up a panel or more of widgets

      getContentPane().setLayout(new BorderLayout());
      // The button labels used here are the same strings actionPerformed compares against, so
      // renaming one means changing both.
      WidgetMaker wmk = new WidgetMaker(this);
      Panel jpan = new Panel();
      jpan.setLayout(new GridLayout(1,0));
      jpan.add(wmk.makeAJButton("Save scaled jpg"));
      Panel kpan = new Panel();
      kpan.setLayout(new GridLayout(1,2));
      kpan.add(wmk.makeAJButton("recolor/rescale to ->"));
      scaleField = wmk.makeAJTextField(""+scaleFactor,12);
      kpan.add(scaleField);
      jpan.add(kpan);
      Panel qpan = new Panel();
      qpan.setLayout(new GridLayout(1,2));
      qpan.add(wmk.makeAJButton("newBlendFrac4MaxProj->"));
      blendField = wmk.makeAJTextField(""+blendFrac,6);
      qpan.add(blendField);
      jpan.add(qpan);
      // The swap button is added only for a stereo pair; actionPerformed also checks ifStereoPair.
      if (ifStereoPair) jpan.add(wmk.makeAJButton("swap eyes"));
      getContentPane().add("North", jpan);

      // Sizing relies on the canvas having already computed its scaled size.
      resize();

        // set up the canvas

      getContentPane().add("Center", canvas);

        // set up another panel with a few more bottom buttons

      Panel bpanhi = new Panel(); bpanhi.setLayout(new GridLayout(1,0));
      Panel bpanlo = new Panel(); bpanlo.setLayout(new GridLayout(1,0));
      Panel bpan = new Panel(); bpan.setLayout(new GridLayout(2,1));
      // The label starts as "AutoRecoloring", matching ifAutoRecoloring true.
      autoRecolorButton = wmk.makeAJButton("AutoRecoloring");
      ifAutoRecoloring = true;
      bpanhi.add(autoRecolorButton);
      bpanlo.add(wmk.makeAJButton("dispose"));
      bpanhi.add(wmk.makeAJButton("++redChan"));
      bpanlo.add(wmk.makeAJButton("--redChan"));
      bpanhi.add(wmk.makeAJButton("++greenChan"));
      bpanlo.add(wmk.makeAJButton("--greenChan"));
      bpanhi.add(wmk.makeAJButton("++blueChan"));
      bpanlo.add(wmk.makeAJButton("--blueChan"));
      bpanhi.add(wmk.makeAJButton("params to 'Projections'"));
      bpanlo.add(wmk.makeAJButton("params from 'Projections'"));
      bpan.add(bpanhi);
      bpan.add(bpanlo);
      getContentPane().add("South", bpan);
      repaint();

      // The title depends on the canvas's swap flag, so it is set after the canvas exists.
      adjustTitle();
      setVisible(true);
      addWindowListener(this);
      // Registers this frame with the main window, passing the current recolouring mode.
      IAmAHotPic();
    }

    /**
     * A non-swapped pair is titled cross-eyed and a swapped pair diverged-eye; a single image
     * keeps the plain title.
     */
    public void adjustTitle() {
      if (ifStereoPair)  {
        if (canvas.ifSwapEyes)
          setTitle("diverged-eye "+title);
        else
          setTitle("cross-eyed "+title);
      }
      else
      {
        setTitle(title);
      }
    }

    public void IAmAHotPic() {
      ZSeriesAncestor.setHotPic(this,ifAutoRecoloring);
    }

    private void resize() {
       // set the size twice, slightly off first, so the layout gets recomputed
      setSize(canvas.scaledPicWidth+1, canvas.scaledPicHeight+66);
      setSize(canvas.scaledPicWidth, canvas.scaledPicHeight+65);
    }


    /**
     * While set, actionPerformed prints a message and ignores every button.
     */
    public void stopResponding() { ifResponsive = false; }

    public void startResponding() { ifResponsive = true; }

    /**
     * Both flags are needed: the frame's own paint and the canvas's guarded methods each check
     * their own.
     */
    public void stopPainting() {
      dontPaint = true;
      canvas.dontPaint = true;
    }

    /**
     * Painting stops first, and the main window is told to drop this frame before the canvas and
     * references are cleared; ZSeriesAncestor is nulled only after its last use.
     */
    public void sepuku() {
      stopPainting();
      ZSeriesAncestor.setHotPic(this,false);
      canvas.sepuku();
      canvas = null;
      dispose();
      ZSeriesAncestor = null;
      parent = null;
    }

    /**
     * Drawing is delegated wholly to the canvas and stops once painting is turned off.
     */
    public void paint(Graphics g) {
      if (dontPaint) return;
      canvas.paint(g);
    }

    /**
     * Double.valueOf throws NumberFormatException out of this method when a field holds text that
     * is not a number.
     */
    public void recolorRescale() {
      canvas.blendFrac = Double.valueOf(blendField.getText()).doubleValue();
      if (canvas.blendFrac<0.0) canvas.blendFrac=0.0;
      if (canvas.blendFrac>1.0) canvas.blendFrac=1.0;
      // The clamped value is written back to this field and the owner's, e.g. 1.7 shows as 1.0 in
      // both.
      blendField.setText(""+(canvas.blendFrac));
      parent.blendFractionField.setText(""+(canvas.blendFrac));
      // The scale factor is taken as typed, with no clamp.
      canvas.scaleFactor = Double.valueOf(scaleField.getText()).doubleValue();
      // Forced, because boost changes arrive here with the scale unchanged and would otherwise be
      // skipped.
      canvas.forceRescaleImage();
      resize();
    }

    public void takeParamsFromParent() {
      // The array is read as red, green and blue boosts at 0 to 2, blend fraction at 3 and scale
      // factor at 4; the blend fraction is not clamped here.
      double[] newboosts = parent.getBoosts();
      redChannelBoost	= newboosts[0];
      greenChannelBoost	= newboosts[1];
      blueChannelBoost	= newboosts[2];
      canvas.blendFrac	= newboosts[3];
      blendField.setText(""+(canvas.blendFrac));
      canvas.scaleFactor	= newboosts[4];
      scaleField.setText(""+(canvas.scaleFactor));
      canvas.forceRescaleImage();
      resize();
    }

    public String scaledPic2jpg(String filename) {
      // A pair saves the full picture; otherwise only the left half is written.
      if (ifMakePair) return canvas.scaledPic2jpg(filename);
      else return canvas.scaledLeftPic2jpg(filename);
    }

      // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!
      // !!! ACTIONLISTENER STUFF !!!
      // !!!!!!!!!!!!!!!!!!!!!!!!!!!!!

    public void actionPerformed(ActionEvent event) {

      if (!ifResponsive) {
        talk("this movie frame does not respond to buttons while movie making is in progress");
        return;
      }

      String arg = event.getActionCommand();

      if (arg.equals("dispose")) {
        sepuku();
        return;
      }

      // The swap flag is toggled before flipEyes, so later resamples write the halves the same way
      // flipEyes left them; the owner is told whether the view is now cross-eyed.
      if (ifStereoPair && arg.equals("swap eyes")) {
        canvas.ifSwapEyes = !canvas.ifSwapEyes;
        parent.setCrossEyedStereo(!canvas.ifSwapEyes);
        canvas.flipEyes();
        adjustTitle();
        resize();
      }

      else if (arg.equals("recolor/rescale to ->")  || arg.equals("newBlendFrac4MaxProj->")) {  // recolor/rescale
        recolorRescale();
      }

      else if (arg.equals("Save scaled jpg")) scaledPic2jpg(null);

      else if (arg.equals("++redChan")) {
        // Steps are *1.05 up and *0.94 down, so one press of each leaves 1.05*0.94 = 0.987 of the
        // boost.
        redChannelBoost *= 1.05;
        recolorRescale();
      }

      else if (arg.equals("--redChan")) {
        redChannelBoost *= 0.94;
        recolorRescale();
      }

      else if (arg.equals("++greenChan")) {
        greenChannelBoost *= 1.05;
        recolorRescale();
      }

      else if (arg.equals("--greenChan")) {
        greenChannelBoost *= 0.94;
        recolorRescale();
      }

      else if (arg.equals("++blueChan")) {
        blueChannelBoost *= 1.05;
        recolorRescale();
      }

      else if (arg.equals("--blueChan")) {
        blueChannelBoost *= 0.94;
        recolorRescale();
      }

      else if (arg.equals("params to 'Projections'")) {
        // Pushes the current scale, blend and boosts to the owner; takeParamsFromParent goes the
        // other way.
        parent.setParameters(canvas.scaleFactor,
                             canvas.blendFrac,
                             redChannelBoost,
                             greenChannelBoost,
                             blueChannelBoost);
      }

      else if (arg.equals("params from 'Projections'")) takeParamsFromParent();

      else if (arg.equals("ManualRecoloring")) {
        // The button label names the current mode; pressing it switches to the other mode and
        // re-registers with the main window.
        autoRecolorButton.setText("AutoRecoloring");
        ifAutoRecoloring = true;
        IAmAHotPic();
      }

      else if (arg.equals("AutoRecoloring")) {
        autoRecolorButton.setText("ManualRecoloring");
        ifAutoRecoloring = false;
        IAmAHotPic();
      }
    }

      // !!!!!!!!!!!!!!!!!!!!!
      // !!! WINDOW STUFF !!!
      // !!!!!!!!!!!!!!!!!!!!!
      // !!!!!!!!!!!!!!!!!!!!!

    public void windowActivated(WindowEvent event) {}

    public void windowDeactivated(WindowEvent event) {}

    public void windowOpened(WindowEvent event) {}

    public void windowIconified(WindowEvent event) {}

    public void windowDeiconified(WindowEvent event) {}

    /**
     * Closing the window runs the same teardown as the dispose button.
     */
    public void windowClosing(WindowEvent event) {
      sepuku();
    }

    public void windowClosed(WindowEvent event) {}

    /**
     * Prints a diagnostic line to standard output.
     */
    static void talk(String stg) {
      System.out.println(stg);
    }
  }
