package listener;

/**
 * The consult tab, which the main screen's clean button acts on.
 */
public interface ConsultListener {
}
