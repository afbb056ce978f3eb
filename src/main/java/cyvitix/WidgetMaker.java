/*
 * Builds Swing buttons, combo boxes, menu items, labels and text fields that all share one small
 * 9-point font, and zero margins where the widget has them. The constructor installs the Metal
 * look and feel for the whole application before any widget is built. Every button, menu item and
 * combo box is wired to the one parent object passed in, which is cast to ActionListener or
 * ItemListener as the widget needs. Overloads that take r, g, b build a Color and hand off to the
 * Color version.
 */
package cyvitix;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

class WidgetMaker extends JFrame // make GUI widgets that share the same peculiarities of look
{	Font alp = new Font("application",Font.PLAIN,9);	// the font of choice
	/**
	 * Zero insets let the button and text fill the widget with no padding.
	 */
	Insets nomargins = new Insets(0,0,0,0);
	/**
	 * Must implement ActionListener for buttons and menu items and ItemListener for combo boxes,
	 * or the cast in that maker throws ClassCastException.
	 */
	Object parent;						// the class with the ActionListener
	ActionListener parentActionListener=null;
	ItemListener parentItemListener=null;
	
	/**
	 * Pale tints, each with one channel at 255 and the other two at 150, for callers to pass to
	 * the colored makers.
	 */
	Color
	 lightred = new Color(255,150,150),
	 lightgreen = new Color(150,255,150),
	 lightblue = new Color(150,150,255);
	
	public WidgetMaker(Object parentThatImplementsActionListener) 
		{parent = parentThatImplementsActionListener;
		try{// set look appearance		
			MetalLookAndFeel tLF = new  MetalLookAndFeel() ;
			// Changes the look for the whole application; if it fails, the error is only printed
			// and construction goes on.
			UIManager.setLookAndFeel(tLF); 
		}
		catch (Exception ex)
			{talk("in widgetMaker(), UIManager.setLookAndFeel did not work $$$$$$$$$$$$$$"+ex);}		
		}
	
	static void talk( String stg)
		{System.out.println(stg);}
		
	
	public JComboBox makeAJComboBox(String[] theStrings) // automatically count the choices
			{int nchoices = theStrings.length;
			return makeAJComboBox(nchoices, theStrings);}
			
	public JComboBox makeAJComboBox(int nchoices, String[] theStrings) 
		{ JComboBox combo;
		  // Copies the first nchoices strings; an nchoices above theStrings.length throws
		  // ArrayIndexOutOfBoundsException, and a smaller one drops the trailing choices.
		  String[] comboObj = new String[nchoices];
		  for (int i=0; i<nchoices; i++)
		  	{comboObj[i] = new String(theStrings[i]);}
		  combo = new JComboBox(comboObj);
		  combo.setFont(alp);  
		  combo.addItemListener((ItemListener)parent);
		  // Showing nchoices rows lets the popup list every choice with no scrollbar.
		  combo.setMaximumRowCount(nchoices); 
		  // A heavyweight popup can draw over heavyweight AWT components in the same window.
		  combo.setLightWeightPopupEnabled(false);
		  return combo;
			}	// makeAJComboBox
		
	public JButton makeAJButton(String lab)
		{ JButton bt = new JButton(lab);
		  bt.setFont(alp);  bt.setMargin(nomargins);
		  bt.addActionListener((ActionListener)parent);
		  return bt;
			}	// makeAJButton
	
	public JButton makeAJButton(String lab, Color col) // colored button
			{ JButton bt = new JButton(lab);
			  bt.setFont(alp);  bt.setMargin(nomargins);
			  bt.setBackground(col);
			  bt.addActionListener((ActionListener)parent);
			  return bt;
			}	// makeAJButton
		
	public JButton makeAJButton(String lab, int r, int g, int b)  // colored button
				{	return makeAJButton(lab, new Color(r,g,b) ); }
			
	public JMenuItem makeAJMenuItem(String lab)
		{ JMenuItem itm = new JMenuItem(lab);
			itm.setFont(alp); 
			itm.addActionListener((ActionListener)parent);
			itm.setMargin(nomargins);
			return itm;
			}	// makeAJMenuItem
	
	public JLabel makeAJLabel(String lab, int where)
			{ JLabel lb = new JLabel(lab,where);
				lb.setFont(alp);
				return lb;
				}	// makeAJLabel
	
	public JLabel makeAJLabel(String lab)
		{ JLabel lb = new JLabel(lab);	// default alignment for jlabel is left
			lb.setFont(alp);
			return lb;
			}	// makeAJLabel
	
	public JLabel makeAJLabel(String lab, Color col)
		{ JLabel lb = new JLabel(lab);	// default alignment for jlabel is left
			lb.setForeground(col);
			lb.setFont(alp);
			return lb;
			}	// makeAJLabel
	
	public JLabel makeAJLabel(String lab, int where, Color col)
			{ JLabel lb = new JLabel(lab,where);
				lb.setForeground(col);
				lb.setFont(alp);
				return lb;
				}	// makeAJLabel
						
	public JTextField makeAJTextField(String lab, int width)
		{ JTextField tf = new JTextField(lab, width);
			tf.setFont(alp);  tf.setMargin(nomargins);
			return tf;
			}	// makeAJTextField
		
	public JTextField makeAJTextField(String lab, int width, int r, int g, int b)
				{	return makeAJTextField(lab, width, new Color(r,g,b) ); }
	
	public JTextField makeAJTextField(String lab, int width, Color col)
		{ JTextField tf = new JTextField(lab, width);
			tf.setFont(alp);  tf.setMargin(nomargins);
			tf.setBackground(col);
			return tf;
			}	// makeAJTextField
			
}
