/*
 * Reads an input stream on its own thread into a growing buffer that other threads drain or
 * inspect. run calls read until the stream ends or an IOException occurs, appending each chunk
 * under the object's lock. An exception is stored rather than thrown. The getters share that lock
 * and rethrow the stored exception only once no buffered bytes remain.
 */
package jp.co.telrinia.android.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * InputStreamからのデータを受信するRunnable。
 */
class InputStreamReceiver implements Runnable {
	private InputStream mInputStream;

	private ByteArrayOutputStream mReceivedData;

	private IOException mException;

	/**
	 * コンストラクタ。
	 * 
	 * @param inputStream
	 *            受信元の {@link InputStream}。
	 */
	public InputStreamReceiver(InputStream inputStream) {
		mInputStream = inputStream;

		mReceivedData = new ByteArrayOutputStream();

		mException = null;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];

		// Starts at 0 only so the loop is entered; read returning -1 at end of stream ends it.
		int readLength = 0;

		while (readLength >= 0) {
			try {
				readLength = mInputStream.read(buffer);

				// A read of 0 bytes adds nothing, and the loop reads again.
				if (readLength > 0) {
					addData(buffer, 0, readLength);
				}
			} catch (IOException e) {
				// After an exception the length is forced to -2, so the loop ends and the thread
				// makes no further reads.
				e.printStackTrace();

				// 例外を保存。
				setException(e);

				// IOExceptionが発生した場合は、受信終了とする。
				readLength = -2;
			}
		}
	}

	/**
	 * 受信したデータを返す。 NOTE ： 例外発生後でも、保持データがある場合は
	 * 例外を投げずにデータを返す。
	 * 
	 * @return 受信したデータ。
	 * @throws IOException
	 *             受信データが無く、受信中に例外が発生していた場合。
	 */
	public synchronized byte[] getData() throws IOException {
		byte[] value = mReceivedData.toByteArray();

		// Drains the buffer, so each received byte is returned by exactly one call.
		mReceivedData.reset();
		
		// 蓄えたデータが無くて、例外も起きてたら、例外なげる。
		if (value.length <= 0 && mException != null) {
			throw mException;
		}

		return value;
	}

	/**
	 * 受信したデータを引数の長さに合わせて返す。
	 * NOTE ： 例外発生後でも、保持データがある場合は例外を投げずにデータを返す。
	 * 
	 * @param maxLength
	 *            返すデータの最大長。単位はバイト。
	 * @return 受信したデータ。
	 * @throws IOException 
	 *             受信データが無く、受信中に例外が発生していた場合。
	 */
	public synchronized byte[] getData(int maxLength) throws IOException {
		byte[] value;
		int valueLength;
		byte[] mReceivedDataByte = mReceivedData.toByteArray();

		// Example: with 10 bytes buffered and maxLength 4, the result holds 4 bytes,
		// remainedLength is 6, and bytes 4 to 9 are written back in order.
		valueLength = Math.min(maxLength, mReceivedDataByte.length);
		value = new byte[valueLength];
		System.arraycopy(mReceivedDataByte, 0, value, 0, value.length);

		// The reset and rewrite hold the same lock as addData, so bytes arriving meanwhile land
		// after the leftover tail.
		mReceivedData.reset();

		int remainedLength = mReceivedDataByte.length - value.length;

		if (remainedLength > 0) {
			// 残りがあったら、受け取った配列の最後から残りの長さだけ取得して、新たに追加する。
			mReceivedData.write(mReceivedDataByte, mReceivedDataByte.length
					- remainedLength, remainedLength);
		}

		// 蓄えたデータが無くて、例外も起きてたら、例外なげる。
		if (value.length <= 0 && mException != null) {
			throw mException;
		}

		return value;
	}

	/**
	 * 受信データを保持したまま、データを返す。 NOTE ：
	 * 例外発生後でも、保持データがある場合は例外を投げずにデータを返す。
	 * 
	 * @return 受信したデータ。
	 * @throws IOException 
	 *             受信データが無く、受信中に例外が発生していた場合。
	 */
	public synchronized byte[] peekData() throws IOException {
			byte[] value = mReceivedData.toByteArray();
	
			// Unlike getData, this leaves the buffer intact.
			if (value.length <= 0 && mException != null) {
				throw mException;
			}
			return value;

	}

	/**
	 * 保持している受信データを破棄する。
	 */
	public synchronized void clearData() {
		mReceivedData.reset();
	}

	public synchronized Exception getException() {
		return mException;
	}

	private synchronized void addData(byte[] buffer, int offset, int length) {
		mReceivedData.write(buffer, offset, length);
	}

	private synchronized void setException(IOException e) {
		mException = e;
	}
}
