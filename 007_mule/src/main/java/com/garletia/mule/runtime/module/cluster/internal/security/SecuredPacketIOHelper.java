package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.nio.Packet;
import com.hazelcast.nio.PacketIOHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.crypto.spec.SecretKeySpec;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.encryption.jce.JCEEncrypter;
import org.mule.encryption.key.SymmetricKeyFactory;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class SecuredPacketIOHelper extends PacketIOHelper
{

    private final Encrypter encrypter;

    // Plain bytes of the packet being written, gathered across calls until the parent completes it
    private final ByteArrayOutputStream plain = new ByteArrayOutputStream();

    // Encrypted bytes of the current packet that have not yet been written to the destination
    private byte[] pending;
    private int pendingOffset;

    public SecuredPacketIOHelper(String key)
    {
        SymmetricKeyFactory keyFactory = () -> new SecretKeySpec(key.getBytes(), "Blowfish");

        encrypter = new JCEEncrypter("Blowfish/CBC/PKCS5Padding", keyFactory);
    }

    @Override
    public boolean writeTo(Packet packet, ByteBuffer dst)
    {
        if (pending == null)
        {
            // The parent serializes into a scratch buffer, not dst, because nothing may reach dst
            // until the whole packet is gathered and encrypted.
            ByteBuffer dstTemp = ByteBuffer.allocate(dst.capacity());

            boolean complete = super.writeTo(packet, dstTemp);

            dstTemp.flip();

            byte[] part = EncryptionUtils.toByteArray(dstTemp);
            plain.write(part, 0, part.length);
            // On an incomplete packet nothing has been written to dst yet; the caller repeats with
            // the same packet and more plain bytes are appended.
            if (!complete) return false;

            byte[] data = plain.toByteArray();
            // Cleared so the next packet starts empty.
            plain.reset();
            try
            {
                data = encrypter.encrypt(data);
            }
            catch (MuleEncryptionException e)
            {
                throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Couldn't encrypt data"), e);
            }

            // Prefix the encrypted payload with its length so the reader knows how much to consume
            data = EncryptionUtils.addLength(data);

            pending = data;
            pendingOffset = 0;
        }

        // Drain pending into whatever space dst has; returning false keeps pending set, so the
        // next call resumes here instead of serializing again.
        int count = Math.min(dst.remaining(), pending.length - pendingOffset);
        dst.put(pending, pendingOffset, count);
        pendingOffset += count;
        if (pendingOffset < pending.length) return false;

        pending = null;
        return true;
    }

    @Override
    public synchronized Packet readFrom(ByteBuffer src)
    {
        if (!src.hasRemaining())
            return super.readFrom(src);

        // Too few bytes for the length prefix; nothing is consumed, so a later call sees it whole.
        if (src.remaining() < Integer.BYTES)
            return null;

        // Mark before the length so reset can put it back when the payload has not fully arrived.
        src.mark();
        int size = src.getInt();

        if (size < 0)
        {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Invalid encrypted packet size: " + size));
        }

        if (size > src.remaining())
        {
            src.reset();
            return null;
        }

        // Here size is at most src.remaining(), so exactly size bytes are copied.
        ByteBuffer encrypted = ByteBuffer.allocate(size);
        turnOver(encrypted, src, size);
        encrypted.flip();

        byte[] data = EncryptionUtils.toByteArray(encrypted);

        try
        {
            data = encrypter.decrypt(data);
        }
        catch (MuleEncryptionException e)
        {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Couldn't decrypt data"), e);
        }

        // Hand the decrypted bytes to the parent reader, leaving any following bytes in the source
        return super.readFrom(ByteBuffer.wrap(data));
    }

    // Copies up to limit bytes from org into dst, stopping when either buffer runs out
    private int turnOver(ByteBuffer dst, ByteBuffer org, int limit)
    {
        int count = 0;
        while (dst.position() < dst.limit() && org.hasRemaining() && count < limit)
        {
            dst.put(org.get());
            ++count;
        }
        return count;
    }
}
