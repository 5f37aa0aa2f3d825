/*
 * Deletes a file or a whole directory tree, and returns a 16-character slice of a file's CCMD5
 * digest text, or null when the file is missing.
 */
package com.miratra;

import java.io.File;

public class FileMgr {

	public static void deleteFileOrDir(String _fn) {
		File file = new File(_fn);
		deleteFileInner(file);
	}

	private static void deleteFileInner(File _file) {
		if (_file.exists()) { 
			if (_file.isDirectory()) {
				File[] fa = _file.listFiles();
				// Children are deleted first because File.delete fails on a directory that is not
				// empty.
				for (int i = 0; i < fa.length; i++) {
					deleteFileInner(fa[i]);
				}
			}
			_file.delete();
		}
	}

	public static String getVoiceDataMD5(String srcFilePath) {
		File f = new File(srcFilePath);
		if (!f.exists())
			return null;
		return CCMD5.getFileMD5(f).substring(10, 26);
	}
}
