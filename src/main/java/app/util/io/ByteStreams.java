package app.util.io;

import app.util.check.Preconditions;
import app.util.math.IntMath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

public final class ByteStreams
{

	/**
	 * Copies the buffers front to back into one array of totalLen bytes and removes them from
	 * bufs. The last buffer used may be only partly filled.
	 */
	private static byte[] concatBuffers(Deque<byte[]> bufs, int totalLen)
	{
		byte[] result = new byte[totalLen];
		int remaining = totalLen;
		while (remaining > 0)
		{
			byte[] buf = bufs.removeFirst();
			int bytesToCopy = Math.min(remaining, buf.length);
			int resultOffset = totalLen - remaining;
			System.arraycopy(buf, 0, result, resultOffset, bytesToCopy);
			remaining -= bytesToCopy;
		}
		return result;
	}

	/**
	 * Max array length on JVM.
	 */
	private static final int MAX_ARRAY_LEN = Integer.MAX_VALUE - 8;

	/**
	 * Large enough to never need to expand, given the geometric progression of buffer sizes.
	 */
	private static final int TO_BYTE_ARRAY_DEQUE_SIZE = 20;

	private static byte[] readChunks(InputStream in, Deque<byte[]> bufs, int totalLen)
			throws IOException
	{
		int bufSize = 8192;
		// Chunks double from 8192 bytes (8192, 16384, 32768, ...), and each is capped so the total
		// never passes MAX_ARRAY_LEN.
		while (totalLen < MAX_ARRAY_LEN)
		{
			int remainingLimit = MAX_ARRAY_LEN - totalLen;
			int chunkSize = Math.min(bufSize, remainingLimit);
			byte[] buf = new byte[chunkSize];
			bufs.add(buf);
			int off = 0;
			// read may return fewer bytes than asked, so each buffer is filled completely before a
			// larger one is allocated. A 10000-byte stream fills 8192 bytes, then 1808 of a
			// 16384-byte buffer, then reads -1.
			while (off < buf.length)
			{
				int r = in.read(buf, off, buf.length - off);
				if (r == -1)
				{
					return concatBuffers(bufs, totalLen);
				}
				off += r;
				totalLen += r;
			}
			// Saturating the doubled size is fine, since it's just an upper bound.
			bufSize = IntMath.saturatedMultiply(bufSize, 2);
		}

		// Reached the maximum array length; fail if the stream has more data.
		if (in.read() != -1)
		{
			throw new OutOfMemoryError("input is too large to fit in a byte array");
		}
		return concatBuffers(bufs, MAX_ARRAY_LEN);
	}

	/**
	 * Reads all bytes from an input stream into a byte array. Does not close the stream.
	 *
	 * @param   in the input stream to read from
	 * @return a byte array containing all the bytes from the stream
	 * @throws IOException if an I/O error occurs
	 */
	public static byte[] toByteArray(InputStream in) throws IOException
	{
		Preconditions.checkNotNull(in);

		// Presize the ArrayDeque to avoid ever needing to expand.
		ArrayDeque<byte[]> bufs =  new ArrayDeque<>(TO_BYTE_ARRAY_DEQUE_SIZE);

		int totalLen = 0;

		return readChunks(in, bufs, totalLen);
	}

	// Creates an OutputStream that throws away all bytes; the instance is not kept.
	static
	{
		new OutputStream()
		{
			@Override
			public void write(byte[] b)
			{
				Preconditions.checkNotNull(b);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				Preconditions.checkNotNull(b);
			}

			@Override
			public void write(int b)
			{
				// ignore
			}

			@Override
			public String toString()
			{
				return "ByteStreams.nullOutputStream()";
			}
		};
	}
}
