/*
 * Standalone window that shows an XDocViewer. main builds it on the Swing event thread, maximizes
 * it, and opens the first argument if one is given.
 */
package com.hg.xdoc;

import com.talvezo.util.SysMgr;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class XDocViewFrame extends JFrame
{
  public XDocViewer viewer = new XDocViewer();

  public XDocViewFrame() {
    super("XDOC文档阅读器");
    getContentPane().add(this.viewer);
    // The value 3 is EXIT_ON_CLOSE, so closing the window ends the JVM.
    setDefaultCloseOperation(3);
  }

  public static void main(final String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        SysMgr.init();
        XDocViewFrame frame = new XDocViewFrame();
        frame.setVisible(true);
        frame.setBounds(0, 0, 800, 600);
        frame.setExtendedState(6);

        if (args.length > 0)
          frame.viewer.open(args[0]);
      }
    });
  }
}
