package com.obvario.audiojack;

import android.annotation.SuppressLint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a DUKPT receiver that derives keys from an initial
 * key and a key serial number using 21 key registers. Most of these features
 * are low level and should be used with caution.
 * 
 */
public class DukptReceiver
{
    /* The key serial number. */
    private byte[] keySerialNumber = new byte[10];

    /* The 21 key registers. */
    private SecretBuffer[] keyRegisters = new SecretBuffer[21];

    /* The encryption counter. */
    private int encryptionCounter;

    /* The maximum encryption counter. */
    public static final int MAX_ENCRYPTION_COUNT = 0x1FFFFF;

    /**
     * Constructs a new object.
     */
    public DukptReceiver()
    {
        // Every register needs a buffer before deriveKeyRegisters writes into its data and marks
        // it valid.
        for (int i = 0; i < keyRegisters.length; i++)
        {
            keyRegisters[i] = new SecretBuffer();
        }
    }

    /**
     * Gets the key serial number, combined with the encryption counter.
     * 
     * @return the 10-byte key serial number.
     */
    public byte[] getKeySerialNumber()
    {
        // Works on a copy, so the stored number is not changed. The 21-bit counter fills the low 5
        // bits of byte 7 and all of bytes 8 and 9: counter 0x012345 ORs 0x01, 0x23 and 0x45 into
        // bytes 7, 8 and 9.
        byte[] ksn = new byte[keySerialNumber.length];
        System.arraycopy(keySerialNumber, 0, ksn, 0, ksn.length);
        ksn[7] |= (byte) ((encryptionCounter >> 16) & 0x1F);
        ksn[8] |= (byte) (encryptionCounter >> 8);
        ksn[9] |= (byte) encryptionCounter;
        return ksn;
    }

    /**
     * Sets the 10-byte key serial number. The key serial number contains the
     * Base Derivation Key ID and the Device ID.
     * 
     * @param ksn the 10-byte key serial number.
     */
    public void setKeySerialNumber(byte[] ksn)
    {
        if (ksn == null)
        {
            throw new IllegalArgumentException("The key serial number is null.");
        }
        else if (ksn.length != 10)
        {
            throw new IllegalArgumentException(
                    "The key serial number length is not equal to 10.");
        }

        // The bytes are copied, so later changes to the caller's array do not reach this object.
        // The counter bits stay as given until loadInitialKey clears them.
        System.arraycopy(ksn, 0, keySerialNumber, 0, 10);
    }

    /**
     * Gets the current encryption counter.
     * 
     * @return the current encryption counter.
     */
    public int getEncryptionCounter()
    {
        return encryptionCounter;
    }

