package me.lannono.cetscore.utils;

import java.util.List;

public class CommonUtils {

    /**
     * @return the first item whose public field of that name equals the value, else null
     */
    public static <T> T findByParam(List<T> list, String fieldName, Object value) {
        for (T item : list) {
            try {
                if (value.equals(item.getClass().getField(fieldName).get(item))) {
                    return item;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(fieldName, e);
            }
        }
        return null;
    }
}
