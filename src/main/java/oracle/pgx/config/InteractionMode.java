package oracle.pgx.config;

/**
 * How a client gets the result of a remote future: by polling its status, or by one request that
 * the server answers when the result is ready.
 */
public enum InteractionMode {
    ASYNC_POLLING,
    BLOCKING;

    /**
     * @return the lower-case name, as in the shell's options; {@code valueOf} reads it back upper-cased
     */
    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
