package com.minevo.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.minevo.R;
import com.minevo.authentication.EWebsAuthData;
import com.minevo.authentication.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EwebsLoginTest {
	private static final int[] FIELDS = {R.id.editor_username, R.id.editor_passwd, R.id.editor_hostaddr, R.id.editor_port};
	private String port;

	@Before
	public void setUp() throws Exception {
		Global.applist = null;
		port = AppServerStandIn.port();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static EwebsLogin logIn(String... values) {
		EwebsLogin login = Robolectric.setupActivity(EwebsLogin.class);
		for (int i = 0; i < FIELDS.length; i++)
			((EditText) login.findViewById(FIELDS[i])).setText(values[i]);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(EwebsLogin.EWEBS_PREF, 0);
	}

	@Test
	public void goodLoginSavesTheFieldsFillsTheListAndOpensIt() throws Exception {
		EwebsLogin login = logIn("alice", "wonderland", "127.0.0.1", port);
		AppServerStandIn.await(() -> shadowOf(login).peekNextStartedActivity() != null);

		Intent list = shadowOf(login).getNextStartedActivity();
		assertEquals(AppListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Arrays.asList("alice", "wonderland", "127.0.0.1", port), Arrays.asList(list.getStringExtra("username"),
				list.getStringExtra("passwd "), list.getStringExtra("server"), list.getStringExtra("port")));
		assertEquals("Notepad", Global.applist.get(0).name);
		assertArrayEquals("GIF89a".getBytes(), Arrays.copyOf(Global.applist.get(0).ico_data, 6));
		assertEquals("Calculator", Global.applist.get(1).name);
		assertEquals(0, Global.applist.get(1).ico_data.length);

		EwebsLogin again = Robolectric.setupActivity(EwebsLogin.class);
		for (int id : FIELDS)
			assertEquals(text(login, id), text(again, id));
	}

	@Test
	public void eachEmptyFieldGetsItsToastAndNoRequest() {
		int[] toasts = {R.string.error_prompt_noUsername, R.string.error_prompt_noPasswd,
				R.string.error_prompt_noServerAddr, R.string.error_prompt_noPort};
		for (int i = 0; i < FIELDS.length; i++) {
			String[] values = {"alice", "wonderland", "127.0.0.1", port};
			values[i] = "";
			EwebsLogin login = logIn(values);
			assertEquals(login.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertNull(login.ewebsAuth);
		}
	}

	@Test
	public void failedLoginsGetTheirToasts() throws Exception {
		String[][] cases = {
				{"alice", "wrong", port, "TOAST_USERINFO_ERROR"},
				{"bob", "builder", port, "error_prompt_userBinder"},
				{"carol", "christmas", port, "error_prompt_ikeyUser"},
				{"dave", "nothing", port, "TOAST_NO_APPLIST"},
				{"alice", "wonderland", AppServerStandIn.freePort(), "error_prompt_netError"}};
		Global.applist = new ArrayList<EWebsAuthData.AppData>();//as an earlier good login left it
		Global.applist.add(new EWebsAuthData.AppData());
		for (String[] c : cases) {
			int shown = ShadowToast.shownToastCount();
			EwebsLogin login = logIn(c[0], c[1], "127.0.0.1", c[2]);
			AppServerStandIn.await(() -> ShadowToast.shownToastCount() > shown);
			int toast = R.string.class.getField(c[3]).getInt(null);
			assertEquals(c[0], login.getString(toast), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void settingsDialogShowsTheSavedServerAndSavesWhatIsTyped() {
		prefs().edit().putString("DOMAIN", "apps.example.lan").putString("PORT", "8443").commit();
		EwebsLogin login = Robolectric.setupActivity(EwebsLogin.class);
		login.findViewById(R.id.btn_setting).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText server = dialog.findViewById(R.id.domain_edit);
		EditText serverPort = dialog.findViewById(R.id.port_edit);
		assertEquals("apps.example.lan", server.getText().toString());
		assertEquals("8443", serverPort.getText().toString());

		server.setText("other.example.lan");
		serverPort.setText("9000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("other.example.lan", prefs().getString("DOMAIN", null));
		assertEquals("9000", prefs().getString("PORT", null));
	}
}
