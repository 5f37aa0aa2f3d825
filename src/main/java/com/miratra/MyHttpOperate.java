/*
 * Wraps one Apache HttpClient per instance for a single request. The constructor sets the URL and
 * timeouts. One of the open methods (GET, raw-byte POST or prepared POST) then sends the request
 * and keeps the reply body stream and its length in fields. Next, returnResponse or returnFile
 * reads that stream, and finally AndroidHttpClose closes it. Both readers reuse the m_rec buffer,
 * so the constructor's buffer size sets how much each read can take.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyHttpOperate {
    public static String TAG = "HttpOperate"; 
    private String m_URL = "";
    private int m_timeout = 0;
    private HttpClient m_httpClient = null;
    /**
     * Content-Length of the last reply: -1 when unknown or after close. returnFile treats it as
     * the end position.
     */
    private int m_contentLen = -1;
    private byte m_rec[] = null;
    private BufferedInputStream m_reader = null;

    /**
     * _timeout feeds both the connect and the socket timeout parameters, which HttpClient reads as
     * milliseconds.
     */
    public MyHttpOperate(String _URL, int _bufferSize, int _timeout)
    {
		m_URL = CCURLEncoder.encode(_URL);
        m_timeout = _timeout;
        
        m_rec = new byte[_bufferSize];
        
        if(null == m_httpClient)
        {
                m_httpClient = new DefaultHttpClient();
        }
        m_httpClient.getParams().setParameter("http.connection.timeout", m_timeout);
		m_httpClient.getParams().setParameter("http.socket.timeout", m_timeout);
    }
    
    @SuppressLint("UseValueOf")
    public boolean AndroidHttpOpenGet()
    {
    		boolean _isSuccess = false;
    	
    		if(0 != m_URL.length())
    		{
    			Log.d(TAG, "httpget url "+m_URL);
    			try {  
    				HttpGet _httpGet = new HttpGet(m_URL);
    				HttpResponse _response = m_httpClient.execute(_httpGet);
                	HttpEntity _httpEntity = _response.getEntity();  
                	if (null != _httpEntity)  
                	{  
    				 	// The long Content-Length is cast to int; an unknown length comes back as
    				 	// a negative value.
    				 	m_contentLen = (int) _httpEntity.getContentLength();  
                 	 	m_reader = new BufferedInputStream(_httpEntity.getContent());  
                 	}
    				 
    				_isSuccess = true;
    				} catch (IllegalArgumentException e) {
    				 e.printStackTrace();
    				} catch (ClientProtocolException e) {
    					 e.printStackTrace();
    				} catch (IOException e) {
    					 e.printStackTrace();
    				} catch (IllegalStateException e)
    				{
    					e.printStackTrace();
   					 	Log.d(TAG, "httpget IllegalStateException");
    				}
    		}
    		
    		return _isSuccess;
    }
    
 
    /**
     * Posts raw bytes with the given content type. The response stream is kept in m_reader. It is
     * true only for a 200 answer.
     */
    boolean  AndroidHttpPost(byte[] _postBuffer,String _contentType)
	  {
  		boolean _isSuccess = false;
  		
  		if(null != m_URL && 0 != m_URL.length())
  		{
  			Log.d(TAG, "httppost url "+m_URL);
  			try {  
  				HttpPost _httpPost = new HttpPost(m_URL);  
                ByteArrayEntity _entity = new ByteArrayEntity(
                        _postBuffer);
                _httpPost.addHeader("Connection", "Keep-Alive");
                _httpPost.addHeader("Content-Type",
                		_contentType);
                _httpPost.setEntity(_entity);
                
                HttpResponse _response = m_httpClient.execute(_httpPost);
            	HttpEntity _httpEntity = _response.getEntity();  
            	// m_reader is set before the status check, so even a non-200 reply leaves a stream
            	// that AndroidHttpClose has to close.
            	if (null != _httpEntity)  
            	{  
             	 	m_contentLen = (int) _httpEntity.getContentLength();  
              	 	m_reader = new BufferedInputStream(_httpEntity.getContent());  
              	}
 					_isSuccess = _response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
  				} catch (UnknownHostException e) {
	 				e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					 e.printStackTrace();
  				}
  		}
  		
  		return _isSuccess;
	  }
  
    /**
     * Sends a caller-built HttpPost as is, adding only Keep-Alive. The request's own URL is used,
     * and m_URL is only checked to be non-empty and logged.
     */
    boolean  AndroidHttpPost(HttpPost _httpPost)
	  {
		boolean _isSuccess = false;
		
		if(null != m_URL && 0 != m_URL.length())
		{
			Log.d(TAG, "httppost url "+m_URL);
			try {  
		            _httpPost.addHeader("Connection", "Keep-Alive");
				    HttpResponse _response = m_httpClient.execute(_httpPost);
		        	HttpEntity _httpEntity = _response.getEntity();  
		        	if (null != _httpEntity)  
		        	{  
		     	 	m_contentLen = (int) _httpEntity.getContentLength();  
		      	 	m_reader = new BufferedInputStream(_httpEntity.getContent());  
		      	}
				_isSuccess = _response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
					} catch (UnknownHostException e) {
				e.printStackTrace();
					} catch (IOException e) {
				e.printStackTrace();
					} catch (Exception e) {
				 e.printStackTrace();
					}
		}
		
		return _isSuccess;
	  }

 
    public void AndroidHttpClose()
    {
            // With the length back at -1, a later returnFile without a new open copies nothing and
            // returns false.
            m_contentLen = -1;
			try {
				if (null != m_reader)								
				        m_reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "httpclose error");
			}
    }

 
    /**
     * Reads the reply in m_rec-sized chunks and returns the text gathered so far. Returns null if
     * no stream was opened or a read fails.
     */
    public String returnResponse()
    {
	    	if(null == m_reader)
	            return null;
            
	    	String _response =null;
	    	ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
	    	
		    int _retnum = 0;  
		    try {  
			    int _ret =0;
			    while (true) 
			    {  
			         _ret = m_reader.read(m_rec);
			         if (_ret == -1)   
				            	{
				            		// At end of stream the text so far is returned, which is null
				            		// for an empty body.
				            		return _response;
				            	}
				            	_retnum += _ret;
				            	// The bytes read so far are decoded together with the default charset.
				            	// Reading stops early when a read ends in 13,10,13,10.
				            	_bytes.write(m_rec, 0, _ret);
				            	// The terminator test looks only at the tail of this read's chunk.
				            	_response = _bytes.toString();
			            	// 有结束符则返回
			            	if (_ret >= 4
			            			&& m_rec[_ret -1] == 10 
			            			&& m_rec[_ret -2] == 13
			            			&& m_rec[_ret -3] == 10
			            			&& m_rec[_ret -4] == 13)
			            		break;
			         }
		        } catch (IOException e) {  
		        	e.printStackTrace();
		        	Log.d(TAG, "returnResponse failed. len="+_retnum);
		            return null;
		        }  
		        return _response;  
    }
    
    /**
     * Copies the open reply body into a file starting at _offset, writing each chunk at its
     * position. When _tmpFile is given, the new offset is recorded under "offset" after every
     * chunk. Returns true only when _offset reached exactly m_contentLen without cancel. An
     * unknown length (-1) copies nothing and returns false.
     */
    public boolean returnFile(String _pathAndFileName
    		,int _offset, MapFile _tmpFile, OnHttpProcess _onProcess)
    {
  		boolean _isSuccess = false;
    	
  		if(null != m_reader)
  		{
  			RandomAccessFile _file;
  			boolean _iscancel = false;
	        try {
	        	_file = new RandomAccessFile(_pathAndFileName, "rw");
			} catch (FileNotFoundException e1) {
			     e1.printStackTrace();
			     return _isSuccess;
			}
    	try {
    				// Bytes past the start offset, left from an older file, are dropped.
    				_file.setLength(_offset);
    				// Copying stops when _offset reaches m_contentLen, at end of stream, or on
    				// cancel. For example, a 5,000-byte reply from offset 0 ends once 5,000 bytes
    				// have been written.
    				while(_offset < m_contentLen)
    				{
	    				int _ret = m_reader.read(m_rec);
	    				if(-1 == _ret)
	    					break;
	    				
	    			   	_file.seek(_offset);
	                    _file.write(m_rec, 0, _ret);
	                    _offset += _ret;
	                    
	                    if(null != _tmpFile)
	                    	 _tmpFile.insertValueAndSave("offset", 
								 			String.valueOf(_offset));
	                    if(null != _onProcess)
	                    {
			    			if (!_onProcess.onProcess(_offset, m_contentLen)) {
			    				_iscancel = true;
			    				Log.d(TAG, "取消Http下载");
			    				break;// 取消了
			    			}
	    				}
    				}
    				
    				// A final progress call reports where copying stopped; its return value is
    				// ignored.
    				if(null != _onProcess)
                    {
		    			_onProcess.onProcess(_offset, m_contentLen);
    				}
    				
                    _file.close();
                    // A stream that ends early leaves _offset short of m_contentLen, so false is
                    // returned while the partial file stays on disk.
                    if(_offset == m_contentLen && !_iscancel)
    						_isSuccess = true;
    				else
    					Log.d(TAG, "下载Http失败");
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    				Log.d(TAG, "下载Http失败");
	    				// After a read or write error the file is closed, false is returned, and
	    				// the bytes written so far remain.
	    				try {
	    					_file.close();
	    				} catch (IOException e1) {
	    				}
	    			}
  			}
    		
    		return _isSuccess;
    }
}
