package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A modal busy dialog around a task: start runs the task on a worker thread, shows the dialog
 * while it runs, and returns once the task has finished.
 */
public class ProgressDialog extends JDialog {
  private final Runnable task;
  private volatile boolean finished = false;

  public ProgressDialog(Runnable task) {
    super(SwingUtil.mainFrame, "请稍候", true);
    this.task = task;
    JProgressBar bar = new JProgressBar();
    bar.setIndeterminate(true);
    JLabel label = new JLabel("正在处理...");
    label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    getContentPane().add(label, BorderLayout.NORTH);
    getContentPane().add(bar, BorderLayout.CENTER);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setSize(260, 90);
    setLocationRelativeTo(null);
  }

  public void start() {
    Thread worker = new Thread(new Runnable() {
      public void run() {
        try {
          task.run();
        }
        finally {
          finished = true;
        }
      }
    });
    worker.start();
    // The timer runs inside the modal loop and closes the dialog once the task is done, even
    // when it ends before the dialog shows.
    Timer timer = new Timer(100, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (finished) {
          dispose();
        }
      }
    });
    timer.start();
    if (!finished) {
      setVisible(true);
    }
    timer.stop();
    dispose();
    try {
      worker.join();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
