/*
 * Customer address that keeps every part as text. It can be built empty, from an
 * android.location.Address geocoder result, or from a Parcel, and it is also Serializable.
 * writeToParcel and the Parcel constructor must keep the same ten-field order. toString joins only
 * the filled parts for display.
 */
package com.alteren.osmobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Postal address of a customer. Every value is text, the coordinates included, and the country
 * is its ISO code, such as "BR".
 */
public class Address implements Parcelable, Serializable {

    private static final long serialVersionUID = 4406137052315482713L;

    private String street;
    private String number;
    private String neighborhood;
    private String city;
    private String country;
    private String state;
    private String complement;
    private String postalCode;
    private String latitude;
    private String longitude;

    public Address() {
    }

    /**
     * Copies a geocoder result.
     */
    public Address(android.location.Address address) {
        // Geocoder parts map as follows: thoroughfare to street, subThoroughfare to number,
        // subLocality to neighborhood, locality to city, adminArea to state. Complement has no
        // geocoder source and stays null.
        street = address.getThoroughfare();
        number = address.getSubThoroughfare();
        neighborhood = address.getSubLocality();
        city = address.getLocality();
        country = address.getCountryCode();
        state = address.getAdminArea();
        postalCode = address.getPostalCode();
        // The coordinates are copied only when both exist, so a lone latitude is never stored.
        // String.valueOf(-22.9056) gives "-22.9056".
        if (address.hasLatitude() && address.hasLongitude()) {
            latitude = String.valueOf(address.getLatitude());
            longitude = String.valueOf(address.getLongitude());
        }
    }

    /**
     * Parcel strings carry no names, so this order must match writeToParcel exactly. Swapping two
     * reads would shift values into the wrong fields.
     */
    protected Address(Parcel in) {
        street = in.readString();
        number = in.readString();
        neighborhood = in.readString();
        city = in.readString();
        country = in.readString();
        state = in.readString();
        complement = in.readString();
        postalCode = in.readString();
        latitude = in.readString();
        longitude = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild an Address from a Parcel.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * The filled parts joined with ", ", e.g. "Rua das Flores, 45, Centro, Campinas, SP, 13010-000".
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // The display order puts complement right after number and leaves out country and both
        // coordinates. Null and blank parts are skipped, and the rest are trimmed. For example,
        // street " Rua A ", null number, city "X" gives "Rua A, X".
        for (String part : new String[]{street, number, complement, neighborhood, city, state, postalCode}) {
            if (part != null && !part.trim().isEmpty()) {
                // The separator goes only between parts, so there is no leading comma, and an
                // address with every part blank gives "".
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(part.trim());
            }
        }
        return text.toString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor.
        dest.writeString(street);
        dest.writeString(number);
        dest.writeString(neighborhood);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(state);
        dest.writeString(complement);
        dest.writeString(postalCode);
        dest.writeString(latitude);
        dest.writeString(longitude);
    }
}
