/*
 * Stores a Calendar as its epoch-millisecond Long value and rebuilds it as a Calendar in the
 * device's default time zone and locale.
 */
package com.meltavex.sdk.talk.db.module;

import com.meltavex.sdk.talk.db.orm.serializer.TypeSerializer;

import java.util.Calendar;

public final class CalendarSerializer extends TypeSerializer<Long, Calendar> {

    @Override
    public Class<Calendar> getDeserializedType() {
        return Calendar.class;
    }

    @Override
    public Class<Long> getSerializedType() {
        return Long.class;
    }

    @Override
    public Long serialize(Calendar data) {
        return data.getTimeInMillis();
    }

    @Override
    public Calendar deserialize(Long data) {
        // Only the instant is kept, so a time zone set on the serialized Calendar is not restored.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(data);
        return calendar;
    }
}
