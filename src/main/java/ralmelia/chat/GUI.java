/*
 * Builds a Swing panel for labelling dialogue files, with a file list on the left, a grid of
 * utterances with rating controls on the right and a read-only status line below. Selecting a
 * file, by hand or through the next button, reaches valueChanged, which loads the file into
 * AnnotationPanel. AnnotationPanel rebuilds a three-column grid with one row per utterance and
 * reveals further rows as system utterances are rated. Save gathers the selected buttons, check
 * boxes and comment fields into arrays indexed by utterance and passes them to DialogData.save,
 * and FileListModel then rechecks which files have a saved .tsv. AnnotationPanel is the one
 * ActionListener for every button and menu item and tells them apart by event source.
 */
package ralmelia.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.NonNull;
import ralmelia.chat.DialogData.AnnotationLabel;
import ralmelia.chat.DialogData.DataEntry;

public class GUI extends JPanel implements ListSelectionListener {
  /**
   * Shows the shortened display strings from FileListModel; valueChanged maps the selected index
   * back to a full path through the model's filelist array.
   */
  private final JList<String> filelist;
  private final AnnotationPanel annotpanel;
  private final JButton save = new JButton("保存");
  private final JButton next = new JButton("次の対話");
  private final JButton open = new JButton("フォルダを開く");
  /**
   * Status line for the loaded file, the save target, or a hint while no system utterance is
   * rated; it is made read-only in the constructor.
   */
  private final JTextField message = new JTextField("");
  /**
   * Limited to directories; it starts in the data directory, or in the working directory when that
   * path is null.
   */
  private final JFileChooser chooser;

  public GUI(@NonNull DialogFileList dfilelist, JMenuItem ... menuItems) {
    FileListModel filelistmodel = new FileListModel(dfilelist);
    this.filelist = new JList<String>(filelistmodel);
    this.filelist.addListSelectionListener(this);
    this.filelist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane jsp = new JScrollPane();
    jsp.getViewport().setView(this.filelist);
    this.filelist.setToolTipText(
        "<html>"
      + "アノテーションするファイルを選択してください．<br>"
      + "アノテーション済みのファイルには <b>[済]</b> と表示されます．<br>"
      + "<b>編集後は必ず「保存」してから次のファイルを選択してください．</b>"
      + "</html>");
    jsp.setAutoscrolls(true);
    JPanel filepanel = new JPanel();
    filepanel.setLayout(new BorderLayout());
    filepanel.add(jsp, BorderLayout.CENTER);
    JPanel btnpanel = new JPanel();
    btnpanel.add(this.next);
    btnpanel.add(this.open);
    filepanel.add(btnpanel, BorderLayout.SOUTH);

    // Must exist before the menu loop and before next.doClick, because its constructor registers
    // it on save, next and open.
    this.annotpanel = new AnnotationPanel();
    // Menu item actions are matched in AnnotationPanel.actionPerformed against App.frame.open and
    // App.frame.quit. The panel of an earlier GUI on the same items is dropped first.
    for (JMenuItem m : menuItems) {
      for (ActionListener l : m.getActionListeners()) m.removeActionListener(l);
      m.addActionListener(this.annotpanel);
    }

    JPanel mainpanel = new JPanel();
    mainpanel.setLayout(new BorderLayout());
    mainpanel.add(filepanel, BorderLayout.CENTER);
    mainpanel.add(this.annotpanel, BorderLayout.EAST);
    mainpanel.add(this.message, BorderLayout.SOUTH);
    this.message.setEditable(false);

    this.add(mainpanel);
    // The simulated click runs AnnotationPanel.actionPerformed, which selects the first
    // unannotated file, or the last file when all are done, and so fires valueChanged to load it;
    // that path never touches the chooser, so the chooser can be built afterwards.
    this.next.doClick();
    this.chooser = new JFileChooser(dfilelist.dataDirAbsPath == null ? System.getProperty("user.dir") : dfilelist.dataDirAbsPath);
    this.chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  }

