/*
 * Stores and queries Customer rows. It saves customers in bulk in one transaction, looks them up
 * by id or code, and lists them in pages ordered by name, optionally filtered by a text query. Any
 * string input placed into SQL text goes through escapeSql first.
 */
package com.alteren.osmobile.persistence;

import android.content.Context;

import com.alteren.osmobile.model.Customer;

import java.util.List;

public class CustomerDAO extends BaseDAOOS<Customer> implements CustomerRepository {
    private static CustomerDAO instance = null;

    public static CustomerDAO getInstance(Context context) {
        if (instance == null) {
            instance = new CustomerDAO(context);
        }
        return instance;
    }

    public CustomerDAO(Context context) {
        super(context);
    }

    @Override
    public Class<Customer> getEntityClass() {
        return Customer.class;
    }

    @Override
    public void saveCustomers(List<Customer> clientes) {
        // All saves share one transaction. If any save throws, setTransactionSuccessful is skipped
        // and endTransaction rolls back the whole batch; an empty list commits nothing.
        dataBase.beginTransaction();
        try{
            for(Customer customer : clientes){
                save(customer);
            }
            dataBase.setTransactionSuccessful();
        } finally {
            dataBase.endTransaction();
        }
    }

    @Override
    public void saveCustomer(Customer client) {
        this.save(client);
    }

    @Override
    public List<Customer> getAllCustomers() {
        return getAllElements();
    }

    @Override
    public Customer findCustomerByCustomerId(int customerId) {
        // customerId is an int, so the concatenated clause holds only digits and an optional minus
        // sign. The first match is returned, or null if there is none.
        List<Customer> elements = getElementsByWhereClause("id = "+customerId);
        Customer result = null;
        if(!elements.isEmpty()){
            result = elements.get(0);
        }
        return result;
    }

    @Override
    public Customer findCustomerByCode(String customerCode_asString) {
        // LIKE with no wildcards of its own matches the whole code. However, SQLite compares ASCII
        // letters without regard to case, and any % or _ inside the code still acts as a wildcard.
        String sql = "select * from Customer where code like '"+escapeSql(customerCode_asString)+"'";
        List<Customer> elements = getAllElements(sql);
        Customer result = null;
        if(!elements.isEmpty()){
            result = elements.get(0);
        }
        return result;
    }

    @Override
    public List<Customer> getCustomersPagination(int limit, int offset) {
        String sql = "select * from Customer order by name limit "+limit+" offset "+offset;
        return getAllElements(sql);
    }

    @Override
    public List<Customer> getCustomersPagination(String query, int limit, int offset) {
        String escapedQuery = escapeSql(query);
        // The query is matched as a substring of any of the five columns. For the query ab, each
        // column is tested with like '%ab%'.
        String sql = "select * from Customer where customerGroup like '%"+escapedQuery+"%'"
                +" or document like '%"+escapedQuery+"%'"
                +" or code like '%"+escapedQuery+"%'"
                +" or customerCategory like '%"+escapedQuery+"%'"
                +" or name like '%"+escapedQuery+"%'"
                +" order by name limit "+limit+" offset "+offset;
        return getAllElements(sql);
    }

    @Override
    public void deleteAllCustomers() {
        deleteAll();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // For O'Brien the result is O''Brien; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }
}