    /**
     * Zeroes the encryption counter in the key serial number and in this
     * object. Then derives all 21 key registers from the initial key.
     * 
     * @param key the initial 16-byte DERIVED KEY for the object to load.
     */
    public void loadInitialKey(byte[] key)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("The initial key is null.");
        }
        else if (key.length != 16)
        {
            throw new IllegalArgumentException(
                    "The initial key length is not equal to 16.");
        }

        // Clears the 21 counter bits and keeps the top 3 bits of byte 7, which
        // compareKeySerialNumber treats as part of the IDs.
        keySerialNumber[7] &= 0xE0;
        keySerialNumber[8] = 0x00;
        keySerialNumber[9] = 0x00;
        encryptionCounter = 0x000000;

        // 0x100000 is the highest of the 21 counter bits. Register i is derived from counter |
        // (0x100000 >> i), so register 0 holds bit 20 and register 20 holds bit 0.
        deriveKeyRegisters(key, 0x100000, 0);

        // The counter starts at 1, so the first getKey uses register 20.
        encryptionCounter++;
    }

    /**
     * Gets the next 16-byte DERIVED KEY and increments the encryption counter.
     * This method returns a null value if the encryption counter has reached
     * its maximum value.
     * 
     * @return the next derived key, or null if the encryption counter has
     *         reached its maximum value.
     */
    public byte[] getKey()
    {
        // The counter can pass the maximum by skipping in the loop below. From then on every call
        // returns null.
        if (encryptionCounter > MAX_ENCRYPTION_COUNT)
        {
            return null;
        }

        boolean found = false;
        byte[] key = null;
        // counterBit becomes the lowest set bit of the counter and registerIndex its register, with
        // bit k mapping to register 20 - k. For counter 6, counterBit is 2 and registerIndex is 19.
        int counterBit = 0x1;
        int registerIndex = 0x14;

        // Search for lowest offset key register to use.
        while (!found)
        {
            // The registerIndex > 0 test keeps the index from going below register 0.
            while (registerIndex > 0 && (encryptionCounter & counterBit) == 0)
            {
                counterBit <<= 1;
                registerIndex--;
            }

            if (keyRegisters[registerIndex].isValid())
            {
                found = true;
            }
            else
            {
                // Adding the lowest set bit clears it with carry and skips every counter that
                // would need the empty register. Counter 6 with register 19 empty moves to 8.
                encryptionCounter += counterBit;
                if (encryptionCounter > MAX_ENCRYPTION_COUNT)
                {
                    // found stays false, so null is returned and the counter stays above the
                    // maximum.
                    break;
                }
            }
        }

        if (found)
        {
            // Save a copy of the key data.
            SecretBuffer keyReg = keyRegisters[registerIndex];
            key = new byte[keyReg.getData().length];
            // The key is copied because the register is cleared below.
            System.arraycopy(keyReg.getData(), 0, key, 0, key.length);

            // Count the number of 1s in the encryption counter.
            int bitCount = 0;
            // Counts only the 21 counter bits, 0x100000 down to 1. A counter with 10 set bits
            // derives nothing. Adding counterBit then skips every counter in between, and each of
            // those would have more than 10 set bits.
            int bit = 0x100000;
            while (bit != 0)
            {
                if ((encryptionCounter & bit) != 0)
                {
                    bitCount++;
                }
                bit >>= 1;
            }

            // Derive keys and increment encryption counter.
            if (bitCount < 10)
            {
                // Registers after registerIndex get the next lower bits. For counter 4 (register
                // 18), registers 19 and 20 receive counter | 2 and counter | 1, and the counter
                // moves to 5. With registerIndex at 20 nothing is derived. The source register is
                // not among those written.
                deriveKeyRegisters(keyReg.getData(), counterBit >> 1, registerIndex + 1);
                encryptionCounter++;
            }
            else
            {
                // No further derivation is needed.
                encryptionCounter += counterBit;
            }

            // Clear key data after use.
            keyReg.clearData();
            // Marking it invalid makes the search skip this register until it is derived again.
            keyReg.setValid(false);
        }

        // Return the key, or null if no key is left.
        return key;
    }

    /**
     * Generates a PIN encryption key from a DERIVED KEY. This method returns
     * the PIN encryption key by XOR-ing the derived key (left) with 0x00, 0x00,
     * 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
     * 0x00, 0xFF (right).
     * 
     * @param derivedKey the 16-byte derived key.
     * @return the 16-byte PIN encryption key.
     */
    public static byte[] generatePinEncryptionKey(byte[] derivedKey)
    {
        if (derivedKey == null)
        {
            throw new IllegalArgumentException("The key is null.");
        }
        else if (derivedKey.length != 16)
        {
            throw new IllegalArgumentException(
                    "The key length is not equal to 16.");
        }

        // Flips bytes 7 and 15, the last byte of each 8-byte half of the derived key.
        byte[] right = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, (byte) 0xFF, };

        return xorBlocks(derivedKey, right);
    }

    /**
     * Generates a MAC request encryption key from a DERIVED KEY. This method
     * returns the MAC request encryption key by XOR-ing the derived key (left)
     * with 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00,
     * 0x00, 0x00, 0x00, 0xFF, 0x00 (right).
     * 
     * @param derivedKey the 16-byte derived key.
     * @return the 16-byte MAC request encryption key.
     */
    public static byte[] generateMacRequestKey(byte[] derivedKey)
    {
        if (derivedKey == null)
        {
            throw new IllegalArgumentException("The key is null.");
        }
        else if (derivedKey.length != 16)
        {
            throw new IllegalArgumentException(
                    "The key length is not equal to 16.");
        }

        // Flips bytes 6 and 14 of the derived key.
        byte[] right = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, (byte) 0xFF, 0x00, };

        return xorBlocks(derivedKey, right);
    }

    /**
     * Generates a MAC response encryption key from a DERIVED KEY. This method
     * returns the MAC response encryption key by XOR-ing the derived key (left)
     * with 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
     * 0x00, 0xFF, 0x00, 0x00, 0x00 (right).
     * 
     * @param derivedKey the 16-byte derived key.
     * @return the 16-byte MAC response encryption key.
     */
    public static byte[] generateMacResponseKey(byte[] derivedKey)
    {
        if (derivedKey == null)
        {
            throw new IllegalArgumentException("The key is null.");
        }
        else if (derivedKey.length != 16)
        {
            throw new IllegalArgumentException(
                    "The key length is not equal to 16.");
        }

        // Flips bytes 4 and 12 of the derived key.
        byte[] right = {
        0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, };

        return xorBlocks(derivedKey, right);
    }

    /**
     * Generates a data encryption request key from a DERIVED KEY. This method
     * XORs the derived key (left) with 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF,
     * 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00 (right) and
     * returns the result 3DES-encrypted with itself as the key.
     * 
     * @param derivedKey the 16-byte derived key.
     * @return the 16-byte data encryption request key.
     */
    public static byte[] generateDataEncryptionRequestKey(byte[] derivedKey)
    {
        if (derivedKey == null)
        {
            throw new IllegalArgumentException("The key is null.");
        }
        else if (derivedKey.length != 16)
        {
            throw new IllegalArgumentException(
                    "The key length is not equal to 16.");
        }

        // Flips bytes 5 and 13; tripleDesEncrypt applies this variant itself.
        byte[] right = {
        0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, };

        return tripleDesEncrypt(derivedKey, right);
    }

    /**
     * Generates a data encryption response key from a DERIVED KEY. This method
     * XORs the derived key (left) with 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00,
     * 0x00, 0x00, 0x00, 0x00, 0x00, 0xFF, 0x00, 0x00, 0x00, 0x00 (right) and
     * returns the result 3DES-encrypted with itself as the key.
     * 
     * @param derivedKey the 16-byte derived key.
     * @return the 16-byte data encryption response key.
     */
    public static byte[] generateDataEncryptionResponseKey(byte[] derivedKey)
    {
        if (derivedKey == null)
        {
            throw new IllegalArgumentException("The key is null.");
        }
        else if (derivedKey.length != 16)
        {
            throw new IllegalArgumentException(
                    "The key length is not equal to 16.");
        }

        // Flips bytes 3 and 11; tripleDesEncrypt applies this variant itself.
        byte[] right = {
        0x00, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, };

        return tripleDesEncrypt(derivedKey, right);
    }

    /**
     * Generates a CBC-MAC (Cipher Block Chaining-Message Authentication Code)
     * from input data using the X9.19 Retail MAC scheme. The data is chained
     * through DES with the left half of the key using a zero IV, then the last
     * block is DES-decrypted with the right half and DES-encrypted with the
     * left half. NULL padding is used if needed to create full 8-byte blocks.
     * 
     * @param macKey the 16-byte MAC request key or MAC response key.
     * @param data the data bytes to generate MAC.
     * @return an 8-byte MAC from input data.
     */
    public static byte[] generateMac(byte[] macKey, byte[] data)
    {
        if (macKey == null)
        {
            throw new IllegalArgumentException("The key is null.");
        }
        else if (macKey.length != 16)
        {
            throw new IllegalArgumentException(
                    "The key length is not equal to 16.");
        }
        else if (data == null)
        {
            throw new IllegalArgumentException("The input is null.");
        }
        else if (data.length == 0)
        {
            throw new IllegalArgumentException("The input length is equal to "
                    + "zero.");
        }

        // xorData starts all zero and acts as the zero IV of the chain. The empty-input check
        // above guarantees at least one block.
        byte[] mac = new byte[8];
        byte[] keyL = new byte[8];
        byte[] keyR = new byte[8];
        byte[] xorData = new byte[8];
        byte[] encData = new byte[8];
        System.arraycopy(macKey, 0, keyL, 0, 8);
        System.arraycopy(macKey, 8, keyR, 0, 8);

        // Use simple DES algorithm.
        int len = data.length;
        int offset = 0;
        int i, count = 0;
        while (len > 0)
        {
            // A short last block XORs only its data bytes, which equals zero padding. For example,
            // 10 bytes of data give two blocks, and the second has 2 data bytes and 6 zero bytes.
            count = len > 8 ? 8 : len;
            for (i = 0; i < count; i++)
            {
                xorData[i] ^= data[offset + i];
            }

            for (i = count; i < 8; i++)
            {
                xorData[i] ^= 0; // Use NULL padding.
            }

            try
            {
                desEncryptBlock(keyL, xorData, encData);
            }
            catch (GeneralSecurityException e)
            {
                // Ignored
            }
            System.arraycopy(encData, 0, xorData, 0, 8);

            len -= count;
            offset += count;
        }

        try
        {
            // Use simple DES algorithm.
            SecretKeySpec key = new SecretKeySpec(keyR, "DES");
            // In this middle step of the retail MAC, the last chained block is decrypted with the
            // right half of the key.
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            cipher.doFinal(xorData, 0, 8, encData);
        }
        catch (GeneralSecurityException e)
        {
            // Ignored
        }

        try
        {
            // The final encryption with the left half gives the 8-byte MAC.
            desEncryptBlock(keyL, encData, mac);
        }
        catch (GeneralSecurityException e)
        {
            // Ignored
        }

        return mac;
    }

    /**
     * Compares the key serial number IDs of the specified key serial numbers
     * for equality. This method ignores the encryption counter bits of the key
     * serial number.
     * 
     * @param ksn1 the first key serial number.
     * @param ksn2 the second key serial number.
     * @return true if the specified key serial numbers are equal, false
     *         otherwise.
     */
    public static boolean compareKeySerialNumber(byte[] ksn1, byte[] ksn2)
    {
        boolean result = false;
        // Unlike the other methods, null or wrong-length input returns false instead of throwing.
        if (ksn1 == null || ksn2 == null || ksn1.length != 10 ||
            ksn2.length != 10)
        {
            return result; // Return if either key is null or invalid.
        }

        result = true; // Set to true by default.
        int i;
        // Bytes 0 to 6 and the top 3 bits of byte 7 are compared, and the 21 counter bits are
        // ignored. Numbers differing only in byte 9 compare equal.
        for (i = 0; i < 7; i++)
        {
            result = result && (ksn1[i] == ksn2[i]);
            if (!result)
            {
                return result; // Return if not equal.
            }
        }
        result = result && ((ksn1[7] & 0xE0) == (ksn2[7] & 0xE0));

        return result;
    }

    /**
     * Gets the encryption counter from a key serial number.
     * 
     * @param ksn the 10-byte key serial number where to get the encryption
     *            counter.
     * @return the encryption counter from the specified key serial number.
     */
    public static int getEncryptionCounter(byte[] ksn)
    {
        int eCount = 0;
        if (ksn == null)
        {
            throw new IllegalArgumentException("The key serial number is null.");
        }
        else if (ksn.length != 10)
        {
            throw new IllegalArgumentException(
                    "The key serial number length is not equal to 10.");
        }

        // The 0x1F and 0xFF masks drop the ID bits and the sign extension. Bytes 0xE1, 0x02 and
        // 0x03 give 0x010203.
        eCount |= ((int) ksn[7] & 0x1F) << 16;
        eCount |= ((int) ksn[8] & 0xFF) << 8;
        eCount |= (ksn[9] & 0xFF);

        return eCount;
    }

    /**
     * Derives the key registers from the given offset onwards using the
     * specified key.
     */
    private void deriveKeyRegisters(byte[] initKey, int bitMask, int offset)
    {
        // Holds bytes 2 to 9 of the key serial number, the part used in derivation.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        for (; offset < keyRegisters.length; offset++)
        {
            // put fills all 8 bytes, and flip returns to the start for getLong. The second flip
            // resets the position so the next pass overwrites the same 8 bytes. Calling flip
            // through Buffer keeps the call linkable on runtimes where ByteBuffer does not
            // override it.
            buffer.put(keySerialNumber, 2, 8);
            ((Buffer) buffer).flip();
            // ByteBuffer is big-endian, so the counter and mask land in the low bits that match
            // bytes 7 to 9. Counter 4 with mask 2 sets the bits 0x06 in the last byte.
            buffer.putLong(0, buffer.getLong() | encryptionCounter | bitMask);
            ((Buffer) buffer).flip();

            encryptKeyBlock(initKey, buffer.array(),
                    keyRegisters[offset].getData());
            // A valid register holds a key for getKey.
            keyRegisters[offset].setValid(true);
            // Each later register gets the next lower bit. From loadInitialKey the mask runs from
            // 0x100000 down to 1 over the 21 registers.
            bitMask >>= 1;
        }
    }

    /**
     * Derives a 16-byte key from the first 8 bytes of ksnr. Each half is DES(keyL, ksnr XOR keyR)
     * XOR keyR. The right half uses the key as given, and the left half uses the key with the
     * nKeyL mask applied to both of its halves.
     */
    private static void encryptKeyBlock(byte[] initKey, byte[] ksnr, byte[] key)
    {
        byte[] yL = new byte[8];
        byte[] yR = new byte[8];
        byte[] eY = new byte[8];
        byte[] keyL = new byte[8];
        byte[] keyR = new byte[8];
        byte[] nKeyL = new byte[]
        { (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, (byte) 0xC0, 0x00, 0x00,
                0x00, 0x00, };

        System.arraycopy(ksnr, 0, yL, 0, 8);
        System.arraycopy(initKey, 0, keyL, 0, 8);
        System.arraycopy(initKey, 8, keyR, 0, 8);

        // yR = KSNR XOR KEY_R
        for (int i = 0; i < 8; i++)
        {
            yR[i] = (byte) (yL[i] ^ keyR[i]);
        }
        // eY = DES(KEY_L, yR)
        try
        {
            Arrays.fill(eY, (byte) 0);
            desEncryptBlock(keyL, yR, eY);
        }
        catch (GeneralSecurityException e)
        {
            // Ignored
        }

        // yR = eY XOR KEY_R
        System.arraycopy(eY, 0, yR, 0, 8);
        for (int i = 0; i < 8; i++)
        {
            yR[i] ^= keyR[i];
        }

        // XOR both key halves with the variant mask.
        for (int i = 0; i < 8; i++)
        {
            // This must follow the right-half computation, which needs the unmasked halves.
            keyL[i] ^= nKeyL[i];
            keyR[i] ^= nKeyL[i];
        }

        // yL = KSNR XOR KEY_R
        for (int i = 0; i < 8; i++)
        {
            yL[i] ^= keyR[i];
        }

        // eY = DES(KEY_L, yL)
        try
        {
            Arrays.fill(eY, (byte) 0);
            desEncryptBlock(keyL, yL, eY);
        }
        catch (GeneralSecurityException e)
        {
            // Ignored
        }

        // yL = eY XOR KEY_R
        System.arraycopy(eY, 0, yL, 0, 8);
        for (int i = 0; i < 8; i++)
        {
            yL[i] ^= keyR[i];
        }

        // Output layout: the masked-key result fills bytes 0 to 7 and the plain-key result fills
        // bytes 8 to 15.
        System.arraycopy(yL, 0, key, 0, 8);
        System.arraycopy(yR, 0, key, 8, 8);
    }

    /**
     * Suppresses an Android lint warning about the cipher. The method processes exactly one 8-byte
     * block with an 8-byte key.
     */
    @SuppressLint("TrulyRandom")
    private static void desEncryptBlock(byte[] key, byte[] in, byte[] out)
            throws GeneralSecurityException
    {
        SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        cipher.doFinal(in, 0, 8, out); // Use simple DES algorithm.
    }

    /**
     * Both inputs need at least 16 bytes. A new array is returned and neither input changes.
     */
    private static byte[] xorBlocks(byte[] input1, byte[] input2)
    {
        byte[] output = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            output[i] = (byte) (input1[i] ^ input2[i]);
        }

        return output;
    }

    /**
     * Builds a 24-byte K1 K2 K1 key from the 16-byte variant key, so DESede acts as two-key triple
     * DES. It then encrypts the variant key with itself as two independent ECB blocks.
     */
    private static byte[] tripleDesEncrypt(byte[] derivedKey, byte[] right)
    {
        byte[] keyBlock = new byte[16];
        byte[] bigKeyBlock = new byte[24];
        byte[] nKeyBlock = new byte[16];

        // derivedKey is 16 bytes, as every caller checks.
        for (int i = 0; i < derivedKey.length; i++)
        {
            nKeyBlock[i] = (byte) (derivedKey[i] ^ right[i]);
        }
        System.arraycopy(nKeyBlock, 0, bigKeyBlock, 0, 16);
        System.arraycopy(nKeyBlock, 0, bigKeyBlock, 16, 8);

        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(bigKeyBlock, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            cipher.doFinal(nKeyBlock, 0, 16, keyBlock);
        }
        catch (GeneralSecurityException e)
        {
            // Ignored
        }

        return keyBlock;
    }
}
