/*
 * Callbacks MainPresenter makes on the main screen: load start, end and error around activation,
 * the activation result, filter-word success or failure, the chat badge and service readiness.
 */
package mainpage;

import com.velvavan.tec.model.data.base.ActivateResponse;
import com.velvavan.tec.model.data.base.FilterWordsItem;

import java.util.List;

import mvp.BaseView;

/**
 * The main screen as its presenter sees it.
 */
public interface ChatMainView extends BaseView {
    void onLoadStart();

    void onLoadEnd();

    void onLoadError();

    void showBadge();

    void onActivateLoaded(ActivateResponse.ActivateInfo data);

    void onFilterWordsLoaded(List<FilterWordsItem> data);

    void onFilterWordsFailed();

    void onServiceReady();
}
