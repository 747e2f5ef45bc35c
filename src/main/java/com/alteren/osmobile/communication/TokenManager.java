/*
 * Supplies an access token. It reuses the token held in the token repository while that token
 * reports itself valid; otherwise it fetches a new one and saves it. A fetch builds a form-encoded
 * password-grant body, picks the base URL from the stored authentication, and posts through
 * VolleyFacade.sendDataPOSTSync. That call blocks the caller until the reply arrives or its
 * timeout ends.
 */
package com.alteren.osmobile.communication;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Token;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.persistence.TokenRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class TokenManager {

    private static final String URL_TOKEN = "auth";

    public static Token getToken() {
        return getToken(RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication());
    }

    public static Token getToken(Authentication authentication) {
        TokenRepository tokenRepository = RepositoryFactory.getInstance().createTokenRepository();
        Token token = tokenRepository.getCurrentToken();
        // A missing or invalid token triggers a fetch. The new token is saved before it is
        // returned, so the next call can reuse it.
        if (token == null || !token.isTokenValid()) {
            token = getNewToken(authentication);
            tokenRepository.saveToken(token);
        }

        return token;
    }

    private static Token getNewToken(Authentication authentication) {
        RestWebServiceGetMarkers.AuthenticationEnveloper enveloper = new RestWebServiceGetMarkers.AuthenticationEnveloper();
        enveloper.setAuthentication(authentication);
        String data = createData(authentication);
        return sendDataPOST(getUrl(authentication), data);
    }

    private static Token sendDataPOST(String url, String data) {
        String result = VolleyFacade.sendDataPOSTSync(url, data);
        Token token = DataSerializer.getInstance().toObject(result, Token.class);
        // Stamps the token with the device's local time when the reply is parsed, not with any
        // time sent by the server.
        token.setCreatedAt(new Date());
        return token;
    }

    private static String getUrl(Authentication authentication) {
        String url = ApplicationContext.getAppContext().getString(R.string.url_api_production);
        // Any stored URL containing "alpha" switches to the alpha base. The "auth" path is
        // concatenated with no separator, so the base string must supply the slash.
        if (authentication.getUrl().contains("alpha")) {
            url = ApplicationContext.getAppContext().getString(R.string.url_api_alpha);
        }

        url = url.concat(URL_TOKEN);
        return url;
    }

    private static String createData(Authentication authentication) {
        // Each field is URL-encoded, so a login "a b&c" is sent as "a+b%26c". The company goes
        // through String.valueOf, so a null company is sent as "null".
        return "username=" + encode(authentication.getUserLogin()) +
                "&password=" + encode(authentication.getUserPassword()) +
                "&workspace=" + encode(authentication.getCompany()) +
                "&grant_type=password";

    }

    private static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only converts the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
