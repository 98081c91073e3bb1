/*
 * Reads the title, artist, album and year from an MP3's tags. fromId3v2 loads the whole ID3v2 tag
 * body and walks its frames by offset, while fromId3v1 cuts fixed-width fields from the 128-byte
 * trailer. The private helpers decode the text and the big-endian or syncsafe integers for both.
 */
package com.valvotia.wannaonefullalbum;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The tags of an audio file (title, artist, album, year), read from its ID3 tag. A field the tag
 * lacks is null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	/**
	 * Never longer than four characters: longer ID3v2 dates are cut, and ID3v1 keeps only four
	 * bytes.
	 */
	public String year;

	/**
	 * Reads the ID3v2 tag (versions 2.2 to 2.4) at the start of a file; null when the file starts
	 * without one.
	 */
	public static TrackInfo fromId3v2(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		data.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return null;
		}
		int version = header[3];
		// The syncsafe size excludes the ten-byte header, so tag holds exactly the frames and any
		// padding.
		byte[] tag = new byte[syncsafe(header, 6)];
		data.readFully(tag);
		int pos = 0;
		if ((header[5] & 0x40) != 0) {
			// skip the extended header
			pos = version == 4 ? syncsafe(tag, 0) : int32(tag, 0) + 4;
		}
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		TrackInfo info = new TrackInfo();
		// A zero byte where a frame ID would start marks padding, which ends the frames.
		while (pos + headerLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			// v2.2 stores a three-byte size after its three-byte ID; int32 from pos+2 also takes
			// the ID's last byte, which the 0xffffff mask drops. A v2.3 size with its top bit set
			// turns negative and ends the loop below.
			int size = version == 2 ? int32(tag, pos + 2) & 0xffffff : version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
			int start = pos + headerLength;
			if (size < 0 || start + size > tag.length) {
				break;
			}
			if (id.equals("TIT2") || id.equals("TT2")) {
				info.title = text(tag, start, size);
			} else if (id.equals("TPE1") || id.equals("TP1")) {
				info.artist = text(tag, start, size);
			} else if (id.equals("TALB") || id.equals("TAL")) {
				info.album = text(tag, start, size);
			} else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
				String date = text(tag, start, size);
				// A v2.4 TDRC value of the form yyyy-MM-dd keeps only its yyyy.
				info.year = date.length() > 4 ? date.substring(0, 4) : date;
			}
			pos = start + size;
		}
		return info;
	}

	/** Reads an ID3v1 tag, the last 128 bytes of a file; null when they are not one. */
	public static TrackInfo fromId3v1(byte[] last128) {
		if (last128.length != 128 || last128[0] != 'T' || last128[1] != 'A' || last128[2] != 'G') {
			return null;
		}
		TrackInfo info = new TrackInfo();
		// ID3v1 fields sit at fixed offsets after TAG: 30 bytes each for title, artist and album,
		// then four for the year. Unlike fromId3v2, every field is set here, as an empty string
		// when blank.
		info.title = latin1(last128, 3, 30);
		info.artist = latin1(last128, 33, 30);
		info.album = latin1(last128, 63, 30);
		info.year = latin1(last128, 93, 4);
		return info;
	}

	private static String text(byte[] b, int offset, int length) {
		if (length < 1) {
			return "";
		}
		Charset charset;
		// The first body byte names the encoding: 1 is UTF-16 with a byte order mark, 2 is
		// UTF-16BE and 3 is UTF-8. Any other value is read as Latin-1.
		switch (b[offset]) {
			case 1:
				charset = StandardCharsets.UTF_16;
				break;
			case 2:
				charset = StandardCharsets.UTF_16BE;
				break;
			case 3:
				charset = StandardCharsets.UTF_8;
				break;
			default:
				charset = StandardCharsets.ISO_8859_1;
				break;
		}
		String s = new String(b, offset + 1, length - 1, charset);
		int end = s.indexOf('\0');
		return (end >= 0 ? s.substring(0, end) : s).trim();
	}

	private static String latin1(byte[] b, int offset, int length) {
		String s = new String(b, offset, length, StandardCharsets.ISO_8859_1);
		int end = s.indexOf('\0');
		return (end >= 0 ? s.substring(0, end) : s).trim();
	}

	private static int syncsafe(byte[] b, int i) {
		// Seven bits per byte, so bytes 00 00 02 01 give 2 << 7 | 1 = 257.
		return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
	}

	private static int int32(byte[] b, int i) {
		return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
	}
}
