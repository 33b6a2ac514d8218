/*
 * Writes an XDoc out in jpd format through JpdGraphics. It sets the page size and viewer options
 * first, then the metadata, thumbnail, background and XML source, then adds one JpdPage per page
 * with that page's links, tool tips and inputs, and ends with the heading outline. A single
 * PrintState draws every page and is attached to doc.print only while the pages are printed.
 */
package com.obdatix.doc;

import com.hg.jpd.Jpd;
import com.hg.jpd.JpdGraphics;
import com.hg.jpd.JpdPage;
import com.hg.swing.BaseShape;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.Map;

/**
 * 功能说明：输出jpd格式的文档。</br>
 */
public class DocExporter2 {
	
	/**
	 * Default for the _embedfont option when the caller's map does not give one; since it is
	 * static, it applies to every export in the process.
	 */
	public static boolean embedFont = false;

	/**
	 * Writes the document as jpd: metadata, XML source, then each page with its links, tool tips and
	 * areas, then headings.
	 */
	public static void export(XDoc doc, OutputStream out, Map option) throws HgException {
		try{
			PrintState p = new PrintState(doc);
			PageSetup ps = doc.getPaper();
			JpdGraphics jg = new JpdGraphics(out);
			Jpd jpd = jg.addJpd(ps.getScaledWidth(), ps.getScaledHeight());
			// Unless _viewtype is given, the viewer type is 1 when the view meta equals slide and
			// 0 otherwise.
			jg.setViewerType(AttrUtil.getInt(option, "_viewtype", doc.getMeta("view").equals("slide") ? 1 : 0));
			jg.setWithViewer(AttrUtil.getBoolean(option, "_withviewer", true));
			jpd.setEmbedFont(AttrUtil.getBoolean(option, "_embedfont", embedFont));
			jpd.setTitle(doc.getMeta("title", ""));
			jpd.setAuthor(doc.getMeta("author", ""));
			jpd.setOrganization(doc.getMeta("organization", ""));
			jpd.setDescription(doc.getMeta("description", ""));
			jpd.setThumb(doc.getThumb());
			jpd.setBack(p.getBackground());
			XmlWriter.writeTo(doc, jpd.setSource());
			doc.print = p;
			// Heads are emptied before the page loop and read only after all pages are printed, so
			// the outline written below holds only entries added during this export.
			doc.heads.clear();
			for(int i=0; i<doc.pageCount; i++){
				JpdPage pg = (JpdPage)jpd.addPage();
				// Cleared for each page so the links, tool tips and inputs added below belong only to
				// this page.
				p.hrefs.clear();
				p.toolTips.clear();
				p.inputs.clear();
				p.print(pg, null, i);
				
				for(int j=0; j<p.hrefs.size(); j++){
					BaseShape bs = p.hrefs.get(j);
					pg.addLink(bs.text, bs.shape);
				}
				for(int j=0; j<p.toolTips.size(); j++){
					BaseShape bs = p.toolTips.get(j);
					pg.addToolTip(bs.text, bs.shape);	
				}
				for(int j=0; j<p.inputs.size(); j++){
					MappedShape ms = p.inputs.get(j);
					pg.addInput(ms.text, ms.shape.getBounds(), ms.label, ms.attributes);
				}			
				pg.dispose();
			}
			for(int i=0; i<doc.heads.size(); i++){
				Heading h = (Heading)doc.heads.get(i);
				jpd.addHeading(h.level, h.title, h.page, h.x, h.y);
			}
			doc.print = null;
			jg.close();
		}catch(Exception ex){
			// Any failure, including a write error on the output stream, is rethrown wrapped in
			// HgException.
			throw new HgException(ex);
		}
	}
}
