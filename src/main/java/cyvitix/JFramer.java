package cyvitix;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JFrame;

/** A base frame with helpers for picking a directory and for opening, reading,
   renaming and closing files.<p>
   openReadWriteFile() opens a file for "rw". If you want a read file open it can't be "rw"
   so don't call that one but call openReadFile() instead.
   */
class JFramer extends  JFrame {
    /**Ask the OS to show us a getfilename box. If the box is Canceled,
	    *return a null. Otherwise return the
	    *pathname as a string*/
    public  String getDir(String prompt)  {
	FileDialog	getAFile;

	getAFile =  new FileDialog(this, prompt, FileDialog.LOAD);
	getAFile.show();
	// A cancelled box leaves getDirectory() null, which is the null the caller gets.
	return(getAFile.getDirectory());
    }
	
	/** @return      a handle to the new, rewound R/W file with the given ascii path name.<p>
        *If the open fails print a message and return null*/
    public RandomAccessFile openReadWriteFile(String filename)  {
	RandomAccessFile  inoutfile;
	 if (filename == null)  {
	    talk("bad file name");
	    return(null);
	}
	try  {
	    // Mode "rw" creates the file if it does not exist yet.
	    inoutfile = new RandomAccessFile(filename, "rw");
	}
        catch (FileNotFoundException e)  {
	    talk("openReadWriteFile(" +filename+ ") failed -- file not found");
	    return(null);
	}
	catch (IOException e)  {
	    talk("openReadWriteFile(" +filename+ ") failed IOexception" +e);
	    return(null);
	}
	// A fresh handle already sits at offset 0. This seek only keeps the "rewound" promise, and a
	// failure here is ignored.
	try  {inoutfile.seek(0L);}
	catch (IOException e)  {}
	return (inoutfile);
    }

	/** @return      a handle to the rewound R-ONLY file with the given ascii path name.<p>
        *If the open fails print a message and return null*/
    public RandomAccessFile openReadFile(String filename)  {
	RandomAccessFile  inoutfile;
	 if (filename == null)  {
	    talk("bad file name");
	    return(null);
	}
	try  {
	    // Mode "r" never creates a file, so a missing file ends up in the not-found branch.
	    inoutfile = new RandomAccessFile(filename, "r");
	}
        catch (FileNotFoundException e)  {
	    talk("openReadWriteFile(" +filename+ ") failed -- file not found");
	    return(null);
	}
	catch (IOException e)  {
	    talk("openReadWriteFile(" +filename+ ") failed IOexception" +e);
	    return(null);
	}
	try  {inoutfile.seek(0L);}
	catch (IOException e)  {}
	return (inoutfile);
    }
	
    /** return an object with a file pathname in it, but don't open it.
               For a null name print a message and return null*/
   public File aPlainFile(String filename)  {
	File  inoutfile;
	 if (filename == null)  {
	    talk("bad file name");
	    return(null);
	}
	try  {
	    inoutfile = new File(filename);
	}
        catch (NullPointerException e)  {
	    talk("aPlainFile(" +filename+ ") failed -- file not found");
	    return(null);
	}
	return (inoutfile);
    }

    /**Read the freshly opened file and
		       *but don't close it !!!*/
	public byte[] readTheFile(RandomAccessFile inoutfile)  {
	byte[] theBytes;
	int nbytes = 0;

	try  { nbytes = (int)inoutfile.length(); }
	catch (IOException e) {
	    talk("Got bad length() IOException: " +e);
	    return(null);
    	}
	// An empty file returns null, the same as a failed length().
	if (nbytes == 0)  {
	    return(null);
    	}
	try  {
	    theBytes = new byte[nbytes];
	    inoutfile.read(theBytes);
	}
	catch (IOException e)  {
	    talk("Got RandomAccessFile IOException: " +e);
	    return(null);
	}
	// Rewinds so the caller can read again. The file stays open and the caller must close it.
	try  {inoutfile.seek(0L);}
	catch (IOException e)  { talk("bad seek to beginning of e in readTheFile()");}
	return(theBytes);
    }

    /**Rename the old file to a new path pathname.<p>
     * Create the new file if necessary. */
    public boolean  renameFile(File orig, String newFullPathName) {
	RandomAccessFile  theFile;

	// Opening the target "rw" shows that it can be written; a target created by that open is
	// removed again. It is closed
	// again before renameTo(), whose false result is passed back on failure.
	boolean existed = newFullPathName != null && new File(newFullPathName).exists();
	theFile = openReadWriteFile(newFullPathName);
	if(theFile != null)  {
	    closeOutputFile(theFile);
	    if (!existed)
		new File(newFullPathName).delete();
	    return (orig.renameTo(new File(newFullPathName)));
	}
	else
	    return(false);
    }
	
	public void closeOutputFile(RandomAccessFile inoutf)  {
	try { inoutf.close(); }
	catch (IOException e) { talk("closeOutputFile("+ inoutf +") failed ???");  }
    }
	
    private void talk(String p) {
	System.out.println(p);
    }
}
