/**
 * Sets the default XML namespace that JAXB uses for this package's mapped types.
 */
@XmlSchema(namespace = "http://pgx.oracle.com/api")
package oracle.pgx.config.mllib;

import javax.xml.bind.annotation.XmlSchema;
