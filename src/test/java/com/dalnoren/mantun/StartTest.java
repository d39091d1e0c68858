/*
 * Starts the app and checks that the home tab's pull-to-refresh list gets an adapter holding more
 * rows than its headers, and that the server's store has ads for that list to show.
 */
package com.dalnoren.mantun;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dalnoren.mantun.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startGoesOnToTheHomeTabWithTheShopsGoods() {
		MainActivity main = startApp();
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.listview_home)).getRefreshableView();
		// two header rows (pull-to-refresh, home head), then the shop's ads
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		assertTrue(server.store.ads.size() > 0);
	}
}
