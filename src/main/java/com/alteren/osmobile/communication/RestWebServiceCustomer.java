/*
 * Posts customer and service-request queries to a remote server through a shared Volley queue and
 * turns the JSON replies into data objects. Each public call reads the stored Authentication,
 * attaches it to a request object, serialises that object to JSON with DataSerializer, and hands
 * it to sendDataPOST with the base URL taken from the same authentication. Instance searches and
 * instance-detail calls wrap the caller's typed listener in an adapter that parses the raw body
 * into a list before passing it on. Customer calls give the caller the raw body string. The nested
 * classes are the JSON request and reply shapes, each also Parcelable so it can travel between
 * Android components.
 */
package com.alteren.osmobile.communication;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.communication.basics.DataSerializer;
import com.alteren.osmobile.communication.googleservices.facade.HttpQueueController;
import com.alteren.osmobile.communication.googleservices.facade.HttpResponseListener;
import com.alteren.osmobile.model.Address;
import com.alteren.osmobile.model.Authentication;
import com.alteren.osmobile.model.Customer;
import com.alteren.osmobile.model.StorageImageRequest;
import com.alteren.osmobile.persistence.RepositoryFactory;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps no per-request state. Every public call reads the authentication again from the
 * repository, so a change of login or server URL applies from the next call on.
 */
public class RestWebServiceCustomer {

    /**
     * Paths relative to the base URL. The send methods join base and path by plain string
     * concatenation with no separator, so any slash between them has to come from the stored base
     * URL.
     */
    private static final String URL_ENTRY_CUSTOMER = "customer/post";
    private static final String URL_GET_CUSTOMERS = "customer/get";
    private static final String URL_GET_SERVICE_REQUEST = "v2/servicerequest/GetServiceRequest/";
    private static final String URL_GET_TRANSITION_BY_SERVICE_REQUEST = "v2/transition/get";

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static RestWebServiceCustomer instance;

    public static RestWebServiceCustomer getInstance() {

        if(instance == null) {
            instance = new RestWebServiceCustomer();
        }

        return instance;
    }

