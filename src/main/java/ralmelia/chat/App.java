/*
 * Opens the annotation window for a data directory given as the optional first argument, or an
 * empty string when there is none. The constructor stores itself in the static frame and then
 * calls setGUI. setGUI builds a File menu with open and quit items, collects dialog files with
 * DialogFileList, passes the list and both menu items to GUI, and shows GUI in a scroll pane.
 */
package ralmelia.chat;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

import lombok.NonNull;

// Project RalmeLia:   Annotation tool
public class App extends JFrame
{
  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case; DialogFileList uses this
   * flag to report files it skips.
   */
  static boolean		debug		= Boolean.parseBoolean(System.getProperty("debug", "false"));

  final JMenuItem		open		= new JMenuItem("データフォルダを開く");
  final JMenuItem		quit		= new JMenuItem("終了する");

  static App			frame;
  private static JScrollPane	jsp;

  public App(@NonNull String datadir)
  {
    frame = this;

    this.setTitle("Project Next Dial Chat Annotator");
    // Clicking the frame's close button does nothing by itself.
    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    setGUI(datadir);
  }


  void setGUI(@NonNull String datadir)
  {
    this.setJMenuBar(new JMenuBar());

    final JMenu menu = new JMenu("ファイル");
    menu.add(open);
    menu.add(quit);

    this.getJMenuBar().add(menu);

    System.out.println("Set datadir: " + datadir);

    // jsp is static, so a repeat call removes the old scroll pane before adding a new one to
    // CENTER.
    if (jsp != null)
      remove(jsp);

    DialogFileList filelist = new DialogFileList(datadir);

    GUI gui = new GUI(filelist, open, quit);

    jsp = new JScrollPane();	// containing vertical & horizontal scroll bars
    jsp.getViewport().setView(gui);
    jsp.setAutoscrolls(true);
    this.setLayout(new BorderLayout());
    add(jsp, BorderLayout.CENTER);
    this.pack();	// repack

    this.setVisible(true);
  }


  public static void main(String[] args)
  {
    // With no argument, new File("") is not a directory, so the file list has a null path and no
    // files.
    new App((args.length == 0) ? "" : args[0]);
  }

}
