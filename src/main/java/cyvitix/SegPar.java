/*
 * Provides one named tuning parameter of a SegmenterNode as a row holding a button and a text
 * field. Fractional parameters are held as fixed-point ints in ten-thousandths, bounds included,
 * so getVal, setVal and getMutantVal all clamp in the same integer units. getVal treats the text
 * field as the source of truth, and the parent's someParChanged is called when getVal sees a
 * change and after every mutation.
 */
package cyvitix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

  class  SegPar  extends JPanel
		 implements ActionListener
    { int intVal = 0;
      double doubleVal = 0.0;
      boolean ifDoublePar = false;
      boolean ifVary = false;
      String parName;
      String varyParName;
      JButton nameTogglesVary;
      JTextField parText;
      SegmenterNode parent = null;
      /**
       * Inclusive bounds in the same units as intVal.
       */
      int minVal = 0;
      int maxVal = 255;
      WidgetMaker wmk;

      
      public  SegPar(int iparVal,int minV,int maxV,String name,SegmenterNode parent)
        {this.parent = parent;
         intVal = iparVal; ifDoublePar = false;
         wmk = new WidgetMaker(this);
         parText = wmk.makeAJTextField("" + intVal,4);
         minVal = minV; maxVal = maxV;
	 commonSetup(name);
        }

      /**
       * Bounds are scaled like the value, so 0 to 1 becomes 0 to 10000; scaling truncates, so
       * 0.12345 is held as 1234.
       */
      public  SegPar(double dparVal,double minV,double maxV,String name,SegmenterNode parent)
        {this.parent = parent;
         ifDoublePar = true;
         intVal = (int) (10000*dparVal);
         wmk = new WidgetMaker(this);
	 parText = parText = wmk.makeAJTextField("" + 0.0001*intVal,6);
         minVal = (int) (10000*minV); maxVal = (int) (10000*maxV);
         commonSetup(name);
        }

      /**
       * Must run after parText is created, since it adds the field to the row; the WidgetMaker is
       * dropped once the widgets exist.
       */
      private void    commonSetup(String name)
	 { parName = name;
           varyParName = ("*" + parName + "*");
           setLayout(new GridLayout(1,0));
                        nameTogglesVary = wmk.makeAJButton(parName);
	        add(nameTogglesVary);
	        add(parText);	
	   wmk = null;
	 }

      static void talk(String stg)  {System.out.println(stg);}

      /**
       * Cuts to 8 characters, e.g. 0.123456789 gives "0.123456"; scientific notation such as
       * 3.0000000000000003E-4 is kept whole.
       */
      private String  shortNumString(double val)
         { String stg = "" + val;
           if (stg.length() <= 8 || stg.indexOf('E') >= 0)  {return stg;}
           else                    {return stg.substring(0,8);}
         }

      public  void  setVal(double dval)  
	{ intVal  = (int) (10000*dval);
          if (intVal < minVal)  { intVal  = minVal; } 
          if (intVal > maxVal)  { intVal  = maxVal; } 
          doubleVal  = 0.0001*intVal;  
           parText.setText(shortNumString(dval)); 
	}
      public  void  setVal(int ival)
	  { intVal  = ival;
            if (intVal < minVal)  { intVal  = minVal; } 
            if (intVal > maxVal)  { intVal  = maxVal; } 
            parText.setText("" + ival); 
	  }

      /**
       * Bad text falls back to the current value; the result is converted to int units and
       * clamped, e.g. 0.25 gives 2500, and the field is rewritten in normalised form.
       */
      public  int  getVal() 
	{  int ipar;
           try { doubleVal = Double.valueOf(parText.getText()).doubleValue(); }
           catch (NumberFormatException e) { doubleVal = ifDoublePar ? 0.0001*intVal : intVal; }
	    if (ifDoublePar)
		 { ipar = (int) (10000*doubleVal);
                   if (ipar < minVal)  { ipar = minVal; } 
                   if (ipar > maxVal)  { ipar = maxVal; } 
                 }
	     else
		 { ipar = (int) doubleVal;
                   if (ipar < minVal)  { ipar = minVal; } 
                   if (ipar > maxVal)  { ipar = maxVal; } 
                 }
	     if (ipar != intVal)
                { intVal = ipar;
                  parent.someParChanged();
	        }

            if (ifDoublePar) { parText.setText(shortNumString(doubleVal)); }
            else	     { parText.setText("" + intVal); }
	    return intVal;
        }

      /**
       * Scales the value by a random factor within plus or minus mutateFrac, forcing a one-unit
       * change when truncation leaves it equal: 10 times 1.03 truncates to 10, so 11. A downward
       * step is taken only above minVal.
       */
      public  int  getMutantVal() 
        { int ival = getVal();
          double rnd = 2*(Math.random() - 0.5)*parent.parent.mutateFrac;
          int mutantVal;
          if ((mutantVal = (int) ((1 + rnd)*ival)) == ival)
             { if ((ival > minVal) && (rnd < 0.0))
                 {mutantVal = ival - 1;}
               else  { mutantVal = ival + 1; }
             }

          if (mutantVal > maxVal)   {mutantVal = maxVal;};
          if (mutantVal < minVal)   {mutantVal = minVal;};
          if (ifDoublePar) {setVal(0.0001 * mutantVal); }    
          else  { setVal(mutantVal);}
          parent.someParChanged();
	  return mutantVal;
        }


      /**
       * Either name string is accepted because the button's text alternates between them.
       */
      public void    actionPerformed( ActionEvent event )
        {String arg = event.getActionCommand();
          if  (arg.equals(parName) || arg.equals(varyParName) )   
		{ ifVary = !ifVary; 
		   if (ifVary) {nameTogglesVary.setLabel(varyParName);} 
		   else {nameTogglesVary.setText(parName);} 
		   } 
	  }
    }
