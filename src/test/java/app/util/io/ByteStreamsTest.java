package app.util.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.Test;

public class ByteStreamsTest
{

	@Test
	public void readsAStreamLongerThanItsFirstBuffersInShortReads() throws IOException
	{
		// The length passes 8192 and then 8192 + 16384, so the read must grow past two buffer
		// sizes and end on a 1000 byte remainder. The seed keeps the data the same on every run.
		byte[] data = new byte[8192 + 16384 + 1000];
		new Random(7).nextBytes(data);
		// a stream that hands out at most 1000 bytes a read, as a network stream does
		InputStream in = new FilterInputStream(new ByteArrayInputStream(data))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		assertArrayEquals(data, ByteStreams.toByteArray(in));
	}
}
