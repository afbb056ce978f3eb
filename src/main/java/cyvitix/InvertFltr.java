/*
 * Makes the negative of a grayscale raster by writing 255 minus each input value into a
 * caller-supplied output array.
 */
package cyvitix;

class InvertFltr {
    SegmenterNode nd = null;

    public InvertFltr(SegmenterNode nd) {
        this.nd = nd;
    }

    public void tellWhatYouDo() {
        SegmenterNode.talk("");
        SegmenterNode.talk("The invert filter has no parameters. It exchanges black and white. ");
        SegmenterNode.talk("The output at each pixel is 255 minus the input pixel's value.");
    }

    public boolean doit(short[] inras, int incols, int inrows, short[] outras) {
	int npix = inrows*incols;
	if(nd.diags) SegmenterNode.talk("InvertFltr");
	// Both arrays need at least inrows*incols entries. For example, 0 becomes 255 and 200 becomes
	// 55.
	for(int i = 0;i < npix;i++) {
	    outras[i] = (short)(255 - inras[i]);
	}
	return true;
    }
}
