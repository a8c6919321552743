/*
 * Runs HttpRequest against a JDK HttpServer on a free loopback port, which echoes the method, URI
 * and body with status 201. SendRequest returns 0 or -1 while the transfer runs on the request's
 * own thread. Tests therefore join that thread before reading the state, the status code and the
 * received bytes.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private static HttpRequest send(String url, String data, boolean post) throws InterruptedException {
		// Fails unless SendRequest accepts the URL, then joins the request thread so its results
		// are final.
		HttpRequest request = new HttpRequest();
		assertEquals(0, request.SendRequest(url, data, post));
		request.join();
		return request;
	}

	private static String body(HttpRequest request) {
		byte[] data = request.GetReceiveData();
		// Only the reported length is decoded, not the whole array.
		return new String(data, 0, request.GetReceiveDataLength());
	}

	@Test
	public void getAndPostCompleteAndDownloadToAFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] in = exchange.getRequestBody().readAllBytes();
			String text = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(in);
			exchange.sendResponseHeaders(201, text.length());
			exchange.getResponseBody().write(text.getBytes());
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			HttpRequest get = send(base + "/rank", "id=7&n=2", false);
			assertEquals(HttpRequest.S_COMPLETE, get.GetState());
			assertEquals(201, get.GetStatusCode());
			// For GET, the data is appended to the URL as a query and the body is empty; for POST,
			// it is sent as the body.
			assertEquals("GET /rank?id=7&n=2 ", body(get));
			assertEquals("POST /rank score=10", body(send(base + "/rank", "score=10", true)));

			String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/dl/";
			HttpRequest download = new HttpRequest();
			// With a file path set, the response is written to a file named for the part of the
			// URL's last segment before the dot: team.vlist becomes team. The file holds the
			// 24-byte echo, and the temporary download file is gone.
			download.SetFilePath(dir);
			download.SendRequest(base + "/data.v2/team.vlist", null, false);
			download.join();
			assertEquals(HttpRequest.S_COMPLETE, download.GetState());
			assertEquals("GET /data.v2/team.vlist ", Files.readString(new File(dir, "team").toPath()));
			assertEquals(24, download.GetReceiveDataLength());
			assertFalse(new File(dir, HttpRequest.DOWNLOAD_TMP_FILE).exists());
		} finally {
			server.stop(0);
		}
		// Once the server has stopped, the connection fails: the state is S_ERROR and the status
		// code is -1.
		HttpRequest refused = send(base + "/rank", null, false);
		assertEquals(HttpRequest.S_ERROR, refused.GetState());
		assertEquals(-1, refused.GetStatusCode());
	}

	@Test
	public void malformedUrlIsAnError() {
		HttpRequest request = new HttpRequest();
		// An unsupported scheme fails at once: SendRequest returns -1 and the state is already
		// S_ERROR, with no thread to join.
		assertEquals(-1, request.SendRequest("flick://rank", "id=7", false));
		assertEquals(HttpRequest.S_ERROR, request.GetState());
	}
}
