package cyvitix;

import java.net.Socket;

//A simple probe that tries to connect to a server on one IP address of a subnet
//and reports a successful connection to its parent.

class IPProbe implements Runnable
{
String tryThisIp;
int portNum=0;

Thread proberThread=null;

int itry;

FindServerPortOnSubnet parent;

public IPProbe (int itry, int portNum, String iprefix, FindServerPortOnSubnet parent)
	{
	this.portNum=portNum;
	this.itry=itry;
	
	tryThisIp = new StringBuffer(String.valueOf(iprefix)).append(itry).toString();
	
	this.parent=parent;
	}

public void start()
	{
	if (proberThread==null)
		{
		proberThread=new Thread(this);
		proberThread.start();
		}
	}

public void stop()
	{
	if(proberThread!=null)
		proberThread.stop();
	}

public void run()
	{
	try
		{
		// Blocks until it connects or fails; any failure ends the probe silently. On success the
		// open socket goes to the parent.
		Socket ss=new Socket(tryThisIp,portNum);

		talk("");
		talk(new StringBuffer("Made connection on <").append(tryThisIp).append(">").toString());
		talk("");
		parent.gotAServerConnection (tryThisIp, ss);
		}
	catch (Exception e) {}

	// Ends by stopping its own thread.
	this.stop();
	}

static void talk(String msg)
	{
	System.out.println(msg);
	}

} //end of class IPProbe
