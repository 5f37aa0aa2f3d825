/*
 * Stores app-private key/value settings in encrypted form and downloads a game account identifier
 * from a server over HTTPS. Setting names are hashed with MD5 to hex, and values are DES-encrypted
 * with the key and IV from setKeyConfig, then stored as uppercase hex through SPUtils; reads
 * reverse these steps. setKeyConfig must come before any settings read or write, because with no
 * key the key building fails and the cipher steps yield null. downloadIdentifier works on a new
 * thread: it builds a URL from a base address (which setURL can override), the device MAC and an
 * optional password, then retries the GET and parses the JSON reply into a Response. The outcome
 * goes out as a broadcast that only the calling app's own package receives.
 */
package com.game;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.sdk.utils.SPUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDeviceInfo {
	/**
	 * DES key and IV text shared by every settings read and write; a null IV selects ECB mode
	 * instead of CBC.
	 */
	private static String KeyString = null;
	private static String IvString = null;

    /**
     * Key used only by the one-argument encrypt and decrypt overloads, which pass no IV and so run
     * in ECB mode.
     */
    private static String DefKeyString = "YOUR_KEY";

    /**
	 * 注册广播接收器，接收下面类型的广播
	 */
	public static final String ACTION_DEVICEINFO_GET = "com.game.mydeviceinfo.ACTION_DEVICEINFO_GET";

	/**
	 * Extra names of the result broadcast: the caller's package, the result code, and the
	 * identifier or error text.
	 */
	public static final String APP_PACKET_NAME = "apppackage";
	public static final String CODE = "code";
    public static final String MSG = "msg";
	
	/**
	 * 系统生成的id设置
	 */
	private static final String KEY_IDENTIFIER = "com.gzzhongw.groupAKDevice";

	/**
	 * Serves as both the secret-key factory algorithm and the first part of the cipher
	 * transformations below.
	 */
	private static final String ALGORITHM = "DES";
	
	//私有字符集编码格式
	private static final String CHAR_SET = "utf-8";
	/**
	 * Padded ECB transformation, chosen by cipherDoFinal when no IV string is given.
	 */
	private static final String CIPHER_ECB_ALGORITHM = ALGORITHM + "/ECB/PKCS5Padding";
    private static final String CIPHER_CBC_ALGORITHM = ALGORITHM + "/CBC/PKCS5Padding";

    /**
     * 返回值
     */
    private static final int UUID_SUCCESS = 0;
    /**
     * Sent with code -1 when the download thread throws.
     */
    private static final String UUID_ERRMSG = "获取游戏账号失败";

    /**
     * Sentinel code for a transport or parse failure; httpGet retries only while a response still
     * carries it.
     */
    private static final int INIT_CODE = -100000;
    private static final String INIT_ERRMSG = "网络不正常";


    /**
     * Overrides set by setURL; downloadIdentifier clears both only after a successful reply.
     */
    private static String NEW_URL = null;
    private static String ID_PASSWORD = null;
    /**
     * The base already ends with '?' and getIDURL appends "&mac=...", so the query begins
     * "?&mac=".
     */
    private static final String IDURL = "https://192.168.1.115/GameAccount/api/anonymityLogin.php?";

    /**
     * Result of one request: an error built locally, or fields parsed from the server's JSON
     * reply.
     */
    static class Response {
        public int _code = INIT_CODE;
        public String _msg = null;

        public String _data = null;
        public String _pwd = null;

        public Response(int code, String msg) {
            _code = code;
            _msg = msg;
        }

        /**
         * _code is assigned only after code, msg and data all parse, so a reply missing msg or
         * data keeps INIT_CODE and is retried; pwd is read last, so a reply without it keeps its
         * code and data with _pwd null.
         */
        public Response(String msgStr) {
            try {
                JSONObject json = new JSONObject(msgStr);

                int code = json.getInt("code");

                _msg = json.getString("msg");
                _data = json.getString("data");

                _code = code;

                _pwd = json.getString("pwd");
            } catch (JSONException e) {
                // Uses a generic message only when msg was never parsed, e.g. for a body that is
                // not JSON.
                if (_msg == null)
                    _msg = "获取数据失败";
            }
        }
    }

    static void sendBroadcast (Context context, int code, String identifier) {
        Intent intent = new Intent(ACTION_DEVICEINFO_GET);
        // Limiting the intent to the app's own package keeps the account text from reaching other
        // apps' receivers.
        intent.setPackage(context.getPackageName());

        intent.putExtra(APP_PACKET_NAME, context.getPackageName());
        intent.putExtra(CODE, code);
        intent.putExtra(MSG, identifier);

        context.sendBroadcast(intent);
    }
    
    private static boolean isStringEmpty (String str) {
        // Null and "" count as empty; a string of spaces does not.
        return (str == null || str.equals(""));
    }
    
    /**
     * 从app私有配置文件中读取键为key的值
     * @param context
     * @param key
     * @return
     */
    public static String getValue (Context context, String key) {
        // An empty key gives null; any other key goes through the same MD5 and DES path as every
        // stored setting.
        if (isStringEmpty(key))
            return null;
    	
    	return settingsInfoGet(context, key);
    }
    
    /**
     * 设置app私有设置键为key的值为value
     * @param context
     * @param key
     * @param value
     * @param replace 是否覆盖旧设置
     * @return 是否成功
     */
    public static boolean setValue (Context context, String key, String value, boolean replace) {
        boolean ret = false;
    	// The identifier key is refused here, so it can be written only through setIdentifier.
    	if (isStringEmpty(key) || key.equals(KEY_IDENTIFIER))
    		return ret;
    	
    	if (replace) {
    		settingsInfoSet(context, key, value);
    		ret = true;
    	} else {
            // Without replace, the value is written only when nothing non-empty is stored, and
            // true is returned only in that case.
            String tmpValue = settingsInfoGet(context, key);

    		if (isStringEmpty(tmpValue)) {
    			settingsInfoSet(context, key, value);
                ret = true;
            }
    	}

        return ret;
    }

    /**
     * 获取游戏账号
     * @param context
     * @return 系统生成的id
     */
    public static String getIdentifier(Context context) {
    	// Decrypted with the current KeyString and IvString, so it needs the same key config that
    	// was used when the identifier was saved.
    	return settingsInfoGet(context, KEY_IDENTIFIER);
    }
    
    /**
     * 下载游戏账号
     * 设置或获取成功后，发送广播，广播里包含参数APP_PACKET_NAME, CODE, MSG
     * APP_PACKET_NAME－调用本库的app包名
     * CODE－返回值 为0－正常
     * MSG－获得的游戏账号
     * @param context
     */
    public static void downloadIdentifier(final Context context) {
    	// Network work runs off the caller's thread; the method returns at once, and the result
    	// arrives only by broadcast.
    	Thread mThread = new Thread() {
            @Override 
    		public void run() {
    			try {
                    String url = getIDURL(context);

                    Response response = httpGet(url);

                    if (response._code == UUID_SUCCESS) {
                        String accountinfo = null;

                        // A server password takes precedence, then the one from setURL, then an
                        // empty string; e.g. data "abc", no server pwd and a setURL password "p1"
                        // give "abc##p1".
                        if (response._pwd != null && !"".equals(response._pwd)) {
                            accountinfo = response._data + "##" + response._pwd;
                        } else {
                            accountinfo = response._data + "##" + (ID_PASSWORD == null ? "" : ID_PASSWORD);
                        }

                        // The overrides are cleared only here, so after a failure the next
                        // download reuses the same URL and password.
                        NEW_URL = null;
                        ID_PASSWORD = null;
                        sendBroadcast(context, response._code, accountinfo);
                    } else {
                        // Any non-zero code is passed through, including INIT_CODE when both
                        // attempts failed at the transport level.
                        sendBroadcast(context, response._code, response._msg);
                    }
    			} catch ( Exception e) {
    				e.printStackTrace();

    				// Covers exceptions from building the URL or from the request path, reported
    				// with code -1.
    				sendBroadcast(context, -1, UUID_ERRMSG);
    			}
    		}
    	};
    	
        mThread.start();
    }

    /**
     * 保存系统生成的id
     * @param context
     * @param guid
     */
    private static void saveIdentifier(Context context, String guid){
    	// Overwrites unconditionally; the conditional logic lives in setIdentifier.
    	settingsInfoSet(context, KEY_IDENTIFIER, guid);
    }

    /**
     * 设置游戏账号
     * @param context
     * @param identifier
     */
    public static void setIdentifier (Context context, String identifier) {
    	// Defaults to not overwriting an identifier that is already stored.
    	setIdentifier(context, identifier, false);
    }

    /**
     * 设置游戏账号
     * @param context
     * @param identifier
     * @param replace 是否覆盖旧设置
     */
    public static void setIdentifier (Context context, String identifier, boolean replace) {
    	if (replace) {
    		saveIdentifier(context, identifier);
    	} else {
    		// Saves only when no identifier is stored; the caller is not told whether the write
    		// happened.
    		String identifierGet = getIdentifier(context);
    		
    		if (isStringEmpty(identifierGet)) 
    			saveIdentifier(context, identifier);
    	}
    }

    /**
     * 设置密钥
     */
    public static void setKeyConfig(String keyString, String ivString) {
    	// Takes effect for all later settings calls, since every read and write uses these static
    	// fields.
    	KeyString = keyString;
    	IvString = ivString;
    }
    
    /**
     * 获取app私有键为key的值
     * @param context
     * @param key
     * @return
     */
    private static String settingsInfoGet (Context context, String key) {
    	// The stored preference name is the 32-character hex digest, not the plain key.
    	String encodeKey = md5Encode(key);
    	
    	// A missing entry reads as "", which then goes through decryption like any stored text.
    	String encodeValue  = (String)SPUtils.get(context, encodeKey , "");
    	
    	return getDesDecString(encodeValue , KeyString, IvString);
    }

	/**
	 * 设置app私有键为key的值为value
	 * @param context
	 * @param key
	 * @param value
	 */
    private static void settingsInfoSet (Context context, String key, String value) {
    	String encodeKey = md5Encode(key);
    	
    	String encodeValue = getDesEncString(value , KeyString, IvString);
    	
    	SPUtils.put(context, encodeKey, encodeValue);
    }

	/**
	 * MD5加密
	 * @param str
	 * @return
	 */
	private static String md5Encode(String str) {
		MessageDigest messageDigest = null;
		try {
			// On failure to get MD5, an empty string is returned and is used as the preference
			// name.
			messageDigest  = MessageDigest .getInstance("MD5");

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for (int i = 0 ; i < charArray.length ; i++) {
			// Each char is narrowed to its low 8 bits instead of being encoded as UTF-8, so only
			// the low byte of each character reaches the digest.
			byteArray[i] = (byte)charArray[i];
		}

		byte[] md5Bytes = messageDigest.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();

		for (int i = 0 ; i < md5Bytes.length ; i++) {
			// Masking maps the signed byte to 0..255, and values below 16 get a leading zero, e.g.
			// 0x0A becomes "0a", so the result is always 32 lowercase hex chars.
			int val = md5Bytes[i] & 0xff;

			if (val < 16) {
				hexValue.append("0");
			}

			hexValue.append(Integer.toHexString(val));
		}

		return hexValue.toString();
	}

    /**
	 * des密码
	 * @param strKey
	 * @return
	 */
	private static Key getKey(String strKey) {

		Key key = null;
		try {

			// DESKeySpec takes the first 8 bytes of the UTF-8 key; a shorter key throws, the error
			// is caught here, and null is returned, which later makes cipher init fail.
			DESKeySpec desKeySpec = new DESKeySpec(getBytes(strKey));

			SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
			key = skf.generateSecret(desKeySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

    private static AlgorithmParameterSpec getIv(String strIv) {
        AlgorithmParameterSpec iv = null;
        try {
            // The whole UTF-8 byte array becomes the IV; DES in CBC mode needs exactly 8 bytes,
            // and any other length makes cipher init fail so cipherDoFinal returns null.
            iv = new IvParameterSpec(getBytes(strIv));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return iv;
    }

    /**
     * 获取加密后数据
     * @param str 待加密数据
     * @return 加密后数据
     * */
    private static String getDesEncString(String str) {
        // Uses DefKeyString with a null IV, so these run in ECB mode.
        return getDesEncString(str, DefKeyString, null);
    }

    /**
     * 获取解密后数据
     * @param str　待解密数据
     * @return 解密后数据
     * */
    private static String getDesDecString(String str) {
        return getDesDecString(str, DefKeyString, null);
    }

	/**
	 * 获取加密后数据
	 * @param str 待加密数据
	 * @return 加密后数据
	 * */
	private static String getDesEncString(String str, String keyStr, String ivStr) {
		String des_content = null;
		if (str != null) {
			try {
				// Encrypts the UTF-8 bytes and hex-encodes the result; null input or any failure
				// along the chain gives null.
				des_content = byte2hex(getDesEnCode(getBytes(str), keyStr, ivStr));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return des_content;
	}

	 /**
	 * 获取解密后数据
	 * @param str　待解密数据
	 * @return 解密后数据
	 * */
	private static String getDesDecString(String str, String keyStr, String ivStr) {
		String ori_content = null;
		if (str != null) {
			try {
				// Reverses the encrypt chain: text to bytes, hex pairs to raw bytes, decrypt, then
				// UTF-8 decode; odd-length or non-hex text throws inside and ends as null.
				ori_content = getString(getDesDeCode(hex2byte(getBytes(str)), keyStr, ivStr));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ori_content;
	}

	/**
	 * 加密
	 * @param bytes　待加密数据
	 * @return 加密后数据
	 * */
	private static byte[] getDesEnCode(byte[] bytes, String keyStr, String ivStr) {
        return cipherDoFinal(bytes, Cipher.ENCRYPT_MODE, keyStr, ivStr);
	}

	 /**
	 * 解密
	 * @param bytes　待解密数据
	 * @return 解密后数据
	 * */
	private static byte[] getDesDeCode(byte[] bytes, String keyStr, String ivStr) {
        return cipherDoFinal(bytes, Cipher.DECRYPT_MODE, keyStr, ivStr);
	}

    /**
     * DES加解密，无iv时用ECB，否则用CBC
     */
    private static byte[] cipherDoFinal(byte[] bytes, int opmode, String keyStr, String ivStr) {
        byte[] byteFinal = null;
        Cipher cipher = null;

        try {
            // A null IV string selects ECB with the key alone; otherwise CBC with the key and IV.
            if (ivStr == null) {
                cipher = Cipher.getInstance(CIPHER_ECB_ALGORITHM);

                cipher.init(opmode, getKey(keyStr));
            } else {
                cipher = Cipher.getInstance(CIPHER_CBC_ALGORITHM);

                cipher.init(opmode, getKey(keyStr), getIv(ivStr));
            }

            // PKCS5 padding rounds up to the 8-byte block, e.g. 5 plaintext bytes give 8 cipher
            // bytes (16 hex chars) and 8 bytes give 16; any error is caught and null returned.
            byteFinal = cipher.doFinal(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteFinal;
    }

	/**
	 * bytecode to hex
	 *@param b
	 *@return
	 */
	private static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";

		// Each byte is masked and padded to two digits, e.g. -1 becomes "ff" and 5 becomes "05",
		// and the whole result is upper-cased at the end.
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xff);

			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}

		return hs.toUpperCase(Locale.US);
	}

	/**
	 * hex to bytecode
	 * @param b
	 * @return
	 */
	private static byte[] hex2byte(byte[] b) {
		// Input is the ASCII bytes of a hex string, so it must hold whole pairs.
		if ((b.length % 2) != 0) {
			throw new IllegalArgumentException("长度非偶数");
		}
		byte[] b2 = new byte[b.length / 2];
		String item = null;

		for (int n = 0; n < b.length; n += 2) {
			// Each pair is parsed in base 16, e.g. "0A1F" gives {0x0A, 0x1F}; a non-hex pair
			// throws NumberFormatException.
			item = getString(b, n, 2);
			// 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个进制字节
			b2[n / 2] = (byte) Integer.parseInt(item, 16);
		}
		return b2;
	}

	/**
	 * getBytes
	 * @param src
	 * @return
	 */
	private static byte[] getBytes(String src) {
		byte[] res = null;

		try {
			// Only the encoding exception is caught here, so a null src throws
			// NullPointerException to the caller.
			res = src.getBytes(CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * getString
	 * @param src
	 * @return
	 */
	private static String getString(byte[] src) {
		String res = null;

		try {
			res = new String(src, CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * getString
	 * @param src
	 * @param start
	 * @param length
	 * @return
	 */
	private static String getString(byte[] src, int start, int length) {
		String res = null;

		try {
			res = new String(src, start, length, CHAR_SET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return res;
	}


    /**
     * Makes one attempt: status 200 is parsed as a Response, any other status or exception becomes
     * an INIT_CODE error, and the client is shut down afterwards so each attempt starts fresh.
     */
    private static Response get(String urlStr) {
        Response response = null;

        HttpClient httpClient = null;
        try {
            httpClient = getNewHttpClient();
            HttpGet getMethod = new HttpGet(urlStr);
            HttpResponse httpResponse = httpClient.execute(getMethod);

            int resCode = httpResponse.getStatusLine().getStatusCode();

            if(resCode != 200) {
                Log.d("Response", "code=" + resCode);

                response = onError(INIT_ERRMSG);
            } else {

                String msg = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

                response = new Response(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();

            response = onError("获取数据失败");
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }

    /**
     * Builds a client with HTTP/1.1, UTF-8, 13-second connect and read timeouts, and http/https on
     * ports 80/443, using MySSLSocketFactory with strict hostname checks; any setup exception
     * falls back to a default client.
     */
    private static HttpClient getNewHttpClient() {
        HttpClient httpClient = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty keystore satisfies the base class constructor; server trust actually comes
            // from the system trust manager inside MySSLSocketFactory.
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, TIME_OUT);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            httpClient = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }


    /**
     * Total number of attempts, not extra retries after the first.
     */
    static final int RETRY_COUNT = 2;
    /**
     * Milliseconds, used for both the connect and the socket read timeout.
     */
    static final int TIME_OUT = 13000;

    private static Response httpGet(String urlStr) {
        Response response = null;

        // Stops at the first response whose code is not INIT_CODE, server error codes included, so
        // at most two requests are made.
        for (int count = 0; count < RETRY_COUNT; count++) {
            response = get(urlStr);

            if (response._code != INIT_CODE)
                break;
        }

        return response;
    }

    /**
     * Creates sockets from its own TLS context, whose trust manager applies the system's
     * certificate checks plus a validity check on the leaf certificate.
     */
    private static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // 使用系统默认的证书校验
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore makes the factory use the platform's default CA store.
            tmf.init((KeyStore) null);
            X509TrustManager systemTm = null;
            for (TrustManager manager : tmf.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    systemTm = (X509TrustManager) manager;
                    break;
                }
            }
            // Without an X509 manager, the constructor throws and getNewHttpClient falls back to a
            // default client.
            if (systemTm == null) {
                throw new KeyStoreException("No X509TrustManager available");
            }
            final X509TrustManager defaultTm = systemTm;

            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The system chain check runs first; then the leaf's validity period is
                    // checked against the current time, and any failure is rethrown as
                    // CertificateException.
                    defaultTm.checkServerTrusted(chain, authType);
                    try {
                        chain[0].checkValidity();
                    } catch (Exception ex) {
                        throw new CertificateException("Certificate not vaild or trusted.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTm.getAcceptedIssuers();
                }
            };

            // No key managers are passed, so no client certificate is offered.
            sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps an already connected socket in TLS using the context set up above.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Takes effect for the next download only until a successful reply clears both values.
     */
    public static void setURL(String url, String pwd) {
        NEW_URL = url;
        ID_PASSWORD = pwd;
    }

    private static String getIDURL(final Context context) throws UnsupportedEncodingException {
        String url = IDURL;

        if (NEW_URL != null)
            url = NEW_URL;

        // Null when neither source yields an address, in which case the mac parameter is sent
        // empty.
        String mac = getMac(context);

        // Gives e.g. base + "&mac=001122AABBCC&password=" when no password is set.
        url += "&mac=" + (mac == null ? "" : URLEncoder.encode(mac, CHAR_SET));
        url = url + "&password=" + (ID_PASSWORD == null ? "" : URLEncoder.encode(ID_PASSWORD, CHAR_SET));

        return url;
    }

    private static Response onError(String msg) {
        return new Response(INIT_CODE, msg);
    }

    /**
     * Tries Wi-Fi info first and the ARP table second, then strips ':' and '-', so
     * "00:11:22:aa:bb:cc" becomes "001122aabbcc"; any exception leaves null.
     */
    private static String getMac(final Context context){
        String mac = null;

        try {
            mac = getMacFromWifi(context);

            if (mac == null) {
                mac = getMacFromFile(context);
            }

            if (mac != null)
                mac = mac.replaceAll("[:-]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mac;
    }

    private static String getMacFromWifi(final Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String mac = wifiInfo.getMacAddress();

        // Newer systems answer every app with this fixed placeholder instead of the real MAC.
        if ("02:00:00:00:00:00".equals(mac))
            mac = null;

        return mac;
    }

    private static String getMacFromFile(final Context context){
        String mac = null;

        // The ARP lookup needs a local non-loopback IPv4 address to match against the first
        // column.
        String localIp = getLocalIpv4Address();
        List<String> arpLines = null;
        List<String> fields = null;

        if(localIp != null && localIp.length() > 0){
            arpLines = readFileLines("/proc/net/arp");

            if(arpLines != null && arpLines.size() > 1) {
                // Row 0 is the header of /proc/net/arp; each data row is split on spaces with
                // empty pieces dropped, since columns are padded.
                for (int j = 1; j < arpLines.size(); j++) {
                    fields = new ArrayList<String>();

                    String[] columns = arpLines.get(j).split(" ");

                    for (int i = 0; i < columns.length; i++) {
                        if (columns[i] != null && columns[i].length() > 0) {
                            fields.add(columns[i]);
                        }
                    }

                    // Fields are IP, HW type, flags, HW address, mask and device, so index 3 is
                    // the hardware address of the first row whose IP matches.
                    if (fields != null && fields.size() > 4 && fields.get(0).equalsIgnoreCase(localIp)) {
                        mac = fields.get(3);

                        break;
                    }
                }
            }
        }

        return mac;
    }

    /**
     * Returns the lines read before any IOException, or an empty list if the file cannot be
     * opened, but never null.
     */
    private static List<String> readFileLines(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;

        List<String> lines = new ArrayList<String>();

        try {
            reader = new BufferedReader(new FileReader(file));

            String tempString = null;

            while ((tempString = reader.readLine()) != null) {
                lines.add(tempString);
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }

        return lines;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or the lookup throws SocketException.
     */
    private static String getLocalIpv4Address() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            System.out.println("Wifi Preference MAC" + ex.toString());
        }
        return null;
    }
}
