package com.galnono.common.dashboards.pages;

/**
 * The free edition's limit on the places of one page: it may use widget_1 to widget_6, the
 * pages with more places block the others (asked only when the app is not licensed).
 */
final class FreePlaces {

    /** Places the free edition may use on one page. */
    static final int MAX_FREE_PLACES = 6;

    private static final String PLACE_PREFIX = "widget_";

    private FreePlaces() {
    }

    /**
     * @param id a place tag, "widget_&lt;n&gt;"
     * @return true when the place is beyond the free edition's limit
     */
    static boolean isBlocked(String id) {
        if (id == null || !id.startsWith(PLACE_PREFIX)) {
            return false;
        }
        try {
            return Integer.parseInt(id.substring(PLACE_PREFIX.length())) > MAX_FREE_PLACES;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
