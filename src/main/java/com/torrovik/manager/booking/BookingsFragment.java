/*
 * Shows one day's bookings as a grid that scrolls both ways. A time column runs down the left, and
 * each section of the day response gets its own column, holding reservation, break and
 * availability blocks placed by minute. loadBookings fetches the day for currentDate, and
 * didLoadBookings copies the response's times, sizes and sections into BookingsAdapter.
 * BookingsLayoutManager turns each adapter position into a pixel rectangle, pinning the header row
 * and the time column while the body scrolls. A long-press drag snaps to a column and a
 * five-minute step, and on release hands the block to a move screen or dialog. Notifications, the
 * date buttons and the menu actions change currentDate or reload it.
 */
package com.torrovik.manager.booking;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.PanelView;
import com.torrovik.manager.PreferencesUtil;
import com.torrovik.manager.R;
import com.torrovik.manager.RecyclerItemClickListener;
import com.torrovik.manager.roster.RosterBreakMoveDialog;
import com.torrovik.manager.roster.RosterBreakNewTaskDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.EmployeeBreak;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationService;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Objects;

import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION_FINISHING;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION_SERVICE;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION_SERVICE_FINISHING;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_BREAK;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_AVAILABLE;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_UNAVAILABLE;

/**
 * Retained across configuration changes, so mResponse and currentDate outlive the view; onStart
 * then redraws from the kept response instead of fetching again, and observers added in onCreate
 * are registered once per instance rather than once per view.
 */
public class BookingsFragment extends Fragment {
    /**
     * The observer for this name compares the posted Integer with
     * DateUtils.dateToYMD(currentDate), so posters must send the day in that same integer form; a
     * post for any other day is ignored.
     */
    public final static String ReloadBookingsForDateNotification = "ReloadBookingsForDateNotification";

    private static final String TAG = "Torrovik::" + BookingsFragment.class.getSimpleName();

    /**
     * Last successful day response, null until the first load succeeds. onStart treats null as the
     * signal to fetch, and didLoadBookings returns at once while it is null; a failed or
     * unsuccessful load leaves the previous value in place.
     */
    Booking mResponse;

    ImageButton mNewReservationButton;
    TextView mStatsLabel;
    LinearLayout mPanelContainer;
    ProgressBar mSpinner;
    Button mPreviousButton;
    Button mNextButton;
    RecyclerView mBookings;
    TextView mDateLabel;
    TextView mEmptyLabel;
    /**
     * The adapter and the layout manager work as a pair: the layout manager keeps a reference to
     * this adapter and reads its sections, dayStartTime, slotSize and currentTimeLineSection each
     * time it places a view.
     */
    BookingsAdapter mBookingsAdapter;
    BookingsLayoutManager mBookingsLayoutManager;
    /**
     * The day shown. It starts as today in the system time zone; the next and previous buttons
     * step it one calendar day, the today action and the date picker replace it, and every date
     * filter in the notification handlers compares DateUtils.dateToYMD of this value.
     */
    Date currentDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRetainInstance(true);
        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected, and
        // the today and calendar actions would not appear.
        this.setHasOptionsMenu(true);

        currentDate = DateUtils.todayInSystemTimeZone();

