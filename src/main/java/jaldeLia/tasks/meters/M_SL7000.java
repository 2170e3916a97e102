/*
 * Talks to one electricity meter over a serial port using HDLC-style frames with a 16-bit frame
 * check. It sends DLMS-style get requests and turns the replies into load profile, billing,
 * instantaneous-value and event-journal records. HandShake opens the link: it resets both frame
 * counters, sends SNRM, checks for UA, sends an association request carrying the password and
 * reads the serial number; the reading methods do not check the handshake flag themselves. Each
 * reading method writes a request built by CreateQueryData or by hand, collects the reply through
 * GetBuffer, which acknowledges frames and asks for further blocks, and parses the payload with
 * CreateHT into the shared HT vector that it then indexes. The counters nRClient and nSClient and
 * the vector HT carry over between calls, so requests must run one after another, and Close sends
 * a disconnect frame.
 */
package jaldeLia.tasks.meters;

import jaldeLia.Utils;
import jaldeLia.db.d_autoread;
import jaldeLia.db.d_gr;
import jaldeLia.db.d_jurnal;
import jaldeLia.db.d_multim;
import jaldeLia.logger.LogLevel;
import jaldeLia.tasks.MeterRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * One instance keeps the link state (the two frame counters, the handshake flag from MeterRequest)
 * and the last parsed reply, so it serves one conversation at a time.
 */
public class M_SL7000 extends MeterRequest
{
	/** Номер потребителя-клиента */
	private byte					ClientLVL		= 3;
	/** Номер терминального клиента */
	private byte					TERM			= 17;
	/** Порядковый номер принимаемого фрейма */
	private byte					nRClient;													// N(R)

	/**
	 * N(R) sits in the top three bits of a control byte, so it counts from 0 to 7. The wrap only
	 * catches exactly 8, which holds because callers only add 1 or reset to 0. Example: 7 + 1
	 * gives 0.
	 */
	private void setNRClient(byte value)
	{
		this.nRClient = value;
		if (this.nRClient == 8) this.nRClient = 0;
	}

	/** Порядковый номер отсылаемого фрейма */
	private byte					nSClient;													// N(S)

	/**
	 * N(S) wraps the same way from 0 to 7; IFrameToServer adds 1 after each information frame it
	 * builds, and HandShake resets it to 0.
	 */
	private void setNSClient(byte value)
	{
		this.nSClient = value;
		if (this.nSClient == 8) this.nSClient = 0;
	}

	/**
	 * Element count of the latest block reply. GetBuffer writes it while parsing the first frame
	 * of a reply, and GetGr reads it right after to size the LoadProfile array.
	 */
	private int						NumberIntervals;

	/**
	 * Minutes per load-profile record, read at the start of GetGr. LoadProfile aligns timestamps
	 * to it and GetGr divides the minute of day by it, so a zero from the meter makes those steps
	 * throw and GetGr return -1.
	 */
	private int						RecordingInterval;

	/** Разобранные элементы последнего ответа */
	private Vector					HT				= new Vector<>();

	/**
	 * The frame check starts from 0xffff. Running Crc over a frame plus its appended complemented
	 * check ends at 0xf0b8, which is the value CheckCrc looks for.
	 */
	private static final int		initFCS			= 0xffff;									// initial
																								// FCS
																								// value
	private static final int		goodFCS			= 0xf0b8;									// Good
																								// final
																								// FCS
																								// value

	private static final byte		DISC			= 0x53;
	/**
	 * HandShake compares this control value with the first byte GetBuffer returns for the SNRM
	 * reply.
	 */
	private static final byte		UA				= 0x73;
	/**
	 * Control byte of the first handshake frame, sent through FunctionWithData together with a
	 * fixed parameter block.
	 */
	private static final byte		SNRM			= (byte) 0x93;

	/**
	 * Lookup table for the byte-at-a-time, low-bit-first 16-bit frame check in Crc, indexed by a
	 * masked value from 0 to 255.
	 */
	private static final int[]		fcstab			= { 0x0000, 0x1189, 0x2312, 0x329b, 0x4624, 0x57ad, 0x6536, 0x74bf, 0x8c48, 0x9dc1, 0xaf5a, 0xbed3, 0xca6c,
			0xdbe5, 0xe97e, 0xf8f7, 0x1081, 0x0108, 0x3393, 0x221a, 0x56a5, 0x472c, 0x75b7, 0x643e, 0x9cc9, 0x8d40, 0xbfdb, 0xae52, 0xdaed, 0xcb64, 0xf9ff,
			0xe876, 0x2102, 0x308b, 0x0210, 0x1399, 0x6726, 0x76af, 0x4434, 0x55bd, 0xad4a, 0xbcc3, 0x8e58, 0x9fd1, 0xeb6e, 0xfae7, 0xc87c, 0xd9f5, 0x3183,
			0x200a, 0x1291, 0x0318, 0x77a7, 0x662e, 0x54b5, 0x453c, 0xbdcb, 0xac42, 0x9ed9, 0x8f50, 0xfbef, 0xea66, 0xd8fd, 0xc974, 0x4204, 0x538d, 0x6116,
			0x709f, 0x0420, 0x15a9, 0x2732, 0x36bb, 0xce4c, 0xdfc5, 0xed5e, 0xfcd7, 0x8868, 0x99e1, 0xab7a, 0xbaf3, 0x5285, 0x430c, 0x7197, 0x601e, 0x14a1,
			0x0528, 0x37b3, 0x263a, 0xdecd, 0xcf44, 0xfddf, 0xec56, 0x98e9, 0x8960, 0xbbfb, 0xaa72, 0x6306, 0x728f, 0x4014, 0x519d, 0x2522, 0x34ab, 0x0630,
			0x17b9, 0xef4e, 0xfec7, 0xcc5c, 0xddd5, 0xa96a, 0xb8e3, 0x8a78, 0x9bf1, 0x7387, 0x620e, 0x5095, 0x411c, 0x35a3, 0x242a, 0x16b1, 0x0738, 0xffcf,
			0xee46, 0xdcdd, 0xcd54, 0xb9eb, 0xa862, 0x9af9, 0x8b70, 0x8408, 0x9581, 0xa71a, 0xb693, 0xc22c, 0xd3a5, 0xe13e, 0xf0b7, 0x0840, 0x19c9, 0x2b52,
			0x3adb, 0x4e64, 0x5fed, 0x6d76, 0x7cff, 0x9489, 0x8500, 0xb79b, 0xa612, 0xd2ad, 0xc324, 0xf1bf, 0xe036, 0x18c1, 0x0948, 0x3bd3, 0x2a5a, 0x5ee5,
			0x4f6c, 0x7df7, 0x6c7e, 0xa50a, 0xb483, 0x8618, 0x9791, 0xe32e, 0xf2a7, 0xc03c, 0xd1b5, 0x2942, 0x38cb, 0x0a50, 0x1bd9, 0x6f66, 0x7eef, 0x4c74,
			0x5dfd, 0xb58b, 0xa402, 0x9699, 0x8710, 0xf3af, 0xe226, 0xd0bd, 0xc134, 0x39c3, 0x284a, 0x1ad1, 0x0b58, 0x7fe7, 0x6e6e, 0x5cf5, 0x4d7c, 0xc60c,
			0xd785, 0xe51e, 0xf497, 0x8028, 0x91a1, 0xa33a, 0xb2b3, 0x4a44, 0x5bcd, 0x6956, 0x78df, 0x0c60, 0x1de9, 0x2f72, 0x3efb, 0xd68d, 0xc704, 0xf59f,
			0xe416, 0x90a9, 0x8120, 0xb3bb, 0xa232, 0x5ac5, 0x4b4c, 0x79d7, 0x685e, 0x1ce1, 0x0d68, 0x3ff3, 0x2e7a, 0xe70e, 0xf687, 0xc41c, 0xd595, 0xa12a,
			0xb0a3, 0x8238, 0x93b1, 0x6b46, 0x7acf, 0x4854, 0x59dd, 0x2d62, 0x3ceb, 0x0e70, 0x1ff9, 0xf78f, 0xe606, 0xd49d, 0xc514, 0xb1ab, 0xa022, 0x92b9,
			0x8330, 0x7bc7, 0x6a4e, 0x58d5, 0x495c, 0x3de3, 0x2c6a, 0x1ef1, 0x0f78					};

	/**
	 * The serial number goes into meterSN and into the caption that prefixes this driver's log
	 * lines.
	 */
	public M_SL7000(int serialNum)
	{
		meterSN = serialNum;
		setCapt("SL7000(" + meterSN + ")");
	}

	// Returns the updated CRC
	
	// Создание нового контрольного кода (16 бит)
	private static int Crc(int aCrc, byte[] buffer) // EncodeCRC
	{
		// Table-driven update: each byte is XORed into the low byte of the running value, and that
		// result picks a table entry. The value is then shifted right by eight and XORed with the
		// entry. Passing a previous result as aCrc continues a running check.
		int crc = aCrc;
		for (int i = 0; i < buffer.length; i++)
		{
			// The byte is sign-extended before the XOR, but the mask keeps the index between 0 and
			// 255, so negative bytes still land inside the table.
			int index = (crc ^ buffer[i]) & 0xFF;
			crc = (crc >> 8) ^ fcstab[index];
		}
		return crc;
	}

	// Add 2 bytes CRC16 to buffer
	
	// Добавление двух байтов контрольной суммы в массив
	private static byte[] DLMSCrcBuf(byte[] aBuffer)
	{
		// Returns a new array two bytes longer than the input. The input is left unchanged, and
		// the check covers all of it.
		byte[] tempBuffer = new byte[aBuffer.length + 2];
		System.arraycopy(aBuffer, 0, tempBuffer, 0, aBuffer.length);
		int crcBuf = Crc(initFCS, aBuffer);
		// The value is complemented before it is appended, which is what makes the receiver's run
		// over data plus check end at goodFCS.
		crcBuf = crcBuf ^ 0xffff;
		// The low byte goes first: a complemented value of 0x1234 is written as 0x34, then 0x12.
		tempBuffer[tempBuffer.length - 2] = (byte) (crcBuf & 0xFF);
		tempBuffer[tempBuffer.length - 1] = (byte) ((crcBuf >> 8) & 0xFF);
		return tempBuffer;
	}

	// Checks if CRC16 in received packet is correct
	
	// Проверка контрольной суммы
	private static boolean CheckCrc(byte[] inBuff)
	{
		// The input holds the opening flag, the frame bytes and the closing flag. checkBuff1 takes
		// the frame bytes and the received check bytes, without the flags; run over both, the CRC
		// reaches goodFCS. Inputs shorter than 4 bytes throw.
		byte[] checkBuff1 = new byte[inBuff.length - 2];
		System.arraycopy(inBuff, 1, checkBuff1, 0, checkBuff1.length);
		int tempcrc = Crc(initFCS, checkBuff1);

		if (tempcrc != goodFCS) return false;
		return true;
	}

