// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String getNowStrWithMillis() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }
}
