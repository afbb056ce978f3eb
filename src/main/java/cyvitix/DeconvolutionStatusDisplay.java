/*
 * Shows one row per client tag, with its latest message, in a status frame. Adding a client builds
 * a whole new frame from the old one: the constructor copies the parallel arrays, appends the new
 * entry, places the frame where the old one was and disposes the old one. report and killOff
 * change the message for a tag in place, and secsSinceLastReport compares timestamps in whole
 * seconds.
 */
package cyvitix;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

 class DeconvolutionStatusDisplay extends JFrame
  {
    /**
     * Parallel arrays indexed by client slot; each is ntags long, and the slot order matches the
     * row order on screen.
     */
    String tags[] = null;
    String messages[] = null;
    long   timeStamps[] = null;
    int ntags;
    JLabel labels[] = null;
    /**
     * Copied from the previous frame so the replacement opens at the same spot; it stays null for
     * the first frame.
     */
    Point    whereIWas = null; // location on screen

    /**
     * After this call, labels are null, so calling report or killOff with a known tag would throw
     * NullPointerException.
     */
    public void sepuku()
    { for (int i=0;i<ntags;i++)
           { tags[i] = null;
             messages[i]=null;
             labels[i] = null;
           }
         dispose();
    }

    private long timeNow()
        {
         // Whole seconds since the epoch, from integer division of milliseconds by 1000.
         Date dnow = new Date();  long delt = dnow.getTime()/1000;
        return(delt);
        }

    /**
     * Returns the seconds since the first slot with an equal tag was last stamped, or -1 if no
     * slot has that tag.
     */
    public long secsSinceLastReport(String uniqueTag)
        {
            for (int i=0;i<ntags;i++)
             { if (uniqueTag.equals(tags[i]))
                 { return(timeNow()-timeStamps[i]);
                 }
             }
         return(-1);
        }


    public DeconvolutionStatusDisplay(String uniqueTag, String message)
    {
        new WidgetMaker(this);
        tags = new String[1];  messages=new String[1];
        timeStamps= new long[1];
        ntags=1;
        labels = new JLabel[1];
        tags[0] = new String(uniqueTag);
        messages[0] = new String(message);
        timeStamps[0]=timeNow();
        makeNewOne();
    }

    public DeconvolutionStatusDisplay(String uniqueTag, String message,
                      DeconvolutionStatusDisplay oldone)
    {  ntags = 1+oldone.ntags;
       tags = new String[ntags];
       messages = new String[ntags];
       labels = new JLabel[ntags];
       timeStamps=new long[ntags];
       for (int i=0;i<oldone.ntags;i++)
         {
           tags[i] = new String(oldone.tags[i]);
           messages[i] = new String(oldone.messages[i]);
           timeStamps[i]=oldone.timeStamps[i];
         }
       tags[ntags-1] = new String(uniqueTag);
       messages[ntags-1] = new String(message);
       timeStamps[ntags-1]=timeNow();
       // The location must be read before sepuku disposes the old frame, and getLocationOnScreen
       // needs that frame to be showing.
       whereIWas = oldone.getLocationOnScreen();
       oldone.sepuku();
       makeNewOne();
    }

   private void makeNewOne()
   {
        WidgetMaker wmk = new WidgetMaker(this);
        getContentPane().setLayout(new BorderLayout());
        // Height grows 13 pixels per row on a 50-pixel base; for example, 3 clients give 89.
        setSize(500,50+13*ntags);
        JPanel tagpanel = new JPanel();
        // Zero rows and one column gives as many rows as needed, so the tag and message columns
        // line up row by row.
        tagpanel.setLayout(new GridLayout(0,1));
        JPanel messagepanel = new JPanel();
        messagepanel.setLayout(new GridLayout(0,1));
        for (int i=0;i<ntags;i++)
         { tagpanel.add(wmk.makeAJLabel(tags[i]+"==>"));
           labels[i] = wmk.makeAJLabel(messages[i]);
           messagepanel.add(labels[i]);
         }
        getContentPane().add("Center",messagepanel);
        getContentPane().add("West",tagpanel);
        if (whereIWas != null)
             setLocation(whereIWas.x, whereIWas.y);
        setVisible(true);
        setTitle("status report for "+ntags+" active deconvolution clients");
        wmk = null;
    }



       /**
        * Restamps the first matching slot and shows the message with that timestamp in seconds;
        * returns false if the tag is unknown.
        */
       public boolean report(String uniqueTag, String message)
       {
        for (int i=0;i<ntags;i++)
             { if (uniqueTag.equals(tags[i]))
                 { timeStamps[i] = timeNow();
                   messages[i] = new String(""+message+"  <<"+timeStamps[i]+">>");
                   labels[i].setText(messages[i]);
                   return(true);
                 }
             }
        return(false);
       }


      /**
       * Marks every matching slot, not just the first, and leaves the timestamp alone, so
       * secsSinceLastReport keeps growing.
       */
      public void killOff(String uniqueTag)
   { for (int i=0;i<ntags;i++)
             { if (uniqueTag.equals(tags[i]))
                 { labels[i].setText(" is dead");
                   messages[i] = new String(" is dead");
                 }
     }
   }


        }
