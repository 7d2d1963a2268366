/*
 * Declares three worker-pool sizes as config fields, each with a default.
 */
package oracle.pgx.config;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Worker pools of the engine's scheduler.
 */
public class BasicSchedulerConfig extends AbstractConfig {

    @Getter
    @AllArgsConstructor
    public enum Field implements ConfigField {
        NUM_WORKERS_IO(Integer.class, 4),
        /**
         * Evaluated once, when the enum is initialized, from the processors the JVM reports then.
         */
        NUM_WORKERS_ANALYSIS(Integer.class, Runtime.getRuntime().availableProcessors()),
        NUM_WORKERS_FAST_TRACK_ANALYSIS(Integer.class, 1);

        private final Class<?> type;
        private final Object defaultVal;
    }
}
