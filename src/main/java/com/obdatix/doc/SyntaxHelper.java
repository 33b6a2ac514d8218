/*
 * Maps syntax names to MIME types and turns source text into paragraph lines. When the
 * rsyntaxtextarea library is present it uses the highlighter; otherwise it produces plain,
 * unstyled lines. The language table drives both the lookup in toMimeType and the names that
 * getSyntaxNames offers.
 */
package com.obdatix.doc;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import com.hg.swing.AddressTextArea;
import com.talvezo.util.ConfigUtil;

public class SyntaxHelper {
	/**
	 * Each row holds a name and, optionally, a short alias; the first column becomes the MIME
	 * subtype.
	 */
	public static final String[][] languageTable = {
			{"actionscript", "as"},
			{"asm"},
			{"bbcode", "bbc"},
			{"c"},
			{"clojure", "clj"},
			{"cpp"},
			{"cs"},
			{"css"},
			{"delphi", "pas"},
			{"dtd"},
			{"fortran", "for"},
			{"groovy", "grv"},
			{"java"},
			{"javascript", "js"},
			{"jsp"},
			{"latex"},
			{"lisp"},
			{"lua"},
			{"makefile"},
			{"mxml"},
			{"perl"},
			{"php"},
			{"properties"},
			{"python", "py"},
			{"ruby", "rb"},
			{"sas"},
			{"scala"},
			{"sql"},
			{"tcl"},
			{"unix", "sh"},
			{"bat"},
			{"xml"}};

	
	/**
	 * Matches either column, ignoring case: "py" and "Python" both yield text/python. Returns null
	 * when the library is absent or the name is unknown.
	 */
	public static String toMimeType(String syntaxStyle) {
		String str = syntaxStyle.toLowerCase();
		if(ConfigUtil.hasLibrary("rsyntaxtextarea")) {
			
			for(int n=0; n<languageTable.length; n++) {
				if(str.equals(languageTable[n][0]) || (languageTable[n].length > 1 && str.equals(languageTable[n][1])))
					return new StringBuffer("text/").append(languageTable[n][0]).toString();
			}
			return null;
		}
		return null;
	}
	
	/**
	 * If highlighting throws, the same text is rebuilt as plain lines.
	 */
	public static ArrayList createLines(XDoc doc, String text, String syntax, String fontName, int fontSize) {
		if(ConfigUtil.hasLibrary("rsyntaxtextarea")) {
			try {
				return SyntaxHighlighter.highlight(doc, text, syntax, fontName, fontSize);
			}
			catch(Exception ex) {
				return createPlainLines(doc, text, fontName, fontSize);
			}
		}
		else {
			return createPlainLines(doc, text, fontName, fontSize);
		}
	}
	
	/**
	 * Makes one paragraph per line split on \n, each with outlineType 4 and a single run in the
	 * given font. Split drops trailing empty lines, and a \r from CRLF text stays in the run.
	 */
	private static ArrayList createPlainLines(XDoc doc, String text, String style, int size) {
		ArrayList list = new ArrayList();
		String[] lines = text.split("\n");
		Font font = new Font(style, 0, size);
		for(int n=0; n<lines.length; n++) {
			Paragraph2 para = new Paragraph2(doc);
			para.outlineType = 4;
			list.add(para);
			TextElement item = para.textRun();
			item.font = font;
			item.text = lines[n];
		}
		return list;
	}
	
	/**
	 * Uses an empty font name and the default text size.
	 */
	public static ArrayList createLines(XDoc doc, String text, String syntax) {
		return createLines(doc, text, syntax, "", TextElement.defaultFontSize);
	}
	
	/**
	 * Returns the alias where a row has one, else the name, for example "py" for python;
	 * toMimeType accepts either form back.
	 */
	public static String[] getSyntaxNames() {
		if(ConfigUtil.hasLibrary("rsyntaxtextarea")) {
			String[] names = new String[languageTable.length];
			for(int n=0; n<languageTable.length; n++)
				names[n] = languageTable[n].length > 1 ? languageTable[n][1] : languageTable[n][0];
			return names;
		}
		
		return null;
	}
	
	
	/**
	 * Without the library the syntax argument is ignored and a plain AddressTextArea is used.
	 */
	public static JScrollPane createScrollPane(String syntax) {
		if(ConfigUtil.hasLibrary("rsyntaxtextarea")) {
			return SyntaxHighlighter.createScrollEditor(syntax);
		}
		return new JScrollPane(new AddressTextArea());
	}
}
