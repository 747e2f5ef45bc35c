/*
 * Contract for saving and retrieving the Authentication record, and for recording the last login
 * when authentication was local.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Authentication;

public interface AuthenticationRepository {

    public Authentication retrieveAuthentication();

    public void setLastLoginIfLocallyAuthenticated(Authentication authentication);

    public long save(Authentication authentication);
}
