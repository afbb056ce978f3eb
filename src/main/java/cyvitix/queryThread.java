/*
 * Runs theans.gotAnsQ() once, on a new thread that the constructor starts.
 */
package cyvitix;

class queryThread implements Runnable
{	
	Thread t;
	AnsBuf theans;
	queryThread(AnsBuf theans)		// our constructor
		{this.theans = theans;
		 t = new Thread(this,"query thread");
		 t.start();
		}
		
	public void run()
		{theans.gotAnsQ();
		}
}
