package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.nio.Packet;
import com.hazelcast.nio.PacketIOHelper;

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

    public SecuredPacketIOHelper(String key)
    {
        SymmetricKeyFactory keyFactory = () -> new SecretKeySpec(key.getBytes(), "Blowfish");

        encrypter = new JCEEncrypter("Blowfish/CBC/PKCS5Padding", keyFactory);
    }

    @Override
    public boolean writeTo(Packet packet, ByteBuffer dst)
    {
        ByteBuffer dstTemp = ByteBuffer.allocate(dst.capacity());

        if (!super.writeTo(packet, dstTemp)) return false;

        dstTemp.flip();

        byte[] data = EncryptionUtils.toByteArray(dstTemp);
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

        dst.put(data);

        return true;
    }

    @Override
    public synchronized Packet readFrom(ByteBuffer src)
    {
        if (!src.hasRemaining())
            return super.readFrom(src);

        int size = src.getInt();

        if (size < 0 || size > src.remaining())
        {
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Invalid encrypted packet size: " + size));
        }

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

        // Replace the source contents with the decrypted bytes before handing off to the parent reader
        src.flip();
        src.put(data);
        src.flip();

        return super.readFrom(src);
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
