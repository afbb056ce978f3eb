package cyvitix;

import java.net.Socket;

/** An object of type FindServerPortOnSubnet is used by the sectionConsumerClient
to look for the server socket. It starts one IPProbe for each of the
256 addresses on the subnet and waits until one of them reports a
connection. See IPProbe.
*/
class FindServerPortOnSubnet { IPProbe[] theProbes; 
/** the first three in an IP address that looks like "203.0.113." ; 
	we start from 0 and count to 255.. */
	String iprefix = ""; int portNum = -1;
    int waitForProbesToStop = 100; String unt = "untested"; String failed = "fail";
    int waitCount = 10; 
    sectionConsumerClient parent = null;
/** not used */
public void sepuku(){}

    public FindServerPortOnSubnet(int portNum, String iprefix, 
	sectionConsumerClient parent){
       // One probe slot per final address byte, 0 to 255.
       theProbes = new IPProbe[256]; this.parent = parent;
	this.iprefix = iprefix; this.portNum = portNum;
	}

/** call this to note that the current IP is the one you want. */  
public void gotAServerConnection(String theIP,Socket ss){ 
	// snoop polls parent.s, so setting it ends the wait.
	parent.goodIP = theIP; parent.s = ss; }

	private void stopAllThreads(){
		// Every slot must hold a probe, as snoop fills all 256 before waiting.
		for(int i=0; i<256; i++){ 
			theProbes[i].stop(); 
			theProbes[i].parent = null; 
			theProbes[i] = null;
			}
		}
	public boolean snoop(){
	waitCount = 9;
	int i=0;
	for(i=0; i<256; i++)
	   theProbes[i] = new IPProbe(i,  portNum, iprefix,this);
	try{ Thread.currentThread().sleep(300); }catch (InterruptedException ee){}
	for(i=255; i >=0; i--)
	   theProbes[i].start();
	try{ Thread.currentThread().sleep(500); }catch (InterruptedException ee){}
	// Polls every 300 ms. With waitCount 9 it gives up after 8 sleeps, about 2.9 s after the
	// probes start, counting the first 500 ms.
	while(parent.s == null){
		talk("waitCount = "+ waitCount);
		if(waitCount <=1){ stopAllThreads(); 
                   talk("Apparently no server port opened"); return false;}
		waitCount--;
		try{ Thread.currentThread().sleep(300); }catch (InterruptedException ee){}
		}
	talk("FindServerPortOnSubnet returns socket on IP="+ parent.goodIP);
 	stopAllThreads(); return true;
	}
static void talk(String p){ System.out.println(p);}
}