        // Each observer is registered with this fragment as its target, which is the argument
        // onDestroy passes to removeObserver, so one call there detaches all of them.
        NotificationCenter.getInstance().addObserver("ReservationUpdatedNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                Log.d(TAG, "Reservation.ReservationUpdatedNotification: " + object);
                // Posters of this notification must send a Reservation: the cast throws for any
                // other type, and onReservationChanged reads its date.
                Reservation reservation = (Reservation)object;
                onReservationChanged(reservation);
            }
        });
        NotificationCenter.getInstance().addObserver("ReservationAddedNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                Log.d(TAG, "Reservation.ReservationAddedNotification: " + object);
                Reservation reservation = (Reservation)object;
                // A refused confirmation posts a null reservation
                if (reservation != null) onReservationAdded(reservation);
            }
        });
        NotificationCenter.getInstance().addObserver("ReservationDeletedNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                Log.d(TAG, "Reservation.ReservationDeletedNotification: " + object);
                Reservation reservation = (Reservation)object;
                onReservationDeleted(reservation);
            }
        });
        // Order updates, break moves, break deletions and logins reload the shown day without
        // looking at the posted object, so they refresh even when the change concerns another day.
        NotificationCenter.getInstance().addObserver("OrderUpdatedNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                loadBookings();
            }
        });
        NotificationCenter.getInstance().addObserver("BreakMovedNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                loadBookings();
            }
        });
        NotificationCenter.getInstance().addObserver("BreakDeletedNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                loadBookings();
            }
        });
        NotificationCenter.getInstance().addObserver("DidLoginNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                loadBookings();
            }
        });
        NotificationCenter.getInstance().addObserver(BookingsFragment.ReloadBookingsForDateNotification, new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                // Objects.equals lets a null posted value fall through without a reload instead of
                // throwing; only a post whose Integer equals the shown day's value triggers
                // loadBookings.
                Integer date = (Integer)object;
                Integer currentDateAsInt = DateUtils.dateToYMD(currentDate);
                if (Objects.equals(currentDateAsInt, date)) loadBookings();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removing the observers before super.onDestroy means no notification reaches this
        // fragment once it is being destroyed.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * Reloads only when the reservation's date equals the shown day's dateToYMD value;
     * Integer.equals compares values, so two separately boxed Integers for the same day still
     * match.
     */
    public void onReservationChanged(Reservation reservation) {
        Log.d(TAG, "onReservationChanged: " + reservation);
        if (DateUtils.dateToYMD(currentDate).equals(reservation.date)) {
            Log.d(TAG, "onReservationChanged: passed " + reservation);
            loadBookings();
        }
    }

    /**
     * Same date filter as onReservationChanged; the null case is already screened out by its
     * observer.
     */
    public void onReservationAdded(Reservation reservation) {
        if (DateUtils.dateToYMD(currentDate).equals(reservation.date)) {
            loadBookings();
        }
    }

    /**
     * Uses the same date filter; a deletion on another day leaves the grid untouched.
     */
    public void onReservationDeleted(Reservation reservation) {
        Log.d(TAG, "onReservationDeleted: " + reservation);
        if (DateUtils.dateToYMD(currentDate).equals(reservation.date)) {
            Log.d(TAG, "onReservationDeleted: passed " + reservation);
            loadBookings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_bookings, container, false);

        mBookings = view.findViewById(R.id.bookings);
        // A fresh adapter is built each time the view is created; with the instance retained,
        // onStart refills it from mResponse through didLoadBookings, so no refetch is needed after
        // rotation.
        mBookingsAdapter = new BookingsAdapter();
        mBookings.setAdapter(mBookingsAdapter);
        mStatsLabel = view.findViewById(R.id.stats_label);
        mPanelContainer = view.findViewById(R.id.panel_container);
        mSpinner = view.findViewById(R.id.spinner);
        // In pixels; onBindViewHolder also uses this value as the border stroke width of
        // reservation and break backgrounds.
        mBookingsAdapter.separatorWidth = GraphicsUtils.dpToPx(1);
        // The layout manager holds this adapter instance for all its position lookups, so
        // replacing the adapter means building a new layout manager too; didLoadBookings re-sets
        // this same instance.
        mBookingsLayoutManager = new BookingsLayoutManager(mBookingsAdapter);
        mBookings.setLayoutManager(mBookingsLayoutManager);

        // Drag and Drop
        final MoveInfo moveInfo = new MoveInfo();
        // moveInfo is shared by two callbacks: onChildDraw overwrites its block, startTime and
        // column on every drag frame, and onSelectedChanged reads them when the drag goes idle.
        // The values stay after a drag ends; before any drag the block is null and column is 0.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // Dragging starts from a long press anywhere on the item; no separate handle view
                // is used.
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Every holder the adapter creates is a BookingsViewHolder, but only reservation
                // and break holders get a block in onBindViewHolder. Time, header, separator,
                // dressing, available and unavailable cells therefore reach the zero-flags return
                // and cannot be dragged.
                if (viewHolder instanceof BookingsFragment.BookingsViewHolder) {
                    Log.d(TAG, "IS BookingsViewHolder.BlockViewHolder");
                    BookingsFragment.BookingsViewHolder vh = (BookingsFragment.BookingsViewHolder)viewHolder;
                    // allowModifications is read on each touch, so a change in the signed-in
                    // employee's rights applies to the next drag without rebuilding the view.
                    if (vh.block != null && allowModifications()) {
                        if (blockCanMoveColumn(vh.block) && blockCanMoveStartTime(vh.block)) {
                            // The first argument is the drag directions and the second, always 0
                            // here, is the swipe directions, so no block can be swiped away.
                            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                        } else if (blockCanMoveColumn(vh.block)) {
                            return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT , 0);
                        } else if (blockCanMoveStartTime(vh.block)) {
                            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                        }
                    }
                }
                Log.d(TAG, "not BookingsViewHolder.BlockViewHolder");
                return makeMovementFlags(0, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false tells ItemTouchHelper that no reordering took place; the drop
                // target is taken from moveInfo at release, not from the holder being hovered
                // over.
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // At drag start the layout manager is told to ignore the item view, so the
                // detach-and-scrap pass in fillVisible neither recycles nor repositions it while
                // it follows the finger; the half-transparent view shows the block's old place and
                // moveContainer shows the target time.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    if (viewHolder instanceof BookingsViewHolder) {
                        BookingsViewHolder vh = (BookingsViewHolder) viewHolder;
                        vh.isDragging = true;
                        mBookingsLayoutManager.ignoreView(vh.itemView);
                        vh.itemView.setAlpha(0.5f);
                        vh.moveContainer.setVisibility(View.VISIBLE);
                        mBookings.requestLayout();
                    }
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // The drop is applied from the last snapped values stored by onChildDraw;
                    // viewHolder is not read in this branch, and a null block or an out-of-range
                    // column makes moveBlockToTimeAndColumn do nothing.
                    moveBlockToTimeAndColumn(moveInfo.block, moveInfo.startTime, moveInfo.column);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof BookingsViewHolder) {
                    BookingsViewHolder vh = (BookingsViewHolder)viewHolder;
                    // Snap to x sections
                    float xDelta = dX % mBookingsLayoutManager.sectionWidth;
                    dX = dX - xDelta;
                    if (xDelta > mBookingsLayoutManager.sectionWidth / 2) {
                        dX += mBookingsLayoutManager.sectionWidth;
                    }

                    // Snap to 5 minute sections
                    float yDelta = dY % (mBookingsLayoutManager.minuteSize * 5);
                    // Truncates to whole five-minute steps with no rounding: with minuteSize 3 the
                    // step is 15px, so a dY of 40 leaves a remainder of 10 and becomes 30.
                    dY = dY - yDelta;

                    // The view's top and left are in viewport pixels, so the scroll offset
                    // reported through the layout manager is added to get content coordinates, the
                    // same space rectForPosition uses.
                    float dragY = viewHolder.itemView.getTop() + dY + (mBookings.computeVerticalScrollOffset());
                    float dragX = viewHolder.itemView.getLeft() + dX + (mBookings.computeHorizontalScrollOffset());
                    // Converts content y back to minutes, the same unit as dayStartTime. With
                    // headerHeight 100, minuteSize 3 and dayStartTime 540, a dragY of 460 gives
                    // 360 / 3 + 540 = 660.
                    int startTime = (int)((dragY - mBookingsLayoutManager.headerHeight) / mBookingsLayoutManager.minuteSize + mBookingsAdapter.dayStartTime);
                    // Rounds down to a multiple of five: the pixel snap above starts from the
                    // view's top, which need not lie on a five-minute line. A raw value of 664
                    // becomes 660.
                    startTime = startTime - (startTime % 5);
                    // With timesWidth 120 and sectionWidth 400, a dragX of 950 gives 830 / 400 =
                    // 2.075, so column 2. The int cast truncates toward zero, so a point up to one
                    // section left of the first column still yields 0, and anything further left
                    // gives a negative index.
                    int column = (int)((dragX - mBookingsLayoutManager.timesWidth) / mBookingsLayoutManager.sectionWidth);

                    moveInfo.block = vh.block;
                    moveInfo.startTime = startTime;
                    moveInfo.column = column;

                    // The label inside moveContainer shows the snapped start time while the drag
                    // is in progress.
                    Date startTimeDate = DateUtils.dateFromMinuteTime(startTime);
                    vh.moveLabel.setText(DateUtils.formatTime(startTimeDate));

                    // Force a redraw
                    vh.moveLabel.postInvalidate();
                    vh.moveContainer.postInvalidate();
                    vh.itemView.postInvalidate();
                    vh.moveContainer.measure(vh.itemView.getMeasuredWidth(), vh.itemView.getMeasuredHeight());
                    vh.moveLabel.measure(vh.itemView.getMeasuredWidth(), vh.itemView.getMeasuredHeight());
                }

                // The snapped dX and dY go to the default drawing, so the dragged view jumps
                // between columns and five-minute steps instead of following the finger smoothly.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Undoes what onSelectedChanged set at drag start: the layout manager takes the
                // view back, alpha and the move label are reset, and the requested layout puts the
                // cell back at its data position, since a move only appears after its prompt
                // completes and the day reloads.
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof BookingsViewHolder) {
                    BookingsViewHolder vh = (BookingsViewHolder) viewHolder;
                    vh.isDragging = false;
                    mBookingsLayoutManager.stopIgnoringView(vh.itemView);
                    vh.itemView.setAlpha(1);
                    vh.moveContainer.setVisibility(View.INVISIBLE);
                    mBookings.requestLayout();
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(mBookings);

        // Layout sizes in pixels: a 60dp time column, 200dp per section, a 50dp header row, 1dp
        // separators and 1.5dp per minute, which is 90dp per hour. didLoadBookings overwrites
        // minuteSize from the response, so this value only holds until the first load.
        mBookingsLayoutManager.timesWidth = GraphicsUtils.dpToPx(60);
        mBookingsLayoutManager.sectionWidth = GraphicsUtils.dpToPx(200);
        mBookingsLayoutManager.headerHeight = GraphicsUtils.dpToPx(50);
        mBookingsLayoutManager.separatorWidth = GraphicsUtils.dpToPx(1);
        mBookingsLayoutManager.minuteSize = GraphicsUtils.dpToPx(1.5f);
        // The adapter needs the same minuteSize to size the buffer strips inside reservation
        // blocks; didLoadBookings sets both together so the strips match the block rectangles.
        mBookingsAdapter.minuteSize = mBookingsLayoutManager.minuteSize;

        mPreviousButton = view.findViewById(R.id.previous);
        mNextButton = view.findViewById(R.id.next);
        mDateLabel = view.findViewById(R.id.date_label);
        mEmptyLabel = view.findViewById(R.id.empty_label);


        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextDate moves by one calendar day in the default time zone, and the reload
                // fetches the new day at once.
                currentDate = nextDate();
                loadBookings();
            }
        });

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDate = previousDate();
                loadBookings();
            }
        });

        mBookings.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // For positions that are not blocks, the section and block lookups walk the block
                // lists using the position's index within its own kind, so their results only
                // describe a block when the position is one; onSectionHeaderClick does not read
                // the index it receives.
                BookingsFragment.this.onItemClick(view, position,
                        mBookingsAdapter.getItemType(position),
                        mBookingsAdapter.getItemTypeIndex(position),
                        mBookingsAdapter.getSectionIndexAtPosition(position),
                        mBookingsAdapter.getSectionBlockIndexAtPosition(position));
            }
        }));

        mNewReservationButton = view.findViewById(R.id.action_add);
        mNewReservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu comes from R.menu.menu_bookings_new; each of the first three items
                // forwards a fixed integer to newReservationPressed, which passes it on unchanged
                // to ReservationNewActivity.
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.getMenuInflater().inflate(R.menu.menu_bookings_new, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int itemId = item.getItemId();
                        if (itemId == R.id.action_add_service) {
                            newReservationPressed(0);
                        } else if (itemId == R.id.action_add_class) {
                            newReservationPressed(1);
                        } else if (itemId == R.id.action_add_timetable) {
                            newReservationPressed(2);
                        } else if (itemId == R.id.action_add_break) {
                            newBreakPressed();
                        }
                        // Returns true for every item, including ids not matched above, so the
                        // popup always treats the click as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Visibility is set only when the view is created, so a change in rights shows after the
        // next view creation; newReservationPressed and newBreakPressed check allowModifications
        // again.
        mNewReservationButton.setVisibility(allowModifications() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Types 0–3 can move unless employeeFunction is 2; type 4 always can. For types 0–3 a null
     * employeeFunction counts as not 2. For type 4 the left side is
     * false, so it is never read. blockCanMoveColumn applies the same rule, so every draggable
     * block gets both axes.
     */
    protected boolean blockCanMoveStartTime(Booking.Section.OverviewBlock block) {
        Log.d(TAG, "blockCanMoveStartTime: " + block.type);
        // Objects.equals boxes the literal 2 as an Integer, so only an Integer field holding 2
        // matches; a null field, or any other boxed numeric type, counts as not 2.
        return ((block.type == TYPE_RESERVATION ||
                block.type == TYPE_RESERVATION_FINISHING ||
                block.type == TYPE_RESERVATION_SERVICE ||
                block.type == TYPE_RESERVATION_SERVICE_FINISHING) &&
                        !Objects.equals(block.employeeFunction, 2)) ||
                block.type == TYPE_BREAK;
    }

    /**
     * getMovementFlags tests blockCanMoveStartTime together with this method, so editing only one
     * of the two predicates changes which pair of directions a block may be dragged in.
     */
    protected boolean blockCanMoveColumn(Booking.Section.OverviewBlock block) {
        Log.d(TAG, "blockCanMoveColumn: " + block.type);
        return ((block.type == TYPE_RESERVATION ||
                block.type == TYPE_RESERVATION_FINISHING ||
                block.type == TYPE_RESERVATION_SERVICE ||
                block.type == TYPE_RESERVATION_SERVICE_FINISHING) &&
                        !Objects.equals(block.employeeFunction, 2)) ||
                block.type == TYPE_BREAK;
    }

    protected void moveBlockToTimeAndColumn(Booking.Section.OverviewBlock block, int startTime, int columnindex) {
        // The column comes straight from drag pixels, so it may fall outside the grid; such drops
        // are dropped silently. moveInfo's default column of 0 passes this check whenever at least
        // one section exists.
        if (columnindex < 0 || mBookingsAdapter.sections.size() <= columnindex) {
            return;
        }
        BookingsAdapter.Section column = mBookingsAdapter.sections.get(columnindex);
        // The target employee is the employee of the column under the drop point, and the target
        // day is always the shown day, because a drag within the grid never leaves the current
        // date.
        Employee employee = column.section.employee;
        Integer dateInteger = DateUtils.dateToYMD(currentDate);
        if (block != null) {
            if (block.type == TYPE_RESERVATION ||
                    block.type == TYPE_RESERVATION_FINISHING ||
                    block.type == TYPE_RESERVATION_SERVICE ||
                    block.type == TYPE_RESERVATION_SERVICE_FINISHING) {
                // A block that carries a reservation service is moved as that single service
                // within its reservation; only when it has no service does the whole reservation
                // move. Reservation-kind blocks that have neither do nothing.
                if (block.reservationService != null) {
                    moveReservationServicePrompt(block.reservationService, block.reservation, dateInteger, startTime, employee);
                } else if (block.reservation != null) {
                    moveReservationPrompt(block.reservation, dateInteger, startTime, employee);
                }
            } else if (block.type == TYPE_BREAK &&
                    block.employeeBreak != null) {
                // block.date is the date of the block's section, stored by didLoadBookings, and is
                // passed as the source day; dateInteger is the shown day and is passed as the
                // target. Available and unavailable blocks are not moved.
                moveBreakPrompt(block.employeeBreak, block.date, dateInteger, startTime, employee);
            }
        }
    }

    protected void moveReservationPrompt(Reservation reservation, Integer date, int startTime, Employee employee) {
        Log.d(TAG, "moveReservationPrompt(" + reservation + ", " + date + ", " + startTime + ", " + employee + ")");
        // A drop back onto the same date, start time and employee opens nothing; the comparison
        // uses Integer.equals and Employee.equals.
        if (!reservation.date.equals(date) ||
                !reservation.startTime.equals(startTime) ||
                !reservation.employee.equals(employee)) {

            // The fourth argument of ProgressDialog.show is the indeterminate flag; the dialog is
            // dismissed in both callbacks below.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading reservation", false);
            // The handler never reads results; the slot is built from the reservation object
            // passed in.
            reservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation> results) {
                    progressDialog.dismiss();
                    Booking.AvailabilityResponse.Slot slot = new Booking.AvailabilityResponse.Slot();
                    // slot.date is the day itself built in the system time zone, while slotDate
                    // combines the same day with the dropped minute time; the service's time is
                    // then read back from slotDate.
                    slot.date = DateUtils.dateFromYMD(date, DateUtils.getSystemTimeZone());
                    slot.start = startTime;
                    Date slotDate = DateUtils.dateFromYMDMinuteTime(date, startTime);

                    slot.services = new ArrayList<>();
                    Booking.AvailabilityResponse.Slot.SlotService slotService = new Booking.AvailabilityResponse.Slot.SlotService();
                    slotService.service = reservation.service;
                    slotService.employee = employee;
                    slotService.time = DateUtils.dateToMinuteTime(slotDate);
                    slotService.slot = slotDate;
                    slotService.duration = reservation.duration;
                    slotService.processing = reservation.processing;
                    slotService.finishing = reservation.finishing;
                    slotService.bufferTimePre = reservation.bufferTimePre;
                    slotService.bufferTimePost = reservation.bufferTimePost;
                    slotService.bufferTimeMode = reservation.bufferTimeMode;
                    slotService.price = reservation.price;
                    // Durations must not be null past this point
                    if (slotService.duration == null) slotService.duration = 0;
                    if (slotService.processing == null) slotService.processing = 0;
                    if (slotService.finishing == null) slotService.finishing = 0;

                    // Resources
                    if (reservation.resources != null) {
                        slotService.resources = new ArrayList<>();
                        // Group the resources by service resource
                        ArrayList<Service.ServiceResource> sortedServiceResources = new ArrayList<>();
                        // Resources are grouped by idServiceResource, keeping first-seen order:
                        // sortedServiceResources holds the first ServiceResource seen for each id,
                        // and resourcesTemp maps each id to its resource list. For entries (A,
                        // r1), (B, r2), (A, r3) the result is A with [r1, r3] and then B with
                        // [r2]; entries with a null resource are skipped.
                        HashMap resourcesTemp = new HashMap<>();
                        for (Reservation.ReservationResource resource : reservation.resources) {
                            if (resource == null || resource.resource == null) {
                                continue;
                            }
                            if (resourcesTemp.get(resource.serviceResource.idServiceResource) == null) {
                                sortedServiceResources.add(resource.serviceResource);
                                resourcesTemp.put(resource.serviceResource.idServiceResource, new ArrayList<>());
                            }
                            ArrayList temp = (ArrayList) resourcesTemp.get(resource.serviceResource.idServiceResource);
                            temp.add(resource.resource);
                        }
                        // One SlotServiceResource is built per group, in the order the groups
                        // first appeared, each holding the list gathered for its id.
                        for (Service.ServiceResource serviceResource : sortedServiceResources) {
                            Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource slotServiceResource = new Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource();
                            slotServiceResource.serviceResource = serviceResource;
                            slotServiceResource.resources = (ArrayList) resourcesTemp.get(serviceResource.idServiceResource);
                            slotService.resources.add(slotServiceResource);
                        }

                    }
                    slot.services.add(slotService);

                    // The single-service slot, now holding the dragged start, the target employee
                    // and the copied timings, prices and resources, goes to
                    // ReservationMoveActivity with null as the third argument.
                    ReservationMoveActivity.startNewInstance(getActivity(), reservation, null, slot);
                }

                @Override
                public void onError(Exception e) {
                    // On failure the progress dialog is closed and nothing else happens; the
                    // dragged cell has already gone back to its old place in clearView.
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Only the dragged service is changed: every service in the reservation gets its own
     * SlotService with its own employee and time, except the one equal to reservationService,
     * which takes the target employee and start. For example, services at 600 and 660 with the
     * second dropped at 690 for employee E give slots at 600 with the first service's employee and
     * at 690 with E.
     */
    protected void moveReservationServicePrompt(ReservationService reservationService, Reservation reservation, Integer date, int startTime, Employee employee) {
        // Moving a service is checked against the service's own start and employee but the
        // reservation's date; a drop on the unchanged start and employee of the same day does
        // nothing.
        if (!reservation.date.equals(date) ||
                !reservationService.startTime.equals(startTime) ||
                !reservationService.employee.equals(employee)) {

            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading reservation", false);
            reservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation> results) {
                    progressDialog.dismiss();
                    Booking.AvailabilityResponse.Slot slot = new Booking.AvailabilityResponse.Slot();
                    slot.date = DateUtils.dateFromYMD(date);
                    // slot.start is the dropped service's new start, even when other services in
                    // the reservation begin earlier.
                    slot.start = startTime;
                    slot.services = new ArrayList<>();
                    for (ReservationService service : reservation.services) {
                        Booking.AvailabilityResponse.Slot.SlotService slotService = new Booking.AvailabilityResponse.Slot.SlotService();
                        slotService.service = service.service;
                        slotService.employee = service.employee;
                        slotService.time = service.startTime;
                        slotService.slot = DateUtils.dateFromYMDMinuteTime(date, service.startTime);

                        // The match uses ReservationService.equals; if no element matches, every
                        // service keeps its own time and employee and only slot.start reflects the
                        // drop.
                        if (service.equals(reservationService)) {
                            slotService.employee = employee;
                            slotService.time = startTime;
                            slotService.slot = DateUtils.dateFromYMDMinuteTime(date, startTime);
                        }

                        slotService.duration = service.duration;
                        slotService.processing = service.processing;
                        slotService.finishing = service.finishing;
                        slotService.bufferTimePre = service.bufferTimePre;
                        slotService.bufferTimePost = service.bufferTimePost;
                        slotService.bufferTimeMode = service.bufferTimeMode;
                        slotService.price = service.price;
                        // The same null-to-zero rule as in moveReservationPrompt, applied to each
                        // service separately.
                        if (slotService.duration == null) slotService.duration = 0;
                        if (slotService.processing == null) slotService.processing = 0;
                        if (slotService.finishing == null) slotService.finishing = 0;

                        // Resources
                        if (service.resources != null) {
                            slotService.resources = new ArrayList<>();
                            // Group the resources by service resource
                            ArrayList<Service.ServiceResource> sortedServiceResources = new ArrayList<>();
                            HashMap resourcesTemp = new HashMap<>();
                            // Each service's resources are grouped by idServiceResource in
                            // first-seen order, just as in moveReservationPrompt.
                            for (Reservation.ReservationResource resource : service.resources) {
                                if (resource == null || resource.resource == null) {
                                    continue;
                                }
                                if (resourcesTemp.get(resource.serviceResource.idServiceResource) == null) {
                                    sortedServiceResources.add(resource.serviceResource);
                                    resourcesTemp.put(resource.serviceResource.idServiceResource, new ArrayList<>());
                                }
                                ArrayList temp = (ArrayList) resourcesTemp.get(resource.serviceResource.idServiceResource);
                                temp.add(resource.resource);
                            }
                            for (Service.ServiceResource serviceResource : sortedServiceResources) {
                                Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource slotServiceResource = new Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource();
                                slotServiceResource.serviceResource = serviceResource;
                                slotServiceResource.resources = (ArrayList) resourcesTemp.get(serviceResource.idServiceResource);
                                slotService.resources.add(slotServiceResource);
                            }

                        }
                        slot.services.add(slotService);
                    }

                    ReservationMoveActivity.startNewInstance(getActivity(), reservation, null, slot);
                }
                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                }
            });
            // Logged after the request has been started, so this line usually appears before
            // either callback runs.
            Log.d(TAG, "moveReservationServicePrompt(" + reservationService + ", " + date + ", " + startTime + ", " + employee + ")");
        }
    }

    /**
     * date is the break's original day and targetDate the day it is dropped on; both go into the
     * dialog together with the dropped start time and target employee. The dialog's onAdd callback
     * is empty, so this fragment reloads only when a BreakMovedNotification or
     * BreakDeletedNotification arrives.
     */
    protected void moveBreakPrompt(final EmployeeBreak employeeBreak, final Integer date, final Integer targetDate, final int startTime, final Employee targetEmployee) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading employees", false);
        // The employee list is fetched first because the dialog offers the employees as choices;
        // the progress dialog covers the wait and is dismissed in both callbacks.
        DataManager.getInstance().getEmployees(new DataManager.DataHandler<ArrayList<Employee>>() {
            @Override
            public void onSuccess(ArrayList<Employee> employees) {
                progressDialog.dismiss();
                // display a RosterBreakMoveDialog
                RosterBreakMoveDialog movebreakDialog = new RosterBreakMoveDialog();
                movebreakDialog.setEmployeeBreak(employeeBreak);
                movebreakDialog.setFromDate(date);
                movebreakDialog.setToDate(targetDate);
                movebreakDialog.setStartTime(startTime);
                movebreakDialog.setEmployee(targetEmployee);
                movebreakDialog.setEmployees(employees);
                // Shown through the child fragment manager, so the dialog belongs to this fragment
                // rather than to the activity.
                movebreakDialog.show(getChildFragmentManager(), "RosterBreakMoveDialog", new RosterBreakMoveDialog.Callbacks() {
                    @Override
                    public void onAdd(EmployeeBreak employeeBreak) {
                        // Not used
                    }
                });
                Log.d(TAG, "moveBreakPrompt(" + employeeBreak + ", " + targetDate + ", " + startTime + ", " + targetEmployee + ")");
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
            }
        });



    }

    /**
     * A public no-argument constructor is required for the framework to create the fragment again.
     */
    public BookingsFragment() {
    }

    /**
     * Missing auth info, or auth info without an employee, is treated as permission to modify;
     * otherwise the employee's allowModifySchedule flag decides. Dragging, the add button, the
     * new-reservation and new-break actions and break taps all check this.
     */
    public boolean allowModifications() {
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        if (authInfo == null || authInfo.employee == null) return true;
        return authInfo.employee.allowModifySchedule;
    }

    public void todayButtonPressed() {
        // Today here comes from DateUtils.todayInUTCTimeZone, and the reload fetches that day at
        // once.
        currentDate = DateUtils.todayInUTCTimeZone();
        Log.d(TAG, "currentDateL " + currentDate);
        loadBookings();
    }

    public void calendarButtonPressed() {
        // The calendar works in UTC, so the picker opens on currentDate's UTC year, month and day.
        // Calendar.MONTH and DatePicker's monthOfYear both start at zero, so they are passed
        // through unchanged. cal.set changes only those three fields and keeps currentDate's time
        // of day.
        final Calendar cal = new GregorianCalendar(DateUtils.getUTCTimeZone());
        cal.setTime(currentDate);
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                cal.set(year, monthOfYear, dayOfMonth);
                currentDate = cal.getTime();
                loadBookings();
            }
        },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    public void newReservationPressed(int type) {
        if (!allowModifications()) return;
        // The type from the popup and the shown day are passed on; the remaining four arguments
        // are left null.
        ReservationNewActivity.startNewInstance(getActivity(), type, currentDate, null, null, null, null);
    }

    public void newBreakPressed() {
        if (!allowModifications()) return;
        // Like moveBreakPrompt, the employee list is loaded before the dialog opens. Here the
        // dialog's onAdd does reload the day, so a new break appears without waiting for a
        // notification.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading employees", false);
        DataManager.getInstance().getEmployees(new DataManager.DataHandler<ArrayList<Employee>>() {
            @Override
            public void onSuccess(ArrayList<Employee> employees) {
                progressDialog.dismiss();
                // display a RosterBreakNewTaskDialog
                RosterBreakNewTaskDialog rosterBreakNewTaskDialog = new RosterBreakNewTaskDialog();
                rosterBreakNewTaskDialog.setDate(currentDate);
                rosterBreakNewTaskDialog.setEmployees(employees);
                rosterBreakNewTaskDialog.show(getChildFragmentManager(), "RosterBreakNewTaskDialog", new RosterBreakMoveDialog.Callbacks() {
                    @Override
                    public void onAdd(EmployeeBreak employeeBreak) {
                        loadBookings();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
            }
        });
    }

    public void availabilityBlockPressed(BookingsAdapter.Section column) {
        if (!allowModifications()) return;
        // column.object holds the section's employee, set in didLoadBookings, so the cast holds; a
        // null employee is passed on as null. The new reservation opens with type 0 and that
        // employee preset.
        ReservationNewActivity.startNewInstance(getActivity(), 0, currentDate, (Employee)column.object, null, null, null);
    }

    public Date nextDate() {
        // Uses the default time zone; adding one to Calendar.DATE keeps the wall-clock time, so
        // across a daylight-saving change the step is not exactly 24 hours.
        Calendar cal = new GregorianCalendar();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    public Date previousDate() {
        Calendar cal = new GregorianCalendar();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    public void onItemClick(View view, int position, int itemType, int itemTypeIndex, int sectionIndex, int sectionBlockIndex) {
        // itemType here comes from getItemType, not getItemViewType, so every kind of block
        // arrives as TYPE_SECTION_BLOCK and onSectionBlockClick decides by block.type. Taps on
        // time cells, separators, the dressing cell and the current-time line do nothing.
        if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_HEADER) {
            onSectionHeaderClick(view, sectionIndex, mBookingsAdapter.getSectionAtPosition(position));
        } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_BLOCK) {
            onSectionBlockClick(view, sectionIndex, sectionBlockIndex, mBookingsAdapter.getSectionForBlockAtPosition(position), mBookingsAdapter.getSectionBlockAtPosition(position));
        }
    }

    public void onSectionHeaderClick(View view, int index, BookingsAdapter.Section column) {
        // Start BookingsWeekActivity for section
        Intent intent = new Intent(getActivity(), BookingsWeekActivity.class);
        // The header's employee and the shown day go to the weekly screen as extras; currentDate
        // is sent as a Serializable Date.
        intent.putExtra("employee", (Employee)column.object);
        intent.putExtra("current_date", currentDate);
        startActivity(intent);
    }

    /**
     * Types 0–3 open the reservation, and 5 starts a new reservation in this column. 4 opens the
     * break dialog, when modifications are allowed, with from and to both set to the shown day and
     * the break's own time. Other types do nothing.
     */
    public void onSectionBlockClick(View view, int index, int blockIndex, BookingsAdapter.Section column, final Booking.Section.OverviewBlock block) {
        if (block.type == TYPE_RESERVATION ||
                block.type == TYPE_RESERVATION_FINISHING ||
                block.type == TYPE_RESERVATION_SERVICE ||
                block.type == TYPE_RESERVATION_SERVICE_FINISHING) {
            Intent intent = new Intent(getActivity(), ReservationViewActivity.class);
            // Service blocks pass their whole reservation too, so a tap always opens the full
            // reservation rather than the single service.
            intent.putExtra("reservation", block.reservation);
            startActivity(intent);
        } else if (block.type == TYPE_AVAILABLE) {
            availabilityBlockPressed(column);
        } else if (block.type == TYPE_BREAK && allowModifications()) {
            // The column's employee, not an employee read from the break, is preset in the dialog,
            // so the dialog opens on the break's current column.
            final Employee employee = column.section.employee;
            final Integer date = DateUtils.dateToYMD(currentDate);
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading employees", false);
            DataManager.getInstance().getEmployees(new DataManager.DataHandler<ArrayList<Employee>>() {
                @Override
                public void onSuccess(ArrayList<Employee> employees) {
                    progressDialog.dismiss();
                    // display a RosterBreakMoveDialog
                    RosterBreakMoveDialog movebreakDialog = new RosterBreakMoveDialog();
                    movebreakDialog.setEmployeeBreak(block.employeeBreak);
                    movebreakDialog.setFromDate(date);
                    movebreakDialog.setToDate(date);
                    movebreakDialog.setStartTime(block.employeeBreak.time);
                    movebreakDialog.setEmployee(employee);
                    movebreakDialog.setEmployees(employees);
                    movebreakDialog.show(getChildFragmentManager(), "RosterBreakMoveDialog", new RosterBreakMoveDialog.Callbacks() {
                        @Override
                        public void onAdd(EmployeeBreak employeeBreak) {
                            // Not used
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                }
            });

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start there is no response yet, so the day is fetched. After the view is
        // created again for a retained instance, the kept response is drawn straight into the new
        // adapter with no network call.
        if (mResponse == null) {
            loadBookings();
        } else {
            didLoadBookings();
        }
    }

    public void setLoading(boolean loading) {
        // Async callbacks can arrive after the view is gone, so this returns early without a view.
        // Starting a load clears the date and stats labels; both branches hide the empty label, so
        // callers that want the empty state must call setEmpty after this, as loadBookings's
        // failure paths do.
        if (getView() == null) return;
        if (mStatsLabel != null && loading) mStatsLabel.setText("");
        if (mDateLabel != null && loading) mDateLabel.setText("");
        mEmptyLabel.setVisibility(View.GONE);
        if (loading) {
            mSpinner.setVisibility(View.VISIBLE);
            mBookings.setVisibility(View.INVISIBLE);
        } else {
            mSpinner.setVisibility(View.INVISIBLE);
            mBookings.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_bookings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_today) {
            todayButtonPressed();
        } else if (id == R.id.action_calendar) {
            calendarButtonPressed();
        }
        // Both handled actions still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    public void setEmpty(boolean empty) {
        // The empty label and the grid are shown one at a time; the grid is GONE rather than
        // INVISIBLE while empty.
        if (empty) {
            mEmptyLabel.setVisibility(View.VISIBLE);
            mBookings.setVisibility(View.GONE);
        } else {
            mEmptyLabel.setVisibility(View.GONE);
            mBookings.setVisibility(View.VISIBLE);
        }
    }

    public void loadPanels() {
        // Cleared first so reloading the day does not add a second copy of each panel; without
        // auth info or panels the container stays empty.
        mPanelContainer.removeAllViews();
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        if (authInfo == null || authInfo.panels == null) return;
        for (Auth.Info.Panel panel : authInfo.panels) {
            PanelView panelView = new PanelView(mPanelContainer.getContext(), panel);
            mPanelContainer.addView(panelView);
        }
    }

    public void loadBookings() {
        // Each call starts a new request for the day currentDate holds at that moment; every
        // successful reply replaces mResponse, in whatever order the replies arrive.
        setLoading(true);
        Booking booking = new Booking();
        booking.day(currentDate, new ServiceTaskResponseHandler<ServiceGetResponse<Booking>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Booking> results) {
                // A reply that is not successful, or has no item, shows the empty state but keeps
                // the previous mResponse, so onStart will still redraw that older day.
                if (results.success && results.item != null) {
                    mResponse = results.item;
                    didLoadBookings();
                } else {
                    setLoading(false);
                    setEmpty(true);
                }
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                setEmpty(true);
                // Errors additionally go to ServiceException.handle with this fragment's activity.
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    public void didLoadBookings() {
        // Auth info is read here to decide whether the stats line may be shown.
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();

        if (mResponse == null) return;
        mDateLabel.setText(mResponse.dateLabel);

        boolean showSection = PreferencesUtil.getBoolean("booking.show-daily-totals", true);
        // Totals need both the preference, which defaults to on, and reporting rights; with no
        // auth info or no employee they are shown. When hidden, the label keeps the empty text set
        // by setLoading(true).
        if (showSection &&
                (authInfo == null || authInfo.employee == null || authInfo.employee.allowReporting)) {
            mStatsLabel.setText("Total: " + mResponse.reservationCount.toString() + " - Revenue: " + mResponse.reservationRevenueTotalLabel);
        }
        // dayStartTime and dayFinishTime are minute times; together with slotSize they set the
        // number of time cells and where blocks are placed.
        mBookingsAdapter.dayStartTime = mResponse.startTime;
        mBookingsAdapter.dayFinishTime = mResponse.finishTime;
        mBookingsAdapter.slotSize = mResponse.scheduleDisplaySize;
        mBookingsAdapter.showCurrentTimeLine = PreferencesUtil.getBoolean("booking.show-current-time-line", true);
        // -1 spreads the current-time line across all columns each time a day is loaded.
        mBookingsAdapter.currentTimeLineSection = -1;
        // The line shows only when the response's date matches today's dateToYMD value, taken from
        // the device clock.
        if (!mResponse.date.equals(DateUtils.dateToYMD(new Date()))) {
            // Not today
            mBookingsAdapter.showCurrentTimeLine = false;
        }
        // The response gives minuteSize in dp; it is converted once, and both the layout manager
        // and the adapter get the same pixel value.
        mBookingsLayoutManager.minuteSize = GraphicsUtils.dpToPx(mResponse.minuteSize.floatValue());
        mBookingsAdapter.minuteSize = mBookingsLayoutManager.minuteSize;
        // The sections are rebuilt from the response: each keeps its label, a fixed subtitle, the
        // employee as object, the block list (the same list object as in the response) and the
        // source section.
        mBookingsAdapter.sections.clear();
        for (Booking.Section section : mResponse.sections) {
            BookingsAdapter.Section mSection = new BookingsAdapter.Section(
                    section.label,
                    "Tap for weekly view",
                    section.employee,
                    section.blocks,
                    section);
            mBookingsAdapter.sections.add(mSection);
            // Blocks are stamped with their section's date here, and moveBreakPrompt later uses
            // that date as the break's original day.
            if (section.blocks != null) {
                // Each block carries the date of its section
                for (Booking.Section.OverviewBlock block : section.blocks) {
                    block.date = section.date;
                }
            }
        }
        // Setting the adapter again, removing laid-out views and clearing the recycled pool make
        // each cell come from onCreateViewHolder afresh instead of reusing holders bound to the
        // previous day.
        mBookings.setAdapter(mBookingsAdapter);
        mBookings.getLayoutManager().removeAllViews();
        mBookings.getRecycledViewPool().clear();


        setEmpty(mBookingsAdapter.sections.size() != 0 ? false : true);

        // Panels are rebuilt on every load, so they follow the auth info current at that moment.
        loadPanels();

        mBookingsAdapter.notifyDataSetChanged();

        setLoading(false);
    }

    /**
     * Base holder for every cell. The move lookups return null for the plain View cells made in
     * onCreateViewHolder; those cells never start a drag because their block stays null.
     */
    public static class BookingsViewHolder extends RecyclerView.ViewHolder {
        public boolean isDragging = false;
        public LinearLayout moveContainer;
        public TextView moveLabel;
        /**
         * Set in onBindViewHolder for reservation and break cells only, and read by the drag
         * callbacks and by moveInfo.
         */
        public Booking.Section.OverviewBlock block;

        public BookingsViewHolder(View itemView) {
            super(itemView);
            moveContainer = (LinearLayout) itemView.findViewById(R.id.move_container);
            moveLabel = (TextView) itemView.findViewById(R.id.move_label);
        }

        /**
         * Holds the single label of a time cell from bookings_time_cell.
         */
        public static class TimeViewHolder extends BookingsViewHolder {
            public TextView timeView;

            public TimeViewHolder(View itemView) {
                super(itemView);
                timeView = (TextView)itemView.findViewById(R.id.time);
            }
        }

        /**
         * The header cell's title, subtitle and optional hours label, filled from an adapter
         * Section.
         */
        public static class HeaderViewHolder extends BookingsViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView labelView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView)itemView.findViewById(R.id.title);
                subtitleView = (TextView)itemView.findViewById(R.id.subtitle);
                labelView = (TextView)itemView.findViewById(R.id.label);
            }
        }

        /**
         * A break cell shows the time range and the break's own label.
         */
        public static class BreakViewHolder extends BookingsViewHolder {
            public TextView timesView;
            public TextView labelView;

            public BreakViewHolder(View itemView) {
                super(itemView);
                timesView = (TextView)itemView.findViewById(R.id.times);
                labelView = (TextView)itemView.findViewById(R.id.label);
            }
        }

        /**
         * An available cell shows only its time range.
         */
        public static class AvailableViewHolder extends BookingsViewHolder {
            public TextView timesView;

            public AvailableViewHolder(View itemView) {
                super(itemView);
                timesView = (TextView)itemView.findViewById(R.id.times);
            }
        }

        /**
         * Views of bookings_block_cell, used for all four kinds of reservation block; the buffer
         * strips are resized on each bind to show the pre and post buffers.
         */
        public static class BlockViewHolder extends BookingsViewHolder {
            public TextView labelView;
            public TextView timesView;
            public TextView priceView;
            public TextView notesView;
            public FrameLayout mainContainer;
            public TextView paidLabel;
            public TextView statusLabel;
            public TextView checkedInLabel;
            public TextView noShowLabel;
            public TextView customerConfirmedLabel;
            public ImageView onlineIcon;
            public ImageView rebookedIcon;
            public ImageView recurringIcon;
            public TextView resourceLabel;
            public FrameLayout bufferPreView;
            public FrameLayout bufferPostView;

            public BlockViewHolder(View itemView) {
                super(itemView);
                labelView = (TextView)itemView.findViewById(R.id.label);
                timesView = (TextView)itemView.findViewById(R.id.times);
                priceView = (TextView)itemView.findViewById(R.id.price);
                notesView = (TextView)itemView.findViewById(R.id.notes);
                mainContainer = (FrameLayout)itemView.findViewById(R.id.main_container);
                paidLabel = (TextView)itemView.findViewById(R.id.label_paid);
                statusLabel = (TextView)itemView.findViewById(R.id.label_status);
                checkedInLabel = (TextView)itemView.findViewById(R.id.label_checked_in);
                noShowLabel = (TextView)itemView.findViewById(R.id.label_no_show);
                customerConfirmedLabel = (TextView)itemView.findViewById(R.id.label_customer_confirmed);
                resourceLabel = (TextView)itemView.findViewById(R.id.label_resource);
                onlineIcon = (ImageView)itemView.findViewById(R.id.icon_online);
                rebookedIcon = (ImageView)itemView.findViewById(R.id.icon_rebooked);
                recurringIcon = (ImageView)itemView.findViewById(R.id.icon_recurring);
                bufferPreView = (FrameLayout)itemView.findViewById(R.id.buffer_pre);
                bufferPostView = (FrameLayout)itemView.findViewById(R.id.buffer_post);
            }
        }
    }

    /**
     * The items form one flat list grouped by kind: one dressing cell, the time cells, one
     * separator per section, one header per section, an optional current-time line, and then every
     * block of every section in section order. Counts and position lookups are worked out again
     * from sections and the day fields on each call, so changes to those need
     * notifyDataSetChanged.
     */
    public static class BookingsAdapter extends RecyclerView.Adapter<BookingsFragment.BookingsViewHolder> {
        /**
         * Multi-purpose adapter that handles under the hood of RecyclerView,
         * most of the multi-view type functionality is implemented here
         */
        public float minuteSize;
        /**
         * Minute times for the day's first and last slot; slotSize is the minutes covered by one
         * time cell.
         */
        public int dayStartTime;
        public int dayFinishTime;
        public int slotSize;
        /**
         * TYPE_ values are what getItemType returns for a position. Block positions are split into
         * view types 5 to 8, values that differ from every TYPE_ value, so RecyclerView never
         * shares holders between block cells and the other kinds.
         */
        public static final int TYPE_DRESSING = 0;
        public static final int VIEW_TYPE_DRESSING = TYPE_DRESSING;
        public static final int TYPE_TIME = 1;
        public static final int VIEW_TYPE_TIME = TYPE_TIME;
        public static final int TYPE_SECTION_HEADER = 2;
        public static final int VIEW_TYPE_SECTION_HEADER = TYPE_SECTION_HEADER;
        public static final int TYPE_SECTION_SEPARATOR = 3;
        public static final int VIEW_TYPE_SECTION_SEPARATOR = TYPE_SECTION_SEPARATOR;
        public static final int TYPE_SECTION_BLOCK = 4;
        public static final int TYPE_CURRENT_TIME = 9;
        public static final int VIEW_TYPE_CURRENT_TIME = TYPE_CURRENT_TIME;
        public static final int VIEW_TYPE_SECTION_BLOCK_RESERVATION = 5;
        public static final int VIEW_TYPE_SECTION_BLOCK_BREAK = 6;
        public static final int VIEW_TYPE_SECTION_BLOCK_AVAILABLE = 7;
        public static final int VIEW_TYPE_SECTION_BLOCK_UNAVAILABLE = 8;

        public ArrayList<BookingsFragment.BookingsAdapter.Section> sections;
        public boolean showCurrentTimeLine;
        public int currentTimeLineSection; // -1 shows all columns, this index otherwise
        /**
         * In pixels, used as the border width of reservation and break backgrounds.
         */
        public float separatorWidth;

        public BookingsAdapter() {
            super();
            sections = new ArrayList<BookingsFragment.BookingsAdapter.Section>();
        }

        /**
         * Adapter-side wrapper of a response section. Header binding, header clicks and
         * availability taps read object as an Employee, and blocks is walked by every block
         * lookup.
         */
        public static class Section {
            public String title;
            public String subtitle;
            public Object object;
            public ArrayList<Booking.Section.OverviewBlock> blocks;
            public Booking.Section section;

            public Section(String title, String subtitle, Object object, ArrayList<Booking.Section.OverviewBlock> blocks, Booking.Section section) {
                super();
                this.title = title;
                this.subtitle = subtitle;
                this.object = object;
                this.blocks = blocks;
                this.section = section;
            }
        }

        @Override
        public BookingsFragment.BookingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // Dressing, current-time, separator and unavailable cells are bare Views coloured in
            // code; their sizes come only from the rectangles the layout manager measures them to.
            if (type == VIEW_TYPE_DRESSING) {
                View view = new View(viewGroup.getContext());
                view.setBackgroundColor(Color.WHITE);
                return new BookingsFragment.BookingsViewHolder(view);
            } else if (type == VIEW_TYPE_CURRENT_TIME) {
                View view = new View(viewGroup.getContext());
                view.setBackgroundColor(Color.parseColor("#ff0000"));
                return new BookingsFragment.BookingsViewHolder(view);
            } else if (type == VIEW_TYPE_TIME) {
                View view = inflater.inflate(R.layout.bookings_time_cell, viewGroup, false);
                return new BookingsFragment.BookingsViewHolder.TimeViewHolder(view);
            } else if (type == VIEW_TYPE_SECTION_HEADER) {
                View view = inflater.inflate(R.layout.bookings_header_cell, viewGroup, false);
                return new BookingsFragment.BookingsViewHolder.HeaderViewHolder(view);
            } else if (type == VIEW_TYPE_SECTION_SEPARATOR) {
                View view = new View(viewGroup.getContext());
                view.setBackgroundColor(Color.LTGRAY);
                return new BookingsFragment.BookingsViewHolder(view);
            } else if (type == VIEW_TYPE_SECTION_BLOCK_RESERVATION) {
                View view = inflater.inflate(R.layout.bookings_block_cell, viewGroup, false);
                return new BookingsFragment.BookingsViewHolder.BlockViewHolder(view);
            } else if (type == VIEW_TYPE_SECTION_BLOCK_BREAK) {
                View view = inflater.inflate(R.layout.bookings_break_cell, viewGroup, false);
                // The break background set here is replaced on every bind by a bordered grey
                // drawable.
                view.setBackgroundColor(0xffdddddd);
                return new BookingsFragment.BookingsViewHolder.BreakViewHolder(view);
            } else if (type == VIEW_TYPE_SECTION_BLOCK_AVAILABLE) {
                View view = inflater.inflate(R.layout.bookings_available_cell, viewGroup, false);
                view.setBackgroundColor(Color.WHITE);
                return new BookingsFragment.BookingsViewHolder.AvailableViewHolder(view);
            } else if (type == VIEW_TYPE_SECTION_BLOCK_UNAVAILABLE) {
                View view = new View(viewGroup.getContext());
                return new BookingsFragment.BookingsViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(BookingsFragment.BookingsViewHolder viewHolder, int position) {
            // Binding goes by view type, so the block's kind picks the branch; typeIndex is only
            // read for time cells.
            int type = getItemViewType(position);
            int typeIndex = getItemTypeIndex(position);

            if (type ==  VIEW_TYPE_TIME) {
                BookingsFragment.BookingsViewHolder.TimeViewHolder timeViewHolder = (BookingsFragment.BookingsViewHolder.TimeViewHolder)viewHolder;
                // The label is the start of the slot: with dayStartTime 540 and slotSize 30, index
                // 3 shows the time for minute 630.
                timeViewHolder.timeView.setText(DateUtils.formatTime(
                        DateUtils.dateFromMinuteTime(dayStartTime + (typeIndex * slotSize))
                ));
            } else if (type == VIEW_TYPE_SECTION_HEADER) {
                BookingsFragment.BookingsViewHolder.HeaderViewHolder headerViewHolder = (BookingsFragment.BookingsViewHolder.HeaderViewHolder)viewHolder;
                Section section = getSectionAtPosition(position);
                // The background is only set when object is an Employee: resource employees get
                // the selected colour and others white.
                if (section.object != null && Employee.class.isAssignableFrom(section.object.getClass())) {
                    // Select the appropriate header depending on if it's a resource
                    if (((Employee)section.object).type == Employee.TYPE_RESOURCE) {
                        headerViewHolder.itemView.setBackgroundColor(GraphicsUtils.getColor(R.color.multi_service_selector_selected));
                    } else {
                        headerViewHolder.itemView.setBackgroundColor(GraphicsUtils.getColor(R.color.white));
                    }
                }
                headerViewHolder.titleView.setText(section.title);
                headerViewHolder.subtitleView.setText(section.subtitle);
                String label = "";
                // Every link in the chain is checked for null; an empty result hides the label
                // through the visibility check below.
                if (section.section != null && section.section.hour != null && section.section.hour.label != null) label = section.section.hour.label;
                headerViewHolder.labelView.setText(label);
                headerViewHolder.labelView.setVisibility(headerViewHolder.labelView.getText().length() != 0 ? View.VISIBLE : View.GONE);
                // A measure spec of 0 is UNSPECIFIED with size 0, so each text view measures at
                // its natural size.
                headerViewHolder.titleView.measure(0 ,0);
                headerViewHolder.subtitleView.measure(0, 0);
                headerViewHolder.labelView.measure(0, 0);
            } else if (type == VIEW_TYPE_SECTION_BLOCK_RESERVATION) {
                BookingsFragment.BookingsViewHolder.BlockViewHolder blockViewHolder = (BookingsFragment.BookingsViewHolder.BlockViewHolder)viewHolder;
                Booking.Section.OverviewBlock block = getSectionBlockAtPosition(position);
                blockViewHolder.block = block;
                // When the service is null, both colours stay 0, which is a fully transparent fill
                // and border.
                int bgColor = 0;
                int borderColor = 0;
                String label = "";
                if (block.type == TYPE_RESERVATION ||
                        block.type == TYPE_RESERVATION_FINISHING) {
                    if (block.reservation.service != null) {
                        // Colours are stored without the leading '#', which is added here;
                        // Color.parseColor throws IllegalArgumentException on a malformed value.
                        bgColor = Color.parseColor("#" + block.reservation.service.hexColour);
                        borderColor = Color.parseColor("#" + block.reservation.service.borderHexColour);
                    }
                    label = block.label;
                } else if (block.type == TYPE_RESERVATION_SERVICE ||
                        block.type == TYPE_RESERVATION_SERVICE_FINISHING) {
                    if (block.reservationService.service != null) {
                        bgColor = Color.parseColor("#" + block.reservationService.service.hexColour);
                        borderColor = Color.parseColor("#" + block.reservationService.service.borderHexColour);
                    }
                    label = block.label;
                }

                // Blocks whose employeeFunction is 2 are dimmed and show their service resource
                // name when it is not empty; these are the same blocks blockCanMoveStartTime and
                // blockCanMoveColumn refuse to drag.
                if (block.employeeFunction != null && block.employeeFunction == 2) {
                    blockViewHolder.itemView.setAlpha(0.6f);
                    blockViewHolder.resourceLabel.setVisibility(View.GONE);
                    if (block.serviceResource != null) {
                        if (block.serviceResource.name.length() > 0) {
                            blockViewHolder.resourceLabel.setText(block.serviceResource.name);
                            blockViewHolder.resourceLabel.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    blockViewHolder.itemView.setAlpha(1.0f);
                    blockViewHolder.resourceLabel.setVisibility(View.GONE);
                }

                // A new drawable is built on every bind so each cell's fill and border follow its
                // own service colours.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(bgColor);
                drawable.setStroke((int)separatorWidth, borderColor);
                blockViewHolder.mainContainer.setBackground(drawable);

                blockViewHolder.labelView.setText(label);
                blockViewHolder.timesView.setText(block.timesLabel);
                // block.reservation is read for every reservation-kind block, service blocks
                // included, so the response must fill it for all of them.
                if (block.reservation.notes != null && block.reservation.notes.length() > 0) {
                    blockViewHolder.notesView.setText(block.reservation.notes);
                    blockViewHolder.notesView.setVisibility(View.VISIBLE);
                } else {
                    blockViewHolder.notesView.setVisibility(View.GONE);
                }

                blockViewHolder.paidLabel.setVisibility(block.reservation.isPaid ? View.VISIBLE : View.GONE);
                blockViewHolder.checkedInLabel.setVisibility(block.reservation.checkedIn ? View.VISIBLE : View.GONE);
                blockViewHolder.noShowLabel.setVisibility(block.reservation.noShow ? View.VISIBLE : View.GONE);
                blockViewHolder.customerConfirmedLabel.setVisibility(block.reservation.customerConfirmed ? View.VISIBLE : View.GONE);

                // Strip heights are buffer minutes times minuteSize: a preBuffer of 10 at 3px per
                // minute gives 30px, matching the extra height rectForPosition adds above the
                // block.
                LinearLayout.LayoutParams preBufferLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(block.preBuffer * minuteSize));
                LinearLayout.LayoutParams postBufferLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(block.postBuffer * minuteSize));
                blockViewHolder.bufferPreView.setLayoutParams(preBufferLayoutParams);
                blockViewHolder.bufferPostView.setLayoutParams(postBufferLayoutParams);

                // Unconfirmed, or the status type of a confirmed reservation
                if (block.reservation.status == 0) {
                    blockViewHolder.statusLabel.setVisibility(View.VISIBLE);
                    Context context = blockViewHolder.statusLabel.getContext();
                    blockViewHolder.statusLabel.setText("Unconfirmed");
                    blockViewHolder.statusLabel.setBackgroundColor(context.getResources().getColor(R.color.reservation_status_unconfirmed));
                } else if (block.reservation.status == 1) {
                    if (block.reservation.statusType != null) {
                        blockViewHolder.statusLabel.setVisibility(View.VISIBLE);
                        blockViewHolder.statusLabel.setText(block.reservation.statusType.shortName);
                        // The status type's colour follows the same no-'#' rule as service
                        // colours.
                        blockViewHolder.statusLabel.setBackgroundColor(Color.parseColor("#" + block.reservation.statusType.hexColour));
                    } else {
                        blockViewHolder.statusLabel.setVisibility(View.GONE);
                    }
                }

                // A reservation counts as recurring when its recurrenceGuid is not null and not
                // empty.
                boolean recurring = block.reservation.recurrenceGuid != null && block.reservation.recurrenceGuid.length() > 0;
                blockViewHolder.onlineIcon.setVisibility(block.reservation.wasBookedOnline ? View.VISIBLE : View.GONE);
                blockViewHolder.recurringIcon.setVisibility(recurring ? View.VISIBLE : View.GONE);

                // Dim the labels and icons on short blocks
                float labelAlpha = 1.0f;
                // The two limits differ: a 30-minute block is dimmed but keeps its icons, while a
                // 20-minute block is dimmed and loses them.
                if (block.duration <= 30) labelAlpha = 0.5f;
                blockViewHolder.paidLabel.setAlpha(labelAlpha);
                blockViewHolder.checkedInLabel.setAlpha(labelAlpha);
                blockViewHolder.noShowLabel.setAlpha(labelAlpha);
                blockViewHolder.statusLabel.setAlpha(labelAlpha);
                blockViewHolder.customerConfirmedLabel.setAlpha(labelAlpha);
                blockViewHolder.onlineIcon.setAlpha(labelAlpha);
                blockViewHolder.rebookedIcon.setAlpha(labelAlpha);
                blockViewHolder.recurringIcon.setAlpha(labelAlpha);
                if (block.duration < 30) {
                    blockViewHolder.onlineIcon.setVisibility(View.GONE);
                    blockViewHolder.rebookedIcon.setVisibility(View.GONE);
                    blockViewHolder.recurringIcon.setVisibility(View.GONE);
                }




            } else if (type == VIEW_TYPE_SECTION_BLOCK_BREAK) {
                BookingsFragment.BookingsViewHolder.BreakViewHolder breakViewHolder = (BookingsFragment.BookingsViewHolder.BreakViewHolder)viewHolder;
                Booking.Section.OverviewBlock block = getSectionBlockAtPosition(position);
                breakViewHolder.block = block;

                // Start and finish are minute times turned into Dates only so DateUtils.formatTime
                // can render them.
                Date localStartDate = DateUtils.dateFromMinuteTime(block.startTime);
                Date localFinishDate = DateUtils.dateFromMinuteTime(block.finishTime);
                breakViewHolder.timesView.setText(DateUtils.formatTime(localStartDate) + " - " + DateUtils.formatTime(localFinishDate));
                breakViewHolder.labelView.setText(block.employeeBreak.label);
                breakViewHolder.labelView.setVisibility(block.employeeBreak.label != null && block.employeeBreak.label.length() > 0 ? View.VISIBLE : View.GONE);
                // A fixed grey fill and border, with a separatorWidth stroke like reservation
                // blocks.
                int bgColor = Color.parseColor("#eeeeee");
                int borderColor = Color.parseColor("#cccccc");
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(bgColor);
                drawable.setStroke((int)separatorWidth, borderColor);
                breakViewHolder.itemView.setBackground(drawable);

            } else if (type == VIEW_TYPE_SECTION_BLOCK_AVAILABLE) {
                BookingsFragment.BookingsViewHolder.AvailableViewHolder availableViewHolder = (BookingsFragment.BookingsViewHolder.AvailableViewHolder)viewHolder;
                Booking.Section.OverviewBlock block = getSectionBlockAtPosition(position);

                // Available cells show only their time range; tapping them goes through
                // onSectionBlockClick.
                Date localStartDate = DateUtils.dateFromMinuteTime(block.startTime);
                Date localFinishDate = DateUtils.dateFromMinuteTime(block.finishTime);
                availableViewHolder.timesView.setText(DateUtils.formatTime(localStartDate) + " - " + DateUtils.formatTime(localFinishDate));
            }
        }

        @Override
        public int getItemCount() {
            // For example, with the current-time line on, 8 time cells and two sections holding 3
            // and 4 blocks, the count is 1 + 8 + 7 + 2 + 2 + 1 = 21.
            return getDressingCount() + getTimesCount()
                    + getSectionBlocksCount() + getSectionSeparatorsCount()
                    + getSectionHeadersCount() + getCurrentTimeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Only block positions are split further by block kind; a block of any other kind
            // falls through and returns TYPE_SECTION_BLOCK.
            int type = getItemType(position);
            if (type == TYPE_SECTION_BLOCK) {
                Booking.Section.OverviewBlock block = getSectionBlockAtPosition(position);
                if (block.type == TYPE_RESERVATION ||
                        block.type == TYPE_RESERVATION_FINISHING ||
                        block.type == TYPE_RESERVATION_SERVICE ||
                        block.type == TYPE_RESERVATION_SERVICE_FINISHING) {
                    return VIEW_TYPE_SECTION_BLOCK_RESERVATION;
                } else if (block.type == TYPE_BREAK) {
                    return VIEW_TYPE_SECTION_BLOCK_BREAK;
                } else if (block.type == TYPE_AVAILABLE) {
                    return VIEW_TYPE_SECTION_BLOCK_AVAILABLE;
                } else if (block.type == TYPE_UNAVAILABLE) {
                    return VIEW_TYPE_SECTION_BLOCK_UNAVAILABLE;
                }
            }
            return type;
        }

        public int getItemType(int position) {
            // Order matters below
            if (position + 0 < getDressingCount()) {
                return TYPE_DRESSING;
            } else if ((position - (0 + getDressingCount())) < getTimesCount()) {
                return TYPE_TIME;
            } else if ((position - (0 + getDressingCount() + getTimesCount())) < getSectionSeparatorsCount()) {
                return TYPE_SECTION_SEPARATOR;
            } else if ((position - (0 + getDressingCount() + getTimesCount() + getSectionSeparatorsCount())) < getSectionHeadersCount()) {
                return TYPE_SECTION_HEADER;
            } else if ((position - (0 + getDressingCount() + getTimesCount() + getSectionSeparatorsCount() + getSectionHeadersCount())) < getCurrentTimeCount()) {
                return TYPE_CURRENT_TIME;
            } else if ((position - (0 + getDressingCount() + getTimesCount() + getSectionSeparatorsCount() + getSectionHeadersCount() + getCurrentTimeCount())) < getSectionBlocksCount()) {
                return TYPE_SECTION_BLOCK;
            }
            return -1;
        }

        public int getItemTypeIndex(int position) {
            // Index within each type
            int type = getItemType(position);
            int moffset = 0; // sum
            int mindex = 0; // actual index
            switch (type) {
                case TYPE_DRESSING:
                    moffset = 0;
                    mindex = position + moffset;
                    return mindex;
                case TYPE_TIME:
                    moffset = getDressingCount();
                    mindex = position - moffset;
                    return mindex;
                case TYPE_SECTION_SEPARATOR:
                    moffset = getDressingCount() + getTimesCount();
                    mindex = position - moffset;
                    return mindex;
                case TYPE_SECTION_HEADER:
                    moffset = getDressingCount() + getTimesCount() + getSectionSeparatorsCount();
                    mindex = position - moffset;
                    return mindex;
                case TYPE_CURRENT_TIME:
                    moffset = getDressingCount() + getTimesCount() + getSectionSeparatorsCount() + getSectionHeadersCount();
                    mindex = position - moffset;
                    return mindex;
                case TYPE_SECTION_BLOCK:
                    moffset = getDressingCount() + getTimesCount() + getSectionSeparatorsCount() + getSectionHeadersCount() + getCurrentTimeCount();
                    mindex = position - moffset;
                    return mindex;
            }
            return -1;
        }

        public int getTimesCount() {
            // No time cells when both day times are zero or when slotSize is zero, which also
            // avoids dividing by zero. Otherwise the count is rounded up: 540 to 1080 with slot 30
            // gives 18, and with slot 25 gives 21.6, so 22.
            if ((dayFinishTime == 0 && dayStartTime == 0) || slotSize == 0) return 0;
            return (int)Math.ceil((float)(dayFinishTime - dayStartTime) / (float)slotSize);
        }

        public int getSectionHeadersCount() {
            return sections.size();
        }

        public int getSectionSeparatorsCount() {
            return sections.size();
        }

        public int getCurrentTimeCount() {
            return showCurrentTimeLine ? 1 : 0;
        }

        public Section getSectionAtPosition(int position) {
            // Correct only for header and separator positions, whose index within their kind
            // equals the section index.
            Section section = sections.get(getItemTypeIndex(position));
            return section;
        }

        /**
         * Walks every section's blocks in order until the running count reaches the position's
         * block index; sections whose blocks are null add nothing. With sections of 3 and 4
         * blocks, block index 4 is the second section's block 1. Each call is linear in the total
         * block count, and layout calls it for every block position.
         */
        public Booking.Section.OverviewBlock getSectionBlockAtPosition(int position) {
            int sectionBlockPosition = getItemTypeIndex(position);
            int i = 0;
            for (Section s : sections) {
                if (s.blocks != null) {
                    for (Booking.Section.OverviewBlock block : s.blocks) {
                        if (i == sectionBlockPosition) {
                            return block;
                        }
                        ++i;
                    }
                }
            }
            return null;
        }

        /**
         * Only meaningful for block positions; a -1 from getSectionIndexAtPosition makes
         * sections.get throw.
         */
        public Section getSectionForBlockAtPosition(int position) {
            int sectionIndex = getSectionIndexAtPosition(position);
            Section section = sections.get(sectionIndex);
            return section;
        }

        /**
         * With sections of 3 and 4 blocks, block index 4 gives section 1; -1 means the index is
         * past the last block.
         */
        public int getSectionIndexAtPosition(int position) {
            int sectionBlockPosition = getItemTypeIndex(position);
            int i = 0;
            for (Section s : sections) {
                if (s.blocks != null) {
                    for (Booking.Section.OverviewBlock block : s.blocks) {
                        if (i == sectionBlockPosition) {
                            // Section does not override equals, so indexOf finds this exact
                            // object.
                            return sections.indexOf(s);
                        }
                        ++i;
                    }
                }
            }
            return -1;
        }

        /**
         * Returns the block's index within its own section: with sections of 3 and 4 blocks, block
         * index 4 gives 1, because b restarts at 0 for each section.
         */
        public int getSectionBlockIndexAtPosition(int position) {
            int sectionBlockPosition = getItemTypeIndex(position);
            int i = 0;
            for (Section s : sections) {
                if (s.blocks != null) {
                    int b = 0;
                    for (Booking.Section.OverviewBlock block : s.blocks) {
                        if (i == sectionBlockPosition) {
                            return b;
                        }
                        ++i;
                        ++b;
                    }
                }
            }
            return -1;
        }

        /**
         * Sections with null blocks count as empty.
         */
        public int getSectionBlocksCount() {
            int mSectionBlocksCount = 0;
            for (Section s : sections) {
                if (s.blocks != null) {
                    mSectionBlocksCount += s.blocks.size();
                }
            }
            return mSectionBlocksCount;
        }

        public int getDressingCount() {
            // Always exactly one dressing cell, the top-left corner above the time column.
            return 1;
        }
    }

    /**
     * Gives each position a fixed rectangle in content pixels, shifts it by the scroll offset with
     * per-kind pinning, and attaches only the positions that meet the viewport. Scrolling is
     * clamped to the content size worked out on each layout pass.
     */
    public static class BookingsLayoutManager extends RecyclerView.LayoutManager {
        private int mContentSizeWidth;
        private int mContentSizeHeight;

        /**
         * The scroll position in content pixels; neither onItemsChanged nor onLayoutChildren
         * resets it, so it persists across day reloads.
         */
        private Point mContentOffset;
        private BookingsAdapter mBookingsAdapter;
        public float minuteSize;
        public float sectionWidth;
        public float timesWidth;
        public float headerHeight;
        public float separatorWidth;

        public BookingsLayoutManager(BookingsAdapter adapter) {
            super();
            mContentOffset = new Point(0,0);
            mBookingsAdapter = adapter;
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Calculate size of the content
        private void calculateContentSize() {
            // Walks every position on each layout pass and keeps the furthest right and bottom
            // edges; separators reach down to the view's height, so with any section present the
            // content is at least as tall as the view.
            int maxW = 0;
            int maxH = 0;
            for (int position = 0; position < getItemCount(); position++) {
                Rect rect = rectForPosition(position);
                if (rect.right > maxW) {
                    maxW = rect.right;
                }
                if (rect.bottom > maxH) {
                    maxH = rect.bottom;
                }
            }
            setContentSize(maxW, maxH);
        }

        public void setContentSize(int w, int h) {
            mContentSizeWidth = w;
            mContentSizeHeight = h;
        }

        public void setContentOffset(Point offset) {
            mContentOffset = offset;
        }

        @Override
        public void onItemsChanged(RecyclerView recyclerView) {
            // Cleanup when the data source changes
            removeAllViews();
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Scraps everything first so fillVisible can lay out again from a clean set; views
            // ignored during a drag stay where they are.
            detachAndScrapAttachedViewsExceptDragging(recycler);
            // getItemCount is 0 when no adapter is attached; with this adapter the dressing cell
            // keeps it at one or more.
            if (getItemCount() == 0) {
                // There are no items in the dataset
                return;
            }
            // The content size is worked out again on every layout, so the scroll limits follow
            // the newly loaded day.
            calculateContentSize();
            fillVisible(recycler);
        }

        private void fillVisible(RecyclerView.Recycler recycler) {
            // Every scroll step scraps all attached views and re-adds the visible ones, which
            // getViewForPosition usually returns from scrap without binding again.
            detachAndScrapAttachedViewsExceptDragging(recycler);
            for (int position = 0; position < getItemCount(); position++) {
                Rect rect = offsetRectForPosition(position);
                // The viewport is in view coordinates because offsetRectForPosition has already
                // subtracted the scroll offset.
                Rect visibleRect = new Rect(0, 0, getWidth(), getHeight());
                if (visibleRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                    View v = recycler.getViewForPosition(position);
                    // Inserting at index 0 reverses the draw order: later positions draw first, so
                    // blocks sit at the bottom, the current-time line above them, and the header
                    // row, time column and dressing cell on top, letting scrolled blocks pass
                    // beneath the pinned edges.
                    addView(v, 0);
                    // Exact specs make each cell fill its rectangle regardless of its layout
                    // params.
                    v.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY));

                    // layoutDecorated allows for item decoration insets; none are added here, so
                    // the view gets exactly its rectangle.
                    layoutDecorated(v, rect.left, rect.top, rect.right, rect.bottom);
                }
            }
        }

        private void detachAndScrapAttachedViewsExceptDragging(RecyclerView.Recycler recycler) {
            // Views marked with ignoreView, such as a block being dragged, are skipped by
            // RecyclerView's detach-and-scrap, which is how a dragged view survives the layout
            // passes that happen while it is dragged.
            detachAndScrapAttachedViews(recycler);
        }

        private Rect rectForPosition(int position) {
            int itemType = mBookingsAdapter.getItemType(position);
            int itemTypeIndex = mBookingsAdapter.getItemTypeIndex(position);
            if (itemType == BookingsFragment.BookingsAdapter.TYPE_DRESSING) {
                if (itemTypeIndex == 0) {
                    return new Rect(
                            0,
                            0,
                            (int)timesWidth,
                            (int)headerHeight
                    );
                }
            } else if (itemType == BookingsFragment.BookingsAdapter.VIEW_TYPE_CURRENT_TIME) {
                // The current time is shifted by the location's timeZoneOffset, in seconds, before
                // being turned into a minute time, so the line follows the location's clock rather
                // than the device's zone.
                Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
                Date today = new Date();
                if (authInfo != null && authInfo.location != null) {
                    today = DateUtils.addSeconds(today, authInfo.location.timeZoneOffset);
                }
                int currentMinuteTime = DateUtils.dateToMinuteTime(today);
                // With headerHeight 100, minuteSize 3, dayStartTime 540 and a current minute time
                // of 600, top is 100 + 3 * 60 = 280; the line is half a minute tall, 1px here
                // after truncation.
                int top = (int) (headerHeight + (minuteSize * (currentMinuteTime - mBookingsAdapter.dayStartTime)));
                int cellHeight = (int)(minuteSize * 0.5);
                int left;
                int width;
                if (mBookingsAdapter.currentTimeLineSection == -1) {
                    left = (int)timesWidth;
                    width = (int)(sectionWidth * mBookingsAdapter.sections.size());
                } else {
                    left = (int) (timesWidth + (sectionWidth * mBookingsAdapter.currentTimeLineSection));
                    width = (int)(sectionWidth);
                }
                return new Rect(
                        left,
                        top,
                        left + width,
                        top + cellHeight
                );
            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_TIME) {
                // cellHeight is truncated before it is multiplied: with minuteSize 3 and slotSize
                // 30 it is 90px, so index 2 starts at 100 + 180 = 280, but at 22.5px per slot each
                // cell is 22px.
                int cellHeight = (int)(minuteSize * mBookingsAdapter.slotSize);
                int top = (int) (headerHeight + (itemTypeIndex * cellHeight));
                int left = 0;
                int right = left + (int)timesWidth;
                return new Rect(
                        left,
                        top,
                        right,
                        top + cellHeight
                );
            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_HEADER) {
                // Section i's header starts at timesWidth + i * sectionWidth, e.g. 120 + 400 = 520
                // for section 1.
                int left = (int) (timesWidth + (sectionWidth * itemTypeIndex));
                int right = left + (int)sectionWidth;
                int top = 0;
                int bottom = top + ((int) headerHeight);
                return new Rect(
                        left,
                        top,
                        right,
                        bottom
                );
            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_SEPARATOR) {
                // A separator sits on the left edge of each section and spans the view's height
                // rather than the content height, because it is pinned vertically.
                int left = (int) (timesWidth + (sectionWidth * itemTypeIndex));
                int right = left + (int)separatorWidth;
                int top = 0;
                int bottom = getHeight();
                return new Rect(
                        left,
                        top,
                        right,
                        bottom
                );
            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_BLOCK) {
                int section = mBookingsAdapter.getSectionIndexAtPosition(position);
                Booking.Section.OverviewBlock block = mBookingsAdapter.getSectionBlockAtPosition(position);
                // The rectangle starts preBuffer minutes before the block's start and spans the
                // pre buffer, the block and the post buffer. With start 600, finish 660, pre 10,
                // post 5, dayStartTime 540, minuteSize 3 and headerHeight 100, top is 100 + 3 * 50
                // = 250, and the height is 3 * (665 - 590) = 225.
                int top = (int)(headerHeight + (minuteSize * (block.startTime - block.preBuffer - mBookingsAdapter.dayStartTime)));
                int left = (int)(timesWidth + (sectionWidth * section));
                int bottom = (int)(minuteSize * (block.finishTime + block.postBuffer - (block.startTime - block.preBuffer)));
                // Overlapping blocks split the section evenly: with columnCount 2 the width is
                // 200, and columnIndex 1 in section 1 moves left from 520 to 720, giving the
                // rectangle 720, 250, 920, 475.
                int columnWidth = (int)(sectionWidth / block.columnCount);

                // Overlapping blocks share the section width
                if (block.columnIndex > 0) {
                    left += block.columnIndex * columnWidth;
                }

                return new Rect(
                        left,
                        top,
                        left + columnWidth,
                        top + bottom
                );
            }

            // Unknown positions get an empty rectangle, which never meets the viewport, so they
            // are never attached.
            return new Rect(0, 0, 0, 0);
        }

        private Rect offsetRectForPosition(int position) {
            // Pinning/Sticky logic, returns offset for the position
            Rect rect = rectForPosition(position);
            int itemType = mBookingsAdapter.getItemType(position);
            if (itemType == BookingsFragment.BookingsAdapter.TYPE_DRESSING) {
                // Unmovable on x/y axis
                return new Rect(
                        rect.left,
                        rect.top,
                        rect.right,
                        rect.bottom
                );
            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_TIME) {
                // Constant on x axis, scrolls on y axis
                return new Rect(
                        0,
                        rect.top - mContentOffset.y,
                        rect.right,
                        rect.bottom - mContentOffset.y
                );

            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_HEADER) {
                // Constant on y axis, scrolls on x axis
                return new Rect(
                        rect.left - mContentOffset.x,
                        0,
                        rect.right - mContentOffset.x,
                        rect.bottom
                );
            } else if (itemType == BookingsFragment.BookingsAdapter.TYPE_SECTION_SEPARATOR) {
                // Constant on y axis, scrolls on x axis
                return new Rect(
                        rect.left - mContentOffset.x,
                        0,
                        rect.right - mContentOffset.x,
                        rect.bottom
                );
            } else {
                // Blocks and the current-time line scroll on both axes, so they can pass beneath
                // the pinned time column and header row.
                return new Rect(
                        rect.left - mContentOffset.x,
                        rect.top - mContentOffset.y,
                        rect.right - mContentOffset.x,
                        rect.bottom - mContentOffset.y
                );
            }
        }

        /**
         * In content coordinates, unlike the viewport rectangle built in fillVisible.
         */
        private Rect visibleRect() {
            return new Rect(
                    mContentOffset.x,
                    mContentOffset.y,
                    mContentOffset.x + getWidth(),
                    mContentOffset.y + getHeight()
            );
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            Rect visibleRect = visibleRect();

            // Both sides include mContentOffset.x, so this comes down to content narrower than the
            // view, in which case nothing scrolls.
            if (mContentOffset.x + mContentSizeWidth < visibleRect.right) {
                return 0;
            }

            // Clamps dx so the offset stays between 0 and contentWidth minus the view width. With
            // a view 1000 wide, content 1720 and offset 600, a dx of 200 would reach 1800, so it
            // is cut to 1720 - 1600 = 120.
            if (visibleRect.left + dx < 0) {
                dx = 0 - visibleRect.left;
            }
            int x = visibleRect.right + dx;
            if (x > mContentSizeWidth) {
                dx = mContentSizeWidth - visibleRect.right;
            }

            if (dx != 0) {
                // Attached views are shifted first, then fillVisible lays out again for the new
                // offset; the consumed dx is returned so RecyclerView stops flings and shows edge
                // effects at the bounds.
                offsetChildrenHorizontal(-dx);
                mContentOffset.x += dx;
                fillVisible(recycler);
            }
            return dx;
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
            Rect visibleRect = visibleRect();

            // The same clamping as scrollHorizontallyBy, on the vertical axis.
            if (mContentOffset.y + mContentSizeHeight < visibleRect.bottom) {
                return 0;
            }

            if (visibleRect.top + dy < 0) {
                dy = 0 - visibleRect.top;
            }
            int y = visibleRect.bottom + dy;
            if (y > mContentSizeHeight) {
                dy = mContentSizeHeight - visibleRect.bottom;
            }

            // Returning the clamped dy tells RecyclerView how much of the scroll was consumed.
            if (dy != 0) {
                offsetChildrenVertical(-dy);
                mContentOffset.y += dy;
                fillVisible(recycler);
            }
            return dy;
        }

        @Override
        public int computeHorizontalScrollExtent(RecyclerView.State state) {
            // For scrollbars, the thumb extent is one fifth of the scrollable remainder and the
            // range is the remainder itself.
            int remaining = mContentSizeWidth - getWidth();
            return remaining / 5;
        }

        @Override
        public int computeHorizontalScrollOffset(RecyclerView.State state) {
            // RecyclerView.computeHorizontalScrollOffset forwards here, which is how onChildDraw
            // moves the dragged view's position into content coordinates.
            return mContentOffset.x;
        }

        @Override
        public int computeHorizontalScrollRange(RecyclerView.State state) {
            return mContentSizeWidth - getWidth();
        }

        @Override
        public int computeVerticalScrollExtent(RecyclerView.State state) {
            int remaining = mContentSizeHeight - getHeight();
            return remaining / 5;
        }

        @Override
        public int computeVerticalScrollOffset(RecyclerView.State state) {
            return mContentOffset.y;
        }

        @Override
        public int computeVerticalScrollRange(RecyclerView.State state) {
            return mContentSizeHeight - getHeight();
        }

        @Override
        public boolean canScrollHorizontally() {
            // Both directions always report scrollable; the limits are enforced in
            // scrollHorizontallyBy and scrollVerticallyBy.
            return true;
        }

        @Override
        public boolean canScrollVertically() {
            return true;
        }

    }

    /**
     * The snapped drop target shared by the drag callbacks: onChildDraw writes it on every frame
     * and the idle transition reads it.
     */
    public class MoveInfo {
        public Booking.Section.OverviewBlock block;
        /**
         * Minute time of the snapped drop, already rounded down to a multiple of five.
         */
        public int startTime = 0;
        public int column = 0;
        public int originalColumn = 0;
    }
}
