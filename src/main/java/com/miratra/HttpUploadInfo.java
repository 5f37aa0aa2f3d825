/*
 * Holds an upload file's full path and splits it at the last '/' into a directory part, which
 * keeps the trailing slash, and a file name.
 */
package com.miratra;

public class HttpUploadInfo {

	private String m_fileFullPathAndName = null; 
	private String m_filePath = null;
	private String m_fileName = null;
	
	public HttpUploadInfo(String _fileFullPathAndName) {
		m_fileFullPathAndName = _fileFullPathAndName;
		if (m_fileFullPathAndName != null) {
			int _index = m_fileFullPathAndName.lastIndexOf("/");
			// With no '/' or a null path, the directory and the name both stay null.
			if (_index != -1) {
				m_filePath = m_fileFullPathAndName.substring(0, _index+1);
				m_fileName = m_fileFullPathAndName.substring(_index+1);
			}
		}
	}
	
	public String getFileFullPathAndName() {
		return m_fileFullPathAndName;
	}
	
	public String getFilePath() {
		return m_filePath;
	}
	
	public String getFileName() {
		return m_fileName;
	}
}
