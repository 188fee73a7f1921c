/*
 * Computes a SHA-256 digest of a string's UTF-8 bytes once, at creation, and hands it out as hex
 * text.
 */
package com.quavazo.mynews360.logic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest of a text (UTF-8), e.g. for cache file names.
 */
public class Hasher
{
    private final byte[] _digest;

    private Hasher(byte[] digest)
    {
        _digest = digest;
    }

    public static Hasher sha256(String text)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null text throws NullPointerException here. The 32-byte digest gives 64 hex
            // characters in asHex.
            return new Hasher(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // every Java platform has SHA-256
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upper-case hex, two digits per byte.
     */
    public String asHex()
    {
        return Utils.toHex(_digest);
    }
}
