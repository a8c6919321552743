/*
 * Runs an Android Bluetooth RFCOMM link that trades fixed-size byte blocks with one peer, acting
 * as either server or client. setup must run first: it allocates the send and receive buffers and
 * the list of found devices. searchServer fills that list from discovery broadcasts as
 * "name\naddress" entries, which the getters split and connectServer uses. startServer or
 * connectServer starts a worker thread that connects and then keeps refilling the receive buffer,
 * using a handshake under this object's lock with the caller. cancel stops discovery and both
 * workers so a role can be chosen again.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BlueToothInterface {
	/*
	 * Bluetooth関連
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The server listens and the client connects with this same UUID, so both devices must use it
	 * to find each other.
	 */
	private UUID mUUID = UUID.fromString("ffc5e1ff-dda3-4e6c-9ac4-59a0fa2ae406");
	/**
	 * Each entry is "name\naddress". It is created in setup, so setup must run before searching,
	 * listing or connecting.
	 */
	private ArrayAdapter<String> mCandidateServers;
	private BroadcastReceiver mReceiver;

	/*
	 * 送受信関連
	 */
	protected int mSendDataBufferSize;
	protected byte[] mSendDataBuffer;
	protected int mReceiveDataBufferSize;
	protected byte[] mReceiveDataBuffer;
	/**
	 * True once a full block is in the receive buffer and the caller has not yet released it. It
	 * is guarded by this object's lock.
	 */
	protected boolean isEnableReceivedData;
	/**
	 * True when the caller has released the receive buffer, so the worker may overwrite it with
	 * the next block.
	 */
	protected boolean endReceivedData;

	public boolean isEnableReceiveData() {
		synchronized(this) {
			return isEnableReceivedData;
		}
	}
	/**
	 * Returns the live array. Read it after isEnableReceiveData is true and before
	 * endReceiveDataBuffer, because after that call the worker may overwrite it.
	 */
	public byte[] getReceiveDataBuffer() {
		return mReceiveDataBuffer;
	}
	public void endReceiveDataBuffer() {
		synchronized(this) {
			endReceivedData = true;
		}
	}
	/**
	 * Fill this array in place, then call sendDataBuffer, which writes the whole array every time.
	 */
	public byte[] getSendDataBuffer() {
		return mSendDataBuffer;
	}

	public long getTimerMS()
	{
		long    dbgTime;

		dbgTime = System.nanoTime();

		// Dividing by 1000 twice turns nanoseconds into milliseconds, e.g. 5,000,000,000 ns gives
		// 5000. nanoTime has an arbitrary origin, so only differences between two results are
		// meaningful.
		return dbgTime / 1000L / 1000L;
	}

	/*
	 * その他
	 */
	private Activity mActivity;

	/*
	 * スレッド制御
	 */
	private final int mType_None = 0;
	private final int mType_Server = 1;
	private final int mType_Client = 2;

	private ServerThread mServerThread = null;
	private ClientThread mClientThread = null;
	/**
	 * Stays None until startServer or connectServer picks a role, and is reset by cancel.
	 */
	private int mType = mType_None;
	/*
	 * Bluetooth処理
	 */
	BlueToothInterface() {
	}

	public void setup(Activity activity, int sendDataSize, int receiveDataSize) {
		// If the activity is null or a size is not positive, the call does nothing and any earlier
		// state is kept.
		if ((activity != null) && (sendDataSize > 0) && (receiveDataSize > 0)) {
			mSendDataBufferSize = sendDataSize;
			mReceiveDataBufferSize = receiveDataSize;

			mSendDataBuffer = new byte[mSendDataBufferSize];
			for(int i = 0; i < mSendDataBufferSize; i++)
			{
				mSendDataBuffer[i] = 0;
			}
			mReceiveDataBuffer = new byte[mReceiveDataBufferSize];
			for(int i = 0; i < mReceiveDataBufferSize; i++)
			{
				mReceiveDataBuffer[i] = 0;
			}
			isEnableReceivedData = false;
			// Starting as released lets the worker's first receive begin at once.
			endReceivedData = true;

			mActivity = activity;

	        // 利用可能なサーバー一覧を格納するための配列リスト
			mCandidateServers = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
			mReceiver = null;
		}
	}
	public void clear() {
		if ( mReceiver != null ) {
			// ブロードキャストレシーバをはがす
			mActivity.unregisterReceiver( mReceiver );
			mReceiver = null;
		}
	}

    /**
     * サーバーを検索
     */
	public void searchServer() {
		// 探索中の場合は終了
		if ( mBluetoothAdapter.isDiscovering() ) {
			return;
		}

		// 前回の検索結果が残っている場合にクリア
		if ( mReceiver != null ) {
			// ブロードキャストレシーバをはがす
			mActivity.unregisterReceiver( mReceiver );
			mReceiver = null;
		}

		// ブロードキャストレシーバを登録
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each found device adds one entry. A device reported more than once is added
                // again.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice devFound = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // 「名前\nアドレス」の形式で一覧に追加
                    mCandidateServers.add( devFound.getName() + "\n" + devFound.getAddress() );
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) ) {
                    // ブロードキャストレシーバをはがす
                    context.unregisterReceiver(mReceiver);
        			// The receiver removes itself when discovery ends, and clearing the field
        			// keeps clear and searchServer from unregistering it a second time.
        			mReceiver = null;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts, so no found event comes before it is
        // listening.
        mActivity.registerReceiver(mReceiver, filter);

		// 検索一覧を更新
		mCandidateServers.clear();

		// 検索を開始
		mBluetoothAdapter.startDiscovery();
	}

	/**
	 * 検出したサーバ数を取得
	 * @return サーバ数
	 */
	public int findServers() {
		return mCandidateServers.getCount();
	}
	public byte[] getFindServerName(int no) {
		byte[] ret = null;

		int len;
		len = mCandidateServers.getCount();
		// Only the upper bound is checked.
		if (no < len) {
			String work;
			work = mCandidateServers.getItem(no);
			if ( work != null ) {
				int idx;
				idx = work.indexOf("\n");
		        // Text before the first newline is the name, e.g. "Dev\n00:11:22:33:44:55" gives
		        // "Dev". getBytes uses the platform default charset.
		        work = work.substring(0, idx);
				if (work != null) {
					ret = work.getBytes();
				}
			}
		}

		return ret;
	}
	public byte[] getFindServerAddress(int no) {
		byte[] ret = null;

		int len;
		len = mCandidateServers.getCount();
		if (no < len) {
			String work;
			work = mCandidateServers.getItem(no);
			if ( work != null ) {
				int idx;
				idx = work.indexOf("\n");
		        // Text after the first newline is the address, e.g. "00:11:22:33:44:55" from the
		        // entry above.
		        work = work.substring(idx + 1);
				if (work != null) {
					ret = work.getBytes();
				}
			}
		}

		return ret;
	}

	/**
	 * サーバー作成可能か(=このスマートフォンがデバイスから見えるか)
	 * @return 可否
	 */
	public boolean isDiscoverable() {
		// True only in connectable-and-discoverable mode. Merely connectable does not count.
		return ( mBluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE );
	}

	/**
	 * サーバーを起動
	 */
	public void startServer() throws IOException {
		// startServer and connectServer only act while no role is chosen, so only the first of
		// them picks the role, until cancel.
		if (mType == mType_None) {
			mType = mType_Server;

			// すでに作成済みの場合は削除
			if (mServerThread != null) {
				mServerThread.cancel();
				mServerThread = null;
			}

			mServerThread = new ServerThread();
			mServerThread.start();
		}
	}
	/**
	 * If no is past the end of the list, nothing happens and the role stays None.
	 */
	public void connectServer( int no) {
		if (mType == mType_None) {
			int len;
			len = mCandidateServers.getCount();
			if (no < len) {
				String work;
				work = mCandidateServers.getItem(no);
				if ( work != null ) {
					int idx;
					idx = work.indexOf("\n");
			        work = work.substring(idx + 1);

					// すでに作成済みの場合は削除
					if (mClientThread != null) {
						mClientThread.cancel();
						mClientThread = null;
					}

					mClientThread = new ClientThread( work );
					mClientThread.start();

					// The role is set only after the client thread has started.
					mType = mType_Client;
				}
			}
		}
	}

	/**
	 * データ送信関係
	 */
	public void sendDataBuffer() {
		// The state is checked under the lock that the worker holds while it sets up its streams.
		// The write itself runs outside that lock, so a slow write does not block the worker's
		// receive handshake.
		if (mType == mType_Server) {
			ServerThread thread;
			synchronized (this) {
				thread = mServerThread;
				if (thread.mState != thread.mState_Connecting) return;
			}
			thread.sendDataBuffer();
		}
		else if (mType == mType_Client) {
			ClientThread thread;
			synchronized (this) {
				thread = mClientThread;
				if (thread.mState != thread.mState_Connecting) return;
			}
			thread.sendDataBuffer();
		}
	}

	/**
	 * BlueToothのオブジェクト類を解放
	 */
	public void cancel() {
		// Stops discovery first, then closes both worker threads' sockets so that blocked calls
		// return. No role is left chosen, so the link can be started again.
		synchronized (this) {
			mType = mType_None;
			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
				// The list is cleared only if discovery was still running.
				mCandidateServers.clear();
			}

			if (mServerThread != null) {
				mServerThread.cancel();
				mServerThread = null;
			}

			if (mClientThread != null) {
				mClientThread.cancel();
				mClientThread = null;
			}
		}
	}

	/**
	 * 受信用スレッド
	 */
	private abstract class ReceiverThread extends Thread {
		public final int mState_Waiting = 0;
		public final int mState_Connecting = 1;

		public int mState;
		public boolean mRunning;

		protected BluetoothSocket mSocket;
		protected InputStream mmInStream;
		protected OutputStream mmOutStream;

		/**
		 * Write errors are dropped, so the caller gets no sign that a block was not sent.
		 */
		public void sendDataBuffer() {
			try {
				mmOutStream.write(mSendDataBuffer);
			}
			catch (IOException e) {
			}
		}
		/**
		 * Each successful call fills the whole receive buffer. It returns early without reading
		 * while the last block is unreleased, and run then calls it again.
		 */
		protected void loop() throws IOException {
			// 親クラスのロックで受信待ち
			synchronized (BlueToothInterface.this) {
				if (!endReceivedData) return;
				isEnableReceivedData = false;
			}
            int len = mReceiveDataBufferSize;
            int off = 0;
            int ret = 0;
            // 規定のデータまで受信を繰り返す
            while((len > 0) && (ret >= 0)) {
            	// read may return fewer bytes than asked, so the offset and the remaining count
            	// move on, e.g. size 8 filled by reads of 5 and then 3. A socket closed by cancel
            	// makes a blocked read throw.
            	ret = mmInStream.read(mReceiveDataBuffer, off, len);
            	off = off + ret;
            	len = len - ret;
            }
            // The stream ended before the block was complete: the link is gone.
            if (ret < 0) throw new IOException("end of stream");
            // Both flags change together under the lock, so the caller never sees a block marked
            // ready while the buffer still counts as released.
            synchronized (BlueToothInterface.this) {
                isEnableReceivedData = true;
                endReceivedData = false;
            }
		}
	}

	/**
	 * サーバ側の処理
	 */
	private class ServerThread extends ReceiverThread {
		/**
		 * It is closed after the first client is accepted, so a server serves only one peer.
		 */
		private BluetoothServerSocket mServerSocket;

		private ServerThread() {
			mState = mState_Waiting;
			mSocket = null;
			mRunning = true;
			try {
				// The package name is the service name. Without a listening socket the thread
				// ends at once.
				mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord( mActivity.getPackageName(), mUUID );
			}
			catch (IOException e) {
				mRunning = false;
			}
		}

		public void run() {
			while (mRunning) {
				// While Waiting, it accepts one client. After that it calls loop repeatedly until
				// cancel clears mRunning or the link is gone.
				if (mState == mState_Waiting) {
					try {
						// クライアントからの接続を待ち受ける
						mSocket = mServerSocket.accept();

						// クライアント接続後の処理
						synchronized (BlueToothInterface.this) {
							mState = mState_Connecting;

							InputStream tmpIn = null;
							OutputStream tmpOut = null;

							try {
								tmpIn = mSocket.getInputStream();
								tmpOut = mSocket.getOutputStream();
							}
							catch (IOException e) {
							}
							mmInStream = tmpIn;
							mmOutStream = tmpOut;

							// 接続後は待ち受けを終了する
							mServerSocket.close();
						}
					}
					catch (IOException e) {
					}
					// After a failed accept the state stays Waiting, so it tries again while
					// mRunning holds.
					continue;
				}
				if (mState == mState_Connecting) {
					try {
						// 受信待ち
						loop();
					}
					catch (IOException e) {
						// The link is gone, so the thread ends.
						mRunning = false;
					}
				}
			}
		}

		public void cancel() {
			mRunning = false;
			try {
				// The listening socket is closed outside the lock, so an accept blocked inside run
				// can be interrupted.
				if (mServerSocket != null) mServerSocket.close();
				synchronized (BlueToothInterface.this) {
					if (mSocket != null) mSocket.close();
				}
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * クライアント側の処理
	 */
	private class ClientThread extends ReceiverThread {
		private final BluetoothDevice mServer;

		private ClientThread( String addr ) {
			mState = mState_Waiting;
			mSocket = null;
			mRunning = true;

			// The address comes from the part of a list entry after the newline.
			mServer = mBluetoothAdapter.getRemoteDevice( addr );

			// 探索中の場合はキャンセル
			mBluetoothAdapter.cancelDiscovery();

			try {
				// 指定のサーバへソケットを作成
				mSocket = mServer.createRfcommSocketToServiceRecord( mUUID );
			}
			catch (IOException e) {
				mRunning = false;
			}
		}

		public void run() {
			while (mRunning) {
				if ( mState == mState_Waiting ) {
					try {
						// 指定のサーバへ接続を試行
						mSocket.connect();

						// 接続後の処理
						synchronized (BlueToothInterface.this) {
							mState = mState_Connecting;

							InputStream tmpIn = null;
							OutputStream tmpOut = null;

							try {
								tmpIn = mSocket.getInputStream();
								tmpOut = mSocket.getOutputStream();
							}
							catch (IOException e) {
							}
							mmInStream = tmpIn;
							mmOutStream = tmpOut;
						}
					}
					catch (IOException e) {
						//接続試行時にエラーが発生。よってケース対応は無し
					}
					continue;
				}
				if (mState == mState_Connecting) {
					try {
						// 受信待ち
						loop();
					}
					catch (IOException e) {
						mRunning = false;
					}
				}
			}
		}

		public void cancel() {
			mRunning = false;
			try {
				// Closing the socket wakes a blocked connect or read, which then ends the thread.
				if (mSocket != null) mSocket.close();
			}
			catch (IOException e) {
			}
		}
	}
}
