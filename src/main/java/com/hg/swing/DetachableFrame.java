/*
 * Moves a component out of its current container into a new maximized frame and puts it back into
 * that container when the frame is closed. Of the listener methods, only windowClosing does any
 * work.
 */
package com.hg.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

public class DetachableFrame extends JFrame implements WindowListener {

  private Container parent;
  private Component content;


  public DetachableFrame(Component content,
                         String title) {
    this.setTitle(title);
    this.setIconImage(Resource.getIcon("xdoc").getImage());
    this.content = content;
    // The parent must be captured before remove, so content must already have a parent when this
    // constructor runs.
    this.parent = content.getParent();
    parent.remove(content);
    parent.repaint();
    this.addWindowListener(this);
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.add(content, BorderLayout.CENTER);
    this.setBounds(0, 0, 800, 600);
    this.setVisible(true);
    this.setExtendedState(JFrame.MAXIMIZED_BOTH);
  }


  public void windowOpened(WindowEvent e) {
  }


  public void windowClosing(WindowEvent e) {
    if (parent != null) {
      getContentPane().remove(content);
      // The component is re-added at BorderLayout.CENTER, so the original container is expected to
      // use a BorderLayout. Toggling visibility afterwards makes the restored component show
      // again.
      parent.add(content, BorderLayout.CENTER);
      content.setVisible(false);
      content.setVisible(true);
    }
    this.setVisible(false);
  }


  public void windowClosed(WindowEvent e) {
  }


  public void windowIconified(WindowEvent e) {
  }


  public void windowDeiconified(WindowEvent e) {
  }


  public void windowActivated(WindowEvent e) {
  }


  public void windowDeactivated(WindowEvent e) {
  }
}
