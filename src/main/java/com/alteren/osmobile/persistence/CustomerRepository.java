/*
 * Contract for bulk and single saves of customers, lookups by id or code, paged listing by limit
 * and offset with an optional query, and removal of every customer.
 */
package com.alteren.osmobile.persistence;

import com.alteren.osmobile.model.Customer;

import java.util.List;

public interface CustomerRepository {

    public void saveCustomers(List<Customer> customers);

    public void saveCustomer(Customer customer);

    public List<Customer> getAllCustomers();

    public Customer findCustomerByCustomerId(int customerId);

    public Customer findCustomerByCode(String customerCode);

    public List<Customer> getCustomersPagination(int limit, int offset);

    public List<Customer> getCustomersPagination(String query, int limit, int offset);

    public void deleteAllCustomers();
}
