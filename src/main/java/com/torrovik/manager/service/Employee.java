/*
 * Models an employee or resource record from the service, with permission flags, contact fields,
 * per-service settings and a hashed PIN. The label methods turn numeric permission codes into
 * display text, isPinValid checks a typed PIN against the stored hash, and delete sends a DELETE
 * request and then posts a deleted notification before answering the caller.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.StringUtils;

import java.util.ArrayList;

public class Employee extends ServiceModel {
  public Employee() { }

  public Employee(Integer idEmployee, String displayName) {
    this.idEmployee = idEmployee;
    this.displayName = displayName;
  }

  public Integer idEmployee;

  public String displayName;

  /**
   * Code 0 gives "All" and 1 gives "With previous reservations"; any other value gives an empty
   * string.
   */
  public String getAllowCustomerAccessLabel() {
    switch (allowCustomerAccess) {
      case 0:
        return "All";
      case 1:
        return "With previous reservations";
      default:
        return "";
    }
  }

  /**
   * Codes 0, 1 and 2 map to None, View and Edit; any other value gives an empty string.
   */
  public String getAllowCustomerDetailLabel() {
    switch (allowCustomerDetail) {
      case 0:
        return "None";
      case 1:
        return "View";
      case 2:
        return "Edit";
      default:
        return "";
    }
  }


  public Integer type;
  public Integer allowCustomerAccess;
  public Integer allowCustomerDetail;

  public Boolean allowRoster;
  public Boolean allowTeamRoster;
  public Boolean allowTeamScheduling;
  public Boolean allowCustomer;
  public Boolean allowOrders;
  public Boolean allowTeamOrders;
  public Boolean allowReporting;
  public Boolean allowTeamReporting;
  public Boolean allowModifySchedule;
  public String phone;
  public String email;
  public String address;
  public String city;
  public String postcode;
  public String region;
  public String country;
  public String bio;
  public String pinHash;

  public String firstName;
  public String lastName;

  public ArrayList<EmployeeService> employeeServiceData;

  public ArrayList<CustomField> customFields;

  public static int TYPE_EMPLOYEE = 0;
  public static int TYPE_RESOURCE = 1;

  public static int RESOURCE_NONE_VALUE = -1;
  public static int RESOURCE_AS_PER_SERVICE_VALUE = 0;

  /**
   * Fixed placeholder entries: NONE has a null id, RESOURCE_NONE has id -1 and
   * RESOURCE_AS_PER_SERVICE has id 0, and each shows its display name through toString.
   */
  public static Employee NONE = new Employee(null, "None");
  public static Employee RESOURCE_NONE = new Employee(RESOURCE_NONE_VALUE, "None");
  public static Employee RESOURCE_AS_PER_SERVICE = new Employee(RESOURCE_AS_PER_SERVICE_VALUE, "As per service");

  public static class EmployeeService extends ServiceObject {
    public Service service;
    public Integer duration;
    public Double price;
    public String priceLabel;
    public Integer processing;
    public Integer finishing;
    public Boolean canPerform;
  }

  /**
   * Returns the first entry whose service equals the given one, or null when the list is absent or
   * has no match.
   */
  public EmployeeService getEmployeeServiceForService(Service service) {
    if (employeeServiceData != null) {
      for (EmployeeService employeeService : employeeServiceData) {
        if (employeeService.service.equals(service)) {
          return employeeService;
        }
      }
    }
    return null;
  }

  @ServiceObjectJsonIgnore
  public Images images;

  /**
   * Hashes the PIN followed by this employee's id and a fixed suffix with StringUtils.md5 and
   * compares the result with pinHash; idEmployee must be set, or its toString call throws.
   */
  public boolean isPinValid(String pin) {
    String t = StringUtils.md5(pin + idEmployee.toString() + "e475a4a8df94");
    return t.equals(pinHash);
  }

  /**
   * Deletes without retaining, the same as passing false.
   */
  @Override
  public void delete(final ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
    delete(false, responseHandler);
  }

  /**
   * The id is read once, before the task starts; retailOldAppointments is sent as the retain query
   * value, 1 or 0. On success the deleted notification is posted, with this employee as its
   * object, before the caller's handler runs.
   */
  public void delete(final Boolean retailOldAppointments, final ServiceTaskResponseHandler<ServiceResponse> responseHandler) {
    final Integer id = getObjectID();

    ServiceTaskHandler<ServiceResponse> taskHandler = new ServiceTaskHandler<ServiceResponse>() {
      @Override
      public ServiceTask.HttpRequest getRequest() {
        return new Auth.HttpDelete(getModelBaseURL() + "/" + id + "?retain=" + (retailOldAppointments ? 1 : 0));
      }

      @Override
      public ServiceResponse getResponse(ServiceTask.HttpResponse response) {
        return new ServiceResponse(response);
      }
    };

    ServiceTaskResponseHandler<ServiceResponse> taskResponseHandler = new ServiceTaskResponseHandler<ServiceResponse>() {
      @Override
      public void onTaskCompleted(ServiceResponse response) {
        NotificationCenter.getInstance().postNotification(getDeletedNotificationName(), Employee.this);
        responseHandler.onTaskCompleted(response);
      }

      @Override
      public void onError(Exception e) {
        responseHandler.onError(e);
      }
    };

    ServiceTask<ServiceResponse> task = new ServiceTask<>(taskHandler, taskResponseHandler);
    task.executeOnExecutor(this.getExecutor());
  }

  @Override
  public String toString() {
    return displayName;
  }
}
