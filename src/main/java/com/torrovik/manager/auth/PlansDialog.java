/*
 * Shows a dialog listing the available plans, fetched from the Auth service whenever none are held
 * yet. The outer dialog inflates a container layout with a toolbar and, on first creation, adds a
 * nested list fragment to that container through its child fragment manager; after a restore it
 * looks the existing child up instead. The list fragment starts the request in onStart, clears its
 * adapter while waiting and installs a new PlanAdapter once the response arrives. The toolbar's
 * done action dismisses the dialog.
 */
package com.torrovik.manager.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class PlansDialog extends DialogFragment {

    Toolbar mToolbar;
    PlanListFragment mPlansListFragment;



    public static class PlanListFragment extends ListFragment {

        private static final String TAG = "Torrovik::" + PlanListFragment.class.getSimpleName();

        /**
         * Stays null until a response is received; onStart treats null as the sign to fetch, so a
         * fragment that still holds its plans does not reload them.
         */
        ArrayList<Auth.PlanInfo> mPlans = null;


        PlanAdapter mAdapter = null;


        public PlanListFragment(){

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

            View view = super.onCreateView(inflater, parent, savedInstanceState);

            view.setBackgroundColor(GraphicsUtils.getColor(R.color.white));

            // Looked up inside the inherited list layout; the null check lets layouts without a
            // refresh view pass through unchanged.
            View refresh = view.findViewById(R.id.refresh);

            if (refresh != null){
                refresh.setEnabled(false);
            }

            return view;
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            final ListView plansListView = getListView();

            plansListView.setDrawSelectorOnTop(true);
        }


        /**
         * Returns early when the fragment has no view. Loading clears the list; finishing restores
         * mAdapter, which may still be null if no items have ever arrived.
         */
        public void setLoading(boolean loading){

            if (getView() == null){
                return;
            }

            if (loading){
                this.setListAdapter(null);
            }else{
                this.setListAdapter(mAdapter);
            }
        }


        @Override
        public void onStart(){

            super.onStart();

            if (mPlans == null){
                loadPlans();
            }
        }


        public void loadPlans(){

            setLoading(true);


            new Auth().plans(new ServiceTaskResponseHandler<ServiceListResponse<Auth.PlanInfo>>(){

                @Override
                public void onTaskCompleted(ServiceListResponse<Auth.PlanInfo> response) {

                    // The response can arrive after the fragment has left its activity, in which
                    // case no adapter is built and the view is left alone.
                    if (getActivity() == null){
                        return;
                    }

                    if (response != null){

                        // Assigned even when items is null, so the next onStart will request the
                        // plans again.
                        mPlans = response.items;

                        if (mPlans != null){

                            mAdapter = new PlanAdapter(getActivity(), mPlans);
                        }
                    }

                    // Runs even for a null response, putting back whatever adapter existed before
                    // the request.
                    setLoading(false);
                }


                @Override
                public void onError(Exception exception) {

                    // Errors are passed to ServiceException.handle with this fragment's tag and
                    // activity; the adapter is left cleared.
                    ServiceException.handle(TAG, getActivity(), exception);
                }
            });
        }


        public static class PlanAdapter extends ArrayAdapter<Auth.PlanInfo> {

            private final Context context;


            public PlanAdapter(Context context, ArrayList<Auth.PlanInfo> plans) {

                super(context, R.layout.list_item_plan, plans);

                this.context = context;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Each call inflates a new row from list_item_plan.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View rowView = inflater.inflate(R.layout.list_item_plan, parent, false);

                Auth.PlanInfo plan = getItem(position);


                TextView title = (TextView) rowView.findViewById(R.id.title);
                TextView priceLabel = (TextView) rowView.findViewById(R.id.priceLabel);
                TextView taxInfo = (TextView) rowView.findViewById(R.id.taxInfo);
                TextView employeesInfo = (TextView) rowView.findViewById(R.id.employeesInfo);
                TextView servicesInfo = (TextView) rowView.findViewById(R.id.servicesInfo);
                TextView reservationsInfo = (TextView) rowView.findViewById(R.id.reservationsInfo);
                TextView smsCreditsInfo = (TextView) rowView.findViewById(R.id.smsCreditsInfo);


                title.setText(plan.title);
                priceLabel.setText(plan.priceLabel);
                // A plan with taxInfo "VAT incl." shows "(VAT incl.)"; a null taxInfo yields
                // "(null)", which the next visibility step hides.
                taxInfo.setText("(" + plan.taxInfo + ")");
                employeesInfo.setText(plan.employeesInfo);
                servicesInfo.setText(plan.servicesInfo);
                reservationsInfo.setText(plan.reservationsInfo);
                smsCreditsInfo.setText(plan.smsCreditsInfo);

                taxInfo.setVisibility((plan.taxInfo == null) ? View.GONE : View.VISIBLE);


                return rowView;
            }
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_container_toolbar, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title bar is dropped because the inflated layout provides its own toolbar.
        this.setStyle(STYLE_NO_TITLE, 0);


        // Only on first creation; after recreation the child fragment manager restores the list
        // fragment itself, and adding another would stack a second list in the container.
        if (savedInstanceState == null){

            mPlansListFragment = new PlanListFragment();


            getChildFragmentManager().beginTransaction()
                    .add(R.id.container, mPlansListFragment)
                    .commit();
        }else{
            // The restored child is found by the same container id it was added under.
            mPlansListFragment = (PlanListFragment) getChildFragmentManager().findFragmentById(R.id.container);
        }
    }


    @Override
    public void onStart(){

        super.onStart();

        mToolbar.setTitle("Plans");

        // onStart runs on every start, so the menu is inflated only if the done item is not
        // already present, avoiding duplicate items.
        if (mToolbar.getMenu().findItem(R.id.action_done) == null){
            mToolbar.inflateMenu(R.menu.menu_done);
        }

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.action_done){

                    dismiss();

                    return true;
                }

                return false;
            }
        });
    }
}
