/*
 * Holds one upload part: the file name, the bytes, the form field name and the content type. They
 * are set once by the constructor, and getData returns the stored array itself, not a copy.
 */
package cn.ralrotra.client664809.api;

/**
 * One file part of a multipart form upload (WebIF.PostFile).
 */
public class FormFile {
	private final String filename;
	private final byte[] data;
	private final String formname;
	private final String contentType;

	public FormFile(String filename, byte[] data, String formname, String contentType) {
		this.filename = filename;
		this.data = data;
		this.formname = formname;
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}

	public byte[] getData() {
		return data;
	}

	public String getFormname() {
		return formname;
	}

	public String getContentType() {
		return contentType;
	}
}
