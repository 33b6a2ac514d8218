package com.obdatix.doc;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * The blinking text caret. One instance belongs to the designer; the focused container adds it
 * and sets its bounds to the caret position (ContainerItem.syncCursorView).
 */
public class CaretView extends JComponent {
	private boolean on = true;
	private final Timer timer;

	public CaretView() {
		timer = new Timer(500, new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				on = !on;
				repaint();
			}
		});
	}

	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	protected void paintComponent(Graphics g) {
		if (on) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, Math.max(1, Math.min(2, getWidth())), getHeight());
		}
	}
}
