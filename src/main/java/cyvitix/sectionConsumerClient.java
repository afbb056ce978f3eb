/*
 * Fetches 2-D sections (XY, XZ and ZY planes) of a 3-D voxel stack from a server over TCP, and
 * prefetches the sections a viewer is likely to ask for next. The constructor connects two sockets
 * to the same port, either on a named host or on a server found by snooping the local subnet: one
 * socket carries the caller's requests and the other carries the look-ahead thread's requests. On
 * success the constructor starts run(). Requests are sequences of ints, each sent as five bytes; a
 * section reply is a column count, a row count, then the raw pixel bytes. The public getters serve
 * a section from the ready or jump prefetch slot when its number matches, and otherwise ask the
 * server. Each getter records the section it returned in justGot*, which run() reads to choose
 * what to fetch next, and getStackSize must run first or the dimensions that bound prefetching
 * stay at 1.
 */
package cyvitix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Runnable so that start() can put the look-ahead loop in run() on its own thread.
 */
public class sectionConsumerClient implements Runnable {

    /**
     * Stack dimensions come from getStackSize and the per-axis sizes from the latest section read.
     * ncols, nrows and nsects start at 1, so run() prefetches nothing before the real sizes
     * arrive, because gotXY+1 < 1 fails for any gotXY >= 0.
     */
    int ncols = 1, nrows = 1, nsects = 1, nxycols, nxyrows, nxypix, nxzcols, nxzrows, nxzpix,
            nzycols, nzyrows, nzypix;
    /**
     * in and out sit on socket s and carry the caller's requests; prein and preout sit on spre and
     * carry only look-ahead fetches, so the two request streams never share one byte stream.
     */
    DataInputStream in, prein;
    DataOutputStream out, preout;

    /**
     * Returned by readAnInt on end of stream and on other I/O errors; a caller cannot tell them
     * apart from a -2 or -1 the server actually sent.
     */
    final static int GEOFXCEPT = -2, GIOEXCEPT = -1;

    /**
     * Command codes, each sent as the first int of a request.
     */
    final static int READBYTEARRAY = 1, SENDSECTION = 2, TELLSTACKSIZE = 3,
	STOPALLTRANSACTORS_RESTART = 7;

    /**
     * Axis codes sent after SENDSECTION to choose which plane to cut.
     */
    final static int XYSECT = 110, XZSECT=101, ZYSECT=9, GTERMINATE=10;

    Socket s = null, spre = null;
    String goodIP = null;
    int portNum = -1;
    boolean ifOnLine = false;

    Thread lookAhead = null;


      int ifRGB =0;
      String chanName =" red ";

    /**
     * Prefetch slots: ready* holds the section after the one last returned, and jump* holds the
     * one bigJump() ahead. -1 means empty, and -2 marks a slot being refilled so it matches no
     * section number until its bytes are in.
     */
    int readyXYsectNum=-1, readyXZsectNum=-1, readyZYsectNum=-1;
    int jumpXYsectNum=-1, jumpXZsectNum=-1, jumpZYsectNum=-1;
    /**
     * Section numbers last handed to the caller on each axis, written by the caller-side getters
     * and read by run(); -1 means none yet, which keeps that axis from prefetching.
     */
    int justGotXYsect=-1, justGotXZsect=-1, justGotZYsect=-1;
    byte []readyXYsect, readyXZsect, readyZYsect;
    byte []jumpXYsect, jumpXZsect, jumpZYsect;
    SectionNavigator jumper;
    /**
     * Stays -777 until the constructor connects and sets it to 2. Above 0 prefetches the next
     * section, above 1 also the big-jump section, and below 0 pauses both.
     */
    int cacheLevel = -777;
    /**
     * Level that webCacheLevel(0) restores.
     */
    int previousCacheLevel = 2;

    //{{{  constructor(String, int, SectionNavigator, int)
    /**
    *call with null hostname to go straight to searching the local subnet for the server

    */

