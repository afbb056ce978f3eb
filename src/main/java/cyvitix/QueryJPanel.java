/*
 * Holds the controls of one Query: either two buttons that return a boolean, or a text field with
 * an OK button. AnsBuf.iwh chooses how the text is read: 2 as a double, 3 as a string and 4 as a
 * long. Swing clicks arrive in actionPerformed, which wraps them in an old-style Event for action.
 * There the clicked button selects which AnsBuf.gotIt overload receives the answer. One of the
 * initialize methods must run after the constructor to create the controls.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

//           QueryJPanel
// ////////////////////////////////////////// 

///////////////////////////////////////////
class QueryJPanel extends
                      JPanel implements ActionListener
{
//////////////////////////////////////////

JButton yesJButton, noJButton, okJButton;
/**
 * Receives the answer through gotIt.
 */
AnsBuf theans=null;
JTextField textInput=null;
/**
 * Kind of text answer, copied from AnsBuf at initialize.
 */
int iwh = 0;

//         QueryJPanel (constructor)
// ////////////////////////////////////////
        QueryJPanel(int width, int height){
	super();
	resize(width, height);
	requestFocus();
        }
//           initialize
// ////////////////////////////////////////
public void initialize(String trueAns, String falseAns, AnsBuf thns, Color backcol
                ){
  theans = thns;
  iwh = theans.iwh;

  setLayout(new FlowLayout());
  setBackground(backcol);
  // The false button is added first, so FlowLayout places it left of the true button.
  add(noJButton=new JButton(falseAns));
  add(yesJButton=new JButton(trueAns));
  noJButton.addActionListener(this); yesJButton.addActionListener(this);
}
//           initialize
// ////////////////////////////////////////


public void initialize( AnsBuf thns, Color backcol
                ){
  theans = thns;
  iwh = theans.iwh;
    setLayout(new FlowLayout());
    setBackground(backcol);
    // Numeric fields start with the buffer's current value; the string field starts empty and
    // wider.
    if(iwh==2){
        textInput = new JTextField(""+theans.doubleAns, 16);
        okJButton = new JButton("click to enter");
    }
    if(iwh==3){
        textInput = new JTextField("", 36);
        okJButton = new JButton("click to enter");        
    }
    if(iwh==4){
        textInput = new JTextField(""+theans.longAns, 16);
        okJButton = new JButton("click to enter");
    }
    add(textInput);
    add(okJButton);
    // Only the OK button is listened to in the text form.
    okJButton.addActionListener(this);
}



//              actionPerformed: Swing calls this, not action(), for the buttons
    public void actionPerformed(ActionEvent e){action(new Event(e.getSource(), Event.ACTION_EVENT, null), null);}

//              action
// ///////////////////////////////////////////
    public boolean action(Event e, Object arg){
      // Events from sources other than buttons return false so that they can be handled elsewhere.
      if(e.target instanceof JButton) {
        if (e.target==yesJButton)
            theans.gotIt(true);
        if(e.target==noJButton)
            theans.gotIt(false);
        if (e.target==okJButton)
            switch (iwh){
                // Text that does not parse throws NumberFormatException from valueOf, and no
                // answer is delivered.
                case 2: theans.gotIt(Double.valueOf(textInput.getText()).doubleValue());
                        break;
                case 3: theans.gotIt(textInput.getText());
                        break;
                case 4: theans.gotIt(Long.valueOf(textInput.getText()).longValue());
                        break;
                default:
                        break;
            }
        // Any button event counts as handled, even when no case matched.
        return true;
      }
      else
        return false;
    }

}// QueryJPanel
