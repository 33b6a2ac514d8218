/*
 * Copies summary properties from a POI SummaryInformation into the document's metaMap under title,
 * author, description, createDate and keywords, and does nothing for a null summary.
 */
package com.obdatix.doc;

import org.apache.poi.hpsf.SummaryInformation;

import com.talvezo.util.DateFormats;

public class DocMetadataReader {

	public static void applyMetadata(XDoc doc,
			SummaryInformation summaryInfo) {
		if(summaryInfo != null) {
			// A non-empty subject takes precedence over the title. The remaining fields are copied
			// whenever they are non-null, even if empty.
			if(summaryInfo.getSubject() != null && summaryInfo.getSubject().length() > 0)
				doc.metaMap.put("title", summaryInfo.getSubject());
			else if(summaryInfo.getTitle() != null && summaryInfo.getTitle().length() > 0)
				doc.metaMap.put("title", summaryInfo.getTitle());
			if(summaryInfo.getAuthor() != null)
				doc.metaMap.put("author", summaryInfo.getAuthor());
			if(summaryInfo.getComments() != null)
				doc.metaMap.put("description", summaryInfo.getComments());
			if(summaryInfo.getCreateDateTime() != null)
				doc.metaMap.put("createDate", DateFormats.format(summaryInfo.getCreateDateTime()));
			if(summaryInfo.getKeywords() != null)
				doc.metaMap.put("keywords", summaryInfo.getKeywords());
			
		}
	}

}