     public sectionConsumerClient(String hostname, int portNum, SectionNavigator jumper, int ifRGB) throws Exception {

	 this.portNum = portNum;
	 this.jumper= jumper;
	 this.ifRGB = ifRGB;
	 
	 
	 // Any ifRGB other than 0, 1 or 2 leaves the name at red; the name only labels log messages.
	 if (ifRGB==0) chanName=" red ";
	 if (ifRGB==1) chanName=" green ";
	 if (ifRGB==2) chanName=" blue ";
	 
	 InetAddress address = InetAddress.getLocalHost();
	 talk("getLocalHost returns <"+address+">");

		 
	 // try to create a socket on the provided name.
	 if (hostname != null) {
	     
	     // Both sockets connect to the same host and port, and ifOnLine is set only after both
	     // exist, so a failure in either falls through to the retry below.
	     try {
		 
		 address = InetAddress.getByName(hostname);
		 talk("getByName returns <"+address+">");
		 
		 s = new Socket(address, portNum);
		 makeInAndOut();

		 spre = new Socket(address, portNum);
		 makePreinAndPreout();

		 ifOnLine = true;
	     }
	     catch (Exception e) {
		 // On failure s is closed and cleared so later attempts start without it.
		 talk(" InetAddress.getByName("+hostname+") threw "+e);
		 if (s != null) {
		     try { s.close(); } catch (Exception e2) {}
		     s = null;
		 }
	     }
	     // Second attempt lets the Socket constructor resolve the host name itself.
	     if (!ifOnLine) {
		 try {
		     s = new Socket(hostname, portNum);
		     makeInAndOut();

		     spre = new Socket(address, portNum);
		     makePreinAndPreout();

		     ifOnLine = true;
		 }
	       catch (Exception e) {
		   talk(chanName+"client attempt to create socket threw "+e);
		   if (s != null) { try { s.close(); } catch (Exception e2) {} s = null; }
	     }
	     }
	 }
	 	 	 
	 // Reached with a null hostname or when both direct attempts failed.
	 if (!ifOnLine) {
	     // try guessing address via FindServerPortOnSubnet snoop
	     String localHostName = InetAddress.getLocalHost().toString();
	     talk("the local host name is <"+localHostName+">");
	     
	     // InetAddress.toString() gives name/address, so the prefix runs from just after the last
	     // slash through the last dot; for a.b.c.d it is a.b.c. with the trailing dot kept.
	     int lastSlash = localHostName.lastIndexOf('/');
	     int lastDot = localHostName.lastIndexOf('.');
		 
	     String iprefix = localHostName.substring(lastSlash+1, lastDot+1); //the plus one might be a gotcha, but I think this is right...
		 
	     FindServerPortOnSubnet portCaller = 
		 new FindServerPortOnSubnet(portNum, iprefix, this);
	     
	     // The snooper is given this client; s being non-null afterwards is the only success test
	     // here, and goodIP is then used to open the second socket.
	     portCaller.snoop();
	     if (s == null) {
		 s = null;
		 spre = null;
		 out = null;
		 preout = null;
		 in = null;
		 prein = null;
		 talk("No computer in the subnet "+iprefix+" would open a server port for"+
		      chanName+"channel");
		 // Returning here leaves ifOnLine false and no thread started, so every getter returns
		 // null.
		 return;
	     }
	     else {
		 talk(chanName+" channel found server at port "+portNum+" uniquely at "+goodIP);
		 // Sends the restart handshake on s before the second socket is opened.
		 makeInAndOut();
		 try {
		     spre = new Socket(goodIP, portNum);
		     makePreinAndPreout();
		     ifOnLine = true;
		 }
		 catch (Exception e) {
		     talk("failed to create sockets, s or spre, on "+goodIP);
		 }
		 // The snooper is shut down whether or not spre connected.
		 portCaller.sepuku();
		 portCaller = null;
	     }
	 }

	 // cacheLevel is set to 2 before start() so the thread begins with both prefetch kinds on.
	 if (ifOnLine) {
	     talk("sectionConsumerClient constructor worked for "+chanName+"channel");
	     cacheLevel=2;
	     start();
	 }
     }
    //}}}

     
     public void sepuku() {
	 // Clearing ifOnLine ends run() after its current pass and makes the getters return null;
	 // close errors are ignored.
	 ifOnLine = false;
	 if (s != null) {
	     try {in.close(); out.close(); s.close();} catch (Exception e) {}
	 }
	 if (spre != null) {
	     try {spre.close(); prein.close(); preout.close();} catch (Exception e) {}
	 }
     }

