package com.alteren.osmobile.communication;

import java.io.IOException;

/**
 * An entity written into a binary request, as an element of SerializationUtil.serializeArray.
 */
public interface OSSerializable {

    byte[] serialize() throws IOException;
}
