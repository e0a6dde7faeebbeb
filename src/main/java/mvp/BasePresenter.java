/*
 * attach stores the view and detach nulls it, so any callback that runs after detach must check
 * view for null.
 */
package mvp;

/**
 * A screen's presenter; holds its view while the screen lives.
 */
public class BasePresenter<V extends BaseView> {
    public V view;

    public void attach(V view) {
        this.view = view;
    }

    public void detach() {
        view = null;
    }
}
