/*
 * Checked exception for a failed visualization request, built from a message, a message and cause,
 * or a cause alone.
 */
package oracle.pgx.graphviz.driver.exception;

/** A visualization request (query, expand) failed. */
public class VisualizationException extends Exception {

    public VisualizationException(String message) {
        super(message);
    }

    public VisualizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public VisualizationException(Throwable cause) {
        super(cause);
    }
}
