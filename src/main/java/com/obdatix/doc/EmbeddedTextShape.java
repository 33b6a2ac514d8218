/*
 * Expands text in a named language into a shape's child content. evaluate parses it once against a
 * SqlSession: with HtmlReader for HTML, with SyntaxHelper.createLines for languages that have a
 * MIME type, and otherwise as XML wrapped in a body element. It then clears the text and finishes
 * layout. While text is still set, paintShape repeats that parsing on a temporary Element2;
 * afterwards the stored children paint normally.
 */
package com.obdatix.doc;

import com.hg.sql.SqlSession;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.awt.Graphics2D;
import java.io.StringReader;
import java.util.HashMap;

import org.dom4j.DocumentHelper;

public class EmbeddedTextShape extends Element2
{
   public String text;
   public String language;
   public String tarType;

   /*
    * 返回一个复制对象
    */
   protected DocNode createCopy(XDoc docNew)
   {
      return new EmbeddedTextShape(docNew, getAttMap());
   }

   public EmbeddedTextShape(XDoc doc, HashMap map)
   {
      super(doc, map);
   }

   /*
    * 设置缺省属性
    */
   protected void initIdentity()
   {
      super.initIdentity();
      bodyText = "ml";
      tarType = "rect";
      text = "";
      language = "xdoc";
      this.cache = null;
   }

   public EmbeddedTextShape(XDoc doc)
   {
      super(doc);
   }

   /*
    * 设置属性
    */
   public void setAttMap(HashMap map)
   {
      super.setAttMap(map);
      // The current field value is passed as the fallback, so a missing key keeps the field's
      // current value.
      text = AttrUtil.getString(map, "text", text);
      language = AttrUtil.getString(map, "language", language);
      tarType = AttrUtil.getString(map, "tarType", tarType);
   }

   /*
    * 获取属性
    */
   public HashMap getAttMap()
   {
      HashMap map = super.getAttMap();
      map.put("text", text);
      map.put("language", language);
      map.put("tarType", tarType);
      // templateAttrs is merged last, so its entries override text, language, tarType or any other
      // key of the same name.
      map.putAll(templateAttrs);
      return map;
   }

   /*
    * 返回一个复制对象
    */
   public Object clone()
   {
      return new EmbeddedTextShape(doc, getAttMap());
   }

   /*
    * 按数据求值并将文字展开为内容
    */
   public DocNode evaluate(SqlSession bk) throws HgException
   {
      EmbeddedTextShape res = (EmbeddedTextShape) super.evaluate(bk);

      // An empty text means there is nothing to expand, as after an earlier evaluation, so res is
      // returned without further change.
      if (res.text.length() > 0)
      {
         if (Element2.needsRebuild(res))
         {
            res.children.clear();
         }

         if (res.language.equalsIgnoreCase("html"))
         {
            // On a parse error, the error document's content fills the box.
            try
            {
               String xdataUrl = this.doc.xdataUrl;

               // A URL holding {% is first rendered against the session, then given to HtmlReader.
               if (xdataUrl.indexOf("{%") >= 0)
               {
                  xdataUrl = DocEngine.renderText(bk, xdataUrl);
               }

               XDoc xdoc = HtmlReader.read(new StringReader(res.text), xdataUrl);
               res.children.addAll(xdoc.paraList);
               res.children.addAll(xdoc.shapeList);
               res.setDoc(res.doc);
            }
            catch (Exception ex)
            {
               XDoc errDoc = DocLoader.errorDocument(ex);
               res.children.addAll(errDoc.paraList);
               res.children.addAll(errDoc.shapeList);
               res.setDoc(res.doc);
            }
         }
         else if (SyntaxHelper.toMimeType(res.language) != null)
         {
            res.children.addAll(SyntaxHelper.createLines(res.doc, res.text,
                  SyntaxHelper.toMimeType(res.language)));
         }
         else
         {
            try
            {
               // Example: text <p>x</p> is parsed as <body><p>x</p></body>, and the converted
               // children of body are added.
               res.children.addAll(XmlWriter.fromElement(res.doc,
                     DocumentHelper.parseText("<body>" + res.text + "</body>").getRootElement()).children);
               // Resolved again so fields inside the parsed markup are evaluated too; the text is
               // cleared first, or that evaluation would parse it again without end.
               res.text = "";
               res = (EmbeddedTextShape) res.evaluate(bk);
            }
            catch (HgException ex)
            {
               // HgException reaches the caller; other failures, such as malformed markup, become
               // error content inside the box.
               throw ex;
            }
            catch (Exception ex)
            {
               XDoc errDoc = DocLoader.errorDocument(ex);
               res.children.addAll(errDoc.paraList);
               res.children.addAll(errDoc.shapeList);
               res.setDoc(res.doc);
            }
         }

         // With text cleared, paintShape takes the super.paintShape path and a later evaluate
         // skips expansion.
         res.text = "";
         DocLoader.finishLayout(res);
      }

      return res;
   }

   /*
    * 画中嵌文字对象
    */
   protected void paintShape(Graphics2D g)
   {
      if (this.text.length() > 0)
      {
         // Parsed content goes onto a temporary element with this shape's attributes, so painting
         // never changes this shape's own children list.
         Element2 base = new Element2(doc, this.getAttMap());

         // Children are kept unless they are just one paragraph holding one empty TextElement, so
         // that placeholder is not drawn with the parsed text.
         if (!(this.children.size() == 1 && this.children.get(0) instanceof Paragraph2
               && ((Paragraph2) this.children.get(0)).children.size() == 1
               && ((Paragraph2) this.children.get(0)).children.get(0) instanceof TextElement
               && ((TextElement) ((Paragraph2) this.children.get(0)).children.get(0)).text.length() == 0))
         {
            base.children.addAll(this.children);
         }

         if (this.language.equalsIgnoreCase("html"))
         {
            try
            {
               // No data URL is passed here, and a parse failure only leaves the HTML content out.
               XDoc xdoc = HtmlReader.read(new StringReader(this.text));
               base.children.addAll(xdoc.paraList);
               base.children.addAll(xdoc.shapeList);
            }
            catch (Exception ex)
            {
            }
         }
         else if (SyntaxHelper.toMimeType(this.language) != null)
         {
            base.children.addAll(SyntaxHelper.createLines(this.doc, this.text,
                  SyntaxHelper.toMimeType(this.language)));
         }
         else
         {
            try
            {
               base.children.addAll(XmlWriter.fromElement(this.doc, DocumentHelper
                  .parseText("<body>" + this.text + "</body>").getRootElement()).children);
            }
            catch (Exception ex)
            {
            }
         }

         base.paintShape(g);
      }
      else
      {
         super.paintShape(g);
      }
   }
}