    /**
     * The filter returns true for every request, so this cancels everything in the
     * application-wide queue, including requests queued by other classes. A cancelled Volley
     * request delivers neither a response nor an error, so listeners of those calls are never
     * called.
     */
    public void cancelRequest(){

        RequestQueue requestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        requestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> arg0) {

                return true;
            }
        });

    }

    /**
     * Wraps the stored authentication and the customer in a CustomerEntryRequest and posts it to
     * the customer path. The listener gets the reply body as a raw string, unparsed.
     */
    public void entryCustomer(Customer customer, HttpResponseListener<String> responseListener) {


        Log.i("OSMOBILE","SEND REQUEST");

        RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
        Authentication authentication = repositoryFactory.createAuthenticationRepository().retrieveAuthentication();

        // The JSON body has two top-level keys, Authentication and Customer, set by the
        // annotations on CustomerEntryRequest.
        CustomerEntryRequest customerEntryRequest = new CustomerEntryRequest(authentication, customer);
        String stringRequestData = DataSerializer.getInstance().toJson(customerEntryRequest);
        String baseUrl = getBaseUrl(authentication);
        // The path text here is identical to URL_ENTRY_CUSTOMER.
        sendDataPOST(baseUrl + "customer/post", stringRequestData, responseListener);

    }

    /**
     * Posts to the transition path. InstanceDetailHttpResponseListener turns the body into a list
     * of InstanceSummaryResponse before the caller's listener sees it. An empty body reaches the
     * caller as an empty list.
     */
    public void getInstanceDetail(InstanceSummaryRequest instanceSummaryRequest,
                                 final HttpResponseListener<List<InstanceSummaryResponse>> responseListener){

            getInstanceDetailRequest(instanceSummaryRequest, new InstanceDetailHttpResponseListener(responseListener));
    }


    /**
     * Shared POST helper for every call in this class. It builds a Volley request whose success
     * and error callbacks forward to responseListener, then queues it and returns at once. Results
     * arrive later through the listener, on whatever thread Volley delivers on.
     */
    private <T> void sendDataPOST(String url, String data, final HttpResponseListener<String> responseListener){

        RequestQueue requestQueue = HttpQueueController.getInstance().getQueue(ApplicationContext.getAppContext());

        // Success passes the body through untouched. Each wrapping listener does its own parsing
        // afterwards.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String reponse) {

                    responseListener.success(reponse);

                Log.i("OSMOBILE","RESPONSE SUCESS REQUEST");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When Volley has no network response, as on a timeout or a lost connection,
                // networkResponse is null and reading its data throws. The catch then reports
                // error.toString() in place of getMessage().
                try {
                    Log.i("OSMOBILE","RESPONSE ERROR REQUEST "+ new String(error.networkResponse.data));
                    responseListener.error(error.getMessage());
                }
                catch(Exception e){
                    e.printStackTrace();
                    responseListener.error(error.toString());
                }
            }
        };

        StringRequestPOST request = new StringRequestPOST(data, url, listener, errorListener);
        // 120000 ms gives a two-minute socket timeout. Zero retries means a single attempt. The
        // backoff multiplier of 1.0 has no effect because no retry happens.
        RetryPolicy policy = new DefaultRetryPolicy(120000, 0, 1.0f);
        request.setRetryPolicy(policy);
        // With caching off, every call reaches the server, even when an identical body was posted
        // before.
        request.setShouldCache(false);
        Log.i("OSMOBILE","SENDING REQUEST");
        requestQueue.add(request);
    }

    /**
     * Sets the authentication on the caller's own request object before serialising it, so the
     * object passed in still carries that authentication after the call.
     */
    private void getInstanceDetailRequest(InstanceSummaryRequest instanceSummaryRequest, HttpResponseListener<String> responseListener) {

        RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
        Authentication authentication = repositoryFactory.createAuthenticationRepository().retrieveAuthentication();
        instanceSummaryRequest.setAuthentication(authentication);
        String stringRequestData = DataSerializer.getInstance().toJson(instanceSummaryRequest);
        String baseUrl = getBaseUrl(authentication);
        sendDataPOST(baseUrl + URL_GET_TRANSITION_BY_SERVICE_REQUEST, stringRequestData, responseListener);

    }



    /**
     * Fills the authentication into the given search object, which changes it the same way as for
     * the instance calls, and posts to the customer search path. The reply body reaches the
     * listener as an unparsed string.
     */
    public void searchCustomers(CustomerSearchRequest data,
                          HttpResponseListener<String> responseListener) {

        RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
        Authentication authentication = repositoryFactory.createAuthenticationRepository().retrieveAuthentication();

        data.setAuthentication(authentication);
        String stringRequestData = DataSerializer.getInstance().toJson(data);
        String baseUrl = getBaseUrl(authentication);
        sendDataPOST(baseUrl + URL_GET_CUSTOMERS, stringRequestData, responseListener);

    }

    /**
     * Public entry for the service-request search. InstancesHttpResponseListener parses the reply
     * into a list of InstanceInfoResponse.
     */
    public void searchInstances( InstanceInfoRequest infoRequest, final HttpResponseListener<List<InstanceInfoResponse>> responseListener) {

            searchInstancesRequest(infoRequest, new InstancesHttpResponseListener(responseListener));
    }
    /**
     * Posts to URL_GET_SERVICE_REQUEST. That path ends in a slash and nothing is appended after
     * it.
     */
    private void searchInstancesRequest( InstanceInfoRequest infoRequest, HttpResponseListener<String> responseListener) {

        RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
        Authentication authentication = repositoryFactory.createAuthenticationRepository().retrieveAuthentication();
        infoRequest.setAuthentication(authentication);
        String stringRequestData = DataSerializer.getInstance().toJson(infoRequest);
        String baseUrl = getBaseUrl(authentication);
        sendDataPOST(baseUrl + URL_GET_SERVICE_REQUEST, stringRequestData, responseListener);
    }

    /**
     * Returns null when there is no authentication or when its URL is empty, and the stored URL
     * otherwise. When an authentication is present, its getUrl() must not be null, because equals
     * is called on it directly.
     */
    private String getBaseUrl(Authentication authentication){

        if(authentication != null)

        if(authentication.getUrl().equals(""))
            return null;
        else
            return  authentication.getUrl();
        else
        return null;
    }


    /**
     * Static and holds the caller's listener strongly, so the listener stays reachable until the
     * response arrives. A null listener is allowed; the reply is then parsed and nothing is
     * reported.
     */
    private static class InstanceDetailHttpResponseListener implements HttpResponseListener<String>{

        /**
         * May be null. Every callback checks it before forwarding.
         */
        HttpResponseListener<List<InstanceSummaryResponse>> responseListener;

        public InstanceDetailHttpResponseListener( HttpResponseListener<List<InstanceSummaryResponse>> responseListener){
            this.responseListener = responseListener;
        }

        /**
         * An empty body short-circuits to an empty list without parsing. Any exception, whether a
         * parse failure or a null body hitting isEmpty, is forwarded as an error carrying the
         * exception message.
         */
        @Override
        public void success(String data) {

            try {
                List<InstanceSummaryResponse> instanceSummaryResponses = new ArrayList<>();
                if (!data.isEmpty()) {
                    TypeReference<List<InstanceSummaryResponse>> tempRef = new TypeReference<List<InstanceSummaryResponse>>() {};
                    instanceSummaryResponses = DataSerializer.getInstance().toObject(data, tempRef);

                }


                if(responseListener != null)
                responseListener.success(instanceSummaryResponses);


            }
            catch(Exception e){


                if(responseListener != null)
                    responseListener.error(e.getMessage());

                // The exception is recorded to Crashlytics whether or not a listener is present.
                FirebaseCrashlyticsUtils.saveException(e);
            }
        }

        /**
         * Transport errors pass through unchanged, already turned into strings by sendDataPOST.
         */
        @Override
        public void error(String erro) {
            if(responseListener != null)
                responseListener.error(erro);
        }
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing client. Unlike
     * the detail listener, it has no try block and no empty-body check: a parse failure throws out
     * of success into Volley's callback, and the caller's listener hears nothing.
     */
    class InstancesHttpResponseListener implements HttpResponseListener<String> {

        HttpResponseListener<List<InstanceInfoResponse>> responseListener;

        public InstancesHttpResponseListener(HttpResponseListener<List<InstanceInfoResponse>> responseListener) {
            this.responseListener = responseListener;
        }

        @Override
        public void success(String data) {

            TypeReference<List<InstanceInfoResponse>> tempRef = new TypeReference<List<InstanceInfoResponse>>() {};
            // The whole body is read as a JSON array of InstanceInfoResponse objects.
            List<InstanceInfoResponse> instances = DataSerializer.getInstance().toObject(data, tempRef);
            if (responseListener != null) {
                responseListener.success(instances);
            }
        }

        @Override
        public void error(String erro) {
            if (responseListener != null) {
                responseListener.error(erro);
            }
        }
    }

    /**
     * Body for the customer entry call: the authentication plus the customer to store, under the
     * JSON keys Authentication and Customer.
     */
    public static class CustomerEntryRequest implements Parcelable {

        @JsonProperty("Authentication")
        private Authentication authentication;

        @JsonProperty("Customer")
        private Customer customer;

        public CustomerEntryRequest() {
        }

        public CustomerEntryRequest(Authentication authentication, Customer customer) {
            this.authentication = authentication;
            this.customer = customer;
        }

        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }

        public Customer getCustomer() { return customer; }

        public void setCustomer(Customer customer) {this.customer = customer; }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The authentication goes in as a Serializable and the customer as a Parcelable. The
         * Parcel constructor must read them back in exactly this order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(this.authentication);
            dest.writeParcelable(this.customer, flags);
        }

        protected CustomerEntryRequest(Parcel in) {
            this.authentication = (Authentication) in.readSerializable();
            this.customer = in.readParcelable(Customer.class.getClassLoader());
        }

        public static final Parcelable.Creator<CustomerEntryRequest> CREATOR = new Parcelable.Creator<CustomerEntryRequest>() {
            @Override
            public CustomerEntryRequest createFromParcel(Parcel source) {
                return new CustomerEntryRequest(source);
            }

            @Override
            public CustomerEntryRequest[] newArray(int size) {
                return new CustomerEntryRequest[size];
            }
        };
    }

    /**
     * Body for the customer search. The customer fields act as filters, and the authentication is
     * filled in later by searchCustomers.
     */
    public static class CustomerSearchRequest implements Parcelable {

        @JsonProperty("Authentication")
        private Authentication authentication;

        /**
         * Starts as an empty Customer, so getCustomer is non-null after the no-argument
         * constructor unless it is replaced with null.
         */
        @JsonProperty("Customer")
        private Customer customer = new Customer();

        public CustomerSearchRequest() {}

        /**
         * Copies each filter into a new Customer and wraps the city in a new Address attached to
         * that customer. A null argument leaves the matching field null, which is serialised as
         * whatever DataSerializer writes for null.
         */
        public CustomerSearchRequest(String nome, String code, String document, String group, String category, String cidade) {

            this.customer = new Customer();
            this.customer.setName(nome);
            this.customer.setCode(code);
            this.customer.setDocument(document);
            this.customer.setCustomerGroup(group);
            this.customer.setCustomerCategory(category);

            Address address = new Address();
            address.setCity(cidade);
            this.customer.setAddress(address);
        }

        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }

        public Customer getCustomer() { return customer; }

        public void setCustomer(Customer customer) {this.customer = customer; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(this.authentication);
            dest.writeParcelable(this.customer, flags);
        }

        /**
         * Reads authentication then customer, matching the write order. The customer read from the
         * parcel replaces the one created on the line before.
         */
        protected CustomerSearchRequest(Parcel in) {
            this.customer = new Customer();
            this.authentication = (Authentication) in.readSerializable();
            this.customer = in.readParcelable(Customer.class.getClassLoader());
        }

        public static final Parcelable.Creator<CustomerSearchRequest> CREATOR = new Parcelable.Creator<CustomerSearchRequest>() {
            @Override
            public CustomerSearchRequest createFromParcel(Parcel source) {
                return new CustomerSearchRequest(source);
            }

            @Override
            public CustomerSearchRequest[] newArray(int size) {
                return new CustomerSearchRequest[size];

            }
        };
    }

    /**
     * Reply shape for a customer search: a single list under the JSON key Customers.
     */
    public static class ResponseCustomers implements Serializable, Parcelable{

        private static final long serialVersionUID = 8044384453177863362L;

        @JsonProperty("Customers")
        private List<Customer> customers;

        public ResponseCustomers(){}

        public ResponseCustomers(List<Customer> customers){
            this.customers = customers;
        }

        public List<Customer> getCustomers() {
            return customers;
        }

        public void setCustomers(List<Customer> customers) {
            this.customers = customers;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the list through the generic writeList. The Parcel constructor reads it back
            // with the Customer class loader so the elements can be rebuilt.
            dest.writeList(this.customers);
        }

        protected ResponseCustomers(Parcel in) {
            // readList appends into an existing list, so a fresh one is created first.
            this.customers = new ArrayList<Customer>();
            in.readList(this.customers, Customer.class.getClassLoader());
        }

        public static final Creator<ResponseCustomers> CREATOR = new Creator<ResponseCustomers>() {
            @Override
            public ResponseCustomers createFromParcel(Parcel source) {
                return new ResponseCustomers(source);
            }

            @Override
            public ResponseCustomers[] newArray(int size) {
                return new ResponseCustomers[size];
            }
        };
    }

    /**
     * Reply shape holding service-request summaries under the JSON key Instances.
     */
    public static class ResponseInstanceInfo implements Serializable, Parcelable{

        private static final long serialVersionUID = 8044384453177863362L;

        /**
         * Starts empty, so getInstances is non-null unless setInstances is given null.
         */
        @JsonProperty("Instances")
        private List<InstanceInfoResponse> instances = new ArrayList<>();

        public ResponseInstanceInfo(){}

        public List<InstanceInfoResponse> getInstances() {
            return instances;
        }

        public void setInstances(List<InstanceInfoResponse> instances) {
            this.instances = instances;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(this.instances);
        }

        protected ResponseInstanceInfo(Parcel in) {
            this.instances = new ArrayList<>();
            in.readList(this.instances, InstanceInfoResponse.class.getClassLoader());
        }

        public static final Creator<ResponseInstanceInfo> CREATOR = new Creator<ResponseInstanceInfo>() {
            @Override
            public ResponseInstanceInfo createFromParcel(Parcel source) {
                return new ResponseInstanceInfo(source);
            }

            @Override
            public ResponseInstanceInfo[] newArray(int size) {
                return new ResponseInstanceInfo[size];
            }
        };
    }

    /**
     * Status reply with a text status, a message, a customer id and a numeric authentication
     * status. There are no setters: values come from Jackson writing the annotated private fields,
     * or from the Parcel constructor.
     */
    public static class StatusRequest implements Parcelable {

        public StatusRequest(){}

        @JsonProperty("Status")
        private String status;

        @JsonProperty("Message")
        private String message;

        @JsonProperty("IdCustomer")
        private int idCustomer;

        @JsonProperty("AuthenticationStatus")
        private int authenticationStatus;

        public int getIdCustomer() {return idCustomer;}

        public String getStatus() {
            return status;
        }

        public String getMessage() { return message;}

        public int getAuthenticationStatus() {return authenticationStatus;}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        // Two strings then two ints. The Parcel constructor mirrors this order field for field.
        dest.writeString(this.status);
        dest.writeString(this.message);
        dest.writeInt(this.idCustomer);
        dest.writeInt(this.authenticationStatus);
        }

        protected StatusRequest(Parcel in) {
        this.status = in.readString();
        this.message = in.readString();
        this.idCustomer = in.readInt();
        this.authenticationStatus = in.readInt();
        }

        public static final Creator<StatusRequest> CREATOR = new Creator<StatusRequest>() {
        @Override
        public StatusRequest createFromParcel(Parcel source) {
            return new StatusRequest(source);
        }

        @Override
        public StatusRequest[] newArray(int size) {
            return new StatusRequest[size];
        }
    };
    }

    /**
     * One service-request row from the search reply. It carries an id, code, free-text
     * observation, schedule and finish dates, and its workflow and customer. It sorts by scheduled
     * date, and two rows are equal when their ids match.
     */
    public static class InstanceInfoResponse implements Serializable, Comparable<InstanceInfoResponse>, Parcelable {

        /**
         * Uses hh, the 12-hour hour field, unlike the HH pattern in InstanceSummaryResponse. It is
         * read only by toDate.
         */
        private static final String FORMAT_DATE = "dd/MM/yyyy hh:mm:ss";
        private static final long serialVersionUID = -5796423268292272820L;

        @JsonProperty("Id")
        private int id;

        @JsonProperty("Code")
        private String code;

        @JsonProperty("Observation")
        private String observation;

        @JsonProperty("ParentId")
        private String parentId;

        @JsonProperty("Scope")
        private String scope;

        @JsonProperty("ScheduledDate")
        @JsonDeserialize(using = NetDateDeserializer.class)
        private Date scheduledDate;

        @JsonProperty("FinishedAt")
        @JsonDeserialize(using = NetDateDeserializer.class)
        private Date finishedAt;

        @JsonProperty("Workflow")
        private WorkFlow workFlow;

        @JsonProperty("Customer")
        private ClientInfo customer;

        /**
         * Each instance has its own formatter, and the formatter is carried through the parcel
         * along with the data fields.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE);

        public InstanceInfoResponse() {
        }

        public int getId() { return id; }

        public void setId(int id) { this.id = id; }

        public String getCode() { return code; }

        /**
         * Prefers the observation text and falls back to the code when the observation is null or
         * has length 0. For example, observation "" with code "SR-12" returns "SR-12".
         */
        public String returnCodeOrObservation(){

            if(observation == null || observation.length() == 0)
                return code;
            else
                return observation;
        }

        public String getObservation() {return observation;}

        public void setObservation(String observation) {this.observation = observation;}

        public Date getScheduledDate() {
            return scheduledDate;
        }

        public Date getFinishedAt() {
            return finishedAt;
        }

        public WorkFlow getWorkFlow() {
            return workFlow;
        }

        public ClientInfo getCustomer() {
            return customer;
        }

        public void setCode(String code) { this.code = code;}

        public void setScheduledDate(Date scheduledDate) {this.scheduledDate = scheduledDate;}

        public void setFinishedAt(Date finishedAt) {this.finishedAt = finishedAt;}

        public void setWorkFlow(WorkFlow workFlow) {this.workFlow = workFlow;}

        public void setCustomer(ClientInfo customer) { this.customer = customer;}

        public String getParentId() {return parentId;}

        public void setParentId(String parentId) {this.parentId = parentId;}

        public String getScope() {
            return scope;
        }

        public void setScope(String scope) {this.scope = scope;}

        /**
         * Orders by scheduledDate, earliest first. Both sides need a non-null scheduledDate,
         * because compareTo is called on this one and given the other's. A row scheduled on the
         * 1st sorts before one scheduled on the 3rd.
         */
        @Override
        public int compareTo(InstanceInfoResponse another) {
            return scheduledDate.compareTo(another.scheduledDate);
        }

        private Date toDate(String s) {
            try {
                return simpleDateFormat.parse(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Depends on id alone, to stay consistent with equals. For id 7, the result is 31 * 1 + 7
         * = 38.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + id;
            return result;
        }

        /**
         * Compares only the id. The getClass check means a subclass instance never equals a
         * base-class instance with the same id.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            InstanceInfoResponse other = (InstanceInfoResponse) obj;
            if (id != other.id)
                return false;
            return true;
        }

        /**
         * Joins the workflow description, a space and the customer name. workFlow must be
         * non-null. With no customer the name is empty, so "Install" plus no customer gives
         * "Install " with a trailing space.
         */
        @Override
        public String toString() {

            String clienteName = "";
            if(customer != null){
                clienteName = customer.getCustomerName();
            }

            return workFlow.getDescription() +" "+ clienteName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes ten values: id, four strings, three Serializables, the customer Parcelable and
         * the formatter. The Parcel constructor reads them back in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.code);
            dest.writeString(this.observation);
            dest.writeString(this.parentId);
            dest.writeString(this.scope);
            dest.writeSerializable(this.scheduledDate);
            dest.writeSerializable(this.finishedAt);
            dest.writeSerializable(this.workFlow);
            dest.writeParcelable(this.customer, flags);
            dest.writeSerializable(this.simpleDateFormat);
        }

        /**
         * Mirrors writeToParcel. Any field added to one side must be added at the same position on
         * the other.
         */
        protected InstanceInfoResponse(Parcel in) {
            this.id = in.readInt();
            this.code = in.readString();
            this.observation = in.readString();
            this.parentId = in.readString();
            this.scope = in.readString();
            this.scheduledDate = (Date) in.readSerializable();
            this.finishedAt = (Date) in.readSerializable();
            this.workFlow = (WorkFlow) in.readSerializable();
            this.customer = in.readParcelable(ClientInfo.class.getClassLoader());
            this.simpleDateFormat = (SimpleDateFormat) in.readSerializable();
        }

        public static final Parcelable.Creator<InstanceInfoResponse> CREATOR = new Parcelable.Creator<InstanceInfoResponse>() {
            @Override
            public InstanceInfoResponse createFromParcel(Parcel source) {
                return new InstanceInfoResponse(source);
            }

            @Override
            public InstanceInfoResponse[] newArray(int size) {
                return new InstanceInfoResponse[size];
            }
        };
    }

    /**
     * Customer summary nested in an instance row. Only the Name key is mapped.
     */
    public static class ClientInfo implements Serializable, Parcelable {

        @JsonProperty("Name")
        private String customerName;

        public ClientInfo() {
        }

        public String getCustomerName() {
            return customerName;
        }

        public void setCustomerName(String customerName) { this.customerName = customerName;}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the name crosses the parcel, which matches the single mapped field.
            dest.writeString(this.customerName);
        }

        protected ClientInfo(Parcel in) {
            this.customerName = in.readString();
        }

        public static final Parcelable.Creator<ClientInfo> CREATOR = new Parcelable.Creator<ClientInfo>() {
            @Override
            public ClientInfo createFromParcel(Parcel source) {
                return new ClientInfo(source);
            }

            @Override
            public ClientInfo[] newArray(int size) {
                return new ClientInfo[size];
            }
        };
    }

    /**
     * Workflow summary nested in an instance row. Its description is the text that
     * InstanceInfoResponse.toString shows.
     */
    public static class WorkFlow implements Serializable, Parcelable {

        private static final long serialVersionUID = 5979789746639454535L;

        @JsonProperty("Description")
        private String description;

        public WorkFlow() {
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.description);
        }

        protected WorkFlow(Parcel in) {
            this.description = in.readString();
        }

        public static final Parcelable.Creator<WorkFlow> CREATOR = new Parcelable.Creator<WorkFlow>() {
            @Override
            public WorkFlow createFromParcel(Parcel source) {
                return new WorkFlow(source);
            }

            @Override
            public WorkFlow[] newArray(int size) {
                return new WorkFlow[size];
            }
        };
    }

    /**
     * User attached to a transition, with an id and a name under the JSON keys Id and Name.
     */
    public static class User implements Serializable, Parcelable {

        private static final long serialVersionUID = 7398368529936111459L;

        @JsonProperty("Id")
        private int id;

        @JsonProperty("Name")
        private String name;

        public User() {
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Id first, then name. The Parcel constructor reads them in that order.
            dest.writeInt(this.id);
            dest.writeString(this.name);
        }

        protected User(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };
    }

    /**
     * Stage of a transition. Its description drives isEnd and getTypeTransition in
     * InstanceSummaryResponse, and its color comes from the ColorAssociated key.
     */
    public static class Stage implements Serializable, Parcelable {

        private static final long serialVersionUID = 7996651160310693105L;

        @JsonProperty("ColorAssociated")
        private String color;

        @JsonProperty("Description")
        private String description;

        public Stage() {
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) { this.color = color;}

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Only the description is written, so a Stage rebuilt from a parcel has a null color.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.description);
        }

        protected Stage(Parcel in) {
            this.description = in.readString();
        }

        public static final Parcelable.Creator<Stage> CREATOR = new Parcelable.Creator<Stage>() {
            @Override
            public Stage createFromParcel(Parcel source) {
                return new Stage(source);
            }

            @Override
            public Stage[] newArray(int size) {
                return new Stage[size];
            }
        };
    }

    /**
     * Device and server sync timestamps, kept as the raw strings from the reply and never parsed
     * here.
     */
    public static class SynchronizationInfo implements Serializable, Parcelable {

        private static final long serialVersionUID = -8645553214712278251L;

        @JsonProperty("DeviceSyncDateTime")
        public String deviceSyncDateTime;

        @JsonProperty("ServerSyncDateTime")
        public String serverSyncDateTime;

        public SynchronizationInfo() {

        }

        public String getDeviceSyncDateTime() {
            return deviceSyncDateTime;
        }

        public String getServerSyncDateTime() {
            return serverSyncDateTime;
        }

        public void setDeviceSyncDateTime(String deviceSyncDateTime) { this.deviceSyncDateTime = deviceSyncDateTime; }

        public void setServerSyncDateTime(String serverSyncDateTime) { this.serverSyncDateTime = serverSyncDateTime;}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Device time first, then server time, matching the read order in the Parcel
            // constructor.
            dest.writeString(this.deviceSyncDateTime);
            dest.writeString(this.serverSyncDateTime);
        }

        protected SynchronizationInfo(Parcel in) {
            this.deviceSyncDateTime = in.readString();
            this.serverSyncDateTime = in.readString();
        }

        public static final Parcelable.Creator<SynchronizationInfo> CREATOR = new Parcelable.Creator<SynchronizationInfo>() {
            @Override
            public SynchronizationInfo createFromParcel(Parcel source) {
                return new SynchronizationInfo(source);
            }

            @Override
            public SynchronizationInfo[] newArray(int size) {
                return new SynchronizationInfo[size];
            }
        };
    }

    /**
     * Filter and paging body for the service-request search. It holds status codes, a schedule
     * date range, a customer id and page settings, and searchInstances adds the authentication
     * before sending.
     */
    public static class InstanceInfoRequest implements Serializable, Parcelable {

        /**
         * Default for pageCount, so a new request asks for 30 elements unless setPageCount changes
         * it.
         */
        public static final int NUMBER_ELEMENTS_TO_ASK = 30;

        /**
         * Distinct powers of two, each occupying its own bit from 1 up to 64. They are placed in
         * the status list as plain integers.
         */
        public static final int ACTIVATE = 1;
        public static final int FINISHED = 2;
        public static final int CANCELED = 4;
        public static final int READED = 8;
        public static final int SYNCHRONIZED = 16;
        public static final int EXPIRED = 32;
        public static final int PAUSED = 64;

        private static final long serialVersionUID = 205443915144949471L;

        @JsonProperty("Status")
        private List<Integer> status;

        @JsonProperty("PageCount")
        private int pageCount = NUMBER_ELEMENTS_TO_ASK;

        /**
         * Sent under the JSON key Skip. The value is passed through as set, with no conversion
         * between page number and element count.
         */
        @JsonProperty("Skip")
        private int pageIndex;

        @JsonProperty("Authentication")
        private Authentication authentication;

        @JsonProperty("ScheduleDateStart")
        private String scheduleDateStart;

        @JsonProperty("ScheduleDateEnd")
        private String scheduleDateEnd;

        /**
         * Stays 0 when no customer was given.
         */
        @JsonProperty("CustomerId")
        private int idCustomer;

        public InstanceInfoRequest() {
        }

        /**
         * Dates are kept as the strings supplied, with no format check. A null customer leaves
         * idCustomer at 0.
         */
        public InstanceInfoRequest(List<Integer> status, String scheduleDateStart,
        		String scheduleDateEnd, Customer customer) {
            this.status = status;
            this.scheduleDateStart = scheduleDateStart;
            this.scheduleDateEnd = scheduleDateEnd;
            if(customer != null){
                this.idCustomer = customer.getId();
            }
        }

        public List<Integer> getStatus() {
            return status;
        }

        public void setStatus(List<Integer> status) {
            this.status = status;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }

        public String getScheduleDateStart() {
            return scheduleDateStart;
        }

        public String getScheduleDateEnd() {
            return scheduleDateEnd;
        }

        public int getIdCustomer() { return idCustomer;}

        public void setScheduleDateStart(String scheduleDateStart) {this.scheduleDateStart = scheduleDateStart;}

        public void setScheduleDateEnd(String scheduleDateEnd) {this.scheduleDateEnd = scheduleDateEnd; }

        public void setIdCustomer(int idCustomer) {this.idCustomer = idCustomer;}

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The authentication is written here as a Parcelable, while the other request classes
         * write it as a Serializable. The status list goes last, and the Parcel constructor must
         * read it last.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.pageIndex);
            dest.writeInt(this.pageCount);
            dest.writeParcelable(this.authentication, flags);
            dest.writeString(this.scheduleDateStart);
            dest.writeString(this.scheduleDateEnd);
            dest.writeInt(this.idCustomer);
            dest.writeList(this.status);
        }

        protected InstanceInfoRequest(Parcel in) {
            this.pageIndex = in.readInt();
            this.pageCount = in.readInt();
            this.authentication = in.readParcelable(Authentication.class.getClassLoader());
            this.scheduleDateStart = in.readString();
            this.scheduleDateEnd = in.readString();
            this.idCustomer = in.readInt();
            // readList fills an existing list, so an empty ArrayList is created before reading.
            this.status = new ArrayList<Integer>();
            in.readList(this.status, Integer.class.getClassLoader());
        }

        public static final Parcelable.Creator<InstanceInfoRequest> CREATOR = new Parcelable.Creator<InstanceInfoRequest>() {
            @Override
            public InstanceInfoRequest createFromParcel(Parcel source) {
                return new InstanceInfoRequest(source);
            }

            @Override
            public InstanceInfoRequest[] newArray(int size) {
                return new InstanceInfoRequest[size];
            }
        };
    }

    /**
     * Body for the transition lookup: a service request id, a flag sent as isMobileId, a version
     * defaulting to 1, and the authentication added by getInstanceDetailRequest.
     */
    public static class InstanceSummaryRequest implements Parcelable {

        public InstanceSummaryRequest() {

        }

        /**
         * Sets only the id. mobileId stays false and version stays 1.
         */
        public InstanceSummaryRequest(long idServiceRequest) {
            serviceRequestId = idServiceRequest;
        }

        @JsonProperty("Authentication")
        private Authentication authentication;

        @JsonProperty("ServiceRequestId")
        public long serviceRequestId;

        @JsonProperty("isMobileId")
        public boolean mobileId;

        @JsonProperty("Version")
        public int version = 1;


        public Authentication getAuthentication() {
            return authentication;
        }

        public void setAuthentication(Authentication authentication) {
            this.authentication = authentication;
        }

        public long getServiceRequestId() {
            return serviceRequestId;
        }

        public void setServiceRequestId(long serviceRequestId) {this.serviceRequestId = serviceRequestId;}

        public boolean isMobileId() {
            return mobileId;
        }

        public void setMobileId(boolean mobileId) {this.mobileId = mobileId;}

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(this.authentication);
            dest.writeLong(this.serviceRequestId);
            // Parcel has no boolean writer here, so the flag goes out as byte 1 or 0. The reader
            // treats any non-zero byte as true.
            dest.writeByte(this.mobileId ? (byte) 1 : (byte) 0);
            dest.writeInt(this.version);
        }

        protected InstanceSummaryRequest(Parcel in) {
            this.authentication = (Authentication) in.readSerializable();
            this.serviceRequestId = in.readLong();
            this.mobileId = in.readByte() != 0;
            this.version = in.readInt();
        }

        public static final Creator<InstanceSummaryRequest> CREATOR = new Creator<InstanceSummaryRequest>() {
            @Override
            public InstanceSummaryRequest createFromParcel(Parcel source) {
                return new InstanceSummaryRequest(source);
            }

            @Override
            public InstanceSummaryRequest[] newArray(int size) {
                return new InstanceSummaryRequest[size];
            }
        };
    }

    /**
     * Wraps a list of transitions so it can travel as a single Parcelable or Serializable. It has
     * no JSON annotations and is not built by the network code.
     */
    public static class InstanceSummaryResponsePackage implements Serializable, Parcelable{

        private static final long serialVersionUID = 6147841681614905540L;
        List<InstanceSummaryResponse> instanceSummaryResponses;

        public InstanceSummaryResponsePackage(){

        }

        public InstanceSummaryResponsePackage(List<InstanceSummaryResponse> instanceSummaryResponses){
            this.instanceSummaryResponses = instanceSummaryResponses;

        }

        public List<InstanceSummaryResponse> getInstanceSummaryResponses() {
            return instanceSummaryResponses;
        }

        public void setInstanceSummaryResponses(List<InstanceSummaryResponse> instanceSummaryResponses) {
            this.instanceSummaryResponses = instanceSummaryResponses;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as a generic list and read back with the InstanceSummaryResponse class
            // loader into a fresh ArrayList.
            dest.writeList(this.instanceSummaryResponses);
        }

        protected InstanceSummaryResponsePackage(Parcel in) {
            this.instanceSummaryResponses = new ArrayList<InstanceSummaryResponse>();
            in.readList(this.instanceSummaryResponses, InstanceSummaryResponse.class.getClassLoader());
        }

        public static final Parcelable.Creator<InstanceSummaryResponsePackage> CREATOR = new Parcelable.Creator<InstanceSummaryResponsePackage>() {
            @Override
            public InstanceSummaryResponsePackage createFromParcel(Parcel source) {
                return new InstanceSummaryResponsePackage(source);
            }

            @Override
            public InstanceSummaryResponsePackage[] newArray(int size) {
                return new InstanceSummaryResponsePackage[size];
            }
        };
    }

    /**
     * One transition of a service request, as returned by the transition call. It carries status
     * codes, enable and execution dates, stage, user, sync info and an ordered map of variables.
     * Callers can also set a display-only inner workflow position.
     */
    public static class InstanceSummaryResponse implements Serializable, Comparable<InstanceSummaryResponse>, Parcelable {

        /**
         * Values for innerStatus. NOT_INNER_WORKFLOW is the default, and retrieveDescription names
         * only the other three.
         */
        public static  final  int NOT_INNER_WORKFLOW= -1;
        public static  final  int BEGIN_INNER_WORKFLOW = 1;
        public static  final  int MIDLE_INNER_WORKFLOW = 2;
        public static  final  int END_INNER_WORKFLOW = 3;

        /**
         * The three results getTypeTransition can return.
         */
        public static  final  int CONTROL_STEP = 1;
        public static  final  int NORMAL_STEP = 2;
        public static  final  int PHOTO_STEP = 3;

        private static final long serialVersionUID = -1892685226392185436L;

        @JsonProperty("Id")
        private int id;

        @JsonProperty("TaskId")
        private int taskID;

        @JsonProperty("Status")
        private int status;

        @JsonProperty("EnableAt")
        @JsonDeserialize(using = NetDateDeserializer.class)
        private Date enableAt;

        @JsonProperty("ExecutedAt")
        @JsonDeserialize(using = NetDateDeserializer.class)
        private Date executedAt;

        @JsonProperty("TaskStatus")
        private int serviceRequestStatus;

        @JsonProperty("Stage")
        private Stage stage;

        @JsonProperty("User")
        private User user;

        @JsonProperty("SynchronizationInfo")
        private SynchronizationInfo synchronizationInfo;

        @JsonProperty("Variables")
        private LinkedHashMap<String, String> variables;

        /**
         * Uses the 24-hour HH field and is read only by toDate.
         */
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        /**
         * These two are ignored by Jackson and absent from writeToParcel, so they are set only
         * locally. A copy rebuilt from a parcel gets the initialiser values back: level 0 and
         * NOT_INNER_WORKFLOW.
         */
        @JsonIgnore
        private int innerStatusLevel = 0;

        @JsonIgnore
        private int innerStatus = InstanceSummaryResponse.NOT_INNER_WORKFLOW;

        public InstanceSummaryResponse() {
        }

        public int getInnerStatusLevel() {
            return innerStatusLevel;
        }

        public void setInnerStatusLevel(int level) {this.innerStatusLevel = level;}

        public int getInnerStatus() {
            return innerStatus;
        }

        public void setInnerStatus(int innerStatus) {this.innerStatus = innerStatus; }

        public int getTaskID() {return taskID;}

        public void setTaskID(int taskID) {
            this.taskID = taskID;
        }

        public int getStatus() {
            return status;
        }

        public Date getEnableAt() {
            return enableAt;
        }

        public Date getExecutedAt() {
            return executedAt;
        }

        public int getServiceRequestStatus() {
            return serviceRequestStatus;
        }

        public Stage getStage() {
            return stage;
        }

        public User getUser() {
            return user;
        }

        public SynchronizationInfo getSynchronizationInfo() {
            return synchronizationInfo;
        }

        public void setStatus(int status) { this.status = status;}

        public void setEnableAt(Date enableAt) { this.enableAt = enableAt;}

        public void setExecutedAt(Date executedAt) {this.executedAt = executedAt;}

        public int getId() {return id;}

        public void setId(int id) {this.id = id; }

        public void setServiceRequestStatus(int serviceRequestStatus) {this.serviceRequestStatus = serviceRequestStatus;}

        public void setStage(Stage stage) { this.stage = stage;}

        public void setUser(User user) {this.user = user;}

        public void setSynchronizationInfo(SynchronizationInfo synchronizationInfo) {this.synchronizationInfo = synchronizationInfo;}

        public void setVariables(LinkedHashMap<String, String> variables) { this.variables = variables;}

        public LinkedHashMap<String, String> getVariables() { return variables; }

        /**
         * Maps innerStatus to a label and appends the level. For innerStatus 2 and level 3 the
         * result is "MIDLE 3". The default NOT_INNER_WORKFLOW matches no case, so the label stays
         * null and the result is "null 0".
         */
        public String retrieveDescription() {

            String description = null;

            switch (innerStatus){
                case BEGIN_INNER_WORKFLOW:
                    description =  "BEGIN";
                    break;
                case MIDLE_INNER_WORKFLOW:
                    description =  "MIDLE";
                    break;
                case END_INNER_WORKFLOW:
                    description =  "END";
                    break;
            }
            return description +" " + innerStatusLevel;
        }

        /**
         * True only when the stage description is exactly "FIM". Both stage and its description
         * must be non-null.
         */
        public boolean isEnd(){
            return  stage.getDescription().equals("FIM");
        }

        /**
         * With a single variable, returns just its value. With more, each entry becomes "<br/>key:
         * value" in the map's insertion order, so {a=1, b=2} gives "<br/>a: 1<br/>b: 2". variables
         * must be non-null, and an empty map gives "".
         */
        public String variablesInString() {

            StringBuilder sb = new StringBuilder();
            Set<String> keys = variables.keySet();
            for (String key : keys) {
                String value = variables.get(key);
                if(keys.size() == 1){
                    sb.append(value);
                }
                else{
                    sb.append("<br/>");
                    sb.append(key);
                    sb.append(": ");
                    sb.append(value);
                }
            }
            return sb.toString();
        }

        /**
         * Equal when the ids match, regardless of every other field.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InstanceSummaryResponse other = (InstanceSummaryResponse) o;
            return id == other.id;
        }

        /**
         * Returns the id itself, consistent with id-only equality.
         */
        @Override
        public int hashCode() {
            return id;
        }

        /**
         * Sorts by execution time, earliest first. On an exact tie, a "FIM" stage sorts after the
         * other side and is checked on this object first. If either execution date is null, the
         * result is 0.
         */
        @Override
        public int compareTo(InstanceSummaryResponse instanceSummaryResponse) {

            if(executedAt != null && instanceSummaryResponse.executedAt != null) {

                int resultCompareTo = executedAt.compareTo(instanceSummaryResponse.executedAt);

                if(resultCompareTo == 0){

                    // For example, with equal times and this stage "FIM", the result is 1, so the
                    // end step is placed after the other.
                    if(stage != null && stage.getDescription().equals("FIM"))
                        return 1;
                    else if (instanceSummaryResponse.stage != null && instanceSummaryResponse.stage.getDescription().equals("FIM"))
                        return -1;
                    else
                        return 0;
                }
                else{
                    return resultCompareTo;
                }
            }
            return 0;
        }

        private Date toDate(String s) {
            try {
                return simpleDateFormat.parse(s);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The formatter is written first, followed by the data fields. Both inner-status
            // fields are left out. The Parcel constructor reads in exactly this order.
            dest.writeSerializable(this.simpleDateFormat);
            dest.writeInt(this.status);
            dest.writeInt(this.id);
            dest.writeInt(this.taskID);
            dest.writeSerializable(this.enableAt);
            dest.writeSerializable(this.executedAt);
            dest.writeInt(this.serviceRequestStatus);
            dest.writeSerializable(this.stage);
            dest.writeParcelable(this.user, flags);
            dest.writeSerializable(this.synchronizationInfo);
            dest.writeSerializable(this.variables);
        }

        protected InstanceSummaryResponse(Parcel in) {
            // Reads in the same order as writeToParcel. The unchecked cast of variables relies on
            // the map having been written by writeToParcel.
            this.simpleDateFormat = (SimpleDateFormat) in.readSerializable();
            this.status = in.readInt();
            this.id = in.readInt();
            this.taskID = in.readInt();
            this.enableAt = (Date) in.readSerializable();
            this.executedAt = (Date) in.readSerializable();
            this.serviceRequestStatus = in.readInt();
            this.stage = (Stage) in.readSerializable();
            this.user = in.readParcelable(User.class.getClassLoader());
            this.synchronizationInfo = (SynchronizationInfo) in.readSerializable();
            this.variables = (LinkedHashMap<String, String>) in.readSerializable();
        }

        public static final Creator<InstanceSummaryResponse> CREATOR = new Creator<InstanceSummaryResponse>() {
            @Override
            public InstanceSummaryResponse createFromParcel(Parcel source) {
                return new InstanceSummaryResponse(source);
            }

            @Override
            public InstanceSummaryResponse[] newArray(int size) {
                return new InstanceSummaryResponse[size];
            }
        };


        /**
         * Classifies the transition. The sync, read and end stages are CONTROL_STEP, and that
         * check runs first, so such stages win even when they carry image variables. Otherwise,
         * variables containing the attachment notice or parsing as an image reference give
         * PHOTO_STEP, and anything else gives NORMAL_STEP.
         */
        public int getTypeTransition() {


            // Outside the try block, so a null stage or a null description throws to the caller
            // instead of falling back to NORMAL_STEP.
            String stageDescription = stage.getDescription();

            try {
                if (stageDescription.equals("SINCRONIZADA") || stageDescription.equals("LIDA") || stageDescription.equals("FIM")) {
                    return CONTROL_STEP;
                } else if (variablesInString().contains("Imagem anexada ao reposit\u00f3rio.") || isValidStorageImageObject(variablesInString())) {
                    return PHOTO_STEP;
                } else {
                    return NORMAL_STEP;
                }
            }
            catch (RuntimeException ignored){
                return NORMAL_STEP;
            }



        }
        /**
         * Empty text returns false without parsing. Otherwise the whole text is parsed as a
         * StorageImageRequest, which counts as valid only when both its image URL and image name
         * are non-null. With two or more variables the text starts with "<br/>", so only a single
         * variable's raw value is plain JSON.
         */
        private boolean isValidStorageImageObject (String variablesInString) throws RuntimeException {

            if(!variablesInString.isEmpty()){
                StorageImageRequest storageImageRequest = DataSerializer.getInstance().toObject(variablesInString, StorageImageRequest.class);

                return storageImageRequest.getImageUrl() != null && storageImageRequest.getImageName() != null;
            }

            return false;
        }
    }
}
