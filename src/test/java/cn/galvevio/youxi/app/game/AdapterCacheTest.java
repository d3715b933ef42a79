/*
 * Tests AdapterCache.generateHashMapCacheForAdapter, which turns a download cursor into the static
 * adapterCache map keyed by app_package_name. The map is static and outlives a test, so each test
 * nulls it first. One test checks that a later row for the same package replaces the earlier one.
 * The other checks that a null cursor on the first call leaves the column positions unset, so a
 * later cursor with the columns in reverse order still reads correctly.
 */
package cn.galvevio.youxi.app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterCacheTest {

	/**
	 * The columns read from a download cursor. The second test lists the same names in reverse
	 * order.
	 */
	private static final String[] COLUMNS = {"status", "app_package_name", "local_uri", "total_size",
			"bytes_so_far", "reason", "uri", "_id", "media_type", "visibility"};

	@Test
	public void buildsOneEntryPerPackageWithTheLaterRowWinning() {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		cursor.addRow(new Object[]{2, "com.example.a", null, 1000L, 250L, 0, "http://x/a.apk", 1L, "application/vnd.android.package-archive", 0});
		cursor.addRow(new Object[]{8, "com.example.b", "file:///sdcard/b.apk", 500L, 500L, 0, "http://x/b.apk", 2L, "application/vnd.android.package-archive", 1});
		// A second row for com.example.a, with id 3, which must win: the entry has to hold its
		// status 4, 600 bytes and reason 1.
		cursor.addRow(new Object[]{4, "com.example.a", null, 1000L, 600L, 1, "http://x/a.apk", 3L, "application/vnd.android.package-archive", 0});

		AdapterCache.adapterCache = null;
		AdapterCache.generateHashMapCacheForAdapter(cursor);

		// Three rows but only two packages, so two entries.
		assertEquals(2, AdapterCache.adapterCache.size());
		AdapterCacheInfo a = AdapterCache.adapterCache.get("com.example.a");
		assertNotNull(a);
		assertEquals(4, a.status);
		assertEquals(600L, a.currentBytes);
		assertEquals(3L, a.downloadId);
		assertEquals(1, a.reasonId);
		AdapterCacheInfo b = AdapterCache.adapterCache.get("com.example.b");
		assertEquals(8, b.status);
		assertEquals("file:///sdcard/b.apk", b.localUriString);
		assertEquals(1, b.visibility);
	}

	@Test
	public void aFirstCallWithNoCursorLeavesTheColumnsToBeReadFromTheNextCursor() {
		AdapterCache.adapterCache = null;
		AdapterCache.generateHashMapCacheForAdapter(null);
		// the columns in another order than the other test's cursor
		MatrixCursor cursor = new MatrixCursor(new String[]{"visibility", "media_type", "_id", "uri", "reason",
				"bytes_so_far", "total_size", "local_uri", "app_package_name", "status"});
		cursor.addRow(new Object[]{0, "application/vnd.android.package-archive", 7L, "http://x/c.apk", 0, 300L, 900L, null, "com.example.c", 2});
		AdapterCache.generateHashMapCacheForAdapter(cursor);

		AdapterCacheInfo c = AdapterCache.adapterCache.get("com.example.c");
		assertNotNull(c);
		assertEquals(2, c.status);
		assertEquals(300L, c.currentBytes);
		assertEquals(900L, c.totalBytes);
		assertEquals(7L, c.downloadId);
	}
}
