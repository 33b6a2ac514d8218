/*
 * Turns comma-separated text into a document holding one table grid: parse builds an XDoc whose
 * single paragraph holds a QueryItem, runs the input through a three-state quote parser, and hands
 * each finished field to addCell, which adds a TableCell2 and raises maxRow and maxCol; those
 * maxima then size the grid.
 */
package com.obdatix.doc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class CsvImporter
{
   private int maxRow = 0;
   private int maxCol = 0;

   public XDoc parse(Reader reader) throws IOException
   {
      XDoc doc = new XDoc();
      maxRow = 0;
      maxCol = 0;
      QueryItem root = new QueryItem(doc);
      doc.metaMap.put("view", "table");
      Paragraph2 p = new Paragraph2(doc);
      p.children.add(root);
      doc.paraList.add(p);
      BufferedReader in = new BufferedReader(reader);
      // 0: 普通字段, 1: 引号内, 2: 引号内遇到引号
      int state = 0;
      char[] buff = new char[4096];
      int count = 0;
      int row = 0;
      int col = 0;
      StringBuffer cell = new StringBuffer();
      boolean isQuot = false;

      // State, row, column and the pending cell outlive each buffer, so quotes and fields may span
      // separate reads.
      while ((count = in.read(buff)) >= 0)
      {
         for (int i = 0; i < count; i++)
         {
            if (state == 0)
            {
               // A quote, even in the middle of a field, opens quoted mode and marks the field for
               // trimming; the quote itself is dropped.
               if (buff[i] == '"')
               {
                  isQuot = true;
                  state = 1;
               }
               else if (buff[i] == ',')
               {
                  addCell(root, cell.toString(), isQuot, row, col);
                  cell.setLength(0);
                  isQuot = false;
                  col++;
               }
               else if (buff[i] == '\n')
               {
                  addCell(root, cell.toString(), isQuot, row, col);
                  cell.setLength(0);
                  isQuot = false;
                  row++;
                  col = 0;
               }
               else if (buff[i] != '\r')
               {
                  cell.append(buff[i]);
               }
            }
            else if (state == 1)
            {
               if (buff[i] == '"')
               {
                  state = 2;
               }
               else if (buff[i] != '\r')
               {
                  cell.append(buff[i]);
               }
            }
            else if (state == 2)
            {
               // A doubled quote inside quotes gives one literal quote, so "a""b" reads as a"b.
               if (buff[i] == '"')
               {
                  cell.append(buff[i]);
                  state = 1;
               }
               else
               {
                  state = 0;
                  // Any other character closes the quotes; stepping i back rereads it in state 0,
                  // so a comma or newline right after the closing quote still ends the field.
                  i--;
               }
            }
         }
      }

      // Only a non-empty pending field is added, so a trailing empty field is dropped and nothing
      // follows a final newline.
      if (cell.length() > 0)
      {
         addCell(root, cell.toString(), isQuot, row, col);
      }

      // Example: two rows of three fields give maxRow 1 and maxCol 2, so 288 by 48; empty input
      // still yields one 96 by 24 cell.
      root.width = (maxCol + 1) * 96;
      root.height = (maxRow + 1) * 24;
      root.columnWidths = QueryItem.join(maxCol + 1, 96);
      root.rowHeights = QueryItem.join(maxRow + 1, 24);
      return doc;
   }

   /**
    * maxRow and maxCol are reset at the start of each parse, so each parse starts from zero.
    */
   private void addCell(QueryItem root, String value, boolean isQuot, int row, int col)
   {
      if (isQuot)
      {
         value = value.trim();
      }

      TableCell2 cell = new TableCell2(root.doc);
      cell.row = row;
      cell.col = col;

      if (row > maxRow)
      {
         maxRow = row;
      }

      if (col > maxCol)
      {
         maxCol = col;
      }

      root.children.add(cell);
      Element2.setText(cell, value);
   }
}
