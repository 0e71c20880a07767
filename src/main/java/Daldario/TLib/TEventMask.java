/*
 * Keeps one bit per message id in a byte array sized by rounding MessageIDMAX up to whole bytes;
 * id 10 is bit 2 of byte 1.
 */
package Daldario.TLib;

/**
 * One bit per message id, 0 .. TServer.MessageIDMAX-1; packed as binary.
 */
public class TEventMask
{
    byte[] bits = new byte[(TServer.MessageIDMAX + 7) / 8];

    public TEventMask()
    {
    }

    public TEventMask(byte[] packed)
    {
	System.arraycopy(packed, 0, bits, 0, Math.min(packed.length, bits.length));
    }

    public void setBit(int msgId)
    {
	bits[msgId / 8] |= (byte)(1 << (msgId % 8));
    }

    public boolean testBit(int msgId)
    {
	return (msgId >= 0) && (msgId < TServer.MessageIDMAX) && ((bits[msgId / 8] & (1 << (msgId % 8))) != 0);
    }
}
