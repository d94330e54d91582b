package com.obvario.audiojack;

/**
 * The CCID messenger provides access to card operations with CCID message
 * frames. Unless stated otherwise, this class is <b>not</b> thread-safe.
 */
final class CcidMessenger {

	/**
	 * Values of the top two bits of byte 7 in a reply. A reply asking for a time extension is
	 * interim: transceive waits for another frame, up to 10 times in all.
	 */
	private static final int TIME_EXTENSION = 2;
	/**
	 * A reply with a failed command makes checkResponse throw. Byte 8 and the slot status decide
	 * which exception.
	 */
	private static final int COMMAND_FAILED = 1;

	private AudioJackReader reader;
	private Object lock;

	private boolean responseReady;
	private byte[] response;

	/**
	 * Sequence number placed in byte 6 of each command. It stays in 0..0xFF and advances once per
	 * transceive call.
	 */
	private int sequence;

	/**
	 * Instantiates a new CCID messenger to communicate with the Audio Reader.
	 * 
	 * @param reader
	 *            the Audio Reader
	 * @param lock
	 *            the lock for synchronizing responses
	 */
	public CcidMessenger(AudioJackReader reader, Object lock) {
		this.reader = reader;
		this.lock = lock;
	}

	/**
	 * Sends the power on command to perform reset on the card.
	 * 
	 * @param slotNumber
	 *            the slot number
	 * @param voltage
	 *            the voltage (not used)
	 * @param defaultTimeout
	 *            the time in milliseconds to wait for the response
	 * @return the ATR of the card
	 * @throws CommunicationTimeoutException
	 *             if the operation timed out
	 * @throws RequestQueueFullException
	 * @throws CommunicationErrorException
	 * @throws RemovedCardException
	 * @throws UnresponsiveCardException
	 */
	public final byte[] resetCard(int slotNumber, int voltage, int defaultTimeout) throws RequestQueueFullException,
			CommunicationTimeoutException, CommunicationErrorException, RemovedCardException,
			UnresponsiveCardException {

		// Every command shares a 10-byte header: type, 4-byte little-endian data length, slot,
		// sequence, then 3 parameter bytes. The sequence is read here, before transceive advances
		// it, and checkResponse expects this value back.
		byte[] resetCommand = { (byte) 0xA2, 0x00, 0x00, 0x00, 0x00, (byte) slotNumber, (byte) sequence, 0x00, 0x00,
				0x00 };

		byte[] atr;

		try {
			// The ATR is whatever follows the 10-byte reply header. A reply with no data is
			// reported as an unresponsive card, and so is a card timeout.
			byte[] response = transceive(resetCommand, 0xB0, slotNumber, defaultTimeout);
			int length = response.length - 10;

			if (length > 0) {
				atr = new byte[length];
				System.arraycopy(response, 10, atr, 0, length);
			} else {
				// The card is not responding to a reset.
				throw new UnresponsiveCardException("The card is not responding to a reset.");
			}
		} catch (CardTimeoutException e) {
			// The card is not responding to a reset.
			throw new UnresponsiveCardException("The card is not responding to a reset.");
		}

		return atr;
	}

	/**
	 * Returns the present status of the slot.
	 * 
	 * @param slotNumber
	 *            the slot number
	 * @param defaultTimeout
	 *            the time in milliseconds to wait for the response
	 * @return the card status.
	 * @throws CommunicationTimeoutException
	 *             if the operation timed out
	 * @throws RequestQueueFullException
	 * @throws CommunicationErrorException
	 */
	public final int getSlotStatus(int slotNumber, int defaultTimeout) throws RequestQueueFullException,
			CommunicationTimeoutException, CommunicationErrorException {

		byte[] getSlotStatusCommand = { (byte) 0xA3, 0x00, 0x00, 0x00, 0x00, (byte) slotNumber, (byte) sequence, 0x00,
				0x00, 0x00 };

		byte[] response = null;
		try {
			response = transceive(getSlotStatusCommand, 0xB1, slotNumber, defaultTimeout);
		} catch (RemovedCardException e) {
			// Only a reply with slot status 2 throws this: no card is present.
			return 2;
		} catch (CardTimeoutException e) {
			// A card is present but did not answer: present and inactive.
			return 1;
		}

		// The low two bits of byte 7 carry the slot status; 2 means no card is present.
		byte slotStatus = (byte) (response[7] & 0x03);

		return slotStatus;
	}

