package com.ixnevex.jcg.sobeyhive.install.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * 文件扩展:文件编码识别与按编码读取
 */
public class FileExpand extends File {

	private static final long serialVersionUID = -5519422377620839571L;

	/**
	 * 编码识别时最多读取的字节数
	 */
	private static final int DETECT_SIZE = 64 * 1024;

	public FileExpand(String pathname) {
		super(pathname);
	}

	/**
	 * 识别文件编码,无法识别时返回 defaultCode
	 */
	public static String parseFileCode(String fileName, String defaultCode) throws IOException {
		try (InputStream in = new FileInputStream(fileName)) {
			return parseFileCode(in, defaultCode);
		}
	}

	/**
	 * 识别流的编码(读取流开头的内容,不关闭流):
	 * 有 BOM 时按 BOM 判断;否则内容含非 ASCII 字符且是合法 UTF-8 时返回 UTF-8;其它返回 defaultCode
	 */
	public static String parseFileCode(InputStream in, String defaultCode) throws IOException {
		if (in == null) {
			return defaultCode;
		}
		byte[] buf = new byte[DETECT_SIZE];
		int len = 0;
		int n;
		while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
			len += n;
		}
		String bom = bomCode(buf, len);
		if (bom != null) {
			return bom;
		}
		boolean ascii = true;
		for (int i = 0; i < len; i++) {
			if (buf[i] < 0) {
				ascii = false;
				break;
			}
		}
		if (ascii) {
			return defaultCode;
		}
		// 截断位置可能落在多字节字符中间,去掉末尾不完整的 UTF-8 字符
		int end = len;
		if (len == buf.length) {
			int i = len - 1;
			while (i > 0 && (buf[i] & 0xC0) == 0x80 && len - i < 4) {
				i--;
			}
			end = i;
		}
		try {
			StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(buf, 0, end));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return defaultCode;
		}
	}

	private static String bomCode(byte[] b, int len) {
		if (len >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		if (len >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
			return "UTF-16LE";
		}
		if (len >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
			return "UTF-16BE";
		}
		return null;
	}

	/**
	 * 自动识别编码(默认 UTF-8)打开文件
	 */
	public static BufferedReader getFileBufferedReader(File file) throws IOException {
		String code = parseFileCode(file.getPath(), "UTF-8");
		return getFileBufferedReader(file.getPath(), code);
	}

	/**
	 * 按指定编码打开文件,跳过文件开头的 BOM
	 */
	public static BufferedReader getFileBufferedReader(String fileName, String code) throws IOException {
		PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(new FileInputStream(fileName)), 3);
		try {
			byte[] head = new byte[3];
			int len = 0;
			int n;
			while (len < head.length && (n = in.read(head, len, head.length - len)) > 0) {
				len += n;
			}
			String bom = bomCode(head, len);
			int bomLen = bom == null ? 0 : (bom.equals("UTF-8") ? 3 : 2);
			if (len > bomLen) {
				in.unread(head, bomLen, len - bomLen);
			}
			return new BufferedReader(new InputStreamReader(in, code));
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}
}
