/*
 * Holds one bookable service as read from the server, and adds helpers around it. The helpers
 * match titles against a search, label the customer type, pick out resources by assignment, and
 * resolve duration, processing, finishing and price for a given employee. An employee's own
 * EmployeeService value wins when set, and the service's own value is used otherwise. The
 * categorised calls start an asynchronous GET that returns the services grouped under their
 * categories, parsed into a ServiceListResponse.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class Service extends ServiceModel {
    public static final int BUFFER_TIME_MODE_AGGREGATE = 0;
    public static final int BUFFER_TIME_MODE_LONGEST = 1;
    public static final int BUFFER_TIME_MODE_INTER_SERVICE = 2;
    public static final int CUSTOMER_TYPE_SINGLE = 0;
    public static final int CUSTOMER_TYPE_GROUP = 1;

    public Integer idService;
    public Integer idServiceCategory;
    public String title;
    public String information;
    public Double price;
    public Integer colour;
    public Integer processing;
    public Integer finishing;
    public Integer bufferTimeMode;
    public Integer bufferTimePre;
    public Integer bufferTimePost;
    public Integer duration;
    public Boolean loyaltyEnabled;
    public Boolean nextReservationReminderEnabled;
    public Integer nextReservationReminderDays;
    public Boolean allowInternet;
    public ArrayList<Integer> employeeIDs;
    public Integer customerType;
    public Integer customerMax;
    public ArrayList<Integer> taxIDs;
    public ArrayList<CustomField> customFields;

    @ServiceObjectJsonIgnore
    public String hexColour;

    @ServiceObjectJsonIgnore
    public String borderHexColour;

    @ServiceObjectJsonIgnore
    public String priceLabel;

    @ServiceObjectJsonIgnore
    public Images images;

    @ServiceObjectJsonIgnore
    public Options options;

    @ServiceObjectJsonIgnore
    public ServiceCategory category;

    @ServiceObjectJsonIgnore
    public ArrayList<ServiceResource> resources;

    /**
     * Case-insensitive substring match on the title. An empty query matches every service that has
     * a title, and a null title never matches. The query itself must be non-null because
     * toLowerCase is called on it.
     */
    public Boolean matchesQuery(String query) {
        String lowerQuery = query.toLowerCase();
        if (title != null && title.toLowerCase().contains(lowerQuery)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Comparing through Integer.valueOf(...).equals lets a null or unknown customerType fall
     * through to the empty label instead of failing on unboxing.
     */
    public String getCustomerTypeLabel() {
        if (Integer.valueOf(CUSTOMER_TYPE_SINGLE).equals(customerType)) {
            return "Single";
        } else if (Integer.valueOf(CUSTOMER_TYPE_GROUP).equals(customerType)) {
            return "Group / Class";
        } else {
            return "";
        }
    }

    /**
     * Builds a new list and leaves the resources field untouched. The local name shadows the
     * field, so the loop reads this.resources explicitly, and that field must be non-null. Each
     * resource's boxed assignment is unboxed for the comparison.
     */
    public ArrayList<ServiceResource> resourcesForAssignment(int assignment) {
        ArrayList<ServiceResource> resources = new ArrayList<>();

        for (ServiceResource serviceResource : this.resources) {
            if (serviceResource.assignment == assignment) {
                resources.add(serviceResource);
            }
        }

        return resources;
    }

    @Override
    public String toString() {
        return this.title;
    }

    /**
     * Example: the service has duration 60 and the employee's EmployeeService for it has duration
     * 45, so the result is 45. With a null employee, no EmployeeService, or a null override, the
     * result is 60.
     */
    public Integer durationForEmployee(Employee employee) {
        if (employee != null) {
            Employee.EmployeeService employeeService = employee.getEmployeeServiceForService(this);
            if (employeeService != null && employeeService.duration != null) {
                return employeeService.duration;
            }
        }

        return this.duration;
    }

    /**
     * Uses the same override-then-fallback rule as durationForEmployee, applied to the processing
     * time.
     */
    public Integer processingForEmployee(Employee employee) {
        if (employee != null) {
            Employee.EmployeeService employeeService = employee.getEmployeeServiceForService(this);
            if (employeeService != null && employeeService.processing != null) {
                return employeeService.processing;
            }
        }

        return this.processing;
    }

    /**
     * Uses the same override-then-fallback rule, applied to the finishing time.
     */
    public Integer finishingForEmployee(Employee employee) {
        if (employee != null) {
            Employee.EmployeeService employeeService = employee.getEmployeeServiceForService(this);
            if (employeeService != null && employeeService.finishing != null) {
                return employeeService.finishing;
            }
        }

        return this.finishing;
    }

    /**
     * Uses the same rule for price, so an employee-specific price of 0.0 still overrides the
     * service price, because only null falls back.
     */
    public Double priceForEmployee(Employee employee) {
        if (employee != null) {
            Employee.EmployeeService employeeService = employee.getEmployeeServiceForService(this);
            if (employeeService != null && employeeService.price != null) {
                return employeeService.price;
            }
        }

        return this.price;
    }

    public static class ServiceResource extends ServiceObject {
        public static Integer TYPE_RESOURCE = 0;
        public static Integer TYPE_RESOURCE_TYPE = 1;
        public static Integer ASSIGNMENT_RESERVATION = 0;
        public static Integer ASSIGNMENT_CUSTOMER = 1;

        public Integer idServiceResource;
        public String name;
        public Integer type;
        public Integer assignment;
        public Integer quantity;
        public Integer defaultSelection;
        public ArrayList<Integer> resourceIDs;

        /**
         * Maps defaultSelection onto one of the two sentinel Employee entries by id. Any other id
         * returns null, and defaultSelection must be non-null.
         */
        public Employee defaultSelectionResource() {
            if (this.defaultSelection.equals(Employee.RESOURCE_NONE.idEmployee)) {
                return Employee.RESOURCE_NONE;
            } else if (this.defaultSelection.equals(Employee.RESOURCE_AS_PER_SERVICE.idEmployee)) {
                return Employee.RESOURCE_AS_PER_SERVICE;
            } else {
                return null;
            }
        }
    }

    public static class ServiceForm extends ServiceObject {
        public static final int FREQUENCY_EACH_RESERVATION = 0;
        public static final int FREQUENCY_ONCE_PER_CUSTOMER = 1;
        public static final int FREQUENCY_ONCE_PER_SERVICE = 2;

        public static final int REQUIREMENT_MODE_CONFIRMATION_REQUEST = 0;
        public static final int REQUIREMENT_MODE_SCHEDULED_REQUEST = 1;
        public static final int REQUIREMENT_MODE_INTERNAL_PROMPT = 2;

        public Integer requirementMode;
        public Integer frequency;
        public Integer scheduleOffset;
        public Form form;
    }

    public static class Options extends ServiceObject {
        public ArrayList<Color> colors;
        public ArrayList<CustomerType> customerType;
        public ArrayList<ServiceCategory> serviceCategories;
        public ArrayList<Tax> taxes;

        public static class Color extends ServiceObject {
            public Integer value;
            public String hex;
        }

        public static class CustomerType extends ServiceObject {
            public Integer value;
            public String label;
        }
    }

    /**
     * Makes an unconditional fetch by passing no modification date.
     */
    public void categorised(final ServiceTaskResponseHandler<ServiceListResponse<Categorised>> responseHandler) {
        this.categorised(null, responseHandler);
    }

    /**
     * The request targets the model base URL plus "/categorised". When a date is given, it adds an
     * if-modified-since header in HTTP date format. The body is parsed as a list of Categorised
     * items, and the task runs on this model's executor, which hands the result to
     * responseHandler.
     */
    public void categorised(final Date modifiedSince, final ServiceTaskResponseHandler<ServiceListResponse<Categorised>> responseHandler) {
        new ServiceTask<>(new ServiceTaskHandler<ServiceListResponse<Categorised>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                Auth.HttpGet request = new Auth.HttpGet(Service.this.getModelBaseURL() + "/categorised");

                if (modifiedSince != null) {
                    request.setHeader("if-modified-since", DateUtils.formatHTTPDate(modifiedSince));
                }

                return request;
            }

            @Override
            public ServiceListResponse<Categorised> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceListResponse<>(response, Categorised.class);
            }
        }, responseHandler).executeOnExecutor(this.getExecutor());
    }

    /**
     * Item type for the categorised listing: one category paired with the services in it.
     */
    public static class Categorised extends ServiceObject {
        public ServiceCategory category;
        public ArrayList<Service> services;
    }
}
