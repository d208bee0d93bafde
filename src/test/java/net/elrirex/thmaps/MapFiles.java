package net.elrirex.thmaps;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Map files for tests: GEMF archives holding real PNG tiles, the format osmdroid opens.
 */
public class MapFiles {
	/** A 256 pixel PNG tile of one colour. */
	public static byte[] tile(int rgb) throws IOException {
		final BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 256, 256);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The tile as a commercial map stores it: each byte XOR the key's low 8 bits. */
	public static byte[] encoded(byte[] tile, int key) {
		final byte[] out = tile.clone();
		for (int i = 0; i < out.length; i++)
			out[i] ^= key;
		return out;
	}

	/** Writes a GEMF archive with one range per tile; tiles are keyed "zoom/x/y". */
	public static File gemf(File file, Map<String, byte[]> tiles) throws IOException {
		file.getParentFile().mkdirs();
		final byte[] source = "tiles".getBytes("UTF-8");
		final int headerSize = 4 * 4 + 4 + source.length + 4 + tiles.size() * 32;
		long rangeData = headerSize;
		long tileData = headerSize + 12L * tiles.size();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(4);
			out.writeInt(256);
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(source.length);
			out.write(source);
			out.writeInt(tiles.size());
			for (String key : tiles.keySet()) {
				final String[] zxy = key.split("/");
				final int x = Integer.parseInt(zxy[1]), y = Integer.parseInt(zxy[2]);
				out.writeInt(Integer.parseInt(zxy[0]));
				out.writeInt(x);
				out.writeInt(x);
				out.writeInt(y);
				out.writeInt(y);
				out.writeInt(0);
				out.writeLong(rangeData);
				rangeData += 12;
			}
			for (byte[] tile : tiles.values()) {
				out.writeLong(tileData);
				out.writeInt(tile.length);
				tileData += tile.length;
			}
			for (byte[] tile : tiles.values())
				out.write(tile);
		}
		return file;
	}

	public static Map<String, byte[]> tiles(Object... keysAndTiles) {
		final Map<String, byte[]> tiles = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < keysAndTiles.length; i += 2)
			tiles.put((String) keysAndTiles[i], (byte[]) keysAndTiles[i + 1]);
		return tiles;
	}
}
