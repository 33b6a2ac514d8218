/*
 * Toolbar of shape-style controls that writes each change to the editor's active target and reads
 * a canvas element's current style back into the controls. Every control funnels into fireProperty
 * with a property key and value, which sets the property on the active target, reshows that target
 * and refreshes the view. loadFrom raises the updating flag while it sets the controls, so the
 * listeners those settings trigger do not write the values back. Gradient and border-style choices
 * go through shared static popups whose result listener is replaced each time one opens, and the
 * nested classes draw line-weight, dash-style and alignment previews in combo lists.
 */
package com.obdatix.doc;

import com.talvezo.util.ColorParser;
import com.hg.swing.ColorButton;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.PopupMenuManager;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StyleToolBar extends OverflowToolBar implements ChangeListener {
	private EditableComboBox sizeCombo;
	private ColorButton lineColorButton;
	private ColorButton fillColorButton;
	private ColorButton gradientColorButton;
	private EditableComboBox dashStyleCombo;
	private EditableComboBox lineWeightCombo;
	public JButton gradientTypeButton;
	private EditableComboBox filterCombo;
	private EditableComboBox rotateCombo;
	private EditableComboBox arcCombo;
	private JToggleButton[] alignButtons;
	private EditableComboBox marginCombo;
	private DocEditor document;
	/**
	 * Created on the first click of the filter-parameter button and reused after that.
	 */
	protected FilterDialog filterDialog;
	/**
	 * Its name holds the border pattern last set by loadFrom, and its icon shows the current
	 * pattern.
	 */
	private JButton borderStyleButton;

	/**
	 * True only while loadFrom copies a canvas into the controls; fireProperty ignores every
	 * change while it is set, so those programmatic selections are not sent back as edits.
	 */
	private boolean updating = false;

	/**
	 * Controls are added in the order they should appear, and each listener sends one property
	 * key; the arc, margin and rotate combos are added last by createComboBox.
	 */
	public StyleToolBar(DocEditor document) {
		super("图形");
		this.document = document;
		setRollover(true);
		int height = SwingUtil.getButtonHeight();
		sizeCombo = new EditableComboBox();
		sizeCombo.addItem(new ComboItem("normal", "固定"));
		sizeCombo.addItem(new ComboItem("autosize", "自动大小"));
		sizeCombo.addItem(new ComboItem("autowidth", "自动宽度"));
		sizeCombo.addItem(new ComboItem("autoheight", "自动高度"));
		sizeCombo.addItem(new ComboItem("autofont", "自动字体"));
		// Sends the item's key, such as "autowidth", not its displayed label.
		sizeCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				fireProperty("sizeType", ((ComboItem)sizeCombo.getSelectedItem()).key);
			}
		});
		sizeCombo.setPreferredSize(new Dimension(80, height));
		sizeCombo.setMaximumSize(sizeCombo.getPreferredSize());
		sizeCombo.setToolTipText("尺寸类型");
		add(sizeCombo);

		// The button group keeps one align toggle selected at a time; each button's name is both
		// the value sent and the icon suffix, so "center" sends align=center and shows the
		// "aligncenter" icon.
		ButtonGroup group=new ButtonGroup();
		alignButtons = new JToggleButton[3];
		String[] names = {"top", "center", "bottom"};
		String[] tips = {"顶部对齐", "居中对齐", "底部对齐"};
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireProperty("align", ((JToggleButton)e.getSource()).getName());
			}
		};
		for(int i=0; i<names.length; i++){
			alignButtons[i] = new JToggleButton(Resource.getIcon("align" + names[i]));
			alignButtons[i].setToolTipText(tips[i]);
			alignButtons[i].setName(names[i]);
			alignButtons[i].addActionListener(listener);
			group.add(alignButtons[i]);
			add(alignButtons[i]);
		}

		// Color buttons report through stateChanged, which uses each button's name as the key, so
		// the keys here are "fillColor", "fillColor2" and "color".
		fillColorButton = new ColorButton(null);
		fillColorButton.setName("fillColor");
		fillColorButton.changeListener = this;
		fillColorButton.setToolTipText("填充色");
		fillColorButton.setButtonIcon(Resource.getIcon("cfill"));
		add(fillColorButton);
		// Starts on the first gradient icon; loadFrom later swaps in the icon for the canvas's
		// gradual index.
		gradientTypeButton = new JButton(GradientCombo.gradientIcons[0]);
		gradientTypeButton.setToolTipText("渐变类型");
		add(gradientTypeButton);
		gradientTypeButton.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		        showGradientTypePopup();
		    }
		});
		new PopupMenuManager().registerPopupMenu(gradientTypeButton, GradientCombo.gradientPopup);
		gradientColorButton = new ColorButton(null);
		gradientColorButton.changeListener = this;
		gradientColorButton.setName("fillColor2");
		gradientColorButton.setToolTipText("渐变填充色");
		gradientColorButton.setButtonIcon(Resource.getIcon("cfill2"));
		add(gradientColorButton);
		JButton fillImgButton = new JButton(Resource.getIcon("img"));
		fillImgButton.setToolTipText("填充图...");
		fillImgButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A null path sends nothing.
				String url = document.chooseImagePath();
				if (url != null) fireProperty("fillImg", url);
			}
		});
		add(fillImgButton);
		lineColorButton = new ColorButton(Color.BLACK);
		lineColorButton.changeListener = this;
		lineColorButton.setName("color");
		lineColorButton.setToolTipText("线颜色");
		lineColorButton.setButtonIcon(Resource.getIcon("cline"));
		add(lineColorButton);

		// Offers widths 0, 0.5, 0.8, 1 through 10 and 20; index 1 preselects "0.5". The selected
		// string itself is sent as the value.
		lineWeightCombo = new EditableComboBox();
		SwingUtil.styleComboBox(lineWeightCombo, Resource.getIcon("lineweight"));
		lineWeightCombo.setToolTipText("线宽度");
		lineWeightCombo.addItem("0");
		lineWeightCombo.addItem("0.5");
		lineWeightCombo.addItem("0.8");
		for (int i=1; i<=10; i++) lineWeightCombo.addItem(String.valueOf(i));
		lineWeightCombo.addItem("20");
		lineWeightCombo.setSelectedIndex(1);
		lineWeightCombo.setRenderer(new LineWeightRenderer(this));
		lineWeightCombo.setPreferredSize(new Dimension(60, height));
		lineWeightCombo.setMaximumSize(lineWeightCombo.getPreferredSize());
		lineWeightCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				fireProperty("lineWeight", lineWeightCombo.getSelectedItem());
			}
		});
		add(lineWeightCombo);

		// Three kinds of entries: plain numbers or comma lists are dash patterns, "~" entries are
		// shape paths, and "@" entries are font-based strokes, each drawn as shown in
		// DashStyleLabel.
		dashStyleCombo = new EditableComboBox();
		SwingUtil.styleComboBox(dashStyleCombo, Resource.getIcon("linestyle"));
		dashStyleCombo.setToolTipText("线型");
		dashStyleCombo.addItem("0");
		dashStyleCombo.addItem("1");
		dashStyleCombo.addItem("2");
		dashStyleCombo.addItem("5");
		dashStyleCombo.addItem("5,2");
		dashStyleCombo.addItem("10");
		dashStyleCombo.addItem("10,2");
		dashStyleCombo.addItem("~M 0 0 L 30 0 L 30 10 L 0 10 L 0 0 Z M 0 20 L 30 20 L 30 30 L 0 30 L 0 20 Z");
		dashStyleCombo.addItem("~M 0 0 L 15 20 L 30 0 L 30 10 L 15 30 L 0 10 Z");
		dashStyleCombo.addItem("~M 0 0 L 30 0 L 30 15 L 0 15 L 0 0 Z M 0 25 L 30 25 L 30 30 L 0 30 L 0 25 Z");
		dashStyleCombo.addItem("~M 0 0 L 30 0 L 30 5 L 0 5 L 0 0 Z M 0 15 L 30 15 L 30 30 L 0 30 L 0 15 Z");
		dashStyleCombo.addItem("@$");
		dashStyleCombo.addItem("@=");
		dashStyleCombo.addItem("@#");
		dashStyleCombo.addItem("@@");
		dashStyleCombo.setRenderer(new DashStyleRenderer(this));
		dashStyleCombo.setPreferredSize(new Dimension(60, height));
		dashStyleCombo.setMaximumSize(dashStyleCombo.getPreferredSize());
		add(dashStyleCombo);
		dashStyleCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				fireProperty("dashStyle", dashStyleCombo.getSelectedItem());
			}
		});

		// Starts with the empty pattern; showBorderStylePopup updates the icon once a pattern is
		// picked.
		borderStyleButton = new JButton(PatternPicker.patternIcon(""));
		borderStyleButton.setName("");
		borderStyleButton.setToolTipText("边框线");
		add(borderStyleButton);
		borderStyleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showBorderStylePopup();
			}
		});
		new PopupMenuManager().registerPopupMenu(borderStyleButton, PatternPicker.popup);

		filterCombo = PropertyPanel.createFilterCombo();
		SwingUtil.styleComboBox(filterCombo, Resource.getIcon("filter"));
		filterCombo.setToolTipText("滤镜");
		filterCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				fireProperty("filter", ((ComboItem)filterCombo.getSelectedItem()).key);
			}
		});
		filterCombo.setPreferredSize(new Dimension(80, height));
		filterCombo.setMaximumSize(filterCombo.getPreferredSize());
		add(filterCombo);

		JButton filterParamButton = new JButton(Resource.getIcon("param"));
		filterParamButton.setToolTipText("滤镜参数");
		filterParamButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// With a canvas element active, the dialog opens on that element's stored filter
				// and parameters; otherwise it opens on the combo's filter with empty parameters.
				if (filterDialog == null)
					filterDialog = new FilterDialog(document);
				if (document.getActiveTarget() instanceof CanvasElement) {
					Element2 box = ((CanvasElement)document.getActiveTarget()).element;
					filterDialog.selectFilter((String)box.getProperty("filter"), (String)box.getProperty("filterParam"));
				} else {
					filterDialog.selectFilter(((ComboItem)filterCombo.getSelectedItem()).key, "");
				}
				filterDialog.setVisible(true);
			}
		});
		add(filterParamButton);

		// Shared by the arc, margin and rotate combos; the key is the combo's name with ":" in
		// front, so a margin of 8 sends ":margin" with "8".
		ActionListener comboListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				EditableComboBox cs = (EditableComboBox)e.getSource();
				fireProperty(":" + cs.getName(), cs.getSelectedItem());
			}
		};
		// Each of these combos starts on "0" and is added to the toolbar inside createComboBox.
		arcCombo = createComboBox("arc", comboListener, new String[] {"0", "5", "10", "15", "20", "25", "30"}, "0");
		marginCombo = createComboBox("margin", comboListener, new String[] {"0", "4", "8", "10", "20", "40"}, "0");
		rotateCombo = createComboBox("rotate", comboListener, new String[] {"0", "90", "-90", "180", "45", "-45"}, "0");
		SwingUtil.styleComboBox(arcCombo, Resource.getIcon("rrect"));
		SwingUtil.styleComboBox(marginCombo, Resource.getIcon("margin"));
		SwingUtil.styleComboBox(rotateCombo, Resource.getIcon("rotate"));
		arcCombo.setToolTipText("角弧长");
		marginCombo.setToolTipText("外边距");
		rotateCombo.setToolTipText("旋转角度");
	}

	/**
	 * PatternPicker's popup and result listener are static and shared, so the listener is replaced
	 * on every open to route the picked bits to this toolbar. When the button sits inside a popup
	 * menu, the picker opens at that menu's root pane origin; otherwise it opens above the button,
	 * shifted up by its own height. Any exception is shown in an error dialog.
	 */
	protected void showBorderStylePopup() {
		try {
		    PatternPicker.resultListener = new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
			        borderStyleButton.setIcon(PatternPicker.patternIcon(PatternPicker.getSelectedBits()));
			        fireProperty("line", PatternPicker.getSelectedBits());
			    }
			};
		    if (borderStyleButton.getParent() instanceof JPopupMenu) {
			    JRootPane rootPane = ((JPopupMenu)borderStyleButton.getParent()).getRootPane();
				PatternPicker.popup.show(rootPane, 0, 0);
			} else {
			    PatternPicker.popup.show(borderStyleButton,
			            0, -PatternPicker.popup.getHeight());
			}
		} catch (Exception e) {
			ErrorDialog.show(e);
		}
	}

	/**
	 * Names the combo, wires the listener, sizes it to 60 pixels by the button height and adds it
	 * to the toolbar at once, so the call order fixes the toolbar order.
	 */
	private EditableComboBox createComboBox(String name, ActionListener listener, String[] items, String defaultValue) {
		EditableComboBox box = EditableComboBox.create(items, defaultValue);
		box.setName(name);
		box.addActionListener(listener);
		box.setPreferredSize(new Dimension(60, SwingUtil.getButtonHeight()));
		box.setMaximumSize(box.getPreferredSize());
		add(box);
		return box;
	}

	/**
	 * Works like the border popup: the shared GradientCombo listener is reset on each open. A pick
	 * copies the clicked popup button's icon onto the toolbar button, then sends the index
	 * GradientCombo finds for that button as a string under "gradual".
	 */
	protected void showGradientTypePopup() {
        try {
            GradientCombo.gradientListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	gradientTypeButton.setIcon(((JButton)e.getSource()).getIcon());
                	fireProperty("gradual", String.valueOf(GradientCombo.getGradientIndex(gradientTypeButton)));
                }
            };
            if (gradientTypeButton.getParent() instanceof JPopupMenu) {
                JRootPane p = ((JPopupMenu)gradientTypeButton.getParent()).getRootPane();
                GradientCombo.gradientPopup.show(p, 0, 0);
            } else {
                GradientCombo.gradientPopup.show(gradientTypeButton, 0, -GradientCombo.gradientPopup.getHeight());
            }
        } catch (Exception e) {
            ErrorDialog.show(e);
        }
	}

	/**
	 * Requires an active target. It sets the property first, then reshows that target and
	 * refreshes the view, so the refreshed view already holds the new value.
	 */
	protected void fireProperty(final String key, Object value) {
		if (!updating) {
			document.getActiveTarget().setShapeProperty(key, value);
			document.showTarget(document.getActiveTarget(), true);
			document.refreshView();
		}
	}

	/**
	 * Size type and align are matched by key and name; when nothing matches, the previous
	 * selection stays. RotatableFrame canvases skip the border-pattern update. gradual is used
	 * directly as an index into gradientIcons, so it must be within range. Rotate, roundness and
	 * margin are turned into strings so they can match the combos' string items, e.g. a rotate of
	 * 90 selects "90".
	 */
	public void loadFrom(CanvasElement canvas) {
		updating = true;
		lineColorButton.setColor(ColorParser.parse(canvas.getLineColor()));
		fillColorButton.setColor(ColorParser.parse(canvas.getFillColor()));
		gradientColorButton.setColor(ColorParser.parse(canvas.getFillColor2()));
		dashStyleCombo.setSelectedItem(canvas.getDashStyle());
		lineWeightCombo.setSelectedItem(String.valueOf(canvas.getLineWeight()));
		for (int i=0; i<sizeCombo.getItemCount(); i++) {
			if (((ComboItem)sizeCombo.getItemAt(i)).key.equals(canvas.getSizeType())) {
				sizeCombo.setSelectedIndex(i);
				break;
			}
		}
		for (int i=0; i<alignButtons.length; i++) {
			if (alignButtons[i].getName().equals(canvas.getAlign())) {
				alignButtons[i].setSelected(true);
				break;
			}
		}
		if (!(canvas instanceof RotatableFrame)) {
            String pat = (String)canvas.element.getAttributeOrDefault("line", "");
            borderStyleButton.setIcon(PatternPicker.patternIcon(pat));
            borderStyleButton.setName(pat);
		}
		gradientTypeButton.setIcon(GradientCombo.gradientIcons[canvas.getGradual()]);
		rotateCombo.setSelectedItem(String.valueOf(canvas.element.rotate));
		arcCombo.setSelectedItem(String.valueOf(canvas.element.roundness));
		marginCombo.setSelectedItem(String.valueOf(canvas.element.getAttributeOrDefault("margin", "0")));
		updating = false;
	}

	public void onDocumentChanged(CanvasElement canvas) {
	}
	
	/**
	 * The button's name is the property key and its Color object is the value.
	 */
	public void stateChanged(ChangeEvent e) {
		ColorButton button = (ColorButton)e.getSource();
		fireProperty(button.getName(), button.getColor());
	}

	/**
	 * Returns a new label for every cell, and each label paints a line at that cell's weight.
	 */
	static class LineWeightRenderer extends JComponent implements ListCellRenderer {
		final StyleToolBar toolBar;
		
		LineWeightRenderer(StyleToolBar tb) {
			toolBar = tb;
		}
			
		public Component getListCellRendererComponent(JList list, Object object,
			int i, boolean selected, boolean focused) {
			return new LineWeightLabel(toolBar, (String)object, selected);
		}
	}

	static class LineWeightLabel extends JLabel {
		final StyleToolBar toolBar;
		public boolean selected;

		public LineWeightLabel(StyleToolBar tb, String text, boolean selected) {
			toolBar = tb;
			setText(text);
			this.selected = selected;
		}
		
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D)g;
			if (selected) {
				g2d.setColor(UIManager.getColor("ComboBox.selectionBackground"));
				g2d.fillRect(0, 0, getWidth(), getHeight());
			}
			g2d.setColor(Color.BLACK);
			if (!getText().equals("0")) {
				g2d.setStroke(new BasicStroke(Float.parseFloat(getText()),
					BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 20));
				g2d.draw(new Line2D.Double(0, getHeight()/2, getWidth(), getHeight()/2));
			}
		}
	}

	static class DashStyleRenderer extends JComponent implements ListCellRenderer {
		final StyleToolBar toolBar;
		
		DashStyleRenderer(StyleToolBar tb) {
			toolBar = tb;
		}
		
		public Component getListCellRendererComponent(JList list, Object object,
			int i, boolean selected, boolean focused) {
			return new DashStyleLabel(toolBar, (String)object, selected);
		}
	}
	
	static class DashStyleLabel extends JLabel {
		final StyleToolBar toolBar;
		public boolean selected;
	
		public DashStyleLabel(StyleToolBar tb, String text, boolean selected) {
			toolBar = tb;
			setText(text);
			this.selected = selected;
		}
		
		/**
		 * Empty text or "0" gives a solid 1-pixel stroke. "@" builds a font stroke from the rest
		 * of the text in a plain 10-point font, and "~" builds a shape stroke from the parsed path
		 * at size 4. Anything else is split on commas into a dash array with phase 1, and parts
		 * that fail to parse become 0, so "5,2" gives dashes {5, 2}. Arrays that BasicStroke
		 * rejects, such as "0,0" with all zeros, fall back to a solid stroke.
		 */
		public void paintComponent(Graphics g) {
		    Stroke stroke = null;
			float dashes[] = null;
			String style = getText();
			if (style.length() == 0 || style.equals("0")) {
				stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20);
			} else if (style.startsWith("@")) {
				stroke = StrokeFactory.createFontStroke(style.substring(1),
					FontManager.getFont("", Font.PLAIN, 10.0F), false, true);
			} else if (style.startsWith("~")) {
				stroke = StrokeFactory.createShapeStroke(ImageUtil.parseShape(style.substring(1)), 4.0F);
			} else {
				String[] values = style.split(",");
				dashes = new float[values.length];
				for (int j=0; j<values.length; j++) {
					try {
	                    dashes[j] = Float.parseFloat(values[j]);
	                } catch (Exception e) {
	                    dashes[j] = 0;
	                }
				}
				try {
					stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20, dashes, 1);
				} catch (Exception e) {
					stroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20);
				}
			}
			Graphics2D g2d = (Graphics2D)g;
			if (selected) {
				g2d.setColor(UIManager.getColor("ComboBox.selectionBackground"));
				g2d.fillRect(0, 0, getWidth(), getHeight());
				g2d.setColor(Color.BLACK);
			}
			g2d.setStroke(stroke);
			g2d.draw(new Line2D.Double(0, getHeight()/2, getWidth(), getHeight()/2));
		}
	}

	/**
	 * Paints the icon named "align" plus the item text, 10 pixels from the left and centered
	 * vertically, so "top" shows the "aligntop" icon.
	 */
	static class AlignRenderer extends JComponent implements ListCellRenderer {
		final StyleToolBar toolBar;
		
		AlignRenderer(StyleToolBar tb) {
			toolBar = tb;
		}
			
		public Component getListCellRendererComponent(JList list, Object object,
			int i, boolean selected, boolean focused) {
			return new AlignLabel(toolBar, (String)object, selected);
		}
	}
	
	static class AlignLabel extends JLabel {
		final StyleToolBar toolBar;
		public boolean selected;
	
		public AlignLabel(StyleToolBar tb, String text, boolean selected) {
			toolBar = tb;
			setText(text);
			this.selected = selected;
		}
		
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D)g;
			if (selected) {
				g2d.setColor(UIManager.getColor("ComboBox.selectionBackground"));
				g2d.fillRect(0, 0, getWidth(), getHeight());
				g2d.setColor(Color.BLACK);
			}
			Image img = Resource.getIcon("align" + getText()).getImage();
			g2d.drawImage(img, 10, (getHeight()-img.getHeight(null))/2, null);
		}
	}
}
