/*
 * Uploads a local audio file in pieces as multipart POST requests, and saves a URL's reply body
 * into a file, both through MyHttpOperate. Each upload piece is framed by a head part that names
 * the file's MD5 as its filename, followed by a form field whose value holds the byte range, the
 * total size and any query arguments from the URL. After each accepted piece, the next offset can
 * be saved in a .brk map file so that a later call resumes there. An OnHttpProcess callback sees
 * progress before each piece and can cancel by returning false.
 */
package com.miratra;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class MyHttp {
	static String TAG = "MyHttp";

	/**
	 * On success this returns the server's reply to the last piece. Otherwise it returns a code
	 * string: "1101," if the file is missing, "1102," or "1103," when encoding or opening fails,
	 * and "1104," after a failed or cancelled piece. When needBreakSave is false, no offset is
	 * read or saved, so every call starts at byte 0.
	 */
	static public String uploadAudio(String sURL, boolean needBreakSave,
			HttpUploadInfo uploadInfo, OnHttpProcess httpProcess, int timeout) {
		File _file = new File(uploadInfo.getFileFullPathAndName());
		// A missing file also drops its leftover .brk record, so a stale offset is not reused
		// later.
		if (!_file.exists()) {
			FileMgr.deleteFileOrDir(uploadInfo.getFilePath()
					+ uploadInfo.getFileName() + ".brk");
			return "1101,";
		}

		int _fileSize = (int) _file.length();
		int _rangeStart = 0;
		// Query arguments are split off the URL and sent inside each piece's form field instead. A
		// query shorter than three characters is ignored.
		String[] strlist = sURL.split("\\?");
		String _url = strlist[0];
		String _args = "";
		if (strlist.length > 1 && strlist[1].length() >= 3) {
			_args = strlist[1];
		}

		MapFile _tmpfile = null;
		if (needBreakSave) {// 需要保存断点
			// 获取已上传长度，如果有，则从该位置（offset）继续上传
			_tmpfile = new MapFile(uploadInfo.getFilePath(),
					uploadInfo.getFileName()+".brk");
			String _tstr = _tmpfile.getValue("rangestart");
			if (null != _tstr) {
				_rangeStart = Integer.valueOf(_tstr);
			}
		}

		String sBoundary = "----------d29fac75f95d9bd";
		String sVoiceMd5 = FileMgr.getVoiceDataMD5(uploadInfo
				.getFileFullPathAndName());
		String _headpack = "--" + sBoundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ sVoiceMd5 + "\"\r\n" + "Content-Type: audio/zwa\r\n\r\n";
		String _backpack = "\r\n--" + sBoundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"data\"\r\n\r\n";
		String _datapack = "\r\n--" + sBoundary + "--\r\n";
		byte[] _head;
		byte[] _back;
		try {
			_head = _headpack.getBytes("GBK");
			_back = _backpack.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "1102,";
		}

		// Piece size is one twelfth of the file but never below 64 KiB. For example, a
		// 1,200,000-byte file gives 100,000-byte pieces (12 requests), while a 300,000-byte file
		// uses 65,536-byte pieces (5 requests).
		int _tmpWriteSize = 64 * 1024;
		int _writeSize = _fileSize / 12;
		if (_writeSize < _tmpWriteSize) {
			_writeSize = _tmpWriteSize;
		}

		boolean _isFail = false;
		int _offset = _rangeStart;
		RandomAccessFile _inStream;
		String _contentType = "multipart/form-data; boundary=" + sBoundary;
		String _msg = null;

		try {
			_inStream = new RandomAccessFile(uploadInfo.getFileFullPathAndName(), 
					"r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "1103,";
		}
		while (_offset < _fileSize) {
			if (null != httpProcess) {
				if (!httpProcess.onProcess(_offset, _fileSize)) {
					_isFail = true;
					break;// 取消了
				}
			}

			// The final piece shrinks to whatever remains, so _rangeEnd never passes _fileSize.
			// With 300,000 bytes, the fifth piece is 300,000 - 262,144 = 37,856 bytes.
			if ((_fileSize - _offset) < _writeSize) {
				_writeSize = _fileSize - _offset;
			}
			int _rangeEnd = _offset + _writeSize;
			// The end of the range is the start plus the piece length, e.g.
			// range=0-65536&total=300000 for the first piece.
			String tempargs = "range=" + _offset + "-" + _rangeEnd
					+ "&total=" + _fileSize;
			if (!_args.isEmpty()) {
				tempargs += "&" + _args;
			}
			// The closing boundary is appended to the field text, so the body ends right after the
			// field value.
			tempargs += _datapack;
			
			byte[] tempdata;
			try {
				tempdata = tempargs.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "1102,";
			}
			// The buffer is laid out as head part, piece bytes, data field header, then field
			// value with closing boundary.
			byte[] _writeBuffer = new byte[_head.length + _writeSize
					+ _back.length + tempdata.length];

			// 断点都在这里实现
			System.arraycopy(_head, 0, _writeBuffer, 0, _head.length);
			try {
				_inStream.seek(_offset);
				_inStream.read(_writeBuffer, _head.length, _writeSize);
			} catch (IOException e1) {
				e1.printStackTrace();
				_isFail = true;
				break;
			}
			System.arraycopy(_back, 0, _writeBuffer, _head.length + _writeSize,
					_back.length);
			System.arraycopy(tempdata, 0, _writeBuffer,  _head.length + _writeSize+_back.length,
					 tempdata.length);

			// A new MyHttpOperate, with its own client, is made for each piece and closed once the
			// reply is read.
			MyHttpOperate _httpopr = new MyHttpOperate(_url, 1024, timeout);
			boolean _isSuccess = _httpopr.AndroidHttpPost(_writeBuffer,
					_contentType);
			if (!_isSuccess) {
				_httpopr.AndroidHttpClose();
				_isFail = true;
				break;
			}
			_msg = _httpopr.returnResponse();
			_httpopr.AndroidHttpClose();
			if (null == _msg) {
				_isFail = true;
				break;
			}
			
			Log.d(TAG, "upload response: "+_msg);

			// The offset advances and is saved only after a 200 answer with a readable body. After
			// a failure, the .brk file therefore still holds the last confirmed offset.
			_offset += _writeSize;

			if (null != _tmpfile) {
				_tmpfile.insertValueAndSave("rangestart", String.valueOf(_offset));
			}
		}
		try {
			_inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the saved offset already equals the file size, or the file is empty, no request is
		// sent and null is returned. Either way, the .brk record is removed only when no piece
		// failed.
		if (!_isFail && null != _tmpfile) {
			_tmpfile.deleteTheFile();
		}
		
		if (_isFail) {
			_msg = "1104,";
		}
		return _msg;
	}

	/**
	 * Posts one form field named data carrying the URL's query, then streams the whole reply body
	 * into sSavePath from offset 0. Returns true only for a 200 answer whose full Content-Length
	 * arrived without cancel.
	 */
	static public boolean downLoad(String sURL, String sSavePath,
			OnHttpProcess httpProcess, int timeout) {
		boolean _isSuccess = false;

		String[] strlist = sURL.split("\\?");
		String _url = strlist[0];
		String _args = "";
		if (strlist.length > 1 && strlist[1].length() >= 3) {
			_args = strlist[1];
			// For example, "u?id=5&x=1" posts data=range=0-0&id=5&x=1, and a URL without a usable
			// query posts data=range=0-0.
			if (!_args.contains("range=")) {
				_args = "range=0-0&" + _args;
			}
		} else {
			_args = "range=0-0"; 
		}

		String _URL = CCURLEncoder.encode(_url);
		HttpPost _httpPost = new HttpPost(_URL);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("data", _args));
		try {
			// On an encoding exception the request still goes out, but without a body.
			_httpPost.setEntity(new UrlEncodedFormEntity(list));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		MyHttpOperate _httpopr = new MyHttpOperate(_URL, 1024, timeout);
		if (_httpopr.AndroidHttpPost(_httpPost)) {

			// No MapFile is passed, so no download offset is recorded.
			_isSuccess = _httpopr.returnFile(sSavePath, 0, null, httpProcess);
			_httpopr.AndroidHttpClose();
		}

		return _isSuccess;
	}
}
