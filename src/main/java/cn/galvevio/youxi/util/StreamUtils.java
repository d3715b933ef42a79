/*
 * Stream helpers: a close that ignores null and IO errors, and a read of a whole stream into a
 * byte array.
 */
package cn.galvevio.youxi.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * 关闭流(Reader / InputStream / OutputStream)，null 或关闭出错都忽略
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读完输入流，返回全部字节；流由调用者关闭
	 */
	public static byte[] toByte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// Copies in 4096-byte chunks until read returns -1, so the whole content is held in memory
		// at once.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}
}
