package net.elrirex.thmaps;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Symmetric byte cipher for commercial map tiles: each byte is XORed with the low 8 bits of the
 * key, so the same call encodes a tile for an archive and decodes it when read.
 */
public class EncryptionEngine {

	private final int mKey;

	public EncryptionEngine(int key) {
		mKey = key & 0xff;
	}

	public InputStream encryptInputStream(InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				final int b = super.read();
				return b == -1 ? b : (b ^ mKey);
			}

			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				final int n = super.read(buf, off, len);
				for (int i = off; i < off + n; i++)
					buf[i] ^= mKey;
				return n;
			}
		};
	}
}