	/**
	 * Returns the present state of the slot.
	 * 
	 * @param slotNumber
	 *            the slot number
	 * @param defaultTimeout
	 *            the time in milliseconds to wait for the response
	 * @return the slot state.
	 * @throws CommunicationTimeoutException
	 *             if the operation timed out
	 * @throws RequestQueueFullException
	 * @throws CommunicationErrorException
	 */
	public final int getSlotState(int slotNumber, int defaultTimeout) throws RequestQueueFullException,
			CommunicationTimeoutException, CommunicationErrorException {

		byte[] getSlotStateCommand = { (byte) 0xA5, 0x00, 0x00, 0x00, 0x00, (byte) slotNumber, (byte) sequence, 0x00,
				0x00, 0x00 };

		byte[] response = null;
		try {
			response = transceive(getSlotStateCommand, 0xB1, slotNumber, defaultTimeout);
		} catch (RemovedCardException e) {
			// Only a reply with slot status 2 throws this: no card is present.
			return 2;
		} catch (CardTimeoutException e) {
			// A card is present but did not answer: present and inactive.
			return 1;
		}

		// The reply type and status bits match getSlotStatus; only the command type differs.
		byte slotState = (byte) (response[7] & 0x03);

		return slotState;
	}

	private byte[] sendPayload(int slotNumber, int apduTimeout, byte[] apduCommand, int[] chosenTpdu, int defaultTimeout)
			throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
			RemovedCardException, CardTimeoutException {

		byte[] xfrBlock = new byte[10 + apduCommand.length];
		xfrBlock[0] = (byte) 0xAF;
		// The length is little-endian over bytes 1 to 4. A 300-byte APDU gives 0x2C, 0x01, 0x00,
		// 0x00.
		xfrBlock[1] = (byte) apduCommand.length;
		xfrBlock[2] = (byte) (apduCommand.length >> 8);
		xfrBlock[3] = (byte) (apduCommand.length >> 16);
		xfrBlock[4] = (byte) (apduCommand.length >>> 24);
		xfrBlock[5] = (byte) slotNumber;
		xfrBlock[6] = (byte) sequence;
		xfrBlock[7] = 0x00;
		xfrBlock[8] = 0x00;
		xfrBlock[9] = 0x00;
		System.arraycopy(apduCommand, 0, xfrBlock, 10, apduCommand.length);

		byte[] response = transceive(xfrBlock, 0xB0, slotNumber, defaultTimeout);
		int length = response.length - 10;

		byte[] apduResponse;

		// A reply with only the header yields null rather than an empty array.
		if (length > 0) {
			apduResponse = new byte[length];
			System.arraycopy(response, 10, apduResponse, 0, length);
		} else {
			apduResponse = null;
		}

		return apduResponse;
	}

	/**
	 * Transmits an APDU to the card using the previously negotiated protocol
	 * and parameters.
	 * 
	 * @param slotNumber
	 *            the slot number
	 * @param apduCommand
	 *            the APDU to transmit
	 * @param defaultTimeout
	 *            the time in milliseconds to wait for the response
	 * @return the response APDU
	 * @throws CommunicationTimeoutException
	 *             if the operation timed out
	 * @throws RequestQueueFullException
	 * @throws CommunicationErrorException
	 * @throws RemovedCardException
	 * @throws CardTimeoutException
	 */
	public final byte[] transceiveData(int slotNumber, byte[] apduCommand, int defaultTimeout)
			throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
			RemovedCardException, CardTimeoutException {

		return sendPayload(slotNumber, 0, apduCommand, null, defaultTimeout);
	}

