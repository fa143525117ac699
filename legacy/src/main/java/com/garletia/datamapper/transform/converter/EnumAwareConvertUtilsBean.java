package com.garletia.datamapper.transform.converter;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;

public class EnumAwareConvertUtilsBean extends ConvertUtilsBean {

    /**
     * BeanUtils keys converters by exact class, and an enum is never Enum itself, so enums are
     * sent to the converter registered for Enum.
     */
    @Override
    public Converter lookup(Class sourceType, Class targetType) {
        // enums on either side are handled by the converter registered for Enum
        if (isEnum(sourceType) || isEnum(targetType)) {
            return lookup(Enum.class);
        }
        return super.lookup(sourceType, targetType);
    }

    private final boolean isEnum(Class<?> type) {
        return type != null && type.isEnum();
    }

}
