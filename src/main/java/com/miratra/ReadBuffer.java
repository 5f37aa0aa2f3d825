/*
 * Append-only byte store: readBytes copies chunks in at m_fill, and getbytesfill returns
 * everything written since the last read. m_data starts at 8192 bytes and doubles as needed, to at
 * most MAX_BUF_SIZE. m_bb wraps the current array, and its position, mirrored in m_pos, marks what
 * has been read. clear resets both marks for reuse.
 */
package com.miratra;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ReadBuffer
{
	static int MAX_BUF_SIZE = 5242880;
	int m_readbuffersize;
	int m_size = 8192;
	byte[] m_data = new byte[m_size];
	byte[] m_tmpData = new byte[1024];
	ByteBuffer m_bb = ByteBuffer.wrap(m_data);
	int m_pos = 0;
	int m_fill = 0;

	/**
	 * Doubles capacity, for example 8192 to 16384, capped at MAX_BUF_SIZE. It copies the old bytes
	 * and rewraps the array at m_pos, and it returns false once the cap is reached.
	 */
	boolean resize()
	{
		boolean resized = false;
		if (m_size < MAX_BUF_SIZE)
		{
			int size = m_size * 2;
			if (size > MAX_BUF_SIZE)
			{
				size = MAX_BUF_SIZE;
			}
			byte[] tmp = new byte[size];
			System.arraycopy(m_data, 0, tmp, 0, m_size);
			m_size = size;
			m_data = tmp;
			m_bb = ByteBuffer.wrap(m_data);
			((Buffer) m_bb).position(m_pos);
			resized = true;
		}
		return resized;
	}

	public byte[] getArray()
	{
		return m_data;
	}
	
	public void clear()
	{
		((Buffer) m_bb).position(0);
		m_pos = 0;
		m_fill = 0;
	}

	/**
	 * Grows until the chunk fits. It returns the count copied, 0 when the chunk cannot fit even at
	 * the cap (nothing is copied then), or −1 passed through unchanged.
	 */
	public int readBytes(byte[] _bytes, int _length)
	{
		int remaining = _length;
		if(remaining == -1)
		{
			return -1;
		}
		while (true)
		{
			if (m_size - m_fill >= remaining)
			{
				System.arraycopy(_bytes, 0, m_data, m_fill, remaining);
				m_fill += remaining;
				return remaining;
			}
			else
			{
				if (resize())
				{
					continue;
				}
				else
				{
					return 0;
				}
			}
		}
	}

	/**
	 * Returns the bytes from m_pos up to m_fill and moves m_pos to m_fill; it returns an empty
	 * array when nothing new was written.
	 */
	public byte[] getbytesfill()
	{
		byte[] _ret;
		int _len = m_fill - m_pos;
		_ret = new byte[_len];
		m_bb.get(_ret, 0, _len);
		m_pos = m_bb.position();
		return _ret;
	}
}
