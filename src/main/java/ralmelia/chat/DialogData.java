/*
 * Reads a dialog log into an ordered map keyed by numbered utterance text, then fills in labels,
 * grammar marks and comments from a matching .tsv file if one exists. save writes the .tsv back
 * from parallel arrays whose i-th element belongs to the i-th key. The callers' arrays must
 * therefore follow the map's insertion order.
 */
package ralmelia.chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

import lombok.NonNull;
import lombok.ToString;

// Simple container for a dialog log
@ToString
public class DialogData
{
  /**
   * Insertion order is the order of lines in the log, and save relies on it to match array
   * indexes.
   */
  private final LinkedHashMap<String, DataEntry>	data		= new LinkedHashMap<String, DataEntry>();

  public int	size()				{ return data.size(); }

  // returns a copy of the entries
  public final LinkedHashMap<String, DataEntry>	getData()	{ return new LinkedHashMap<String, DataEntry>(data); }

  public final String			dataFileAbsPath;

  /**
   * labelData is the value stored in the .tsv and labelDisp is the value shown on screen. toString
   * returns labelData, so string concatenation in save writes the stored form.
   */
  public static enum AnnotationLabel
  {
    Okay("O", "○"), Bad("X", "×"), Unsure("T", "△"), NoMark("", "");

    public final String labelData;
    public final String labelDisp;

    private AnnotationLabel(@NonNull String labelData, @NonNull String labelDisp)
    {
      this.labelData = labelData;
      this.labelDisp = labelDisp;
    }

    @Override
    public String toString()	{ return labelData; }


    /**
     * Linear search over the labels; "" maps to NoMark, and any other unknown value throws, which
     * makes the constructor exit.
     */
    public static AnnotationLabel getLabel(String l)
    {
      for (AnnotationLabel label : AnnotationLabel.values())
	if (label.labelData.equals(l))
	  return label;

      throw new IllegalArgumentException("I don't know: " + l);
    }
  }

  final static public String	saveFileExtention	= ".tsv";
  class DataEntry
  {
    String		utterance;
    AnnotationLabel	judge;		// 採点
    boolean		grammarError;	// 文法用語確認
    String		comment;	// comment

    DataEntry(String u, AnnotationLabel j, boolean e, String c)
    {
      utterance		= u;
      judge		= j;
      grammarError	= e;
      comment		= c;
    }
  }


  /**
   * @param fulldatafilename : path to the dialog data file
   */
  public DialogData(@NonNull String fulldatafilename)
  {
    dataFileAbsPath = fulldatafilename;
    try
    {
      // initialise
      try (final FileInputStream fis = new FileInputStream(dataFileAbsPath))
      {
	InputStreamReader isr		= new InputStreamReader(fis, "UTF-8");
	BufferedReader    br		= new BufferedReader(isr);
	String            line		= null;
	int	idx = 0;
	while ((line = br.readLine()) != null)
	{
	  // Header lines do not advance idx, so numbering counts only data lines.
	  if (line.startsWith("#"))	// header?
	    continue;

	  // Each data line needs at least two tab-separated fields. For example, "S\thello" as the
	  // fourth data line becomes the key "03  S: hello".
	  String elems[]	= line.split("\t");
	  String utt		= String.format("%02d  ", idx) + elems[0] + ": " + elems[1];
	  data.put(utt, new DataEntry(utt, AnnotationLabel.NoMark, false, ""));
	  idx++;
	}
      }


      // load data (update)
      final File annotfile = new File(dataFileAbsPath.replaceAll("\\.txt$", saveFileExtention));
      // The .txt suffix is swapped for .tsv, so /d/0123456789.txt is paired with
      // /d/0123456789.tsv.
      if (annotfile.exists())
      {
	try (final FileInputStream fis = new FileInputStream(annotfile))
	{
	  InputStreamReader isr		= new InputStreamReader(fis, "UTF-8");
	  BufferedReader    br		= new BufferedReader(isr);
	  String line = null;

	  while ((line = br.readLine()) != null)
	  {
	    if (line.startsWith("#")) // header?
	      continue;

	    String elems[]	= line.split("\t");
	    // Saved rows whose third column matches no key are dropped. Column 0 is trimmed, so a
	    // blank label becomes NoMark, and a fourth column that split drops when empty becomes "".
	    if (data.containsKey(elems[2]))
	    {
	      data.put(elems[2], new DataEntry(elems[2],
				    AnnotationLabel.getLabel(elems[0].trim()),
				    elems[1].equals("*"),
				    (elems.length >= 4) ? elems[3] : ""));
	    }
	  }
	}
      }

    }
    catch (Exception e)
    {
      // Any read or parse failure ends the whole program with status 1.
      e.printStackTrace();
      System.exit(1);
    }
  }


  /**
   * Only labels is checked against the entry count. Only utterances containing "S:" get a label
   * and an error mark; others get blanks. Tabs in comments become spaces so each row keeps four
   * columns. For example, "03  S: hi" with Okay, true and "a\tb" is written as "O\t*\t03  S: hi\ta
   * b".
   */
  public String save(@NonNull AnnotationLabel[] labels, @NonNull boolean[] errors, @NonNull String[] comments) throws IOException
  {
    try
    {
      if (labels.length != data.size())
	throw new RuntimeException("Number mismatch:" + labels.length + " for " + toString());


      File saveFile = new File(dataFileAbsPath.replaceAll("\\.txt$", saveFileExtention));

      try (final FileOutputStream fos = new FileOutputStream(saveFile))
      {
	final OutputStreamWriter osw	= new OutputStreamWriter(fos, "UTF-8");
	final PrintWriter	 pw	= new PrintWriter(osw);

	int i = 0;
	// save the data
	for (String utt : data.keySet())
	{
	  pw.print(((utt.contains("S:")) ? labels[i] : " ") + "\t" +
		   ((utt.contains("S:") & errors[i]) ? "*" : " ") + "\t" +
		   utt + "\t" + comments[i].replace('\t', ' ') + "\n");
	  i++;
	}
	// The writer is not closed, so without this flush its buffered text would be lost when fos
	// closes.
	pw.flush();

	return saveFile.getAbsolutePath();
      }
    }
    catch (FileNotFoundException ex)
    {
      throw ex;
    }
  }

}
