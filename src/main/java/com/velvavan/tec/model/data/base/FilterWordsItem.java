/*
 * Holds one filter word; the nested ListResponse holds the server's whole list, which
 * FilterWordsTask can store.
 */
package com.velvavan.tec.model.data.base;

import java.util.List;

/**
 * A word that chat messages are checked against.
 */
public class FilterWordsItem {
    public String word;

    /** The server's list of filter words. */
    public static class ListResponse extends BaseResponse {
        public List<FilterWordsItem> data;
    }
}
