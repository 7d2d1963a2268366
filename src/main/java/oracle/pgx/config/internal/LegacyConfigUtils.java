package oracle.pgx.config.internal;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import oracle.pgx.api.keys.ForeignKeyColumnDescriptor;
import oracle.pgx.api.keys.KeyColumnDescriptor;
import oracle.pgx.api.keys.KeyUtils;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.ConfigField;
import oracle.pgx.config.EntityProviderConfig;
import oracle.pgx.config.EsEntityProviderConfig;
import oracle.pgx.config.FileEntityProviderConfig;
import oracle.pgx.config.ProviderFormat;
import oracle.pgx.config.RdbmsEntityProviderConfig;

/**
 * Utility class that handles backward compatibility for key mapping based on single column and ID
 * extraction from first column.
 */
public class LegacyConfigUtils {

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private LegacyConfigUtils() {
    }

    /**
     * Checks if the user has specified legacy key declaration in combination with key mapping list instead of the key
     * mapping list. If the user has specified both the legacy fields and the
     * {@link FileEntityProviderConfig.Field#KEY_COLUMNS key mapping list}, then throw an exception.
     * <p></p>
     * @param providerConfig entity provider config to check
     *
     * @throws IllegalArgumentException thrown if the user has specified both the key column from config file and
     * the key mapping list
     */
    public static void checkIfConfigHasLegacyKeyDeclaration(EntityProviderConfig providerConfig) {
        ProviderFormat format = providerConfig.getFormat();

        // Absent and explicitly default values look the same through getOrDefault, so only a key
        // name that differs from the format's default counts as a legacy declaration and throws.
        ConfigField keyNameField = getKeyNameField(format);
        Object keyName = providerConfig.getValues().getOrDefault(keyNameField, keyNameField.getDefaultVal());
        if (!Objects.equals(keyName, keyNameField.getDefaultVal())) {
            throw new IllegalArgumentException(ErrorMessages.getMessage(
                    "BETA_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG",
                    keyNameField, FileEntityProviderConfig.Field.KEY_COLUMNS
            ));
        }
        if (providerConfig.getKeyType() != getDefaultKeyType(format)) {
            // a non-default key type cannot be combined with the key mapping list
            throw new IllegalArgumentException(ErrorMessages.getMessage("BETA_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG",
                    FileEntityProviderConfig.Field.KEY_TYPE,
                    FileEntityProviderConfig.Field.KEY_COLUMNS));
        }
    }

    /**
     * Returns the key declaration specified using anything but {@link FileEntityProviderConfig.Field#KEY_COLUMNS}
     * configuration field.
     *
     * @param providerConfig entity provider configuration that contains key ID declaration
     * @return key declaration extracted from the legacy configuration
     */
    public static List<KeyColumnDescriptor> extractKeyDeclarationFromLegacyConfig(
            EntityProviderConfig providerConfig
    ) {
        ConfigField keyNameField = getKeyNameField(providerConfig.getFormat());
        Object keyColumn = providerConfig.getValues().getOrDefault(keyNameField, keyNameField.getDefaultVal());
        // A null key column becomes an empty string, so createKeyDescriptors always receives a
        // non-null name.
        String keyColumnName = keyColumn == null ? "" : keyColumn.toString();
        return KeyUtils.createKeyDescriptors(keyColumnName, providerConfig.getKeyType());
    }

    private static ConfigField getKeyNameField(ProviderFormat providerFormat) {
        // Checked before the switch, because switching on a null enum throws a
        // NullPointerException with no readable message.
        ErrorMessages.requireNonNull(providerFormat, "provider format");
        // PGB and CSV share the file provider's field; ES names its key a field rather than a
        // column. Any other format throws.
        switch (providerFormat) {
            case PGB:
            case CSV:
                return FileEntityProviderConfig.Field.KEY_COLUMN;
            case RDBMS:
                return RdbmsEntityProviderConfig.Field.KEY_COLUMN;
            case ES:
                return EsEntityProviderConfig.Field.KEY_FIELD;
            default:
                throw IllegalEnumConstantException.create(providerFormat, ProviderFormat.values());
        }
    }

