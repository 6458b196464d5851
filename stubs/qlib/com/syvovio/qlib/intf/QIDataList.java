// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib.intf;

public interface QIDataList {
    int getItemCount();

    QIData getItem(int i);
}
