/*
 * Room type converters between epoch-millisecond Long columns and dates, where null maps to null
 * in both directions. Reading returns a java.sql.Timestamp, which is a Date subclass.
 */
package com.zaldelia.sp.db.converter;

import androidx.annotation.Keep;
import androidx.room.TypeConverter;

import java.sql.Timestamp;
import java.util.Date;

@Keep
public class DateConverter {
    @TypeConverter
    public static Timestamp toDate(Long timestamp) {
        return timestamp == null ? null : new Timestamp(timestamp);
    }

    @TypeConverter
    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
