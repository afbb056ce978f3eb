/*
 * Pops up a small window holding a QueryJPanel, either with two labelled buttons for a yes/no
 * answer or with a text field for a typed value. The answer reaches the given AnsBuf through the
 * panel. The window width is estimated from the lengths of the question and labels. The static mQP
 * is shared by all Query instances and always refers to the panel built last; off clears it and
 * disposes the window.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;

import javax.swing.JFrame;

//                  Query    ////////////////////////////////////////////
class Query extends      
           JFrame{
/////////////////////////////////////////////////
    static QueryJPanel mQP=null;
    boolean answer=false;
//              Query (yes/no)
// ///////////////////////////////////////////////////////////////
    Query(String question, String trueAns, String falseAns, 
                        AnsBuf theans, Color backcol){
      // Width is 15 pixels per character of the question plus 5 characters, or 7 pixels per
      // character of both labels if wider, plus 30; a 20-character question with "Yes"/"No" gives
      // max(375, 35) + 30 = 405.
      int maxl,n1,n2;
      int width = 75;
      int height = 60;
      n1 = question.length();
      maxl = 5 + (n1);
      width = 15*maxl;
      n1 = trueAns.length();
      n2 = falseAns.length();
      maxl = (n1+n2);
      int i = 7*maxl;
      if(i>width) width=i;
      width += 30;
      getContentPane().setLayout(new FlowLayout());
      setBackground(backcol);
      setTitle(question);
      // Replaces any panel from an earlier Query in the shared static field.
      mQP = new QueryJPanel( width, height);
      mQP.initialize(trueAns,falseAns, theans, backcol);
      getContentPane().add(mQP);
      resize(width,height);
      move(100, 120);
      show();
      mQP.repaint();
    }
//              Query (text input)
// ///////////////////////////////////////////////////////////////
    Query(String question, AnsBuf theans, Color backcol){
      // Same width rule, but with a 175-pixel floor for the text field; a 4-character question
      // gives 135, raised to 175, then 205.
      int maxl,n1;
      int width = 75;
      int height = 80;
      n1 = question.length();
      maxl = 5 + (n1);
      width = 15*maxl;
      int i = 175;
      if(i>width) width=i;
      width += 30;
      getContentPane().setLayout(new FlowLayout());
      setBackground(backcol);
      setTitle(question);
      mQP = new QueryJPanel( width, height);
      mQP.initialize(theans, backcol);
      getContentPane().add(mQP);
      resize(width,height);
      move(100, 120);
      show();
      mQP.repaint();
    }    
//            handleEvent
// ///////////////////////////////////////////////////////////////
    public boolean handleEvent(Event evtObj){
      // Closing the window disposes it; other events go to the superclass.
      if(evtObj.id==Event.WINDOW_DESTROY) {
        dispose();
        return true;
      }
      else return super.handleEvent(evtObj);
    }
//                  off
// ////////////////////////////////////////////////////////
    public void off(){
      // Clears the shared panel for every Query, not only this one.
      mQP=null;
      dispose();
    }
 }
