/*
 * A non-modal find and replace dialog over the editor's active target. Enter in the find field and
 * the find button both run findNext, which searches on from the caret and, on failure away from
 * the start, retries once with find before reporting no match. replaceNext swaps the selection for
 * the replacement and then calls findNext. Replace all chains those calls while the replacing flag
 * holds back the messages and the retry.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class FindReplaceDialog extends BaseDialog implements ActionListener
{
   private DocEditor docWindow;
   private InputField findField;
   /**
    * True only during replace all, so findNext there stops at the last match without retrying.
    */
   private boolean replacing = false;

   public FindReplaceDialog(DocEditor docWindow)
   {
      this.docWindow = docWindow;
      checkInput();
      setModal(false);
      setTitle("查找替换");
   }

   public void checkInput()
   {
      findField = new InputField();
      findField.addActionListener(this);
      // These keys are what getValue and setValue use to read and fill the fields.
      items.add(new FormField("str", "查找", findField));
      items.add(new FormField("replace", "替换", new InputField()));
      items.add(new FormField("ignoreCase", "", new JCheckBox("忽略大小写", false)));
      getContentPane().add(createTablePanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      setSize(300, 140);
      centerOnScreen();
   }

   protected ArrayList createButtons()
   {
      ArrayList buttons = new ArrayList();
      JButton nextButton = new JButton("查找");
      nextButton.addActionListener(this);
      buttons.add(nextButton);

      JButton replaceButton = new JButton("替换");

      replaceButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               replaceNext();
            }
         });

      buttons.add(replaceButton);

      JButton clickButton = new JButton("全部替换");

      clickButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               replacing = true;

               String expr = getValue("str");

               if (expr.length() > 0)
               {
                  // The first match comes from find; each replaceNext then replaces the selection
                  // and looks for the next one.
                  boolean hasFound = docWindow.getActiveTarget().find(expr,
                        getValue("ignoreCase").equals("true"));
                  int count = 0;

                  if (hasFound)
                  {
                     while (replaceNext())
                     {
                        count++;
                     }

                     // The replaceNext call that returns false still made a replacement, so it is
                     // counted here: three matches give two true returns plus this one.
                     count++;
                  }

                  docWindow.showStatus(String.valueOf(count) + "个被替换");
               }

               replacing = false;
            }
         });

      buttons.add(clickButton);
      buttons.add(createCancelButton());
      return buttons;
   }

   protected boolean findNext()
   {
      ContainerItem focus = docWindow.getActiveTarget();
      ContainerItem.TextPos pos1 = focus.caret;
      boolean ignoreCase = getValue("ignoreCase").equals("true");
      String expr = getValue("str");

      if (expr.length() > 0)
      {
         boolean hasFound = focus.findNext(expr, ignoreCase);

         if (!hasFound && !this.replacing)
         {
            // With the caret at the very start, a failure is reported at once; elsewhere find gets
            // one more try.
            if (pos1.row == 0 && pos1.element == 0 && pos1.offset == 0)
            {
               ErrorDialog.showMessage("未找到");
            }
            else
            {
               hasFound = focus.find(getValue("str"), ignoreCase);

               if (!hasFound)
               {
                  ErrorDialog.showMessage("未找到");
               }
            }
         }

         // Focus goes back to the find field so Enter searches again.
         findField.requestFocus();
         return hasFound;
      }
      else
      {
         return false;
      }
   }

   /**
    * Replaces the current selection, then selects the next match. An empty replacement only
    * deletes. The search goes on after the inserted text.
    */
   protected boolean replaceNext()
   {
      ContainerItem focus = docWindow.getActiveTarget();

      if (focus.hasSelection())
      {
         focus.deleteSelection();
         String expr = getValue("replace");

         if (expr.length() > 0)
         {
            focus.insertText(expr);
            focus.syncCursorView();
         }
         // The view is refreshed only when a selection was replaced.
         docWindow.refreshView();
      }

      return findNext();
   }

   public void loadSelectionText()
   {
      // The selection, turned into trimmed plain text, fills the find field before the dialog is
      // shown.
      setValue("str", DocTextWriter.toText(docWindow.getActiveTarget().copySelection(true, false).toElement())
         .trim());
      setVisible(true);
   }

   public void actionPerformed(ActionEvent event)
   {
      findNext();
   }
}
