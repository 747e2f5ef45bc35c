package com.alteren.osmobile.communication;

import java.io.IOException;

/**
 * An object read back from the bytes of a binary response.
 */
public interface Deserializable {

    void deserialize(byte[] bytes) throws IOException;
}
