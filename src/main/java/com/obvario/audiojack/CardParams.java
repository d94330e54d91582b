/*
 * Holds a card's settings as seven plain int fields with getters and setters. A new instance
 * starts with every field at zero, and reset returns it to that state so one object can be reused.
 */
package com.obvario.audiojack;

final class CardParams {

	private int cardType;
	private int voltage;
	private int clockFreq;
	private int baudRate;
	private int protocol;
	private int txLength;
	private int rxLength;

	public CardParams() {
	}

	/**
	 * Zeroes every field, including rxLength, matching a freshly constructed object.
	 */
	public final void reset() {
		cardType = 0;
		voltage = 0;
		clockFreq = 0;
		baudRate = 0;
		protocol = 0;
		txLength = 0;
		rxLength = 0;
	}

	public final int getCardType() {
		return cardType;
	}

	public final void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public final int getVoltage() {
		return voltage;
	}

	public final void setVoltage(int voltage) {
		this.voltage = voltage;
	}

	public final int getClockFreq() {
		return clockFreq;
	}

	public final void setClockFreq(int clockFreq) {
		this.clockFreq = clockFreq;
	}

	public final int getBaudRate() {
		return baudRate;
	}

	public final void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public final int getProtocol() {
		return protocol;
	}

	public final void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public final int getTxLength() {
		return txLength;
	}

	public final void setTxLength(int txLength) {
		this.txLength = txLength;
	}

}
