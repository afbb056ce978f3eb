/*
 * Callback for a finished MyDialog, with an action code and a success flag.
 */
package cyvitix;

 interface DialogCallback
  {
   public void dialogDone(MyDialog dl, int action, boolean success);
  }
