/*
 * Saves entities through the repositories that RepositoryFactory hands out and reads them back
 * from the database, comparing field by field. It covers a login read straight from its row, a
 * workflow with a task and two transitions, and a customer with its address. Repository objects
 * are shared across tests, so tearDown deletes every authentication row to keep logins from
 * leaking into later tests.
 */
package com.alteren.osmobile.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.alteren.osmobile.model.Address;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.Task;
import com.alteren.osmobile.model.Transition;
import com.alteren.osmobile.model.Workflow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Saving through the repositories and reading the rows back from the database. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryFactoryTest {

    /**
     * The singleton factory; every test in the run shares the repositories it hands out.
     */
    private final RepositoryFactory factory = RepositoryFactory.getInstance();

    /** The DAOs outlive the test: leave no login behind for the tests that follow. */
    @After
    public void tearDown() {
        ((AuthenticationDAO) factory.createAuthenticationRepository()).deleteAll();
    }

    @Test
    public void loginIsReadBackFromItsRow() {
        Authentication login = new Authentication("tecnico", "1234", 1, 77L, "http://127.0.0.1:8080/", "m", "2.0", 123L, -1);
        factory.createAuthenticationRepository().save(login);

        // The table itself, not the copy that the DAO holds.
        Authentication read = ((AuthenticationDAO) factory.createAuthenticationRepository()).getEntityByID(login.getId());
        // Individual getters follow equals, so each field that must survive the round trip is
        // checked on its own.
        assertEquals(login, read);
        assertEquals(login.getId(), read.getId());
        assertEquals(77L, read.getSubscriberId());
        assertEquals("http://127.0.0.1:8080/", read.getUrl());
        assertEquals("2.0", read.getVersion());
        assertEquals(123L, read.getLastLogin());
    }

    @Test
    public void workflowAndTaskWithItsTransitionsAreReadBack() throws Exception {
        // Copied into a HashMap because Map.of is immutable and the Workflow constructor takes a
        // HashMap.
        HashMap<String, String> options = new HashMap<>(Map.of("model_offline", "true"));
        // A one-step model whose settings are a JSON string nested inside the JSON, hence the
        // double escaping. Its single route, keyed by an empty string, goes to -1.
        String model = "{\"start\":1,\"flowSteps\":[{\"id\":1,\"type\":5,\"settings\":"
                + "\"{\\\"title\\\":\\\"Orientações\\\",\\\"variable\\\":\\\"orientacoes\\\",\\\"type\\\":0}\","
                + "\"routes\":{\"\":-1}}]}";
        factory.createWorkflowRepository().save(new Workflow(9100, 3, model, "Leitura", true, false, options));

        HashMap<String, String> variables = new HashMap<>(Map.of("os_location_var_latitude", "-23.5",
                "os_location_var_longitude", "-46.6", "leitura", "120"));
        // Task 9101 at step 3. Its location variables feed getLatitude below.
        Task task = new Task(9101, 3, false, false, false, 0, variables, 0, Task.STATUS_OK, false, "Leitura");
        task.setWorkflowNumber(9100);
        factory.createTaskRepository().save(task);
        // Two transitions, step 1 to 2 and step 2 to 3, with start and finish times of 10 to 20
        // and 20 to 30.
        Transition first = new Transition(9101, 1, 2, "Orientações", 10L, 20L, Transition.EXECUTED_TRANSITION);
        first.setVariables(new HashMap<>(Map.of("orientacoes", "ok")));
        Transition second = new Transition(9101, 2, 3, "Localização", 20L, 30L, Transition.EXECUTED_TRANSITION);
        factory.createTransitionRepository().save(first);
        factory.createTransitionRepository().save(second);

        Workflow workflow = factory.createWorkflowRepository().findWorkflowByWorkflowNumber(9100);
        assertEquals(model, workflow.getWorkflowString());
        assertEquals(options, workflow.getOptions());
        assertEquals(3, workflow.getVersion());

        // The variables come back as the same map, and the latitude is the
        // os_location_var_latitude value.
        Task read = factory.createTaskRepository().findTaskByTaskNumber(9101);
        assertEquals(variables, read.getVariableMap());
        assertEquals("-23.5", read.getLatitude());
        assertEquals(3, read.getActualStepNumber());
        // The runtime has no column: it is built again from the stored workflow.
        assertNotNull(read.getWorkflowRuntime());

        List<Transition> transitions = factory.createTransitionRepository().retrieveAllTransitionsByTask(9101);
        assertEquals(2, transitions.size());
        // Transitions are expected back in save order, so index 0 is the first one saved.
        assertEquals(first.getId(), transitions.get(0).getId());
        assertEquals(Map.of("orientacoes", "ok"), transitions.get(0).getVariables());
        // The authenticate code must round-trip unchanged through the transition repository.
        assertEquals(first.getAuthenticateCode(), transitions.get(0).getAuthenticateCode());
        assertEquals("Localização", transitions.get(1).getTaskDescription());
        assertEquals(30L, transitions.get(1).getFinishDate());
    }

    @Test
    public void customerIsReadBackWithItsAddressButNotItsScreenState() {
        Address address = new Address();
        address.setStreet("Rua das Flores");
        address.setCity("Curitiba");
        Customer customer = new Customer("C-9", "Padaria Sol", "12345678000190", "sol@example.com", "Ana",
                "4133334444", address, "Varejo", "A");
        customer.setId(9009);
        customer.setUsers(List.of(3, 5));
        // Expanded is set before saving so that the read below can show it was not stored.
        customer.setExpanded(true);
        factory.createCustomerRepository().saveCustomer(customer);

        Customer read = factory.createCustomerRepository().findCustomerByCustomerId(9009);
        assertEquals(customer, read);
        assertEquals("Rua das Flores", read.getAddress().getStreet());
        assertEquals("Curitiba", read.getAddress().getCity());
        assertEquals(List.of(3, 5), read.getUsers());
        assertEquals("Varejo", read.getCustomerGroup());
        // The expanded flag is screen state: it is not persisted, so it comes back false.
        assertFalse(read.isExpanded());
    }
}
