/*
 * Mutable row model for SupportAdapter: sku, title, a three-state owned flag where null means
 * unknown, a favorite flag, and a highlight flag set after construction.
 */
package com.torrolix.and.keymapper.fragment;

public class SupportItem {
    public String sku;
    public String title;
    public Boolean owned;
    public boolean favorite;
    public boolean highlighted;

    public SupportItem(String sku, String title, Boolean owned, boolean favorite) {
        this.sku = sku;
        this.title = title;
        this.owned = owned;
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        return SupportItem.class.getSimpleName() + " (" + sku + " : " + owned + ")";
    }
}
