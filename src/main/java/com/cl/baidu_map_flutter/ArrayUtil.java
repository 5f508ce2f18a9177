/*
 * Maps each element of a list through a caller-supplied function into a new list, keeping the
 * original order.
 */
package com.cl.baidu_map_flutter;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ArrayUtil {
    private ArrayUtil(){}

    public interface Mapper<S, R> {
        R perform(S item);
    }

    static <S, R> List<R> map(List<S> list, Mapper<S, R> mapper) {
        // Streams need API 24 (N), so older devices take the plain loop instead; both branches
        // give the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return list.stream().map(s -> mapper.perform(s)).collect(Collectors.toList());
        } else {
            ArrayList<R> newList = new ArrayList<R>();
            for (S item : list) {
                newList.add(mapper.perform(item));
            }
            return newList;
        }
    }
}
