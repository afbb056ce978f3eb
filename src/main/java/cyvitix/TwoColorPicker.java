/*
 * Shows two editable colours, each a row of a button painted in that colour plus red, green and
 * blue text fields; the first row starts from rgbs[0..2] and the second from rgbs[3..5]. Opening
 * the window also opens a PainterColorPicker beside it for each row, handed that row's text
 * fields, and pressing a row's button reopens its picker. getFirstColors and getSecondColors read
 * the text fields back into the caller's rgbs array, repaint the buttons, and drop the picker so
 * the next one starts from the new values.
 */
package cyvitix;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

class TwoColorPicker extends JFrame 
  implements ActionListener{
    /**
     * nomWidth and nomHeight size this window, and nomWidth also sets how far right of it the
     * pickers open.
     */
    int 
      nomWidth=270, 
      nomHeight=70,
    markred=128, markgreen=128, markblue=128,
    dimred=128, dimgreen=128, dimblue=128;
    JTextField markredText, markgreenText, markblueText,
    dimredText, dimgreenText, dimblueText;
    JButton markColor, dimColor;
    PainterColorPicker GMOPickMarkColor, GMOPickDimColor;
    /**
     * Needs at least 6 entries. setButtonColors clamps each to 0..255, because java.awt.Color
     * throws IllegalArgumentException outside that range.
     */
    int[] rgbs;
    String topRowButtonText="",
    botRowButtonText="",
    topRowsColPickerTitle="",
    botRowsColPickerTitle="";

    //=====================================================================
    public TwoColorPicker(String title, String topRowsColPickerTitle, 	String topRowButtonText, String botRowsColPickerTitle, 	String botRowButtonText, int[] rgbs){
	super(title);
	this.topRowButtonText=topRowButtonText;
	this.botRowButtonText=botRowButtonText;
	this.topRowsColPickerTitle=topRowsColPickerTitle;
	this.botRowsColPickerTitle=botRowsColPickerTitle;
	this.rgbs=rgbs;
	WidgetMaker wmk=new WidgetMaker(this); 
	// Two rows of four cells: the button, then red, green and blue fields, added in that order.
	getContentPane().setLayout(new GridLayout(2,4));
	markColor=wmk.makeAJButton(topRowButtonText);
	getContentPane().add( markColor );
	getContentPane().add(markredText=wmk.makeAJTextField("".concat(rgbs[0]+""), 3, wmk.lightred));
	getContentPane().add(markgreenText=wmk.makeAJTextField("".concat(rgbs[1]+""), 3, wmk.lightgreen));
	getContentPane().add(markblueText=wmk.makeAJTextField("".concat(rgbs[2]+""), 3, wmk.lightblue));

	dimColor=wmk.makeAJButton(botRowButtonText);
	getContentPane().add( dimColor );
	getContentPane().add(dimredText=wmk.makeAJTextField("".concat(rgbs[3]+""), 3, wmk.lightred));
	getContentPane().add(dimgreenText=wmk.makeAJTextField("".concat(rgbs[4]+""), 3, wmk.lightgreen));
	getContentPane().add(dimblueText=wmk.makeAJTextField("".concat(rgbs[5]+""), 3, wmk.lightblue));

	setSize( nomWidth, nomHeight );
	setButtonColors();
	showYourself();
    }    //     TwoColorPicker constructor

    //=========================================================================
    private void setButtonColors(){
	// Clamping writes back into rgbs, so the caller's array sees 300 as 255. The text is the
	// complement of the background, so background (200,30,30) gets text (55,225,225).
	for(int i=0; i<6; i++) { if(rgbs[i]<0) rgbs[i]=0; if(rgbs[i]>255) rgbs[i]=255; }
	markColor.setForeground(new Color(255-rgbs[0],255-rgbs[1],255-rgbs[2]));
	markColor.setBackground(new Color(rgbs[0],rgbs[1],rgbs[2]));
	dimColor.setForeground(new Color(255-rgbs[3],255-rgbs[4],255-rgbs[5]));
	dimColor.setBackground(new Color(rgbs[3],rgbs[4],rgbs[5]));
    }
    //==========================================================================
    public void actionPerformed(ActionEvent event){
	String arg =  event.getActionCommand();
	// Commands are matched against the button labels and both tests run, so equal labels would
	// make one press open both pickers.
	if(  arg.equals(topRowButtonText)){showMarkColorPicker();	}
	if(  arg.equals(botRowButtonText)){showDimColorPicker();	}
    }
    //=======================================================================
    public void showMarkColorPicker(){
	// A picker is built once and reused until getFirstColors clears it; every call moves it 10
	// pixels right of this window's current position.
	if(GMOPickMarkColor==null){
	    GMOPickMarkColor=new PainterColorPicker(
						    getLocation().x+nomWidth+10, 
						    getLocation().y,  
						    topRowsColPickerTitle, 
						    this,   true, rgbs[0], rgbs[1], rgbs[2],
						    markredText,
						    markgreenText,
						    markblueText);
	}
	GMOPickMarkColor.setLocation(getLocation().x+nomWidth+10, getLocation().y);
	GMOPickMarkColor.setVisible(true); 
    }
    //=======================================================================
    public void showDimColorPicker(){
	if( GMOPickDimColor==null ){
	    // Placed right of the mark picker, using its width when it exists.
	    GMOPickDimColor=new PainterColorPicker(getLocation().x+nomWidth+20+(GMOPickMarkColor==null ? 0 : GMOPickMarkColor.nomWidth), 
						   getLocation().y,  
						   botRowsColPickerTitle, 
						    this, false, rgbs[3], rgbs[4], rgbs[5], 
						    dimredText, 
						    dimgreenText, 
						    dimblueText);
	}
	// The position is recomputed on each call so the picker follows this window if it has moved.
	GMOPickDimColor.setLocation( getLocation().x+nomWidth+20+(GMOPickMarkColor==null ? 0 : GMOPickMarkColor.nomWidth), getLocation().y);
	GMOPickDimColor.setVisible(true);
    }
    //========================================================================
    public void showYourself(){
	setVisible(true); 
	// The mark picker opens first so the dim picker can be placed using its width.
	showMarkColorPicker(); 
	showDimColorPicker();
    }
    
    //=========================================================================
    public void getAllColors(){
	getFirstColors();
	getSecondColors();
    }
    
    //=======================================================================
    public void getFirstColors(){
	// Text is parsed as a decimal and truncated, so 12.9 gives 12; a non-number throws
	// NumberFormatException, leaving earlier entries already changed and the buttons not
	// repainted.
	rgbs[0]=(int)(Double.valueOf( markredText.getText() ).doubleValue());
	rgbs[1]=(int)(Double.valueOf( markgreenText.getText() ).doubleValue());
	rgbs[2]=(int)(Double.valueOf( markblueText.getText() ).doubleValue());
	// Clearing the picker makes the next showMarkColorPicker build a new one from the updated
	// values.
	GMOPickMarkColor=null;
	setButtonColors();
    }
    //======================================================================
    public void getSecondColors(){
	rgbs[3]=(int)(Double.valueOf( dimredText.getText() ).doubleValue());
	rgbs[4]=(int)(Double.valueOf( dimgreenText.getText() ).doubleValue());
	rgbs[5]=(int)(Double.valueOf( dimblueText.getText() ).doubleValue());
	GMOPickDimColor=null;
	setButtonColors();
    }
}
