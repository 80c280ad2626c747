/*
 * Drives App's window through Swing as a user would. Each test writes dialogue logs into a
 * temporary folder and starts App on it. It then finds components by walking the content pane and
 * presses buttons through click, which answers any modal dialog from a helper thread. App.frame is
 * static and shared, so close disposes it after each test; it also clears the JVM-wide showAll
 * property so neither leaks into the next test.
 */
package ralmelia.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The jobs of JOBS.md, driven through App's window as a user would; needs a display.
class JobsTest {
  /**
   * Five tab-separated lines alternating S and U, giving rows 00 to 04 with S at 00, 02 and 04.
   */
  static final String DIALOG = "S\tこんにちは\nU\tはい\nS\t元気?\nU\tうん\nS\tまたね\n";

  @TempDir Path dir;

  @AfterEach void close() throws Exception {
    System.clearProperty("showAll");
    // invokeAndWait makes sure the old frame is gone before the next test builds a new App.
    if (App.frame != null) SwingUtilities.invokeAndWait(App.frame::dispose);
  }

  /**
   * Creates parent folders first, so names such as "sub/0000000002.txt" work; returns the written
   * path.
   */
  Path log(String name, String text) throws Exception {
    Path p = this.dir.resolve(name);
    Files.createDirectories(p.getParent());
    return Files.writeString(p, text);
  }

  App start(Path datadir) throws Exception {
    // App is built on the event thread, and the test then returns the static App.frame rather than
    // the constructed object.
    SwingUtilities.invokeAndWait(() -> new App(datadir.toString()));
    return App.frame;
  }

