/*
 * Keeps string key-value pairs in a JSON object that is loaded from, and saved to, one file whose
 * text passes through Des with a fixed key. The constructor loads the file. insertValue changes
 * only memory and marks it dirty, and save writes the whole object back only while changes are
 * pending. The synchronized methods share the one JSON object, so calls from several threads take
 * turns.
 */
package com.miratra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFile {
	private String m_filePath = null;
	private String m_fileName = null;

	private JSONObject m_json = null;

	/**
	 * Set by each insert and cleared only after a write succeeds, so a failed save is retried on
	 * the next save.
	 */
	private boolean m_isInsert = false;
	/**
	 * Stays true until a file loads or a value is inserted.
	 */
	private boolean m_isEmpty = true;

	public MapFile(String _fullPathName) {
		// "/data/map.dat" splits into "/data/" and "map.dat". Without a '/', the path is empty.
		int _index = _fullPathName.lastIndexOf("/");
		if (_index != -1) {
			m_filePath = _fullPathName.substring(0, _index + 1);
			m_fileName = _fullPathName.substring(_index + 1);
		} else {
			m_filePath = "";
			m_fileName = _fullPathName;
		}
		init();
	}

	/**
	 * _path is joined to _fn with no separator added, so it must end with '/'.
	 */
	public MapFile(String _path, String _fn) {
		m_filePath = _path;
		m_fileName = _fn;
		init();
	}

	private void init() {
		File _file = new File(m_filePath + m_fileName);
		boolean _isHandle = false;
		if (_file.exists()) {
			int _len = (int) _file.length();
			try {
				FileReader _fr = new FileReader(_file);
				BufferedReader _br = new BufferedReader(_fr);
				char[] _buf = new char[_len];
				_br.read(_buf);
				_br.close();
				String _str = Des.deCrypto(new String(_buf), "CHANGEME");
				m_json = new JSONObject(_str);
				_isHandle = true;
			} catch (Exception e) {
				e.printStackTrace();
				_isHandle = false;
			}
		}
		if (!_isHandle) {
			m_json = new JSONObject();
		} else {
			m_isEmpty = false;
		}
	}

	public boolean isEmptyFile() {
		return m_isEmpty;
	}

	public synchronized boolean containKey(String _key) {
		return m_json.has(_key);
	}

	public synchronized void insertValue(String _key, String _val) {
		try {
			m_json.put(_key, _val);
			m_isInsert = true;
			m_isEmpty = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void insertValueAndSave(String _key, String _val) {
		insertValue(_key, _val);
		save();
	}

	public synchronized String getValue(String _key) {
		String _ret = null;
		try {
			// A missing key throws JSONException, which is swallowed, so null is returned.
			_ret = m_json.getString(_key);
		} catch (JSONException e) {

		}
		return _ret;
	}

	public synchronized void save() {
		if (m_isInsert) {
			File _file = new File(m_filePath + m_fileName);
			try {
				_file.createNewFile();
				String _str = Des.enCrypto(m_json.toString(), "CHANGEME");
				char[] _buf = new char[_str.length()];
				_str.getChars(0, _str.length(), _buf, 0);
				try (BufferedWriter _bw = new BufferedWriter(new FileWriter(_file))) {
					_bw.write(_buf);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				return;
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
				return;
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
				return;
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return;
			} catch (BadPaddingException e) {
				e.printStackTrace();
				return;
			}
			m_isInsert = false;
		}
	}

	/**
	 * Not synchronized, and it leaves the in-memory map and flags unchanged, so a later save with
	 * pending inserts writes the file again.
	 */
	public void deleteTheFile(){
		File _file = new File(m_filePath + m_fileName);
		if(_file.exists()){
			_file.delete();
		}
	}

}