    /**
     * Returns default (backward compatible) value of the key type based on provider format.
     *
     * @param providerFormat the format of the entity provider configuration
     *
     * @return the default value of the key type
     */
    public static IdType getDefaultKeyType(ProviderFormat providerFormat) {
        // Same null guard and format grouping as getKeyNameField; the two switches must stay in
        // step when formats are added.
        ErrorMessages.requireNonNull(providerFormat, "provider format");
        switch (providerFormat) {
            case PGB:
            case CSV:
                return (IdType) FileEntityProviderConfig.Field.KEY_TYPE.getDefaultVal();
            case RDBMS:
                return (IdType) RdbmsEntityProviderConfig.Field.KEY_TYPE.getDefaultVal();
            case ES:
                return (IdType) EsEntityProviderConfig.Field.KEY_TYPE.getDefaultVal();
            default:
                throw IllegalEnumConstantException.create(providerFormat, ProviderFormat.values());
        }
    }

    /**
     * Extracts foreign key columns. Allows backward compatibility by handling values
     * of legacyField configuration field.
     * <p>
     * In case foreignKey is not empty (i.e., foreign key is specified using the new-style
     * configuration), it is validated and returned. Otherwise, if the legacy-style foreign key field
     * has a non-null value, create key column descriptor list with one key using the legacy-style key
     * name. Otherwise, return empty list.
     * <p>
     * The legacy-style foreign key parsing also allows for backward compatible operation of case when nothing
     * is specified in the configuration.
     *
     * @param config configuration containing the fields to read from
     * @param legacyField legacy-style configuration field that specifies single-column foreign key
     * @param foreignKeyField new-style configuration field that allows for specifying multi-column foreign key
     * @param foreignKey value read from the new-style config field
     * @return list of foreign key column descriptors
     * @throws IllegalArgumentException if beta-style config used together with the updated config
     */
    public static List<? extends ForeignKeyColumnDescriptor> extractForeignKeyColumnsFromFields(
            EntityProviderConfig config,
            ConfigField legacyField,
            ConfigField foreignKeyField,
            List<? extends ForeignKeyColumnDescriptor> foreignKey
    ) {
        Object configDefaultValue = legacyField.getDefaultVal();
        // Read once, before branching, so the conflict check and the legacy fallback see the same
        // string. A null result means no legacy foreign key is set.
        Object legacyValueOrDefault = config.getValues().getOrDefault(legacyField, configDefaultValue);
        String legacyValue = legacyValueOrDefault == null ? null : legacyValueOrDefault.toString();

        // An empty new-style list counts as unspecified and falls through to the legacy field.
        if (foreignKey != null && !foreignKey.isEmpty()) {
            // Throws only when both checks say the legacy field was changed from its default.
            if (!hasDefault(config, legacyField) && !Objects.equals(configDefaultValue, legacyValue)) {
                throw new IllegalArgumentException(ErrorMessages.getMessage(
                        "BETA_CONFIG_USED_TOGETHER_WITH_UPDATED_CONFIG",
                        legacyField, foreignKeyField));
            }
            KeyUtils.validateForeignKey(foreignKey);
            return foreignKey;
        } else if (legacyValue == null) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList(ForeignKeyColumnDescriptor.of(legacyValue, null));
        }
    }

    /**
     * File and RDBMS configs answer for their own field types. Any other pairing, such as ES or a
     * field from another config class, falls back to comparing values, so an explicit value equal
     * to the default counts as default.
     */
    private static boolean hasDefault(EntityProviderConfig config, ConfigField field) {
        if (config instanceof FileEntityProviderConfig && field instanceof FileEntityProviderConfig.Field) {
            return ((FileEntityProviderConfig) config).hasDefaultValue((FileEntityProviderConfig.Field) field);
        }
        if (config instanceof RdbmsEntityProviderConfig && field instanceof RdbmsEntityProviderConfig.Field) {
            return ((RdbmsEntityProviderConfig) config).hasDefaultValue((RdbmsEntityProviderConfig.Field) field);
        }
        Object valueOrDefault = config.getValues().getOrDefault(field, field.getDefaultVal());
        return Objects.equals(valueOrDefault, field.getDefaultVal());
    }

}
