package com.alteren.osmobile.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;

import java.util.Date;

/**
 * Access token of the metadata API, as answered by its "auth" call.
 */
public class Token implements EntitiePersistable {

    private static final long serialVersionUID = -3185209624401756243L;

    @PrimaryKey(autoIncrement = true)
    private Long id;
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("token_type")
    private String tokenType;
    /**
     * Lifetime in seconds, counted from createdAt.
     */
    @JsonProperty("expires_in")
    private long expiresIn;
    private Date createdAt;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Valid until expiresIn seconds after createdAt; a token without creation time is not valid.
     */
    public boolean isTokenValid() {
        return createdAt != null && System.currentTimeMillis() < createdAt.getTime() + expiresIn * 1000;
    }
}
