package jp.co.telrinia.android.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents a printer to connect to this device.
 */
public abstract class Printer {
	//------------------------------------------------------------------------------------------------------------------
	// @name Constants
	//------------------------------------------------------------------------------------------------------------------
	/** ASCII code (STX). */
	protected static final byte STX = 0x02;

	/** ASCII code (ETX). */
	protected static final byte ETX = 0x03;

	/** ASCII code (ENQ). */
	protected static final byte ENQ = 0x05;

	/** ASCII code (ACK). */
	protected static final byte ACK = 0x06;

	/** ASCII code (NAK). */
	protected static final byte NAK = 0x15;

	/** ASCII code (CAN). */
	protected static final byte CAN = 0x18;

	/** ASCII code (ESC). */
	protected static final byte ESC = 0x1B;


	//------------------------------------------------------------------------------------------------------------------
	// @name Private Properties
	//------------------------------------------------------------------------------------------------------------------
	/** The value to indicate the protocol type. */
	private PrinterProtocolType mProtocol;

	/** The value to indicate the interface type. */
	private PrinterInterfaceType mPrinterInterface;

	/** The value to indicate whether to add CRC or not. */
	private boolean mCrcEnabled;

	/** The receiver for IO stream.  */
	private InputStreamReceiver mReceiver;

	/** The thread for the receiver.  */
	private Thread mReceiverThread;

	/** The object for exclusive control.  */
	private Object mReceiverSyncObject = new Object();

	/** The reply timeout value (milliseconds). */
	private int mReadTimeout = 10000;

	/** The time (milliseconds) for reconnection. */
	private int mWaitTimeForReconnection = 200;

	/** The time (milliseconds) after abort print. */
	private int mWaitTimeAfterCancelling = 100;

	/** The time (System.nanoTime()) when close method is called last time. */
	private long mLastCloseNanoTime = 0;
	
	/** The time (System.nanoTime()) when cancelPrint method is called last time. */
	private long mLastCancelNanoTime = 0;
	
	
	//------------------------------------------------------------------------------------------------------------------
	// @name Properties
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the value to indicate the protocol type.
	 * @return the value to indicate the protocol type
	 */
	public synchronized PrinterProtocolType getProtocol() {
		return mProtocol;
	}

	/**
	 * Gets the value to indicate the interface type.
	 * @return the value to indicate the interface type
	 */
	public synchronized PrinterInterfaceType getPrinterInterface() {
		return mPrinterInterface;
	}
	
	/**
	 * Gets the value to indicate whether print commands have a response (ACK or NAK) or not.
	 * @return the value to indicate whether print commands have a response (ACK or NAK) or not
	 */
	public synchronized boolean isResponseForPrintCommand() {
		// Only STATUS_4 over an interface other than Bluetooth sends no ACK or NAK for print
		// commands; every other combination waits for one.
		return !((mProtocol == PrinterProtocolType.STATUS_4) && (mPrinterInterface != PrinterInterfaceType.BLUETOOTH));
	}

	
	/**
	 * Gets the value to indicate whether to add CRC or not.
	 * @return the value to indicate whether to add CRC or not
	 */
	public synchronized boolean isCrcEnabled() {
		return mCrcEnabled;
	}

	/**
	 * Gets the reply timeout value (milliseconds).
	 * @return the reply timeout value (milliseconds).
	 */
	public synchronized int getReadTimeout() {
		return mReadTimeout;
	}

	/**
	 * Sets the reply timeout value (milliseconds).
	 * @param millisecond the reply timeout value (milliseconds)
	 */
	public synchronized void setReadTimeout(int millisecond) {
		// Zero or a negative value disables the reply timeout in waitWithTimeout(), so the receive
		// loops can then wait without limit.
		this.mReadTimeout = millisecond;
	}

	/**
	 * Gets the time (milliseconds) to wait until reconnection.
	 * @return the time (milliseconds) to wait until reconnection
	 */
	public synchronized int getWaitTimeForReconnection() {
		return mWaitTimeForReconnection;
	}

