/*
 * Runs AppReleaseInfo.main in both modes and checks that the project, version and build number
 * appear. "-t" prints text, which is captured by temporarily replacing System.out. With no
 * arguments, main opens a window, whose table rows are turned back into "name: value" lines and
 * checked the same way.
 */
package com.lanbelor.releaseinfo.susiinfinispancache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest {
  private static void assertShowsRelease(String text) {
    assertTrue(text.contains("Project: SusiInfinispanCache"), text);
    assertTrue(text.contains("Version: TRUNK-SNAPSHOT"), text);
    assertTrue(text.contains("Build number: 3128"), text);
  }

  @Test
  void printsReleaseValuesAsText() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    // Auto-flush pushes each printed line into the buffer; the finally block restores the console
    // even if main throws.
    System.setOut(new PrintStream(text, true));
    try {
      AppReleaseInfo.main(new String[] { "-t" });
    } finally {
      System.setOut(out);
    }
    assertShowsRelease(text.toString());
  }

  @Test
  void showsReleaseValuesInWindow() throws Exception {
    AppReleaseInfo.main(new String[0]);
    JFrame frame = null;
    // The frame must already be showing when main returns; the last showing frame found is the one
    // used.
    for (Frame f : Frame.getFrames()) if (f.isShowing()) frame = (JFrame) f;
    assertNotNull(frame);
    // This relies on the viewer's layout: a scroll pane as the first content component, with the
    // table as its view.
    JTable table = (JTable) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
    StringBuilder text = new StringBuilder();
    for (int row = 0; row < table.getRowCount(); row++) text.append(table.getValueAt(row, 0)).append(": ").append(table.getValueAt(row, 1)).append('\n');
    // The window is disposed before asserting, so a failed check does not leave it open.
    frame.dispose();
    assertShowsRelease(text.toString());
  }
}
