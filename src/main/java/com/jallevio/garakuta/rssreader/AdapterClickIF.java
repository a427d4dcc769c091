/*
 * Callback that adapters use to report row clicks by position.
 */
package com.jallevio.garakuta.rssreader;

public interface AdapterClickIF {
    void onItemClicked(int position);
    void onItemLongClicked(int position);
}
