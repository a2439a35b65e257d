/*
 * Fills newspapers_to_categories with a row for each publication and each of its categories, plus
 * one for every ancestor of that category. A lookup by a parent's category name therefore also
 * finds publications filed under its children. Primary and secondary categories go through the
 * same InsertHelper path, and deleteByServiceId clears rows by newspaper_service_id.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.Iterator;
import java.util.List;

public final class NewspapersToCategoriesTable extends BaseDao
{
	public static final String[] INDEXES = new String[] { "CREATE INDEX newspapers_to_categories_idx_catalog_by_newspaper_cid ON newspapers_to_categories(newspaper_cid);" //
		, "CREATE INDEX newspapers_to_categories_idx_by_category_name ON newspapers_to_categories(category_name);" //
	};

	/**
	 * A null list does nothing, and a publication whose category list is null is skipped for that
	 * list. Column indexes are resolved once and passed to every chain insert.
	 */
	public static void insertCategories(SQLiteDatabase db, List<Publication> newspapers)
	{
		if (newspapers == null)
			return;
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "newspapers_to_categories");
		try
		{
			int indexNewspaperServiceId = ih.getColumnIndex("newspaper_service_id");
			int indexNewspaperCid = ih.getColumnIndex("newspaper_cid");
			int indexCategoryName = ih.getColumnIndex("category_name");

			for (Publication newspaper : newspapers)
			{
				if (newspaper.categories != null)
				{
					Iterator<Category> ic = newspaper.categories.iterator();
					while (ic.hasNext())
						insertCategoryChain(ih, indexNewspaperServiceId, indexNewspaperCid, indexCategoryName, newspaper, ic.next());
				}
				if (newspaper.secondaryCategories != null)
				{
					Iterator<Category> ic = newspaper.secondaryCategories.iterator();
					while (ic.hasNext())
						insertCategoryChain(ih, indexNewspaperServiceId, indexNewspaperCid, indexCategoryName, newspaper, ic.next());
				}
			}
		}
		finally
		{
			ih.close();
		}
	}

	// Inserts a row for the category and one for each of its parents.
	private static void insertCategoryChain(DatabaseUtils.InsertHelper ih, //
			int indexNewspaperServiceId, int indexNewspaperCid, int indexCategoryName, //
			Publication newspaper, Category category)
	{
		// Walks up through parent until it finds null. For example, Tennis with parent Sports,
		// whose parent is null, inserts two rows: Tennis, then Sports. Ancestors shared by several
		// categories of one publication are inserted again for each one.
		while (true)
		{
			ih.prepareForInsert();
			{
				ih.bind(indexNewspaperServiceId, newspaper.getItemId());
				ih.bind(indexNewspaperCid, newspaper.catalogId);
				ih.bind(indexCategoryName, category.name);
			}
			ih.execute();
			if (category.parent == null)
				break;
			category = category.parent;
		}
	}

	public static void deleteByServiceId(SQLiteDatabase db, long serviceId)
	{
		db.delete("newspapers_to_categories", "newspaper_service_id=" + serviceId, null);
	}
}