    /**
     * Creates at most one look-ahead thread; later calls only return, so resuming after stop()
     * depends on webCacheLevel setting cacheLevel again.
     */
    public void start() {
	if (!ifOnLine) return;
	if (lookAhead == null) {
	    lookAhead = new Thread(this);
	    lookAhead.start();
	}
    }

    public void stop() {
	cacheLevel = -1; // the look-ahead thread idles while cacheLevel < 0
    }
    
    /**
     * lev 0 restores the last level set, never below 1. Example: with previousCacheLevel 2,
     * webCacheLevel(-1) pauses without touching previousCacheLevel, then webCacheLevel(0) sets
     * cacheLevel back to 2.
     */
    public void webCacheLevel(int lev) {// <0 pauses the look-ahead until a level >= 0 is set
	if (!ifOnLine) return;
	if (lev < 0) { stop(); return; }
	if (cacheLevel < 0 && lev >= 0) start();
	if (previousCacheLevel < 1) previousCacheLevel=1;
	if (lev==0) lev = previousCacheLevel;
	cacheLevel = lev;
	previousCacheLevel = cacheLevel;
    }
    
    private void sleeper(int howLong) {
	try { Thread.sleep(howLong); } catch(InterruptedException e) {}
    }
    /**
     * Each pass checks every axis in turn for the next section and the big-jump section after the
     * caller's last one, and fetches any missing one over spre. bigJump() is reread after each
     * fetch because the navigator may change it during the 100 ms pause.
     */
    public void run() {
	
	int bigjump;
	
	while (ifOnLine) {
	    // one look at the caller's sections per pass, so a fetched section is labelled with its own number
	    int gotXY=justGotXYsect, gotXZ=justGotXZsect, gotZY=justGotZYsect;

	    bigjump=jumper.bigJump(); // if nextxy is stuck in a 2,3,4.... int jumps

	    //the logic below does not allow for non-sequential loading of sections that's stored.

	    if ((cacheLevel >0) && gotXY >= 0 && readyXYsectNum != gotXY +1
		&& gotXY+1 <nsects) {
		// Same lock the public getters take, so a getter never sees a half-written slot. Example:
		// the caller took XY section 10 and nsects is 40, so section 11 goes to the ready slot;
		// with bigJump 5, section 15 goes to the jump slot.
		synchronized (this) {
		readyXYsectNum = -2;
		readyXYsect = getXYsect(gotXY+1, true);
		readyXYsectNum = gotXY+1;
		}
		sleeper(100); //less than half sec
		bigjump=jumper.bigJump();
	    }
	    //also prefetch the section one big jump ahead
	    if ((cacheLevel >1) && gotXY >= 0 && jumpXYsectNum != gotXY +bigjump
		&& gotXY+bigjump <nsects) {
		// Bounded by nsects like the ready slot, but runs only at cacheLevel 2 or more.
		synchronized (this) {
		jumpXYsectNum = -2;
		jumpXYsect = getXYsect(gotXY+bigjump, true);
		jumpXYsectNum = gotXY+bigjump;
		}
		sleeper(100); //less than half sec
		bigjump=jumper.bigJump();
	    }
	    
	    if ((cacheLevel >0) && gotXZ >= 0 && readyXZsectNum != gotXZ +1
		&& gotXZ+1 <nrows) {
		// XZ sections are numbered by row, so nrows bounds them.
		synchronized (this) {
		readyXZsectNum = -2;
		readyXZsect = getXZsect(gotXZ+1, true);
		readyXZsectNum = gotXZ+1;
		}
		sleeper(100); //less than half sec
		bigjump=jumper.bigJump();
	    }
	    if ((cacheLevel >1) && gotXZ >= 0 && jumpXZsectNum != gotXZ +bigjump
		&& gotXZ+bigjump <nrows) {
		synchronized (this) {
		jumpXZsectNum = -2;
		jumpXZsect = getXZsect(gotXZ+bigjump, true);
		jumpXZsectNum = gotXZ+bigjump;
		}
		sleeper(100); //less than half sec
		bigjump=jumper.bigJump();
	    }

	    if ((cacheLevel >0) && gotZY >= 0 && readyZYsectNum != gotZY +1
		&& gotZY+1 <ncols) {
		// ZY sections are numbered by column, so ncols bounds them.
		synchronized (this) {
		readyZYsectNum = -2;
		readyZYsect = getZYsect(gotZY+1, true);
		readyZYsectNum = gotZY+1;
		}
		sleeper(100); //less than half sec
		bigjump=jumper.bigJump();
	    }
	    if ((cacheLevel >1) && gotZY >= 0 && jumpZYsectNum != gotZY +bigjump
		&& gotZY+bigjump <ncols) {
		synchronized (this) {
		jumpZYsectNum = -2;
		jumpZYsect = getZYsect(gotZY+bigjump, true);
		jumpZYsectNum = gotZY+bigjump;
		}
		sleeper(100); //less than half sec
		bigjump=jumper.bigJump();
	    }
	    
	    // Pause between passes; with nothing to fetch, including while cacheLevel is negative, the
	    // loop just polls at this rate.
	    sleeper(750);
	
	}
    }


