package oracle.pgx.graphviz.driver.exception;

/** A query for a notebook visualization could not be parsed, run or formatted. */
public class VisualQueryException extends Exception {

    public VisualQueryException(String message, Throwable cause) {
        super(message, cause);
    }

    public VisualQueryException(Throwable cause) {
        super(cause);
    }
}
