/*
 * Splits a list into consecutive pages of pageSize elements. Null input gives an empty result, and
 * a pageSize below 1 gives one page holding the whole list. Pages are subList views, so they
 * reflect the source list.
 */
package com.lc.extension.async.utils;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class PageUtil {

    public static <E> List<List<E>> createPages(List<E> datas, int pageSize) {
        if (Objects.isNull(datas)) {
            return Lists.newArrayList();
        }
        List<List<E>> res = Lists.newArrayList();
        if (pageSize < 1) {
            res.add(datas);
        } else {
            int total = datas.size();
            int mod = total % pageSize;
            // For 7 items and size 3, mod is 1, so there are 3 pages: [0,3), [3,6) and [6,7). An
            // empty list gives no pages.
            int pages = total / pageSize + (mod > 0 ? 1 : 0);
            for (int start = 0, page = 0; page < pages; page++) {
                List<E> subdatas = null;
                if (page == pages - 1) {
                    subdatas = datas.subList(start, datas.size());
                } else {
                    subdatas = datas.subList(start, start + pageSize);
                }
                res.add(subdatas);
                start += pageSize;
            }
        }
        return res;
    }
}