     //{{{  makeInAndOut()
     private void makeInAndOut () {
	 
	 // Errors building either stream are only logged, leaving that stream null.
	 try {
	     out = new DataOutputStream(s.getOutputStream());
	     out.flush();
	 }
	 catch (Exception e) {
	     talk("making out threw this exception "+e);
	 }
	 
	 
	 try {
	     in = new DataInputStream(s.getInputStream());
	 }
	 catch (Exception e) {
	     talk("making in threw this exception "+e);
	 }
	 
	 //send first thing to the server: 7 = command to terminate all transactor children 
	 //so that this transactor can start with no leftover server crap from last time around.
	 try {
	     out.write(encodeIntAs5Bytes(STOPALLTRANSACTORS_RESTART));
	 }
	 catch (IOException e) {
	     talk(chanName+"channel oops: got ioException writing an int");
	 }
	 
	 // The server is expected to echo the command back; the outcome is only logged, so a failed
	 // handshake does not stop the constructor.
	 if (readAnInt(false) == STOPALLTRANSACTORS_RESTART) { 
	     talk("terminateAllTransactorssButThis() worked");
	 }
	 else { 
	     talk("terminateAllTransactorssButThis()  failed");
	 }
     }
     //}}}

     //{{{  makePreinAndPreout()
     private void makePreinAndPreout () {
	 // No restart handshake is sent on the look-ahead socket.
	 try {
	     preout = new DataOutputStream(spre.getOutputStream());
	     preout.flush();
	 }
	 catch (Exception e) {
	     talk("making preout threw this exception "+e);
	 }
	 try {
	     prein = new DataInputStream(spre.getInputStream());
	 }
	 catch (Exception e) {
	     talk("making prein threw this exception "+e);
	 }
     }
     //}}}