  /**
   * Colours an utterance label according to its annotation.
   */
  private static void setColor(JLabel uttlabel, AnnotationLabel labelType) {
    // Okay, Bad and Unsure paint an opaque green, red or yellow background; NoMark turns opacity
    // off, so the background is not drawn and the label looks unrated again.
    switch (labelType) {
      case Okay:
        uttlabel.setForeground(Color.BLACK);
        uttlabel.setBackground(Color.green);
        uttlabel.setOpaque(true);
        break;
      case Bad:
        uttlabel.setForeground(Color.BLACK);
        uttlabel.setBackground(Color.red);
        uttlabel.setOpaque(true);
        break;
      case Unsure:
        uttlabel.setForeground(Color.BLACK);
        uttlabel.setBackground(Color.yellow);
        uttlabel.setOpaque(true);
        break;
      case NoMark:
        uttlabel.setForeground(Color.BLACK);
        uttlabel.setBackground(Color.white);
        uttlabel.setOpaque(false);
        break;
      default:
        uttlabel.repaint();
        break;
    }
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Ignores events while the selection is still changing, and the index -1 that a cleared
    // selection reports.
    if (e.getSource() == this.filelist && (!e.getValueIsAdjusting()) && this.filelist.getSelectedIndex() >= 0) {
      int index = this.filelist.getSelectedIndex();
      String filepath = ((FileListModel) this.filelist.getModel()).filelist[index];
      this.annotpanel.setData(filepath);
      // Lays the panel out again after setData has replaced the grid components.
      this.validate();
    }
  }

  /**
   * setData adds exactly three components per utterance, so grid row r is utterance index r;
   * updateVisibility depends on this.
   */
  private class AnnotationPanel extends JPanel implements ActionListener {
    private DialogData data;
    /**
     * In utterance order, three grouped buttons per rated system utterance plus one hidden,
     * preselected dummy for each other utterance.
     */
    private final List<IndexedButton> annotbuttons = new LinkedList<IndexedButton>();
    private final List<JCheckBox> checkboxes = new LinkedList<JCheckBox>();
    private final List<JTextField> textfields = new LinkedList<JTextField>();
    /**
     * Indexed by utterance, so a button's index finds the label it recolours.
     */
    private final List<JLabel> labels = new ArrayList<JLabel>(21);

    AnnotationPanel() {
      GUI.this.save.addActionListener(this);
      GUI.this.save.setToolTipText(
          "<html>"
        + "アノテーション結果を保存します．<br>"
        + "<b>修正した場合は，必ず保存してください．自動では保存されません．</b></html>");
      GUI.this.next.addActionListener(this);
      GUI.this.open.addActionListener(this);
    }

    /**
     * Largest even utterance index that has a selected button, as set by checkIndex; rows up to
     * two past it are shown.
     */
    int selectedMaxIndex = 0;
    /**
     * Setting the system property showAll to true shows every row from the start.
     */
    boolean showAll = Boolean.parseBoolean(System.getProperty("showAll", "false"));

    private void updateVisibility() {
      synchronized (this.getTreeLock()) {
        // r is the grid row and advances after every third component. Example: with
        // selectedMaxIndex 2, components 0 to 14 (rows 0 to 4) are shown and the rest are hidden.
        int r = 0;
        for (int i = 0; i < this.getComponentCount(); i++) {
          Component comp = this.getComponent(i);
          if (this.showAll) {
            comp.setVisible(true);
          } else if (r <= this.selectedMaxIndex + 2) {
            comp.setVisible(true);
          } else {
            comp.setVisible(false);
          }
          if (i % 3 == 2) r++;
        }
        if (this.selectedMaxIndex == 0) {
          GUI.this.message.setText("一発話アノテーションすると次の発話がアノテーションできるようになります");
        } else {
          GUI.this.message.setText("");
        }
      }
    }

