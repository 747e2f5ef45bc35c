/*
 * Holds a user's login credentials, company and session timestamps. It moves them between Android
 * components as a Parcelable, into the database as a persistable entity, and into JSON, where only
 * the JsonProperty fields appear under their quoted keys. createHeaders turns company and login
 * into a user header plus a token: an MD5 digest of that text, formatted as a GUID-style string.
 * The nested AuthenticationStatus maps integer request status codes to states, and the static
 * helpers use it to classify a code and force a logout when it means out of range. A lastLogin of
 * -1 marks a user with no recorded login, and the authentication checks rely on that value.
 */
package com.alteren.osmobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lvc.database.EntitiePersistable;
import com.lvc.database.annotation.PrimaryKey;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.ExitApp;
import com.alteren.osmobile.R;
import com.alteren.osmobile.util.ManifestUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Authentication implements EntitiePersistable, Parcelable {

    private static final long serialVersionUID = -661600458919113291L;
    private static final String X_PRIMEBUILDER_USER = "X-PrimeBuilder-User";
    private static final String X_PRIMEBUILDER_TOKEN = "X-PrimeBuilder-Token";
    private static final String PB_HASH = "+PRIMEBUILDER";
    private static final short ANDROID_PLATFORM = 1;

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an empty array of
     * the requested size.
     */
    public static final Parcelable.Creator<Authentication> CREATOR = new Parcelable.Creator<Authentication>() {

        @Override
        public Authentication createFromParcel(Parcel source) {
            return new Authentication(source);
        }

        @Override
        public Authentication[] newArray(int size) {
            return new Authentication[size];
        }
    };

    /**
     * Kept out of JSON; the database layer assigns it through the auto-increment primary key, so
     * it stays null until the entity is stored.
     */
    @JsonIgnore
    @PrimaryKey(autoIncrement = true)
    private Long id = null;
    @JsonProperty("UserName")
    private String userLogin = null;
    @JsonProperty("Password")
    private String userPassword = null;
    @JsonProperty("CompanyId")
    private Integer company = 0;
    @JsonProperty("SubscriberId")
    private long subscriberId = 0;
    /**
     * Defaults to "m" rather than null until a value is set.
     */
    @JsonProperty("Imei")
    private String imei = "m";

    @JsonIgnore
    private String url = null;
    @JsonIgnore
    private String version = null;
    /**
     * -1 means no login has been recorded; hasAuthenticatedUser, isAuthenticated and
     * shouldShowNotification test for this value.
     */
    @JsonIgnore
    private long lastLogin = -1;
    @JsonIgnore
    private long lastLogout = -1;

    /**
     * Secondary credentials, compared instead of the primary ones by isUserAndCompanyEquals and
     * isPasswordEquals when authDefault is false.
     */
    @JsonIgnore
    private String userSecondary = "";
    @JsonIgnore
    private Integer companySecondary = 0;
    @JsonIgnore
    private String passwordSecondary = "";

    /**
     * Chooses which credential set the comparison methods read; true means userLogin, company and
     * userPassword.
     */
    @JsonIgnore
    private boolean authDefault = true;

    public Authentication() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other or values shift into the wrong fields. readValue is used for the boxed
     * id and company fields so a null survives the round trip.
     */
    protected Authentication(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.userLogin = in.readString();
        this.userPassword = in.readString();
        this.company = (Integer) in.readValue(Integer.class.getClassLoader());
        this.subscriberId = in.readLong();
        this.imei = in.readString();
        this.url = in.readString();
        this.version = in.readString();
        this.lastLogin = in.readLong();
        this.lastLogout = in.readLong();
        this.userSecondary = in.readString();
        this.companySecondary = (Integer) in.readValue(Integer.class.getClassLoader());
        this.passwordSecondary = in.readString();
        this.authDefault = in.readByte() != 0;
    }

    /**
     * Leaves id null, the secondary fields at their defaults and authDefault true.
     */
    public Authentication(String userLogin, String userPassword, Integer company,
                          long subscriberId, String url, String imei, String midletVersion, long lastLogin, long lastLogout) {
        this.userLogin = userLogin;
        this.userPassword = userPassword;
        this.company = company;
        this.subscriberId = subscriberId;
        this.url = url;
        this.imei = imei;
        this.version = midletVersion;
        this.lastLogin = lastLogin;
        this.lastLogout = lastLogout;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public long getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(long subscriberId) {
        this.subscriberId = subscriberId;
    }

    public Integer getCompany() {
        return company;
    }

    public void setCompany(Integer company) {
        this.company = company;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Always returns 1, and the annotation keeps it out of JSON.
     */
    @JsonIgnore
    public short getPlatform() {
        return ANDROID_PLATFORM;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public long getLastLogout() {
        return lastLogout;
    }

    public void setLastLogout(long lastLogout) {
        this.lastLogout = lastLogout;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Lazily replaces a null url with an empty string and stores it, so callers never receive
     * null.
     */
    public String getUrl() {
        if (url == null) {
            url = "";
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Checks only that userLogin is non-null and non-empty; password and company are not examined.
     */
    @JsonIgnore
    public boolean isValid() {
        return this.userLogin != null && !this.userLogin.equals("");
    }

    public String getUserSecondary() {
        return userSecondary;
    }

    public void setUserSecondary(String userSecondary) {
        this.userSecondary = userSecondary;
    }

    public int getCompanySecondary() {
        return companySecondary;
    }

    public void setCompanySecondary(int companySecondary) {
        this.companySecondary = companySecondary;
    }

    public String getPasswordSecondary() {
        return passwordSecondary;
    }

    public void setPasswordSecondary(String passwordSecondary) {
        this.passwordSecondary = passwordSecondary;
    }

    public boolean isAuthDefault() {
        return authDefault;
    }

    public void setAuthDefault(boolean authDefault) {
        this.authDefault = authDefault;
    }

    /**
     * True only when login and password are both non-empty and lastLogin is not -1.
     */
    public boolean shouldShowNotification() {
        return hasAuthenticatedUser() && isAuthenticated();
    }

    /**
     * Empty strings count the same as null here; a login without a recorded lastLogin also fails.
     */
    @JsonIgnore
    public boolean hasAuthenticatedUser() {
        boolean hasAuthenticatedUser = this.userLogin != null
                && !this.userLogin.isEmpty()
                && this.userPassword != null
                && !this.userPassword.isEmpty()
                && this.lastLogin != -1;
        return hasAuthenticatedUser;
    }

    @JsonIgnore
    public boolean isAuthenticated() {
        return this.getLastLogin() != -1;
    }

    /**
     * Compares login, company and password against another instance, with company compared
     * null-safely. This object's userLogin and userPassword must be non-null, or the equals call
     * on them throws; the argument's values may be null.
     */
    public boolean isAuthorized(Authentication authentication) {
        return this.userLogin.equals(authentication.getUserLogin())
                && (this.company == null ? authentication.getCompany() == null
                        : this.company.equals(authentication.getCompany()))
                && this.userPassword.equals(authentication.getUserPassword());
    }

    /**
     * For company 5 and login "user1", the user header is "5@user1" and the token is convertToUUID
     * of "5@user1+PRIMEBUILDER". A null company becomes the text "null" through string
     * concatenation. Each call returns a new HashMap.
     */
    public Map<String, String> createHeaders() {
        String user = this.company + "@" + this.userLogin;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_PRIMEBUILDER_USER, user);
        headers.put(X_PRIMEBUILDER_TOKEN, convertToUUID(user + PB_HASH));
        return headers;
    }

    /**
     * Each static helper builds a status from the code and asks it one question; any unmapped code
     * becomes ERROR, so all three helpers return false for it.
     */
    public static boolean isUnauthorized(int statusRequest) {
        return AuthenticationStatus.createAuthenticationStatus(statusRequest).isUnauthorized();
    }

    public static boolean isOutOfRange(int statusRequest) {
        return AuthenticationStatus.createAuthenticationStatus(statusRequest).isOutOfRange();
    }

    public static boolean isSuccess(int statusRequest) {
        return AuthenticationStatus.createAuthenticationStatus(statusRequest).isSuccess();
    }

    /**
     * Only code 2 acts, forcing a logout with the out-of-range message; every other code is
     * ignored here.
     */
    public static void treatAuthentication(int statusRequest) {
        if (isOutOfRange(statusRequest)) {
            ExitApp.forceLogout(R.string.message_out_of_range);
        }
    }

    /**
     * Matches the argument's primary login and company against this object's primary or secondary
     * pair, chosen by authDefault; the argument's secondary fields are never read. The chosen pair
     * on this object must be non-null.
     */
    @JsonIgnore
    public boolean isUserAndCompanyEquals(Authentication authentication) {
        if (this.isAuthDefault()) {
            return this.userLogin.equals(authentication.getUserLogin())
                    && this.company.equals(authentication.getCompany());
        } else {
            return this.userSecondary.equals(authentication.getUserLogin())
                    && this.companySecondary.equals(authentication.getCompany());
        }
    }

    /**
     * Same selection as isUserAndCompanyEquals: the argument's primary password is checked against
     * this object's primary or secondary password.
     */
    @JsonIgnore
    public boolean isPasswordEquals(Authentication authentication) {
        if (this.isAuthDefault()) {
            return this.userPassword.equals(authentication.getUserPassword());
        } else {
            return this.passwordSecondary.equals(authentication.getUserPassword());
        }
    }

    /**
     * Equality covers only company, userLogin and userPassword, each compared null-safely. id,
     * timestamps and secondary fields are ignored, so a stored copy and an unstored copy of the
     * same credentials are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Authentication other = (Authentication) obj;
        if (company == null) {
            if (other.company != null) {
                return false;
            }
        } else if (!company.equals(other.company)) {
            return false;
        }
        if (userLogin == null) {
            if (other.userLogin != null) {
                return false;
            }
        } else if (!userLogin.equals(other.userLogin)) {
            return false;
        }

        if (userPassword == null) {
            if (other.userPassword != null) {
                return false;
            }
        } else if (!userPassword.equals(other.userPassword)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same three fields as equals, so equal objects share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((company == null) ? 0 : company.hashCode());
        result = prime * result + ((userLogin == null) ? 0 : userLogin.hashCode());
        result = prime * result + ((userPassword == null) ? 0 : userPassword.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor; authDefault is written as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.userLogin);
        dest.writeString(this.userPassword);
        dest.writeValue(this.company);
        dest.writeLong(this.subscriberId);
        dest.writeString(this.imei);
        dest.writeString(this.url);
        dest.writeString(this.version);
        dest.writeLong(this.lastLogin);
        dest.writeLong(this.lastLogout);
        dest.writeString(this.userSecondary);
        dest.writeValue(this.companySecondary);
        dest.writeString(this.passwordSecondary);
        dest.writeByte((byte) (this.authDefault ? 1 : 0));
    }

    /**
     * Each constant stores its integer code, and the is- methods compare those codes.
     */
    public enum AuthenticationStatus {

        SUCCESS(0),
        UNAUTHORIZED(1),
        OUT_OF_RANGE(2),
        ERROR(3),
        CHANGE_USER(4);

        private int statusRequest;

        private AuthenticationStatus(int statusRequest) {
            this.statusRequest = statusRequest;
        }

        public int getStatusRequest() {
            return statusRequest;
        }

        /**
         * Codes 0, 1, 2 and 4 map to their constants. Code 3 and every other value fall to the
         * ERROR default, so 7 gives ERROR.
         */
        public static AuthenticationStatus createAuthenticationStatus(int statusRequest) {
            AuthenticationStatus authenticationStatus = AuthenticationStatus.ERROR;
            switch (statusRequest) {
                case 0:
                    authenticationStatus = AuthenticationStatus.SUCCESS;
                    break;
                case 1:
                    authenticationStatus = AuthenticationStatus.UNAUTHORIZED;
                    break;
                case 2:
                    authenticationStatus = AuthenticationStatus.OUT_OF_RANGE;
                    break;
                case 4:
                    authenticationStatus = AuthenticationStatus.CHANGE_USER;
                    break;
            }
            return authenticationStatus;
        }

        /**
         * Compares codes rather than constants; since each code belongs to exactly one constant,
         * this gives the same answer as checking this == SUCCESS.
         */
        public boolean isSuccess() {
            return this.statusRequest == SUCCESS.getStatusRequest();
        }

        public boolean isUnauthorized() {
            return this.statusRequest == UNAUTHORIZED.getStatusRequest();
        }

        public boolean isOutOfRange() {
            return this.statusRequest == OUT_OF_RANGE.getStatusRequest();
        }
    }

    /**
     * Labels are Portuguese for user, password, company and app version, one per line.
     */
    @Override
    public String toString() {
        return "Usuário: " + this.userLogin + "\n" +
                "Senha: " + this.userPassword + "\n" +
                "Empresa: " + this.company + "\n" +
                "Versão App: " + this.version;
    }

    /**
     * Hashes the UTF-8 bytes of the text with MD5 and formats the 16-byte digest as a GUID-style
     * string. If the encoding or algorithm is unavailable, both exceptions are swallowed and null
     * is returned. A null text throws.
     */
    public static String convertToUUID(String text) {
        String uuid = null;
        try {
            byte[] md5bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            uuid = getGuidFromByteArray(md5bytes);
        } catch (UnsupportedEncodingException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return uuid;
    }

    /**
     * Splits the 16 bytes into two big-endian longs to build a UUID; it needs at least 16 bytes,
     * which an MD5 digest always has.
     */
    private static String getGuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        long high = bb.getLong();
        long low = bb.getLong();
        UUID uuid = new UUID(high, low);
        return getStringFromUUID(uuid);
    }

    /**
     * Writes the UUID back as 16 big-endian bytes, then prints the first three groups with their
     * bytes reversed and the last two in order. Bytes 00 01 02 … 0f give
     * 03020100-0504-0706-0809-0a0b0c0d0e0f. Negative bytes still print as two hex digits, because
     * %02x on a Byte uses its unsigned value.
     */
    private static String getStringFromUUID(UUID myUuid) {
        byte[] bytes = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        bb.putLong(myUuid.getMostSignificantBits());
        bb.putLong(myUuid.getLeastSignificantBits());
        return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", bytes[3],
                bytes[2], bytes[1], bytes[0],
                bytes[5], bytes[4],
                bytes[7], bytes[6], bytes[8], bytes[9],
                bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15]);
    }

    /**
     * Returns true and records the running app version when the stored one is null or different,
     * so an immediate second call returns false. Any exception while reading the version leaves
     * the field untouched and returns false.
     */
    public boolean isVersionChanged() {
        boolean isChanged = false;
        try {
            String currentVersion = ManifestUtil.getAppVersion(
                    ApplicationContext.getAppContext());
            if (this.version == null || !this.version.equals(currentVersion)) {
                isChanged = true;
                this.version = currentVersion;
            }
        } catch (Exception e) {
        }
        return isChanged;
    }
}