     //{{{  encodeIntAs5Bytes(int)
     private byte [] encodeIntAs5Bytes(int theInt) {
	 // Byte 0 holds the sign, 1 or -1, and bytes 1 to 4 hold the magnitude high byte first.
	 // Example: 300 gives remainder 44 and quotient 1, then 1, so the result is {1,0,0,1,44}; -300
	 // gives {-1,0,0,1,44}.
	 byte [] byts=new byte[5];
	 int rem, quot;
	 
	 if (theInt >= 0) byts[0]=(byte)1;
	 else {
	     byts[0]=(byte)(-1);
	     theInt = -theInt;
	 }
	 
	 for (int i=0; i < 4; i++) {
	     quot = theInt / 256;
	     rem = theInt - 256*quot;
	     theInt = quot;
	     // Shifts 128..255 into the signed byte range; the stored bits match a plain cast.
	     if (rem > 127) rem = rem-256;
	     byts[4-i]=(byte)(rem);
	 }
	 
	 return byts;
     }
     //}}}
     
     //{{{  decodeIntFrom5Bytes(byte[])
     private int decodeIntFrom5Bytes(byte[] the5Bytes) {
	 // Rebuilds the magnitude high byte first, reading each byte as unsigned: {1,0,0,1,44} gives
	 // 1*256+44 = 300, and a negative sign byte makes it -300.
	 int theInt=0, ibyte;
	 for (int i=0; i < 4; i++) {
	     ibyte = (int)(the5Bytes[i+1]);
	     if (ibyte < 0) ibyte = ibyte+256;
	     theInt=256*theInt + ibyte;
	 }
	 if (the5Bytes[0] < 0) {
	     return -theInt;
	 }
	 else {
	     return theInt;
	 }
     }
     //}}}

    //{{{  private void writeAnInt(int theInt, boolean ifPre)
      private void writeAnInt(int theInt, boolean ifPre) {
	// ifPre picks the look-ahead stream pair; the other read and write helpers use the same
	// switch.
	DataOutputStream outs = ifPre ? preout : out;

	 try {
	     outs.write(encodeIntAs5Bytes(theInt));
	 }
	 catch (IOException e) {
	     talk(chanName+"channel oops: got ioException writing an int");
	 }
     }
     //}}}
     
     //{{{  bytesAvailable(boolean)
      private int bytesAvailable(boolean ifPre) {
	int avail = 0;

	DataInputStream ins = ifPre ? prein : in;

	 // readThePix treats this -1 as the signal to give up.
	 try {avail = ins.available();}
	 catch(IOException e) { avail = -1; }
	 return avail;
     }
     //}}}

    
     //{{{  private int readAnInt(boolean ifPre)
       private int readAnInt(boolean ifPre) {
	 byte [] in5= new byte[5];
	 int inread=0;

	DataInputStream ins = ifPre ? prein : in;

	 try {
	     // readFully blocks until all five bytes arrive or throws, so a stream closed mid-int
	     // comes back as GEOFXCEPT.
	     ins.readFully(in5); inread = 5;
	 }
	 catch (EOFException e) {
	     return GEOFXCEPT;
	 }
	 catch (IOException e) {
	     return GIOEXCEPT;
	 }
	
	 if (inread != 5) {
	     talk(chanName+"channel oops: did not get 5 bytes when reading an int");
	     return 0;
	 }
	 
	 return decodeIntFrom5Bytes(in5);
     }
     //}}}

     //{{{  getStackSize()
      //returns ncols, nrows(thruBeam), nsections(depth)
     public int[] getStackSize() {
	 // Sends TELLSTACKSIZE on the main stream and reads five ints. The first three also update
	 // ncols, nrows and nsects, which bound the look-ahead in run().
	 if (!ifOnLine) return null;
	 writeAnInt(TELLSTACKSIZE, false);
	 int [] headerDat = new int[5];
	 headerDat[0] = ncols = readAnInt(false); 
	 headerDat[1] = nrows = readAnInt(false);
	 headerDat[2] = nsects = readAnInt(false); //stack's depth
	 headerDat[3] = readAnInt(false); //cookie check
	 headerDat[4] = readAnInt(false); //voxel array type
	 return headerDat;
     }
     //}}}

