package com.ellavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellavex.model.Settings;
import com.ellavex.ui.error.ProxyErrorPanel;

import java.net.ServerSocket;

import org.junit.Test;

/** Issue 4, job 4: proxy arguments are applied to the settings and an unreachable proxy is reported. */
public class ProxyArgsTest {

	@Test
	public void proxyArgumentsAreAppliedAndChecked() throws Exception {
		App.newHome();
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		App.start("-ip", "localhost", "-port", "" + closed);
		App.dialog(ProxyErrorPanel.class);
		Settings settings = DesktopEncoder.getInstance().getProfile();
		assertTrue(settings.isUseHttpsProxy());
		assertEquals("localhost", settings.getProxyHttpsHost());
		assertEquals("" + closed, settings.getProxyHttpsPort());
	}
}
