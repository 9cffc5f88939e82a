/*
 * A File that also carries a VideoSearch.SoftType, starting as SF_TYPE_UNKNOWN; each constructor
 * passes its arguments straight to File.
 */
package com.drarenex.greenteaplayer;

import java.io.File;

public class SearchFile extends File {
	private static final long serialVersionUID = -6103484393172193527L;

	public VideoSearch.SoftType mSoftType = VideoSearch.SoftType.SF_TYPE_UNKNOWN;
	
	public SearchFile(File dir, String filename) {
		super(dir, filename);
	}
	
	public SearchFile(String path) {
		super(path);
	}
	
	public SearchFile(String dirPath, String filename) {
		super(dirPath, filename);
	}
}
