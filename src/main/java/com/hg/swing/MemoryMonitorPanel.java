/*
 * Status panel that shows JVM heap use in a progress bar, next to a button that requests garbage
 * collection. A daemon thread started in the constructor samples Runtime every two seconds and
 * passes the numbers to the event thread. The panel therefore keeps updating while the program
 * runs, and the thread does not keep the JVM alive.
 */
package com.hg.swing;

import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MemoryMonitorPanel extends
    JPanel implements Runnable {

  private Thread thread;
  private JProgressBar progressBar;
  private JButton gcButton = new JButton("" , Resource.getIcon("refresh"));

  public MemoryMonitorPanel() {
    gcButton.setBorder(BorderFactory.createEtchedBorder());
    gcButton.setToolTipText("回收内存");
    gcButton.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        // This is only a request that the JVM may ignore; the bar shows any effect at the next
        // sample.
        System.gc();
      }
    });
    progressBar = new JProgressBar();
    progressBar.setBorder(BorderFactory.createEtchedBorder());
    this.setLayout(new BorderLayout());
    this.add(progressBar, BorderLayout.CENTER);
    this.add(gcButton, BorderLayout.EAST);
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
    this.setPreferredSize(new Dimension(150, 20));
  }

  public void run() {
    while (true) {
      Runtime r = Runtime.getRuntime();
      float freemem = (float) r.freeMemory();
      float totalmem = (float) r.totalMemory();
      // Values are kilobytes, truncated. For example, 64 MB total with 16 MB free gives total
      // 65536 and used 49152.
      int total = (int) (totalmem / 1024F);
      int used = (int) ((totalmem - freemem) / 1024F);
      String s = "使用" + NumberFormat.getInstance().format(used) + "K";
      s += " / ";
      s += "分配" + NumberFormat.getInstance().format(total) + "K";
      final int maxKb = total;
      final int usedKb = used;
      final String tip = s;
      // Swing components are updated on the event thread, and the final copies carry this sample's
      // values into the Runnable.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          progressBar.setMaximum(maxKb);
          progressBar.setValue(usedKb);
          progressBar.setToolTipText(tip);
        }
      });
      try {
        if (Thread.currentThread() == thread) {
          thread.sleep(2000);
        }
      }
      catch (InterruptedException e) {
        ErrorLog.log(HgException.getStackTraceMsg(e));
      }
    }
  }
}
