/*
 * Journaled record of where and when an image was downloaded. It holds both values as strings and
 * shows them as read-only GUI fields named Download URL and Download date.
 */
package com.talmetra.ceattribute;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;

@CEContainer
public class ImageDownloadMetadata {

	@CEMember
	@AdaptableField(name = "Download URL", flags = { Flags.Flag.GUI_READONLY })
	private String downloadUrl;

	@CEMember
	@AdaptableField(name = "Download date", flags = { Flags.Flag.GUI_READONLY })
	private String downloadDate;

	public ImageDownloadMetadata(String downloadUrl, String downloadDate) {
		this.downloadUrl = downloadUrl;
		this.downloadDate = downloadDate;
	}

	/**
	 * Assigns nothing from the journal here.
	 */
	public ImageDownloadMetadata(CEJournal journal) {
	}
}
