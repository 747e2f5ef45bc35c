package com.alteren.osmobile;

import com.alteren.osmobile.model.Customer;

/**
 * Actions of one customer row: create an offline task, edit, view, list its tasks, or tap the row.
 */
public interface CustomerClickListener {

    void onClickCreateOS(Customer customer);

    void onClickEditCustomer(Customer customer);

    void onClickViewCustomer(Customer customer);

    void onClickListOS(Customer customer);

    void onClickItem(Customer customer);
}