	/**
	 * Sets the time (milliseconds) to wait until reconnection.
	 * @param millisecond the time (milliseconds) to wait until reconnection 
	 */
	public synchronized void setWaitTimeForReconnection(int millisecond) {
		this.mWaitTimeForReconnection = millisecond;
	}

	/**
	 * Gets the time (milliseconds) to wait after cancelling.
	 * @return the time (milliseconds) to wait after cancelling
	 */
	public synchronized int getWaitTimeAfterCencelling() {
		return mWaitTimeAfterCancelling;
	}

	/**
	 * Sets the time (milliseconds) to wait after cancelling.
	 * @param millisecond the time (milliseconds) to wait after cancelling 
	 */
	public synchronized void setWaitTimeAfterCancelling(int millisecond) {
		this.mWaitTimeAfterCancelling = millisecond;
	}
	
	/**
	 * Checks whether the printer is connected or not.
	 * @return whether the printer is connected or not
	 */
	public boolean isConnected() 
	{
		// This uses the receiver lock rather than this object's monitor, so it does not block
		// while a synchronized send waits for a reply. A null thread, as after close() or a failed
		// startReceive(), reads as disconnected.
		Thread receiverThread = getReceiverThread();
		
		return (receiverThread == null) ? false : receiverThread.isAlive();
	}


	//------------------------------------------------------------------------------------------------------------------
	// @name Constructor
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructor.
	 * @param protocol the value to indicate the protocol type
	 * @param printerInterface the value to indicate the interface type
	 * @param crcEnabled the value to indicate whether to add CRC or not
	 */
	public Printer(PrinterProtocolType protocol, PrinterInterfaceType printerInterface, boolean crcEnabled) 
	{
		// Sets properties
		this.mProtocol = protocol;
		this.mPrinterInterface = printerInterface;
		this.mCrcEnabled = crcEnabled;

		// Initializes properties
		mReceiver = null;
		mReceiverThread = null;
	}


	//------------------------------------------------------------------------------------------------------------------
	//@name Method (User Interface)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Connects to this device.
	 * @throws IOException
	 */
	public abstract void connect() throws IOException;

