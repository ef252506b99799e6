package ua.meltevel.tv.json;

import java.util.List;

/**
 * The page's channel categories, as setCategory gets them in JSON.
 */
public class CategoriesList {

	private List<CategoryItem> listCategories;

	/**
	 * The category of that name, or null.
	 */
	public CategoryItem getItem(String name) {
		for (CategoryItem item : listCategories) {
			if (item.getName().equals(name))
				return item;
		}
		return null;
	}
}