     //{{{  getXYsect(int)
     public synchronized byte[] getXYsect(int sectNum) {
	 // Taking the lock waits out any prefetch in progress, so the slots checked are complete.
	 if (!ifOnLine) return null;
	 return getXYsect(sectNum, false);
     }
     //}}}

     private byte[] getXYsect(int sectNum, boolean ifPre) {
	 // Prefetch calls (ifPre true) skip the slot checks and always ask the server, since they
	 // exist to fill the slots; a caller-side hit returns the slot's own array, not a copy.
	 if (!ifOnLine) return null;
//this is the caller to inline requester, so don't do a whole lot of cacheing here
	 if (!ifPre && readyXYsectNum == sectNum) { justGotXYsect=sectNum; return readyXYsect;}
	 if (!ifPre && jumpXYsectNum == sectNum) { justGotXYsect=sectNum; return jumpXYsect;}

	 // Request is SENDSECTION, axis code, section number; the reply is column count, row count,
	 // then cols*rows pixel bytes.
	 writeAnInt(SENDSECTION, ifPre);

	 writeAnInt(XYSECT, ifPre);
	 writeAnInt(sectNum, ifPre);

	 nxycols = readAnInt(ifPre);
	 nxyrows = readAnInt(ifPre);
	 // Negative sizes, including the -1 or -2 readAnInt gives on errors, and products past
	 // Integer.MAX_VALUE come back as -1 and end the request.
	 nxypix = sectionPixels(nxycols, nxyrows);
	 if (nxypix < 0) {
	     talk(chanName+"channel oops: bad xy section size "+nxycols+" x "+nxyrows);
	     return null;
	 }
	 //we don't assume caller is mallocing to right size, so....
	 byte [] xysect = new byte[nxypix];
	 // Prefetched sections do not update justGotXYsect, so only sections handed to the caller
	 // steer the look-ahead.
	 if (ifPre) {readThePix(nxypix, xysect, true); return xysect;}

	 readThePix(nxypix, xysect, false);
	 justGotXYsect=sectNum;
	 return xysect;
     }

     /**
      * A slot hit copies nxypix bytes, the XY size last read from the server, so xysect must hold
      * that many; a server read is refused when the section would not fit in xysect.
      */
     public synchronized byte[] getXYsect(int sectNum, byte [] xysect) {
	 if (!ifOnLine) return null;

	 if (readyXYsectNum == sectNum) {
	     for (int i=0; i < nxypix; i++) xysect[i] = readyXYsect[i];
	     justGotXYsect=sectNum;
	     return xysect;
	 }

	 if (jumpXYsectNum == sectNum) { 
	     for (int i=0; i < nxypix; i++) xysect[i] = jumpXYsect[i];
	     justGotXYsect=sectNum;
	     return xysect;
	 }
	 
	 writeAnInt(SENDSECTION,false);
	 
	 writeAnInt(XYSECT,false);
	 writeAnInt(sectNum,false);
	 
	 nxycols = readAnInt(false);
	 nxyrows = readAnInt(false);
	 nxypix = sectionPixels(nxycols, nxyrows);
	 if (nxypix < 0 || nxypix > xysect.length) {
	     talk(chanName+"channel oops: bad xy section size "+nxycols+" x "+nxyrows);
	     return null;
	 }
	 //assume caller has mallocked right sized array: xysect
	 readThePix(nxypix, xysect, false);
	 justGotXYsect=sectNum;
	 return xysect;
     }
     //}}}

     //{{{  getXZsect(int)
     public synchronized byte[] getXZsect(int sectNum) {
	 if (!ifOnLine) return null;
	 return getXZsect(sectNum, false);
     }
     //}}}

