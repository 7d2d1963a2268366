/*
 * Graph engine stand-in (the engine is not served here): the package of graph filters, which the shell
 * imports on demand; no filter is served, this hidden type only makes the package exist.
 */
package oracle.pgx.api.filter;

final class Filters {
}
