/*
 * Holds one display field of the image viewer as an immutable value: key list, label, value class,
 * display type and config entity. fromEnum copies a built-in ViewImageFieldEnum constant into this
 * form, so built-in and configured fields share one type.
 */
package kd.imc.bds.common.enums;

/**
 * 影像调阅的展示字段：取值键（逗号分隔，取第一个有值的）、名称、值类型（String、BigDecimal、Date），
 * 展示方式为 1 时值由配置实体（configEntity）给出
 */
public class ViewImageField {
    private final String number;
    private final String name;
    private final Class<?> clazz;
    private final String visionType;
    private final String configEntity;

    public ViewImageField(String number, String name, Class<?> clazz, String visionType, String configEntity) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.visionType = visionType;
        this.configEntity = configEntity;
    }

    /**
     * Copies every attribute of the constant as it is, including a null display type and entity.
     */
    public static ViewImageField fromEnum(ViewImageFieldEnum field) {
        return new ViewImageField(field.getNumber(), field.getName(), field.getClazz(), field.getVisionType(),
                field.getConfigEntity());
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getVisionType() {
        return visionType;
    }

    public String getConfigEntity() {
        return configEntity;
    }
}
