/*
 * Holds translation tables keyed by language name, each mapping a source string to its
 * translation, and keeps a shared instance that is loaded when the class initialises. The instance
 * is read from the "doc.language" configuration, falling back to docLanguage.xml. In that XML the
 * root holds language elements whose child elements carry from and to attributes, and writeXml
 * emits the same layout so save can write the shared instance back. translate returns null when
 * either the language or the string is absent.
 */
package com.obdatix.doc;

import com.talvezo.util.ErrorLog;
import com.talvezo.util.HgConfig;
import com.talvezo.util.HgException;
import com.talvezo.util.UrlStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class LanguageLibrary {
    /**
     * Values are HashMaps from source text to translated text; clone and writeXml cast them that
     * way.
     */
    public HashMap languages;

    /**
     * Set by load, which the static block runs at class initialisation; if loading throws an
     * exception it becomes an empty library.
     */
    public static LanguageLibrary instance;

    static {
        load();
    }

    public LanguageLibrary(Element e) {
        List children = e.selectNodes("language");
        languages = new HashMap();
        for (int i = 0; i < children.size(); i++) {
            Element c = (Element) children.get(i);
            HashMap table = new HashMap();
            languages.put(c.attributeValue("name"), table);
            // Every child element is read, whatever its tag; a repeated from key or language name
            // overwrites the earlier entry.
            List strings = c.elements();
            for (int j = 0; j < strings.size(); j++) {
                Element s = (Element) strings.get(j);
                table.put(s.attributeValue("from"), s
                        .attributeValue("to"));
            }
        }
    }

    public LanguageLibrary(HashMap languages) {
        this.languages = languages;
    }

    public LanguageLibrary() {
        this(new HashMap());
    }

    /**
     * Copies the outer map and each table, so adding entries to the copy leaves this library's
     * tables untouched.
     */
    public Object clone() {
        HashMap cloned = new HashMap();
        for (Iterator it = languages.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            HashMap language = (HashMap) languages.get(key);
            cloned.put(key, language.clone());
        }
        return new LanguageLibrary(cloned);
    }

    public String translate(String language, String str) {
        String rt = null;
        Map table = (Map) languages.get(language);
        if (table != null)
            rt = (String) table.get(str);
        return rt;
    }

    public static void load() {
        try {
            SAXReader reader = new SAXReader();
            // External general and parameter entities are turned off before the configuration file
            // is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document d = reader.read(HgConfig.getConfIn("doc.language",
                    "docLanguage.xml"));
            instance = new LanguageLibrary(d.getRootElement());
        } catch (Exception e) {
            instance = new LanguageLibrary();
            ErrorLog.log(new StringBuffer("初始化公共语言库错误:").append(
                    e.getMessage()).toString());
        }
    }

    public void writeXml(Element de) {
        for (Iterator it = languages.keySet().iterator(); it.hasNext(); ) {
            String language = (String) it.next();
            HashMap table = (HashMap) languages.get(language);
            Element le = de.addElement("language");
            le.addAttribute("name", language);
            for (Iterator it1 = table.keySet().iterator(); it1.hasNext(); ) {
                String key = (String) it1.next();
                Element e = le.addElement("string");
                e.addAttribute("from", key);
                e.addAttribute("to", (String) table.get(key));
            }
        }
    }

    /**
     * Writes the shared instance, so load must have run first; on a failure the writer is closed
     * if it was opened and the cause is wrapped in an HgException.
     */
    public static void save() throws HgException {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("DocLanguage");
        instance.writeXml(root);
        XMLWriter writer = null;
        try {
            writer = new XMLWriter(new UrlStream(HgConfig.getConf("doc.language",
                    "docLanguage.xml")).openOutput(), OutputFormat.createPrettyPrint());
            writer.write(doc);
            writer.flush();
            writer.close();
        } catch (Exception ex) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
            throw new HgException("保存公共语言库错误", ex);
        }
    }
}
