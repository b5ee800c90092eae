/*
 * Converts parameter-setting values between Java objects, the strings they are stored as, and the
 * text shown to users. convertParams2String writes a value by its PsDataTypeEnum, and
 * convertParams2Object parses a string by the same enum: dates go as epoch milliseconds, decimals
 * as plain strings, and JSON through fastjson. formatPropString renders a field value for display
 * according to its property type, and resolveBaseDataLabelField picks which field of a base data
 * object to show. convertShowParam formats a stored settings row, while isShow and isDevModel are
 * standalone checks.
 */
package kd.epm.epbs.business.paramsetting.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.lang.Lang;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.enums.PsDataTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.lang3.BooleanUtils;

/**
 * @class: ParamSettingUtils
 * @description: 参数设置相关工具类
 */
public class ParamSettingUtils {

    /**
     * Private so the class is used only through its static methods.
     */
    private ParamSettingUtils(){

    }

    /**
     * 是否开发环境
     *
     * @return true 是，false不是
     */
    public static boolean isDevModel() {
        // The system property is checked first and must be exactly the text true, so it can turn
        // dev mode on in any environment; otherwise the platform's Develop environment type
        // decides.
        return "true".equals(System.getProperty("epbs.dev.model")) || EnvTypeHelper.getCurrentEnvType() == EnvTypeHelper.EnvType.Develop;
    }

    /**
     * 参数值格式化为字符串
     *
     * @param type  类型
     * @param value 值
     * @return 序列化后的字符串
     */
    public static String convertParams2String(PsDataTypeEnum type, Object value) {
        // A null value of any type becomes the empty string, which convertParams2Object turns back
        // into null.
        if (value != null) {
            // A case returns only when the value's runtime class fits the type; otherwise it
            // breaks out to the exception below, so INT with a Short or DECIMAL with a Double
            // throws.
            switch (type) {
                case BOOL:
                    if (value instanceof Boolean) {
                        return ((boolean) value ? "1" : "0");
                    }
                    break;
                case TEXT:
                    if (value instanceof String) {
                        return value.toString();
                    }
                    break;
                case DATE:
                    if (value instanceof Date) {
                        // Stored as epoch milliseconds, so a Date 1500 ms after the epoch is
                        // written as 1500.
                        return ((Date) value).getTime() + "";
                    }
                    break;
                case INT:
                    if (value instanceof Long || value instanceof Integer) {
                        return value.toString();
                    }
                    break;
                // This case never reaches the exception: fastjson values serialize themselves and
                // anything else goes through JSONUtils.toString.
                case JSON:
                    if (value instanceof JSON) {
                        return ((JSON) value).toJSONString();
                    } else {
                        return JSONUtils.toString(value);
                    }
                case DECIMAL:
                    if (value instanceof BigDecimal) {
                        // Dropping trailing zeros and avoiding exponent notation gives 1.500 as
                        // 1.5 and 100 as 100 rather than 1E+2.
                        return ((BigDecimal) value).stripTrailingZeros().toPlainString();
                    }
                    break;
                default:
                    break;
            }
            // The message names both the expected enum type and the value's actual class.
            throw new KDBizException(String.format(ResManager.loadKDString("%s数据类型无法匹配%s", "ParamSettingUtils_0", "epm-epbs-business"), type.name(),
                    value.getClass().getName()));
        } else {
            return "";
        }
    }