	/**
	 * Control byte for a supervisory frame: N(R) in the top three bits, 0x10, funk shifted left by
	 * one, and bit 0 set. Every caller passes 0, so with nRClient 3 the byte is 0x60 + 0x10 + 0x01
	 * = 0x71. It is sent to ask the meter for its next frame.
	 */
	private byte SFrame(byte funk)
	{
		return (byte) ((this.nRClient << 5) + 0x10 + (funk << 1) + 0x01);
	}

	/**
	 * Control byte for an information frame: N(R) in the top three bits, the last-frame flag at
	 * bit 4, N(S) in bits 1 to 3, and bit 0 clear. N(S) is advanced as a side effect, so call it
	 * once per frame sent. Example: nRClient 1, nSClient 2 and last true give 0x20 + 0x10 + 0x04 =
	 * 0x34, and nSClient becomes 3.
	 */
	private byte IFrameToServer(boolean last)
	{
		byte last_ = 0; // Признак последнего фрейма
		if (last) last_ = 1;
		byte res = (byte) ((this.nRClient << 5) + (last_ << 4) + (this.nSClient << 1) + 0x00);
		this.setNSClient((byte) (this.nSClient + 1));
		return res;
	}

	// Формирование заголовка ответного фрейма
	private byte[] CreateHeader(byte length, int numMeter, byte funk)
	{
		// Builds the ten-byte frame header from eight bytes plus their check from DLMSCrcBuf. The
		// eight bytes are a fixed 0xa0, the length, a zero, the doubled TERM, the two address
		// bytes derived from numMeter, ClientLVL and the control byte.
		byte[] addr = Utils.shortToByteArrayReverse(numMeter * 2 + 1); // Формируют адрес
		addr[1] <<= 1; // Побитовый сдвиг на 1 влево
		addr[1] = (byte) (addr[1] & 0xfe); // Сброс младшего бита
		// Zero marks a frame with no data. The header and its check alone are ten bytes, which is
		// then the value the length byte carries.
		if (length == 0)
			length = 10;
		// TERM is 17 unless changed, so this byte is 34 (0x22); HandShake sets TERM back to 17
		// before connecting.
		byte Term = (byte) (this.TERM * 2);
		byte[] bs = { (byte) 0xa0, length, 0, Term, addr[1], addr[0], ClientLVL, funk };
		return DLMSCrcBuf(bs);
	}

	// Формирование фрейма: заголовок, данные и контрольная сумма
	private byte[] FunctionWithData(int numMeter, byte funk, byte[] data)
	{
		// The length byte counts the ten header bytes plus the data, and the closing check adds
		// two more, which is why the header gets length + 2. Data longer than 117 bytes makes the
		// byte negative, and the array allocation throws. Example: 16 data bytes give a 26-byte
		// buffer, a length field of 28 and a 28-byte frame before flags.
		byte length = (byte) (data.length + 10);
		byte[] outBuffer = new byte[length];
		// CreateHeader returns exactly ten bytes, the header and its own check, and they fill the
		// space before the data; the check over everything is added last.
		System.arraycopy(CreateHeader((byte) (length + 2), numMeter, funk), 0, outBuffer, 0, length - data.length);
		System.arraycopy(data, 0, outBuffer, length - data.length, data.length);
		return DLMSCrcBuf(outBuffer);
	}

	// Формирование запроса на считывание значения
	private byte[] CreateQueryData(byte Class_id, byte Attr_index, String log_name)
	{
		// log_name must hold six dot-separated decimals, each cast to one byte: "255" becomes
		// 0xFF, and fewer than six parts throws. After a fixed prefix the request carries
		// FrameType, the class id, the six name bytes, the attribute index and a trailing zero,
		// and it goes out as a last information frame.
		byte FrameType = 0x00;
		byte frame;
		String[] LogName = Utils.StringSplit(".", log_name);
		int callNum = this.callNum;
		// Building the control byte advances nSClient, so each query created uses up one send
		// sequence number.
		frame = IFrameToServer(true);
		byte[] bs = { (byte) 0xE6, (byte) 0xE6, 0x00, (byte) 0xC0, 0x01, (byte) 0x81, FrameType, Class_id, (byte) Integer.parseInt(LogName[0]),
				(byte) Integer.parseInt(LogName[1]), (byte) Integer.parseInt(LogName[2]), (byte) Integer.parseInt(LogName[3]), (byte) Integer.parseInt(LogName[4]),
				(byte) Integer.parseInt(LogName[5]), Attr_index, 0x00 };
		return AddStartStopFlag(FunctionWithData(callNum, frame, bs));
	}

	// Добавить в массив стартовый и стоповый флаги
	private static byte[] AddStartStopFlag(byte[] buffer)
	{
		// The frame is copied as is between two 0x7e flags. With the flags, a data frame from
		// FunctionWithData is data.length + 14 bytes and a header-only frame is 12.
		byte[] outBuffer = new byte[buffer.length + 2];
		outBuffer[0] = 0x7e;
		outBuffer[outBuffer.length - 1] = 0x7e;
		System.arraycopy(buffer, 0, outBuffer, 1, buffer.length);
		return outBuffer;
	}

