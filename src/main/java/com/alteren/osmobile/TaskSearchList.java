/*
 * Pages through instance search results in a list. onCreate reads an InstanceInfoRequest from the
 * intent extras and sets the stored authentication on it. It then wires a RecyclerView with an
 * endless-scroll listener and the adapter, and loads the first page. Each response is grouped by
 * scope into ScopeInstance objects, merged into the shared instances list and sorted newest
 * scheduled date first; pageIndex then moves on by the number of instances received. Tapping a row
 * opens InstanceSummaryList for that group's current instance.
 */
package com.alteren.osmobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.communication.RestWebServiceCustomer;
import com.alteren.osmobile.communication.RestWebServiceCustomer.InstanceInfoResponse;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.EndlessRecyclerViewScrollListener;
import com.alteren.osmobile.util.ParameterNameFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskSearchList extends BaseActivityAlteRen {

    /**
     * Sent with each request. After a successful response it grows by that response's total
     * instance count. An error leaves it unchanged.
     */
    private int pageIndex = 0;
    /**
     * The same list object is given to TaskSearchAdapter, so changes here show in the list only
     * after notifyDataSetChanged.
     */
    private final List<ScopeInstance> instances = new ArrayList<>();
    private RestWebServiceCustomer.InstanceInfoRequest instanceInfoRequest;
    private TaskSearchAdapter taskSearchAdapter;
    private View volleyLoading;
    private View noDataLayout;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_list_layout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.m_tool_bar);
        Utils.prepareActionBar(toolbar, this, getListName());

        // The launching intent must carry extras holding the request under the class's simple
        // name; otherwise this line or the next throws a NullPointerException.
        instanceInfoRequest = getIntent().getExtras().getParcelable(RestWebServiceCustomer.InstanceInfoRequest.class.getSimpleName());

        instanceInfoRequest.setAuthentication(RepositoryFactory.getInstance().createAuthenticationRepository().retrieveAuthentication());
        volleyLoading = findViewById(R.id.volley_loading);
        noDataLayout = findViewById(R.id.no_data_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // page and totalItemsCount are ignored, because paging is driven only by pageIndex.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {
                loadMoreData();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        taskSearchAdapter = new TaskSearchAdapter(instances, new TaskSearchAdapter.OnItemClickListener() {
            @Override
            public void onClick(ScopeInstance scopeInstance) {
                RestWebServiceCustomer.InstanceInfoResponse clickedElement = scopeInstance.getCurrentInstance();
                onItemClick(clickedElement);
            }
        });

        recyclerView.setAdapter(taskSearchAdapter);
        // Loads the first page at once so the list does not wait for a scroll.
        loadMoreData();
    }

    /**
     * Builds a summary request from the clicked instance's id and passes its workflow description
     * as an extra, keyed by the InstanceInfoResponse simple name.
     */
    private void onItemClick(InstanceInfoResponse clickedElement) {
        int instanceId = clickedElement.getId();

        RestWebServiceCustomer.InstanceSummaryRequest req = new RestWebServiceCustomer.InstanceSummaryRequest();
        req.setServiceRequestId(instanceId);

        Bundle bundle = new Bundle();
        bundle.putParcelable(RestWebServiceCustomer.InstanceSummaryRequest.class.getSimpleName(), req);
        bundle.putString(RestWebServiceCustomer.InstanceInfoResponse.class.getSimpleName(), clickedElement.getWorkFlow().getDescription());
        Intent intent = new Intent(this, InstanceSummaryList.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    private void loadMoreData() {
        volleyLoading.setVisibility(View.VISIBLE);
        // The current offset is written into the shared request before every call.
        instanceInfoRequest.setPageIndex(pageIndex);

        RestWebServiceCustomer.getInstance().searchInstances(
                instanceInfoRequest,
                new HttpResponseListener<List<RestWebServiceCustomer.InstanceInfoResponse>>() {
                    @Override
                    public void success(List<RestWebServiceCustomer.InstanceInfoResponse> response) {
                        List<ScopeInstance> scopeInstance = getScopeInstance(response);
                        volleyLoading.setVisibility(View.GONE);
                        // When every received group already equals one in the list, nothing is
                        // added; an empty response always takes this path. Otherwise the whole
                        // batch is added, including any groups equal to existing ones.
                        boolean contains = instances.containsAll(scopeInstance);
                        if (!contains) {
                            instances.addAll(scopeInstance);
                            // Sorting ascending by scheduled date and then reversing leaves the
                            // newest first. It needs a non-null scheduled date on each group's
                            // current instance.
                            Collections.sort(instances);
                            Collections.reverse(instances);
                            taskSearchAdapter.notifyDataSetChanged();
                        }
                        // pageIndex moves on even when nothing was added, so a repeated batch
                        // still advances the offset.
                        showNoDataLayoutIfNecessary();
                        // Example: groups holding 2 and 3 instances move pageIndex on by 5.
                        pageIndex += getNumberOfInstances(scopeInstance);

                    }

                    @Override
                    public void error(String erro) {
                        Log.i("OS SEARCH", " " + erro);
                        volleyLoading.setVisibility(View.GONE);
                        showNoDataLayoutIfNecessary();
                    }
                }
        );
    }

    /**
     * Runs after both success and error, so a failed later page keeps the rows already shown.
     */
    private void showNoDataLayoutIfNecessary() {
        if (instances.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Counts individual instances rather than groups, which matches how pageIndex is advanced.
     */
    private int getNumberOfInstances(List<ScopeInstance> receivedScopeInstances) {
        int result = 0;
        for (ScopeInstance aux : receivedScopeInstances) {
            result += aux.getInstances().size();
        }
        return result;
    }

    private String getListName() {
        return ParameterNameFacade.getParameterName(this);
    }

    /**
     * A list with more than one instance of a same scope (parent instance)
     * is considered as a same element
     */
    private List<ScopeInstance> getScopeInstance(List<InstanceInfoResponse> instances) {
        List<ScopeInstance> scopeInstances = new ArrayList<>();
        final Map<String, ScopeInstance> map = new HashMap<>();

        for (InstanceInfoResponse instance : instances) {
            String scope = instance.getScope();
            ScopeInstance inst = new ScopeInstance(scope);
            inst.getInstances().add(instance);
            if (scope != null) {
                ScopeInstance instLocal = map.get(scope);
                if (instLocal != null) {
                    instLocal.getInstances().add(instance);
                    map.put(scope, instLocal);
                } else {
                    map.put(scope, inst);
                }
            } else {
                scopeInstances.add(inst);
            }

        }

        for (String key : map.keySet()) {
            scopeInstances.add(map.get(key));
        }

        return scopeInstances;
    }

    /**
     * Groups the instances that share one scope and picks one of them to represent the row.
     */
    public static class ScopeInstance implements Comparable<ScopeInstance> {
        private String scope;
        private int count;
        private List<InstanceInfoResponse> instances = new ArrayList<>();

        public ScopeInstance(String cod) {
            this.scope = cod;
        }

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<InstanceInfoResponse> getInstances() {
            return instances;
        }

        public void setInstances(List<InstanceInfoResponse> instances) {
            this.instances = instances;
        }

        /**
         * Picks the instance with no parent, or the first instance when there is none. An empty
         * list makes get(0) throw, but getScopeInstance always puts at least one instance in each
         * group.
         */
        public InstanceInfoResponse getCurrentInstance() {
            if (this.instances.size() == 1) {
                return this.instances.get(0);
            }
            for (InstanceInfoResponse aux : this.instances) {
                if (aux.getParentId() == null) {
                    return aux;
                }
            }
            return this.instances.get(0);
        }

        /**
         * Two groups are equal when both the scope and the instance lists, compared element by
         * element, are equal; hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ScopeInstance that = (ScopeInstance) o;

            if (scope != null ? !scope.equals(that.scope) : that.scope != null)
                return false;
            return instances != null ? instances.equals(that.instances) : that.instances == null;

        }

        @Override
        public int hashCode() {
            int result = scope != null ? scope.hashCode() : 0;
            result = 31 * result + (instances != null ? instances.hashCode() : 0);
            return result;
        }

        /**
         * Compares by the current instance's scheduled date only, so two groups that differ under
         * equals can still compare as 0.
         */
        @Override
        public int compareTo(ScopeInstance o) {
            return this.getCurrentInstance().getScheduledDate().compareTo(o.getCurrentInstance().getScheduledDate());
        }
    }
}
