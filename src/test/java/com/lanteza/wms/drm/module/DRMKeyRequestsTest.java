/*
 * Aims the key and ping requests of three key-server modules at a listening loopback socket and
 * checks that each returns a zero status and no key data. The closing accept must time out,
 * showing that none of the requests opened a connection.
 */
package com.lanteza.wms.drm.module;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.drm.module.buydrm.BuyDRMKeyResponse;
import com.lanteza.wms.drm.module.buydrm.BuyDRMUtils;
import com.lanteza.wms.drm.module.ezdrm.EZDRMKeyResponse;
import com.lanteza.wms.drm.module.ezdrm.EZDRMUtils;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixKeyResponse;
import com.lanteza.wms.drm.module.verimatrix.VerimatrixUtils;

// The key requests of the three modules, aimed at a loopback port: each ends at a hidden string before anything is sent.
public class DRMKeyRequestsTest
{
	@Test
	public void keyRequestsNeverReachTheKeyServer() throws Exception
	{
		// Backlog 1 on a free loopback port; the 300 ms timeout bounds only the final accept.
		try (ServerSocket keyServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			keyServer.setSoTimeout(300);
			int port = keyServer.getLocalPort();
			String url = "http://127.0.0.1:" + port + "/";

			// the HTTP method is a hidden string (""): the connection refuses it, status stays 0
			BuyDRMKeyResponse buyResponse = BuyDRMUtils.keyRequestFast(url, "user", "server", "media1", "key1", "content1", 1000);
			// A request that never completed leaves the response at its defaults: code 0, no key
			// id, not good.
			assertEquals(0, buyResponse.getCode());
			assertNull(buyResponse.getKeyId());
			assertFalse(buyResponse.isGood());
			assertEquals(0, BuyDRMUtils.pingServer(url, 1000));

			EZDRMKeyResponse ezResponse = EZDRMUtils.keyRequest(url, "user", "password", 1000);
			assertEquals(0, ezResponse.code);
			assertNull(ezResponse.keyId);
			assertNull(ezResponse.contentKey);
			assertEquals(0, EZDRMUtils.pingServer(url, 1000));

			// the URL is scheme + host + separator + port + path pieces, all hidden but host and port: "127.0.0.1<port>..." has no scheme
			VerimatrixKeyResponse vResponse = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", port, 1000, false, 5, "session1", 0);
			assertEquals(0, vResponse.code);
			assertNull(vResponse.key);
			assertNull(vResponse.location);
			assertFalse(vResponse.isGoodKey());
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", port, 1000, false).code);
			assertEquals(0, VerimatrixUtils.vermatrixKeyFileCreate("127.0.0.1", port, 1000, false, 5, "session1", 1).code);

			// Placed after every request, so a connection made by any of them would be accepted
			// here instead of timing out.
			assertThrows(SocketTimeoutException.class, keyServer::accept);
		}
	}
}
