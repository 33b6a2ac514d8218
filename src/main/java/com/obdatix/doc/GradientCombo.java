package com.obdatix.doc;

import com.hg.swing.EditableText;
import com.talvezo.util.NumberParser;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Choice of the gradient type of a fill (attribute "gradual"): 0 none, 1 to 16 four directions
 * ((t-1)/4: vertical, horizontal, two diagonals) with four focus positions ((t-1)%4: end, start,
 * both sides outward, both sides inward). The shared popup shows one button per type; a click
 * calls gradientListener. As a component (property form field) its value is the type number.
 */
public class GradientCombo extends JPanel implements EditableText {
	public static ImageIcon[] gradientIcons = createIcons();
	/** Called with the clicked popup button as source. */
	public static ActionListener gradientListener;
	public static JPopupMenu gradientPopup = createPopup();

	private JButton button = new JButton(gradientIcons[0]);
	private int value = 0;

	public GradientCombo() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				gradientListener = new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						setValue(String.valueOf(getGradientIndex((JButton) ev.getSource())));
					}
				};
				gradientPopup.show(button, 0, button.getHeight());
			}
		});
	}

	/** The type whose icon the button shows; 0 when it shows none of them. */
	public static int getGradientIndex(JButton b) {
		for (int i = 0; i < gradientIcons.length; i++) {
			if (gradientIcons[i] == b.getIcon()) {
				return i;
			}
		}
		return 0;
	}

	public String getValue() {
		return String.valueOf(value);
	}

	public void setValue(String v) {
		value = NumberParser.parseInt(v, 0);
		if (value < 0 || value >= gradientIcons.length) {
			value = 0;
		}
		button.setIcon(gradientIcons[value]);
	}

	private static ImageIcon[] createIcons() {
		ImageIcon[] icons = new ImageIcon[17];
		int n = 16;
		for (int t = 0; t < icons.length; t++) {
			BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			if (t == 0) {
				g.setColor(Color.WHITE);
			} else {
				int dir = (t - 1) / 4;
				int focus = (t - 1) % 4;
				float x2 = dir == 0 ? 0 : n;
				float y2 = dir == 1 ? 0 : n;
				float x1 = dir == 3 ? n : 0;
				float y1 = 0;
				if (dir == 3) {
					x2 = 0;
				}
				Color a = focus == 1 || focus == 3 ? Color.WHITE : Color.DARK_GRAY;
				Color b = a == Color.WHITE ? Color.DARK_GRAY : Color.WHITE;
				boolean both = focus >= 2;
				if (both) {
					x2 = (x1 + x2) / 2;
					y2 = (y1 + y2) / 2;
				}
				g.setPaint(new GradientPaint(x1, y1, a, x2, y2, b, both));
			}
			g.fillRect(0, 0, n, n);
			g.setColor(Color.GRAY);
			g.drawRect(0, 0, n - 1, n - 1);
			g.dispose();
			icons[t] = new ImageIcon(img);
		}
		return icons;
	}

	private static JPopupMenu createPopup() {
		JPopupMenu popup = new JPopupMenu();
		JPanel grid = new JPanel(new GridLayout(5, 4, 2, 2));
		for (int t = 0; t < gradientIcons.length; t++) {
			final JButton b = new JButton(gradientIcons[t]);
			b.setFocusable(false);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					gradientPopup.setVisible(false);
					if (gradientListener != null) {
						gradientListener.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
					}
				}
			});
			grid.add(b);
		}
		popup.add(grid);
		return popup;
	}
}