	// Собственно получение данных с порта
	private byte[] GetBuffer(boolean isHS, int ReadTm, byte[] SendBuffer) throws Exception
	{
		// Reads one complete reply and returns its payload bytes, acknowledging frames and
		// requesting further blocks along the way. isHS selects handshake mode: no resend on a
		// read failure, a next-frame request after every information frame, and a reply whose
		// control byte has both low bits set returns that byte. A ReadTm of 0 means the configured
		// ReadTimeout. SendBuffer is the request behind this reply; it may be null and is resent
		// during recovery.
		if (ReadTm == 0) ReadTm = this.ReadTimeout;
		byte FinalFrame;
		byte[] inBufferBeg;
		byte[] inBufferAdd;
		byte[] inBufferFinal;
		// LastSend is the last follow-up request sent from inside this call, either a next-block
		// or a next-frame request. Until one is sent it stays null, and read failures fall back to
		// resending SendBuffer.
		byte[] LastSend = null;
		// Counts the block numbers asked for in follow-up requests; the pre-increment makes the
		// first one 1.
		byte receiveBlock = 0;
		// FirstBlock is cleared once a further block is requested, which moves the payload start
		// of later block headers to byte 26.
		boolean FirstBlock = true;
		// LastBlock stays true unless a block reply says more blocks follow, so a single reply
		// finishes as soon as its last frame arrives.
		boolean LastBlock = true;
		boolean FirstFrame = true;
		boolean LastFrame = false;
		FinalFrame = 0;
		String retBytes = "";
		while (FinalFrame == 0)
		{
			// repCnt counts resends of LastSend for the current frame and starts over for each
			// frame.
			int repCnt = 0;
			readFrame:
			while (true)
			{ // Чтение фрейма
				try
				{
					// Waits DelayHD before every read attempt, including the ones after a resend.
					Thread.sleep(this.DelayHD);
					// The first read takes three bytes, with 0x7E passed as the start byte. Byte 2
					// is the frame length, which counts everything except the two flags, so length
					// - 1 bytes remain. Example: a header-only reply of length 10 needs 9 more
					// bytes, 12 in all.
					inBufferBeg = new byte[3];
					this.getComPort().Read(ReadTm, inBufferBeg, (byte) 0x7E, inBufferBeg.length);
					Utils.BufToLog(this.logger, inBufferBeg, inBufferBeg.length, false);
					// The mask keeps lengths from 128 to 255 positive. A length of 0 gives a
					// negative size, which throws and is handled like a timeout.
					inBufferAdd = new byte[(inBufferBeg[2] & 0xff) - 1];
					this.getComPort().Read(ReadTm, inBufferAdd, inBufferAdd.length);
					Utils.BufToLog(this.logger, inBufferAdd, inBufferAdd.length, false);
					inBufferFinal = new byte[inBufferBeg.length + inBufferAdd.length];
					System.arraycopy(inBufferBeg, 0, inBufferFinal, 0, inBufferBeg.length);
					System.arraycopy(inBufferAdd, 0, inBufferFinal, inBufferBeg.length, inBufferAdd.length);
					break;
				}
				catch (Exception e)
				{
					// Recovery runs only outside handshake mode and while repCnt is below 3. It
					// resends LastSend if there is one; otherwise it tries up to three times to
					// send a next-frame request, read and drop its reply through a nested call,
					// then resend SendBuffer and restart the frame read. Each path that gives up
					// rethrows with the original exception text.
					if ((repCnt < 3) && (!isHS))
					{
						this.logger.ToLog(this.getCapt() + " Packet is not received, repeat the request", LogLevel.DEBUG);
						if (LastSend != null)
						{
							this.getComPort().Write(this.WriteTimeout, this.DelayHD, LastSend);
							Utils.BufToLog(this.logger, LastSend, LastSend.length, true);
							repCnt = repCnt + 1;
							continue;
						}
						else if (SendBuffer != null)
						{
							int cntRep = 0;
							while (cntRep < 3)
							{
								// Receive the first frame again
								cntRep = cntRep + 1;
								byte[] sendBuf = AddStartStopFlag(CreateHeader((byte) 0, this.callNum, SFrame((byte) 0)));
								this.getComPort().Write(this.WriteTimeout, this.DelayHD, sendBuf);
								Utils.BufToLog(this.logger, sendBuf, sendBuf.length, true);
								try
								{
									// The nested call shares nRClient and nSClient, so the frames
									// it receives still advance N(R) before SendBuffer is resent.
									GetBuffer(false, ReadTm, null);
									// Request the data again
									this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
									Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
									continue readFrame;
								}
								catch (Exception e1)
								{
								}
							}
							// Request limit exceeded
							throw (new Exception(e.toString()));
						}
					}
					throw (new Exception(e.toString()));
				}
			}
			// A bad check is not retried here; the exception goes to the caller.
			if (!CheckCrc(inBufferFinal))
				// CRC16 in received packet is not correct
			throw (new Exception("Error|, ошибка контрольной суммы "));
			// Byte 8 is read as the control byte. Low bits 0 or 2 (bit 0 clear) match the
			// information frames IFrameToServer builds, and 1 matches the form SFrame builds.
			// Value 3 is treated as an error outside handshake mode and as the reply itself in
			// handshake mode.
			switch (inBufferFinal[8] & 0x03)
			{
				case 0:
				case 2:
					// Each information frame received bumps N(R), so the next control byte sent
					// acknowledges it.
					this.setNRClient((byte) (this.nRClient + 1));
					if (FirstFrame)
					{
						// The payload starts at index 11, after the flag and the ten header bytes.
						// Each substring ends three bytes early to drop the closing check and
						// flag. Only the first frame of a reply or block is checked for this
						// response header.
						if ((inBufferFinal[11] == (byte) 0xE6) && (inBufferFinal[12] == (byte) 0xE7) && (inBufferFinal[14] == (byte) 0xC4))
						{
							// Byte 15 selects the layout. Value 1 is a single reply whose data
							// starts at byte 18, with byte 19 taken as the count. Value 2 is a
							// block reply, and byte 17 is its last-block flag.
							switch (inBufferFinal[15])
							{
								case 1:
									// reads profile's parameters
									NumberIntervals = inBufferFinal[19] + 0;
									retBytes += new String(inBufferFinal).substring(18, inBufferFinal.length - 3);
									break;
								case 2:
									if (inBufferFinal[17] == 1) LastBlock = true;
									else LastBlock = false;
									if (FirstBlock)
									{
										// The count uses a length-prefix form: 0x82 means the next
										// two bytes hold it, 0x81 the next one, and otherwise the
										// byte itself is the count; the data begins right after.
										// Example: 0x82 0x01 0x20 gives 288, with data from byte
										// 30.
										if ((0xff & inBufferFinal[27]) == 0x82)
										{
											NumberIntervals = (inBufferFinal[28] << 8) + (inBufferFinal[29] & 0xff);
											retBytes += new String(inBufferFinal).substring(30, inBufferFinal.length - 3);
										}
										else if ((0xff & inBufferFinal[27]) == 0x81)
										{
											// 0x81: the count takes the next byte, 128 to 255
											NumberIntervals = inBufferFinal[28] & 0xff;
											retBytes += new String(inBufferFinal).substring(29, inBufferFinal.length - 3);
										}
										else
										{
											NumberIntervals = inBufferFinal[27] + 0;
											retBytes += new String(inBufferFinal).substring(28, inBufferFinal.length - 3);
										}
									}
									else
									{
										// Later blocks carry a shorter header, so their data
										// starts at byte 26.
										retBytes += new String(inBufferFinal).substring(26, inBufferFinal.length - 3);
									}
									break;
							}
						}
						else retBytes += new String(inBufferFinal).substring(11, inBufferFinal.length - 3);
						// Clearing FirstFrame makes each later frame of this reply or block append
						// from byte 11 with no header check. It is set again only when a new block
						// is requested.
						FirstFrame = false;
					}
					else retBytes += new String(inBufferFinal).substring(11, inBufferFinal.length - 3);
					// Byte 1 is the high byte of the frame format. Only the exact value 0xa0 ends
					// the reply's frames; any other value leads to a next-frame request.
					if (inBufferFinal[1] == (byte) 0xa0)
					// Если это последний фрейм
					LastFrame = true;
					// In handshake mode this test fails even on the last frame, so the else branch
					// sends a next-frame request and one more frame is read before the loop ends.
					if (LastFrame && (!isHS))
					{
						// More blocks follow: the flags are reset for a new block header and the
						// block number goes into the last byte of the follow-up request. That
						// request is kept in LastSend so a failed read can resend it.
						if (!LastBlock)
						{
							// If there some blocks
							LastFrame = false;
							FirstFrame = true;
							FirstBlock = false;
							byte frame;
							int callNum = this.callNum;
							frame = IFrameToServer(true);
							byte[] bs = { (byte) 0xE6, (byte) 0xE6, 0x00, (byte) 0xC0, 0x02, (byte) 0x81, 0x00, 0x00, 0x00, ++receiveBlock };
							LastSend = AddStartStopFlag(FunctionWithData(callNum, frame, bs));
							this.getComPort().Write(this.WriteTimeout, this.DelayHD, LastSend);
							Utils.BufToLog(this.logger, LastSend, LastSend.length, true);
							continue;
						}
						else FinalFrame = 1;
					}
					else
					{
						// Not the last frame yet: a header-only supervisory frame asks for the
						// next one, and it is kept in LastSend for resending.
						this.logger.ToLog(this.getCapt() + " Request next frame", LogLevel.DEBUG);
						LastSend = AddStartStopFlag(CreateHeader((byte) 0, this.callNum, SFrame((byte) 0)));
						this.getComPort().Write(this.WriteTimeout, this.DelayHD, LastSend);
						Utils.BufToLog(this.logger, LastSend, LastSend.length, true);
					}
					break;
				// A supervisory reply carries no data. It either ends the reply or, when a block
				// reply said more follow, triggers the next-block request.
				case 1:
					if (!LastBlock)
					{
						// If there some blocks
						LastFrame = false;
						byte frame;
						int callNum = this.callNum;
						frame = IFrameToServer(true);
						byte[] bs = { (byte) 0xE6, (byte) 0xE6, 0x00, (byte) 0xC0, 0x02, (byte) 0x81, 0x00, 0x00, 0x00, ++receiveBlock };
						LastSend = AddStartStopFlag(FunctionWithData(callNum, frame, bs));
						this.getComPort().Write(this.WriteTimeout, this.DelayHD, LastSend);
						Utils.BufToLog(this.logger, LastSend, LastSend.length, true);
					}
					else FinalFrame = 1;
					break;
				case 3:
					// Error
					if (!isHS)
					{
						// Outside handshake mode the reply is read again in a fresh nested call
						// with its own flags, and that result is returned. If that call fails, the
						// loop ends with the control byte (byte 8) as the payload. In handshake
						// mode that byte is returned directly, which is how HandShake sees UA.
						try
						{
							this.logger.ToLog(this.getCapt() + " Re-read package...", LogLevel.DEBUG);
							return GetBuffer(false, ReadTm, SendBuffer);
						}
						catch (Exception exObj)
						{
						}
					}
					FinalFrame = 1;
					retBytes += new String(inBufferFinal).substring(8, 9);
					break;
			}
		}
		return retBytes.getBytes();
	}

	/**
	 * Turns a raw element into an object by its type tag: 4 and 9 keep the bytes, 3 gives a
	 * Boolean, and 15, 17 and 22 give a signed Byte. Tag 10 builds a digit string from the low
	 * four bits of each byte (0x31 0x32 gives "12"). Tag 18 gives a two-byte value masked to
	 * 0..65535, 16 a signed Short, and 6 an Integer after the byte order is reversed. Any other
	 * tag gives null.
	 */
	private Object GetValue(int type, byte[] data)
	{
		Object result = null;
		switch (type)
		{
			case 4:
				result = data;
				break;
			case 9:
				result = data;
				break;
			case 10:
				String res = "";
				for (int i = 0; i < data.length; i++)
					res += String.valueOf(0xf & data[i]);
				result = res;
				break;
			case 3:
				if (data[0] != 0) result = new Boolean(true);
				else result = new Boolean(false);
				break;
			case 17:
				result = new Byte(data[0]);
				break;
			case 22:
				result = new Byte(data[0]);
				break;
			case 15:
				result = new Byte(data[0]);
				break;
			case 18:
				result = new Integer(Utils.byteArrayToShort(data, 0) & 0xFFFF);
				break;
			case 16:
				result = new Short(Utils.byteArrayToShort(data, 0));
				break;
			case 6:
				byte[] arr = Utils.ReverseByteArray(data);
				result = new Integer(Utils.byteArrayToInt(arr, 0));
				break;
		}
		return result;
	}

