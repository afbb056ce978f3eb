/*
 * Collects one of six mask choices and three on/off flags for XY, XZ and ZY sections from the
 * user. On "start" it passes itself to the parent Segmenter through startMaking3Dmask. The combo
 * box selection is stored as making3Dmask. Each section button toggles its flag and its own label,
 * and that label text doubles as the button's action command. After "start" the frame hides,
 * clears its references and disposes itself, so one frame serves one start.
 */
package cyvitix;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

/** This frame lets the user choose which 3D mask to make or modify and which
 * section directions to use, then tells the Segmenter to start making it.
 */
class MakeA3Dmask extends JFrame implements ActionListener, ItemListener{

	int nomwidth = 250;
	int nomheight = 150;
	/**
	 * Holds the 1-based position of the chosen entry in maskChoices; the default 1 matches the
	 * first entry, "making new 3D mask 1 ".
	 */
	int making3Dmask =1;
	Segmenter parent = null;

	JButton xysectbutton=null;
	JButton xzsectbutton=null;
	JButton zysectbutton=null;
	
	/**
	 * Entries are matched by exact text, trailing space included, in itemStateChanged.
	 */
	String[] maskChoices= {"making new 3D mask 1 ", "making new 3D mask 2 ", "making new 3D mask 3 ",
			               "modifying old 3D mask 1 ", "modifying old 3D mask 2 ", "modifying old 3D mask 3 "};
	JComboBox whatMaskToMake;

	/**
	 * All three start true to agree with the initial "doing ..." button labels.
	 */
	boolean ifMakeXYsects=true;
	boolean ifMakeXZsects=true;
	boolean ifMakeZYsects=true;

	public MakeA3Dmask(Segmenter parent){  
		super("making new 3D mask maker");
		this.parent = parent;
		WidgetMaker wmk = new WidgetMaker( this);
		setSize( nomwidth+1, nomheight+1);

		Container myPane = getContentPane();  
		myPane.setLayout(new GridLayout(5,1));
		JButton goButton = wmk.makeAJButton("start");
		myPane.add(goButton);
		whatMaskToMake = wmk.makeAJComboBox(maskChoices);
		myPane.add( whatMaskToMake);
		
		xysectbutton = wmk.makeAJButton("doing XY sects ");
		xzsectbutton = wmk.makeAJButton("doing XZ sects ");
		zysectbutton =  wmk.makeAJButton("doing ZY sects ");
		myPane.add(xysectbutton);
		myPane.add(xzsectbutton);
		myPane.add(zysectbutton);

		getAttention();
		goButton.setVisible(true);
		setSize( nomwidth+2, nomheight+2);
		myPane=null;
		wmk=null;

	}//consctr MakeA3Dmask()

  public void getAttention() {
    setVisible( true);
    setLocation(400, 300);
    setSize( nomwidth, nomheight);
    whatMaskToMake.setVisible(true);
	}

  
  /** Records which of the mask choices was picked, as 1 to 6.
   */
  public void itemStateChanged( ItemEvent event) {
    String arg = (String)((JComboBox)event.getSource()).getSelectedItem();
    // A selection that matches none of the six strings leaves making3Dmask unchanged; for example
    // "modifying old 3D mask 2 " matches at i=4 and stores 5.
    for (int i=0; i<6; i++){
      if (arg.equals(this.maskChoices[i])){
        this.making3Dmask=i+1;
        break;
      }
    }
  }//itemStateChanged()


  /** The section buttons toggle between doing and omitting their sections;
   * "start" hands this frame to the Segmenter and closes it.
   */
  public void actionPerformed(ActionEvent event) {
    String arg = event.getActionCommand();
    // Each toggle fires only while the button text equals one of these strings exactly, since the
    // label set here becomes the next action command.
    if (arg.equals( "doing XY sects ")){
       this.ifMakeXYsects=false;
       xysectbutton.setLabel("omitting XY sects ");
       return;
    }
    if (arg.equals( "omitting XY sects ")){
       this.ifMakeXYsects=true;
       xysectbutton.setText("doing XY sects ");
       return;
    }
    if (arg.equals( "doing XZ sects ")){
       this.ifMakeXZsects=false;
       xzsectbutton.setText("omitting XZ sects ");
       return;
    }
    if (arg.equals( "omitting XZ sects ")){
      this.ifMakeXZsects=true;
      xzsectbutton.setText("doing XZ sects ");
      return;
    }
    if (arg.equals( "doing ZY sects ")){
      this.ifMakeZYsects=false;
      zysectbutton.setText("omitting ZY sects ");
      return;
    }
    if (arg.equals( "omitting ZY sects ")){
      this.ifMakeZYsects=true;
      zysectbutton.setText("doing ZY sects ");
      return;
    }

	if (arg.equals( "start")){
		if (parent.startMaking3Dmask( this))
			talk( "MakeA3Dmask() trigger worked");
		else talk( "MakeA3Dmask() trigger failed!!!!");
		setVisible(false);
		// With parent and maskChoices cleared and the frame disposed, this frame cannot serve
		// another start.
		parent=null;
		maskChoices = null;
		dispose();
		return;
		}

  }//actionPerformed()

  static void talk( String msg) { System.out.println(msg);}

}//MakeA3Dmask() CLASS