    void setData(@NonNull String absDataFilePath) {
      this.selectedMaxIndex = 0;
      // Selecting the file that is already loaded keeps the current widgets and their unsaved
      // state.
      if (this.data != null && this.data.dataFileAbsPath.equals(absDataFilePath)) return;
      this.removeAll();
      this.annotbuttons.clear();
      this.checkboxes.clear();
      this.textfields.clear();
      this.labels.clear();
      // Zero rows lets GridLayout add as many rows as needed, always in three columns.
      this.setLayout(new GridLayout(0, 3, 0, 0));
      this.data = new DialogData(absDataFilePath);
      int idx = 0;
      // Maximum characters per label line, from the labelspan system property (default 30); a
      // non-numeric value throws NumberFormatException.
      int labelspan = Integer.parseInt(System.getProperty("labelspan", "30"));
      for (Map.Entry<String, DataEntry> entry : this.data.getData().entrySet()) {
        String utt = entry.getKey();
        DataEntry ann = entry.getValue();
        String u = utt;
        StringBuilder sb = new StringBuilder("<html>");
        // Cuts the utterance into chunks of labelspan characters joined by <br>, each led by a
        // full-width space. Example: with span 30, a 70-character utterance gives lines of 30, 30
        // and 10; an empty one passes once and yields only the space.
        do {
          if (u.length() > labelspan) {
            sb.append("　" + u.substring(0, labelspan) + "<br>");
            u = u.substring(labelspan);
          } else {
            sb.append("　" + u);
            u = "";
          }
        }
        while (u.length() > 0);
        sb.append("</html>");
        JLabel uttlabel = new JLabel(sb.toString());
        this.add(uttlabel);
        this.labels.add(uttlabel);
        // Only utterances containing S: after index 0 get rating controls; one at index 0 is drawn
        // in blue with blank cells.
        if (utt.contains("S:")) {
          if (idx > 0) {
            // The ButtonGroup allows at most one of the three ratings per utterance.
            ButtonGroup bgrp = new ButtonGroup();
            bgrp.add(new IndexedButton(AnnotationLabel.Okay, idx, this, "○：問題なく対話を続けられる"));
            bgrp.add(new IndexedButton(AnnotationLabel.Unsure, idx, this, "△：スムーズに対話を続けることが困難"));
            bgrp.add(new IndexedButton(AnnotationLabel.Bad, idx, this, "×：対話を続けることが困難"));
            JPanel btnpnl = new JPanel();
            btnpnl.setLayout(new FlowLayout());
            Enumeration<AbstractButton> enuml = bgrp.getElements();
            while (enuml.hasMoreElements()) {
              IndexedButton btn = (IndexedButton) enuml.nextElement();
              btnpnl.add(btn);
              this.annotbuttons.add(btn);
              // Preselects the stored judgement and colours the label to match, so a reopened file
              // shows its earlier ratings.
              if (btn.label == ann.judge) {
                btn.setSelected(true);
                setColor(uttlabel, btn.label);
              }
            }
            this.add(btnpnl);
            JPanel etcpanel = new JPanel();
            JCheckBox cb = new JCheckBox();
            cb.setToolTipText("非文の場合はチェック");
            cb.setText("*");
            this.checkboxes.add(cb);
            cb.setSelected(ann.grammarError);
            etcpanel.add(cb);
            JTextField tf = new JTextField(20);
            this.textfields.add(tf);
            tf.setToolTipText("判断理由などについてのコメントをここに記入してください");
            tf.setText(ann.comment);
            etcpanel.add(tf);
            this.add(etcpanel);
          } else {
            uttlabel.setForeground(Color.blue);
            this.add(new JLabel(""));
            this.add(new JLabel(""));
            // Never added to the panel; it gives save an Okay label for this index without any
            // user input.
            IndexedButton dummy = new IndexedButton(AnnotationLabel.Okay, idx, this, "");
            dummy.setSelected(true);
            this.annotbuttons.add(dummy);
          }
        } else {
          uttlabel.setForeground(Color.DARK_GRAY);
          this.add(new JLabel(""));
          this.add(new JLabel(""));
          // Hidden, preselected NoMark button gives this unrated utterance a label in the save
          // arrays; at an even index it also counts in checkIndex.
          IndexedButton dummy = new IndexedButton(AnnotationLabel.NoMark, idx, this, "");
          dummy.setSelected(true);
          this.annotbuttons.add(dummy);
        }
        idx++;
      }
      // Padding puts the save button in the middle column of the last row. With n utterances that
      // row is n + 1, so updateVisibility shows it only once selectedMaxIndex reaches n - 1, or
      // when showAll is set.
      this.add(new JLabel(""));
      this.add(new JLabel(""));
      this.add(new JLabel(""));
      this.add(new JLabel(""));
      this.add(save);
      this.add(new JLabel(""));
      GUI.this.message.setText("Set data:" + absDataFilePath);
      // Picks up ratings loaded from an earlier save, so their rows are revealed at once.
      this.checkIndex();
      this.updateVisibility();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      if (ae.getID() != ActionEvent.ACTION_PERFORMED) return;
      if (ae.getSource() == GUI.this.save) {
        // Each selected button writes its label at its utterance index; any index left null means
        // a row still lacks a rating.
        AnnotationLabel[] annotLabels = new AnnotationLabel[this.data.size()];
        for (IndexedButton btn : this.annotbuttons) {
          if (btn.isSelected()) {
            annotLabels[btn.index] = btn.label;
          }
        }
        // annotated system utterances sit at every even index from 2 on
        boolean[] errors = new boolean[this.data.size()];
        for (int i = 0; i < this.checkboxes.size(); i++) {
          errors[(i + 1) * 2] = this.checkboxes.get(i).isSelected();
        }
        // Every comment starts as an empty string, so indexes without a text field are saved as
        // empty rather than null.
        String[] comments = new String[this.data.size()];
        for (int i = 0; i < comments.length; i++) {
          comments[i] = "";
        }
        for (int i = 0; i < this.textfields.size(); i++) {
          comments[(i + 1) * 2] = this.textfields.get(i).getText();
        }
        // Runs after the arrays are built but before DialogData.save, so a partial annotation is
        // never passed on.
        for (AnnotationLabel lbl : annotLabels) {
          if (lbl == null) {
            JOptionPane.showMessageDialog(this, "すべてアノテーションするまで保存できません");
            return;
          }
        }
        try {
          String file = this.data.save(annotLabels, errors, comments);
          GUI.this.message.setText("Saved into " + file);
        } catch (IOException e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(this, e.getMessage());
          // Returning here skips reflectStatus, so the list keeps its previous [済] marks.
          return;
        }
        ((FileListModel) GUI.this.filelist.getModel()).reflectStatus();
      }
      if (ae.getSource() == GUI.this.next) {
        FileListModel model = (FileListModel) GUI.this.filelist.getModel();
        // Changing the selection fires valueChanged, which loads the chosen file.
        int index = model.getNextUnannotatedIdx();
        if (index >= 0) {
          GUI.this.filelist.setSelectedIndex(index);
        } else {
          GUI.this.filelist.setSelectedIndex(GUI.this.filelist.getModel().getSize() - 1);
        }
      }
      if (ae.getSource() == GUI.this.open || ae.getSource() == App.frame.open) {
        int returnVal = GUI.this.chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          App.frame.setGUI(GUI.this.chooser.getSelectedFile().getAbsolutePath());
        }
      }
      // Asks for confirmation, then exits without saving.
      if (ae.getSource() == App.frame.quit) {
        int returnVal = JOptionPane.showConfirmDialog(this,
            "<html>本当に終了しますか？<br><b>保存していない編集結果は破棄されます．</b></html>",
            "終了確認", JOptionPane.YES_NO_OPTION);
        if (returnVal == JOptionPane.YES_OPTION) {
          System.exit(0);
        }
      }
      // A rating click recolours that utterance's label, recomputes selectedMaxIndex and reveals
      // the following rows.
      if (ae.getSource() instanceof IndexedButton) {
        IndexedButton idxBtn = (IndexedButton) ae.getSource();
        setColor(this.labels.get(idxBtn.index), idxBtn.label);
        this.checkIndex();
        this.updateVisibility();
      }
    }