     private byte[] getXZsect(int sectNum, boolean ifPre) {
	 if (!ifOnLine) return null;

//this is the caller to inline requester, so don't do a whole lot of cacheing here
	 if (!ifPre && readyXZsectNum == sectNum) { justGotXZsect=sectNum; return readyXZsect;}
	 if (!ifPre && jumpXZsectNum == sectNum) { justGotXZsect=sectNum; return jumpXZsect;}


	 writeAnInt(SENDSECTION, ifPre);
	 
	 writeAnInt(XZSECT, ifPre);
	 writeAnInt(sectNum, ifPre);
	 
	 nxzcols = readAnInt(ifPre);
	 nxzrows = readAnInt(ifPre);
	 nxzpix = sectionPixels(nxzcols, nxzrows);
	 if (nxzpix < 0) {
	     talk(chanName+"channel oops: bad xz section size "+nxzcols+" x "+nxzrows);
	     return null;
	 }
	 //we don't assume caller is mallocing to right size, so....
	 byte [] xzsect = new byte[nxzpix];
	 if (ifPre) {readThePix(nxzpix, xzsect, true); return xzsect;}

	 readThePix(nxzpix, xzsect, false); //not ifPre here.
	 justGotXZsect=sectNum;
	 return xzsect;
     }
     //}}}

     //{{{  getXZsect(int, byte[])
     public synchronized byte[] getXZsect(int sectNum, byte [] xzsect) {
	 if (!ifOnLine) return null;

	 if (readyXZsectNum == sectNum) {
	     for (int i=0; i < nxzpix; i++) xzsect[i] = readyXZsect[i];
	     justGotXZsect=sectNum;
	     return xzsect;
	 }
	 if (jumpXZsectNum == sectNum) { 
	     for (int i=0; i < nxzpix; i++) xzsect[i] = jumpXZsect[i];	     
	     justGotXZsect=sectNum;
	     return xzsect;
	 }
	 writeAnInt(SENDSECTION, false);
	 
	 writeAnInt(XZSECT, false);
	 writeAnInt(sectNum, false);
	 
	 nxzcols = readAnInt(false);
	 nxzrows = readAnInt(false);
	 nxzpix = sectionPixels(nxzcols, nxzrows);
	 if (nxzpix < 0 || nxzpix > xzsect.length) {
	     talk(chanName+"channel oops: bad xz section size "+nxzcols+" x "+nxzrows);
	     return null;
	 }
	 //assume caller has mallocked right sized array: xzsect
	 readThePix(nxzpix, xzsect, false);
	 justGotXZsect=sectNum;
	 return xzsect;
     }
     //}}}
 
     //{{{  getZYsect(int)
     public synchronized byte[] getZYsect(int sectNum) {
	 if (!ifOnLine) return null;
	 return getZYsect(sectNum, false);
     }
     //}}}

     private byte[] getZYsect(int sectNum, boolean ifPre) {
	 if (!ifOnLine) return null;

	 //this is the caller to inline requester, so don't do a whole lot of cacheing here
	 if (!ifPre && readyZYsectNum == sectNum) { justGotZYsect=sectNum; return readyZYsect;}
	 if (!ifPre && jumpZYsectNum == sectNum) { justGotZYsect=sectNum; return jumpZYsect;}

	 writeAnInt(SENDSECTION, ifPre);
	 
	 writeAnInt(ZYSECT, ifPre);
	 writeAnInt(sectNum, ifPre);
	 
	 nzycols = readAnInt(ifPre);
	 nzyrows = readAnInt(ifPre);
	 nzypix = sectionPixels(nzycols, nzyrows);
	 if (nzypix < 0) {
	     talk(chanName+"channel oops: bad zy section size "+nzycols+" x "+nzyrows);
	     return null;
	 }
	 //we don't assume caller is mallocing to right size, so....
	 byte [] zysect = new byte[nzypix];
	 if (ifPre) { readThePix(nzypix, zysect,true); return zysect;}
	 readThePix(nzypix, zysect, false);
	 justGotZYsect=sectNum;
	 return zysect;
     }
     //}}}