	/**
	 * Performs the PTS exchange, and set other parameters not specified by it
	 * like clock frequency and baud rate conversion factor.
	 * 
	 * @param slotNumber
	 *            the slot number
	 * @param protocolParams
	 *            the protocol parameters
	 * @param defaultTimeout
	 *            the time in milliseconds to wait for the response
	 * @throws CommunicationTimeoutException
	 *             if the operation timed out
	 * @throws RequestQueueFullException
	 * @throws CommunicationErrorException
	 * @throws RemovedCardException
	 */
	public final void negotiateProtocol(int slotNumber, ProtocolParams protocolParams, int defaultTimeout)
			throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
			RemovedCardException {

		byte[] setParams;

		// T=0 takes a 5-byte parameter block and T=1 a 7-byte one, both after the 10-byte header.
		if (protocolParams.getActiveProtocol() == AudioJackReader.PROTOCOL_T0) {
			setParams = new byte[15];
		} else if (protocolParams.getActiveProtocol() == AudioJackReader.PROTOCOL_T1) {
			setParams = new byte[17];
		} else {
			// Invalid protocol.
			throw new IllegalArgumentException("The selected protocol (" + protocolParams.getActiveProtocol()
					+ ") is invalid.");
		}

		setParams[0] = (byte) 0xA1;
		setParams[5] = (byte) slotNumber;
		setParams[6] = (byte) sequence;
		setParams[8] = 0x00;
		setParams[9] = 0x00;
		// Clock rate conversion goes in the high nibble and baud rate adjustment in the low
		// nibble, so 1 and 1 give 0x11. Each value must fit in 4 bits, or it spills into the other
		// nibble.
		setParams[10] = (byte) ((protocolParams.getRateParams().getClockRateConversion() << 4)
				| protocolParams.getRateParams().getBaudRateAdjustment());
		setParams[14] = 0x00;

		if (protocolParams.getActiveProtocol() == AudioJackReader.PROTOCOL_T0) {
			setParams[1] = 0x05;
			setParams[2] = 0x00;
			setParams[3] = 0x00;
			setParams[4] = 0x00;
			setParams[7] = 0x00;
			setParams[11] = (byte) (protocolParams.isInverseConvention() ? 0x02 : 0x00);
			setParams[12] = (byte) protocolParams.getGuardTime();
			setParams[13] = (byte) protocolParams.getT0Params().getWaitingInteger();
		} else {
			setParams[1] = 0x07;
			setParams[2] = 0x00;
			setParams[3] = 0x00;
			setParams[4] = 0x00;
			// Byte 7 selects the parameter layout: 0 for the T=0 block above, 1 for this one.
			setParams[7] = 0x01;
			// 0x10 is always set, 0x02 marks inverse convention, and the checksum type is ORed
			// into the low bits.
			setParams[11] = (byte) ((protocolParams.isInverseConvention() ? 0x12 : 0x10)
					| protocolParams.getT1Params().getChecksumType());
			setParams[12] = (byte) protocolParams.getGuardTime();
			// The block waiting integer goes in the high nibble and the character waiting integer
			// in the low nibble, so 4 and 13 give 0x4D.
			setParams[13] = (byte) ((protocolParams.getT1Params().getBlockWaitingInteger() << 4)
					| protocolParams.getT1Params().getCharWaitingInteger());
			setParams[15] = (byte) protocolParams.getT1Params().getInformationFieldSize();
			setParams[16] = 0x00;
		}

		// A card timeout on this command is ignored; other errors still propagate.
		try {
			transceive(setParams, 0xB2, slotNumber, defaultTimeout);
		} catch (CardTimeoutException e) {
		}
	}

	/**
	 * Sends an escape command.
	 * 
	 * @param slotNumber
	 *            the slot number
	 * @param escapeCommand
	 *            the escape command
	 * @param defaultTimeout
	 *            the time in milliseconds to wait for the response
	 * @throws CommunicationTimeoutException
	 *             if the operation timed out
	 * @throws RequestQueueFullException
	 * @throws CommunicationErrorException
	 * @throws RemovedCardException
	 * @throws CardTimeoutException
	 */
	public final byte[] sendEscape(int slotNumber, byte[] escapeCommand, int defaultTimeout)
			throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
			RemovedCardException, CardTimeoutException {

		byte[] response = null;

		// Escape frames use the same header as data blocks, with type 0xAB and reply type 0xB3.
		byte[] escape = new byte[10 + escapeCommand.length];
		escape[0] = (byte) 0xAB;
		escape[1] = (byte) escapeCommand.length;
		escape[2] = (byte) (escapeCommand.length >> 8);
		escape[3] = (byte) (escapeCommand.length >> 16);
		escape[4] = (byte) (escapeCommand.length >>> 24);
		escape[5] = (byte) slotNumber;
		escape[6] = (byte) sequence;
		escape[7] = 0x00;
		escape[8] = 0x00;
		escape[9] = 0x00;
		System.arraycopy(escapeCommand, 0, escape, 10, escapeCommand.length);

		response = transceive(escape, 0xB3, slotNumber, defaultTimeout);

		int length = response.length - 10;

		byte[] escapeResponse = null;

		if (length > 0) {
			escapeResponse = new byte[length];
			System.arraycopy(response, 10, escapeResponse, 0, length);
		}

		return escapeResponse;
	}

