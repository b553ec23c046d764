/*
 * Reuses the new-reservation multi-step flow to move an existing reservation, or a single customer
 * within a group reservation, to another time. startNewInstance packs the reservation, the
 * optional reservation customer, an optional preselected slot and a group mode into an Intent.
 * onCreate reads them back, adds date and customer extras and prefills the services and current
 * timetable position, all before the inherited setup runs. The confirmation fragment builds a
 * ConfirmationRequest from the chosen slot or timetable start time plus the edited table fields,
 * and sendRequest submits it through Booking.move. On success it posts a reload notification for
 * the date the reservation had before the move and finishes the activity.
 */
package com.torrovik.manager.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torrovik.manager.ArgumentedRunnable;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormView.Field;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.MultiSelectFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.MultiSelectFieldTableItem.Item;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.NumberFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.MultiStepFragmentAdapter.Tab;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.service.Auth.Info;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Booking.AvailabilityRequest.ServiceRequest;
import com.torrovik.manager.service.Booking.AvailabilityResponse.Slot;
import com.torrovik.manager.service.Booking.ConfirmationRequest;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.service.ReservationService;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

/**
 * Activity that drives the move flow; the tab fragments reach it through getMultiStepParent() and
 * read its selections (slot, customer, timetable day and time) when building the confirmation
 * request.
 */
public class ReservationMoveActivity extends ReservationNewActivity {
  /**
   * Intent extra key for a slot chosen before the activity opens; when present, onStart skips
   * straight to the confirmation tab.
   */
  public static final String ARG_SLOT = "slot";

  private static final String TAG = "Torrovik::" + ReservationMoveActivity.class.getSimpleName();

  /**
   * Date of the reservation as it was before the move, copied in onCreate; it stays null until
   * then. sendRequest posts it with the reload notification so bookings for the old date are
   * refreshed after a successful move.
   */
  private Integer previousDate = null;

  public Integer getPreviousDate() {
    return previousDate;
  }

  /**
   * Starts the move flow with the given reservation. reservationCustomer may be null, meaning the
   * whole reservation moves. slot may be null, meaning the user picks a new time in the flow.
   */
  public static void startNewInstance(Activity activity, Reservation reservation, ReservationCustomer reservationCustomer, Slot slot) {
    Intent intent = new Intent(activity, ReservationMoveActivity.class);
    intent.putExtra("reservation", reservation);
    intent.putExtra("reservationCustomer", reservationCustomer);
    intent.putExtra(ARG_SLOT, slot);
    // Group mode is chosen in order: scheduleType 1 gives 2 (timetable schedule tab), otherwise
    // customerType 1 gives 1, otherwise 0.
    if (reservation.scheduleType != null && reservation.scheduleType.equals(1)) {
      intent.putExtra("groupMode", 2);
    } else if (reservation.customerType != null && reservation.customerType.equals(1)) {
      intent.putExtra("groupMode", 1);
    } else {
      intent.putExtra("groupMode", 0);
    }
    // Moving one customer always uses mode 0, overriding the choice above; for example,
    // scheduleType 1 with a reservation customer first gets 2 and then ends at 0.
    if (reservationCustomer != null) {
      intent.putExtra("groupMode", 0);
    }
    activity.startActivity(intent);
  }

