/*
 * Static helpers that convert between hex text and byte arrays, pack four bytes into int or long
 * values in big- or little-endian order, and compare strings and byte arrays byte by byte. No
 * method keeps any state.
 */
package com.miratra;

public class ByteConverter {

	// 十六进制转换成字节数组
	public static byte[] hexStringToByte(String _str) {
		StringBuffer buf = new StringBuffer(2); // 字符串缓冲区每次取两位字符组成一个字节

		byte[] ret; // 返回值

		int i = 0, j = 0; // i是字符串下标；j是字节数组下标

		// 假设 字符串长度是奇数，当作首位前补字符'0'进行组成 字节
		if (_str.length() % 2 != 0) {
			ret = new byte[(_str.length() / 2) + 1];
			buf.insert(0, _str.charAt(0));
			ret[0] = (byte) Integer.parseInt(buf.toString(), 16);
			buf.delete(0, 1);
			i = j = 1; // 首个字符已单独转换，下标都从1开始

		} else {
			ret = new byte[_str.length() / 2];
		}

		// 样例："abcde"变"0abcde",ret.length=3(0a,bc,de)
		for (; i < _str.length(); i += 2) {
			buf.insert(0, _str.charAt(i));
			buf.insert(1, _str.charAt(i + 1));
			// parseInt throws NumberFormatException on a non-hex digit. Values above 0x7f wrap on
			// the cast, so "ff" becomes -1.
			ret[j] = (byte) Integer.parseInt(buf.toString(), 16);
			j++;
			buf.delete(0, 2);
		}
		return ret;
	}

	// 字节数组转换成十六进制，一次两位
	public static String byteArrToHexString(byte[] _arr) {
		StringBuilder _hex = new StringBuilder(_arr.length * 2);
		// 每一个byte用两位十六进制表示
		for (byte b : _arr) {
			// Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and not
			// "ffffffff". The output is lowercase.
			if ((b & 0xFF) < 0x10)
				_hex.append("0");
			_hex.append(Integer.toHexString(b & 0xFF));
		}
		return _hex.toString();
	}

	// 4字节的字节数组转为int
	public static int byte4ToInt(byte[] _b) {
		int _tmpc = 0;
		// Big-endian: {0x01,0x02,0x03,0x04} gives 0x01020304. Only the first four bytes are read,
		// and a leading byte of 0x80 or more makes the result negative.
		for (int i = 0; i < 4; ++i) {
			long _tmp = (_b[i] & 0xff);
			_tmpc |= (_tmp << (8 * (3 - i)));
		}
		return _tmpc;
	}

	// 4字节的字节数组转为int
	// 相比byte4ToInt，本函数是将数组低字节放在前面，而byte4ToInt是相反的
	public static int byte4ToIntLowFront(byte[] _arr) {
		int _ret = 0;
		// Little-endian: {0x04,0x03,0x02,0x01} gives 0x01020304, the same as byte4ToInt applied to
		// reverseByteArr of the input.
		for (int i = 0; i < 4; ++i) {
			int _tmp = _arr[i] & 0xff;
			_ret += (_tmp << (i * 8));
		}
		return _ret;
	}

	// 4字节的字节数组转为long
	public static long byte4ToLong(byte[] _b) {
		// Unlike byte4ToInt, the result is never negative: {0xff,0,0,0} gives 4278190080.
		long _tmpc = 0;
		for (int i = 0; i < 4; ++i) {
			long _tmp = (_b[i] & 0xff);
			_tmpc |= (_tmp << (8 * (3 - i)));
		}
		return _tmpc;
	}

	// int转为4字节大端数组
	public static byte[] intToByte4(int _num) {
		byte[] _byteArr = { (byte) ((_num >> 24) & 0xff),
				(byte) ((_num >> 16) & 0xff), (byte) ((_num >> 8) & 0xff),
				(byte) (_num & 0xff) };
		return _byteArr;
	}

	public static byte[] reverseByteArr(byte[] _arr) {
		byte[] _ret = new byte[_arr.length];
		for (int i = 0; i < _arr.length; ++i) {
			_ret[i] = _arr[(_arr.length - i - 1)];
		}
		return _ret;
	}

	// 字符串比较 不带终止0
	public static int strcmp(String _s1, String _s2) {
		// Bytes come from the default charset and compare as signed values, so bytes of 0x80 and
		// up sort below ASCII. The result is only ever -1, 0 or 1, and a proper prefix sorts
		// first.
		byte[] _b1 = _s1.getBytes();
		byte[] _b2 = _s2.getBytes();
		int _len = (_b1.length > _b2.length ? _b2.length : _b1.length);
		for (int i = 0; i < _len; ++i) {
			if (_b1[i] > _b2[i]) {
				return 1;
			} else if (_b1[i] < _b2[i]) {
				return -1;
			}
		}
		return _b1.length > _b2.length ? 1 : _b1.length < _b2.length ? -1 : 0;
	}

	// 2个字节数组比较
	public static boolean byteArrCmp(byte[] _barr1, byte[] _barr2) {
		boolean _bret = false;
		int _size = _barr1.length;
		if (_size == _barr2.length) {
			for (int i = 0; i < _size; ++i) {
				if (_barr1[i] != _barr2[i]) {
					return _bret;
				}
			}
			_bret = true;
		}
		return _bret;
	}

}
