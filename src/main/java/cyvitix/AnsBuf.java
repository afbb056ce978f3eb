package cyvitix;

//*************************************************************
class AnsBuf {
  /**
   * This is a single-slot handoff. gotIt stores one answer and sets the flag, and gotAnsQ waits
   * for it and clears the flag.
   */
  boolean ifAnswered=false;
  boolean booleanAns = false;
  String stringAns = "";
  double doubleAns = 0;
  long longAns = 0;
  int iwh=0;
  //____________________________________________
  public synchronized boolean gotAnsQ() {
    
    // An interrupt does not end the wait; the thread's interrupt status is restored once an answer
    // has arrived. The answer is read afterwards from the field that matches the
    // gotIt overload that was used.
    boolean interrupted = false;
    while (!ifAnswered) {
    	try {wait();}
    	catch(InterruptedException e) {interrupted = true;}
    }
    if (interrupted) Thread.currentThread().interrupt();
    // Clearing the flag and notifying lets a producer that is blocked in gotIt store the next
    // answer. gotAnsQ returns true on every path.
    ifAnswered = false;
    notify();
    return true;
  }
  //____________________________________________
  public synchronized void gotIt(boolean yorn) {
    
    // A producer waits here while the previous answer has not been taken yet.
    if (ifAnswered) {
    	try {wait();}
    	catch (InterruptedException e) {}
    }
    booleanAns = yorn;
    ifAnswered = true;
    notify();
  }
  //____________________________________________
  public synchronized void gotIt(double db) {
    
    if (ifAnswered) {
    	try {wait();}
    	catch (InterruptedException e) {}
    }
    doubleAns =db;
    ifAnswered = true;
    notify();
  }
  //____________________________________________
  public synchronized void gotIt(long lg) {
    
    if (ifAnswered) {
    	try {wait();}
    	catch (InterruptedException e) {}
    }
    longAns = lg;
    ifAnswered = true;
    notify();
  }
  //____________________________________________
  //____________________________________________
  public synchronized void gotIt(String yorn) {
    
    if (ifAnswered) {
    	try {wait();}
    	catch (InterruptedException e) {}
    }
    stringAns = yorn;
    ifAnswered = true;
    notify();
  }
  //____________________________________________
} // end answer buffer
