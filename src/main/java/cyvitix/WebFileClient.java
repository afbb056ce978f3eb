package cyvitix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Client for a file server on port 7600. Every int on the wire is 5 bytes: a sign byte, then 4
 * magnitude bytes with the high byte first.
 */
public class WebFileClient {
	
	int ncols = 1;
	int nrows = 1;
	int nsects = 1;	
	int nxycols;
	int nxyrows;
	int nxypix;
	int nxzcols;
	int nxzrows;
	int nxzpix;
	int nzycols;
	int nzyrows;
	int nzypix;
	
	DataInputStream in, prein;
	DataOutputStream out, preout;
	
	final static int GEOFXCEPT = -2;
	final static int GIOEXCEPT = -1;
	final static int READFILEARRAY = 6;
	final static int STOPALLTRANSACTORS_RESTART = 7;
	final static int GTERMINATE = 10;
	
	Socket s = null;
	String goodIP=null;
	int portNum = -1;
	boolean ifOnLine=false;
	Thread lookAhead = null;
	int ifRGB=0;			// set to non-zero if the rasters are color 
	String chanName = " red ";
	
	int readyXYsectNum = -1;
	int readyXZsectNum = -1;
	int readyZYsectNum = -1;
	int jumpXYsectNum = -1;
	int jumpXZsectNum = -1;
	int jumpZYsectNum = -1;	
	
	int justGotXYsect = -1;
	int justGotXZsect = -1;
	int justGotZYsect = -1;
	
	byte[] readyXYsect;
	byte[] readyXZsect;
	byte[] readyZYsect;
	byte[] jumpXYsect;
	byte[] jumpXZsect;
	byte[] jumpZYsect;
	
	SectionNavigator jumper;
	int cacheLevel = -777;
	int previousCacheLevel = 2;
	

	/**
	 * Tries an address lookup first, then a socket by name. Connection failures are only logged,
	 * and ifOnLine stays false.
	 */
	public WebFileClient(String hostname) throws Exception
	{
	 	int theFilePort = 7600;
		portNum = theFilePort;
		if(hostname != null)
			{
			 try	// try via an InetAddress lookup
				{
				InetAddress address= InetAddress.getByName(hostname);	// translate name to internet address
				talk("getByName returns <"+address+">");
				s = new Socket(address, portNum);
				makeInAndOut();
				ifOnLine=true;
				}
			catch (Exception e)
				{
				talk(" InetAddress.getByName("+hostname+") threw "+e);   
				}
				
			if(!ifOnLine)		// try by name
				{
				 try
				  {
				   s = new Socket(hostname,portNum);	// open a socket by name
				   makeInAndOut();
				   ifOnLine=true;	
				  }
				 catch(Exception e) 
				   {
				    talk(chanName+"client attempt to create socket threw "+e);
				   }
				}
			}
		else
		  {
		   talk("Failed to open a webFileServer  socket");	
		  }			
	}		// constructor	
	
	/**
	 * Closes both streams and then the socket, swallowing any failure. Does nothing if no socket
	 * was ever opened.
	 */
	public void sepuku()
		{if( s != null) 
			{try 
				{
				in.close();
				out.close();
				s.close();
				}
			catch (Exception e){}
			}
	    }
	    	
	private void sleeper(int howLong)
		{try{ Thread.sleep(howLong); }
		catch (InterruptedException e) {}
		}
			
	/**
	 * Sends STOPALLTRANSACTORS_RESTART and waits for the server to echo it, so the constructor
	 * blocks until the server replies.
	 */
	private void makeInAndOut()
		{try	{out = new DataOutputStream(s.getOutputStream()); out.flush();}
		catch(Exception e) {talk( "making out threw this exception "+e);}	// error	
		try	{in = new DataInputStream(s.getInputStream());}
		catch(Exception e) {talk( "making in threw this exception "+e);}	// error	
		try { out.write(encodeIntAs5Bytes(STOPALLTRANSACTORS_RESTART));}
		catch(IOException e)
			{talk(chanName+"channel oops: got ioException writing an int");}
		if(readAnInt()== STOPALLTRANSACTORS_RESTART)	// the server echoes the request code back
			{talk("terminateAllTransactorssButThis() worked");}
		else
			{talk("terminateAllTransactorssButThis()  failed");}
		}	// makeInAndOut
    	
