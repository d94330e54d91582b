package com.obvario.audiojack;

/**
 * This class represents a CRC 16 checksum implementation.
 */
public class CRC16
{
    /** The reflected CRC 16 look-up table. */
    private static final long[] crcTable =
    {
            0x0000L, 0xC0C1L, 0xC181L, 0x0140L, 0xC301L, 0x03C0L, 0x0280L,
            0xC241L, 0xC601L, 0x06C0L, 0x0780L, 0xC741L, 0x0500L, 0xC5C1L,
            0xC481L, 0x0440L, 0xCC01L, 0x0CC0L, 0x0D80L, 0xCD41L, 0x0F00L,
            0xCFC1L, 0xCE81L, 0x0E40L, 0x0A00L, 0xCAC1L, 0xCB81L, 0x0B40L,
            0xC901L, 0x09C0L, 0x0880L, 0xC841L, 0xD801L, 0x18C0L, 0x1980L,
            0xD941L, 0x1B00L, 0xDBC1L, 0xDA81L, 0x1A40L, 0x1E00L, 0xDEC1L,
            0xDF81L, 0x1F40L, 0xDD01L, 0x1DC0L, 0x1C80L, 0xDC41L, 0x1400L,
            0xD4C1L, 0xD581L, 0x1540L, 0xD701L, 0x17C0L, 0x1680L, 0xD641L,
            0xD201L, 0x12C0L, 0x1380L, 0xD341L, 0x1100L, 0xD1C1L, 0xD081L,
            0x1040L, 0xF001L, 0x30C0L, 0x3180L, 0xF141L, 0x3300L, 0xF3C1L,
            0xF281L, 0x3240L, 0x3600L, 0xF6C1L, 0xF781L, 0x3740L, 0xF501L,
            0x35C0L, 0x3480L, 0xF441L, 0x3C00L, 0xFCC1L, 0xFD81L, 0x3D40L,
            0xFF01L, 0x3FC0L, 0x3E80L, 0xFE41L, 0xFA01L, 0x3AC0L, 0x3B80L,
            0xFB41L, 0x3900L, 0xF9C1L, 0xF881L, 0x3840L, 0x2800L, 0xE8C1L,
            0xE981L, 0x2940L, 0xEB01L, 0x2BC0L, 0x2A80L, 0xEA41L, 0xEE01L,
            0x2EC0L, 0x2F80L, 0xEF41L, 0x2D00L, 0xEDC1L, 0xEC81L, 0x2C40L,
            0xE401L, 0x24C0L, 0x2580L, 0xE541L, 0x2700L, 0xE7C1L, 0xE681L,
            0x2640L, 0x2200L, 0xE2C1L, 0xE381L, 0x2340L, 0xE101L, 0x21C0L,
            0x2080L, 0xE041L, 0xA001L, 0x60C0L, 0x6180L, 0xA141L, 0x6300L,
            0xA3C1L, 0xA281L, 0x6240L, 0x6600L, 0xA6C1L, 0xA781L, 0x6740L,
            0xA501L, 0x65C0L, 0x6480L, 0xA441L, 0x6C00L, 0xACC1L, 0xAD81L,
            0x6D40L, 0xAF01L, 0x6FC0L, 0x6E80L, 0xAE41L, 0xAA01L, 0x6AC0L,
            0x6B80L, 0xAB41L, 0x6900L, 0xA9C1L, 0xA881L, 0x6840L, 0x7800L,
            0xB8C1L, 0xB981L, 0x7940L, 0xBB01L, 0x7BC0L, 0x7A80L, 0xBA41L,
            0xBE01L, 0x7EC0L, 0x7F80L, 0xBF41L, 0x7D00L, 0xBDC1L, 0xBC81L,
            0x7C40L, 0xB401L, 0x74C0L, 0x7580L, 0xB541L, 0x7700L, 0xB7C1L,
            0xB681L, 0x7640L, 0x7200L, 0xB2C1L, 0xB381L, 0x7340L, 0xB101L,
            0x71C0L, 0x7080L, 0xB041L, 0x5000L, 0x90C1L, 0x9181L, 0x5140L,
            0x9301L, 0x53C0L, 0x5280L, 0x9241L, 0x9601L, 0x56C0L, 0x5780L,
            0x9741L, 0x5500L, 0x95C1L, 0x9481L, 0x5440L, 0x9C01L, 0x5CC0L,
            0x5D80L, 0x9D41L, 0x5F00L, 0x9FC1L, 0x9E81L, 0x5E40L, 0x5A00L,
            0x9AC1L, 0x9B81L, 0x5B40L, 0x9901L, 0x59C0L, 0x5880L, 0x9841L,
            0x8801L, 0x48C0L, 0x4980L, 0x8941L, 0x4B00L, 0x8BC1L, 0x8A81L,
            0x4A40L, 0x4E00L, 0x8EC1L, 0x8F81L, 0x4F40L, 0x8D01L, 0x4DC0L,
            0x4C80L, 0x8C41L, 0x4400L, 0x84C1L, 0x8581L, 0x4540L, 0x8701L,
            0x47C0L, 0x4680L, 0x8641L, 0x8201L, 0x42C0L, 0x4380L, 0x8341L,
            0x4100L, 0x81C1L, 0x8081L, 0x4040L
    };

    /** The CRC 16 checksum. */
    private long crc;

    /**
     * Gets the CRC 16 checksum value.
     *
     * @return the CRC 16 checksum value.
     */
    public long getValue()
    {
        // The value is always within 0 to 0xFFFF after any update.
        return crc;
    }

    /**
     * Resets this object CRC 16 checksum to zero.
     */
    public void reset()
    {
        // No final XOR is applied, so getValue returns the register as it is.
        crc = 0;
    }

    /**
     * Updates the CRC 16 checksum with the specified byte array.
     *
     * @param buffer the byte array to update the CRC 16 checksum.
     */
    public void update(byte[] buffer)
    {
        // A null buffer throws NullPointerException here, because its length is read before the
        // range check.
        update(buffer, 0, buffer.length);
    }

    /**
     * Updates the CRC 16 checksum with the specified byte array section.
     *
     * @param buffer the byte array to update the CRC 16 checksum.
     * @param offset the start offset of the data.
     * @param length the number of bytes to use for the update.
     */
    public void update(byte[] buffer, int offset, int length)
    {
        // An invalid range returns without changing the checksum. A zero length changes nothing.
        if (buffer == null || offset < 0 || length < 0 ||
            offset + length > buffer.length)
        {
            return;
        }

        // i walks the section from offset while length counts down.
        int i = 0;
        while (length-- > 0)
        {
            // The low byte of the checksum XOR the data byte selects the table entry. That entry
            // is XORed with the checksum shifted right by 8. The 0xFF mask removes the sign
            // extension of the data byte and keeps the index within 0 to 255.
            crc = (crcTable[(int) ((crc ^ buffer[offset + (i++)]) & 0xFF)] ^ (crc >> 8)) & 0xFFFF;
        }
        crc &= 0xFFFF;
    }

    /**
     * Updates the CRC 16 checksum with the specified byte.
     *
     * @param b the data byte to update the CRC 16 checksum.
     */
    public void update(int b)
    {
        // Only the low 8 bits of b are used, so update(0x1FF) equals update(0xFF).
        byte[] buffer = new byte[1];
        buffer[0] = (byte) b;
        update(buffer, 0, 1);
    }
}
