/*
 * Lists custom fields grouped by the object type they apply to. loadItems fetches all fields in
 * one call, then for each of seven model types in a fixed order collects the matching fields and
 * stores them in items under that type. reloadItemsList then redraws and the loading state is
 * cleared. getTitleForSectionObject turns a type key back into its heading, and
 * itemBelongsToSection matches an item to a section by the same key.
 */
package com.torrovik.manager.manage.customField;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class CustomFieldListFragment extends SettingItemListFragment<CustomField>
{
    /**
     * Tag passed to ServiceException.handle so errors from this list are labelled with the screen.
     */
    private static final String TAG = "Torrovik::" + "CustomFieldListFragment";

    @Override
    protected void loadItems()
    {
        model.list(new ServiceTaskResponseHandler<ServiceListResponse<CustomField>>()
        {
            @Override
            public void onTaskCompleted(ServiceListResponse<CustomField> object)
            {
                // Sets the order of the type groups; a field whose modelType is not in this list
                // is left out of items entirely.
                ArrayList<Integer> modelTypes = new ArrayList<>();
                modelTypes.add(CustomField.MODEL_TYPE_CUSTOMER);
                modelTypes.add(CustomField.MODEL_TYPE_RESERVATION);
                modelTypes.add(CustomField.MODEL_TYPE_RESERVATION_CUSTOMER);
                modelTypes.add(CustomField.MODEL_TYPE_ORDER);
                modelTypes.add(CustomField.MODEL_TYPE_EMPLOYEE);
                modelTypes.add(CustomField.MODEL_TYPE_SERVICE);
                modelTypes.add(CustomField.MODEL_TYPE_PRODUCT);

                for(Integer modelType : modelTypes)
                {
                    ArrayList<CustomField> modelTypeFields = new ArrayList<>();
                    for(CustomField allField : object.items)
                    {
                        // Integer values are compared with equals, not ==, so boxed type codes
                        // outside the small-integer cache still match.
                        if(allField.modelType.equals(modelType))
                        {
                            modelTypeFields.add(allField);
                        }
                    }

                    // Types with no fields are not put into items, so items only gains keys for
                    // types that have at least one field.
                    if(modelTypeFields.size() > 0)
                        items.put(modelType, modelTypeFields);
                }

                // Redraws only after every type has been grouped, then clears the loading
                // indicator.
                reloadItemsList();
                setLoading(false);
            }

            @Override
            public void onError(Exception exception)
            {
                // Loading is cleared before the error is reported, so the screen does not stay in
                // its loading state after a failure.
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), exception);
            }
        });
    }

    @Override
    protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(CustomField item)
    {
        // Subtitle row showing the field's name with an empty subtitle; the CustomField itself is
        // passed so the row carries its item.
        return new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle, item.name, "", item, null);
    }

    @Override
    protected String getTitleForSectionObject(Object object)
    {
        // Section objects are the Integer type keys put into items by loadItems; any other kind of
        // object would fail this cast.
        Integer type = (Integer) object;

        if(type.equals(CustomField.MODEL_TYPE_CUSTOMER))
            return "Customer";
        if(type.equals(CustomField.MODEL_TYPE_RESERVATION))
            return "Reservation";
        if(type.equals(CustomField.MODEL_TYPE_RESERVATION_CUSTOMER))
            return "Reservation Customer (Group)";
        if(type.equals(CustomField.MODEL_TYPE_ORDER))
            return "Sale";
        if(type.equals(CustomField.MODEL_TYPE_EMPLOYEE))
            return "Employee";
        if(type.equals(CustomField.MODEL_TYPE_SERVICE))
            return "Service";
        if(type.equals(CustomField.MODEL_TYPE_PRODUCT))
            return "Product";
        // An unknown type code gets an empty title.
        return "";
    }

    @Override
    protected Boolean itemBelongsToSection(CustomField item, Object section)
    {
        // Matches when the section key equals the item's modelType; a null modelType gives false,
        // since Integer.equals(null) is false.
        if(((Integer)section).equals(item.modelType))
            return true;
        return false;
    }
}
