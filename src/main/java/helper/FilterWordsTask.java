/*
 * Serializes the list of filter words to JSON with fastjson and stores the text in preferences
 * under "filter_words". The write runs on AsyncTask's thread pool, off the caller's thread.
 */
package helper;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.velvavan.tec.model.data.base.FilterWordsItem;

import java.util.List;

/**
 * Stores the filter words in the background.
 */
public class FilterWordsTask implements Runnable {
    private final List<FilterWordsItem> words;

    public FilterWordsTask(List<FilterWordsItem> words) {
        this.words = words;
    }

    public void execute() {
        // Calling execute hands the task to the pool; calling run directly would write on the
        // caller's thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        PreferenceUtils.putString("filter_words", JSON.toJSONString(words));
    }
}
