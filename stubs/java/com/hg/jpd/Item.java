/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import javax.swing.CellRendererPane;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * A form input on a page: its name, bounds, type (text, textarea, password, label, date, combo,
 * select, list, radio, check, button, file, ...) and attributes (value, option lines "value,label",
 * tooltip, color "#rrggbb", font "name=..;size=..;style=bold,italic", disabled). getComp builds the
 * Swing component that shows it.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	Rectangle bounds;
	String type;
	HashMap<String, String> attributes = new HashMap<String, String>();
	private transient JComponent comp;

	public Item(String name, Rectangle bounds, String type, Map attrs) {
		this.name = name;
		this.bounds = new Rectangle(bounds);
		this.type = type == null ? "text" : type;
		if (attrs != null) {
			for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() != null && e.getValue() != null) {
					attributes.put(e.getKey().toString(), e.getValue().toString());
				}
			}
		}
	}

	private String attr(String key) {
		String v = attributes.get(key);
		return v == null ? "" : v;
	}

	/** The component for this input, built once, sized to the bounds. */
	public JComponent getComp() {
		if (comp == null) {
			comp = build();
			comp.setName(name);
			comp.setBounds(bounds);
			comp.setVisible(!type.equals("hidden"));
			String tip = attr("tooltip");
			if (tip.length() > 0) {
				comp.setToolTipText(tip);
			}
			Font f = font(attr("font"), comp.getFont());
			Color c = color(attr("color"));
			apply(comp, f, c, !"true".equals(attr("disabled")));
		}
		return comp;
	}

	private JComponent build() {
		String value = attr("value");
		String[] lines = attr("option").split("\n");
		ArrayList<String> values = new ArrayList<String>(), labels = new ArrayList<String>();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() > 0) {
				int comma = lines[i].indexOf(',');
				values.add(comma >= 0 ? lines[i].substring(0, comma) : lines[i]);
				labels.add(comma >= 0 ? lines[i].substring(comma + 1) : lines[i]);
			}
		}
		if (type.equals("textarea")) {
			JTextArea a = new JTextArea(value);
			a.setLineWrap(true);
			a.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			return a;
		}
		if (type.equals("password")) {
			return new JPasswordField(value);
		}
		if (type.equals("label")) {
			return new JLabel(value);
		}
		if (type.equals("button")) {
			return new JButton(value);
		}
		if (type.equals("combo") || type.equals("select")) {
			JComboBox box = new JComboBox(labels.toArray());
			box.setEditable(type.equals("combo"));
			int i = values.indexOf(value);
			if (i >= 0) {
				box.setSelectedIndex(i);
			} else if (box.isEditable()) {
				box.setSelectedItem(value);
			}
			return box;
		}
		if (type.equals("list")) {
			JList list = new JList(labels.toArray());
			list.setSelectedIndex(values.indexOf(value));
			list.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			return list;
		}
		if (type.equals("radio") || type.equals("check")) {
			JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
			p.setOpaque(false);
			ButtonGroup group = type.equals("radio") ? new ButtonGroup() : null;
			String checked = "," + value + ",";
			for (int i = 0; i < values.size(); i++) {
				JToggleButton b = group != null ? new JRadioButton(labels.get(i)) : new JCheckBox(labels.get(i));
				b.setOpaque(false);
				b.setSelected(checked.indexOf("," + values.get(i) + ",") >= 0);
				if (group != null) {
					group.add(b);
				}
				p.add(b);
			}
			return p;
		}
		return new JTextField(value);
	}

	private static void apply(Component c, Font f, Color color, boolean enabled) {
		c.setFont(f);
		if (color != null) {
			c.setForeground(color);
		}
		c.setEnabled(enabled);
		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				apply(cs[i], f, color, enabled);
			}
		}
	}

	private static Color color(String s) {
		try {
			return s.startsWith("#") ? Color.decode("0x" + s.substring(1)) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Font font(String spec, Font dflt) {
		if (spec.length() == 0) {
			return dflt;
		}
		String name = dflt.getName();
		int style = Font.PLAIN, size = dflt.getSize();
		String[] pieces = spec.split(";");
		for (int i = 0; i < pieces.length; i++) {
			String[] kv = pieces[i].split("=");
			if (kv.length < 2) {
				continue;
			}
			if (kv[0].equals("name")) {
				name = kv[1];
			} else if (kv[0].equals("size")) {
				try {
					size = Integer.parseInt(kv[1].trim());
				} catch (NumberFormatException e) {
				}
			} else if (kv[0].equals("style")) {
				style |= (kv[1].indexOf("bold") >= 0 ? Font.BOLD : 0) | (kv[1].indexOf("italic") >= 0 ? Font.ITALIC : 0);
			}
		}
		return new Font(name, style, size);
	}

	/** Paints comp, at its bounds, onto g without showing it on screen. */
	public static void printComp(Graphics g, JComponent comp) {
		Rectangle r = comp.getBounds();
		Container parent = comp.getParent();
		layout(comp);
		CellRendererPane pane = new CellRendererPane();
		pane.paintComponent(g, comp, null, r.x, r.y, r.width, r.height, false);
		pane.remove(comp);
		if (parent != null) {
			parent.add(comp);
		}
		comp.setBounds(r);
	}

	private static void layout(Component c) {
		if (c instanceof Container) {
			((Container) c).doLayout();
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				layout(cs[i]);
			}
		}
	}
}
