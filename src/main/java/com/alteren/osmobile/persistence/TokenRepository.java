/*
 * Declares reading the current token and replacing it.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Token;

public interface TokenRepository {

    public Token getCurrentToken();

    public void saveToken(Token token);
}