	/**
	 * Example: 300 gives {1,0,0,1,44} and -300 gives {-1,0,0,1,44}.
	 */
	private byte[] encodeIntAs5Bytes(int theInt) // including sign, so first byte is in {+1,-1}
	{
		byte byts[]  = new byte[5];
		int quot;
		int rem;
		if(theInt >= 0) {byts[0] = 1;}   // store sign of the int in the first of 5 bytes
		else			{byts[0] = -1; theInt= -theInt;}
		
		for(int i=0; i<4;i++)
		{
			quot = theInt/256;
			rem = theInt - 256* quot;
			theInt = quot;
			// rem is 0..255 here; mapping 128..255 onto -128..-1 keeps the same bit pattern in the
			// byte.
			if(rem >127) rem=rem-256;  // subtract 256 if we want signed bytes
			byts[4-i] = (byte)rem;
		}
		return byts;
	}	// encodeIntAs5Bytes	
	
	/**
	 * Negative bytes are mapped back to 128..255 before they are accumulated; the first byte only
	 * supplies the sign.
	 */
	private int decodeIntFrom5Bytes(byte[] the5Bytes)  // bytes have a sign
	{
		int theInt=0;
		int ibyte;
		for(int i=0; i<4;i++)
			{
			if( (ibyte=(int) the5Bytes[i+1]) <0) ibyte += 256;
			theInt = 256*theInt + ibyte ;
			}	
		if( the5Bytes[0]<0) return -theInt; 
		return theInt;
	}	// decodeIntFrom5Bytes	
	
	private void writeAnInt(int theInt)  // sends a sign and 4 bytes to out
		{
		try	{ out.write(encodeIntAs5Bytes(theInt)); }
		catch(IOException e){talk(chanName+"channel oops: got ioException writing an int"); }
		}   	// writeAnInt	
	
	/**
	 * Error results -2 and -1 look the same as a genuine reply of those values.
	 */
	private int readAnInt()	// reads a sign-plus-4-byte int from the in
			{
			byte[] in5 = new byte[5];
			int inread;
			try {in.readFully(in5); inread = 5;}  // blocks until 5 bytes arrive; a closed stream throws EOFException
			catch ( EOFException e) 
				{
					return GEOFXCEPT;} // end of file    
			catch(IOException e)
				{
					return GIOEXCEPT;}
			if(inread != 5)
				{talk(chanName+"channel oops: did not get 5 bytes when reading an int");  return 0;}	
			return decodeIntFrom5Bytes(in5);			
			}   	// readAnInt()			
					
	/**
	 * Keeps the low 24 bits of each int as red, green, blue bytes; for example 0x123456 becomes
	 * 0x12,0x34,0x56. Any alpha byte is dropped.
	 */
	public void sendFileToServer(String fileName, int[] theInts, int nints)
		{// client sends an array of bytes representing a color raster			
			int nbytes = 3*nints;
			byte[] theBytes = new byte[nbytes];
			int blue,green,red;
			int bytpos = 0;
			for (int j=0; j<nints;j++)
				{int rgb = theInts[j];
				blue = rgb & 0x0000ff;
				green = (rgb>>8) & 0x0000ff;
				red = (rgb>>16) & 0x0000ff;
				theBytes[bytpos++]=(byte)red;
				theBytes[bytpos++]=(byte)green;
				theBytes[bytpos++]=(byte)blue;
				}
			sendFileToServer(fileName,theBytes,nbytes);	
		}	// sendFileToServer(String, int[], int)	
		
	/**
	 * Sends, in this order: the request code, the data length, the name length, the name bytes,
	 * then the data in chunks. It then waits for the server to echo the request code.
	 */
	public void sendFileToServer(String fileName, byte[] theBytes, int nbytes)
	{// client sends an array of bytes representing a file to become a remote file
		int nout;
		int nchunk;
		writeAnInt(READFILEARRAY); 	// tells the server that a file array follows
		writeAnInt(nbytes);			// send the length of the array
		int nameLength = fileName.length();
		byte[] bytesOfName = new byte[nameLength];
		// This deprecated overload keeps only the low 8 bits of each char.
		fileName.getBytes(0,nameLength,bytesOfName,0);
		writeAnInt(nameLength);
		
		try{out.write(bytesOfName,0,nameLength);
		   nout=0;
		   nchunk=67840;	// we will send data to the server in chunks no larger than nchunk
		   }
		catch(IOException e)
			{talk(chanName+"channel OOPS; sendRasterToServer failed"); return; }
		while(nout < nbytes)  // break up the transmission of the byte array into chunks that are smaller than the I/O buffers 
			{	if(nchunk>nbytes-nout) nchunk=nbytes-nout;
				try
					{out.write(theBytes,nout,nchunk);
					nout = nout+ nchunk;
					}
				catch(IOException e)
					{talk(chanName+"channel OOPS; sendRasterToServer failed"); return; }
			}
		// A mismatch is only logged, and the caller is not told.
		if(readAnInt()!=READFILEARRAY) {talk("Something is wrong with the webFileServer");} // sanity check
	}	// sendFileToServer(String, byte[], int)		
		
	static void talk( String p )	//	our version of System.out.println
		{ System.out.println( p ); }	// talk
}
