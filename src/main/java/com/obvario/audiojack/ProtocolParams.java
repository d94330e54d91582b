package com.obvario.audiojack;

/**
 * Reads the card's ATR per ISO/IEC 7816-3 against the reader's limits, and holds the protocol
 * parameters that CcidMessenger writes into the CCID SetParameters command.
 */
final class ProtocolParams {

	/** Clock rate conversion factor F by its index in TA1; 0 marks an RFU index. */
	private static final int[] F_TABLE = {
		372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0
	};
	/** Baud rate adjustment factor D by its index in TA1; 0 marks an RFU index. */
	private static final int[] D_TABLE = {
		0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0
	};

	/** The F and D indices sent to the reader. */
	static final class RateParams {
		private int clockRateConversion;
		private int baudRateAdjustment;

		public final int getClockRateConversion() {
			return clockRateConversion;
		}

		public final int getBaudRateAdjustment() {
			return baudRateAdjustment;
		}
	}

	/** The T=0 parameters. */
	static final class T0Params {
		private int waitingInteger;

		public final int getWaitingInteger() {
			return waitingInteger;
		}
	}

	/** The T=1 parameters. */
	static final class T1Params {
		private int informationFieldSize;
		private int blockWaitingInteger;
		private int charWaitingInteger;
		private int checksumType;

		public final int getInformationFieldSize() {
			return informationFieldSize;
		}

		public final int getBlockWaitingInteger() {
			return blockWaitingInteger;
		}

		public final int getCharWaitingInteger() {
			return charWaitingInteger;
		}

		public final int getChecksumType() {
			return checksumType;
		}
	}

	private final CardStateMachine cardState;
	private final SlotState slotState = new SlotState();
	private final RateParams rateParams = new RateParams();
	private final T0Params t0Params = new T0Params();
	private final T1Params t1Params = new T1Params();

	private byte[] atr;
	private int protocolType = AudioJackReader.PROTOCOL_UNDEFINED;
	private int supportedProtocols;
	private boolean inverseConvention;
	private int guardTime;
	private int sizeLimit;
	private int retryCount;

	public ProtocolParams(CardStateMachine cardState) {
		this.cardState = cardState;
	}

	/**
	 * Goes back to no ATR, no protocol and a reset slot state.
	 */
	public final void reset() {
		atr = null;
		protocolType = AudioJackReader.PROTOCOL_UNDEFINED;
		supportedProtocols = 0;
		slotState.reset();
	}

	public final void setAtr(byte[] atr) {
		this.atr = atr;
	}

	public final byte[] getAtr() {
		return atr;
	}

