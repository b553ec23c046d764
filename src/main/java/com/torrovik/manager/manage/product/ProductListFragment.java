/*
 * Lists products grouped into sections by category. loadItems requests categorised products from
 * the service and fills items, using each group's category as the key and null for products
 * without a category, then reloads the list. The section and row helpers turn those keys and
 * products into section titles, membership tests and table rows.
 */
package com.torrovik.manager.manage.product;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ProductCategory;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class ProductListFragment extends SettingItemListFragment<Product> {
    private final static String TAG = "Torrovik" + "::" + ProductListFragment.class.getSimpleName();

    @Override
    protected void loadItems() {
        setLoading(true);
        // A new, empty Product is used only to issue the categorised request. The results come
        // back through the handler.
        new Product().categorised(new ServiceTaskResponseHandler<ServiceListResponse<Product.Categorised>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Product.Categorised> response) {
                // The previous grouping is cleared only once a response arrives. On error, the old
                // list stays as it was.
                items.clear();
                for (Product.Categorised up : response.items) {
                    ProductCategory category = null;
                    if (up.category != null) {
                        category = up.category;
                    }
                    items.put(category, up.products);
                }
                reloadItemsList();
                setLoading(false);
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    @Override
    protected String getTitleForSectionObject(Object object) {
        // The null key is the uncategorised section, which gets an empty title.
        if (object == null) {
            return "";
        }

        return ((ProductCategory)object).name;
    }

    @Override
    protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(Product product) {
        String imageUrl = null;
        // Rows show the square image variant when there is one, and no image otherwise.
        if (product.images != null && product.images.square != null) {
            imageUrl = product.images.square;
        }
        return new GroupedTableFragment.GroupedTableAdapter.TableItem<Object>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, product.name, product.priceLabel, imageUrl, product, null);
    }

    @Override
    protected Boolean itemBelongsToSection(Product item, Object sectionObject) {
        if (sectionObject == null) {
            // A product belongs to the uncategorised section when it has no category object or its
            // category ID is 0.
            if (item.category == null || item.idProductCategory == 0) {
                return true;
            }
            return false;
        }

        ProductCategory us = (ProductCategory)sectionObject;
        // Membership in a categorised section is decided by an equal category ID, not by the
        // category object itself.
        if (us.idProductCategory.equals(item.idProductCategory)) {
            return true;
        }

        return false;
    }
}
