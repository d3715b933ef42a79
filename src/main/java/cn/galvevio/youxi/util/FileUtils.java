/*
 * File helpers that append, read, overwrite or recursively delete by dir plus name, with
 * StreamUtils copying and closing the streams. appendFile and readString log IO errors and carry
 * on, while writeFile and toBytes throw them to the caller.
 */
package cn.galvevio.youxi.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具类。dir 可以带或不带结尾的分隔符。
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * 以 UTF-8 把 text 追加到 dir/name 末尾，目录和文件不存在时创建
	 */
	public static void appendFile(String text, String dir, String name) {
		OutputStream out = null;
		try {
			new File(dir).mkdirs();
			// true opens the file in append mode, so repeated calls add to the end instead of
			// overwriting.
			out = new FileOutputStream(new File(dir, name), true);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "appendFile error:" + e.getMessage());
		} finally {
			StreamUtils.close(out);
		}
	}

	/**
	 * 以 UTF-8 读出 dir/name 的全部内容；文件不存在或读失败时返回 ""(不返回 null)
	 */
	public static String readString(Context context, String dir, String name) {
		File file = new File(dir, name);
		// isFile also turns away a directory with that name, which reads as empty.
		if (!file.isFile()) {
			return "";
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return new String(StreamUtils.toByte(in), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "readString error:" + e.getMessage());
			return "";
		} finally {
			StreamUtils.close(in);
		}
	}

	/**
	 * 删除文件；是目录时连同其中内容一起删除
	 */
	public static void deleteFiles(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// listFiles gives null for a plain file, which ends the recursion; children are deleted
		// first because a folder must be empty before its own delete can succeed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 读完输入流并关闭它
	 */
	public static byte[] toBytes(InputStream in) throws IOException {
		try {
			return StreamUtils.toByte(in);
		} finally {
			StreamUtils.close(in);
		}
	}

	/**
	 * 把字节写入 dir/name(覆盖)，目录不存在时创建
	 */
	public static void writeFile(byte[] buffer, String dir, String name) throws IOException {
		new File(dir).mkdirs();
		// The stream is opened before try, so a failure to open throws with nothing left to close.
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(buffer);
		} finally {
			StreamUtils.close(out);
		}
	}
}
