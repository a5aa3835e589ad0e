/*
 * Creates an instance of a ReleaseInfo subclass through its no-argument constructor and copies ten
 * of its values into an ordered map. It then shows them either as printed "name: value" lines or
 * as a read-only two-column table in a Swing window. Both views iterate the same map, so they list
 * the values in the same order.
 */
package com.lanbelor.releaseinfo.susiinfinispancache;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the values of a {@link ReleaseInfo} as text or in a window.
 */
public class JReleaseInfoViewer {
  /**
   * LinkedHashMap keeps insertion order, so the constructor's order of puts fixes the order of the
   * lines and of the table rows.
   */
  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  public JReleaseInfoViewer(final Class<? extends ReleaseInfo> releaseInfoClass) throws ReflectiveOperationException{
    // The subclass needs an accessible no-argument constructor; otherwise getDeclaredConstructor
    // or newInstance throws a ReflectiveOperationException out of this constructor.
    final ReleaseInfo info = releaseInfoClass.getDeclaredConstructor().newInstance();
    this.values.put("Project", info.getProject());
    this.values.put("Version", info.getVersion());
    this.values.put("Build number", info.getBuildNumber());
    this.values.put("Build date", info.getBuildDate());
    this.values.put("Build timestamp", info.getBuildTimeStamp());
    this.values.put("Build host", info.getBuildHost());
    this.values.put("Company", info.getCompany());
    this.values.put("Copyright", info.getCopyright());
    this.values.put("Mail", info.getMail());
    this.values.put("Home", info.getHome());
  }

  /** Prints each value with its name, one a line. */
  public void showText(){
    for (Map.Entry<String, Object> e : this.values.entrySet()) System.out.println(e.getKey() + ": " + e.getValue());
  }

  /** Opens a window with the values; the program ends when it is closed. */
  public void showInfo() throws Exception{
    // The rows are copied out of the map before switching threads, so the event thread only reads
    // this array.
    final Object[][] rows = new Object[this.values.size()][];
    int i = 0;
    for (Map.Entry<String, Object> e : this.values.entrySet()) rows[i++] = new Object[] { e.getKey(), e.getValue() };
    // invokeAndWait blocks until the window is visible and rethrows failures wrapped in
    // InvocationTargetException; it throws an Error if called from the event dispatch thread
    // itself.
    SwingUtilities.invokeAndWait(() -> {
      final JTable table = new JTable(rows, new Object[] { "Name", "Value" });
      // With no default editor for Object, the cells of this Object-typed table cannot be edited.
      table.setDefaultEditor(Object.class, null);
      final JFrame frame = new JFrame("Release info: " + this.values.get("Project"));
      // Closing the window disposes it without calling System.exit.
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.add(new JScrollPane(table));
      frame.setSize(520, 240);
      // A null reference component centres the window on the screen.
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }
}
