/* Stand-in for FakeSearchView's searchable item under its shortened name: says whether it matches a query. */
package com.github.leonardoxh.fakesearchview;

public interface c_2 {
    boolean match(CharSequence query);
}
