/*
 * Runs BlueToothInterface against Robolectric's Bluetooth shadows. A device broadcast fills its
 * list of found servers, then a server or client worker thread reads fixed-size blocks from the
 * socket. The tests feed bytes through the shadow socket's input feeder and poll the interface
 * from the test thread. They reach the worker threads and the listening socket by reflection,
 * through their private field names. After setup(game, 3, 6), the tests here receive six-byte
 * blocks and send three bytes.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.obririx.UEFAFLICK.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BlueToothInterfaceTest {
	/**
	 * Two six-byte blocks whose first bytes differ (1 and 9), so a check can tell which block the
	 * receive buffer holds.
	 */
	private static final byte[] A = {1, 2, 3, 4, 5, 6}, B = {9, 8, 7, 6, 5, 4};

	/**
	 * Polls the condition every 10 ms and fails once 500 polls have passed, which caps the wait
	 * for a worker thread at about five seconds.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue(i < 500);
			Thread.sleep(10);
		}
	}

	/**
	 * Starts a search and sends one ACTION_FOUND broadcast for the device; the looper must idle
	 * before the receiver records it in the found list.
	 */
	private static BlueToothInterface found(NativeLibLoader game, BluetoothDevice pad) {
		BlueToothInterface bt = new BlueToothInterface();
		bt.setup(game, 3, 6);
		bt.searchServer();
		game.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
		shadowOf(Looper.getMainLooper()).idle();
		return bt;
	}

	/** Sends one block, checks it is received, then that the next waits for endReceiveDataBuffer, and that the send buffer goes out. */
	private static void exchange(BlueToothInterface bt, BluetoothSocket socket, Thread worker) throws Exception {
		ShadowBluetoothSocket s = shadowOf(socket);
		s.getInputStreamFeeder().write(A, 0, 4);
		// After half a block, 50 ms later, the worker has still handed nothing on; the last two
		// bytes complete it.
		Thread.sleep(50);
		assertFalse(bt.isEnableReceiveData());
		s.getInputStreamFeeder().write(A, 4, 2);
		await(bt::isEnableReceiveData);
		assertArrayEquals(A, bt.getReceiveDataBuffer());
		// B arrives while A is still unclaimed; the buffer keeps A until endReceiveDataBuffer lets
		// the worker go on.
		s.getInputStreamFeeder().write(B);
		Thread.sleep(50);
		assertArrayEquals(A, bt.getReceiveDataBuffer());
		bt.endReceiveDataBuffer();
		// Waiting until the first byte is 9 tells B apart from A, which was still in the buffer.
		await(() -> bt.isEnableReceiveData() && bt.getReceiveDataBuffer()[0] == 9);
		assertArrayEquals(B, bt.getReceiveDataBuffer());

		// Three bytes are copied, and exactly those three (9, 8, 7) are read from the socket's
		// output sink.
		System.arraycopy(B, 0, bt.getSendDataBuffer(), 0, 3);
		bt.sendDataBuffer();
		byte[] sent = new byte[3];
		assertEquals(3, s.getOutputStreamSink().read(sent));
		assertArrayEquals(new byte[] {9, 8, 7}, sent);
		bt.cancel();
		// Cancel must end the worker within five seconds.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void searchThenServeAndConnectExchangeBlocks() throws Exception {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(pad).setName("Pad");
		BlueToothInterface server = found(game, pad);
		// The device appears once in the found list, and its name and address come back as raw
		// bytes.
		assertEquals(1, server.findServers());
		assertArrayEquals("Pad".getBytes(), server.getFindServerName(0));
		assertArrayEquals("00:11:22:33:44:55".getBytes(), server.getFindServerAddress(0));

		server.startServer();
		// deviceConnected hands back the socket that the listening worker accepted, so feeding
		// that socket reaches the server worker.
		Thread worker = getField(server, "mServerThread");
		BluetoothServerSocket listening = getField(worker, "mServerSocket");
		exchange(server, shadowOf(listening).deviceConnected(pad), worker);

		BlueToothInterface client = found(game, pad);
		// After clear(), the repeated broadcast leaves a list of one entry, which is index 0 for
		// connectServer.
		client.clear();
		game.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, client.findServers());
		client.connectServer(0);
		worker = getField(client, "mClientThread");
		exchange(client, pad.createRfcommSocketToServiceRecord(UUID.randomUUID()), worker);
	}

	@Test
	public void droppedLinkEndsItsWorkerAndCanBeSetUpAgain() throws Exception {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		BlueToothInterface bt = found(game, pad);
		bt.startServer();
		Thread worker = getField(bt, "mServerThread");
		BluetoothServerSocket listening = getField(worker, "mServerSocket");
		// The feeder is closed after four of the six bytes: the worker ends and no block is marked
		// ready.
		ShadowBluetoothSocket s = shadowOf(shadowOf(listening).deviceConnected(pad));
		// The peer closes part way through a block: nothing is handed on and the worker ends.
		s.getInputStreamFeeder().write(A, 0, 4);
		s.getInputStreamFeeder().close();
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertFalse(bt.isEnableReceiveData());

		// Cancelled, it sends nothing and can serve again.
		bt.cancel();
		// After cancel, sendDataBuffer is called with no link, and startServer makes a fresh
		// worker and listening socket.
		bt.sendDataBuffer();
		bt.startServer();
		Thread again = getField(bt, "mServerThread");
		listening = getField(again, "mServerSocket");
		PipedOutputStream peer = shadowOf(shadowOf(listening).deviceConnected(pad)).getInputStreamFeeder();
		// The peer sends a byte and is gone: every read after it fails, and the worker ends.
		Thread gone = new Thread(() -> {
			try {
				peer.write(1);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		gone.start();
		gone.join();
		again.join(5000);
		assertFalse(again.isAlive());
		bt.cancel();
	}

	/**
	 * Makes the adapter refuse to listen, as when Bluetooth is off.
	 */
	@Implements(BluetoothAdapter.class)
	public static class ShadowBluetoothOff extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("Bluetooth is off");
		}
	}

	@Test
	@Config(shadows = ShadowBluetoothOff.class)
	public void serverThatCannotListenEndsQuietly() throws Exception {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		BlueToothInterface bt = new BlueToothInterface();
		bt.setup(game, 3, 6);
		// A default handler records any exception escaping a thread, so the null check shows the
		// worker handled the listening failure itself. The old handler is put back in finally.
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			bt.startServer();
			Thread worker = getField(bt, "mServerThread");
			worker.join(5000);
			assertFalse(worker.isAlive());
			assertNull(crash[0]);
			bt.cancel();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