    /**
     * 参数字符串格式化为对象
     *
     * @param type   类型
     * @param params 序列化后的字符串
     * @return 对象
     */
    public static Object convertParams2Object(PsDataTypeEnum type, String params) {
        // A null type or an empty string yields null, matching the empty string written for null
        // values.
        if (type == null || StringUtils.isEmpty(params)) {
            return null;
        }
        switch (type) {
            case BOOL:
                // BooleanUtils.toBoolean returns false for any text it does not recognise as true
                // rather than throwing.
                return BooleanUtils.toBoolean(params);
            case TEXT:
                return params;
            case DATE:
                // Non-numeric text throws NumberFormatException to the caller.
                return new Date(Long.parseLong(params));
            case INT:
                // Always returns a Long, even when an Integer was written.
                return Long.parseLong(params);
            case JSON:
                // Parses into a fastjson object.
                return JSON.parseObject(params);
            case DECIMAL:
                // Malformed decimal text throws NumberFormatException.
                return new BigDecimal(params);
            default:
                return params;
        }
    }

    /**
     * 将指定参数中的对象，转成字符串
     *
     * @param obj 对象
     * @param property 字段属性
     * @return 转换后的字符串
     */
    public static String formatPropString(Object obj, IDataEntityProperty property) {
        // Passes no client proxy, so combo values without a matching static item render as empty
        // text.
        return formatPropString(obj, property, null);
    }