  /**
   * Depth-first over the component tree. A match that is also a Container is both added and
   * searched. The result follows component order, which the tests' get(0) and get(1) rely on.
   */
  static <T extends Component> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) found.add(type.cast(k));
      if (k instanceof Container) found.addAll(all((Container) k, type));
    }
    return found;
  }

  static List<AbstractButton> buttons(String text) {
    return all(App.frame.getContentPane(), AbstractButton.class).stream()
        .filter(b -> text.equals(b.getText())).collect(Collectors.toList());
  }

  /**
   * Only labels whose text is "<html>", a full-width space, two digits and two spaces count, so
   * only numbered utterance rows are returned.
   */
  static List<JLabel> rows() {
    return all(App.frame.getContentPane(), JLabel.class).stream()
        .filter(l -> l.getText().matches("<html>　\\d\\d  .*")).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  static JList<String> list() { return all(App.frame.getContentPane(), JList.class).get(0); }

  /**
   * Each entry carries a status suffix: " [済] " for a log with a .tsv beside it, three spaces
   * otherwise.
   */
  static List<String> listed() {
    List<String> items = new ArrayList<String>();
    for (int i = 0; i < list().getModel().getSize(); i++) items.add(list().getModel().getElementAt(i));
    return items;
  }

  static String message() {
    // The status line is the first non-editable text field; get() throws if there is none.
    return all(App.frame.getContentPane(), JTextField.class).stream().filter(t -> !t.isEditable()).findFirst().get().getText();
  }

  /** Clicks b on the event thread, answers each dialog that it opens, and returns how many opened. */
  static int click(AbstractButton b, Consumer<Container> answer) throws Exception {
    // A CopyOnWriteArrayList is used because the answerer thread adds to it while this thread
    // later reads its size.
    List<Window> seen = new CopyOnWriteArrayList<Window>();
    AtomicBoolean done = new AtomicBoolean();
    // A separate poller is needed because a modal dialog opened by the click blocks inside
    // invokeAndWait until it is closed. The answer is queued with invokeLater, which the dialog's
    // own event loop then runs. It checks every 20 ms.
    Thread answerer = new Thread(() -> {
      while (!done.get()) {
        for (Window w : Window.getWindows()) {
          // seen ensures each dialog is answered once, even though it stays showing across several
          // polls.
          if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
            seen.add(w);
            SwingUtilities.invokeLater(() -> answer.accept(((JDialog) w).getContentPane()));
          }
        }
        try { Thread.sleep(20); } catch (InterruptedException e) { return; }
      }
    });
    answerer.start();
    try {
      // invokeAndWait returns only after the click handler and any dialogs it opened have
      // finished. An exception thrown by the handler arrives here wrapped in an
      // InvocationTargetException.
      SwingUtilities.invokeAndWait(() -> b.doClick(0));
    } finally {
      // Runs even if the click throws. join makes the seen count final before it is returned.
      done.set(true);
      answerer.join();
    }
    return seen.size();
  }

  /**
   * For clicks that should open no dialog; if one appears, the answer calls fail on the event
   * thread.
   */
  static int click(AbstractButton b) throws Exception { return click(b, c -> fail("unexpected dialog")); }

  /**
   * Records the first option pane's message and closes the pane by setting its value to the given
   * option.
   */
  static Consumer<Container> reply(int option, List<Object> messages) {
    return c -> {
      JOptionPane pane = all(c, JOptionPane.class).get(0);
      messages.add(pane.getMessage());
      pane.setValue(option);
    };
  }

  /**
   * A null folder cancels the chooser; otherwise the folder is selected and approved.
   */
  static Consumer<Container> choose(File folder) {
    return c -> {
      JFileChooser chooser = all(c, JFileChooser.class).get(0);
      if (folder == null) {
        chooser.cancelSelection();
      } else {
        chooser.setSelectedFile(folder);
        chooser.approveSelection();
      }
    };
  }

  /**
   * The .tsv marks 0000000001 as done, and notes.md is not listed. So the first unannotated log is
   * the one in sub, which gets selected and loaded.
   */
  @Test void job1_startListsLogsAndLoadsFirstUnannotated() throws Exception {
    log("0000000001.txt", DIALOG);
    log("0000000001.tsv", "");
    log("sub/0000000002.txt", "S\t二番目\nU\tはい\nS\tどうぞ\n");
    log("notes.md", "x");
    App app = start(this.dir);

    assertEquals("Project Next Dial Chat Annotator", app.getTitle());
    assertEquals("データフォルダを開く", app.getJMenuBar().getMenu(0).getItem(0).getText());
    assertEquals("終了する", app.getJMenuBar().getMenu(0).getItem(1).getText());
    String second = "sub" + File.separator + "0000000002.txt   ";
    // Sorted because the search order is not fixed.
    assertEquals(List.of("0000000001.txt [済] ", second), listed().stream().sorted().collect(Collectors.toList()));
    assertEquals(second, list().getSelectedValue());
    assertTrue(rows().get(0).getText().contains("00  S: 二番目"));
  }

  @Test void job2_loadShowsNumberedRowsStepByStep() throws Exception {
    log("0000000001.txt", DIALOG);
    log("0000000002.txt", "S\t別の対話\nU\tはい\nS\tどうぞ\n");
    start(this.dir);
    // Selecting an index makes App load that log, found by its padded name.
    SwingUtilities.invokeAndWait(() -> list().setSelectedIndex(listed().indexOf("0000000001.txt   ")));

    List<JLabel> rows = rows();
    assertEquals(5, rows.size());
    assertTrue(rows.get(0).getText().contains("00  S: こんにちは"));
    assertTrue(rows.get(3).getText().contains("03  U: うん"));
    // S rows are drawn in blue and U rows in dark grey.
    assertEquals(Color.blue, rows.get(0).getForeground());
    assertEquals(Color.DARK_GRAY, rows.get(1).getForeground());
    assertEquals(2, buttons("○").size());
    assertEquals(2, buttons("*").size());
    // At first only rows 00 to 02 show, and the save button stays hidden.
    assertTrue(rows.get(2).isVisible());
    assertFalse(rows.get(3).isVisible());
    assertFalse(buttons("保存").get(0).isVisible());

    // Ctrl-clicking the selected log clears the selection and keeps the loaded dialogue.
    SwingUtilities.invokeAndWait(() -> list().clearSelection());
    // Clearing the selection leaves the five loaded rows in place.
    assertEquals(5, rows().size());
  }

  @Test void job3_judgeColoursAndShowsNextRows() throws Exception {
    log("0000000001.txt", DIALOG);
    start(this.dir);

    // The first set of judge buttons belongs to row 02, and the second to row 04. Judging row 02
    // colours it and reveals up to row 04.
    click(buttons("△").get(0));
    assertEquals(Color.yellow, rows().get(2).getBackground());
    assertTrue(rows().get(2).isOpaque());
    assertTrue(rows().get(4).isVisible());
    assertFalse(buttons("保存").get(0).isVisible());

    // Save appears only once row 04, the last S row, is judged too.
    click(buttons("×").get(1));
    assertEquals(Color.red, rows().get(4).getBackground());
    assertTrue(buttons("保存").get(0).isVisible());
  }

  @Test void job4_saveWritesTsvBesideTheLogAndMarksIt() throws Exception {
    log("0000000001.txt", DIALOG);
    start(this.dir);
    click(buttons("○").get(0));
    click(buttons("×").get(1));
    click(buttons("*").get(0));
    // The tab typed here is saved as a space, so the .tsv keeps four columns.
    all(App.frame.getContentPane(), JTextField.class).stream().filter(JTextField::isEditable).findFirst().get().setText("a\tb");

    // A complete annotation saves without opening any dialog.
    assertEquals(0, click(buttons("保存").get(0)));
    Path tsv = this.dir.resolve("0000000001.tsv");
    // Columns are label, mark, numbered text and comment. Row 00 is saved as O although it has no
    // judge buttons, and U rows have a blank label and mark.
    assertEquals(List.of("O\t \t00  S: こんにちは\t", " \t \t01  U: はい\t", "O\t*\t02  S: 元気?\ta b",
        " \t \t03  U: うん\t", "X\t \t04  S: またね\t"), Files.readAllLines(tsv));
    assertEquals("Saved into " + tsv.toFile().getAbsolutePath(), message());
    assertEquals(List.of("0000000001.txt [済] "), listed());
  }

  @Test void job4_saveRefusedWhileAnUtteranceIsUnjudged() throws Exception {
    // showAll shows every row and the save button early, so save can be pressed while row 04 is
    // unjudged.
    System.setProperty("showAll", "true");
    log("0000000001.txt", DIALOG);
    start(this.dir);
    click(buttons("○").get(0));

    List<Object> said = new ArrayList<Object>();
    // Exactly one dialog opens, and its message is captured before it is answered with OK.
    assertEquals(1, click(buttons("保存").get(0), reply(JOptionPane.OK_OPTION, said)));
    assertEquals(List.of("すべてアノテーションするまで保存できません"), said);
    assertFalse(Files.exists(this.dir.resolve("0000000001.tsv")));
    assertEquals(List.of("0000000001.txt   "), listed());
  }

  @Test void job5_resumeRestoresJudgementsMarksAndComments() throws Exception {
    log("0000000001.txt", DIALOG);
    // On resume, T restores the △ choice with yellow and X restores × with red.
    log("0000000001.tsv", "O\t \t00  S: こんにちは\t\n \t \t01  U: はい\t\nT\t*\t02  S: 元気?\tまあまあ\n"
        + " \t \t03  U: うん\t\nX\t \t04  S: またね\t\n");
    start(this.dir);

    assertTrue(buttons("△").get(0).isSelected());
    assertTrue(buttons("×").get(1).isSelected());
    assertEquals(Color.yellow, rows().get(2).getBackground());
    assertEquals(Color.red, rows().get(4).getBackground());
    // The first checkbox belongs to row 02, whose saved mark is "*".
    assertTrue(all(App.frame.getContentPane(), JCheckBox.class).get(0).isSelected());
    assertFalse(all(App.frame.getContentPane(), JCheckBox.class).get(1).isSelected());
    assertTrue(all(App.frame.getContentPane(), JTextField.class).stream().anyMatch(t -> "まあまあ".equals(t.getText())));
    assertTrue(buttons("保存").get(0).isVisible());
  }

  @Test void job6_openAnotherFolderTwiceShowsOneDialogPerClick() throws Exception {
    log("one/0000000001.txt", DIALOG);
    log("two/0000000002.txt", DIALOG);
    App app = start(this.dir);

    // Both the folder button and app.open open one chooser per click. Cancelling leaves the list
    // as it was.
    assertEquals(1, click(buttons("フォルダを開く").get(0), choose(this.dir.resolve("one").toFile())));
    assertEquals(List.of("0000000001.txt   "), listed());
    assertEquals(1, click(app.open, choose(this.dir.resolve("two").toFile())));
    assertEquals(List.of("0000000002.txt   "), listed());
    assertEquals(1, click(app.open, choose(null)));
    assertEquals(List.of("0000000002.txt   "), listed());
    // Answering No to quit keeps the window open.
    assertEquals(1, click(app.quit, reply(JOptionPane.NO_OPTION, new ArrayList<Object>())));
    assertTrue(app.isShowing());
  }

  @Test void job7_nextSelectsFirstUnannotatedThenTheLast() throws Exception {
    log("0000000001.txt", "S\ta\nU\tb\nS\tc\n");
    log("0000000002.txt", "S\tx\nU\ty\nS\tz\n");
    start(this.dir);
    int first = list().getSelectedIndex();
    click(buttons("○").get(0));
    click(buttons("保存").get(0));

    click(buttons("次の対話").get(0));
    // With two logs, the other one sits at index 1 - first.
    assertEquals(1 - first, list().getSelectedIndex());
    // Which log came first is not fixed, so the expected first row follows the selected name.
    assertTrue(rows().get(0).getText().contains(list().getSelectedValue().startsWith("0000000001") ? "00  S: a" : "00  S: x"));
    click(buttons("○").get(0));
    click(buttons("保存").get(0));

    click(buttons("次の対話").get(0));
    // Once no log is unannotated, next selects the last index, 1 here.
    assertEquals(1, list().getSelectedIndex());
  }

  @Test void job8_quitAsksThenNoKeepsAndYesEnds() throws Exception {
    log("0000000001.txt", DIALOG);
    App app = start(this.dir);
    List<Object> said = new ArrayList<Object>();
    assertEquals(1, click(app.quit, reply(JOptionPane.NO_OPTION, said)));
    assertTrue(said.get(0).toString().contains("本当に終了しますか？"));
    assertTrue(app.isShowing());
    // Declining to quit leaves the loaded dialogue untouched.
    assertEquals(5, rows().size());

    // Turns System.exit into a SecurityException that carries the status. The empty
    // checkPermission lets every other action through.
    SecurityManager exits = new SecurityManager() {
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
      @Override public void checkPermission(Permission perm) { }
    };
    System.setSecurityManager(exits);
    try {
      InvocationTargetException e = assertThrows(InvocationTargetException.class,
          () -> click(app.quit, reply(JOptionPane.YES_OPTION, said)));
      // The exception thrown inside the click handler comes back through invokeAndWait as the
      // cause.
      assertEquals("exit 0", e.getCause().getMessage());
    } finally {
      // Removed in finally so the JVM can exit normally after this test.
      System.setSecurityManager(null);
    }
  }
}
