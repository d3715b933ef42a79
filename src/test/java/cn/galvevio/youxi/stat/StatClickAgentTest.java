package cn.galvevio.youxi.stat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatClickAgentTest {

	private static LinkedHashMap<String, String> event(String... values) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < values.length; i++) {
			map.put("k" + i, values[i]);
		}
		return map;
	}

	@Test
	public void onEventAppendsOneLineOfValuesUnderTheBase64Name() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		StatClickAgent.onEvent(context, event("location", "p4", "", "", "2024-01-02 03:04:05", "1234"));
		StatClickAgent.onEvent(context, event("enter", "2024-01-02 03:04:06", ""));
		assertEquals("bG9n", StatClickAgent.LOG_NAME);
		File log = new File(context.getFilesDir(), "bG9n");
		assertEquals("location|p4|||2024-01-02 03:04:05|1234\r\nenter|2024-01-02 03:04:06|\r\n",
				new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}
}
