package cyvitix;

import java.awt.Graphics;

/** kind of like a section list, every object
	has all pointers in possible, with null values
	if they don't apply like next==null for last crossmark

THIS OBJECT KNOWS NOTHING ABOUT WHATEVER IT MARKS
MAKE ALL INTERPRETATIONS IN THE CALLING OBJECT
**/
class CrossMark
{
CrossMark	prior;
CrossMark	next;
Centrosomes parent;	//pointer to object that owns this CrossMark
int[]		absloc = new int[3];
int			radius = 8;

boolean	ifLinkedListRoot;	//true if special marker instance at head of linked list

boolean	isVisible;		//manually invisible if "present" but not on this section

//create a new "this-section only" CrossMark for caller
public CrossMark(int[] xyz, int rad, Centrosomes parent)
{
	super();
	prior = null;
	next = null;
	ifLinkedListRoot = false;
	isVisible = false;
	this.parent = parent;
	radius = rad;
	absloc[0] = xyz[0];		//absolute location
	absloc[1] = xyz[1];
	absloc[2] = xyz[2];
}

// create a special marker just to hold a list
// head pointer for crossmarks which are attached
// to a specific section
// it ain't a CrossMark per se, as i use the term right now
public CrossMark(Centrosomes parent)
{
	super();
	this.parent = parent;
	radius = 2;
	absloc[0] = 0; absloc[1] = 0; absloc[2] = 0;
	prior = null;
	next = null;
	ifLinkedListRoot = true;
	isVisible = false;
}

// attempt to move self to a specified location
public void moveTo(int[] xyz)
{
	absloc[0] = xyz[0];
	absloc[1] = xyz[1];
	absloc[2] = xyz[2];
}

// straight-line distance from my location to xyz
public double distanceTo(int[] xyz)
{
	double dd = xyz[0] - absloc[0],
			dist = (dd * dd);
	dd = xyz[1] - absloc[1];
	dist += (dd * dd);
	dd = xyz[2] - absloc[2];
	dist += (dd * dd);
	return Math.sqrt(dist);
}

//grow self by a pixel of radius
public void grow()
{
	radius++;
	talk(new StringBuffer("radius grows to ").append(radius).toString());
}

//shrink self by a pixel of radius, but never to 0
public void shrink()
{
	// The radius is decremented first and then clamped, so a radius of 1 stays 1.
	if (--radius < 1) radius = 1;
	talk(new StringBuffer("radius shrinks to ").append(radius).toString());
}

//answer about myself
public boolean isListRoot()
{
	return ifLinkedListRoot;
}

//answer whether I'm first CrossMark in this section's list
public boolean isFirst()
{
	// The root counts as first. Any other mark is first when its prior is the root, so prior must
	// never be null on a non-root mark.
	if (!ifLinkedListRoot)			//works for list root, too
		if (!prior.isListRoot())	//I'm not first yet
			return false;
	return true;
}

//answer whether I'm last CrossMark in this section's list
public boolean isLast()
{
	if (next == null)
		return true;
	return false;
}

/** discard myself from the CrossMark's marks list
	as asked to do by Centrosomes
**/
public CrossMark excise()
{
	// The root is never removed.
	if (isListRoot()) return this;

	if (!isLast())	//if don't splice self out
	{				//prior and next
		prior.next = next;
		next.prior = prior;
	}
	else	//if I'm last CrossMark, just cut prior.next
		prior.next = null;

	// prior is left set. The caller gets back the successor, or else the predecessor, which is the
	// root when the list has become empty.
	next = null;		//kill my pointers

	//return a neighbour that is still in the list
	if (!prior.isLast())
		return prior.next;
	return prior;
}

//create a new mark for the current section
//at the given coordinates with given radius
public CrossMark insertNewCrossMark(int[] xyz, int rad, Centrosomes parent)
{
	CrossMark newcent = new CrossMark(xyz, rad, parent);

	// The new mark is linked directly after this one, so calling this on the root puts it at the
	// head.
	newcent.next = next;	//link new centrosome for curSection
	if (!isLast())
		next.prior = newcent;	//if I have a successor, link it into the list
	newcent.prior = this;
	next = newcent;		//link me to my new successor
	talk("New centrosome added...");
	newcent.tellStats();
	return newcent;		//allow caller to inspect state
}


//return any preceding CrossMark on the marks list of the
//current section.  If self is first, return self.
public CrossMark previousCross()
{
	// The mark right after the root answers itself.
	if (prior.ifLinkedListRoot)
		return this;			//return self if I'm first
	return prior;
}


//return any following CrossMark on the marks list of the
//current section.  If self is last, return self.
public CrossMark nextCross()
{
	if (next == null)
		return this;			//return self if I'm last
	return next;
}

//change own radius
public void setRadius(int newrad)
{
	radius = newrad;
}

//return own radius value
public int tellRadius()
{
	return radius;
}

//return a copy of my location
public int[] tellAbsLocation()
{
int[] xyz = {absloc[0], absloc[1], absloc[2]};
	return xyz;
}

//show my internals to System.out
public void tellStats()
{
	if (isListRoot())
	{	talk("I'm not a centrosome; i'm the list root");
		return;
	}
	talk(new StringBuffer("centrosome of radius ").append(radius).append(" is at (").append(absloc[0]).append(",  ").append(absloc[1]).append(",  ").append(absloc[2]).append(")").toString());
}

//draw self into given graphics at given origin
public void draw(Graphics g, int xorg, int yorg)
{
	if (ifLinkedListRoot) return;
	if (!isVisible) return;	//radius doesn't count until expected to be seen
	// An oval of 2*radius drawn from absloc minus radius is centered on the mark. Radius 8 gives a
	// 16-pixel circle. setRadius can go below 1, hence the clamp.
	int dia = (int)(2.0 * radius);

		if (dia < 1)
			dia = 1;

/**		counts on caller to maintain orientation,
		in a coordinate system with the y-axis
		increasing downward like a monitor screen
**/
	int		x = absloc[0] - radius + xorg;
	int		y = absloc[1] - radius + yorg;

	g.drawOval(x, y, dia, dia);
}

//manually set myself as potentially
//visible in user's view
public void appear()
{
	isVisible = true;
}

//manually set myself as invisible
//in user's view
public void disappear()
{
	isVisible = false;
}

//draw the locus position mark on the
//current section if visible
//assumes caller has set orgin coordinates to
//account for any section scrolling, etc.
public void highlight(Graphics g, int xorg, int yorg)
{
	if (ifLinkedListRoot) return;
	if (!isVisible) return;

	/**	counts on caller to maintain orientation,
		in a coordinate system with the y-axis
		increasing downward like a monitor screen
**/
	int		x = absloc[0] + xorg;
	int		y = absloc[1] + yorg;

	// The cross arms reach 10 pixels each side of the mark, whatever the radius.
	g.drawLine(x - 10, y, x + 10, y);
	g.drawLine(x, y + 10, x, y - 10);

}

//debug
static void talk(String stg)
{
	System.out.println(stg);
}


}
