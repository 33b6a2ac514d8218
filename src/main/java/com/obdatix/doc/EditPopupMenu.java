/*
 * Builds the document editor's edit context menu and edit toolbar from one lazily filled map of
 * named Swing actions, most of which act on the editor's active target container or on its parent.
 * getActions fills the map on its first call, and the constructor, buildMenuItems and
 * createToolBar all read from it, so menu items and toolbar buttons share the same action objects.
 * Several actions pick the active target when it has a selection, and otherwise its parent when
 * the target is a CanvasElement nested in a ContainerItem. group and ungroup turn selected shapes
 * into an XmlShape holding their serialized XML and back again. insertTextBox and extractFromGroup
 * move selected text into an inline shape and out of it, and clearFormat resets styling to the
 * defaults of freshly built elements.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.Resource;
import com.hg.swing.ToolAction;

import java.awt.Component;
import java.awt.Event;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.dom4j.DocumentHelper;

public class EditPopupMenu extends JPopupMenu {
	DocEditor editor;
	/**
	 * Null until the first getActions call, then keyed by short names such as "cut" or "group"
	 * that buildMenuItems and createToolBar look up.
	 */
	private HashMap actions;

	/**
	 * Adds the items in exactly the order buildMenuItems returns them; the "copy as" submenu
	 * arrives as a single entry.
	 */
	public EditPopupMenu(DocEditor editor) {
		this.editor = editor;
		ArrayList al = buildMenuItems();
		for (int i = 0; i < al.size(); i++) {
			add((JMenuItem) al.get(i));
		}
	}

	/**
	 * Used by the copy actions so that they always have something to copy. It returns the target
	 * when it has its own selection, or the parent container when the target is a CanvasElement
	 * inside a ContainerItem. Otherwise it marks the whole current element as selected, either by
	 * collecting its text run or by flagging it as a selected CanvasElement, and then returns the
	 * target.
	 */
	final ContainerItem getSelectedShape() {
		if (editor.getActiveTarget().hasSelection())
 {
			return editor.getActiveTarget();
		} else

		if (editor.getActiveTarget() instanceof CanvasElement
				&& (editor.getActiveTarget().getParent() instanceof ContainerItem)) {
			return (ContainerItem) editor.getActiveTarget().getParent();
		}
		ContainerItem shape = editor.getActiveTarget();
		if (shape.getCurrentElement() instanceof StyledText) {
			shape.collectTextRun(true);
		} else
			((CanvasElement) shape.getCurrentElement()).selected = true;
		return shape;

	}

	public HashMap getActions() {
		if (actions == null) {
			actions = new HashMap();
			// Unlike copy, cut selects nothing on its own: when neither the selection case nor the
			// nested-shape case holds, it does nothing.
			actions.put("cut", new ToolAction("剪切", Resource.getIcon("cut")) {
				public void actionPerformed(ActionEvent ev) {
					if (editor.getActiveTarget().hasSelection())
 {
						editor.getActiveTarget().cut();
					} else

					if (editor.getActiveTarget() instanceof CanvasElement
							&& (editor.getActiveTarget().getParent() instanceof ContainerItem)) {
						ContainerItem shape = (ContainerItem) editor
								.getActiveTarget().getParent();
						shape.cut();
					}

				}
			});
			actions.put("copy", new ToolAction("复制", Resource.getIcon("copy")) {
				public void actionPerformed(ActionEvent ev) {
					getSelectedShape().copy();

				}
			});
			actions.put("copyXml", new ToolAction("XDOC文本", Resource
					.getIcon("xml")) {
				public void actionPerformed(ActionEvent ev) {
					getSelectedShape().copyAs("xml");

				}
			});
			actions.put("copySvg", new ToolAction("SVG文本", Resource
					.getIcon("svg")) {
				public void actionPerformed(ActionEvent ev) {
					getSelectedShape().copyAs("svg");

				}
			});
			actions.put("copyTxt", new ToolAction("纯文本", Resource
					.getIcon("txt")) {
				public void actionPerformed(ActionEvent ev) {
					getSelectedShape().copyAs("txt");
				}
			});
			actions.put("copyImg", new ToolAction("图片", Resource.getIcon("img")) {
				public void actionPerformed(ActionEvent ev) {
					getSelectedShape().copyAs("img");

				}
			});
			actions.put("copyImgUri", new ToolAction("图片(DataURI)", Resource.getIcon("img")) {
				public void actionPerformed(ActionEvent ev) {
					getSelectedShape().copyAs("imguri");

				}
			});
			actions.put("paste", new ToolAction("粘贴", Resource
					.getIcon("paste")) {
				public void actionPerformed(ActionEvent ev) {
					// Paste always goes into the active target, whatever it holds.
					editor.getActiveTarget().paste();

				}
			});
			actions.put("delete", new ToolAction("删除", Resource
					.getIcon("delete")) {
				public void actionPerformed(ActionEvent ev) {
					if (editor.getActiveTarget().hasSelection())
 {
						editor.getActiveTarget().deleteSelectionAndShapes();
					} else
					if (editor.getActiveTarget() instanceof CanvasElement
							&& (editor.getActiveTarget().getParent() instanceof ContainerItem)) {
						ContainerItem shape = (ContainerItem) editor
								.getActiveTarget().getParent();
						shape.deleteSelectionAndShapes();
						// The deleted shapes lived in the parent, so the parent becomes the active
						// target to keep later actions pointed at a container that still exists.
						editor.setActiveTarget(shape);
					}

				}
			});
			actions.put("search", new ToolAction("查找替换", Resource
					.getIcon("query")) {
				public void actionPerformed(ActionEvent ev) {
					editor.showSearch();

				}
			});
			actions.put("selectAll", new ToolAction("全选", Resource
					.getIcon("selectall")) {
				public void actionPerformed(ActionEvent ev) {
					editor.getActiveTarget().selectAll();

				}
			});
			actions.put("undo", new ToolAction("撤销", Resource.getIcon("undo")) {
				public void actionPerformed(ActionEvent ev) {
					editor.getCurrentPanel().mouseHandler.undo();

				}
			});
			actions.put("redo", new ToolAction("重做", Resource.getIcon("redo")) {
				public void actionPerformed(ActionEvent ev) {
					editor.getCurrentPanel().mouseHandler.redo();
				}
			});
			actions.put("inout", new ToolAction("浮动<->嵌入", Resource
					.getIcon("inout")) {
				public void actionPerformed(ActionEvent ev) {
					// A TableEditor2 with a selection is kept out of the first branch and falls
					// through to the nested-shape check, where it is handled like any other nested
					// element.
					if (editor.getActiveTarget().hasSelection() && 
							!(editor.getActiveTarget() instanceof TableEditor2)) {
						editor.getActiveTarget().toggleEmbedding();
					} else if (editor.getActiveTarget() instanceof CanvasElement
							&& (editor.getActiveTarget().getParent() instanceof ContainerItem)) {
						ContainerItem shape = (ContainerItem) editor
								.getActiveTarget().getParent();
						shape.toggleEmbedding();
					}

				}
			});
			actions.put("edit", new ToolAction("编辑文本", Resource
					.getIcon("edit")) {
				public void actionPerformed(ActionEvent ev) {
					// A focused Swing text component takes precedence, so the text editor opens on
					// that field instead of on the document target.
					Component comp = KeyboardFocusManager
							.getCurrentKeyboardFocusManager().getFocusOwner();
					if (comp instanceof JTextComponent) {
						editor.editText(
								new FormField("", "",
										(JTextComponent) comp));
					} else {
						editor.editText(
								new FormField("", "",
										editor.getActiveTarget()));

					}
				}
			});

			actions.put("group", new ToolAction("组合",Resource.getIcon("g")) {
				public void actionPerformed(ActionEvent ev) {
					group();
				}
			});
			
			actions.put("ungroup", new ToolAction("取消组合", Resource.getIcon("ug")) {
				public void actionPerformed(ActionEvent ev) {
					ungroup();
				}
			});
			
			actions.put("inbox", new ToolAction("入框", Resource.getIcon("inbox")) {
				public void actionPerformed(ActionEvent ev) {
					insertTextBox();
				}
			});
			
			actions.put("outbox", new ToolAction("出框", Resource.getIcon("outbox")) {
				public void actionPerformed(ActionEvent ev) {
					extractFromGroup();
				}
			});
			
			actions.put("brush", new ToolAction("格式刷", Resource.getIcon("brush")) {
				public void actionPerformed(ActionEvent ev) {
					// Clicks the format painter's toggle button, so that the button's own listener
					// handles the toggling and its visual state stays in step.
					editor.formatPainter.toggleButton.doClick();
				}
			});
			
		}
		return actions;
	}
	
	
	/**
	 * Embedded shapes are rejected first. A positive selection width means shapes are selected
	 * inside the target, and they are grouped. Otherwise a lone CanvasElement target is wrapped by
	 * itself.
	 */
	final void group() {
		ContainerItem target = editor.getActiveTarget();
		if (target.isEmbedded()) {
			ErrorDialog.showMessage("段落中图形不能组合");
			return;
		}
		Rectangle bounds = target.getSelectedBounds(); 
		if (bounds.width > 0) {
			CanvasElement cs = target.copySelection(false,true);
			int m = editor.getMargin();
			// Grows the selection box by the margin on every side. For example, a margin of 5 and
			// bounds (100,50,200,80) give (95,45,210,90).
			bounds.setBounds(bounds.x-m, bounds.y-m, bounds.width+m*2, bounds.height+m*2);
			// The copied content is placed at the origin of the group, one pixel larger than the
			// grown bounds, so it fits inside the new shape.
			cs.setBounds(0, 0, bounds.width+1, bounds.height+1);
			GShapeRef ref = new GShapeRef(target.createDocument());
			ref.owner = null;
			// The serialized XML of the copied content is what ungroup later parses back into
			// shapes.
			ref.groupName = XmlWriter.toElement(cs.toElement()).asXML();
			XmlShape gs = new XmlShape(editor,ref);
			gs.setBounds(bounds);
			target.removeSelectedShapes();
			target.addFloatingShape(gs);
			gs.selected = true;
			gs.requestFocus();
			editor.refreshView();
		} else if (target instanceof CanvasElement) {
			ContainerItem parent = (ContainerItem)target.getParent();
			// A shape in a table cell, or a shape inline in the document view that is not one of
			// its floating shapes, is left ungrouped.
			if (parent instanceof TableEditor2 || (parent instanceof DocumentView && ! parent.floatingShapes.contains(target))) {
				return;//不能组合
			}
			GShapeRef ref = new GShapeRef(target.createDocument());
			ref.groupName = XmlWriter.toElement(((CanvasElement)target).toElement()).asXML();
			XmlShape gs = new XmlShape(editor,ref);
			gs.setBounds(((CanvasElement)target).getBounds());
			parent.removeFloatingShape((CanvasElement)target);
			parent.addFloatingShape(gs);
			gs.selected = true;
			parent.requestFocus();
			editor.refreshView();
		} else {
			ErrorDialog.showWarning(editor, "请选择图形");
		}
		
	}
	
	/**
	 * Reverses group. It only acts on an XmlShape whose stored group text starts with "<", meaning
	 * inline XML, and only when the parsed root is an Element2.
	 */
	final void ungroup() {
		ContainerItem target = editor.getActiveTarget();
		if (target.isEmbedded()) {
			ErrorDialog.showMessage("段落中图形不能取消组合");
			return;
		}
		if (target instanceof XmlShape) {
			String groupName = ((GShapeRef)((XmlShape)target).element).groupName;
			if (groupName.startsWith("<")) {
				try {
					DocNode ctl = XmlWriter.fromElement(target.createDocument(),
							DocumentHelper.parseText(groupName).getRootElement());
					ContainerItem parent = (ContainerItem)target.getParent();
					if (ctl instanceof Element2) {
						// an unnamed wrapper box: its children become separate shapes
						if (ctl.name.equals("__blank")) {
							ArrayList al = ((Element2)ctl).getShapes();
							for (int i=0; i<al.size(); i++) {
								Control ctl0 = (Control)al.get(i);
								CanvasElement ce = CanvasElement.create(editor, ctl0);
								ce.setBounds(target.getLocation().x + ce.getLocation().x, target.getLocation().y + ce.getLocation().y, ce.getWidth(),ce.getHeight());
								ce.selected = true;
								parent.addFloatingShape(ce);
							}
							// Content the group shape holds itself is kept as one extra floating
							// shape, copied into a new box with the same attributes and children.
							if (target.hasContent()) {
								Element2 box = (Element2)((XmlShape)target).toElement();
								Element2 box2 = new Element2(box.doc, box.getAttMap());
								box2.children.addAll(box.children);
								CanvasElement shape = new CanvasElement(editor,box2);
								parent.addFloatingShape(shape);
							}
						} else {
							CanvasElement ts = CanvasElement.create(editor, (Control)ctl);
							ts.setLocation(((CanvasElement)target).getLocation());
							parent.addFloatingShape(ts);
							if (target.hasContent()) {
								Element2 box = (Element2)((XmlShape)target).toElement();
								Element2 box2 = new Element2(box.doc, box.getAttMap());
								box2.children.addAll(box.children);
								CanvasElement shape = new CanvasElement(editor,box2);
								parent.addFloatingShape(shape);
							}
						}						
						
						// The group is removed only after its replacements are added to the
						// parent.
						parent.removeFloatingShape((CanvasElement)target);
						parent.requestFocus();
						editor.refreshView();
					}
					
				} catch (Exception ex) {
					ErrorDialog.show(editor,ex);
				}
			}
		} else {
			ErrorDialog.showWarning(editor, "请选择组合图形");
		}
		
	}
	
	/**
	 * Builds new menu items on every call, while the actions themselves are shared. Group and
	 * ungroup share Ctrl+G and are told apart by Shift, and "in box" and "out of box" do the same
	 * with Ctrl+B.
	 */
	public ArrayList buildMenuItems() {
		ArrayList al = new ArrayList();
		HashMap actions = getActions();
		JMenuItem menuItem;

		menuItem = new JMenuItem((ToolAction) actions.get("inout"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I,
				Event.CTRL_MASK));
		al.add(menuItem);

		menuItem = new JMenuItem((ToolAction) actions.get("cut"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
				Event.CTRL_MASK));
		al.add(menuItem);

		menuItem = new JMenuItem((ToolAction) actions.get("copy"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
				Event.CTRL_MASK));
		al.add(menuItem);

		// The "copy as" entries are grouped in a submenu and have no shortcuts.
		JMenu submenu = new JMenu("复制为");
		submenu.setIcon(Resource.getIcon("copy"));
		submenu.add(new JMenuItem((ToolAction) actions.get("copyXml")));
		submenu.add(new JMenuItem((ToolAction) actions.get("copySvg")));
		submenu.add(new JMenuItem((ToolAction) actions.get("copyTxt")));
		submenu.add(new JMenuItem((ToolAction) actions.get("copyImg")));
		submenu.add(new JMenuItem((ToolAction) actions.get("copyImgUri")));
		
		al.add(submenu);

		menuItem = new JMenuItem((ToolAction) actions.get("paste"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
				Event.CTRL_MASK));
		al.add(menuItem);

		menuItem = new JMenuItem((ToolAction) actions.get("delete"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		al.add(menuItem);

		menuItem = new JMenuItem((ToolAction) actions.get("selectAll"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,
				Event.CTRL_MASK));
		al.add(menuItem);
		
		menuItem = new JMenuItem((ToolAction) actions.get("edit"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E,
				Event.CTRL_MASK));
		al.add(menuItem);
		
		// 组合
		menuItem = new JMenuItem((ToolAction) actions.get("group"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
				Event.CTRL_MASK));
		al.add(menuItem);
		
		// 取消组合
		menuItem = new JMenuItem((ToolAction) actions.get("ungroup"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G,
				Event.CTRL_MASK | InputEvent.SHIFT_DOWN_MASK));
		al.add(menuItem);
		
		// 入框
		menuItem = new JMenuItem((ToolAction) actions.get("inbox"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
				Event.CTRL_MASK));
		al.add(menuItem);
		
		// 出框
		menuItem = new JMenuItem((ToolAction) actions.get("outbox"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
				Event.CTRL_MASK | InputEvent.SHIFT_DOWN_MASK));
		al.add(menuItem);
		
		menuItem = new JMenuItem((ToolAction) actions.get("search"));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
				Event.CTRL_MASK));
		al.add(menuItem);

		return al;
	}

	/**
	 * Toolbar buttons appear in the order of this array. After them come the format painter's own
	 * toggle button, then search, then a clear-format button that is not one of the mapped
	 * actions.
	 */
	public JToolBar createToolBar() {
		JToolBar tb = new JToolBar("编辑");
		tb.setRollover(true);
		HashMap actions = getActions();
		String[] toolNames = { "undo", "redo", "cut", "copy", "paste",
				"delete", "selectAll","inout" };
		ToolAction action;
		for (int i = 0; i < toolNames.length; i++) {
			action = (ToolAction) actions.get(toolNames[i]);
			tb.add(action);
		}
		tb.add(editor.formatPainter.toggleButton);
		action = (ToolAction) actions.get("search");
		tb.add(action);
		
		JButton btn = new JButton(Resource.getIcon("clear"));
		btn.setToolTipText("清除格式");	
		btn.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				clearFormat();
			}
			
		});
		tb.add(btn);
		return tb;
	}
	
	/**
	 * Takes the default attributes of newly constructed elements and applies them to the active
	 * target, each key prefixed with ":".
	 */
	private void clearFormat() {
		Element2 c = new Element2(null);
		HashMap obj = c.getAttMap();
		// Name, position, size and table-cell placement are removed from the defaults, so clearing
		// the format never moves, resizes or renames shapes.
		obj.remove("name");
		obj.remove("left");
		obj.remove("top");
		obj.remove("width");
		obj.remove("height");
		obj.remove("row");
		obj.remove("col");
		obj.remove("rowSpan");
		obj.remove("colSpan");
		Iterator it = obj.keySet().iterator();
		
		ContainerItem target = editor.getActiveTarget();
		if (target instanceof XDocShape || target instanceof GShape || target instanceof DictionaryEditor 
				|| target instanceof ChartDocument || target instanceof BarcodeShape) {
			// For these shape kinds the color is set to an empty string.
			obj.put("color", "");
		}
		
		while(it.hasNext()) {
			String att = (String)it.next();
			target.setShapeProperty(":" + att, obj.get(att));
		}
		
		// Text-level defaults leave out name and TEXT, so the text itself is never overwritten.
		TextElement t = new TextElement(null);
		obj = t.getAttMap();
		obj.remove("name");
		obj.remove("TEXT");
		it = obj.keySet().iterator();
		while(it.hasNext()) {
			String att = (String)it.next();
			target.applyTextProperty(":" + att, obj.get(att));
		}
		
		// Paragraph defaults are applied to the selected range through a separate call.
		Paragraph2 p = new Paragraph2(null);
		obj = p.getAttMap();
		obj.remove("name");
		it = obj.keySet().iterator();
		while(it.hasNext()) {
			String att = (String)it.next();
			target.applyPropertyToRange(":" + att, obj.get(att));
		}
		editor.refreshView();
		editor.showTarget(target, true);		
		
	}
	
	
	/**
	 * Wraps the selected text in a new inline shape and does nothing without a range selection.
	 */
	public void insertTextBox() {
		ContainerItem target = editor.getActiveTarget();
		if (target.selection.hasRange()) {
			CanvasElement shape = target.copySelection(target.createDocument(),true,false);
			shape.toElement();
			shape.element.name = "";
			shape.element.sizeMode = "autosize";
			// The shape first autosizes to its natural width. If that exceeds the target's view
			// width, the width is clamped and the height grows so the text wraps. For example, a
			// view width of 500 and a natural width of 620 give a width of 500 with a taller box.
			shape.element.autoSize();
			if (shape.element.width > target.getViewWidth()) {
				shape.element.sizeMode = "autoheight";
				shape.element.width = target.getViewWidth();
				shape.element.autoSize();
				
			}
			// After sizing, the mode is switched to normal so the shape keeps the size it was just
			// given.
			shape.element.sizeMode = "normal";
			shape.refresh();
			
			// The caret point is taken before the selection is deleted, because the deletion
			// shifts the text after it.
			Point start = target.toPoint(target.selection.start);
			target.deleteSelection();
			target.caret = target.locateCaretAt(start);
			target.insertShapeInline(shape);
			shape.requestFocus();
			// The bottom bar is loaded from the new shape so it shows the shape's properties.
			editor.bottomBar.loadFrom(shape);
		}
		
	}
	
	/**
	 * Only an embedded CanvasElement is affected. It is selected in its parent, removed at the
	 * parent's caret point, and pasted back into the parent at that same point.
	 */
	public void extractFromGroup() {
		ContainerItem target = editor.getActiveTarget();
		if (target instanceof CanvasElement && ((CanvasElement)target).isEmbedded()) {
			ContainerItem parent = (ContainerItem)target.getParent();
			parent.selectEmbeddedShape(target);
			Point start = parent.getCaretPoint();
			parent.deleteSelection();
			parent.caret = parent.locateCaretAt(start);
			parent.pasteShape((CanvasElement)target, start);
			
		}
	}
	

}
