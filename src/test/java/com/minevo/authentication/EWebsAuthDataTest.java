package com.minevo.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class EWebsAuthDataTest {
	private final EWebsAuthData data = new EWebsAuthData("127.0.0.1", "1");

	@Test
	public void readsResultsAndFieldsAndRejectsBrokenReplies() throws Exception {
		assertEquals(0, data.getResult("<reply><result>0</result><app><id>a</id><name>A</name></app></reply>"));
		assertEquals(-9, data.getResult("<reply>\n <result> -9 </result>\n</reply>"));
		assertEquals(0, data.getAppList("<reply><result>0</result></reply>").size());

		HashMap<String, Object> failed = data.getAppInfo("<reply><result>-1</result></reply>");
		assertEquals(1, failed.size());
		assertEquals("-1", failed.get("result"));
		assertEquals("rdp:3389", data.getAppInfo("<reply><result>0</result><Server_address>rdp:3389</Server_address></reply>")
				.get("Server_address"));

		for (String broken : new String[] {"<reply><result>0</reply>", "<reply></reply>", "not xml"}) {
			try {
				data.getResult(broken);
				fail(broken);
			} catch (IOException expected) {
			}
		}
	}
}
