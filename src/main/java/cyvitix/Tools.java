/*
 * Provides console logging, blocking prompts and a filename transform. Each prompt method fills an
 * AnsBuf with a type code in iwh and any starting value, then opens a Query for it. It waits for a
 * queryThread's thread to finish, reads the matching answer field, and calls off on the Query.
 */
package cyvitix;

import java.awt.Color;

public class Tools {

static void talk (String stg) {
 System.out.println("SIM>>> " + stg);
}

static boolean yesNo (String question, String trueAns, String falseAns, Color backcol) {
 boolean answer=false;
 AnsBuf theans = new AnsBuf();
 theans.iwh = 1;
 Query query = new Query(question, trueAns, falseAns, theans, backcol);
 queryThread thr1 = new queryThread(theans);
 // If the join is interrupted, whatever the buffer holds then is returned.
 try { thr1.t.join(); } catch (InterruptedException e) {}
 answer    = theans.booleanAns; //extract answer
 query.off();
 theans = null;
 return answer;
}
static double getDouble (String question, double valueNow, Color backcol) {
 double answer=0;
 AnsBuf theans = new AnsBuf();
 theans.iwh = 2;
 theans.doubleAns = valueNow;
 Query query = new Query(question, theans, backcol);
 queryThread thr1 = new queryThread(theans);
 try { thr1.t.join(); } catch (InterruptedException e) {}
 answer    = theans.doubleAns; //extract answer
 query.off();
 theans = null;
 return answer;
}
static long getLong (String question, long valueNow, Color backcol) {
 long answer=0;
 AnsBuf theans = new AnsBuf();
 theans.iwh = 4;
 theans.longAns = valueNow;
 Query query = new Query(question, theans, backcol);
 queryThread thr1 = new queryThread(theans);
 try { thr1.t.join(); } catch (InterruptedException e) {}
 answer    = theans.longAns; //extract answer
 query.off();
 theans = null;
 return answer;
}

static String getString (String question, Color backcol) {
 String answer="";
 AnsBuf theans = new AnsBuf();
 theans.iwh = 3;
 Query query = new Query(question, theans, backcol);
 queryThread thr1 = new queryThread(theans);
 try { thr1.t.join(); } catch (InterruptedException e) {}
 answer    = theans.stringAns; //extract answer
 query.off();
 theans = null;
 return answer;
}   

/**
 * Walks fname from its end, so the result is reversed, and drops the last four characters unless
 * ifxform. Each character found in typeable uses one low bit of checkSum; a 1 bit swaps it for the
 * character at the mirrored index ntype-1-j, while other characters pass through without using a
 * bit. For example, checkSum 2 keeps the last typeable character and mirrors the one before it. An
 * odd negative checkSum has remainder -1 and mirrors nothing.
 */
static String boil (long checkSum, boolean ifxform, String fname) {
      char achar = ' ';
      int j;
      String boiled = "";
      String typeable = "abcdeCDEFGHIfghijklmMNOvwxyz012345nopTUVWXYZ-_qrstu6789ABJKLPQRS";
      int ntype = typeable.length();
      int nchars = fname.length();
      if (!ifxform) nchars -= 4; //skip the suffix
      for (int i=nchars-1; i>=0; i--) {
       achar = fname.charAt(i);
       if ((j = typeable.indexOf(achar)) >= 0) {
        if (checkSum%2 > 0) 
         achar = typeable.charAt(ntype-1-j);
        checkSum /= 2;
       }
       boiled = boiled + achar;
      }
      if (ifxform) boiled = boiled + ".tar"; //add suffix
      return boiled;
}

} //end of Tools class