	/**
	 * Reads the ATR: the convention, the rate, the guard time, the offered protocols and their
	 * parameters. A card in specific mode (TA2) becomes CARD_SPECIFIC with that protocol; any other
	 * card CARD_NEGOTIABLE.
	 *
	 * @throws UnsupportedCardException
	 *             if the ATR can't be read
	 */
	public final void apply() throws UnsupportedCardException {
		int cardRate = 0x11;
		int specificProtocol = -1;
		int protocol = 0;
		boolean named = false;
		boolean hasTck = false;
		boolean t1Read = false;
		int offered = 0;

		guardTime = 0;
		t0Params.waitingInteger = 10;
		t1Params.informationFieldSize = 32;
		t1Params.blockWaitingInteger = 4;
		t1Params.charWaitingInteger = 13;
		t1Params.checksumType = 0;

		int ts = byteAt(0);
		if (ts != 0x3B && ts != 0x3F) {
			throw new UnsupportedCardException("The TS (" + Integer.toHexString(ts) + ") is invalid.");
		}
		inverseConvention = (ts == 0x3F);

		int t0 = byteAt(1);
		int y = t0 >> 4;
		int pos = 2;
		for (int i = 1; y != 0; i++) {
			int ta = ((y & 0x01) != 0) ? byteAt(pos++) : -1;
			int tb = ((y & 0x02) != 0) ? byteAt(pos++) : -1;
			int tc = ((y & 0x04) != 0) ? byteAt(pos++) : -1;
			int td = ((y & 0x08) != 0) ? byteAt(pos++) : -1;

			if (i == 1) {
				if (ta >= 0) {
					cardRate = ta;
				}
				if (tc >= 0) {
					guardTime = tc;
				}
			} else if (i == 2) {
				if (ta >= 0) {
					specificProtocol = ta & 0x0F;
				}
				if (tc >= 0) {
					t0Params.waitingInteger = tc;
				}
			} else if (protocol == 1 && !t1Read) {
				t1Read = true;
				if (ta >= 0) {
					if (ta < 1 || ta > cardState.getMaxIfsd()) {
						throw new UnsupportedCardException("The IFSC (" + ta + ") is invalid.");
					}
					t1Params.informationFieldSize = ta;
				}
				if (tb >= 0) {
					t1Params.blockWaitingInteger = tb >> 4;
					t1Params.charWaitingInteger = tb & 0x0F;
				}
				if (tc >= 0) {
					t1Params.checksumType = tc & 0x01;
				}
			}

			y = 0;
			if (td >= 0) {
				y = td >> 4;
				protocol = td & 0x0F;
				if (protocol != 15) {
					named = true;
					offered |= toProtocolBit(protocol);
				}
				hasTck |= (protocol != 0);
			}
		}
		if (!named) {
			offered = AudioJackReader.PROTOCOL_T0;
		}

		/* The historical bytes, then TCK: the XOR of T0 to TCK is 0 */
		pos += t0 & 0x0F;
		if (hasTck) {
			int check = 0;
			for (int i = 1; i <= pos; i++) {
				check ^= byteAt(i);
			}
			if (check != 0) {
				throw new UnsupportedCardException("The TCK is wrong.");
			}
		} else {
			byteAt(pos - 1);
		}

		/* The card's own rate only where optimal parameters are asked for and the reader takes it */
		int fi = cardRate >> 4;
		int di = cardRate & 0x0F;
		if (slotState.getCount() != 1 || F_TABLE[fi] == 0 || D_TABLE[di] == 0
				|| (long) cardState.getClock() * 1000 * D_TABLE[di] / F_TABLE[fi] > cardState.getMaxDataRate()) {
			fi = 1;
			di = 1;
		}
		rateParams.clockRateConversion = fi;
		rateParams.baudRateAdjustment = di;
		supportedProtocols = offered & cardState.getProtocols();

		if (specificProtocol >= 0) {
			protocolType = toProtocolBit(specificProtocol);
			if (protocolType == AudioJackReader.PROTOCOL_UNDEFINED) {
				throw new UnsupportedCardException("The specific protocol (T=" + specificProtocol
						+ ") is not supported.");
			}
			cardState.setState(AudioJackReader.CARD_SPECIFIC);
		} else {
			cardState.setState(AudioJackReader.CARD_NEGOTIABLE);
		}
	}

	private int byteAt(int pos) throws UnsupportedCardException {
		if (atr == null || pos >= atr.length) {
			throw new UnsupportedCardException("The ATR is truncated.");
		}
		return atr[pos] & 0xFF;
	}

	private static int toProtocolBit(int t) {
		if (t == 0) {
			return AudioJackReader.PROTOCOL_T0;
		}
		if (t == 1) {
			return AudioJackReader.PROTOCOL_T1;
		}
		return AudioJackReader.PROTOCOL_UNDEFINED;
	}

	/**
	 * @return the protocols that both the card and the reader offer, as PROTOCOL_T0 and
	 *         PROTOCOL_T1 bits
	 */
	public final int getSupportedProtocols() {
		return supportedProtocols;
	}

	/**
	 * @return the slot state, whose count says whether the optimal (1) or the default (0)
	 *         parameters are used
	 */
	public final SlotState getSlotState() {
		return slotState;
	}

	public final void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}

	/**
	 * @return the active protocol: PROTOCOL_T0, PROTOCOL_T1 or PROTOCOL_UNDEFINED
	 */
	public final int getActiveProtocol() {
		return protocolType;
	}

	public final RateParams getRateParams() {
		return rateParams;
	}

	public final boolean isInverseConvention() {
		return inverseConvention;
	}

	public final int getGuardTime() {
		return guardTime;
	}

	public final T0Params getT0Params() {
		return t0Params;
	}

	public final T1Params getT1Params() {
		return t1Params;
	}

	public final void setSizeLimit(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
}
