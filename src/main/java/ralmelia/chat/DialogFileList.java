/*
 * Recursively walks a directory and collects readable files whose names are exactly ten digits
 * followed by ".txt". If the argument is not a directory, the path is null and the list stays
 * empty. getFiles returns a read-only view of the list.
 */
package ralmelia.chat;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

// extract dialogue files in the specified directory
public class DialogFileList
{
  public final String		dataDirAbsPath;
  private final List<String>	filelist	= new LinkedList<String>();

  public final List<String>	getFiles()	{ return Collections.unmodifiableList(filelist); }


  /**
   * @param datadirname : log files are searched for under this directory
   */
  public DialogFileList(@NonNull String datadirname)
  {
    final File ddir = new File(datadirname);
    if (ddir.isDirectory())
    {
      dataDirAbsPath	= ddir.getAbsolutePath();
      findDialogFiles(ddir, filelist);
    }
    else	// cannot process it
    {
      dataDirAbsPath = null;
    }
  }


  private void findDialogFiles(@NonNull File dir, List<String> list)
  {
    try
    {
      // The list order follows dir.list(), which File does not sort.
      for (String fname : dir.list())
      {
	String fullpath = dir.getAbsolutePath() + File.separator + fname;
	File   file	= new File(fullpath);

	if (file.isDirectory())		// another directory: recursive
	{
	  findDialogFiles(file, list);
	}
	else if (file.isFile() && file.canRead())
	{
	  // "0123456789.txt" is kept; "012345678.txt" and "0123456789.TXT" are skipped.
	  if (fname.matches("^[0-9]{10}\\.txt"))
	    list.add(fullpath);
	  else if (App.debug)
	    System.err.println("Unexcpected file: " + fullpath + ". Ignored.");
	}
	else
	{
	  // An entry that is neither a directory nor a readable file throws here, and the catch below
	  // ends the program.
	  throw new RuntimeException("Unexpected case with " + fullpath);
	}
      }
    }
    catch (Exception e)
    {
      // Any failure during the walk exits with status 1.
      e.printStackTrace();
      System.exit(1);
    }
  }

  @Override
  public String toString()
  {
    return "DialogFileList(dataDirAbsPath=" + this.dataDirAbsPath + ", filelist=" + this.filelist + ")";
  }

}
