/*
 * A modal dialog for styled text stored as an element's line style, with the size field standing
 * for the line weight. checkInput builds the text, font, size and layout fields; loadSelection
 * splits the current style into them and shows the dialog; confirm joins them back and writes the
 * result. A grid keeps the value in the cell at selectionStart. Otherwise it goes to the selected
 * embedded or floating shapes or, if none is selected, to the active target.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.sql.SqlText;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Point;

public class TextStyleDialog extends BaseDialog
{
   private DocEditor docWindow;
   private EditableComboBox fontCombo;

   public TextStyleDialog(DocEditor window)
   {
      docWindow = window;
      checkInput();
      setModal(true);
      setTitle("文字线形");
   }

   public void checkInput()
   {
      fontCombo = new EditableComboBox();
      fontCombo.setEditable(true);
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      String[] fonts = env.getAvailableFontFamilyNames();
      // An empty first entry allows no font, in which case confirm writes no parentheses.
      fontCombo.addItem("");

      for (int i = 0; i < fonts.length; i++)
      {
         fontCombo.addItem(fonts[i]);
      }

      fontCombo.setSelectedItem("");

      EditableComboBox sizeCombo = new EditableComboBox();
      // Sizes outside this list can be typed, since the combo is editable and confirm parses
      // whatever is entered.
      sizeCombo.setEditable(true);
      sizeCombo.addItem("4");
      sizeCombo.addItem("6");
      sizeCombo.addItem("8");
      sizeCombo.addItem("9");
      sizeCombo.addItem("10");
      sizeCombo.addItem("11");
      sizeCombo.addItem("12");
      sizeCombo.addItem("14");
      sizeCombo.addItem("16");
      sizeCombo.addItem("18");
      sizeCombo.addItem("20");
      sizeCombo.addItem("22");
      sizeCombo.addItem("24");
      sizeCombo.addItem("26");
      sizeCombo.addItem("28");
      sizeCombo.addItem("36");
      sizeCombo.addItem("48");
      sizeCombo.addItem("72");
      sizeCombo.setSelectedItem("10");

      InputField textField = new InputField("XDOC");
      textField.addKeyListener(CompletionKeyListener.forDoc(docWindow));
      items.add(new FormField("text", "文字", textField));
      items.add(new FormField("font", "字体", fontCombo));
      items.add(new FormField("size", "大小", sizeCombo));

      EditableComboBox layoutCombo = new EditableComboBox();
      // Item values are the marks themselves; confirm writes the chosen one as the first character
      // of the style.
      layoutCombo.addItem(new ComboItem("@", "重复"));
      layoutCombo.addItem(new ComboItem("#", "不重复"));
      layoutCombo.addItem(new ComboItem("$", "拉伸"));
      items.add(new FormField("layout", "布局", layoutCombo));
      getContentPane().add(createTablePanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      setSize(280, 180);
      centerOnScreen();
   }

   /**
    * Styled text (the line style of the element, or of the selected grid cell; its size is the line
    * weight) is a layout mark (@, # or $), an optional "(font)", then the text. For example
    * "#(Arial)ABC" gives layout "#", font "Arial" and text "ABC". Text shorter than two
    * characters, or text without a mark, leaves the form unchanged.
    */
   public void loadSelection()
   {
      // The active target must be a CanvasElement, or this cast fails.
      CanvasElement target = (CanvasElement) docWindow.getActiveTarget();
      String text = target.getDashStyle();
      double weight = target.getLineWeight();

      // For a grid, the line style comes from the cell at the selection start, indexed [row][column].
      if (target instanceof TableEditor2)
      {
         Point cell = ((TableEditor2) target).selectionStart;
         text = ((TableEditor2) target).cells[cell.y][cell.x].dashStyle;
         weight = ((TableEditor2) target).cells[cell.y][cell.x].lineWidth;
      }

      if (text.length() > 1)
      {
         char mark = text.charAt(0);

         if (mark == '@' || mark == '#' || mark == '$')
         {
            setValue("layout", String.valueOf(mark));
            text = text.substring(1);
            String font = "";

            // A font needs a closing parenthesis after the opening one; from "#(Arial" the whole
            // "(Arial" stays as text.
            if (text.startsWith("(") && text.indexOf(")") > 0)
            {
               font = text.substring(1, text.indexOf(")"));
               text = text.substring(text.indexOf(")") + 1);
            }

            setValue("font", font);
            setValue("text", text);
            // The weight is cast to int, so 2.5 shows as 2.
            setValue("size", String.valueOf((int) weight));
         }
      }

      setVisible(true);
   }

   public String escapeField(String field)
   {
      return SqlText.quote(getValue(field));
   }

   public void confirm()
   {
      StringBuffer styled = new StringBuffer();
      styled.append(getValue("layout"));

      if (getValue("font").length() > 0)
      {
         styled.append("(").append(getValue("font")).append(")");
      }

      // 10 is given as parseInt's second argument, matching the size combo's starting value.
      int size = NumberParser.parseInt(getValue("size"), 10);
      // Example: layout #, font Arial, size 12 and text ABC give the style "#(Arial)ABC" with
      // weight 12.
      styled.append(getValue("text"));

      CanvasElement target = (CanvasElement) docWindow.getActiveTarget();

      if (!(target instanceof TableEditor2))
      {
         boolean subSelected = false;

         // Every selected embedded and floating shape is styled; the target itself changes only
         // when none of them is selected.
         for (int i = 0; i < target.embeddedShapes.size(); i++)
         {
            CanvasElement shape = (CanvasElement) target.embeddedShapes.get(i);

            if (shape.selected)
            {
               subSelected = true;
               shape.setDashStyle(styled.toString());
               shape.setLineWeight(size);
               shape.repaint();
            }
         }

         for (int i = 0; i < target.floatingShapes.size(); i++)
         {
            CanvasElement shape = (CanvasElement) target.floatingShapes.get(i);

            if (shape.selected)
            {
               subSelected = true;
               shape.setDashStyle(styled.toString());
               shape.setLineWeight(size);
               shape.repaint();
            }
         }

         if (!subSelected)
         {
            target.setDashStyle(styled.toString());
            target.setLineWeight(size);
            target.repaint();
         }
      }
      else
      {
         // This is the cell loadSelection reads, so a grid cell's style goes back where it was
         // loaded from.
         Point cell = ((TableEditor2) target).selectionStart;
         ((TableEditor2) target).cells[cell.y][cell.x].dashStyle = styled.toString();
         ((TableEditor2) target).cells[cell.y][cell.x].lineWidth = size;
         target.repaint();
      }

      docWindow.refreshView();
      super.confirm();
   }
}
