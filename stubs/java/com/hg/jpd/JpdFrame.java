/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A window holding a JpdViewer. Its main opens the file named as argument or, run from a jar
 * written with the viewer, the document inside that jar.
 */
public class JpdFrame extends JFrame {
	public JpdViewer viewer = new JpdViewer();

	public JpdFrame() {
		super("JPD");
		getContentPane().add(viewer);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public static void main(final String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JpdFrame f = new JpdFrame();
				f.setDefaultCloseOperation(EXIT_ON_CLOSE);
				f.setBounds(0, 0, 800, 600);
				f.setVisible(true);
				java.net.URL inside = JpdFrame.class.getResource("/" + JpdGraphics.ENTRY);
				if (args.length > 0) {
					f.viewer.open(args[0]);
				} else if (inside != null) {
					f.viewer.setOpenEnable(false);
					f.viewer.open(inside.toString());
				}
			}
		});
	}
}
