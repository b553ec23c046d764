/*
 * Builds the grouped settings menu and hands the tapped row's payload to the hosting activity.
 * onViewCreated adds section headers and rows one call after another. Each tappable row carries a
 * SettingItem as its userInfo. That item either describes a set of data-model screens (model,
 * list, edit, add and detail classes) or wraps a Handler that opens a screen or a web page.
 * onAttach requires the host to implement Callbacks and keeps it in mCallbacks until onDetach
 * clears it. onItemClicked passes the SettingItem through that reference unchanged and never reads
 * its classes or handler itself.
 */
package com.torrovik.manager.manage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.customField.CustomFieldDetailFragment;
import com.torrovik.manager.manage.customField.CustomFieldEditDialog;
import com.torrovik.manager.manage.customField.CustomFieldListFragment;
import com.torrovik.manager.manage.employee.EmployeeDetailActivity;
import com.torrovik.manager.manage.employee.EmployeeDetailFragment;
import com.torrovik.manager.manage.employee.EmployeeEditDialog;
import com.torrovik.manager.manage.employee.EmployeeListActivity;
import com.torrovik.manager.manage.employee.EmployeeListFragment;
import com.torrovik.manager.manage.giftCard.GiftCardDetailFragment;
import com.torrovik.manager.manage.giftCard.GiftCardEditDialog;
import com.torrovik.manager.manage.giftCard.GiftCardListFragment;
import com.torrovik.manager.manage.giftCard.GiftCardNewDialog;
import com.torrovik.manager.manage.pass.PassDetailFragment;
import com.torrovik.manager.manage.pass.PassEditDialog;
import com.torrovik.manager.manage.pass.PassListFragment;
import com.torrovik.manager.manage.product.ProductDetailFragment;
import com.torrovik.manager.manage.product.ProductEditDialog;
import com.torrovik.manager.manage.product.ProductListFragment;
import com.torrovik.manager.manage.productCategory.ProductCategoryDetailFragment;
import com.torrovik.manager.manage.productCategory.ProductCategoryEditDialog;
import com.torrovik.manager.manage.productCategory.ProductCategoryListFragment;
import com.torrovik.manager.manage.reservationStatusType.ReservationStatusTypeDetailFragment;
import com.torrovik.manager.manage.reservationStatusType.ReservationStatusTypeEditDialog;
import com.torrovik.manager.manage.reservationStatusType.ReservationStatusTypeListFragment;
import com.torrovik.manager.manage.service.ServiceDetailFragment;
import com.torrovik.manager.manage.service.ServiceEditDialog;
import com.torrovik.manager.manage.service.ServiceListFragment;
import com.torrovik.manager.manage.serviceCategory.ServiceCategoryDetailFragment;
import com.torrovik.manager.manage.serviceCategory.ServiceCategoryEditDialog;
import com.torrovik.manager.manage.serviceCategory.ServiceCategoryListFragment;
import com.torrovik.manager.manage.tax.TaxDetailFragment;
import com.torrovik.manager.manage.tax.TaxEditDialog;
import com.torrovik.manager.manage.tax.TaxListFragment;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ProductCategory;
import com.torrovik.manager.service.ReservationStatusType;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceCategory;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.Tax;

import java.io.Serializable;

public class SettingListFragment extends GroupedTableFragment {

	/**
	 * Non-null only between onAttach and onDetach. onItemClicked dereferences it without a null
	 * check, so clicks are only handled while the fragment is attached.
	 */
	private Callbacks mCallbacks;

	/**
	 * Fragments the framework recreates need a public no-argument constructor, so this must stay
	 * even though it does nothing.
	 */
	public SettingListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Sections have no container object. A row belongs to a section only because it is added
        // after that section's addSectionHeaderItem call, so moving an addItem call moves the row
        // into another group.
        addSectionHeaderItem("Preferences");

