/*
 * Graph engine stand-in (the engine is not served here): the package of graph mutation settings, which
 * the shell imports on demand; none is served, this hidden type only makes the package exist.
 */
package oracle.pgx.common.mutations;

final class Mutations {
}