     //{{{  getZYsect(int, byte[])
     public synchronized byte[] getZYsect(int sectNum, byte [] zysect) {
	 if (!ifOnLine) return null;

	 if (readyZYsectNum == sectNum) {
	     for (int i=0; i < nzypix; i++) zysect[i] = readyZYsect[i];
	     justGotZYsect=sectNum;
	     return zysect;
	 }
	 if (jumpZYsectNum == sectNum) { 
	     for (int i=0; i < nzypix; i++) zysect[i] = jumpZYsect[i];
	     justGotZYsect=sectNum;
	     return zysect;
	 }
	 writeAnInt(SENDSECTION, false);
	 
	 writeAnInt(ZYSECT,false);
	 writeAnInt(sectNum,false);
	 
	 nzycols = readAnInt(false);
	 nzyrows = readAnInt(false);
	 nzypix = sectionPixels(nzycols, nzyrows);
	 if (nzypix < 0 || nzypix > zysect.length) {
	     talk(chanName+"channel oops: bad zy section size "+nzycols+" x "+nzyrows);
	     return null;
	 }
	 //assume caller has mallocked right sized array: zysect
	 readThePix(nzypix, zysect, false);
	 justGotZYsect=sectNum;
	 return zysect;
     }
     //}}}
     
     //{{{ sectionPixels(int, int)
     private int sectionPixels(int cols, int rows) {
	 // Multiplies in long so the overflow test works: 70000 x 70000 is 4,900,000,000, above
	 // Integer.MAX_VALUE, and gives -1 instead of a wrapped int.
	 long npix = (long) cols * (long) rows;
	 if (cols < 0 || rows < 0 || npix > Integer.MAX_VALUE) return -1;
	 return (int) npix;
     }
     //}}}

     //{{{ readThePix(int, byte[], boolean) 
     private void readThePix(int npix, byte [] buf, boolean ifPre) {
	 // Loops because read may return fewer bytes than asked. It returns early on a stream error or
	 // end of stream, leaving the rest of buf as it was, which for a fresh array means zeros; the
	 // caller is not told.
	 int inread=0;
	 int ntogo;
	 DataInputStream ins = ifPre ? prein : in;
	 while (inread < npix) {
	     ntogo = npix-inread;
	     // Used only as an error probe; a count of 0 still goes on to a blocking read.
	     if(bytesAvailable(ifPre) < 0) return;
	     int got;
	     try { got = ins.read(buf, inread, ntogo);}
	     catch (IOException e) {
		 talk(chanName+"channel oops, got IOException while reading zy section");
		 return;
	     }
	     if (got < 0) return;
	     inread += got;
	 }
     }
     //}}}

     //{{{ sendRasterToServer(int, int, int, byte[])
     //begin a new muse to make the obvious xz, zy, and xy sections 
      public void sendRasterToServer(int arrayType, int rasterCols, int rasterRows, byte []buf) {
	 // Header is READBYTEARRAY, array type, columns and rows, all on the main stream; the pixel
	 // bytes follow and no reply is read.
	 writeAnInt(READBYTEARRAY, false);
	 
	 writeAnInt(arrayType, false);
	 //dimensions of muse, where it starts hanging, in pixels:
	 writeAnInt(rasterCols, false);
	 writeAnInt(rasterRows, false);

	 // buf must hold at least rasterCols*rasterRows bytes.
	 int npix = rasterCols * rasterRows;
	 int nchunk= 67840;
	 int nout = 0;
	
	 while (nout < npix) {
	   // Example: 150000 pixels go out as 67840, 67840 and 14320 bytes.
	   if (nchunk > npix-nout) nchunk= npix-nout;
	   try { 
	       out.write(buf, nout, nchunk);
	       nout += nchunk;
	   }
	   catch(IOException e) {
	       talk(chanName+"channel OOPS; sendRasterToServer failed"); return;
	   }
	 }	 
     }
     //}}}



    static void talk(String p) {System.out.println(p);}
}