        // This is the Handler form of SettingItem. Its model, list, edit, add and detail classes
        // stay null, and its two activity class fields keep their declared defaults.
        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "App Settings", "",
                new SettingItem("App Settings", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        // The handler ignores its activity argument and uses the fragment's own
                        // getActivity and startActivity. It therefore depends on this fragment
                        // still being attached when the host calls onSelected.
                        Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                        startActivity(intent);
                    }
                }), null
        ));

		addSectionHeaderItem("Scheduling");

        // The item is kept in a local so its two activity fields can be replaced after
        // construction. The eight-argument constructor always sets them to SettingItemListActivity
        // and SettingItemDetailActivity.
        SettingItem item;

        // The eight-argument constructor copies editClass into addClass, so adding an employee
        // opens the same EmployeeEditDialog used for editing.
        item = new SettingItem("Employees", "", "Employees", "Employee", Employee.class, EmployeeListFragment.class, EmployeeEditDialog.class, EmployeeDetailFragment.class);
        // Because the fields are public, assigning them here gives the same result as the
        // eleven-argument constructor. Employees get dedicated list and detail activities instead
        // of the generic ones.
        item.listActivityClass = EmployeeListActivity.class;
        item.detailActivityClass = EmployeeDetailActivity.class;
        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Employees", "",
                item, null
                ));

		// Model-backed rows repeat the row title as the item title and titlePlural. They pass the
		// single-record name as titleSingular, so screens built from the item can word both cases.
		addItem(new GroupedTableAdapter.TableItem<>(
				GroupedTableAdapter.TableItem.Style.Subtitle, "Services", "",
				new SettingItem("Services", "", "Services", "Service", Service.class, ServiceListFragment.class, ServiceEditDialog.class, ServiceDetailFragment.class), null
				));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Service Categories", "",
                new SettingItem("Service Categories", "", "Service Categories", "Service Category", ServiceCategory.class, ServiceCategoryListFragment.class, ServiceCategoryEditDialog.class, ServiceCategoryDetailFragment.class), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Status Types", "",
                new SettingItem("Status Types", "", "Status Types", "Status Type", ReservationStatusType.class, ReservationStatusTypeListFragment.class, ReservationStatusTypeEditDialog.class, ReservationStatusTypeDetailFragment.class), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Custom Fields", "",
                new SettingItem("Custom Fields", "", "Custom Fields", "Custom Field", CustomField.class, CustomFieldListFragment.class, CustomFieldEditDialog.class, CustomFieldDetailFragment.class), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Passes", "",
                new SettingItem("Passes", "", "Passes", "Pass", Pass.class, PassListFragment.class, PassEditDialog.class, PassDetailFragment.class), null
        ));

        addSectionHeaderItem("Point of Sale");

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Products", "",
                new SettingItem("Products", "", "Products", "Product", Product.class, ProductListFragment.class, ProductEditDialog.class, ProductDetailFragment.class), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Product Categories", "",
                new SettingItem("Product Categories", "", "Product Categories", "Product Category", ProductCategory.class, ProductCategoryListFragment.class, ProductCategoryEditDialog.class, ProductCategoryDetailFragment.class), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Taxes", "",
                new SettingItem("Taxes", "", "Taxes", "Tax", Tax.class, TaxListFragment.class, TaxEditDialog.class, TaxDetailFragment.class), null
        ));

        // Gift Cards is the only row built with the nine-argument constructor. It sets addClass to
        // GiftCardNewDialog, so creating a card uses a different dialog from editing one, while
        // the list and detail activities keep their defaults.
        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Gift Cards", "",
                new SettingItem("Gift Cards", "", "Gift Cards", "Gift Card", GiftCard.class, GiftCardListFragment.class, GiftCardEditDialog.class, GiftCardDetailFragment.class, GiftCardNewDialog.class), null
        ));

        // Card Processing and Printers open their own activities through handlers rather than the
        // generic list and detail screens driven by model classes.
        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Card Processing", "",
                new SettingItem("Card Processing", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        Intent intent = new Intent(getActivity(), CardProcessingActivity.class);
                        startActivity(intent);
                    }
                }), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Printers", "",
                new SettingItem("Printers", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        Intent intent = new Intent(getActivity(), PrintersActivity.class);
                        startActivity(intent);
                    }
                }), null
        ));

        addSectionHeaderItem("Info");

        // This row is built without a SettingItem payload. The version text is a literal in this
        // source, not read from the installed package, so it changes only when this line is
        // edited.
        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Version", "3.8.0 (78)"
        ));

        addSectionHeaderItem("Policies");

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Terms of Use", "",
                new SettingItem("Terms of Use", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        // ACTION_VIEW with the built URI lets the system choose an app to show the
                        // page. The path is appended directly to ServiceModel.getApiHostURL(), so
                        // a host value ending in '/' would produce '//policy/terms'.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ServiceModel.getApiHostURL() + "/policy/terms"));
                        startActivity(intent);
                    }
                }), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Privacy Policy", "",
                new SettingItem("Privacy Policy", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        // Same pattern as the terms row; only the path suffix differs. Each policy
                        // row repeats this handler body with its own suffix.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ServiceModel.getApiHostURL() + "/policy/privacy"));
                        startActivity(intent);
                    }
                }), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "SaaS Agreement", "",
                new SettingItem("SaaS Agreement", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ServiceModel.getApiHostURL() + "/policy/saas-agreement"));
                        startActivity(intent);
                    }
                }), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Acme + GDPR", "",
                new SettingItem("Acme + GDPR", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ServiceModel.getApiHostURL() + "/policy/gdpr"));
                        startActivity(intent);
                    }
                }), null
        ));

        addItem(new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Subtitle, "Data Processing Schedule", "",
                new SettingItem("Data Processing Schedule", "", new SettingItem.Handler() {
                    @Override
                    public void onSelected(SettingListActivity activity) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ServiceModel.getApiHostURL() + "/policy/data-processing-schedule"));
                        startActivity(intent);
                    }
                }), null
        ));
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checking at attach time surfaces a host that lacks Callbacks as soon as the fragment is
		// added. Without this check, the failure would only appear on the first tap, as a
		// ClassCastException or NullPointerException.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference stops the fragment from holding on to an activity it no longer
		// belongs to.
		mCallbacks = null;
	}

	@Override
	public void onItemClicked(GroupedTableAdapter.TableItem item, View view, int position) {
		super.onItemClicked(item, view, position);

        // Section headers and rows built without a payload are skipped. The cast is sound because
        // every row in this fragment that carries userInfo was given a SettingItem in
        // onViewCreated.
        if (item != null && item.userInfo != null) {
            mCallbacks.onItemSelected((SettingItem)item.userInfo);
        }
	}

	/**
	 * Implemented by the host activity. It receives the chosen SettingItem and decides whether to
	 * call its handler or open the screens its classes name.
	 */
	public interface Callbacks {
		void onItemSelected(SettingItem item);
	}

    /**
     * Serializable lets an item be stored in a Bundle or Intent extra when moving between the list
     * and detail screens. A model item holds Strings and Class objects, which serialize. A Handler
     * item holds an anonymous Handler instance.
     */
    public static class SettingItem implements Serializable {
        public interface Handler {
            void onSelected(SettingListActivity activity);
        }

        public String title;
        public String description;
        public String titlePlural;
        public String titleSingular;
        /**
         * Raw Class fields hold the types to instantiate for each screen. Nothing here checks that
         * they match, so a wrong class only shows up where the host uses it.
         */
        public Class modelClass;
        public Class listClass;
        public Class editClass;
        /**
         * The class used to create a new record. It equals editClass unless a separate class is
         * passed to the nine- or eleven-argument constructor.
         */
        public Class addClass;
        /**
         * These defaults apply to items built with the Handler constructor. The model constructors
         * always overwrite them, passing the same two classes unless told otherwise.
         */
        public Class listActivityClass = SettingItemListActivity.class;
        public Class detailClass;
        public Class detailActivityClass = SettingItemDetailActivity.class;

        /**
         * Set only by the three-argument constructor and null for model-backed items. It can
         * therefore serve as the test for which kind of item this is.
         */
        public Handler handler;

        /**
         * Shortest model form: the add action reuses the edit class.
         */
        public SettingItem(String title, String description, String titlePlural, String titleSingular, Class modelClass, Class listClass, Class editClass, Class detailClass) {
            this(title, description, titlePlural, titleSingular, modelClass, listClass, editClass, detailClass, editClass);
        }

        /**
         * Supplies the generic list and detail activities; callers override them afterwards, as
         * the Employees row does.
         */
        public SettingItem(String title, String description, String titlePlural, String titleSingular, Class modelClass, Class listClass, Class editClass, Class detailClass, Class addClass) {
            this(title, description, titlePlural, titleSingular, modelClass, listClass, editClass, detailClass, addClass, SettingItemListActivity.class, SettingItemDetailActivity.class);
        }

        /**
         * The one constructor the other model constructors delegate to, so every model item gets
         * all eleven fields set here. Argument order differs from field order: titlePlural comes
         * before titleSingular.
         */
        public SettingItem(String title, String description, String titlePlural, String titleSingular, Class modelClass, Class listClass, Class editClass, Class detailClass, Class addClass, Class listActivityClass, Class detailActivityClass) {
            this.title = title;
            this.description = description;
            this.titleSingular = titleSingular;
            this.titlePlural = titlePlural;
            this.modelClass = modelClass;
            this.listClass = listClass;
            this.editClass = editClass;
            this.detailClass = detailClass;
            this.addClass = addClass;
            this.listActivityClass = listActivityClass;
            this.detailActivityClass = detailActivityClass;
        }

        /**
         * Handler-only form: titlePlural, titleSingular and every screen class stay null.
         */
        public SettingItem(String title, String description, Handler handler) {
            this.title = title;
            this.description = description;
            this.handler = handler;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
