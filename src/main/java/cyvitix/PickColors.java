/*
 * Builds a control window that lets the user replace each of the three display channels with a
 * chosen art color, edit per-channel lookup tables, switch channels on and off, and pick how raw
 * data is transformed before drawing. Every button and menu item is dispatched by its visible
 * label, which actionPerformed compares as the command string. Two buttons change their own label
 * after a press, so the next press sends the other command. Color state lives in three component
 * arrays that are mirrored in nine text fields, and setColors and the getThe*Colors methods copy
 * values between the two. ArchiveMarks stores the colors and lookup tables and reads them back,
 * and ShowPicJPanel is told to redraw after most changes.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;

class PickColors extends JFrame implements ActionListener, ItemListener, WindowListener  {
      ShowPicJPanel picJPanel;
      /**
       * Starting frame size in pixels; changeJPanelSize later scales from the current size, not
       * from these values.
       */
      int nomwidth=250, nomheight=168;
      JPanel redPan, greenPan, bluePan, rednessPan, greennessPan, bluenessPan, colorJPanel, artTogglePan, togglePan,
             gainCurveToggleJPanel;
      /**
       * Each array holds the red, green and blue components (indices 0, 1, 2) of the art color
       * that stands in for one channel. The defaults match the initial text in the matching
       * fields.
       */
      int [] redColors=new int[] { 255, 0, 0 }, greenColors=new int[] {0, 255, 0 }, blueColors=new int[]{ 0,0,255 };
      Color myBlue=new Color (100, 100, 255);
      /**
       * When true, the get*sColors methods report pure primaries and ignore the three art color
       * arrays.
       */
      boolean ifReturnStdPrimaries=true;
      JComboBox rawDataXformChoice;
      Color bblue=new Color(90, 90, 255);
      JButton setRed, setGreen, setBlue, rlut, glut, blut,   toggleStd, rampBoostToggle;
      CustomRGBLUT custLUT;
      StackGradient stackramp=null;
      JTextField rredText, rgreenText, rblueText,
                 gredText, ggreenText, gblueText,
                 bredText, bgreenText, bblueText;
      /**
       * Set and cleared only by the stack gradient toggle button; getBoosts reads it.
       */
      boolean stackGradientOn=false;
      
      // Per-channel boosts from the stack gradient, or unity when it is off.
      public double[] getBoosts(int sectionNum) {
          if(stackGradientOn && stackramp != null) { return stackramp.getBoosts(sectionNum); }
	  double[] boosts=new double[3];
	  boosts[0]=1; boosts[1]=1; boosts[2]=1;
	  return boosts;
      }
      
      
      /**
       * Lays out a single-column grid of rows: the three art color rows, the primaries toggle,
       * display toggles, the three channel button rows and the raw-data row. Button labels must
       * match the strings tested in actionPerformed exactly, or a press does nothing.
       */
      public PickColors(ShowPicJPanel picJPanel) {
	   super("Pick Colors");
           WidgetMaker wmk=new WidgetMaker(this);
           this.picJPanel=picJPanel;
           getContentPane().setLayout(new BorderLayout());
	   setSize(nomwidth, nomheight);
	   setBackground(Color.black);
           
           colorJPanel=new JPanel();
           // Zero rows with one column lets the grid grow one full-width row for each panel added.
           colorJPanel.setLayout(new GridLayout(0, 1));
           
           
           gainCurveToggleJPanel=new JPanel(); gainCurveToggleJPanel.setLayout(new GridLayout(1, 2));
           gainCurveToggleJPanel.setBackground(Color.lightGray);
           // The order of these entries is not tied to the mode numbers; itemStateChanged matches
           // each entry by its text.
           rawDataXformChoice=wmk.makeAJComboBox(new String[] { "Use raw data", "Transform raw data by gain curve", 
                                                                "Ungain/Unbleach raw data" } );
           gainCurveToggleJPanel.add(rawDataXformChoice);
           
           // Its label is also its command; actionPerformed swaps it between the two stack
           // gradient commands.
           rampBoostToggle=wmk.makeAJButton("activateStackGradient");
           gainCurveToggleJPanel.add(rampBoostToggle);
           
           artTogglePan=new JPanel(); artTogglePan.setLayout(new BorderLayout()); artTogglePan.setBackground(Color.lightGray);
           // Its label switches between two command strings, and each string selects the other
           // mode on the next press.
           toggleStd=wmk.makeAJButton("Using RGB standard primaries (push to toggle)");
           artTogglePan.add("Center",  toggleStd);
           
           
           togglePan=new JPanel(); togglePan.setLayout(new GridLayout(1, 3)); togglePan.setBackground(Color.lightGray);
           togglePan.add(wmk.makeAJButton("gray toggle")); togglePan.add(wmk.makeAJButton("all 3 colors"));
           togglePan.add(wmk.makeAJButton("redraw"));
           
           redPan=new JPanel(); redPan.setLayout(new GridLayout(1, 5));
           // The initial texts 255, 0, 0 match the red default in redColors, so the first read of
           // the fields keeps the defaults.
           rredText=wmk.makeAJTextField("255", 4, wmk.lightred); rgreenText=wmk.makeAJTextField("0", 4, wmk.lightgreen);
           rblueText=wmk.makeAJTextField("0", 4, wmk.lightblue); setRed=wmk.makeAJButton("set red", Color.red);
           rlut=wmk.makeAJButton("r LUT", Color.red);
           redPan.add(rredText); redPan.add(rgreenText); redPan.add(rblueText); redPan.add(setRed);  redPan.add(rlut);
           
           rednessPan=new JPanel(); rednessPan.setLayout(new GridLayout(1, 4));
           rednessPan.add(wmk.makeAJButton("red only", Color.red)); rednessPan.add(wmk.makeAJButton("red off", Color.red));
           rednessPan.add(wmk.makeAJButton("rLUT=gLUT", Color.red));
           rednessPan.add(wmk.makeAJButton("rLUT=bLUT", Color.red));

           greenPan=new JPanel(); greenPan.setLayout(new GridLayout(1, 5)); greenPan.setBackground(Color.green);
           gredText=wmk.makeAJTextField("0", 4, wmk.lightred); ggreenText=wmk.makeAJTextField("255", 4, wmk.lightgreen);
           gblueText=wmk.makeAJTextField("0", 4, wmk.lightblue); setGreen=wmk.makeAJButton("set green", Color.green);
           glut=wmk.makeAJButton("g LUT", Color.green);
           greenPan.add(gredText); greenPan.add(ggreenText); greenPan.add(gblueText); greenPan.add(setGreen);
           greenPan.add(glut);
           
           
           greennessPan=new JPanel(); greennessPan.setLayout(new GridLayout(1, 4)); greennessPan.setBackground(Color.green);
           greennessPan.add(wmk.makeAJButton("green only", Color.green)); 
           greennessPan.add(wmk.makeAJButton("green off", Color.green));
           greennessPan.add(wmk.makeAJButton("gLUT=rLUT", Color.green));
           greennessPan.add(wmk.makeAJButton("gLUT=bLUT", Color.green));

           bluePan=new JPanel(); bluePan.setLayout(new GridLayout(1, 5));  bluePan.setBackground(bblue);
           bredText=wmk.makeAJTextField("0", 4, wmk.lightred); bgreenText=wmk.makeAJTextField("0", 4, wmk.lightgreen);
           bblueText=wmk.makeAJTextField("255", 4, wmk.lightblue); setBlue=wmk.makeAJButton("set blue", myBlue);
           blut=wmk.makeAJButton("b LUT", myBlue);
           bluePan.add(bredText); bluePan.add(bgreenText); bluePan.add(bblueText); bluePan.add(setBlue);
           bluePan.add(blut);

           bluenessPan=new JPanel(); bluenessPan.setLayout(new GridLayout(1, 4)); bluenessPan.setBackground(bblue);
           bluenessPan.add(wmk.makeAJButton("blue only", myBlue)); 
           bluenessPan.add(wmk.makeAJButton("blue off", myBlue));
           bluenessPan.add(wmk.makeAJButton("bLUT=rLUT", myBlue));
           bluenessPan.add(wmk.makeAJButton("bLUT=gLUT", myBlue));

          colorJPanel.add(redPan); colorJPanel.add(greenPan); colorJPanel.add(bluePan);  
          colorJPanel.add(artTogglePan); colorJPanel.add(togglePan);
          colorJPanel.add(rednessPan); colorJPanel.add(greennessPan); colorJPanel.add(bluenessPan);
          colorJPanel.add(gainCurveToggleJPanel);
           
          getContentPane().add("Center",  colorJPanel);
          
           JMenu overlayJMenu=new JMenu("colors to/from files");
           // These menu labels, including the trailing period on the read item, must match the
           // tests in actionPerformed.
           overlayJMenu.add(wmk.makeAJMenuItem("write art colors to disk file"));
           overlayJMenu.add(wmk.makeAJMenuItem("read art colors from disk file."));
           
	   JMenuBar mb = new JMenuBar();
	   mb.add(overlayJMenu); 
	   setJMenuBar(mb);
           addWindowListener(this);
           
           // Created last and used by the LUT buttons, the transfer buttons and archiveColors.
           custLUT=new CustomRGBLUT();
           
                  }
      
      public void windowActivated(WindowEvent event) {}
      public void windowDeactivated(WindowEvent event) {}
      public void windowOpened(WindowEvent event) {}
      public void windowIconified(WindowEvent event) {}
      public void windowDeiconified(WindowEvent event) {}
      /**
       * The window is hidden rather than disposed, so its fields, lookup tables and gradient
       * window stay in place for the next showYourself or setVisible.
       */
      public void windowClosing(WindowEvent event) {
          setVisible(false);
      }
      public void windowClosed(WindowEvent event) {}
     
   /**
    * Reading must consume items in the same order that writing emits them: nine color components
    * (red triple, green triple, blue triple), then the red, green and blue tables.
    */
   public void archiveColors(ArchiveMarks disker, boolean ifWrite) {
       // Passed to the reader for each color component.
       double badval=7777.777;
	if(ifWrite) { 
           int i;
           // The label text is written alongside each value, for example " = redColors[2]" for the
           // blue part of the red art color.
           for(i=0; i<3; i++) { disker.writeNum(redColors[i], new StringBuffer(" = redColors[").append(i).append("]").toString()); }
           for(i=0; i<3; i++) { disker.writeNum(greenColors[i], new StringBuffer(" = greenColors[").append(i).append("]").toString()); }
           for(i=0; i<3; i++) { disker.writeNum(blueColors[i], new StringBuffer(" = blueColors[").append(i).append("]").toString()); }

           int [] priLUT=getRedLUT();
           // i takes the values 0, 16, ..., 240, so sixteen chunks of 16 cover table entries 0 to
           // 255.
           for(i=0; i<255; i+=16) { disker.write16Ints(priLUT, i, new StringBuffer("priRedLUT[").append(i).append("]").toString()); }
           priLUT=getGreenLUT();
           for(i=0; i<255; i+=16) { disker.write16Ints(priLUT, i, new StringBuffer("priGreenLUT[").append(i).append("]").toString()); }
           priLUT=getBlueLUT();
           for(i=0; i<255; i+=16) { disker.write16Ints(priLUT, i, new StringBuffer("priBlueLUT[").append(i).append("]").toString()); }
          }
	  else { 
              int i;
              // Values are cast to int, which truncates: 12.9 becomes 12, and -0.5 becomes 0.
              // Range clamping is left to setColors.
              for(i=0; i<3; i++) { redColors[i]=(int) disker.getNextFileDouble(badval); }
              for(i=0; i<3; i++) { greenColors[i]=(int) disker.getNextFileDouble(badval); }
              for(i=0; i<3; i++) { blueColors[i]=(int) disker.getNextFileDouble(badval); }
              
              // This one 256-entry array is filled again for each channel before it is handed to
              // the next accept call.
              int [] priLUT=new int[256];
              for(i=0; i<255; i+=16) { disker.read16Ints(priLUT, i); }
              custLUT.acceptNewRedLUT(priLUT);
              for(i=0; i<255; i+=16) { disker.read16Ints(priLUT, i); }
              custLUT.acceptNewGreenLUT(priLUT);
              for(i=0; i<255; i+=16) { disker.read16Ints(priLUT, i); }
              custLUT.acceptNewBlueLUT(priLUT);
              
              // setColors clamps the values and puts them into the fields. getAllColors then reads
              // the fields back into the arrays, redraws, and refreshes the fields and buttons
              // again.
              setColors(); getAllColors();
	  }
         }
      /**
       * Clamps all nine components to 0 to 255 (300 becomes 255, -5 becomes 0). It then shows them
       * in the text fields and paints each channel's two buttons in its art color, with text in
       * the complementary color.
       */
      private void setColors() {
	 for(int ic=0; ic<3; ic++) {
	  if(redColors[ic]<0) { redColors[ic]=0; } if(redColors[ic]>255) { redColors[ic]=255; }
	  if(greenColors[ic]<0) { greenColors[ic]=0; } if(greenColors[ic]>255) { greenColors[ic]=255; }
	  if(blueColors[ic]<0) { blueColors[ic]=0; } if(blueColors[ic]>255) { blueColors[ic]=255; }
	 }
	 rredText.setText(new StringBuffer().append(redColors[0]).toString());
	 rgreenText.setText(new StringBuffer().append(redColors[1]).toString());
	 rblueText.setText(new StringBuffer().append(redColors[2]).toString());
         
	 gredText.setText(new StringBuffer().append(greenColors[0]).toString());
	 ggreenText.setText(new StringBuffer().append(greenColors[1]).toString());
	 gblueText.setText(new StringBuffer().append(greenColors[2]).toString());
         
	 bredText.setText(new StringBuffer().append(blueColors[0]).toString());
	 bgreenText.setText(new StringBuffer().append(blueColors[1]).toString());
	 bblueText.setText(new StringBuffer().append(blueColors[2]).toString());
         
         // The complement is 255 minus each component, so a pure red (255, 0, 0) gets cyan text
         // (0, 255, 255) and stays readable.
         Color curcol=new Color(redColors[0], redColors[1], redColors[2]), compcol=new Color(255-redColors[0], 
                                       255-redColors[1], 255-redColors[2]);
         // Labels are set again here because each label doubles as the action command that
         // actionPerformed matches.
         setRed.setBackground(curcol); setRed.setForeground(compcol); setRed.setLabel("set red");
         rlut.setBackground(curcol); rlut.setForeground(compcol); rlut.setText("r LUT");
         
         curcol=new Color(greenColors[0], greenColors[1], greenColors[2]);
         compcol=new Color(255-greenColors[0], 255-greenColors[1], 255-greenColors[2]);
         setGreen.setBackground(curcol); setGreen.setForeground(compcol); setGreen.setText("set green");
         glut.setBackground(curcol); glut.setForeground(compcol); glut.setText("g LUT");
         
         curcol=new Color(blueColors[0], blueColors[1], blueColors[2]);
         compcol=new Color(255-blueColors[0], 255-blueColors[1], 255-blueColors[2]);
         setBlue.setBackground(curcol); setBlue.setForeground(compcol); setBlue.setText("set blue");
         blut.setBackground(curcol); blut.setForeground(compcol); blut.setText("b LUT");
        }
        
        public int [] getRedLUT() { return custLUT.getRedLUT(); }
        public int [] getGreenLUT() { return custLUT.getGreenLUT(); }
        public int [] getBlueLUT() { return custLUT.getBlueLUT(); }

        /**
         * In primaries mode a new literal array is returned on each call. Otherwise the live field
         * is returned, so a caller that changes it changes this window's state.
         */
        public int[] getRedsColors() { 
            if(ifReturnStdPrimaries) { int [] truered={ 255, 0, 0 }; return truered; } else { return redColors; }
        }
         public int[] getGreensColors() { 
             if(ifReturnStdPrimaries) { int [] truegreen={  0, 255, 0 }; return truegreen; } 
                                      else { return greenColors; }
        }
       public int[] getBluesColors() { 
           if(ifReturnStdPrimaries) { int [] trueblue={  0, 0, 255 }; return trueblue; } 
                                      else { return blueColors; }
       }

        /**
         * Parses each field as a double and truncates toward zero, so "200.7" gives 200. Text that
         * is not a number makes Double.valueOf throw NumberFormatException. No clamping is done
         * here.
         */
        private void getTheRedColors() {
            redColors[0]=(int)Double.valueOf(rredText.getText()).doubleValue();
            redColors[1]=(int)Double.valueOf(rgreenText.getText()).doubleValue();
            redColors[2]=(int)Double.valueOf(rblueText.getText()).doubleValue();
        }
        private void getTheGreenColors() {
            greenColors[0]=(int)Double.valueOf(gredText.getText()).doubleValue();
            greenColors[1]=(int)Double.valueOf(ggreenText.getText()).doubleValue();
            greenColors[2]=(int)Double.valueOf(gblueText.getText()).doubleValue();
        }
        private void getTheBlueColors() {
            blueColors[0]=(int)Double.valueOf(bredText.getText()).doubleValue();
            blueColors[1]=(int)Double.valueOf(bgreenText.getText()).doubleValue();
            blueColors[2]=(int)Double.valueOf(bblueText.getText()).doubleValue();
        }
	/**
	 * arg is read once, before any branch runs. A branch that relabels its own button therefore
	 * cannot set off the branch for the new label in the same event. Each later test compares
	 * against a different string, so at most one branch matches.
	 */
	public void actionPerformed(ActionEvent event) {
	 String arg = event.getActionCommand();
	 
	 // Runs for every command, including the file menu items.
	 picJPanel.showYourself();
         
         // The file commands return at once after the archive call, so none of the later branches
         // or redraws run for them.
         if(arg.equals("write art colors to disk file")) { ArchiveMarks disker=new ArchiveMarks();
                                                      disker.readWriteColors(true, this);
                                                      disker=null; return;
         }
         if(arg.equals("read art colors from disk file.")) { ArchiveMarks disker=new ArchiveMarks();
                                                      disker.readWriteColors(false, this);
                                                      disker=null; return;
         }
         if(arg.equals("activateStackGradient")) { stackGradientOn=true;
                                                   rampBoostToggle.setText("TurnOffStackGradient");
                                                   // The gradient window is created on first use and
                                                   // reused afterwards. Turning it off only hides it
                                                   // and clears the flag that getBoosts checks.
                                                   if(stackramp == null) { stackramp=new StackGradient(); }
                                                   stackramp.setVisible(true); return;
         }
         if(arg.equals("TurnOffStackGradient")) { stackGradientOn=false; 
                                                   rampBoostToggle.setText("activateStackGradient");
                                                   if(stackramp != null) { stackramp.setVisible(false); }
                                                   return;
         }    
         
         // The fields are read first so the picker opens with the values currently typed in. The
         // picker also gets the three fields, and the three pickers open at heights 200, 320 and
         // 440.
         if(arg.equals("set red")) { getTheRedColors();
                                new PainterColorPicker(350, 200, "redChanColors", this, 
                                                        redColors[0], redColors[1], redColors[2], 
                                                        rredText, rgreenText, rblueText);
         }
                                                        
         if(arg.equals("set green")) { getTheGreenColors();
                                new PainterColorPicker(350, 320, "greenChanColors", this, 
                                                        greenColors[0], greenColors[1], greenColors[2], 
                                                        gredText, ggreenText, gblueText);
         }
                                                        
         if(arg.equals("set blue")) { getTheBlueColors();
                                new PainterColorPicker(350, 440, "blueChanColors", this, 
                                                        blueColors[0], blueColors[1], blueColors[2], 
                                                        bredText, bgreenText, bblueText);
         }
                                                        
         // getNewLUT takes the channel index: 0 for red, 1 for green, 2 for blue, the same order
         // as the color arrays.
         if(arg.equals("r LUT")) { custLUT.setVisible(true);
                                        custLUT.getNewLUT(0);
                                        picJPanel.forceNewDrawing();
         }         
         if(arg.equals("g LUT")) { custLUT.setVisible(true);
                                        custLUT.getNewLUT(1);
                                        picJPanel.forceNewDrawing();
         }         
         if(arg.equals("b LUT")) { custLUT.setVisible(true);
                                        custLUT.getNewLUT(2);
                                        picJPanel.forceNewDrawing();
         }                               
                                                        	 
         if(arg.equals("gray toggle")) { picJPanel.forceNewDrawing(); picJPanel.grayToggle(); }
         if(arg.equals("all 3 colors")) { picJPanel.allColors(); forcedRedraw(); }
         if(arg.equals("redraw")) { forcedRedraw(); }
	 if(arg.equals("red only"))  { picJPanel.redOnly(); }
	 if(arg.equals("red off"))   { picJPanel.redOff(); }
	 if(arg.equals("green only")) { picJPanel.greenOnly(); }
	 if(arg.equals("green off"))  { picJPanel.greenOff(); }
	 if(arg.equals("blue only"))  { picJPanel.blueOnly(); }
	 if(arg.equals("blue off"))  { picJPanel.blueOff(); }
	 
	 // The first argument is the channel named on the right of the label and the second is the one
	 // on the left. For example, "rLUT=gLUT" passes 1 then 0.
	 if(arg.equals("rLUT=gLUT"))  { custLUT.transferLUT(1, 0); forcedRedraw(); }
	 if(arg.equals("rLUT=bLUT"))  { custLUT.transferLUT(2, 0); forcedRedraw(); }
	 if(arg.equals("gLUT=rLUT"))  { custLUT.transferLUT(0, 1); forcedRedraw(); }
	 if(arg.equals("gLUT=bLUT"))  { custLUT.transferLUT(2, 1); forcedRedraw(); }
	 if(arg.equals("bLUT=rLUT"))  { custLUT.transferLUT(0, 2); forcedRedraw(); }
	 if(arg.equals("bLUT=gLUT"))  { custLUT.transferLUT(1, 2); forcedRedraw(); }
         
         // Turning off primaries makes get*sColors return the art color arrays, and the redraw
         // shows the change at once.
         if(arg.equals("Using RGB standard primaries (push to toggle)")) { ifReturnStdPrimaries=false;
                                  toggleStd.setText("Using 3 art colors above (push to toggle)"); forcedRedraw(); }
         if(arg.equals("Using 3 art colors above (push to toggle)")) { ifReturnStdPrimaries=true;
                                  toggleStd.setText("Using RGB standard primaries (push to toggle)"); forcedRedraw();  }
	}
        /**
         * Reads all nine fields, redraws, and then clamps and redisplays through setColors, so
         * out-of-range entries are pulled back to 0 to 255.
         */
        public void getAllColors() { getTheRedColors(); getTheGreenColors(); getTheBlueColors(); forcedRedraw(); setColors(); }
        /**
         * Unlike the toggle button branch, this sets primaries mode and its label without asking
         * for a redraw.
         */
        public void forceRGBPrimaryMode() { ifReturnStdPrimaries=true;
                                  toggleStd.setText("Using RGB standard primaries (push to toggle)"); 
            
        }
        /**
         * Reads the combo's current selection instead of the event item and maps each of the three
         * entries to mode 0, 1 or 2.
         */
        public void itemStateChanged(ItemEvent event) {
            String arg=(String) ((JComboBox)event.getSource()).getSelectedItem();
            if(arg.equals("Use raw data")) { picJPanel.assertRawDataTransformationMode(0); forcedRedraw(); }
            if(arg.equals("Transform raw data by gain curve")) { picJPanel.assertRawDataTransformationMode(1); forcedRedraw(); }
            if(arg.equals("Ungain/Unbleach raw data")) { picJPanel.assertRawDataTransformationMode(2); forcedRedraw(); }
        }
        
        /**
         * forceNewDrawing is called before reDraw each time this helper runs.
         */
        private void forcedRedraw() { picJPanel.forceNewDrawing(); picJPanel.reDraw(); }
                                                         
        /**
         * Scales the current size and rounds by adding 0.4999 before truncating. With ratio 1.5,
         * width 250 becomes 375 and height 168 becomes 252. With ratio 1.25, 312.5 becomes 312, so
         * exact halves round down.
         */
        public void changeJPanelSize(double ratio) { int pwidth=getSize().width, pheight=getSize().height;
                                               pwidth = (int) (ratio*pwidth+0.4999); pheight = (int) (ratio*pheight+0.4999);
	                                         setSize(pwidth, pheight); show(); }
       /**
        * Writes a line to standard output.
        */
       static void talk(String stg) { System.out.println(stg); }
}
