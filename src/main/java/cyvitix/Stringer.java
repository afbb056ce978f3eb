/*
 * Formats strings padded with trailing blanks to a field width. Both appendNumber forms and
 * padToLength get their padding from addblanks, which builds it out of the blanks table.
 */
package cyvitix;

  public class Stringer
  {
    /**
     * blanks[n] holds n spaces, for n from 0 to 10.
     */
    static final String[] blanks = {
       "", " ", "  ", "   ", "    ",
      "     ", "      ", "       ", "        ", "         ", "          " };

    public String append(String before, String suffix) {
      return (before+suffix);
    }

    /**
     * Left-aligns the number: 42 in width 5 gives "42   "; a longer number is not cut.
     */
    public String appendNumber(String before, int theNumber, int fieldWidth) {
      String theString=Integer.toString(theNumber);
      int blanksToAdd = fieldWidth-theString.length();
      return ( before+theString+addblanks(blanksToAdd) );
    }

    public String appendNumber(String before, double theNumber, int decPlaces, int fieldWidth, boolean iftalk) {
      String stg = appendNumber(before,theNumber,decPlaces,fieldWidth);
      talk("appendNumber makes <"+stg+"> from "+theNumber );
      return stg;
    }

    /**
     * Digits are truncated, not rounded: -3.14159 with 2 places and width 8 gives "-3.14" plus 3
     * blanks; 0 places leaves a trailing point.
     */
    public String appendNumber(String before, double theNumber, int decPlaces, int fieldWidth) {
      boolean ifNeg = theNumber<0.0;
      theNumber = Math.abs(theNumber);
      int intpart = (int) theNumber;
      String theString;
      if (ifNeg)  theString = "-"+intpart+".";
      else        theString = intpart+".";
      theNumber -= intpart;
      for (int i=1; i<=decPlaces; i++) {
        theNumber *= 10.0;
        int ithdigit = (int) theNumber;
        theNumber -= (int) theNumber;
        theString += ithdigit;
      }
      int blanksToAdd = fieldWidth-theString.length();
      return (before+theString+addblanks(blanksToAdd));
    }

    /**
     * Larger counts are built in chunks of at most 10, e.g. 23 gives 10, 10 and 3 blanks; zero or
     * negative gives an empty string.
     */
    private String addblanks(int nblanks) {
      if (nblanks<=0) return blanks[0];
      int nadd=nblanks;
      if (nblanks > 10) nadd=10;
      String stg = blanks[nadd];
      while ((nadd=nblanks-stg.length()) > 0) {
        if (nadd > 10) nadd=10;
        stg += blanks[nadd];
      }
      return stg;
    }

    private static void talk(String stg) {
      System.out.println(stg);
    }

    /**
     * If before is already longer than len, a message is printed and before is returned unchanged.
     */
    public String padToLength(int len, String before) {
      int nadd = len-before.length();
      if (nadd<0) {
        talk("OOPs in Stringer.padToLength(), nadd="+nadd);
      }
      return before+addblanks(nadd);
    }
  }
