/*
 * Stores the Authentication record in the database and keeps a static in-memory copy so that
 * repeated reads skip the query. save and deleteAll write to the database first and then update or
 * clear that copy, and retrieveAuthentication fills it lazily from the first stored row.
 * generateContentValues and cursorToEntitie map each field to a column by name by hand, so both
 * must list the same column names.
 */
package com.alteren.osmobile.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lvc.database.AndroidDataBaseException;
import com.lvc.database.ReflectionException;
import com.alteren.osmobile.model.Authentication;

import java.lang.reflect.Field;
import java.util.List;

public class AuthenticationDAO extends BaseDAOOS<Authentication> implements AuthenticationRepository{
    private static volatile AuthenticationDAO instance = null;
    /**
     * Being static, the cached record is shared by every instance of the class. It is null until
     * the first save or successful read, and null again after deleteAll.
     */
    private static Authentication authentication = null;

    private AuthenticationDAO(Context context) {
        super(context);
    }

    /**
     * The first call creates the instance; later calls return that same object and do not use
     * their context argument.
     */
    public static AuthenticationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationDAO(context);
        }
        return instance;
    }

    @Override
    public void deleteAll() {
        super.deleteAll();
        // Clearing the copy after the rows are gone makes the next retrieveAuthentication query
        // the database instead of returning a deleted record.
        authentication = null;
    }

    @Override
    public long save(Authentication entitie) throws AndroidDataBaseException {
        // The static copy is replaced after the database write. If super.save throws, the copy
        // keeps its previous value.
        long result = super.save(entitie);
        authentication = entitie;
        return result;
    }

    @Override
    public Class<Authentication> getEntityClass() {
        return Authentication.class;
    }

    @Override
    public Authentication retrieveAuthentication() {
        // Only the first element of getAllElements is used. When the table is empty the cache
        // stays null, and the query runs again on the next call.
        if (authentication == null) {
            List<Authentication> elements = getAllElements();
            if (!elements.isEmpty())
                authentication = elements.get(0);
        }

        return authentication;
    }

    @Override
    public void setLastLoginIfLocallyAuthenticated(Authentication authenticationVerification) {
        Authentication currentAuth = retrieveAuthentication();

        // The login time is stamped in epoch milliseconds and saved only when a stored record
        // exists and Authentication.equals reports a match. Saving also replaces the cached copy.
        if(currentAuth != null && currentAuth.equals(authenticationVerification)){
            authenticationVerification.setLastLogin(System.currentTimeMillis());
            save(authenticationVerification);
        }
    }

    @Override
    public ContentValues generateContentValues(Authentication entitie, boolean inst) throws ReflectionException {
        ContentValues values = new ContentValues();
        // When inst is true the id column is left out of the values; otherwise the stored id is
        // written as well.
        if (!inst) {
            values.put("id", entitie.getId());
        }
        values.put("userLogin",entitie.getUserLogin());
        values.put("userPassword",entitie.getUserPassword());
        values.put("company",entitie.getCompany());
        values.put("subscriberId",entitie.getSubscriberId());
        values.put("url",entitie.getUrl());
        values.put("imei",entitie.getImei());
        values.put("version",entitie.getVersion());
        values.put("lastLogin",entitie.getLastLogin());
        values.put("lastLogout",entitie.getLastLogout());
        values.put("companySecondary",entitie.getCompanySecondary());
        values.put("userSecondary",entitie.getUserSecondary());
        values.put("passwordSecondary",entitie.getPasswordSecondary());
        // The boolean is written through ContentValues and read back in cursorToEntitie as an
        // integer, where any value above zero means true.
        values.put("authDefault",entitie.isAuthDefault());
        return values;
    }

    @Override
    protected Authentication cursorToEntitie(Cursor cursor, List<Field> listFields) throws InstantiationException, IllegalAccessException, ReflectionException {
        // Each index is looked up by column name, so the values do not depend on the column order
        // of the query.
        int id = cursor.getColumnIndex("id");
        int userLogin = cursor.getColumnIndex("userLogin");
        int userPassword = cursor.getColumnIndex("userPassword");
        int company = cursor.getColumnIndex("company");
        int subscriberId = cursor.getColumnIndex("subscriberId");
        int url = cursor.getColumnIndex("url");
        int imei = cursor.getColumnIndex("imei");
        int version = cursor.getColumnIndex("version");
        int lastLogin = cursor.getColumnIndex("lastLogin");
        int lastLogout = cursor.getColumnIndex("lastLogout");
        int companySecondary = cursor.getColumnIndex("companySecondary");
        int userSecondary = cursor.getColumnIndex("userSecondary");
        int passwordSecondary = cursor.getColumnIndex("passwordSecondary");
        int authDefault = cursor.getColumnIndex("authDefault");

        Long value1 = cursor.getLong(id);
        String value2 = cursor.getString(userLogin);
        String value3 = cursor.getString(userPassword);
        Integer value4 = cursor.getInt(company);
        long value5 = cursor.getLong(subscriberId);
        String value6 = cursor.getString(url);
        String value7 = cursor.getString(imei);
        String value8 = cursor.getString(version);
        long value9 = cursor.getLong(lastLogin);
        long value10 = cursor.getLong(lastLogout);
        Integer value11 = cursor.getInt(companySecondary);
        String value12 = cursor.getString(userSecondary);
        String value13 = cursor.getString(passwordSecondary);
        boolean value14 = cursor.getInt(authDefault) > 0;

        Authentication obj = new Authentication();
        obj.setId(value1);
        obj.setUserLogin(value2);
        obj.setUserPassword(value3);
        obj.setCompany(value4);
        obj.setSubscriberId(value5);
        obj.setUrl(value6);
        obj.setImei(value7);
        obj.setVersion(value8);
        obj.setLastLogin(value9);
        obj.setLastLogout(value10);
        obj.setCompanySecondary(value11);
        obj.setUserSecondary(value12);
        obj.setPasswordSecondary(value13);
        obj.setAuthDefault(value14);
        return obj;
    }
}
