/*
 * Adds two toolbar actions to an image list panel that set or clear the fillImg shape property of
 * the editor's active target, then redisplay that target and refresh the view.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;
import com.hg.swing.ToolAction;

import java.awt.event.ActionEvent;

/**
 * 图片列表面板，可将选中的图片设为当前对象的填充图或清除填充图
 */
public class FillImageMenu extends DocEditPanel {
	public FillImageMenu(DocEditor w, String pi) {
		super(w, pi);
	}

	protected void initUi() {
		super.initUi();
		toolBar.add(new ToolAction("设为填充图", Resource.getIcon("img"), this) {
			public void actionPerformed(ActionEvent e) {
				fillImage();
			}
		});
		toolBar.add(new ToolAction("清除填充图", Resource.getIcon("clear"), this) {
			public void actionPerformed(ActionEvent e) {
				owner.getActiveTarget().setShapeProperty("fillImg", "");
				owner.showTarget(owner.getActiveTarget(), true);
				owner.refreshView();
			}
		});
	}

	public void fillImage() {
		// A negative index leaves the target unchanged; otherwise the item's XML becomes the
		// property value.
		int ai = getSelectedIndex(true);
		if (ai >= 0) {
			owner.getActiveTarget().setShapeProperty("fillImg", itemToXml(ai));
			owner.showTarget(owner.getActiveTarget(), true);
			owner.refreshView();
		}
	}
}
