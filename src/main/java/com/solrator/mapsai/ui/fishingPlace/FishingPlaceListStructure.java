package com.solrator.mapsai.ui.fishingPlace;

/**
 * One row of the fish check list: the fish name and whether it is checked.
 */
public class FishingPlaceListStructure {
    public String name;
    /**
     * Rows start unchecked until setSelected is called.
     */
    private boolean selected = false;

    public FishingPlaceListStructure(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
