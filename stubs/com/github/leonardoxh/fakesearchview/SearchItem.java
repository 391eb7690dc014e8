/* Stand-in for FakeSearchView's SearchItem: says whether it matches a query. */
package com.github.leonardoxh.fakesearchview;

public interface SearchItem {
    boolean match(CharSequence query);
}