	/**
	 * Connects to this device asynchronously.
	 * @param listener the listener to receive the asynchronous completion event
	 */
	public void connect(final OnConnectListener listener) 
	{
		// Each call starts a new thread; the outcome reaches the caller only through the listener.
		Runnable runnable = new RunnableConnect(this, listener);
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Closes the stream from this device.
	 */
	public synchronized void close() 
	{
		// Only the receiver references are dropped here; isConnected() turns false because the
		// thread reference becomes null.
		stopReceive();
		// This is recorded so prepareToConnect() can hold off a reconnect until
		// mWaitTimeForReconnection has passed since this close.
		mLastCloseNanoTime = System.nanoTime();
	}

	/**
	 * Closes the stream from this device asynchronously.
	 * @param listener the listener to receive the asynchronous completion event
	 */
	public void close(final OnCloseListener listener) 
	{
		Runnable runnable = new RunnableClose(this, listener);
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Writes the print command to this device.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param command the command data
	 * @throws IOException if the write operation fails or the connection has not been opened
	 * @throws PrinterErrorException if the printer is in error
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @see Printer#setReadTimeout(int)
	 * @see jp.co.telrinia.android.printer.Printer#writePrintCommand(byte[], boolean)
	 */
	public synchronized void writePrintCommand(byte[] command) throws IOException, ReadTimeoutException, PrinterErrorException 
	{
		writePrintCommand(command, true);
	}


	/**
	 * Writes the print command to this device.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param command the command data
	 * @param tcCharacter the value to indicate whether to add the TC or not
	 * @throws IOException if the write operation fails or the connection has not been opened
	 * @throws PrinterErrorException if the printer is in error
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @see Printer#setReadTimeout(int)
	 */
	public synchronized void writePrintCommand(byte[] command, boolean tcCharacter) throws IOException, ReadTimeoutException, PrinterErrorException 
	{
		// With tcCharacter the frame is STX, command, ETX, so a 3-byte command becomes 5 bytes;
		// without it the caller's array is sent as it is.
		byte[] sendData;
		if (tcCharacter) {
			// Adds STX and ETX
			sendData = new byte[command.length + 2];
			sendData[0] = STX;
			System.arraycopy(command, 0, sendData, 1, command.length);
			sendData[sendData.length - 1] = ETX;
		} else {
			sendData = command;
		}

		if (this.mCrcEnabled) {
			// addCrc() only extends data that starts with STX, so a CRC needs the added framing;
			// this check runs before anything is written.
			if (!tcCharacter) {
				throw new IllegalArgumentException(ExceptionMessages.getCrcCanNotAddString());
			}
			sendData = addCrc(sendData);
		}

		// This must precede the write: it applies the post-cancel delay and discards stale bytes,
		// so the ACK or NAK read below belongs to this command.
		prepareToSendData();
		
		OutputStream outputStream = getOutputStream();
		if (outputStream == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}
		outputStream.write(sendData);

		if (this.isResponseForPrintCommand() == true) {
			// Bytes other than ACK or NAK that arrive before the answer are discarded; a NAK
			// becomes PrinterErrorException.
			if(receiveOneOf(ACK, NAK) != ACK) {
				throw new PrinterErrorException();
			}
		}
	}


	/**
	 * Writes the print command to this device.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param command the command data
	 * @param listener the listener to receive the asynchronous completion event
	 * @see Printer#setReadTimeout(int)
	 * @see jp.co.telrinia.android.printer.Printer#writePrintCommand(byte[], boolean)
	 */
	public void writePrintCommand(byte[] command, OnWritePrintCommandListener listener) 
	{
		writePrintCommand(command, true, listener);
	}


	/**
	 * Writes the print command to this device asynchronously.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param command the command data
	 * @param tcCharacter the value to indicate whether to add the TC or not
	 * @param listener the listener to receive the asynchronous completion event
	 * @see Printer#setReadTimeout(int)
	 */
	public void writePrintCommand(byte[] command, boolean tcCharacter, OnWritePrintCommandListener listener) 
	{
		// This is checked on the calling thread, so the invalid combination fails at once instead
		// of inside the background thread.
		if (this.mCrcEnabled && !tcCharacter) {
			throw new IllegalArgumentException(ExceptionMessages.getCrcCanNotAddString());
		}

		Runnable runnable = new RunnableWritePrintCommand(this, command, tcCharacter, listener);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	

	/**
	 * Gets the printer status.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @return the printer status
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @throws IOException if the write operation fails, the connection has not been opened or the status is invalid
	 */
	public synchronized PrinterStatus getStatus() throws IOException, ReadTimeoutException 
	{
		byte[] sendData = PrinterStatus.getStatusRequestData(getProtocol());

		if (this.mCrcEnabled) {
			// The status request is a single ENQ byte with no leading STX, so addCrc() returns it
			// unchanged.
			sendData = addCrc(sendData);
		}

		prepareToSendData();
		
		OutputStream outputStream = getOutputStream();
		if (outputStream == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}
		outputStream.write(sendData);

		int crcLength = 0;
		// The reply runs from the first STX up to and including the next ETX; bytes before the STX
		// are discarded.
		byte[] receivedData = receiveEnclosedData(STX, ETX, crcLength);
		// This strips STX and ETX: a 5-byte reply STX a b c ETX yields the 3 bytes a b c.
		byte[] statusRawData = new byte[receivedData.length - 2 - crcLength];
		System.arraycopy(receivedData, 1, statusRawData, 0, statusRawData.length);

		try {
			return PrinterStatus.createPrinterStatus(statusRawData, getProtocol());
		} catch (IllegalArgumentException e) {
			// Parse failures surface as IOException, so callers handle them together with
			// communication errors.
			throw new IOException(ExceptionMessages.getInvalidPrinterStatusString());
		}
	}


	/**
	 * Gets the printer status asynchronously.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param listener the listener to receive the asynchronous completion event
	 */
	public void getStatus(final OnGetStatusListener listener) 
	{
		Runnable runnable = new RunnableGetStatus(this, listener);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	/**
	 * Sends the cancel print command to this device.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @throws IOException if the write operation fails or the connection has not been opened
	 * @throws PrinterErrorException if the printer is in error
	 * @throws ReadTimeoutException if the reply timeout elapses
	 */
	public synchronized void cancelPrint() throws IOException, ReadTimeoutException, PrinterErrorException 
	{
		byte[] sendData = PrinterStatus.getCancelRequestData(getProtocol());

		if (this.mCrcEnabled) {
			sendData = addCrc(sendData);
		}

		prepareToSendData();
		
		OutputStream outputStream = getOutputStream();
		if (outputStream == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}
		outputStream.write(sendData);

		try {
			// Unlike writePrintCommand(), a reply is awaited here for every protocol and
			// interface.
			if(receiveOneOf(ACK, NAK) != ACK) {
				throw new PrinterErrorException();
			}
		} finally {
			// The time is stamped even on NAK or timeout, so the next send is still delayed by
			// mWaitTimeAfterCancelling.
			mLastCancelNanoTime = System.nanoTime();
		}
	}
	
	
	/**
	 * Sends the cancel print command to this device asynchronously.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param listener the listener to receive the asynchronous completion event
	 * @see Printer#setReadTimeout(int)
	 */
	public void cancelPrint(OnCancelPrintListener listener) 
	{
		Runnable runnable = new RunnableCancelPrint(this, listener);
		Thread thread = new Thread(runnable);
		thread.start();
	}
	

	/**
	 * Writes the data to this device.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param sendData the data to send
	 * @param receiveLength the number of the contents to receive
	 * @param receiveTerminationData the code to terminate receiving
	 * @return the received data
	 * @throws IOException if the write operation fails or the connection has not been opened
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @see Printer#setReadTimeout(int)
	 */
	public synchronized byte[] writeData(byte[] sendData, int receiveLength, byte[] receiveTerminationData) throws IOException, ReadTimeoutException 
	{
		prepareToSendData();
		
		OutputStream outputStream = getOutputStream();
		if (outputStream == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}
		outputStream.write(sendData);

		// receiveLength and receiveTerminationData follow receive(): a negative length with no
		// terminator returns whatever is buffered without waiting.
		return receive(receiveLength, receiveTerminationData);
	}


	/**
	 * Writes the data to this device asynchronously.
	 * <p>
	 * Wait until the response is received from the printer or the reply timeout elapses.
	 * </p>
	 * @param sendData the sending data
	 * @param receiveLength the number of the contents to receive
	 * @param receiveTerminationData the code to terminate receiving
	 * @param listener the listener to receive the asynchronous completion event
	 * @see Printer#setReadTimeout(int)
	 */
	public void writeData(byte[] sendData, int receiveLength, byte[] receiveTerminationData, OnWriteDataListener listener) 
	{
		Runnable runnable = new RunnableWriteData(this, sendData, receiveLength, receiveTerminationData, listener);
		Thread thread = new Thread(runnable);
		thread.start();
	}


	//------------------------------------------------------------------------------------------------------------------
	// @name Methods (Generating Connection)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the InputStream for the connection.
	 * @return the InputStream for the connection
	 * @throws IOException
	 */
	protected abstract InputStream getInputStream() throws IOException;


	/**
	 * Gets the OutputStream for the connection.
	 * @return the OutputStream for the connection
	 * @throws IOException
	 */
	protected abstract OutputStream getOutputStream() throws IOException;

	/**
	 * Starts to receive the stream from this device.
	 */
	protected void startReceive() 
	{
		// This replaces any previous receiver without stopping its thread. An IOException while
		// getting the stream is only printed, and the receiver state stays as it was.
		try {
			InputStream inputStream = getInputStream();
			synchronized (this.mReceiverSyncObject) {
				// A null stream leaves no receiver and no thread, so the printer reads as
				// disconnected.
				if (inputStream == null) {
					this.mReceiver = null;
				} else {
					this.mReceiver = new InputStreamReceiver(inputStream);
				}
				if (this.mReceiver != null) {
					this.mReceiverThread = new Thread(this.mReceiver);
					this.mReceiverThread.start();
				}
			}
		}
		catch (IOException e)
		{
			// If the InputStream can not be obtained, do nothing, and no receiving thread is started.
			e.printStackTrace();
		}
	}


	/**
	 * Stops to receive the stream from this device.
	 */
	protected void stopReceive() 
	{
		synchronized (this.mReceiverSyncObject) {
			// Stream and thread objects are not closed or interrupted here; only the references
			// are cleared.
			this.mReceiver = null;
			this.mReceiverThread = null;
		}
	}


	/**
	 * Gets the receiver.
	 * @return the receiver.
	 */
	protected InputStreamReceiver getReceiver()
	{
		synchronized (this.mReceiverSyncObject) {
			return this.mReceiver;
		}
	}


	/**
	 * Gets the thread for the receiver.
	 * @return the thread for the receiver
	 */
	protected Thread getReceiverThread()
	{
		synchronized (this.mReceiverSyncObject) {
			return this.mReceiverThread;
		}
	}


	//------------------------------------------------------------------------------------------------------------------
	// @name Methods (Processing)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * The process executed in preparation for connecting.  
	 */
	protected void prepareToConnect() 
	{
		// This sleeps only for the part of mWaitTimeForReconnection not yet elapsed since the last
		// close(): with 200 ms set and 50 ms elapsed it sleeps 150 ms. The min() caps the sleep at
		// the full setting if System.nanoTime() appears to run backwards.
		if (mLastCloseNanoTime != 0 && mWaitTimeForReconnection > 0) {
			long elapsedTime = System.nanoTime() - mLastCloseNanoTime;
			long waitTime = Math.min(((long)mWaitTimeForReconnection * 1000000L - elapsedTime) / 1000000L, (long)mWaitTimeForReconnection);
			if (waitTime > 0) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e1) {
					// An interrupt ends the delay early, and connecting continues.
					e1.printStackTrace();
				}
			}
		}
	}


	/**
	 * The process executed in preparation for sending data.  
	 */
	protected void prepareToSendData() 
	{
		// This is the same shortened delay as in prepareToConnect(), measured from the last
		// cancelPrint(): a 100 ms setting with 30 ms elapsed gives 70 ms.
		if (mLastCancelNanoTime != 0 && mWaitTimeAfterCancelling > 0) {
			long elapsedTime = System.nanoTime() - mLastCancelNanoTime;
			long waitTime = Math.min(((long)mWaitTimeAfterCancelling * 1000000L - elapsedTime) / 1000000L, (long)mWaitTimeAfterCancelling);
			if (waitTime > 0) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

		// Clears the data which is received last time.
		InputStreamReceiver receiver = getReceiver();
		if (receiver != null) {
			receiver.clearData();
		}
	}
	

	/**
	 * Receives the data enclosed with specified values.
	 * <p>
	 * Receives the data enclosed with two specified values (between start code and end code).<br />
	 * Ignores the data except specified values.<br />
	 * If received data is insufficient, this method waits until all enclosed data are received.
	 * </p>
	 * @param start the start code.
	 * @param end the end code
	 * @param additionalLength the additional data length to receive
	 * @return the received data
	 * @throws IOException if the connection has not been opened
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @see Printer#setReadTimeout(int)
	 */
	protected byte[] receiveEnclosedData(byte start, byte end, int additionalLength) throws IOException, ReadTimeoutException 
	{
		InputStreamReceiver receiver = getReceiver();
		if (receiver == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}

		// In this first phase the timeout counts total time since the call, because startTime is
		// not reset while searching for the start code.
		long startTime = System.nanoTime();
		
		int startPosition = -1;
		while (startPosition < 0) {
			byte[] receivedData = receiver.peekData();

			for (int n = 0; (n < receivedData.length) && (startPosition < 0); n++) {
				if (receivedData[n] == start) {
					startPosition = n;
				}
			}

			if (startPosition < 0) {
				// When the start position of the data is unknown(not found) and the receive data length is greater than 0, clear buffer.
				if (receivedData.length > 0) {
					// No buffered byte is the start code, so all of them are dropped before
					// waiting again.
					receiver.getData(receivedData.length);
				}
				waitWithTimeout(100, startTime);
			}
		}

		// If the start position is not the head, clear buffer to that position.
		if (startPosition > 0) {
			receiver.getData(startPosition);
		}

		int currentReceivedLength = 0;
		int endPosition =  -1;
		while (endPosition < 0) {
			byte[] receivedData = receiver.peekData();

			if (currentReceivedLength < receivedData.length) {
				// The timer restarts whenever more bytes arrive, so in this phase the timeout
				// limits the silence between bytes rather than the total time.
				startTime = System.nanoTime();
				currentReceivedLength = receivedData.length;
			}
			
			for (int n = 0; (n < receivedData.length) && (endPosition < 0); n++) {
				if (receivedData[n] == end) {
					endPosition  = n;
				}
			}
			// When End data is after presumed received position, Receiving next time.
			if ((endPosition >= 0) && (endPosition + 1 + additionalLength > receivedData.length)) {
				// The additionalLength bytes after the end code, such as a CRC, must also have
				// arrived: STX x y ETX with 2 extra bytes needs 6 bytes buffered.
				endPosition = -1;
			}
			
			if (endPosition < 0) {
				waitWithTimeout(100, startTime);
			}
		}

		int dataLength = Math.max(0, endPosition + 1 + additionalLength);
		byte[] readData;
		if (dataLength <= 0) {
			readData = new byte[0];
		} else {
			// Only the frame and its trailing bytes are consumed; anything after them stays
			// buffered for the next read.
			readData = receiver.getData(endPosition + 1 + additionalLength);
		}

		return readData;
	}

	
	/**
	 * Receives one byte.
	 * <p>
	 * Receives one specified byte from multiple candidates.<br />
	 * Clear the buffer up to and including the data.<br />
	 * If received data is insufficient, this method waits until one byte is received.
	 * </p>
	 * @param targetDataByte the byte to search
	 * @return the received byte which matches one of the candidates
	 * @throws IOException if the connection has not been opened
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @see Printer#setReadTimeout(int)
	 */
	protected byte receiveOneOf(byte... targetDataByte) throws IOException, ReadTimeoutException 
	{
		InputStreamReceiver receiver = getReceiver();
		if (receiver == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}

		// The timeout counts from the call and is not reset by non-matching bytes that are
		// discarded.
		long startTime = System.nanoTime();

		int position = -1;
		while (position < 0) {
			byte receivedData[] = receiver.peekData();

			// The earliest buffered byte matching any candidate wins, regardless of candidate
			// order: with a buffer of 0x30, NAK, ACK and candidates ACK, NAK, the result is NAK
			// and ACK stays buffered. With no candidates nothing matches, and the call ends only
			// by timeout.
			for (int receiveDataIndex = 0; (receiveDataIndex < receivedData.length) && (position < 0); receiveDataIndex++) {
				for (int targetDataIndex = 0; (targetDataIndex < targetDataByte.length) && (position < 0); targetDataIndex++) {
					if (receivedData[receiveDataIndex] == targetDataByte[targetDataIndex]) {
						position = receiveDataIndex;
					}
				}
			}
			if (position < 0) {
				// When the position of the data is unknown and the receive data length is greater than 0, clear buffer.
				if (receivedData.length > 0) {
					receiver.getData(receivedData.length);
				}
				waitWithTimeout(100, startTime);
			}
		}

		byte foundData[] = receiver.getData(position + 1);
		// The matched byte is the last one consumed.
		byte returnReceiveByte = foundData[position];

		return returnReceiveByte;
	}


	/**
	 * Receives data.
	 * <p>
	 * This method is version of the receive method specifying the number of bytes.<br />
	 * Receives the data whose length is the specified number of bytes or receives all data until the specified bytes terminal code is detected.<br />
	 * If received data is insufficient, this method waits until all specified bytes are received or the terminal code is detected.
	 * </p>
	 * @param length the number of the receiving data. Specify a negative value not to limit the length
	 * @param termination the data to terminate receiving
	 * @return the received data
	 * @throws IOException if the connection has not been opened
	 * @throws ReadTimeoutException if the reply timeout elapses
	 * @see Printer#setReadTimeout(int)
	 */
	protected byte[] receive(int length, byte[] termination) throws IOException, ReadTimeoutException 
	{
		InputStreamReceiver receiver = getReceiver();
		if (receiver == null) {
			throw new IOException(ExceptionMessages.getConnectionNotOpenedString());
		}

		// The timeout counts from the call and is never reset, so a long reply can time out while
		// data is still arriving.
		long startTime = System.nanoTime();
				
		// Null is treated as no terminator.
		if (termination == null) {
			termination = new byte[0];
		}

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		boolean endCondition = false;
		while (!endCondition) {
			byte[] receivedData = receiver.peekData();

			int receiveLength;
			// The result may be empty, because nothing waits for data to arrive.
			if ((length < 0) && (termination.length <= 0)) {
				// When the execution comes here, all receiving buffer contents are to data.
				receiveLength = receivedData.length;
				endCondition = true;
			} else {
				// Searches the termination data byte by byte.
				int terminationPosition = -1;
				if (termination.length > 0) {
					for (int receivedDataIndex = 0; receivedDataIndex < receivedData.length; receivedDataIndex++) {
						boolean isFound = true;
						// The match loop stops at the end of the buffer, so a terminator prefix at
						// the tail counts as found; the length check below then consumes only the
						// bytes before it and keeps waiting for the rest.
						for (int terminationIndex = 0; (terminationIndex < termination.length) && ((receivedDataIndex + terminationIndex) < receivedData.length); terminationIndex++) {
							if (termination[terminationIndex] != receivedData[receivedDataIndex + terminationIndex]) {
								isFound = false;
								break;
							}
						}
						if (isFound) {
							terminationPosition = receivedDataIndex;
							break;
						}
					}
				}
				if (terminationPosition < 0) {
					// Cannot be found terminate code.
					receiveLength = receivedData.length;
				} else {
					// Can be found terminate code.
					receiveLength = terminationPosition;
					if (terminationPosition + termination.length <= receivedData.length) {
						receiveLength += termination.length;
						endCondition = true;
					}
				}
				
				if (length >= 0) {
					// The received data does not exceed the specified length.
					int currentSize = byteArrayOutputStream.size();
					// This caps the chunk at the bytes still missing: with length 10, 6 bytes
					// collected and 8 buffered, 4 are taken and receiving ends. Reaching the
					// length ends receiving even when the terminator has not been seen.
					receiveLength = Math.min(receiveLength, length - currentSize);
					if (receiveLength >= length - currentSize) {
						receiveLength = length - currentSize;
						endCondition = true;
					}
				}
			}

			if (receiveLength > 0) {
				byte[] buffer = receiver.getData(receiveLength);
				byteArrayOutputStream.write(buffer);
			}
			
			if (!endCondition) {
				waitWithTimeout(100, startTime);
			}
		}
		byte[] receivedData = byteArrayOutputStream.toByteArray();
		return receivedData;
	}


	/**
	 * Waits for the specified time unless the reply timeout elapses.
	 * <p>
	 * waitWithTimeout is internally waiting for period is always Thread.sleep().<br />
	 * Therefore, definitely not completed even at the time timeout the process is complete.
	 * </p>
	 * @param millisecond the time (milliseconds) to wait 
	 * @param startTime the time (System.nanoTime()) when wait starts
	 * @throws ReadTimeoutException if the reply timeout elapses or the wait is interrupted
	 */
	protected void waitWithTimeout(long millisecond, long startTime) throws ReadTimeoutException
	{
		long waitTime;
		// A reply timeout of zero or less means no limit; the method then always sleeps the full
		// interval.
		long nanoTime = (long)getReadTimeout() * 1000000L;
		if (nanoTime > 0) {
			waitTime = System.nanoTime() - startTime;
			long interval = nanoTime - waitTime;
			// A negative elapsed time is also treated as a timeout.
			if ((waitTime < 0) || (interval <= 0)) {
				throw new ReadTimeoutException(ExceptionMessages.getPrinterReplyTimeoutString());
			}
			// The sleep never passes the deadline: with a 10000 ms timeout and 9950 ms elapsed it
			// sleeps 50 ms rather than 100, and the next call throws.
			waitTime = Math.min(interval / 1000000L, millisecond);
		} else {
			waitTime = millisecond;
		}

		try {
			Thread.sleep(waitTime);
		} catch (InterruptedException e) {
			// An interrupt is reported as a timeout, which ends the calling receive loop.
			throw new ReadTimeoutException(ExceptionMessages.getPrinterReplyTimeoutString(), e);
		}
	}


	//------------------------------------------------------------------------------------------------------------------
	// @name Methods (Private Methods)
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Adds the CRC to the data.
	 * @param data the data to be added the CRC
	 * @return the data with the CRC
	 */
	protected static byte[] addCrc(byte[] data) 
	{
		// Only STX-framed data of at least 2 bytes gets a CRC; anything else is returned as the
		// same array.
		if ((data.length >= 2) && (data[0] == STX)) {
			// The CRC covers everything after STX through the last byte, ETX included, and is
			// appended high byte first.
			byte[] crcData = calculateCrc(data, 1, data.length);
			byte[] newData = new byte[data.length + crcData.length];
			System.arraycopy(data, 0, newData, 0, data.length);
			System.arraycopy(crcData, 0, newData, data.length, crcData.length);
			data = newData;
		}
		return data;
	}


	/**
	 * Checks whether the received data contains valid CRC or not.
	 * @param receivedData the received data
	 * @return the value to indicate whether the received data contains valid CRC or not
	 */
	protected static boolean checkCrc(byte[] receivedData) 
	{
		boolean result = true;
		// Data shorter than 4 bytes, or data not starting with STX, is reported as valid.
		if ((receivedData.length >= 4) && (receivedData[0] == STX)) {
			byte[] crcData = calculateCrc(receivedData, 1, receivedData.length - 2);
			for (int n = 0; n < crcData.length; n++) {
				// The computed value is compared against the last two bytes of the data.
				if (crcData[n] != receivedData[receivedData.length - crcData.length + n]) {
					result = false;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Calculates CRC.
	 * @param data the data to calculate CRC
	 * @param start the start position of the data in byte order
	 * @param end the end position of the data in byte order
	 * @return the calculated CRC
	 */
	private static byte[] calculateCrc(byte[] data, int start, int end) 
	{
		// The end index is exclusive.
		short crc = 0x0000;

		for (int n = start; n < end; n++) {
			crc = calculateCrc(crc, data[n]);
		}

		byte[] result = new byte[2];
		// The CRC is stored high byte first, so 0x1234 gives 0x12 then 0x34.
		result[0] = (byte)((crc >> 8) & 0xFF);
		result[1] = (byte)(crc & 0xFF);
		return result;
	}


	/**
	 * Calculates base CRC (short) by 1 byte. 
	 * @param baseCRC the base CRC
	 * @param data the data to calculate CRC
	 * @return the calculated CRC
	 */
	// CHECKSTYLE IGNORE MagicNumber
	private static short calculateCrc(short baseCRC, byte data) 
	{
         short crc = baseCRC;
         // Bits are processed least significant first with the reflected polynomial 0xA001, the
         // reversed form of 0x8005, starting from 0.
         crc ^= (data & 0xFF);

         for (int j = 0; j < 8; j++)	// CHECKSTYLE IGNORE MagicNumber
         {
                  short checkbit = (short) (crc & 0x0001);
                  // The mask is needed because the short is sign-extended to int before the shift;
                  // without it a set top bit would shift ones back in from the left.
                  crc = (short) ((crc & 0xffff) >> 1);

                  if (checkbit != 0x00)
                  {
                        crc ^= 0xa001;	// CHECKSTYLE IGNORE MagicNumber
                  }
         }

         return crc;
	}
}