    /**
     * 将指定参数中的对象，转成字符串
     *
     * @param obj 对象
     * @param property 字段属性
     * @param clientViewProxy 客户端视图代理
     * @return 转换后的字符串
     */
    public static String formatPropString(Object obj, IDataEntityProperty property, IClientViewProxy clientViewProxy) {
        if (obj == null) {
            return "";
        }
        // Any exception in the formatting below is swallowed and the method falls back to
        // obj.toString at the end.
        try {
            if (obj instanceof Boolean) {
                // Booleans are shown as localised on and off labels.
                return (boolean) obj ? ResManager.loadKDString("开启", "ParamSettingUtils_1", "epm-epbs-business")
                        : ResManager.loadKDString("关闭", "ParamSettingUtils_2", "epm-epbs-business");

            }
            if (obj instanceof Date) {
                // A new formatter is built on each call, and the fixed pattern replaces the
                // locale's default date layout.
                SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
                df.applyPattern("yyyy-MM-dd HH:mm:ss");
                return df.format(obj);
            }

            if (obj instanceof DynamicObjectCollection && property instanceof MulBasedataProp) {
                // Rows of a multi-select base data field link to the referenced objects through a
                // property named fbasedataid; when present, each referenced object is rendered by
                // its label field and joined with commas.
                Optional<IDataEntityProperty> fbasedataid = ((DynamicObjectCollection) obj).getDynamicObjectType().getProperties()
                        .stream().filter(prop -> prop.getName().equals("fbasedataid")).findFirst();
                if (fbasedataid.isPresent()) {
                    return ((DynamicObjectCollection) obj).stream().map(row -> row.getDynamicObject(fbasedataid.get()))
                            .map(row -> row.getString(resolveBaseDataLabelField(row.getDynamicObjectType())))
                            .collect(Collectors.joining(","));
                }
                // Otherwise the first row property named name or number, in the row type's
                // property order, is used, falling back to fbasedataid_id.
                String labelField = ((DynamicObjectCollection) obj).getDynamicObjectType().getProperties().stream()
                        .filter(prop -> prop.getName().equals("name") || prop.getName().equals("number"))
                        .map(prop -> prop.getName()).findFirst().orElseGet(() -> "fbasedataid_id");
                return ((DynamicObjectCollection) obj).stream().map(row -> row.getString(labelField))
                        .collect(Collectors.joining(","));
            } else {
                if (obj instanceof String && StringUtils.isNotEmpty(obj.toString())) {
                    if (property instanceof ComboProp) {
                        // The string is a comma-separated list of combo values; for example A,C
                        // selects items A and C, whose names are joined in the combo's item order,
                        // not input order.
                        List<String> vls = Arrays.asList(((String) obj).split(","));
                        String selected = ((ComboProp) property).getComboItems().stream().filter(item -> vls.contains(item.getValue()))
                                .map(item -> item.getName().getLocaleValue()).collect(Collectors.joining(","));
                        // When no static item matches, the client's control state is used: each st
                        // entry holds the value at index 0 and a map from language to name at
                        // index 1, read with the current Lang.
                        if (StringUtils.isEmpty(selected) && null != clientViewProxy) {
                            Map<String, Object> state = clientViewProxy.getControlMetaState(property.getName());
                            List<List<?>> comboItems = null != state && !state.isEmpty()
                                    ? (List<List<?>>) state.get("st") : Collections.emptyList();
                            selected = comboItems.stream().filter(item -> vls.contains(item.get(0)))
                                    .map(item -> ((Map<String, String>) item.get(1)).get(Lang.get().toString()))
                                    .collect(Collectors.joining(","));


                        }
                        // May be empty; a non-empty string on a non-combo property falls through
                        // to obj.toString instead.
                        return selected;
                    }
                } else if (obj instanceof BigDecimal) {
                    return ((BigDecimal) obj).stripTrailingZeros().toPlainString();
                } else if (obj instanceof DynamicObject && property instanceof BasedataProp) {
                    // A single base data value is shown by its number, name or primary key field,
                    // as chosen by resolveBaseDataLabelField.
                    return ((DynamicObject) obj).getString(resolveBaseDataLabelField(((DynamicObject) obj).getDynamicObjectType()));
                } else if (obj instanceof ILocaleString) {
                    // Multilingual text shows its value for the current locale.
                    return ((ILocaleString) obj).getLocaleValue();
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return obj.toString();
    }

    /**
     * 是否需要显示输入
     *
     * @param property 字段数据对象
     * @return true，需要显示输入
     */
    public static boolean isShow(IDataEntityProperty property) {
        // Decimal, boolean, text and date properties get an input box; any other type returns
        // false.
        if (property instanceof DecimalProp) {
            return true;
        } else if (property instanceof BooleanProp) {
            return true;
        } else if (property instanceof TextProp && !property.getClass().equals(MuliLangTextProp.class)) {
            // 去掉多语言的输入框
            return true;
        } else if (property instanceof DateProp) {
            // 日期类型
            return true;
        }
        return false;
    }


    /**
     * Prefers the number property, then the name property, then the primary key name; a type that
     * is not base data yields null.
     */
    private static String resolveBaseDataLabelField(DynamicObjectType type) {
        String key = null;
        if (type instanceof BasedataEntityType) {
            key = ((BasedataEntityType) type).getNumberProperty();
            if (StringUtils.isEmpty(key)) {
                key = ((BasedataEntityType) type).getNameProperty();
            }
            if (StringUtils.isEmpty(key)) {
                key = ((BasedataEntityType) type).getPrimaryKey().getName();
            }
        }
        return key;
    }

    /**
     * 格式化参数设置界面，输入框为false时，显示参数
     *
     * @param row 参数设置行
     * @return 显示的参数文本
     */
    public static String convertShowParam(DynamicObject row) {
        // Only rows whose isshow flag is true are formatted; every other row yields the empty
        // string.
        if (row.getBoolean("isshow")) {
            String param = row.getString("entryentity.params");
            if (StringUtils.isNotEmpty(param)) {
                // The stored type index selects the enum; JSON and other types fall to the
                // empty-string default.
                switch (PsDataTypeEnum.getByIndex(row.getInt("type"))) {
                    case BOOL:
                        return BooleanUtils.toBoolean(param)
                                ? ResManager.loadKDString("是", "ParamSettingUtils_3", "epm-epbs-business")
                                : ResManager.loadKDString("否", "ParamSettingUtils_4", "epm-epbs-business");
                    case TEXT:
                    case INT:
                    case DECIMAL:
                        return param;
                    case DATE:
                        // Date.toString uses the JVM default time zone and its own fixed layout,
                        // not the pattern used by formatPropString.
                        return new Date(Long.parseLong(param)).toString();
                    default:
                        return "";
                }
            }
        }
        return "";
    }
}
