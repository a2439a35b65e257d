/*
 * Builds and refreshes named catalog categories from XML nodes, linking each to an optional parent
 * so that they form a tree.
 */
package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.core.util.XmlNode;

/**
 * Catalog category whose equality is by name only. hashCode is overridden to match.
 */
public final class Category extends CatalogItem {

    public String name;

    public String displayName;

    public Category parent;

    public int level;

    public Publication section;

    public Category() {
    }

    public Category(String name, String displayName, int level) {
        this.name = name;
        this.displayName = displayName;
        this.level = level;
    }

    @Override
    public final boolean equals(Object o) {
        return (o != null) && (o instanceof Category)
                && (this.name == null ? ((Category) o).name == null : this.name.equals(((Category) o).name));
    }

    @Override
    public final int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    /**
     * The row id comes from the caller, not the XML. display-name falls back to name only when
     * getStringOrDefault returns its default, and level, parent and section stay unset.
     */
    public static Category fromXml(long rowId, XmlNode node) {
        Category category = new Category();
        category.itemId = rowId;

        category.name = getStringOrDefault(node, "name", null);

        String formattedName = category.name;
        category.displayName = getStringOrDefault(node, "display-name", formattedName);

        return category;
    }

    /**
     * Same as fromXml, then attaches the given parent, which may be null for a top-level category.
     */
    public static Category fromXmlWithParent(long rowId, XmlNode node, Category parent) {
        Category category = fromXml(rowId, node);
        category.parent = parent;
        return category;
    }

    /**
     * Refreshes name, display name and parent in place while keeping itemId, level and section, so
     * existing references to this object see the new values.
     */
    public final void updateFromXml(XmlNode node, Category parent) {
        name = getStringOrDefault(node, "name", null);
        displayName = getStringOrDefault(node, "display-name", name);
        this.parent = parent;
    }
}
