package mvp;

/**
 * What a presenter drives: a screen.
 */
public interface BaseView {
}
