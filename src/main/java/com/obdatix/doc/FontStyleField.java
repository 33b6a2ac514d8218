/*
 * Popup editor for the comma-separated font style text. The first button press builds a popup of
 * style toggles plus an OK button, and later presses reuse it. Each press syncs the toggles from
 * the text and shows the popup just below the fontStyle field. OK calls applySelection, which
 * rebuilds the text from the selected toggles and hides the popup.
 */
package com.obdatix.doc;

import com.hg.swing.FieldButtonPanel;
import com.hg.swing.Resource;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

// 弹出式选项面板(文本属性)
final class FontStyleField extends FieldButtonPanel {
    private JPopupMenu popup;
    private JToggleButton toggles[];
    final PropertyPanel panel;

    protected void handleButton()
    {
        String optionValues[][];
        if(popup == null)
        {
            // 定义状态值(图标,提示文本,名称)
            optionValues = (new String[][] {
                {"bold", "\u7C97\u4F53", "bold"},
                {"italic", "\u659C\u4F53", "italic"},
                {"underline", "\u4E0B\u5212\u7EBF", "underline"},
                {"through", "\u5220\u9664\u7EBF", "throughline"},
                {"shadow", "\u9634\u5F71", "shadow"},
                {"outline", "\u63CF\u8FB9", "outline"},
                {"stress", "\u7740\u91CD\u53F7", "stress"},
                {"circle", "\u5E26\u5708\u5B57\u7B26", "circle"}
            });
            // Eight toggles and the OK button fill the nine cells of the 3x3 grid.
            JPanel tab = new JPanel(new GridLayout(3, 3));
            toggles = new JToggleButton[optionValues.length];
            for(int i = 0; i < optionValues.length; i++)
            {
                toggles[i] = new JToggleButton(Resource.getIcon(optionValues[i][0]));
                toggles[i].setToolTipText(optionValues[i][1]);
                // The component name holds the style token that is both matched against the text
                // and written back into it.
                toggles[i].setName(optionValues[i][2]);
                tab.add(toggles[i]);
            }

            JButton okBtn = new JButton(Resource.getIcon("ok"));
            okBtn.setToolTipText("\u786E\u5B9A");
            okBtn.addActionListener(new FontStyleOkListener(this));
            tab.add(okBtn);
            popup = new JPopupMenu();
            popup.add(tab);
        }
        String textStyle = textField.getText();
        // A toggle is selected when its token occurs anywhere in the text. For example,
        // bold,underline selects bold and underline and clears the rest.
        for(int i=0; i < toggles.length; i++)
            toggles[i].setSelected(textStyle.indexOf(toggles[i].getName()) >= 0);

        JComponent invoker = panel.getField("fontStyle").component;
        popup.show(invoker, 0, invoker.getHeight());
    }

    protected void applySelection()
    {
        StringBuffer sb = new StringBuffer();
        // Tokens are joined in toggle order rather than click order, so selecting italic and then
        // bold yields bold,italic. No selection yields an empty text.
        for(int i=0; i<toggles.length; i++)
        {
            if(toggles[i].isSelected())
            {
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(toggles[i].getName());
            }
        }

        textField.setText(sb.toString());
        popup.setVisible(false);
        fireChange();
    }

    FontStyleField(PropertyPanel panel)
    {
        super();
        this.panel = panel;
    }
}
