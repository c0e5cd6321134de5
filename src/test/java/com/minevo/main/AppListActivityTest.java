package com.minevo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.freerdp.freerdpcore.application.GlobalApp;
import com.freerdp.freerdpcore.domain.BookmarkBase;
import com.freerdp.freerdpcore.domain.ConnectionReference;
import com.freerdp.freerdpcore.presentation.SessionActivity;
import com.minevo.R;
import com.minevo.authentication.EWebsAuth;
import com.minevo.authentication.EWebsAuthData;
import com.minevo.authentication.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
	private String port;

	@Before
	public void logIn() throws Exception {
		port = AppServerStandIn.port();
		EWebsAuth.RequestAtom atom = new EWebsAuth("alice", "wonderland", "127.0.0.1", Integer.parseInt(port)).eWebsAuthcation();
		Global.applist = new EWebsAuthData("127.0.0.1", port).getAppList(atom.resultStr);
	}

	/** The app list as EwebsLogin opens it. */
	private static AppListActivity open(String port) {
		EwebsLogin login = Robolectric.setupActivity(EwebsLogin.class);
		AppListActivity.instance(login, "alice", "wonderland", "127.0.0.1", port);
		Intent intent = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
	}

	private static View row(AppListActivity list, int position) {
		ListView view = list.getListView();
		return view.getAdapter().getView(position, null, view);
	}

	private static String title(AppListActivity list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
	}

	private static int iconWidth(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void rowsShowNameDescriptionAndIcon() {
		AppListActivity list = open(port);
		assertEquals(2, list.getListAdapter().getCount());
		View notepad = row(list, 0);
		assertEquals("Notepad", title(list, 0));
		assertEquals("Edit plain text files", ((TextView) notepad.findViewById(R.id.info)).getText().toString());
		assertEquals(32, iconWidth(notepad));//the server's GIF
		assertEquals("Calculator", title(list, 1));
		assertEquals(80, iconWidth(row(list, 1)));//defaultapp, scaled
	}

	@Test
	public void refreshRedrawsTheListFromTheServer() throws Exception {
		Global.applist = new ArrayList<EWebsAuthData.AppData>(Global.applist.subList(1, 2));
		AppListActivity list = open(port);
		assertEquals(1, list.getListAdapter().getCount());

		refresh(list);
		AppServerStandIn.await(() -> list.getListAdapter().getCount() == 2);
		assertEquals("Notepad", title(list, 0));
	}

	private static void refresh(AppListActivity list) {
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.applist_refresh));
	}

	@Test
	public void failedRefreshClosesItsDialogWithItsToast() throws Exception {
		HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		unavailable.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
		unavailable.start();
		try {
			for (String down : new String[] {AppServerStandIn.freePort(), String.valueOf(unavailable.getAddress().getPort())}) {
				AppListActivity list = open(down);
				int shown = ShadowToast.shownToastCount();
				refresh(list);
				AppServerStandIn.await(() -> ShadowToast.shownToastCount() > shown);
				assertEquals(list.getString(R.string.error_prompt_netError), ShadowToast.getTextOfLatestToast());
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
				assertEquals(2, list.getListAdapter().getCount());
			}
		} finally {
			unavailable.stop(0);
		}
	}

	@Test
	public void launchOpensTheSessionWithTheApplicationsBookmark() throws Exception {
		AppListActivity list = open(port);
		list.getListView().performItemClick(row(list, 0), 0, 0);
		AppServerStandIn.await(() -> shadowOf(list).peekNextStartedActivity() != null);

		Intent session = shadowOf(list).getNextStartedActivity();
		assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
		assertEquals("Notepad", session.getStringExtra("encode"));
		BookmarkBase bookmark = GlobalApp.getManualBookmarkGateway()
				.findById(ConnectionReference.getManualBookmarkId(session.getStringExtra("conRef")));
		assertEquals("rdp-host.lan", bookmark.getHostname());
		assertEquals(3390, bookmark.getPort());
		assertEquals("rapuser", bookmark.getUsername());
		assertEquals("rap-secret", bookmark.getPassword());
		assertEquals("OFFICE", bookmark.getDomain());
		assertTrue(bookmark.getRemoteProgram(), bookmark.getRemoteProgram()
				.matches("RapShell\\.exe /N:notepad /U:alice /P:\\w+ /T:3600 /S:1 /D:.*"));
		assertEquals(1, GlobalApp.getManualBookmarkGateway().findAll().size());
	}

	@Test
	public void failedLaunchClosesTheDialogAndUnreachableServerGetsItsToast() throws Exception {
		Global.applist.get(0).id = "unknown";
		AppListActivity list = open(port);
		list.getListView().performItemClick(row(list, 0), 0, 0);
		AppServerStandIn.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(list).getNextStartedActivity());

		AppListActivity offline = open(AppServerStandIn.freePort());
		offline.getListView().performItemClick(row(offline, 1), 1, 1);
		AppServerStandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(offline.getString(R.string.TOAST_DATA_ERROR), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(offline).getNextStartedActivity());
	}
}
