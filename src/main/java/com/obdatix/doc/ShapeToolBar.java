/*
 * A value field holding a shape path string, with ValueField's button replaced by a vertical
 * toolbar. Its buttons choose a path through the editor, edit it in a dialog, and mirror it
 * horizontally or vertically. Each writes its result through applyPath, which stores the value and
 * notifies listeners. mirrorPath rebuilds the path text segment by segment.
 */
package com.obdatix.doc;

import com.hg.swing.Resource;
import com.hg.swing.ValueField;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.PathIterator;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 *  图形工具栏
 */
public class ShapeToolBar extends ValueField {
    private DocEditor editor;

    public ShapeToolBar(DocEditor editor) {
        this("");
        this.editor = editor;
    }

    public ShapeToolBar(String value) {
        super(value);
        JToolBar toolBar = new JToolBar(JToolBar.VERTICAL);
        toolBar.setRollover(true);
        toolBar.setFloatable(false);
        JButton bOpenPath = new JButton(Resource.getIcon("path"));
        bOpenPath.setToolTipText("选择图形");
        bOpenPath.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // editor is read at click time and is set only by the DocEditor constructor, after
                // this body runs; a null result keeps the current value.
                String path=editor.getNameFor(0);
                if (path!=null){
                    applyPath(path);
                }                
            }
        });
        toolBar.add(bOpenPath);

        JButton edit = new JButton("", Resource.getIcon("edit"));
        edit.setToolTipText("编辑");
        edit.addActionListener(new EditPathAction(this,this));
        toolBar.add(edit);
        toolBar.add(edit);

        JButton flipHorizontal = new JButton("", Resource.getIcon("right"));
        flipHorizontal.setToolTipText("水平翻转");
        flipHorizontal.addActionListener(new FlipHorizontalAction(this,this));
        toolBar.add(flipHorizontal);

        JButton flipVertical = new JButton("", Resource.getIcon("down"));
        flipVertical.setToolTipText("垂直翻转");
        flipVertical.addActionListener(new FlipVerticalAction(this,this));
        toolBar.add(flipVertical);

        // The toolbar takes the place of ValueField's own button on the east side.
        remove(button);
        add(toolBar, BorderLayout.EAST);
    }

    protected void applyPath(String path) {
        setValue(path);
        fireChange();
    }

    public static String mirrorPath(String path, boolean horizontal) {
        Shape shape = ImageUtil.parseShape(path);
        StringBuffer strBuf = new StringBuffer();
        PathIterator pathIter = shape.getPathIterator(null);
        while (!pathIter.isDone()) {
            if (strBuf.length() > 0) {
                strBuf.append(" ");
            }
            double[] values = new double[6];
            int segType = pathIter.currentSegment(values);
            for (int i = 0; i < values.length; i++) {
                // Even slots hold x and odd slots y, so a point (3, 4) becomes (-3.0, 4.0) when
                // horizontal; mirroring is across the axis, not the shape's centre.
                if ((i % 2 == 0 && horizontal || i % 2 == 1 && !horizontal)) {
                    values[i] = -values[i];
                }
            }
            // Each segment is written back with only as many coordinates as its type uses.
            switch (segType) {
                case PathIterator.SEG_MOVETO:
                    strBuf.append("M " + values[0] + " " + values[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    strBuf.append("L " + values[0] + " " + values[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    strBuf.append("Q " + values[0] + " " + values[1] +
                                  " " + values[2] + " " + values[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    strBuf.append("C " + values[0] + " " + values[1] +
                                  " " + values[2] + " " + values[3] + " " +
                                  values[4] + " " + values[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    strBuf.append("Z");
                    break;
            }
            pathIter.next();
        }
        return strBuf.toString();
    }


}
