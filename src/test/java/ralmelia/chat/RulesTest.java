/*
 * Checks, without any window, the rules the jobs rest on: the search that DialogFileList performs,
 * and the .tsv that DialogData writes and reads back.
 */
package ralmelia.chat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralmelia.chat.DialogData.AnnotationLabel;
import ralmelia.chat.DialogData.DataEntry;

// The rules that the jobs rest on: the search for logs and the .tsv written and read by DialogData.
class RulesTest {
  @TempDir Path dir;

  Path write(String name, String text) throws Exception {
    Path p = this.dir.resolve(name);
    Files.createDirectories(p.getParent());
    return Files.writeString(p, text);
  }

  /**
   * Only digit-named .txt files are taken, searched through subfolders. The .tsv, readme.txt and
   * log1.txt are passed over.
   */
  @Test void searchTakesDigitLogsInSubfoldersAndPassesOverOtherFiles() throws Exception {
    Path top = write("0000000001.txt", "S\ta\n");
    Path deep = write("a/b/0000000002.txt", "S\ta\n");
    write("0000000001.tsv", "");
    write("readme.txt", "");
    write("a/log1.txt", "");
    DialogFileList files = new DialogFileList(this.dir.toString());

    assertEquals(this.dir.toFile().getAbsolutePath(), files.dataDirAbsPath);
    assertEquals(Set.of(top.toString(), deep.toString()), new HashSet<String>(files.getFiles()));

    // Given a file instead of a folder, the path stays null and the list is empty.
    DialogFileList none = new DialogFileList(top.toString());
    assertNull(none.dataDirAbsPath);
    assertTrue(none.getFiles().isEmpty());
  }

  @Test void tsvRoundTripKeepsLabelsMarksAndCommentsAndIgnoresUnknownKeys() throws Exception {
    // The "# header" line is not an utterance, so numbering starts at 00 with the first S line.
    Path log = write("0000000001.txt", "# header\nS\tこんにちは\nU\tはい\nS\t元気?\n");
    DialogData data = new DialogData(log.toString());
    // Okay, NoMark and Unsure are written as O, blank and T. The U row gets a blank mark despite
    // its true flag, and the comment's tab becomes a space.
    String saved = data.save(new AnnotationLabel[] {AnnotationLabel.Okay, AnnotationLabel.NoMark, AnnotationLabel.Unsure},
        new boolean[] {true, true, true}, new String[] {"", "u", "x\ty"});

    Path tsv = this.dir.resolve("0000000001.tsv");
    assertEquals(tsv.toFile().getAbsolutePath(), saved);
    assertEquals(List.of("O\t*\t00  S: こんにちは\t", " \t \t01  U: はい\tu", "T\t*\t02  S: 元気?\tx y"), Files.readAllLines(tsv));

    // The extra row 09 matches no utterance in the log, so loading ignores it.
    Files.writeString(tsv, Files.readString(tsv) + "X\t*\t09  S: よそ\tz\n");
    List<DataEntry> entries = List.copyOf(new DialogData(log.toString()).getData().values());
    assertEquals(3, entries.size());
    assertEquals(AnnotationLabel.NoMark, entries.get(1).judge);
    assertFalse(entries.get(1).grammarError);
    assertEquals(AnnotationLabel.Unsure, entries.get(2).judge);
    assertTrue(entries.get(2).grammarError);
    assertEquals("x y", entries.get(2).comment);
  }

  @Test void saveRefusesLabelsOfAnotherSize() throws Exception {
    Path log = write("0000000001.txt", "S\ta\nU\tb\n");
    DialogData data = new DialogData(log.toString());

    // One label for two utterances throws, and no .tsv is written.
    assertThrows(RuntimeException.class, () -> data.save(new AnnotationLabel[] {AnnotationLabel.Okay},
        new boolean[2], new String[] {"", ""}));
    assertFalse(Files.exists(this.dir.resolve("0000000001.tsv")));
  }
}