	// Разбор полученных данных
	private void CreateHT(byte[] data, boolean profile) throws Exception
	{
		// Walks data as a run of tagged elements and flattens it into HT in order. Tags 1 and 2
		// only skip the tag and its count byte, so structure boundaries are lost and callers rely
		// on fixed positions. Tags 0 and 0xFA add a -123456789 placeholder only when profile is
		// true, keeping channel positions aligned. Example: 02 02 11 03 03 01 gives HT = [Byte 3,
		// Boolean true], with curIndex going 0, 2, 4, then 6, which ends the loop.
		int curIndex;
		byte[] tBytes; // массив для парсинга буфера
		// HT is cleared first, so each parse replaces the previous reply's elements.
		this.HT.removeAllElements();
		curIndex = 0;
		try
		{
			while (curIndex < data.length)
			{
				// The tag is compared as a signed byte, which is why 0xFA appears as (byte) 0xFA,
				// that is -6.
				switch ((int) (data[curIndex]))
				{
					case 2:// структура состоит из нескольких полей, длина
							// которых заранее неизвестна
						curIndex = curIndex + 2;
						break;
					case 1: // массив или структура, содержащий одинаковые
							// поля,предшествующие которым, пары байть
							// определяют количество и длину своих полей
						curIndex = curIndex + 2;
						break;
					case 0:
						if (profile) this.HT.addElement(new Integer(-123456789));
						curIndex = curIndex + 1;
						break;
					case 6: // double long unsigned - беззнаковое целое
							// длиной в четыре байта
						tBytes = new byte[4];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(6, tBytes));
						curIndex = curIndex + 5;
						break;
					case 3: // boolean
						tBytes = new byte[1];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(3, tBytes));
						curIndex = curIndex + 2;
						break;
					case 22: // enum - перечисляемое, целое, бес знаковое
								// значение длиной в один байт
						tBytes = new byte[1];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(22, tBytes));
						curIndex = curIndex + 2;
						break;

					case 10:// visible-string - массив символов ASCII
						// The length byte is signed, here and for tag 9, so a length above 127
						// gives a negative size, which throws and ends in the catch below.
						tBytes = new byte[(int) (data[curIndex + 1])];
						System.arraycopy(data, curIndex + 2, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(10, tBytes));
						curIndex = curIndex + tBytes.length + 2;
						break;
					case 9: // avt-string - массив байтов
						tBytes = new byte[(int) (data[curIndex + 1])];
						System.arraycopy(data, curIndex + 2, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(9, tBytes));
						curIndex = curIndex + tBytes.length + 2;
						break;
					case 4: // bit-string - массив бит
						// The bit-string length counts bits, and the copy takes the bytes that
						// hold them: 16 bits give 2, 12 bits give 2.
						tBytes = new byte[((data[curIndex + 1] & 0xff) + 7) / 8];
						System.arraycopy(data, curIndex + 2, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(4, tBytes));
						curIndex = curIndex + tBytes.length + 2;
						break;
					case 15: // integer - целое, знаковое значение длиной в
								// один байт
						tBytes = new byte[1];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(15, tBytes));
						curIndex = curIndex + 2;
						break;
					case 17: // unsigned - целое, беззнаковое значение длиной
								// в один байт
						tBytes = new byte[1];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(17, tBytes));
						curIndex = curIndex + 2;
						break;
					case 18: // long unsigned - беззнаковое целое длиной в два
								// байта
						tBytes = new byte[2];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(18, tBytes));
						curIndex = curIndex + 3;
						break;
					case 16: // long integer - целое знаковое значение длиной в
								// два байта
						tBytes = new byte[2];
						System.arraycopy(data, curIndex + 1, tBytes, 0, tBytes.length);
						this.HT.addElement(this.GetValue(16, tBytes));
						curIndex = curIndex + 3;
						break;
					case (byte) 0xFA: // Неизвестный класс интерфейса
						if (profile) this.HT.addElement(new Integer(-123456789));
						curIndex = curIndex + 1;
						break;
					default:
						throw (new Exception("Error"));
				} // switch
			} // while
		}
		catch (Exception e)
		{
			// Any failure, including an unknown tag or a read past the end, empties HT before the
			// exception goes on, so callers never see a half-parsed reply.
			this.HT.removeAllElements();
			// A six-byte payload with these marker bytes is logged as a wrong password, and it is
			// still thrown as an error.
			if ((data != null) && (data.length == 6) && (data[0] == (byte) 0xE6) && (data[1] == (byte) 0xE7) && (data[3] == (byte) 0xD8))
			// Incorrect password for the meter
			this.logger.ToLog(this.getCapt() + " Incorrect password for the meter", LogLevel.ERROR);
			throw (new Exception("Error"));
		} // catch
	} // createHT

	// Преобразовать 8 байтов в дату и время
	private static long GetDT(long DTCur, byte[] bytesDT)
	{
		// Converts a date-time element to epoch milliseconds: year from bytes 0-1, month 2, day 3,
		// hour 5, minute 6, second 7; byte 4 is not used. A field of 0xff (0xffff for the year)
		// takes the year, month or day from DTCur, or 0 for time fields. bytesDT needs at least
		// nine bytes because byte 8 is read, though 0 is what goes to CreateDate for the last
		// field. Example: hour 0xff with minute 30 gives 00:30.
		int year, month, day, h, min, sec, msec;
		Calendar c = Calendar.getInstance();
		Date dt = new Date(DTCur);
		c.setTime(dt);
		year = (bytesDT[0] & 0xff) * 256 + (bytesDT[1] & 0xff);

		if (year == 0xffff) year = c.get(Calendar.YEAR);
		month = bytesDT[2] & 0xff;
		// Calendar months are zero-based while the bytes hold 1-12, hence the +1 when the month
		// comes from DTCur.
		if (month == 0xff) month = c.get(Calendar.MONTH) + 1;
		day = bytesDT[3] & 0xff;
		if (day == 0xff) day = c.get(Calendar.DAY_OF_MONTH);
		h = bytesDT[5] & 0xff;
		if (h == 0xff) h = 0;
		min = bytesDT[6] & 0xff;
		if (min == 0xff) min = 0;
		sec = bytesDT[7] & 0xff;
		if (sec == 0xff) sec = 0;
		msec = bytesDT[8] & 0xff;
		if (msec == 0xff) msec = 0;
		return (Utils.CreateDate(year, month, day, h, min, sec, 0));
	}

	/**
	 * Decodes dates the same way as GetDT but passes the hundredths byte through. invalidValue[0]
	 * (the array needs length 1 or more) reports whether the first four date bytes are all 0xff,
	 * so a caller can tell a fully unspecified date from a real one.
	 */
	private long GetDTFull(long DTCur, boolean[] invalidValue, byte[] bytesDT)
	{
		int year, month, day, h, min, sec, msec;
		Calendar c = Calendar.getInstance();
		Date dt = new Date(DTCur);
		c.setTime(dt);
		year = (bytesDT[0] & 0xff) * 256 + (bytesDT[1] & 0xff);
		if (year == 0xffff) year = c.get(Calendar.YEAR);
		month = bytesDT[2] & 0xff;
		if (month == 0xff) month = c.get(Calendar.MONTH) + 1;
		day = bytesDT[3] & 0xff;
		if (day == 0xff) day = c.get(Calendar.DAY_OF_MONTH);
		h = bytesDT[5] & 0xff;
		if (h == 0xff) h = 0;
		min = bytesDT[6] & 0xff;
		if (min == 0xff) min = 0;
		sec = bytesDT[7] & 0xff;
		if (sec == 0xff) sec = 0;
		msec = bytesDT[8] & 0xff;
		if (msec == 0xff) msec = 0;
		if ((bytesDT[0] == (byte) 0xff) && (bytesDT[1] == (byte) 0xff) && (bytesDT[2] == (byte) 0xff) && (bytesDT[3] == (byte) 0xff)) invalidValue[0] = true;
		else invalidValue[0] = false;
		return (Utils.CreateDate(year, month, day, h, min, sec, msec));
	}

	/**
	 * Writes the first six bytes as unsigned decimals joined by zpt. Example: {1,1,32,7,0,0xFF}
	 * with "." gives "1.1.32.7.0.255", the form GetVal compares against; with "," it gives the
	 * form the readers split.
	 */
	private static String BytesToLogName(byte[] bytes, String zpt)
	{
		int i;
		String res = "";
		for (i = 0; i < 5; i++)
			res += (bytes[i] & 0xff) + zpt;
		res += bytes[5] & 0xff;
		return res;
	}

	// Creating UTC data structure
	private class UTC
	{
		public byte	yearHiByte; // год - старшая часть
		public byte	yearLoByte; // год - младшая часть
		public byte	month;		// месяц
		public byte	day;		// день месяца

		public UTC(long dt)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(dt));
			// The year is split into a high byte and a low byte for the request; the low byte is
			// what remains after removing hby * 256.
			int hby = c.get(Calendar.YEAR) / 256;
			this.yearHiByte = (byte) hby;
			this.yearLoByte = (byte) (c.get(Calendar.YEAR) - hby * 256);
			// Calendar months are zero-based, so one is added to get 1-12.
			this.month = (byte) (c.get(Calendar.MONTH) + 1);
			this.day = (byte) c.get(Calendar.DAY_OF_MONTH);
		}
	}

	/**
	 * One profile record: its timestamp and one value per channel. is25h is set to 1 by GetGr when
	 * the record was added into an earlier one with the same time. isCorrect is true when
	 * LoadProfile moved the time onto a period boundary.
	 */
	private class interval
	{
		public long		DTInterval;
		public int[]	valueInterval;
		public int		is25h;
		public boolean	isCorrect;

		public interval(long DTInt, byte quality, boolean isCorr, int[] valIntervals)
		{
			this.DTInterval = DTInt;
			this.valueInterval = valIntervals;
			this.is25h = 0;
			this.isCorrect = isCorr;
		}
	}

	private class LoadProfile
	{
		public interval[] AInterval;

		/**
		 * Turns the flattened profile reply in ht into at most length records. Each record starts
		 * with a timestamp if the first element is a byte array (two elements consumed), otherwise
		 * one element is consumed. Three more fields are stepped over the same way, then chans
		 * values are read. A record without a timestamp gets the previous time plus period.
		 */
		public LoadProfile(Vector ht, int period, int chans, int length)
		{
			boolean isCorrect;
			int[] valintervals;
			long utc_statusStart;
			long DTCurrentInterval;
			int n, k;
			int i;
			byte[] check;

			byte[] utc_statusStart_ = null;

			// The current time is both the fallback for unspecified date fields and the base for
			// the first record if it has no timestamp.
			DTCurrentInterval = Utils.Now();
			this.AInterval = new interval[length];
			// Realignment steps back one second at a time.
			long TSadd = 1000;
			i = 0;
			n = 0; // indexAInterval
			while ((n < length) && (i < ht.size()))
			{
				// utc_status start
				if (ht.elementAt(i) instanceof byte[])
				{
					check = (byte[]) ht.elementAt(i);
					utc_statusStart_ = check;
					utc_statusStart = M_SL7000.GetDT(DTCurrentInterval, utc_statusStart_);
					i = i + 2;
				}
				else
				{
					utc_statusStart = 0;
					i++;
				}
				// status
				if (ht.elementAt(i) instanceof byte[]) i = i + 2;
				else i = i + 1;
				// scale_unit_stop
				if (ht.elementAt(i) instanceof byte[]) i = i + 2;
				else i = i + 1;
				// scale_unit_start
				if (ht.elementAt(i) instanceof byte[]) i = i + 2;
				else i = i + 1;
				isCorrect = false;
				// A timestamp off a period boundary, or one with seconds, is moved back one second
				// at a time until the minute count from the epoch is a multiple of period; then
				// the remaining seconds are cut. Example with period 30: a time 7 minutes 20
				// seconds past a boundary ends on that boundary, and isCorrect is set. An aligned
				// timestamp is used as is.
				if (utc_statusStart != 0)
				{
					// Some track that the time received properly
					if (((utc_statusStart / Utils.MS_in_MIN) % period) != 0 || (utc_statusStart % Utils.MS_in_MIN != 0))
					// Time must be correct
					{
						M_SL7000.this.logger.ToLog(M_SL7000.this.getCapt() + " Correction of the period time: " + Utils.DateToStr(utc_statusStart), LogLevel.DEBUG);
						DTCurrentInterval = utc_statusStart;
						while (((DTCurrentInterval / 60000) % period) != 0)
						{
							DTCurrentInterval = DTCurrentInterval - TSadd;
						}
						DTCurrentInterval = DTCurrentInterval - (DTCurrentInterval % 60000);
						M_SL7000.this.logger.ToLog(M_SL7000.this.getCapt() + " After correction : " + Utils.DateToStr(DTCurrentInterval), LogLevel.DEBUG);
						isCorrect = true;
					}
					else DTCurrentInterval = utc_statusStart;
				}
				else // No time in the record
				{
					DTCurrentInterval = Utils.addMinutes(DTCurrentInterval, period);
				}
				// Filling the array
				valintervals = new int[chans];
				// Each value is parsed from its text form, and the -123456789 placeholder parses
				// as itself. A value that cannot be parsed leaves 0, with the index already moved
				// past it.
				for (k = 0; k < chans; k++)
				{
					try
					{
						valintervals[k] = Integer.parseInt(ht.elementAt(i++).toString());
					}
					catch (Exception e)
					{
					}
				}
				this.AInterval[n++] = new interval(DTCurrentInterval, (byte) 100, isCorrect, valintervals);
			}
		}
	} // Profile values reading class

	/**
	 * Profile channel setup read from the capture reply: a triple of name bytes, scale and unit
	 * per channel, then the first and last record dates. Logical names are stored comma-separated
	 * and rewritten, and the third field becomes the channel number GetGr stores in dr.
	 */
	private class LoadProfilingChaneels
	{
		public String[]	logical_name;
		public String[]	scale;
		public String[]	unit;
		public long		StartRecordDT;
		public long		EndRecordDT;
		public int		chans;

		// load profile's channels
		private LoadProfilingChaneels(Vector ht)
		{
			int i;
			int ch;
			String[] s;
			byte k;

			// Two trailing dates plus three elements per channel: 26 elements give 8 channels, and
			// any remainder is dropped by the integer division.
			this.chans = (ht.size() - 2) / 3;
			this.logical_name = new String[this.chans];
			this.scale = new String[this.chans];
			this.unit = new String[this.chans];
			k = 0;
			i = 0;
			while (k++ < this.chans)
			{
				this.logical_name[k - 1] = BytesToLogName((byte[]) ht.elementAt(i), ",");
				this.scale[k - 1] = ht.elementAt(i + 1).toString();
				this.unit[k - 1] = ht.elementAt(i + 2).toString();
				M_SL7000.this.logger.ToLog(M_SL7000.this.getCapt() + " " + this.logical_name[k - 1], LogLevel.DEBUG);
				i += 3;
			}
			// The last two elements are the first and last record dates, with unspecified fields
			// taken from now.
			this.StartRecordDT = M_SL7000.GetDT(Utils.Now(), (byte[]) ht.elementAt(ht.size() - 2));
			this.EndRecordDT = M_SL7000.GetDT(Utils.Now(), (byte[]) ht.elementAt(ht.size() - 1));
			// Correction of the channels parameters
			M_SL7000.this.logger.ToLog(M_SL7000.this.getCapt() + " -----", LogLevel.DEBUG);
			// MPEpos is a char; Integer.toString widens it to int, so the first renumbered channel
			// gets "5", the next "6" and so on.
			char MPEpos = 5; // The first unknown channel
			for (ch = 0; ch < this.chans; ch++)
			{
				s = Utils.StringSplit(",", this.logical_name[ch]);
				// Each name becomes 1,1,C,29,0,255. C is forced to 5 when the second field is not
				// 1, values above 126 drop by 126, and anything still above 4 takes the next
				// number from MPEpos. Example: 1,1,129,... becomes 1,1,3,29,0,255, and the first
				// 1,2,... channel becomes 1,1,5,29,0,255.
				if (Integer.parseInt(s[1]) != 1) s[2] = "5"; // Lower channels
				// for MPE
				s[0] = "1";
				s[1] = "1";
				s[3] = "29";
				s[4] = "0";
				s[5] = "255";
				// Translating unit channels to electric channels if necessary
				if (Integer.parseInt(s[2]) > 126) s[2] = Integer.toString(Integer.parseInt(s[2]) - 126);
				if (Integer.parseInt(s[2]) > 4) // MPE energy
				{
					s[2] = Integer.toString(MPEpos);
					MPEpos++;
				}
				this.logical_name[ch] = s[0] + "," + s[1] + "," + s[2] + "," + s[3] + "," + s[4] + "," + s[5];
				// Debug output
				M_SL7000.this.logger.ToLog(M_SL7000.this.getCapt() + " " + this.logical_name[ch], LogLevel.DEBUG);
			}
			// Channels 5 to 8, where present, are then given fixed names with C from 5 to 8,
			// whatever the loop above set.
			if (this.chans > 4) this.logical_name[4] = "1,1,5,29,0,255";
			if (this.chans > 5) this.logical_name[5] = "1,1,6,29,0,255";
			if (this.chans > 6) this.logical_name[6] = "1,1,7,29,0,255";
			if (this.chans > 7) this.logical_name[7] = "1,1,8,29,0,255";
		}
	}

	// Согласование параметров обмена с прибором
	public boolean HandShake(int repeat)
	{
		// Returns at once if already connected. Each of up to repeat attempts resets both
		// counters, sends SNRM and needs UA back. It then sends the association request with the
		// password and needs a non-empty reply whose first byte is not 0x97; a missed reply or a
		// wrong answer costs one attempt. On success the serial number is read and logged and the
		// handshake flag is set. An exception outside the two guarded reads ends all attempts with
		// false, and a repeat of 0 or less makes no attempt.
		try
		{
			if (this.handshake) return true;
			// ClientLVL and TERM go into every header CreateHeader builds, so they are restored
			// before connecting.
			this.ClientLVL = 3;
			this.TERM = 17;
			byte[] inBuffer;
			byte[] SendBuffer;
			int count = 0;
			while (count < repeat)
			{
				// Reset sequence number
				this.setNSClient((byte) 0);
				// Reset sequence number
				this.setNRClient((byte) 0);
				byte frame;
				byte[] Password;
				byte[] p;
				// SNRM is passed straight as the control byte, so nSClient is not advanced by this
				// frame.
				byte[] sendBuf = AddStartStopFlag(FunctionWithData(this.callNum, SNRM, new byte[] { (byte) 0x81, (byte) 0x80, 0x0C, 0x05, 0x01, (byte) 0x80, 0x06, 0x01,
						(byte) 0x80, 0x07, 0x01, 0x01, 0x08, 0x01, 0x01 }));
				this.getComPort().Write(this.WriteTimeout, this.DelayHD, sendBuf);
				Utils.BufToLog(this.logger, sendBuf, sendBuf.length, true);
				try
				{
					inBuffer = GetBuffer(true, 0, null);
				}
				catch (Exception e)
				{
					// No answer on the first request
					this.logger.ToLog(this.getCapt() + " Exception " + e.toString(), LogLevel.DEBUG);
					count++;
					continue;
				}
				// In handshake mode GetBuffer returns the control byte of a reply whose low two
				// control bits are both set, so UA shows up as the first byte.
				if (inBuffer[0] != UA)
				{
					// The answer is not UA
					this.logger.ToLog(this.getCapt() + " Not UA", LogLevel.DEBUG);
					count++;
					continue;
				}
				// The password is padded with zeros to 8 bytes
				Password = new byte[8];
				// Uses the platform default charset. Bytes past the eighth are dropped and a
				// shorter password is padded with zeros; a 6-byte password fills Password[0..5]
				// and leaves [6] and [7] at 0.
				p = this.password.getBytes();
				for (int pwdIdx = 0; pwdIdx < 8; pwdIdx += 1)
				{
					if (p.length > pwdIdx) Password[pwdIdx] = p[pwdIdx];
					else Password[pwdIdx] = 0;
				}
				int callNum = this.callNum;
				frame = IFrameToServer(true);
				// Password.length + 2 and Password.length give 10 and 8, the lengths placed around
				// the eight password bytes; the rest of the block is fixed. The frame uses the
				// N(S) that IFrameToServer just took.
				byte[] bs = { (byte) 0xE6, (byte) 0xE6, 0x00, 0x60, 0x36, (byte) 0xA1, 0x09, 0x06, 0x07, 0x60, (byte) 0x85, 0x74, 0x05, 0x08, 0x01, 0x01,
						(byte) 0x8A, 0x02, 0x07, (byte) 0x80, (byte) 0x8B, 0x07, 0x60, (byte) 0x85, 0x74, 0x05, 0x08, 0x02, 0x01, (byte) 0xAC,
						(byte) (Password.length + 2), (byte) 0x80, (byte) Password.length, Password[0], Password[1], Password[2], Password[3], Password[4],
						Password[5], Password[6], Password[7], (byte) 0xBE, 0x10, 0x04, 0x0E, 0x01, 0x00, 0x00, 0x00, 0x06, 0x5F, 0x1F, 0x04, 0x00, 0x00,
						0x18, 0x1D, 0x00, 0x00 };
				byte[] sendBuf1 = AddStartStopFlag(FunctionWithData(callNum, frame, bs));
				this.getComPort().Write(this.WriteTimeout, this.DelayHD, sendBuf1);
				Utils.BufToLog(this.logger, sendBuf1, sendBuf1.length, true);
				try
				{
					inBuffer = GetBuffer(true, 0, null);
				}
				catch (Exception e)
				{
					// No answer on the password request
					count++;
					// Repeat password sending
					continue;
				}
				// An empty reply counts as a failure, like a reply starting with 0x97.
				if ((inBuffer.length != 0) && (inBuffer[0] != (byte) 0x97))
				{
					// Request the serial number
					this.logger.ToLog(this.getCapt() + " Request serial number", LogLevel.DEBUG);
					SendBuffer = CreateQueryData((byte) 0x01, (byte) 2, "0.0.96.1.255.255");
					this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
					Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
					// SendBuffer is passed so GetBuffer can request the reply again if a read
					// fails.
					inBuffer = GetBuffer(false, 0, SendBuffer);
					// Replies of three bytes or fewer are not parsed, yet the link is still marked
					// as established.
					if (inBuffer.length > 3)
					{
						CreateHT(inBuffer, false);
						this.logger.ToLog(this.getCapt() + " Serial number: " + this.HT.elementAt(0).toString(), LogLevel.MSG);
					}
					this.handshake = true;
					return true;
				}
				;
				// Connection established, but no answer to the request
				count++;
			} // while
			// Reached only after every attempt has failed.
			this.logger.ToLog(this.getCapt() + " Meter is not answer", LogLevel.ERROR);
		}
		catch (Exception exObj)
		{
			// Connection error
			String error = this.getCapt() + " Connection error " + exObj.getMessage();
			this.logger.ToLog(error, LogLevel.ERROR);
		}
		this.handshake = false;
		return false;
	}

	// Чтение времени с прибора
	public long GetTime()
	{
		// Reads the clock object (class 8, attribute 2) and decodes the one date-time element
		// expected. Unspecified date fields are filled from epoch time 0, since dt is still 0 when
		// passed as the base. Returns 0 when the reply does not hold exactly one element or when
		// anything fails, so 0 also means no time.
		byte[] inBuffer;
		byte[] SendBuffer;
		long dt = 0;
		try
		{
			SendBuffer = CreateQueryData((byte) 0x08, (byte) 2, "0.0.1.0.0.255");
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			CreateHT(inBuffer, false);
			if (this.HT.size() == 1)
			{
				dt = GetDT(dt, (byte[]) (this.HT.elementAt(0)));
			}
			return dt;
		}
		catch (Exception e)
		{
			// Error reading date and time
			e.printStackTrace();
			;
			String error = this.getCapt() + " Error reading date and time " + e.toString();
			this.logger.ToLog(error, LogLevel.ERROR);
		}
		return 0;
	}

	// Чтение профиля нагрузки
	public int GetGr(Vector v_gr, long startDt)
	{
		// Reads the load profile from startDt onward into v_gr, one request per day. It reads the
		// recording interval and channel setup first, then loops up to the day after the last
		// record date. For each day it requests that day's range, parses the records, merges
		// records with the same time, and appends one d_gr per kept interval for each channel with
		// C from 1 to 4. Returns 0 on success and -1 on any error, or when startDt lies in the
		// future or after the last record.
		byte[] inBuffer;
		byte[] SendBuffer;
		try
		{
			long DateEnd;
			long DateStart;
			long DTLPP = startDt; // Time of the last recorded profile
			int k, n, j;
			String[] lname;
			double KoefTransLP;
			// receiving the recording interval
			SendBuffer = CreateQueryData((byte) 0x01, (byte) 2, "0.0.136.0.1.255");
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			CreateHT(inBuffer, false);
			// The first parsed element is the interval in minutes.
			this.RecordingInterval = Integer.parseInt(this.HT.elementAt(0).toString());
			this.logger.ToLog(this.getCapt() + " RecordingInterval=" + this.RecordingInterval, LogLevel.DEBUG);
			// receiving the channels and scale coefficients
			SendBuffer = CreateQueryData((byte) 0x07, (byte) 2, "0.0.99.128.1.255");
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			CreateHT(inBuffer, false);
			LoadProfilingChaneels LPCh = new LoadProfilingChaneels(this.HT);
			if (LPCh.chans == 0)
			{
				this.logger.ToLog(this.getCapt() + " Error reading channel configuration", LogLevel.ERROR);
				return -1;
			}
			// The first channel's scale alone sets the factor for all channels: scale -1 gives
			// 0.1.
			KoefTransLP = Utils.pow(10, Integer.parseInt(LPCh.scale[0]));
			this.logger.ToLog(this.getCapt() + " KoefTransLP=" + KoefTransLP, LogLevel.DEBUG);
			if (DTLPP > Utils.Now()) return -1;
			// Compares the start day, not the start time, with the last record date.
			if (Utils.trimTime(DTLPP) > LPCh.EndRecordDT) return -1;
			DateEnd = Utils.addDays(LPCh.EndRecordDT, 1);
			// A startDt of 0, or one before the first record, starts from the first record
			// instead, with a warning.
			if ((DTLPP != 0) && (DTLPP >= LPCh.StartRecordDT))
			{
				DateStart = DTLPP;
			}
			else
			{
				DateStart = LPCh.StartRecordDT;
				this.logger.ToLog(this.getCapt() + " Data exists from " + Utils.DateToStr(LPCh.StartRecordDT), LogLevel.WARNING);
			}
			DateStart = Utils.trimTime(DateStart); // Truncate to the start of the day
			while (DateStart < DateEnd)
			{
				this.logger.ToLog(this.getCapt() + " Read data from " + Utils.DateToStr(DateStart) + " to " + Utils.DateToStr(Utils.addDays(DateStart, 1)), LogLevel.DEBUG);
				UTC beg = new UTC(DateStart); // Beginning of period
				// Each request covers one day, from the start of DateStart to the start of the
				// next day.
				UTC end = new UTC(Utils.addDays(DateStart, 1)); // End of period
				byte frame;
				int callNum = this.callNum;
				frame = IFrameToServer(true);
				// Fixed request bytes with the day's start and end dates from beg and end put in
				// place; the time fields are sent as 0xFF.
				byte[] bs = { (byte) 0xE6, (byte) 0xE6, 0x00, (byte) 0xC0, 0x01, (byte) 0x81, 0x00, 0x07, 0x00, 0x00, (byte) 0x63, 0x01, 0x00,
						(byte) 0xFF, 0x02, 0x01, 0x01, 0x02, 0x04, 0x00, 0x09, 0x0C, beg.yearHiByte, beg.yearLoByte, beg.month, beg.day, (byte) 0xFF,
						(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x09, 0x0C, end.yearHiByte, end.yearLoByte,
						end.month, end.day, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00 };
				SendBuffer = AddStartStopFlag(FunctionWithData(callNum, frame, bs));
				this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
				Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
				inBuffer = GetBuffer(false, 0, SendBuffer);
				// A reply under three bytes is treated as no data for that day.
				if (inBuffer.length < 3)
				{
					DateStart = Utils.addDays(DateStart, 1);
					continue;
				}
				CreateHT(inBuffer, true);
				// NumberIntervals was set by the GetBuffer call just above, while it parsed this
				// day's reply.
				LoadProfile loadprofile = new LoadProfile(this.HT, this.RecordingInterval, LPCh.chans, this.NumberIntervals);
				// Checking to 25 hours and summing values in these intervals
				for (k = 0; k < loadprofile.AInterval.length; k++)
					for (n = k + 1; n < loadprofile.AInterval.length; n++)
						if ((loadprofile.AInterval[k].DTInterval == loadprofile.AInterval[n].DTInterval) && (!loadprofile.AInterval[k].isCorrect)
								&& (!loadprofile.AInterval[n].isCorrect))
						{
							// Summing the values
							for (j = 0; j < LPCh.chans; j++)
								loadprofile.AInterval[k].valueInterval[j] += loadprofile.AInterval[n].valueInterval[j];
							// Two records with the same time, neither of them realigned, are
							// merged: the later one's values are added into the earlier one. The
							// later one is then marked so the writing loop skips it, folding a
							// repeated hour into one record.
							loadprofile.AInterval[n].is25h = 1;
						}
				// Writing to the archive
				for (j = 0; j < LPCh.chans; j++)
				{
					lname = Utils.StringSplit(",", LPCh.logical_name[j]);
					// Only channels with C from 1 to 4 are stored; renumbered channels (5 and up)
					// are skipped.
					if (Byte.parseByte(lname[2]) > 4) continue;
					for (k = 0; k < loadprofile.AInterval.length; k++)
					{
						// Profile exceeding the time of the last recorded
						if ((loadprofile.AInterval[k].DTInterval >= DTLPP) && (loadprofile.AInterval[k].is25h != 1))
						{
							long dti = loadprofile.AInterval[k].DTInterval;
							Calendar c = Calendar.getInstance();
							c.setTime(new Date(dti));
							// Slot number within the day, counted from 1. Example with a 30-minute
							// interval: a record at 13:30 gives (13 * 60 + 30) / 30 + 1 = 28.
							int ind = (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / this.RecordingInterval + 1;
							double val = (double) loadprofile.AInterval[k].valueInterval[j];
							// Raw values are divided by 1000, then scaled by 10 to the first
							// channel's scale; raw 1500 with scale 0 stores 1.5.
							val /= 1000;
							val *= KoefTransLP;
							// Add data to the collection
							d_gr recGr = new d_gr();
							// Stored in seconds.
							recGr.dt = (int) (dti / 1000);
							recGr.ind = (short) ind;
							recGr.dr = Byte.parseByte(lname[2]);
							recGr.val = val;
							recGr.rcode = 100; // Good data
							v_gr.addElement(recGr);
						}
					}
				}
				DateStart = Utils.addDays(DateStart, 1);
			}
			return 0;
		}
		catch (Exception exObj)
		{
			// Error reading profile data
			String error = this.getCapt() + " Error reading profile data - " + exObj.toString();
			this.logger.ToLog(error, LogLevel.ERROR);
			return -1;
		}
	}

	// Чтение текущих данных
	public int GetCurrentBilling(Vector v_aut)
	{
		// Reads current power and energy registers and appends up to four d_autoread records
		// marked current (tp 1), one for each channel C from 1 to 4. Power replies come in groups
		// of four elements and energy replies in groups of five; each group starts with the name
		// bytes, then the value and the scale, and a trailing partial group is ignored. Returns 0
		// on success and -3 on missing or short replies or any error.
		byte[] inBuffer;
		byte[] SendBuffer;
		try
		{
			this.logger.ToLog("Read current", LogLevel.MSG);
			int j;

			long DTSet = Utils.Now();
			d_autoread[] rec = new d_autoread[4];
			for (j = 0; j < 4; j++)
			{
				rec[j] = new d_autoread();
				rec[j].dt = (int) (DTSet / 1000);
				rec[j].zn1 = 0;
				rec[j].zn2 = 0;
				rec[j].zn3 = 0;
				rec[j].zn4 = 0;
				rec[j].tp = 1; // current
				rec[j].dr = 0;
			}
			// Reading power
			SendBuffer = CreateQueryData((byte) 0x07, (byte) 2, "255.255.98.133.2.255"); // Profile
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			// A one-byte reply of 0xFA is the no-data answer; other replies under three bytes
			// count as incomplete.
			if ((inBuffer.length == 1) && (((int) inBuffer[0] & 0xff) == 0xFA))
			{
				this.logger.ToLog("No data", LogLevel.ERROR);
				return -3;
			}
			if (inBuffer.length < 3)
			{
				this.logger.ToLog("Incomplete data set", LogLevel.ERROR);
				return -3;
			}
			CreateHT(inBuffer, false);
			int pos1, ClassLength, dr, a, b, d, zn;
			String[] lname;
			double val;
			int ELEMENT_SIZE = 4;
			ClassLength = this.HT.size() / ELEMENT_SIZE;
			pos1 = (ClassLength - 1) * ELEMENT_SIZE;
			// Groups are walked from last to first, so if a channel appears twice, the earliest
			// group is written last and wins.
			for (j = ClassLength - 1; j >= 0; j--)
			{
				lname = Utils.StringSplit(",", M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(pos1), ","));
				dr = Integer.parseInt(lname[2]);
				if (dr <= 4)
				{
					// Value = raw * 10^scale / 1000; raw 2500 with scale 0 gives 2.5.
					val = Utils.pow(10, Integer.parseInt(this.HT.elementAt(pos1 + 2).toString()));
					val *= ((Double.parseDouble(this.HT.elementAt(pos1 + 1).toString())));
					val /= 1000.0;
					rec[dr - 1].zn1 = val;
					rec[dr - 1].dr = (byte) dr;
				}
				pos1 -= ELEMENT_SIZE;
			}
			// Reading energy
			SendBuffer = CreateQueryData((byte) 0x07, (byte) 2, "255.255.98.133.1.255");
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			if ((inBuffer.length == 1) && (((int) inBuffer[0] & 0xff) == 0xFA))
			{
				this.logger.ToLog("No data", LogLevel.ERROR);
				return -3;
			}
			if (inBuffer.length < 3)
			{
				this.logger.ToLog("Incomplete data set", LogLevel.ERROR);
				return -3;
			}
			CreateHT(inBuffer, false);
			ELEMENT_SIZE = 5;
			ClassLength = this.HT.size() / ELEMENT_SIZE;
			int pos2;
			pos2 = (ClassLength - 1) * ELEMENT_SIZE;
			for (j = ClassLength - 1; j >= 0; j--)
			{
				lname = Utils.StringSplit(",", M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(pos2), ","));
				a = Integer.parseInt(lname[0]);
				b = Integer.parseInt(lname[1]);
				dr = Integer.parseInt(lname[2]);
				d = Integer.parseInt(lname[3]);
				zn = Integer.parseInt(lname[4]);
				// Only names 1,1,C,8,E with C up to 4 and E up to 3 count. E values 1, 2 and 3
				// fill zn2, zn3 and zn4, while E 0 only marks the channel as present.
				if ((dr <= 4) && (zn <= 3) && (a == 1) && (b == 1) && (d == 8))
				{
					val = Utils.pow(10, Integer.parseInt(this.HT.elementAt(pos2 + 2).toString()));
					val *= ((Double.parseDouble(this.HT.elementAt(pos2 + 1).toString())));
					String msg = this.getCapt() + " cur_lname=" + M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(pos2), ",") + " dr=" + dr + " zn=" + zn + " val=" + val;
					logger.ToLog(msg,LogLevel.MSG);
					if (zn == 1) rec[dr - 1].zn2 = val / 1000.0;
					if (zn == 2) rec[dr - 1].zn3 = val / 1000.0;
					if (zn == 3) rec[dr - 1].zn4 = val / 1000.0;
					rec[dr - 1].dr = (byte) dr;
				}
				pos2 -= ELEMENT_SIZE;
			}

			// Если есть что записать, записываем

			for (j = 0; j < 4; j++)
				if (rec[j].dr > 0) v_aut.addElement(rec[j]);
			return 0;
		}
		catch (Exception exObj)
		{
			exObj.printStackTrace();
			// Error read archive data
			String error = this.getCapt() + " Error read archive data. " + exObj.getMessage();
			this.logger.ToLog(error, LogLevel.ERROR);
			return -3;
		}
	}

	// Чтение данных из архива
	public int GetAutoread(Vector v_aut, long startDt)
	{
		// Appends the current values, then up to two historical billing sets dated after the day
		// before startDt, each as up to four d_autoread records with tp 0. Returns -3 when the
		// current read fails or data is missing, and 0 when no set is needed or available.
		byte[] inBuffer;
		byte[] SendBuffer;
		try
		{
			int i, n, k, j, zn, dr;
			String[] lname;
			String NumArchveSet;
			double val;
			int a, b, indexBegSet, setNo;
			byte[] check;
			// Get current values
			if (GetCurrentBilling(v_aut) != 0)
			{
				return -3;
			}
			long DateStart;
			long DTStart;
			// Sets are looked for from one day before startDt. numExtFrame is (now - DTStart) /
			// MS_in_DAY capped at 127, and below 1 nothing more is read.
			DTStart = Utils.addDays(startDt, -1);
			byte numExtFrame;
			numExtFrame = (byte) Math.min((Utils.Now() - DTStart) / Utils.MS_in_DAY, 127);
			if (numExtFrame < 1) return 0;
			// Read the value of the activated extended frames
			this.logger.ToLog("Read archive", LogLevel.MSG);
			SendBuffer = CreateQueryData((byte) 0x03, (byte) 0, "0.0.0.1.1.255");
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			CreateHT(inBuffer, false);
			int NumberOfAvailableHistoricalSets;
			// The second element of the reply is the number of stored sets.
			NumberOfAvailableHistoricalSets = Integer.parseInt(this.HT.elementAt(1).toString());
			this.logger.ToLog("Number of available historical sets: " + NumberOfAvailableHistoricalSets, LogLevel.DEBUG);
			if (NumberOfAvailableHistoricalSets == 0) return 0;
			// Request given number of archive records
			if (numExtFrame > NumberOfAvailableHistoricalSets) numExtFrame = (byte) NumberOfAvailableHistoricalSets;
			// At most two sets are requested, whatever the day count.
			if (numExtFrame > 2) numExtFrame = 2;
			NumArchveSet = String.valueOf(numExtFrame);
			// Padded to two digits and joined onto the last name part: 2 gives "0.1.98.1.0.102",
			// whose last byte is 102.
			if (NumArchveSet.length() == 1) NumArchveSet = "0" + NumArchveSet;
			this.logger.ToLog("Number of requested historical sets: " + (int) numExtFrame, LogLevel.DEBUG);
			// This is for receiving energy
			SendBuffer = CreateQueryData((byte) 0x07, (byte) 2, "0.1.98.1.0.1" + NumArchveSet);
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			inBuffer = GetBuffer(false, 0, SendBuffer);
			if (inBuffer.length == 1)
			{
				// No data
				this.logger.ToLog("No data", LogLevel.ERROR);
				return -3;
			}
			k = 0;
			// After parsing, each requested set must contribute at least 410 elements; fewer ends
			// with -3.
			CreateHT(inBuffer, false);
			// Validation the data
			if ((this.HT.size() / 410) < numExtFrame)
			{
				this.logger.ToLog("Incomplete data set", LogLevel.ERROR);
				return -3;
			}
			// DateStart holds the day of the last set taken. It starts one day before DTStart so
			// the first set is not rejected as a repeat.
			DateStart = Utils.addDays(DTStart, -1);
			// Name bytes that open a set; their positions in HT mark where each set begins.
			byte[] beg = { 1, 0, 98, (byte) 0x86, 1, (byte) 0xFF };
			int[] indbeg = new int[numExtFrame];
			i = 0;
			// Search for historical sets
			while (i < this.HT.size())
			{
				if (this.HT.elementAt(i) instanceof byte[])
				{
					check = (byte[]) this.HT.elementAt(i);
					if (Utils.CompareByteArray(check, beg))
					{
						// Beg of set
						indbeg[k++] = i;
						// Only the first numExtFrame openers are kept. A slot with no opener found
						// stays at index 0 and passes the later check only if element 0 is itself
						// an opener.
						if (k == numExtFrame) break;
					}
				}
				i++;
			}
			// Obtaining values
			i = 0;
			for (setNo = 0; setNo < numExtFrame; setNo++)
			{
				indexBegSet = indbeg[setNo];
				if (this.HT.elementAt(indexBegSet) instanceof byte[])
				{
					check = (byte[]) this.HT.elementAt(indexBegSet);
					if (Utils.CompareByteArray(check, beg)) // Beg of set
					{
						// Receiving the date
						long DTSet = GetDT(Utils.Now(), (byte[]) this.HT.elementAt(indexBegSet + 6));
						DTSet = Utils.trimTime(DTSet);
						// A set is used only if its day is after DTStart and differs from the day
						// of the last set taken.
						if ((DTSet > DTStart) && (DTSet != Utils.trimTime(DateStart)))
						{
							DateStart = DTSet;
							d_autoread[] rec = new d_autoread[4];
							for (j = 0; j < 4; j++)
							{
								rec[j] = new d_autoread();
								rec[j].dt = (int) (DTSet / 1000);
								rec[j].zn1 = 0;
								rec[j].zn2 = 0;
								rec[j].zn3 = 0;
								rec[j].zn4 = 0;
								// tp 0 marks archive records; GetCurrentBilling uses 1.
								rec[j].tp = 0;
								rec[j].dr = 0;
							}
							n = indexBegSet + 7; // Index of the first parameter in current set
							// Parameters come in groups of four. The scan stops at this set's
							// share of HT (size / numExtFrame * (setNo + 1)), at a non-name
							// element, or at a name containing "0,0,98". Example: with 820
							// elements and two sets, the first set scans below 410 and the second
							// below 820.
							while ((n < this.HT.size() / numExtFrame * (setNo + 1))
									&& (this.HT.elementAt(n) instanceof byte[])
									&& (M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(n), ",").indexOf("0,0,98") < 0))
							{
								lname = Utils.StringSplit(",", M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(n), ","));
								a = Integer.parseInt(lname[0]);
								b = Integer.parseInt(lname[1]);
								dr = Integer.parseInt(lname[2]);
								int d = Integer.parseInt(lname[3]);
								zn = Integer.parseInt(lname[4]);
								// Same register filter as in GetCurrentBilling, but here E 0 also
								// fills zn1.
								if ((dr <= 4) && (zn <= 3) && (a == 1) && (b == 1) && (d == 8))
								{
									val = Utils.pow(10, Integer.parseInt(this.HT.elementAt(n + 2).toString()));
									val *= ((Double.parseDouble(this.HT.elementAt(n + 1).toString())));
									String msg = this.getCapt() + " lname=" + M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(n), ",") + " dr=" + dr + " zn=" + zn + " val="
											+ val;
									logger.ToLog(msg,LogLevel.MSG);
									if (zn == 0) rec[dr - 1].zn1 = val / 1000.0;
									if (zn == 1) rec[dr - 1].zn2 = val / 1000.0;
									if (zn == 2) rec[dr - 1].zn3 = val / 1000.0;
									if (zn == 3) rec[dr - 1].zn4 = val / 1000.0;
									rec[dr - 1].dr = (byte) dr;
								}
								n += 4;
							}
							// Save the values if any
							for (j = 0; j < 4; j++)
								if (rec[j].dr > 0) v_aut.addElement(rec[j]);
						}
					}
				}
			}
			return 0;
		}
		catch (Exception exObj)
		{
			exObj.printStackTrace();
			// Error read archive data
			String error = this.getCapt() + " Error read archive data. " + exObj.getMessage();
			this.logger.ToLog(error, LogLevel.ERROR);
			return -3;
		}
	}

	// Чтение данных
	private boolean GetData(String param, byte id, byte idx) throws Exception
	{
		// Sends one get request and parses the reply into HT. Returns false for the one-byte 0xFA
		// answer or a reply under three bytes, leaving HT as the previous reply left it. Read and
		// parse errors propagate to the caller.
		byte[] inBuffer;
		byte[] SendBuffer;
		// Request the value
		SendBuffer = CreateQueryData(id, idx, param);
		this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
		Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
		inBuffer = GetBuffer(false, 0, SendBuffer);
		if ((inBuffer.length == 1) && (((int) inBuffer[0] & 0xff) == 0xFA))
		{
			this.logger.ToLog("No data", LogLevel.ERROR);
			return false;
		}
		if (inBuffer.length < 3)
		{
			this.logger.ToLog("Incomplete data set", LogLevel.ERROR);
			return false;
		}
		CreateHT(inBuffer, false);
		return true;
	}

	// Значение параметра из последнего ответа
	private double GetVal(String param)
	{
		// Looks up param among the groups of four in HT (name bytes, value, scale, a fourth
		// element) and returns value * 10^scale; raw 2305 with scale -1 gives 230.5. Not found and
		// any error both give 0, so a true zero reading cannot be told apart from a missing one.
		int i;
		double val;
		try
		{
			for (i = 0; i < this.HT.size(); i = i + 4)
				if (M_SL7000.BytesToLogName((byte[]) this.HT.elementAt(i), ".").compareTo(param) == 0)
				{
					val = Utils.pow(10, Integer.parseInt(this.HT.elementAt(i + 2).toString()));
					val *= ((Double.parseDouble(this.HT.elementAt(i + 1).toString())));
					return val;
				}
			return 0;
		}
		catch (Exception exObj)
		{
			return 0;
		}
	}

	// Чтение мгновенных значений
	public int GetMultim(Vector v_m)
	{
		// Reads instantaneous values with four requests. Each GetData replaces HT, so the GetVal
		// calls must stay after the GetData whose reply holds their names. Returns 0 and appends
		// one d_multim on success, -3 when a reply is missing, and -1 on an error.
		try
		{
			d_multim mu = new d_multim();
			mu.dt = (int) (Utils.Now() / 1000);
			// Frequency
			if (!this.GetData("1.1.14.7.0.255", (byte) 3, (byte) 0)) return -3;
			mu.freq = (float) GetVal("1.1.14.7.0.255");
			// Currents
			if (!this.GetData("1.1.98.128.4.255", (byte) 7, (byte) 2)) return -3;
			mu.ia = (float) GetVal("1.1.31.7.0.255");
			mu.ib = (float) GetVal("1.1.51.7.0.255");
			mu.ic = (float) GetVal("1.1.71.7.0.255");
			// Voltages
			mu.ua = (float) GetVal("1.1.32.7.0.255");
			mu.ub = (float) GetVal("1.1.52.7.0.255");
			mu.uc = (float) GetVal("1.1.72.7.0.255");
			// Active powers
			if (!this.GetData("1.1.98.128.3.255", (byte) 7, (byte) 2)) return -3;
			// Each phase's figure is the first value minus the second, divided by 1000; the
			// reactive figures below add their pair instead.
			mu.wa = (float) (((GetVal("1.1.21.7.0.255") - GetVal("1.1.22.7.0.255")) / 1000.0));
			mu.wb = (float) (((GetVal("1.1.41.7.0.255") - GetVal("1.1.42.7.0.255")) / 1000.0));
			mu.wc = (float) (((GetVal("1.1.61.7.0.255") - GetVal("1.1.62.7.0.255")) / 1000.0));
			// Reactive powers
			mu.vaa = (float) (((GetVal("1.1.29.7.0.255") + GetVal("1.1.30.7.0.255")) / 1000.0));
			mu.vab = (float) (((GetVal("1.1.49.7.0.255") + GetVal("1.1.50.7.0.255")) / 1000.0));
			mu.vac = (float) (((GetVal("1.1.69.7.0.255") + GetVal("1.1.70.7.0.255")) / 1000.0));
			// Angles
			if (!this.GetData("1.1.98.128.1.255", (byte) 7, (byte) 2)) return -3;
			mu.angle_iaua = (float) GetVal("1.1.81.7.40.255");
			mu.angle_ibub = (float) GetVal("1.1.81.7.51.255");
			mu.angle_icuc = (float) GetVal("1.1.81.7.62.255");
			mu.angle_uaub = (float) GetVal("1.1.81.7.10.255");
			mu.angle_uauc = (float) GetVal("1.1.81.7.20.255");
			// When the direct angle reads 0, it is built from the a-b angle plus another angle
			// value from the same reply.
			if (mu.angle_uauc == 0) mu.angle_uauc = mu.angle_uaub + (float) GetVal("1.1.81.7.21.255");
			v_m.addElement(mu);
			return 0;
		}
		catch (Exception exObj)
		{
			// Read error
			String error = this.getCapt() + ": Read error - " + exObj.toString();
			this.logger.ToLog(error, LogLevel.ERROR);
			return -1;
		}
	}

	// Чтение ЖУРНАЛ
	public int GetJurnal(Vector v_jur, long startDt)
	{
		// Reads the event log into v_jur as d_jurnal records with mapped codes. Entries come in
		// groups of four: the type first, its parameter second and the date-time fourth. They are
		// walked from last to first. Returns 0, -3 when the reply is missing, or -1 on an error.
		this.logger.ToLog("startDt = " + Utils.DateToStr(startDt, "dd/mm/yyyy HH:MM:SS"), LogLevel.DEBUG);

		try
		{
			if (!GetData("0.0.99.98.0.255", (byte) 7, (byte) 2)) return -3;
			int i;
			long DTCur = Utils.Now();
			long ldt;
			long dt;
			int evType, evPar;
			byte code;
			boolean[] invalidValue = new boolean[1];
			// ldt is the time of the previously handled entry and starts at 0.
			ldt = 0;

			for (i = HT.size() - 4; i >= 0; i -= 4)
			{
				dt = this.GetDTFull(DTCur, invalidValue, (byte[]) (this.HT.elementAt(i + 3)));
				// A date whose year, month and day are all unspecified is decoded again with the
				// previous entry's time as base, so it lands on that entry's day; for the first
				// such entry the base is epoch 0.
				if (invalidValue[0])
				{
					dt = this.GetDT(ldt, (byte[]) (this.HT.elementAt(i + 3)));
					if (dt == 0) continue;
				}
				// Times are forced to rise strictly: an entry not later than the previous one gets
				// the previous time plus one second, so two entries in the same second end up one
				// second apart. This runs before the startDt filter, so skipped entries still move
				// ldt.
				if (dt <= ldt) dt = ldt + 1000;
				ldt = dt;
				if (dt <= startDt) continue;
				evType = Integer.parseInt(this.HT.elementAt(i).toString());
				evPar = Integer.parseInt(this.HT.elementAt(i + 1).toString());
				// Types 23 and 24 are combined with their parameter as (evPar + 1), then "0", then
				// the type: parameter 2 with type 24 gives 3024, and parameter 0 gives 1024.
				if ((evType == 24) || (evType == 23)) evType = Integer.parseInt((evPar + 1) + "0" + evType);
				// These types produce no record.
				if ((evType == 29) || (evType == 46) || (evType == 21023) || (evType == 21024)) continue;

				// Types not listed in the switch are stored with code -1.
				code = (byte) -1;
				switch (evType)
				{
					case 44:
						code = 50; // Open of cover
						break;
					case 45:
						code = 51; // Close of cover
						break;
					case 25:
						code = 116; // Defect 25
						break;
					case 23:
						code = 116; // Defect 25//24
						break;
					case 24:
						code = 116; // Defect 25//24
						break;
					case 1023:
						code = 116; // 25 RESTART_PC
						break;
					case 1024:
						code = 116; // 25 RESTART_PC
						break;
					case 33:
						code = 22; // Power loss
						break;
					case 14:
						code = 22; // Power loss
						break;
					case 31:
						code = 20; // Set B
						break;
					case 30:
						code = 20; // Set B
						break;
					case 29:
						code = 20; // Set B
						break;
					case 36:
						code = 1; // Start calibration
						break;
					case 37:
						code = 2; // Stop calibration
						break;
					case 34:
						code = 118; // Short circuit
						break;
					case 35:
						code = 119; // No short circuit
						break;
					case 2024:
						code = 116; // RESTART_PC
						break;
					case 2023:
						code = 116; // RESTART_PC
						break;
					case 3024:
						code = 116; // No defect 2
						break;
					case 3023:
						code = 116; // Defect 2
						break;
					case 4024:
						code = 116; // No defect 2
						break;
					case 4023:
						code = 116; // Defect 2
					case 5024:
						code = 116; // No defect 2
						break;
					case 5023:
						code = 116; // Defect 2
						break;
					case 6024:
						code = 116; // No defect 2
						break;
					case 6023:
						code = 116; // Defect 2
						break;
					case 7024:
						code = 116; // No defect 2
						break;
					case 7023:
						code = 116; // Defect 2
						break;
					case 8024:
						code = 116; // No defect 2
						break;
					case 8023:
						code = 116; // Defect 2
						break;
					case 9024:
						code = 116; // No defect 2
						break;
					case 9023:
						code = 116; // Defect 2
						break;
					case 10024:
						code = 116; // No defect 2
						break;
					case 10023:
						code = 116; // Defect 2
						break;
					case 11024:
						code = 117; // No defect 2
						break;
					case 11023:
						code = 117; // Defect 2
						break;
					case 18024:
						code = 101; // Version change
						break;
					case 18023:
						code = 101; // Version change
						break;
					case 19023:
						code = 116; // Defect 2. Break in individual
									// metal 17
						break;
					case 20024:
						code = 102; // Setting parameters clock change
						break;
					case 25023:
						code = 103; // No complete coverage of daily profile
						break;
					case 25024:
						code = 103; // Complete coverage of daily profile
						break;
					case 26023:
						code = 104; // Adjust of clock
						break;
					case 26024:
						code = 104; // Adjust of clock
						break;
					case 27023:
						code = 105; // PC Off
						break;
					case 27024:
						code = 105; // PC On
						break;
					case 28023:
						code = 106; // Clock’s Off
						break;
					case 28024:
						code = 106; // Clock’s On
						break;
					case 29023:
						code = 107; // PTA Off
						break;
					case 29024:
						code = 107; // PTA On
						break;
					case 30023:
						code = 108; // Magnet Off
						break;
					case 30024:
						code = 108; // Normal magnet field
						break;
					case 31023:
						code = 16; // Set B
						break;
					case 31024:
						code = 16; // Set B
						break;
					case 32023:
						code = 15; // Set A
						break;
					case 32024:
						code = 15; // Set A
						break;
					case 33023:
						code = 13; // Restore factory settings
						break;
					case 33024:
						code = 13; // Restore factory settings
						break;
					case 34023:
						code = 109; // Main current defect A
						break;
					case 34024:
						code = 109; // No defect A
						break;
					case 35023:
						code = 110; // Main current defect B
						break;
					case 35024:
						code = 110; // No defect B
						break;
					case 36023:
						code = 111; // Defect VAr A
						break;
					case 36024:
						code = 111; // No defect VAr A
						break;
					case 37023:
						code = 112; // Defect VAr B
						break;
					case 37024:
						code = 112; // No defect VAr B
						break;
					case 38023:
						code = 113; // Direct back sequence A
						break;
					case 38024:
						code = 113; // No direct back sequence A
						break;
					case 39023:
						code = 114; // Direct back sequence B
						break;
					case 39024:
						code = 114; // No direct back sequence B
						break;
					case 41023:
						code = 115; // Magnet defect
						break;
					case 41024:
						code = 115; // No magnet defect
						break;
				}
				this.logger.ToLog("LogDate = " + Utils.DateToStr(dt, "dd/mm/yyyy HH:MM:SS") + "  evType = " + evType + "  code = " + code, LogLevel.DEBUG);
				d_jurnal jur = new d_jurnal();
				jur.dt = (int) (dt / 1000);
				jur.code = code;
				v_jur.addElement(jur);
			}
			return 0;
		}
		catch (Exception exObj)
		{
			// Read error
			String error = this.getCapt() + ": Read error - " + exObj.toString();
			this.logger.ToLog(error, LogLevel.ERROR);
			return -1;
		}
	}

	/**
	 * Sends a header-only frame with control byte 0x53, the same value as DISC. It then waits for
	 * a reply in handshake mode, with a tenth of the read timeout, and clears the handshake flag.
	 * Every exception is swallowed.
	 */
	public void Close()
	{
		try
		{
			this.getLogger().ToLog("Closing connection to meter", LogLevel.MSG);
			byte frame = (byte) 0x53;
			byte[] SendBuffer = AddStartStopFlag(CreateHeader((byte) 0, this.callNum, frame));
			this.getComPort().Write(this.WriteTimeout, this.DelayHD, SendBuffer);
			Utils.BufToLog(this.logger, SendBuffer, SendBuffer.length, true);
			GetBuffer(true, this.ReadTimeout / 10, null);
			this.handshake = false;
			this.getLogger().ToLog("Connection closed", LogLevel.MSG);
		}
		catch (Exception e)
		{
		}
	}
}
