/*
 * Runs DBA_Pics against a Robolectric database: pictures of different ages go in through
 * insertPics and come back as ids through queryAll, newest first, cut by each LoginScreen.PICS_*
 * limit. Then updateStatus, reinsertion, queryById, close and reopen, and deleteAll are checked in
 * turn on the same adapter, so each step sees the rows that the earlier steps left.
 */
package com.jalsario.fbphotos.db;

import static org.junit.Assert.assertEquals;

import com.jalsario.fbphotos.LoginScreen;
import com.jalsario.fbphotos.Pic;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBA_PicsTest {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final DBA_Pics dba = (DBA_Pics) new DBA_Pics(RuntimeEnvironment.getApplication()).openToRead();

	private static Pic pic(long id, long ageDays) {
		Pic pic = new Pic();
		pic.set_p_id(id);
		pic.set_source("https://example.invalid/" + id);
		// The extra minute puts every picture in the past, so pic(2, 0) is one minute old and
		// pic(3, 20) is 20 days and one minute old.
		pic.set_created_time(System.currentTimeMillis() - ageDays * DAY_MS - 60000);
		pic.set_u_id(7);
		pic.set_u_name("Owner");
		return pic;
	}

	private List<Long> ids(int limit) {
		List<Long> ids = new ArrayList<Long>();
		Cursor cursor = dba.queryAll(limit);
		while (cursor.moveToNext()) {
			ids.add(Pic.setFromCursor(cursor).get_p_id());
		}
		return ids;
	}

	@Test
	public void photoCache() throws Exception {
		dba.insertPics(new ArrayList<Pic>(Arrays.asList(pic(1, 400), pic(2, 0), pic(3, 20), pic(4, 100))));
		// Ages 0, 20, 100 and 400 days give ids 2, 3, 4, 1, newest first; the week limit keeps
		// only age 0, month adds age 20, year adds age 100, and age 400 shows only with PICS_ALL.
		assertEquals(Arrays.asList(2L, 3L, 4L, 1L), ids(LoginScreen.PICS_ALL));
		assertEquals(Arrays.asList(2L), ids(LoginScreen.PICS_WEEK));
		assertEquals(Arrays.asList(2L, 3L), ids(LoginScreen.PICS_MONTH));
		assertEquals(Arrays.asList(2L, 3L, 4L), ids(LoginScreen.PICS_YEAR));

		assertEquals(1, dba.updateStatus(3L));
		// Id 3, marked by updateStatus, stays out of queryAll even though it is inserted again as
		// the newest picture, while queryById still finds its row; id 9 was never inserted, so its
		// cursor is empty.
		dba.insertPics(new ArrayList<Pic>(Arrays.asList(pic(3, 0), pic(5, 1))));
		assertEquals("a known _id keeps its status", Arrays.asList(2L, 5L, 4L, 1L), ids(LoginScreen.PICS_ALL));
		assertEquals(1, dba.queryById(3).getCount());
		assertEquals(0, dba.queryById(9).getCount());

		dba.close();
		dba.openToRead();
		assertEquals("open again after close", 4, ids(LoginScreen.PICS_ALL).size());

		dba.deleteAll();
		assertEquals(0, ids(LoginScreen.PICS_ALL).size());
	}
}
