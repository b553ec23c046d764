/*
 * Lists services grouped into sections by category. loadItems fetches the categorised services and
 * fills items, a map from each category to its services, using the null key for services without a
 * category, then rebuilds the list. getTitleForSectionObject and itemBelongsToSection give a title
 * and a membership test for those keys, with the null key acting as the untitled uncategorised
 * section.
 */
package com.torrovik.manager.manage.service;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceCategory;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class ServiceListFragment extends SettingItemListFragment<Service> {

	private final static String TAG = "Torrovik::" + "ServiceListFragment";
	
	@Override
	protected void loadItems(){
		setLoading(true);
		new Service().categorised(new ServiceTaskResponseHandler<ServiceListResponse<Service.Categorised>>(){
			@Override
			public void onTaskCompleted(ServiceListResponse<Service.Categorised> response){
				// The map is emptied before refilling, so categories absent from the new response
				// disappear from the list.
				items.clear();
				for(Service.Categorised cat : response.items){
					ServiceCategory category = null;
					if(cat.category != null){
						category = cat.category;
					}
					items.put(category, cat.services);
				}
				reloadItemsList();
				setLoading(false);
			}
			@Override
			public void onError(Exception exception){
				setLoading(false);
				ServiceException.handle(TAG, getActivity(), exception);
			}
			
		});
		
	}
	
	@Override
	protected String getTitleForSectionObject(Object sectionObject){
		if(sectionObject == null){
			return "";
		} else {
			return ((ServiceCategory)sectionObject).name;
		}
	}
	
	@Override
	protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(Service item){
		// Rows show the square image when one exists and pass null otherwise; the subtitle is
		// always empty.
		String imageUrl = (item.images != null && item.images.square != null) ? item.images.square : null;
		return new GroupedTableFragment.GroupedTableAdapter.TableItem<Service>(
				GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle, item.title, "", imageUrl, item,
				null);
	}
	
	@Override
	protected Boolean itemBelongsToSection(Service item, Object sectionObject){
		if(sectionObject == null){
			// The uncategorised section takes services with no category object or with category id
			// 0.
			if(item.category == null || item.idServiceCategory == 0){
				return true;
			} else {
				return false;
			}
		} else {
			// equals compares category ids by value rather than by boxed-object identity.
			return ((ServiceCategory)sectionObject).idServiceCategory.equals(item.idServiceCategory);
		}
	}
	
}
