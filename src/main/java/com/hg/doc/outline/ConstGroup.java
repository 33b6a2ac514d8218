/*
 * Outline group of predefined constants read from XML. children() uses the document set by
 * loadConfig if one was loaded. Otherwise it parses the docConst.xml resource on each expansion.
 * Each child element of the root becomes one constant entry.
 */
package com.hg.doc.outline;

import com.obdatix.doc.DocLoader;
import com.talvezo.util.HgException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ConstGroup extends BaseItem
{
    public static Document doc;

    public ConstGroup()
    {
        label = "预定义";
    }

    public ArrayList children() throws HgException
    {
        ArrayList list = new ArrayList();
        try
        {
            Element root;
            // Without loadConfig the resource is read again on every call, because the parsed
            // result is never stored in doc.
            if (doc == null)
            {
                SAXReader reader = new SAXReader();
                try (InputStream in = DocLoader.openResource("docConst.xml"))
                {
                    root = reader.read(in).getRootElement();
                }
            }
            else
            {
                root = doc.getRootElement();
            }
            Iterator it = root.elementIterator();
            while (it.hasNext())
            {
                Element el = (Element) it.next();
                String label = el.attributeValue("name");
                // The name attribute becomes the label and value the insertion value; the last
                // argument is true when the element has no child elements.
                list.add(new OutlineNode(new ConstItem(el, label, el.attributeValue("value"), !el.elementIterator().hasNext())));
            }
        }
        catch (Exception ex)
        {
        }
        // A read or parse failure lands in the empty catch, so the list holds whatever entries
        // were added before it, possibly none.
        return list;
    }

    public static void loadConfig(InputStream in) throws Exception
    {
        SAXReader reader = new SAXReader();
        doc = reader.read(in);
    }
}