    /**
     * Buttons are stored in ascending index order, so the last selected even-indexed button leaves
     * the largest such index; odd indices never count.
     */
    private void checkIndex() {
      for (IndexedButton btn : this.annotbuttons) {
        if (btn.isSelected() && (btn.index % 2) == 0) {
          this.selectedMaxIndex = btn.index;
        }
      }
    }
  }

  /**
   * Keeps full paths for loading and presents them relative to the data directory with an
   * annotation mark.
   */
  private class FileListModel implements ListModel<String> {
    private final String[] filelist;
    private final String datadir;
    /**
     * Parallel to filelist; an entry is true when the file's .tsv counterpart exists.
     */
    private final boolean[] annotated;
    private final List<ListDataListener> listeners = new ArrayList<ListDataListener>();

    FileListModel(@NonNull DialogFileList dfilelist) {
      this.filelist = dfilelist.getFiles().toArray(new String[0]);
      this.datadir = dfilelist.dataDirAbsPath;
      this.annotated = new boolean[this.filelist.length];
      this.reflectStatus();
    }

    int getNextUnannotatedIdx() {
      for (int i = 0; i < this.filelist.length; i++) {
        if (! this.annotated[i]) return i;
      }
      return -1;
    }

    void reflectStatus() {
      int index = 0;
      for (String filename : this.filelist) {
        // Example: /data/d1.txt counts as annotated when /data/d1.tsv exists.
        File savedAnnotationFile = new File(filename.replace(".txt", ".tsv"));
        this.annotated[index] = savedAnnotationFile.exists();
        index++;
      }
      for (ListDataListener listener : this.listeners) {
        // Reports the whole range as changed so the list redraws every mark; during construction
        // no listener is registered yet.
        listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, this.filelist.length - 1));
      }
    }

    @Override public int getSize() { return this.filelist.length; }
    @Override public String getElementAt(int index) {
      // Example: with datadir /data, /data/a/d1.txt is shown as a/d1.txt followed by " [済] " or
      // three spaces.
      return (this.filelist[index].replace(this.datadir + File.separator, "")
          + (this.annotated[index] ? " [済] " : "   "));
    }
    @Override public void addListDataListener(@NonNull ListDataListener l) {
      this.listeners.add(l);
    }
    @Override public void removeListDataListener(@NonNull ListDataListener l) {
      this.listeners.remove(l);
    }
  }

  /**
   * Toggle button that records the utterance index and the rating it stands for; its owner
   * receives its clicks.
   */
  private static class IndexedButton extends JToggleButton {
    final int index;
    final AnnotationLabel label;

    IndexedButton(AnnotationLabel label, int index, ActionListener owner, String tooltipstr) {
      super(label.labelDisp);
      this.label = label;
      this.index = index;
      this.addActionListener(owner);
      this.setToolTipText(tooltipstr);
    }
  }
}
