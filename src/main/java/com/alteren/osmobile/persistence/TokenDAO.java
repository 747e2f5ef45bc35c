/*
 * Stores the app's token through the generic BaseDAOOS storage, reached as one shared instance
 * from getInstance. saveToken clears whatever tokens are stored and then writes the new one inside
 * a single transaction, and getCurrentToken reads back the first stored element.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.Token;

import java.util.List;

/**
 * Keeps at most one token: saving a token replaces the stored one.
 */
public class TokenDAO extends BaseDAOOS<Token> implements TokenRepository {

    private static volatile TokenDAO instance;

    private TokenDAO(Context context) {
        super(context);
    }

    public static TokenDAO getInstance(Context context) {
        if (instance == null) {
            instance = new TokenDAO(context);
        }
        return instance;
    }

    @Override
    public Class<Token> getEntityClass() {
        return Token.class;
    }

    /**
     * Null when no token is stored.
     */
    @Override
    public Token getCurrentToken() {
        List<Token> tokens = getAllElements();
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    @Override
    public void saveToken(Token token) {
        // setTransactionSuccessful is reached only after both the delete and the save have
        // returned, and endTransaction sits in finally so the transaction is closed even when save
        // throws.
        beginTransaction();
        try {
            deleteAll();
            save(token);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
}
