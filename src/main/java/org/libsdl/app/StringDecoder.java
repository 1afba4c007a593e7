package org.libsdl.app;

/**
 * Decodes the hidden in-app billing key. The key and its decoding are not part of this project,
 * so this decodes nothing: it returns "", and IAPActivity.readKey keeps the key it has.
 */
public class StringDecoder
{
    public String decode(String encoded, int method)
    {
        return "";
    }
}
