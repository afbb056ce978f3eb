/*
 * Provides a small navigator window for stepping through the sections of the stack shown by
 * picJPanel, playing them as a movie, and reporting the coordinates and colour of an inspected
 * pixel. Button presses arrive in actionPerformed, which first brings the picture panel forward
 * and then either steps directly through makeAJump and the pin or mapping helpers, or changes
 * movieDirection. A background thread started by the constructor polls movieDirection and, while
 * it is nonzero, advances or rewinds one frame per period derived from the fps field, looping or
 * bouncing at the stack ends. picJPanel is never assigned in this class and must be set before any
 * button is pressed.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class  SectionNavigator  extends  JFrame
				   implements 
				   Runnable, 
					  ActionListener,
					    WindowListener

	{ ShowPicJPanel  picJPanel;
	  private  JTextField bigJumpText;
	  private  JTextField scaleFacText;
            private  JTextField fpsField;

	  /**
	   * 0 stops the movie, 1 plays forward and -1 backward; volatile because the movie thread
	   * reads it while the button handlers write it.
	   */
	  private  volatile int movieDirection = 0;
	  /**
	   * Starting at -1 makes the first movie frame due at once, since any current time exceeds it
	   * by far more than one frame period.
	   */
	  long lastMovieFrameTime = -1;
	  /**
	   * Reread from fpsField before each movie frame, so an edited rate applies from the next
	   * frame.
	   */
	  int fps = 8;

	  /**
	   * Section count for the jump buttons, kept in step with bigJumpText by adjustBigJump.
	   */
	  private int	bigjump = 10;
	  int	nomwidth = 115;
	  int	nomheight= 320;

	  JTextField Xtext;
	  JTextField Ytext;
	  JTextField Ztext;

	  JTextField rednessText;
	  JTextField greennessText;
	  JTextField bluenessText;

	  JTextField coordinateLabel;

	  JButton movieLoopButton;

	  /**
	   * Axis names shown by pixelReport, set by labelSectionTypes for the current slicing
	   * orientation.
	   */
	  String whatXis = "x";
	  String whatYis = "y";
	  String whatZis = "z";

	  double windowScaleFac     = 1.0;

	  Thread movieThread = null;

	  /**
	   * True restarts the movie at the opposite end of the stack; false reverses direction at each
	   * end.
	   */
	  boolean ifLoopMovie = true;

	  private   long  milliTimeNow()	{ return  new Date().getTime(); }

        public void run()
           { int frameinterval = 100;
             while (1 == 1)
               { if (movieDirection != 0)
                   { long elapsedMs;
		     // A frame is due once more than 1000/fps ms have passed, e.g. 125 ms at 8 fps.
		     if (movieDirection != 0
		     &&  (elapsedMs = milliTimeNow() - lastMovieFrameTime)
						   > 1000.0/fps
		        )
	                { try { fps = (int) Double.valueOf(fpsField.getText()).doubleValue(); }
		          catch (NumberFormatException e)
		            {talk("Something is wrong with the text you typed in the 'fps =' text field");
		             // A bad entry falls back to 10 fps for this frame; the field keeps the bad
		             // text, so the message repeats each frame until it is corrected.
		             fps = 10;
		            }
		          if (fps < 1)  {fps = 1;}
		          // Example at 8 fps: 1 + 125 = 126, minus 10 gives 116 ms, so the loop sleeps 12
		          // ms between checks; from 53 fps upward the floor of 10 applies.
		          frameinterval = (int) (1 + 1000.0/fps);
		          frameinterval -= 10; // floor
		          if (frameinterval < 10)  {frameinterval = 10;}

                          if (movieDirection < 0)
                 	     { picJPanel.curStack.showPreviousJFrameUrgently(frameinterval); }
		          else
		             { picJPanel.curStack.showNextJFrameUrgently(frameinterval); }

                          // Forward play at the last frame wraps to the first when looping, or
                          // turns around; the else branch checks frame 0 whatever the direction.
                          // Turning around happens under the same lock as stopMvy and only while
                          // still nonzero, so a stop pressed meanwhile is not overridden.
                          if  (movieDirection > 0
                          &&  BioradCanvas.curJFrame >= picJPanel.curStack.NJFrames - 1
                              )
		   	    { if (ifLoopMovie)  {picJPanel.curStack.showFirstJFrame();}
			      else  {synchronized (this) {if (movieDirection != 0) {movieDirection = -1;}}}
                            }
                          else if (BioradCanvas.curJFrame <= 0)
		   	    { if (ifLoopMovie)  {picJPanel.curStack.showLastJFrame();}
			      else  {synchronized (this) {if (movieDirection != 0) {movieDirection = 1;}}}
		   	    }
	
		         // Timed from after the frame is shown, so drawing time adds to the gap between
		         // frames.
		         lastMovieFrameTime = milliTimeNow();
		       }
                   }
		 else
		   { frameinterval = 5000; }

               // now delay for part of time period between frames before continuing
                 try { Thread.sleep(1 + frameinterval/10);  }
	         catch (InterruptedException e) { }
	       }
	   }

        /**
         * Builds a single column of controls in a 115 by 320 frame; the strings given to
         * makeAJButton are the ones actionPerformed matches, so renaming a button means changing
         * that method too. The movie thread starts last, after every field it reads exists, and
         * idles while movieDirection is 0.
         */
        public   SectionNavigator()
           { super("navigator");
	 
	     WidgetMaker  wmk = new WidgetMaker(this);
	          // makes the new buttons talk to this frame

             getContentPane().setLayout(new  GridLayout(0,1));
	     setSize(nomwidth,nomheight);
	
             getContentPane().add(wmk.makeAJButton("jump back"));
	     getContentPane().add(wmk.makeAJButton("--section"));
	     getContentPane().add(wmk.makeAJButton("++section"));
	     getContentPane().add(wmk.makeAJButton("jump ahead"));
		JPanel jumpSizePanel = new JPanel();
		jumpSizePanel.setLayout(new  GridLayout(1,2));
		jumpSizePanel.add(wmk.makeAJLabel("jump--->"));
   	 	bigJumpText = wmk.makeAJTextField(""+bigjump,4);
		jumpSizePanel.add(bigJumpText);
	     getContentPane().add(jumpSizePanel);

		JPanel  movieDirectionPanel = new JPanel();
		movieDirectionPanel.setLayout(new  GridLayout(1,2));
		  movieDirectionPanel.add(wmk.makeAJButton("<-mvy"));
		  movieDirectionPanel.add(wmk.makeAJButton("mvy->"));
	     getContentPane().add(movieDirectionPanel);
		JPanel  movieControlPanel = new JPanel();
		movieControlPanel.setLayout(new  GridLayout(1,2));
  	         movieControlPanel.add(wmk.makeAJButton("stopMvy"));
  	         // Kept as a field because actionPerformed relabels it to show the current
  	         // end-of-stack mode.
  	         movieLoopButton = wmk.makeAJButton("loop");
  	         movieControlPanel.add(movieLoopButton);
             getContentPane().add(movieControlPanel);
		JPanel  movieFPSPanel = new JPanel();
		movieFPSPanel.setLayout(new  GridLayout(1,2));
		movieFPSPanel.add(wmk.makeAJLabel("fps = "));
   	 	fpsField = wmk.makeAJTextField(""+fps,4);
		movieFPSPanel.add(fpsField);
	     getContentPane().add(movieFPSPanel);

		JPanel scalePanel = new JPanel();
		scalePanel.setLayout(new  GridLayout(1,2));
		scalePanel.add(wmk.makeAJLabel("scale->"));
   	 	scaleFacText = wmk.makeAJTextField(""+windowScaleFac,6);
		scalePanel.add(scaleFacText);
	     getContentPane().add(scalePanel);

             getContentPane().add(wmk.makeAJButton("redraw"));

	     getContentPane().add(wmk.makeAJButton("prev pin"));
	     getContentPane().add(wmk.makeAJButton("next pin"));

             getContentPane().add(wmk.makeAJButton("Znums toggle"));

	     getContentPane().add(wmk.makeAJButton("maps to"));
	     // Header above the location fields; pixelReport rewrites it with the current axis names.
	     coordinateLabel =wmk.makeAJTextField("   x       y       z",18);
	     getContentPane().add(coordinateLabel);

	     JPanel locationPanel = new JPanel();
	     locationPanel.setLayout(new GridLayout(1,3));
	     Xtext =wmk.makeAJTextField("0",4);
	     Ytext =wmk.makeAJTextField("0",4);
	     Ztext =wmk.makeAJTextField("0",4);
	     locationPanel.add(Xtext);
	     locationPanel.add(Ytext);
	     locationPanel.add(Ztext);
             getContentPane().add(locationPanel);

	     getContentPane().add(
		wmk.makeAJLabel(
		     "red    green    blue" ));
	     JPanel colorsPanel = new JPanel();
	     colorsPanel.setLayout(new GridLayout(1,3));
	     rednessText =wmk.makeAJTextField("0",3);
	     greennessText =wmk.makeAJTextField("0",3);
	     bluenessText =wmk.makeAJTextField("0",3);
	     colorsPanel.add(rednessText);
	     colorsPanel.add(greennessText);
	     colorsPanel.add(bluenessText);
             getContentPane().add(colorsPanel);

	     getContentPane().add(wmk.makeAJButton("keyHelp"));
	     getContentPane().add(wmk.makeAJButton("fileNames"));

             addWindowListener(this);

	        movieThread = new Thread(this);
		movieThread.start();
	   }

        /**
         * Updates only the Z field, leaving the X, Y and colour readouts as they were.
         */
        public void zSubjunctive(int newZ)   {Ztext.setText(""+newZ);}

        /**
         * Any other sectionType leaves the previous axis names in place; for example type 1 labels
         * the vertical screen axis z and the section number y.
         */
        public void labelSectionTypes(int sectionType)   // 0 = xy, 1 = xz, 2 = yz sections
            { switch(sectionType) 
	         { case 0:   whatXis = "x";  whatYis = "y";  whatZis  = "z";
				break;
                   case 1:   whatXis = "x";  whatYis = "z";  whatZis  = "y";
				break;
                   case 2:   whatXis = "y";  whatYis = "z";  whatZis  = "x";
				break;
		  }
             }
        public void pixelReport(int x,int y,int sect,int redbri,int greenbri,int bluebri)
	   { coordinateLabel.setText("   "+whatXis+"       "+whatYis+"       "+whatZis);
             Xtext.setText("" + x); Ytext.setText("" + y); Ztext.setText("" + sect); 
	     rednessText.setText("" + redbri);
	     greennessText.setText("" + greenbri);
	     bluenessText.setText("" + bluebri);
	   }
	/**
	 * Places this window 9 pixels to the right of the given x, at the given y, and shows it.
	 */
	public void remora(int xmainWindowRight,int ymainWindow) 
	  { setLocation(xmainWindowRight+9,ymainWindow); setVisible(true); }

        public void windowActivated(WindowEvent event)   { }
        public void windowDeactivated(WindowEvent event) { }
        public void windowOpened(WindowEvent event)      { }
        public void windowIconified(WindowEvent event)   { }
        public void windowDeiconified(WindowEvent event) { }

	/**
	 * Closing only hides the frame; the movie thread keeps running and remora can show it again.
	 */
	public void windowClosing(WindowEvent event) { setVisible(false); }
	public void windowClosed(WindowEvent event)  { }

	/**
	 * Big jumps reread the jump field first so a freshly typed size applies; values other than 1,
	 * -1, 2 and -2 step nothing but still refresh the stack slider.
	 */
	public void makeAJump(int iwh)      // iwh = 1 or -1 for next or previous; 2, -2 for big jump
	  { switch (iwh) {
			   case -2:  // big jump back
				    adjustBigJump(0);  // a ritual that allows user mods of the bigJump distance to operate
				    picJPanel.curStack.showJumpJFrame(-bigjump); break;
		  	   case -1:  picJPanel.curStack.showPreviousJFrame();  
				     break;
		  	   case 1:  picJPanel.curStack.showNextJFrame();  
				    break;
			   case 2:  // big jump forward
				    adjustBigJump(0);  // a ritual that allows user mods of the bigJump distance to operate
				    picJPanel.curStack.showJumpJFrame(bigjump); break;
	         }
		picJPanel.parent.updateStackSliderPosition();
	 }
                
        /**
         * Every command first brings the picture panel forward. The loop button's text alternates
         * between "loop" while looping and "<---->" while bouncing, and both strings are matched,
         * so each press switches mode. Jump, pin and map commands end by updating the stack
         * slider.
         */
        public void actionPerformed(ActionEvent event)
           { String arg = event.getActionCommand();
		 picJPanel.showYourself();
		 if  (arg.equals("fileNames"))     {picJPanel.tellFileNames();}
		 else if  (arg.equals("mvy->"))    {movieDirection = 1; picJPanel.movieStatus(true);}
		 else if  (arg.equals("<-mvy"))    {picJPanel.movieStatus(true);
						    picJPanel.ifTellTiming = true;
						    movieDirection =  -1;
						   }
		 else if  (arg.equals("stopMvy"))  {synchronized (this) {movieDirection = 0;}
			picJPanel.ifTellTiming = false; picJPanel.movieStatus(false);}
		 else if  (arg.equals("loop"))  {movieLoopButton.setText("<---->"); ifLoopMovie = false;}
		 else if  (arg.equals("<---->"))  {movieLoopButton.setText("loop"); ifLoopMovie = true;}
		 else if  (arg.equals("keyHelp"))  {picJPanel.instructions();}
		 else if  (arg.equals("redraw"))   {picJPanel.reallyReDraw();}

		 if  (arg.startsWith("++section"))  { makeAJump(1); }
		 if  (arg.startsWith("--section"))  { makeAJump(-1); }
		 if  (arg.startsWith("jump ahead"))  { makeAJump(2); }
		 if  (arg.startsWith("jump back"))  { makeAJump(-2); }

		 if  (arg.equals("prev pin"))  { jumpToPinnedSection(-1);  
					picJPanel.parent.updateStackSliderPosition();}
		 if  (arg.equals("maps to"))  { jumpToMappedToSection();  
					picJPanel.parent.updateStackSliderPosition();}
		 if  (arg.equals("next pin"))  { jumpToPinnedSection(1); 
					picJPanel.parent.updateStackSliderPosition(); }
		 if  (arg.equals("Znums toggle"))  
			{picJPanel.ifDrawZNumbers = ! picJPanel.ifDrawZNumbers; picJPanel.reDraw();}
	   }
	
	private void jumpToPinnedSection(int iwh)
	  { int ito;
	    // A negative section number means no pinned section was found.
	    if ((ito = picJPanel.statsJPanel.myBox.identifyPinnedSectionNumber(iwh)) >= 0)
              {picJPanel.curStack.showAJFrame(ito);}
	    else 
              {talk("The pin buttons work only when a wandering core stack is defined.");}
	  }

	private void jumpToMappedToSection()
	  {
	    BioradCanvas  cs = picJPanel.curStack;
	    int  iwhSect = cs.curJFrame;
	
	    // get a file config from any of the channels
	    BioradFile cfg = picJPanel.redfile;  
	    // The first non-null of the red, green and blue files supplies the configuration.
	    if (cfg == null)  {cfg = picJPanel.greenfile;}
	    if (cfg == null)  {cfg = picJPanel.bluefile;}

	    // Only corrected stacks have a mapping: sections before firstRealSection go to the
	    // wandering core boundary section, later ones to the closest section mapped to them.
	    if (cfg != null  
		&& cfg.myConfig.ifGainCurveCorrected_bleachCorrected_stack)
	      { if (iwhSect < cfg.myConfig.firstRealSection) 
		     { picJPanel.curStack.showAJFrame(
			cfg.myConfig.takeWanderingCoreBoundaryFromSection(iwhSect)); }
		else 
		     { picJPanel.curStack.showAJFrame(cfg.myConfig.closestSectMappedToMe(iwhSect)); }
	      }
	    else {talk("This option works only for autoBleachCorrectionSection");}
	  }

	public int bigJump()	{ return bigjump; }

        /**
         * Positive iwh adds one with no upper bound, negative subtracts one but not below 2, and
         * zero rereads the field, truncating 12.7 to 12 and keeping the old value on bad text;
         * only the decrement enforces the floor of 2. The field is always rewritten with the
         * result.
         */
        public void adjustBigJump(int iwh)
           { if (iwh > 0)	{ bigjump++; }
	     if (iwh < 0)      { if(--bigjump < 2)  {bigjump = 2;} }
	     if (iwh == 0)      { try { bigjump = (int)Double.valueOf(bigJumpText.getText()).doubleValue(); }
				  catch (NumberFormatException e)
				    {talk("Something is wrong with the text you typed in the 'jump--->' text field");}
				}
	     bigJumpText.setText(""+bigjump);
	   }


        /**
         * Clamps the typed factor to 1/16 through 1 and rounds down to whole sixteenths: 0.3 is
         * 4.8 sixteenths, truncated to 4, giving 0.25; the .01 keeps exact multiples such as 0.5
         * from losing a step to rounding error. Bad text keeps the previous factor.
         */
        public double getScaleFac() 
            { try { windowScaleFac = Double.valueOf(scaleFacText.getText()).doubleValue(); }
	      catch (NumberFormatException e) {talk("Something is wrong with the text you typed in the scale text field");}
	      double  oneTeenth = .0625;
	      if (windowScaleFac < oneTeenth)
	         {windowScaleFac = oneTeenth;}
                if (windowScaleFac > 1.0)
	            {windowScaleFac = 1.0;}
	      int quanta = (int) (.01 + windowScaleFac/oneTeenth);
	      windowScaleFac = quanta*oneTeenth;
	      scaleFacText.setText("" + windowScaleFac);
	      return  windowScaleFac;
	    }

	  /**
	   * Scales the frame's current size by ratio, rounding halves down: width 115 at ratio 0.5
	   * gives 57.5 + 0.4999, truncated to 57.
	   */
	  public void changeJPanelSize(double ratio) 
              {  int  pwidth = getSize().width;
	         int  pheight = getSize().height;
	         pwidth = (int) (ratio*pwidth + 0.4999);
	         pheight = (int) (ratio*pheight + 0.4999);
	         setSize(pwidth,pheight);
	         show();
	      }
	
        /**
         * Messages go to standard output, not to a dialog.
         */
        static void talk(String stg)  {System.out.println(stg);}
      }