	/**
	 * Called when a response is received from the device. Wakes up the thread
	 * waiting for the response.
	 * 
	 * @param ccidMessageFrame
	 *            the CCID message frame
	 */
	public final void onResponseReceived(byte[] ccidMessageFrame) {

		// Byte 3 is the first byte after the 3-byte frame header, so it holds the CCID message
		// type. Only the four reply types used here wake the waiter; others are dropped.
		switch (ccidMessageFrame[3] & 0xFF) {
		case 0xB0:
		case 0xB1:
		case 0xB2:
		case 0xB3:
			synchronized (lock) {
				// Only one reply is held, so a later frame replaces one that has not been read
				// yet.
				this.response = ccidMessageFrame;
				responseReady = true;
				lock.notifyAll();
			}

			break;
		default:
			// Invalid message type is skipped.
		}
	}

	private byte[] transceive(byte[] ccidMessage, int responseType, int slotNum, int defaultTimeout)
			throws RequestQueueFullException, CommunicationTimeoutException, CommunicationErrorException,
			RemovedCardException, CardTimeoutException {

		int tries = 0;
		byte[] response = null;
		int status = TIME_EXTENSION;

		// This runs after the command array was filled, so the sequence that was sent equals
		// sequence - 1 when the reply is checked.
		incrementSequence();
		// If the reader refuses the command, this throws at once and no reply is awaited.
		if (!sendCommand(ccidMessage)) {
			throw new RequestQueueFullException("The request queue is full.");
		}

		// After 10 interim replies, the last one is returned as it is.
		while (status == TIME_EXTENSION && tries < 10) {
			response = receiveResponse(defaultTimeout);
			status = checkResponse(response, responseType, slotNum);

			if (status == TIME_EXTENSION) {
				tries++;
			}
		}

		return response;
	}

	private void incrementSequence() {
		sequence++;
		if (sequence > 0xFF) {
			sequence = 0;
		}
	}

	private boolean sendCommand(byte[] command) {
		// Cleared before sending, so a reply left over from an earlier command is not taken for
		// this one.
		responseReady = false;

		return reader.sendCommand(command);
	}

	private byte[] receiveResponse(int timeout) throws CommunicationTimeoutException {
		byte[] response = null;

		synchronized (lock) {
			// There is a single wait. A wake-up without a reply, an interrupt or the timeout all
			// end in the check below. A timeout of 0 waits with no limit.
			if (!responseReady) {
				try {
					lock.wait(timeout);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			if (!responseReady) {
				throw new CommunicationTimeoutException("The operation timed out.");
			}

			// This drops the 3-byte frame header and the last 2 bytes, so a 15-byte frame gives a
			// 10-byte CCID message. A frame of 5 bytes or fewer becomes null.
			int length = this.response.length - 3 - 2;
			if (length > 0) {
				response = new byte[length];
				System.arraycopy(this.response, 3, response, 0, length);
			}

			responseReady = false;
		}

		return response;
	}

	private int checkResponse(byte[] response, int responseType, int slotNum) throws CommunicationErrorException,
			RemovedCardException, CardTimeoutException {

		// Checks run in order: presence, length, type, slot, sequence, then status. The first
		// mismatch decides the exception.
		if (response == null) {
			throw new CommunicationErrorException("The response is null.");
		}

		if (response.length < 10) {
			throw new CommunicationErrorException("The response length (" + response.length + ") is less than 10.");
		}

		if ((response[0] & 0xFF) != responseType) {
			throw new CommunicationErrorException("The message type (" + Integer.toHexString(response[0] & 0xFF)
					+ ") is not equal to " + Integer.toHexString(responseType) + ".");
		}

		if ((response[5] & 0xFF) != slotNum) {
			throw new CommunicationErrorException("The slot number (" + (response[5] & 0xFF) + ") is not equal to "
					+ slotNum + ".");
		}

		// The command carried the sequence from before incrementSequence. After a wrap to 0, the
		// expected value is 0xFF.
		int prevSequence = sequence - 1;
		if (prevSequence < 0) {
			prevSequence = 0xFF;
		}
		if ((response[6] & 0xFF) != prevSequence) {
			throw new CommunicationErrorException("The sequence number (" + (response[6] & 0xFF) + ") is not equal to "
					+ prevSequence + ".");
		}

		byte slotStatus = (byte) (response[7] & 0x03);
		int status = (response[7] >> 6) & 0x03;

		if (status == COMMAND_FAILED) {
			int errorCode = response[8] & 0xFF;

			// Error code 0xFE is split by slot status into a removed card or a card timeout. Any
			// other code is a communication error.
			if (errorCode != 0xFE) {
				throw new CommunicationErrorException("CCID Error: " + Integer.toHexString(errorCode));
			} else {
				// Slot status 2 means that no card is present.
				if (slotStatus == 2) {
					throw new RemovedCardException("The card is removed.");
				} else {
					throw new CardTimeoutException("The card operation timed out.");
				}
			}
		}

		return status;
	}
}
