/*
 * A frame that hosts a PainterColorPickCanvas, holds the current color both as 0-255 RGB and as
 * hue/chroma/whiteness, and converts between the two. The canvas reports every selection through
 * setNewColorFromHCW, which recomputes RGB and writes it into the three text fields handed in by
 * the caller. pickCurrentColor then notifies whichever owner opened the frame and closes it. Hue
 * runs 0..1 with blue at 0, red at 1/3 and green at 2/3; chroma is max minus min of the RGB
 * fractions; whiteness is the gray the color fades to as chroma drops to 0.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

class PainterColorPicker extends JFrame
	{
	int red = 128;
	int green = 128;
	int blue = 128;
	double HUE = 0.0;
	double CHROMA = 0.0;
	double WHITENESS = 1.0/2.;
	static final double oneThird = 1./3.;
	static final double twoThirds = 2./3.;
	JTextField rtf, gtf, btf;
	/**
	 * Each constructor sets one of these; iffirst tells a TwoColorPicker which of its two colors
	 * this frame edits.
	 */
	PickColors parent1=null;
	TwoColorPicker parent2=null;
	boolean iffirst = false;
	/**
	 * Side of the square canvas; the frame is made 25 pixels taller.
	 */
	int nomWidth = 180;
	PainterColorPickCanvas mycanvas = null;
	
	public PainterColorPicker(int xorg, int yorg, String title,
	   PickColors parent,
	   int r, int g, int b, JTextField rtf, JTextField gtf, JTextField btf)
		{
		super(title);
		parent1 = parent;
		setup(xorg, yorg, r,g,b, rtf, gtf, btf);
		}
	public PainterColorPicker(int xorg, int yorg, String title,
	   TwoColorPicker parent, boolean iffirst,
	   int r, int g, int b, JTextField rtf, JTextField gtf, JTextField btf)
		{
		super(title);
		parent2 = parent;
		this.iffirst = iffirst;
		setup(xorg, yorg, r,g,b, rtf, gtf, btf);
		}
	private void setup(int xorg, int yorg, 
	   int r, int g, int b, JTextField rtf, JTextField gtf, JTextField btf)
		{
		// The text fields must be stored before the canvas is built, because its constructor
		// already pushes the initial color into them through setNewColorFromHCW.
		this.rtf = rtf;
		this.gtf = gtf;
		this.btf = btf;
		red = r;
		green = g;
		blue = b;
		getContentPane().setLayout(new BorderLayout());
		JPanel reportPanel = new JPanel();
		reportPanel.setLayout(new GridLayout(0,1));
		new WidgetMaker(this);
		mycanvas = new PainterColorPickCanvas(this,r,g,b);
		getContentPane().add(mycanvas);
		setSize(nomWidth,nomWidth+25);
		setLocation(xorg,yorg);
		setVisible(true);
		}
	/**
	 * Gives the fully saturated color for a hue, with two components ramping linearly across each
	 * third; for example, h=1/6 gives red 0.5 and blue 0.5, scaled to 1,0,1.
	 */
	private double [] rgbFracsFromHue(double h)
		{
		double [] rgbFracs = new double[3];
		// One component is zero; the fractions are then scaled so the
		// largest one is 1
		if (h < oneThird)	//blue to red
			{
			rgbFracs[0] = 3.0*h;
			rgbFracs[1] = 0.0;
			rgbFracs[2] = 1. - rgbFracs[0];
			maxOutFracs(rgbFracs);
			return rgbFracs;
			}
		if (h < twoThirds)	//red to green
			{
			rgbFracs[0] = 2. - 3.0*h;
			rgbFracs[1] = 3.0*h - 1.;
			rgbFracs[2] = 0.0;
			maxOutFracs(rgbFracs);
			return rgbFracs;
			}
		//green to blue
			rgbFracs[0] = 0.0;
			rgbFracs[1] = 3.-3.0*h;
			rgbFracs[2] = 3.0*h - 2.;
			maxOutFracs(rgbFracs);
			return rgbFracs;
		}
	/**
	 * For h in 0..1 the two ramping parts sum to 1, so the largest is at least 0.5 and the
	 * division never hits zero.
	 */
	private void maxOutFracs(double [] fracs)
		{
		double fmax = fracs[0];
		if (fmax < fracs[1]) fmax = fracs[1];
		if (fmax < fracs[2]) fmax = fracs[2];
		for (int i = 0; i < 3; i++)
			fracs[i] /= fmax;
		}
	private void tellFracs(double h, double [] fracs)
		{
		talk(new StringBuffer("rgbFracsFromHue(")
		  .append(h).append(") returns redfrac=")
		  .append(fracs[0]).append(", greenfrac=").append(fracs[1])
		  .append(", bluefrac=").append(fracs[2]).toString());
		}
	public double [] hcwFromRGBvals(int r, int g, int b)
		{
		double [] rgbFracs = new double[3];
		rgbFracs[0] = r/255.;
		rgbFracs[1] = g/255.;
		rgbFracs[2] = b/255.;
		return hcwFromRGBfracs(rgbFracs);
		}
	/**
	 * Inverts RGBfromHCW: subtracting the smallest component leaves at most two nonzero parts, and
	 * their shares give the hue within the third chosen by iwh. For example, (255,128,0) has blue
	 * least and a red share of 1/1.502=0.666, giving hue=(2-0.666)/3=0.445, chroma 1 and whiteness
	 * 1; RGBfromHCW maps these back to (255,128,0).
	 */
	public double [] hcwFromRGBfracs(double [] rgbFracs)
		{
		double [] hcw = new double[3];
		double leastVal = rgbFracs[0];
		double sumfracs = 0.0;
		double [] rgbF = new double[3];
		double chroma = 0.0;
		// iwh stays 3 when red is the smallest component or ties for smallest.
		int iwh = 3;
		if (leastVal > rgbFracs[1]) {leastVal = rgbFracs[1]; iwh = 1;}
		if (leastVal > rgbFracs[2]) {leastVal = rgbFracs[2]; iwh = 2;}
		for (int i = 0; i < 3; i++)
			{
			rgbF[i] = rgbFracs[i] - leastVal;
			sumfracs += rgbF[i];
			}
		if (sumfracs < .0001) //pure gray, avoid div by zero
			{
			hcw[0] = .5;
			hcw[1] = 0.;
			hcw[2] = leastVal;
			return hcw;
			}
		switch (iwh)
			{
			case 1:	//green is least
				hcw[0] = oneThird*rgbF[0] / sumfracs;
				break;
			case 2:	//blue is least
				hcw[0] = oneThird*(2.0 - rgbF[0] / sumfracs);
				break;
			case 3:	//red is least
				hcw[0] = oneThird*(3.0 - rgbF[1] / sumfracs);
				break;
			}
		double maxVal = rgbFracs[0];
		if (maxVal < rgbFracs[1]) maxVal = rgbFracs[1];
		if (maxVal < rgbFracs[2]) maxVal = rgbFracs[2];
		// Whiteness solves min = (1-chroma)*whiteness, written as (max-chroma)/(1-chroma) because
		// max-chroma equals min.
		hcw[1] = maxVal - leastVal;
		hcw[2] = (Math.abs(1. - hcw[1]) > .0001?
		  (maxVal - hcw[1])/(1. - hcw[1]) : 1.0); //call it white to avoid div 0
		return hcw;
		}
	
	/**
	 * Blends the gray at whiteness with the saturated hue by chroma, rounding each channel; the
	 * clamp keeps rounding from going above 255.
	 */
	public int [] RGBfromHCW(double hue, double chroma, double whiteness)
		{
		int [] rgb = new int[3];
		int gray = (int)(.499 + 255*whiteness);
		if (chroma < .00001)
			{
			rgb[0] = gray;
			rgb[1] = gray;
			rgb[2] = gray;
			return rgb;
			}
		double [] rgbFracs = rgbFracsFromHue(hue);
		for (int i = 0; i < 3; i++)
			{
			rgb[i] = (int)(.499 + 255*((1. - chroma)*whiteness
			  + chroma*rgbFracs[i]));
			if (rgb[i] > 255) rgb[i] = 255;
			}
		return rgb;
		}
	private void report()
		{
		rtf.setText("" + red);
		gtf.setText("" + green);
		btf.setText("" + blue);
		}
	public void setNewColorFromHCW(double hue, double chroma, double whiteness)
		{
		HUE = hue;
		CHROMA = chroma;
		WHITENESS = whiteness;
		int [] newrgb = RGBfromHCW(hue,chroma,whiteness);
		red = newrgb[0];
		green = newrgb[1];
		blue = newrgb[2];
		rtf.setText(""+red);
		gtf.setText(""+green);
		btf.setText(""+blue);
		}
	static void talk(String stg)
		{
		System.out.println(stg);
		}

	/**
	 * Tells the owner to collect the chosen values, then closes this frame.
	 */
	public void pickCurrentColor()
		{
		if (parent1 != null) parent1.getAllColors();
		if (parent2 != null && iffirst) parent2.getFirstColors();
		if (parent2 != null && !iffirst) parent2.getSecondColors();
		dispose();
		}
	/**
	 * Logs, then rewrites the text fields from the stored RGB.
	 */
	public void stateChanged(ChangeEvent e)
		{
		talk("StateChanged... shouldn't happen");
		report();
		}
	}
