/*
 * Rebuilds a URL with its path segments, fragment and query values percent-encoded as UTF-8,
 * keeping the scheme, host, port and query keys as they are. A malformed URL returns an empty
 * string.
 */
package com.miratra;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class CCURLEncoder {

	private final static String HTTP_HEAD = "http://";

	public static String encode(String sURL) {

		if (!sURL.startsWith(HTTP_HEAD) && !sURL.startsWith("https://")) {
			sURL = HTTP_HEAD + sURL;
		}

		URL _url = null;
		try {
			_url = new URL(sURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}

		String _ret = null;
		// getPort returns -1 when no port is written, so a port is appended only when it is given
		// explicitly.
		if (_url.getPort() > 0) {
			_ret = _url.getProtocol() + "://" + _url.getHost() + ":"
					+ _url.getPort();
		} else {
			_ret = _url.getProtocol() + "://" + _url.getHost();
		}
		try {
			// path
			String[] _paths = _url.getPath().split("/");
			for (int i = 0; i < _paths.length; ++i) {
				_ret += URLEncoder.encode(_paths[i], "UTF-8");
				if (i != (_paths.length - 1)) {
					_ret += "/";
				}
			}
			// ref
			int pos = sURL.indexOf('#');
			boolean hasref = false;
			if (pos != -1 && (pos - 1) < sURL.length()
					&& sURL.charAt(pos - 1) == '/') {
				hasref = true;
			}
			String _ref = _url.getRef();
			if (_ref != null) {
				if (hasref) {
					_ret += "/";
				}
				// The fragment, with its '#' encoded as %23, goes before the query.
				_ret += URLEncoder.encode("#" + _ref, "UTF-8");
			}
			// query
			String _query = _url.getQuery();
			if (_query != null && _query.length() > 0) {
				_ret += "?";
				String[] _params = _query.split("&");
				for (int i = 0; i < _params.length; ++i) {
					// A limit of 2 keeps any further '=' inside the value. Keys are appended
					// unencoded.
					String[] _pair = _params[i].split("=", 2);
					_ret += _pair[0];
					if (_pair.length > 1) {
						_ret += "=" + URLEncoder.encode(_pair[1], "UTF-8");
					}
					if (i != _params.length - 1) {
						_ret += "&";
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		CCLog.d(sURL + " URLencode result: " + _ret);
		return _ret;
	}
}
