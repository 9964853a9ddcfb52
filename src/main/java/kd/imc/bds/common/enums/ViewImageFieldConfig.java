/*
 * Adds constructors only and holds no state of its own.
 */
package kd.imc.bds.common.enums;

/**
 * 影像调阅展示字段的配置（内置字段或 bds_config viewImageFieldConfig 中配置的字段）
 */
public class ViewImageFieldConfig extends ViewImageField {
    public ViewImageFieldConfig(String number, String name, Class<?> clazz, String visionType, String configEntity) {
        super(number, name, clazz, visionType, configEntity);
    }

    /**
     * A plain field, with display type and config entity left null, as in most built-in constants.
     */
    public ViewImageFieldConfig(String number, String name, Class<?> clazz) {
        this(number, name, clazz, null, null);
    }
}