  @Override
  public Boolean isMoving() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // All fields are read from the intent, and the date and customer extras are written to this
    // activity's own intent, before super.onCreate, so they are already in place when the
    // inherited setup runs.
    mReservation = (Reservation) getIntent().getSerializableExtra("reservation");
    mReservationCustomer = (ReservationCustomer) getIntent().getSerializableExtra("reservationCustomer");
    mSelectedSlot = (Slot) getIntent().getSerializableExtra(ARG_SLOT);
    mMode = getIntent().getIntExtra("groupMode", 0);
    // The reservation stores its date in year-month-day form; DateUtils turns it into a date value
    // for the inherited date extra.
    getIntent().putExtra("date", DateUtils.dateFromYMD(mReservation.date));
    // When a single customer is moved, that customer is preselected; otherwise the reservation's
    // own customer is used.
    if (mReservationCustomer != null) {
      getIntent().putExtra("customer", mReservationCustomer.customer);
    } else {
      getIntent().putExtra("customer", mReservation.customer);
    }
    // Prefills services, the availability exclusion and the timetable position from the
    // reservation being moved.
    fillExistingReservation(mReservation);
    previousDate = mReservation.date;
    super.onCreate(savedInstanceState);
    // The title replaces the inherited one, so it is set only after super.onCreate.
    getSupportActionBar().setTitle("Move Reservation");
  }

  @Override
  public void onStart() {
    super.onStart();
    // With a preselected slot the time choice is already made: the time override flag is set and
    // the pager jumps to the last tab, which loadTabs always makes Confirmation. onStart runs each
    // time the activity becomes visible, so the jump repeats then too.
    if (mSelectedSlot != null) {
      mOverrideTime = true;
      moveToTab(getSectionsPagerAdapter().getCount() - 1, true);
    }
  }

  /**
   * Copies the reservation's current services into the flow and records its timetable day and
   * start time so the schedule fragment can show them.
   */
  protected void fillExistingReservation(Reservation reservation) {
    // serviceType 0 keeps one service's details on the reservation itself. serviceType 1 keeps a
    // list in services, with one entry added per item. Any other value adds no service.
    if (reservation.serviceType.intValue() == 0) {
      addExistingService(reservation.service, reservation.employee, reservation.duration, reservation.processing, reservation.finishing, reservation.resources);
    } else if (reservation.serviceType.intValue() == 1) {
      for (ReservationService reservationService : mReservation.services) {
        addExistingService(reservationService.service, reservationService.employee, reservationService.duration, reservationService.processing, reservationService.finishing, reservationService.resources);
      }
    }
    // The reservation being moved goes on the availability request's exclusion list, so
    // availability lookups can leave it out.
    getAvailabilityRequest().excludeReservations.add(reservation);
    setSelectedTimetableDay(reservation.timetableDay);
    setSelectedTimetableStartTime(reservation.startTime);
  }

  @Override
  public void loadTabs() {
    addTab(new Tab("Services", new ReservationMoveMultiServicesFragment()));
    if (getMode() == 2) {
      addTab(new Tab("Schedule", new ReservationMoveTimetableScheduleFragment()));
    } else {
      addTab(new Tab("Availability", new ReservationMoveAvailabilityFragment()));
    }
    if (getMode() == 0 && mSelectedCustomer == null) {
      addTab(new Tab("Customer", new ReservationMoveCustomerFragment()));
    }
    addTab(new Tab("Confirmation", new ReservationMoveConfirmationFragment()));
  }

  /**
   * Adds nothing to the inherited services step; it exists so the move flow has its own fragment
   * type for this tab.
   */
  public static class ReservationMoveMultiServicesFragment extends ReservationNewMultiServicesFragment {

  }

  public static class ReservationMoveServicesFragment extends ReservationNewServicesFragment {

  }

  /**
   * Timetable variant of the schedule step, where only the start time changes and the timetable
   * day stays the one from the reservation.
   */
  public static class ReservationMoveTimetableScheduleFragment extends ReservationNewTimetableScheduleFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A retained instance keeps this fragment object across configuration changes, such as
      // rotation, instead of recreating it.
      setRetainInstance(true);
    }

    @Override
    public void loadForm() {
      // The form has one time field, prefilled by converting the parent's selected start time
      // (kept as a minute value) into a date.
      clearAll();
      addHeader("Time");
      addField(new Field("startTime", null, "", Field.TYPE_TIME, DateUtils.dateFromMinuteTime(getMultiStepParent().getSelectedTimetableStartTime())));
    }

    @Override
    protected void continueSelected() {
      // Converts the edited time back into a minute value and stores it with the unchanged
      // timetable day.
      Integer minuteTime = DateUtils.dateToMinuteTime(getField("startTime").getDateValue());
      getMultiStepParent().selectTimetableDayTime(getMultiStepParent().getSelectedTimetableDay(), minuteTime);
    }
  }

  public static class ReservationMoveAvailabilityFragment extends ReservationNewAvailabilityFragment {

  }

  public static class ReservationMoveCustomerFragment extends ReservationNewCustomerFragment {

  }

  /**
   * Confirmation step of the move flow; loadTable builds the editable summary and confirm reads
   * the same field identifiers back into a ConfirmationRequest.
   */
  public static class ReservationMoveConfirmationFragment extends ReservationNewConfirmationFragment {

    @Override
    public Boolean sendEmailDefault() {
      Info authInfo = DataManager.getInstance().getAuthInfo();
      return (authInfo != null) ? authInfo.location.sendInternalReservationMoveNotifications : true;
    }

    @Override
    public void loadTable() {
      // Returns without building anything when the fragment is not attached to a parent activity.
      if (getMultiStepParent() == null) return;
      removeAllItems();
      final ReservationCustomer reservationCustomer = this.getMultiStepParent().getReservationCustomer();
      if (reservationCustomer != null) {
        final Slot selectedSlot = getMultiStepParent().getSelectedSlot();
        addSectionHeaderItem("Info");
        addItem(new LongTextFieldTableItem("Notes", "notes", reservationCustomer.notes, null));
        // Request type choices 1 to 4, with display labels taken from
        // Reservation.requestTypeLabel.
        ArrayList<Item> requestTypeItems = new ArrayList<>();
        requestTypeItems.add(new Item(Reservation.requestTypeLabel(1), Integer.valueOf(1)));
        requestTypeItems.add(new Item(Reservation.requestTypeLabel(2), Integer.valueOf(2)));
        requestTypeItems.add(new Item(Reservation.requestTypeLabel(3), Integer.valueOf(3)));
        requestTypeItems.add(new Item(Reservation.requestTypeLabel(4), Integer.valueOf(4)));
        addSectionHeaderItem("");
        addItem(new MultiSelectFieldTableItem("Request Type", "requestType", reservationCustomer.customerRequestType, requestTypeItems, null));
        addItem(new CheckboxFieldTableItem("Send Email", "sendEmail", sendEmailDefault(), null));
        if (selectedSlot != null) {
          addSectionHeaderItem("Services");
          for (final Slot.SlotService slotService : selectedSlot.services) {
            // Subtitle shows the price and the time span. The end time is the slot plus duration,
            // processing and finishing, so a 10:00 slot with 30, 15 and 15 minutes shows 10:00 -
            // 11:00.
            addItem(new TableItem(TableItem.Style.Subtitle, slotService.service.title + " with " + slotService.employee.displayName, NumberUtils.formatCurrency(slotService.price) + ": " + DateUtils.formatTime(slotService.slot) + " - " + DateUtils.formatTime(DateUtils.addMinutes(slotService.slot, slotService.duration + slotService.processing + slotService.finishing)), new TableItemHandler() {
              @Override
              public void onSelected(TableItem tableItem) {
                // Tapping a service opens the edit dialog for that slot service. On save the whole
                // table is rebuilt so the edited values appear.
                final ReservationNewConfirmationEditServiceDialog dialog = new ReservationNewConfirmationEditServiceDialog();
                dialog.setResponseSlotService(slotService);
                dialog.show(getActivity().getSupportFragmentManager(), "ReservationNewConfirmationEditServiceDialog", new ReservationNewConfirmationEditServiceDialog.Callbacks() {
                  @Override
                  public void onSave() {
                    dialog.dismiss();
                    loadTable();
                  }
                });
              }
            }));
            // The price field is keyed by the service's position in the slot, for example
            // service[0]price for the first one, so confirm can match it back to that service.
            addItem(new NumberFieldTableItem("Price", "service[" + selectedSlot.services.indexOf(slotService) + "]price", slotService.price, null));
          }
        }
        // Each custom field adds its own rows to the table adapter; confirm reads them back with
        // loadFromTable.
        if (reservationCustomer.customFields != null && reservationCustomer.customFields.size() > 0) {
          addSectionHeaderItem("Custom Fields");
          for (CustomField customField : reservationCustomer.customFields) {
            customField.addToTable(getGroupedTableAdapter());
          }
        }
      } else {
        // Whole-reservation layout; its fields depend on whether the flow is in timetable mode.
        Reservation reservation = this.getMultiStepParent().getReservation();
        Log.d(TAG, "reservation.notes: " + reservation.notes);
        addSectionHeaderItem("Info");
        addItem(new LongTextFieldTableItem("Notes", "notes", reservation.notes, null));
        if (!isModeTimetable()) {
          final Slot selectedSlot = getMultiStepParent().getSelectedSlot();
          ArrayList<Item> requestTypeItems = new ArrayList<>();
          requestTypeItems.add(new Item(Reservation.requestTypeLabel(1), Integer.valueOf(1)));
          requestTypeItems.add(new Item(Reservation.requestTypeLabel(2), Integer.valueOf(2)));
          requestTypeItems.add(new Item(Reservation.requestTypeLabel(3), Integer.valueOf(3)));
          requestTypeItems.add(new Item(Reservation.requestTypeLabel(4), Integer.valueOf(4)));
          addSectionHeaderItem("");
          addItem(new MultiSelectFieldTableItem("Request Type", "requestType", reservation.customerRequestType, requestTypeItems, null));
          // Customer Max appears only outside service mode, and only when the slot has at least
          // one service. It starts from the first slot service's customerMax.
          if (!isModeService()) {
            if (selectedSlot != null) {
              if (selectedSlot.services.size() > 0) {
                addItem(new NumberFieldTableItem("Customer Max", "customerMax", selectedSlot.services.get(0).service.customerMax.doubleValue(), null));
              }
            }
          }
          addItem(new CheckboxFieldTableItem("Send Email", "sendEmail", sendEmailDefault(), null));
          if (selectedSlot != null) {
            addSectionHeaderItem("Services");
            for (final Slot.SlotService service : selectedSlot.services) {
              String subtitle = NumberUtils.formatCurrency(service.price) + ": " + DateUtils.formatTime(service.slot) + " - " + DateUtils.formatTime(DateUtils.addMinutes(service.slot, service.duration + service.processing + service.finishing));
              // Appends the assigned resources in parentheses, one entry per employee per service
              // resource, for example (Room: A, Room: B).
              if (service.resources != null) {
                ArrayList<String> resourceStrings = new ArrayList<String>();
                for (Slot.SlotService.SlotServiceResource resource : service.resources) {
                  for (Employee resourceEmployee : resource.resources) {
                    resourceStrings.add(resource.serviceResource.name + ": " + resourceEmployee.displayName);
                  }
                }
                if (resourceStrings.size() > 0) {
                  subtitle += " (" + StringUtils.componentsJoinedByString(resourceStrings, ", ") + ")";
                }
              }
              addItem(new TableItem(TableItem.Style.Subtitle, service.service.title + " with " + service.employee.displayName, subtitle, new TableItemHandler() {
                @Override
                public void onSelected(TableItem tableItem) {
                  final ReservationNewConfirmationEditServiceDialog dialog = new ReservationNewConfirmationEditServiceDialog();
                  dialog.setResponseSlotService(service);
                  dialog.show(getActivity().getSupportFragmentManager(), "ReservationNewConfirmationEditServiceDialog", new ReservationNewConfirmationEditServiceDialog.Callbacks() {
                    @Override
                    public void onSave() {
                      dialog.dismiss();
                      loadTable();
                    }
                  });
                }
              }));
              // Same index-based price key as in the single-customer layout, read back by confirm.
              addItem(new NumberFieldTableItem("Price", "service[" + selectedSlot.services.indexOf(service) + "]price", service.price, null));
            }
          }
        } else {
          // Timetable mode has no slot: the first service of the availability request supplies the
          // header and the starting Customer Max and price.
          final ArrayList<ServiceRequest> services = this.getMultiStepParent().getAvailabilityRequest().services;
          if (services != null && services.size() > 0) {
            ServiceRequest request = this.getMultiStepParent().getAvailabilityRequest().services.get(0);
            final Service service = request.service;
            final Employee employee = request.employee;
            addSectionHeaderItem(service.title + " with " + employee.displayName);
            addItem(new NumberFieldTableItem("Customer Max", "customerMax", service.customerMax.doubleValue(), null));
            addItem(new NumberFieldTableItem("Price", "price", service.price, null));
          }
        }
        if (reservation.customFields != null && reservation.customFields.size() > 0) {
          addSectionHeaderItem("Custom Fields");
          for (CustomField customField : reservation.customFields) {
            customField.addToTable(getGroupedTableAdapter());
          }
        }
      }
    }

    @Override
    public void confirm() {
      // Assembles the move request from the current selections and table fields, then hands it to
      // sendRequest.
      Slot slot = this.getMultiStepParent().getSelectedSlot();
      Customer customer = this.getMultiStepParent().getSelectedCustomer();
      ConfirmationRequest request = new ConfirmationRequest();
      request.customer = customer;
      // Total price starts at zero and each added service adds its price; two services at 40 and
      // 25 give 65.
      request.price = 0.00;
      request.overrideTime = getMultiStepParent().getOverrideTime();
      LongTextFieldTableItem notesField = getFieldItemForIdentifier("notes", LongTextFieldTableItem.class);
      if (notesField != null) {
        request.notes = notesField.getValue();
      }
      // Slot mode needs a selected slot, since its date and services fill the request.
      if (!isModeTimetable()) {
        request.date = DateUtils.dateToYMD(slot.date);
        CheckboxFieldTableItem sendEmailField = getFieldItemForIdentifier("sendEmail", CheckboxFieldTableItem.class);
        request.sendEmail = sendEmailField.getValue();
        // Class mode is sent as customerType 1, all other slot modes as 0.
        request.customerType = (isModeClass() ? 1 : 0);
        NumberFieldTableItem customerMaxField = getFieldItemForIdentifier("customerMax", NumberFieldTableItem.class);
        // Customer Max is sent only outside service mode and only if that field was shown.
        if (!isModeService() && customerMaxField != null) {
          request.customerMax = customerMaxField.getDoubleValue().intValue();
        }
        MultiSelectFieldTableItem requestTypeField = getFieldItemForIdentifier("requestType", MultiSelectFieldTableItem.class);
        if (requestTypeField != null) {
          request.customerRequestType = (Integer) requestTypeField.getValue();
        }
        // Each slot service becomes one service request. Its position is used to find the matching
        // service[i]price field.
        for (final Slot.SlotService service : slot.services) {
          Integer index = slot.services.indexOf(service);
          ConfirmationRequest.ServiceRequest serviceRequest = new ConfirmationRequest.ServiceRequest();
          serviceRequest.service = service.service;
          serviceRequest.employee = service.employee;
          serviceRequest.slot = service.slot;
          serviceRequest.duration = service.duration;
          serviceRequest.processing = service.processing;
          serviceRequest.finishing = service.finishing;
          serviceRequest.bufferTimePre = service.bufferTimePre;
          serviceRequest.bufferTimePost = service.bufferTimePost;
          serviceRequest.bufferTimeMode = service.bufferTimeMode;
          serviceRequest.price = service.price;
          serviceRequest.reservation = service.reservation;
          // Resources are flattened to one request entry per employee under each service resource;
          // null employees are skipped.
          if (service.resources != null) {
            ArrayList<ConfirmationRequest.ServiceRequest.ServiceRequestResource> serviceRequestResources = new ArrayList<ConfirmationRequest.ServiceRequest.ServiceRequestResource>();
            for (Slot.SlotService.SlotServiceResource resource : service.resources) {
              for (Employee resourceEmployee : resource.resources) {
                if (resourceEmployee == null) continue;
                ConfirmationRequest.ServiceRequest.ServiceRequestResource serviceRequestResource = new ConfirmationRequest.ServiceRequest.ServiceRequestResource();
                serviceRequestResource.resource = resourceEmployee;
                serviceRequestResource.serviceResource = resource.serviceResource;
                serviceRequestResources.add(serviceRequestResource);
              }
            }
            serviceRequest.resources = serviceRequestResources;
          }
          // An edited price from the table replaces the slot's price before it is added to the
          // total.
          NumberFieldTableItem priceField = getFieldItemForIdentifier("service[" + index + "]price", NumberFieldTableItem.class);
          if (priceField != null) {
            serviceRequest.price = priceField.getDoubleValue();
          }
          request.price += serviceRequest.price;
          request.services.add(serviceRequest);
        }
      } else {
        // Timetable mode sends scheduleType 1 and customerType 1 with the selected day. It builds
        // one service from the availability request, using the service's own buffer settings and
        // the chosen start time.
        request.date = DateUtils.dateToYMD(this.getMultiStepParent().getSelectedDate());
        request.scheduleType = 1;
        request.customerType = 1;
        request.timetableDay = this.getMultiStepParent().getSelectedTimetableDay();
        NumberFieldTableItem customerMaxField = getFieldItemForIdentifier("customerMax", NumberFieldTableItem.class);
        if (customerMaxField != null) {
          request.customerMax = customerMaxField.getDoubleValue().intValue();
        }
        ServiceRequest availabilityRequestService = getMultiStepParent().getAvailabilityRequest().services.get(0);
        Service service = availabilityRequestService.service;
        Employee employee = availabilityRequestService.employee;
        Integer duration = availabilityRequestService.duration;
        Integer processing = availabilityRequestService.processing;
        Integer finishing = availabilityRequestService.finishing;
        Integer startTime = getMultiStepParent().getSelectedTimetableStartTime();
        ConfirmationRequest.ServiceRequest serviceRequest = new ConfirmationRequest.ServiceRequest();
        serviceRequest.service = service;
        serviceRequest.employee = employee;
        serviceRequest.duration = duration;
        serviceRequest.processing = processing;
        serviceRequest.finishing = finishing;
        serviceRequest.bufferTimePre = service.bufferTimePre;
        serviceRequest.bufferTimePost = service.bufferTimePost;
        serviceRequest.bufferTimeMode = service.bufferTimeMode;
        serviceRequest.startTime = startTime;
        NumberFieldTableItem priceField = getFieldItemForIdentifier("price", NumberFieldTableItem.class);
        // The edited price replaces the default only when the field exists and holds a value.
        if (priceField != null && priceField.getDoubleValue() != null) {
          serviceRequest.price = priceField.getDoubleValue();
        }
        request.price += serviceRequest.price;
        request.services.add(serviceRequest);
      }

      // Custom field values are read from the table into the customer's or reservation's own field
      // objects, which are then attached to the request.
      ReservationCustomer reservationCustomer = this.getMultiStepParent().getReservationCustomer();
      if (reservationCustomer != null) {
        if (reservationCustomer.customFields != null) {
          for (CustomField field : reservationCustomer.customFields) {
            field.loadFromTable(getGroupedTableAdapter());
          }
          request.customFields = reservationCustomer.customFields;
        }
      } else {
        Reservation reservation = this.getMultiStepParent().getReservation();
        if (reservation.customFields != null) {
          for (CustomField field : reservation.customFields) {
            field.loadFromTable(getGroupedTableAdapter());
          }
          request.customFields = reservation.customFields;
        }
      }

      sendRequest(request);
    }

    @Override
    protected void sendRequest(final ConfirmationRequest request) {
      if (getMultiStepParent().getReservationCustomer() != null) {
        request.reservationCustomer = getMultiStepParent().getReservationCustomer();
      } else {
        request.reservation = getMultiStepParent().getReservation();
      }
      // The parent is cast to this activity to reach getPreviousDate for the reload notification.
      final ReservationMoveActivity moveMultiStepParent = (ReservationMoveActivity) getMultiStepParent();
      // Runs the move with a flag saying whether future occurrences change too, showing a progress
      // dialog until the server answers.
      ArgumentedRunnable move = new ArgumentedRunnable<Boolean>() {
        @Override
        public void run(final Boolean future) {
          final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Moving", true);
          request.future = future;
          Booking service = new Booking();
          service.move(request, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
            @Override
            public void onTaskCompleted(final ServiceGetResponse<Reservation> response) {
              dialog.dismiss();
              // On errors the alert is shown and the activity stays open; on success bookings for
              // the pre-move date are reloaded and the activity closes.
              if (response.hasErrors()) {
                response.getErrorAlertDialog(getActivity()).show();
              } else {
                NotificationCenter.getInstance().postNotification("ReloadBookingsForDateNotification", moveMultiStepParent.getPreviousDate());
                getActivity().finish();
              }
            }

            @Override
            public void onError(Exception exception) {
              // Transport or parsing failures also dismiss the progress dialog before
              // ServiceException reports them.
              dialog.dismiss();
              ServiceException.handle(TAG, getActivity(), exception);
            }
          });
        }
      };
      // Recurring reservations ask whether the move also applies to future occurrences
      if (getMultiStepParent().getReservation().isRecurring()) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("Future");
        adb.setMessage("Update future reservations?");
        adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int i) {
            // No moves only this occurrence.
            move.run(false);
          }
        });
        adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface di, int i) {
            move.run(true);
          }
        });
        adb.create().show();
      } else {
        // Non-recurring reservations are moved without asking, as if No had been chosen.
        move.run(false);
      }
    }
  }
}
